package com.telvora.msn;

/**
* Represents a contact on the MSN network.
*/
public class Contact
{
/** The contact's email address. */
private String email;
/** The contact's friendly name. */
private String displayName;
/** The account name of the contact. */
private String login;
/** Whether the contact is online. */
private boolean online;
/** The contact's presence status, such as NLN or BSY. */
private String presence;
/** The contact's status message. */
private String statusMessage;
/** Flags on contact (normal, hidden, etc). */
private int flags = 0;

/**
* Constructs an empty Contact object.
*/
public Contact()
{
	email = "";
	displayName = "";
	statusMessage = "";
	online = false;
	presence = "";
}

/**
* Constructs a Contact object with the given email address and login name (ignoring domain).
*
* @param account The contact's email address.
* @param loginName The friendly name of the contact.
*/
public Contact(
	String account,
	String loginName)
{
	email = account;
	login = loginName;
	statusMessage = "";
	online = false;
	presence = "";
}

/**
 * Constructs a Contact object with the given email address, login name (ignoring domain),
 * flags and status message.
 *
 * @param account The contact's email address.
 * @param loginName The friendly name of the contact.
 * @param flags The flags of the contact.
 * @param status The status message of the contact.
 */
public  Contact(String account, String loginName, int flags, String status) {
  email = account;
  login = loginName;
  statusMessage = status;
  online = false;
  presence = "";
  this.flags = flags;
}

/**
* Constructs a Contact object with the given email address and inferred login name (ignoring domain).
*
* @param account The contact's email address.
*/
public Contact(String account)
{
	email = account;
	login = getEmailPrefix();
	statusMessage = "";
	online = false;
	presence = "";
}

/**
* Constructs a Contact object with the given email address, login name (ignoring domain), and presence.
*
* @param account The contact's email address.
* @param loginName The friendly name of the contact.
* @param presence The contact's presence status.
*/
public Contact(
	String account,
	String loginName,
	boolean added,
	String presence)
{
	email = account;
	login = loginName;
	statusMessage = "";
	online = added;
	this.presence = presence;
    if (online) {
            flags = 1;
    }
}

/**
* Gets the status message of the contact.
* @return The status message. Returns an empty string if no status message.
*/
public String getStatusMessage() {
	if (statusMessage != null) {
		return statusMessage;
	}
	return "";
}

/**
* Gets the contact's email address.
*
* @return The contact's email address.
*/
public String getEmail() {
	return email;
}

/**
 * Alias of getEmail().
 *
 * @return The contact's email address.
 */
public String getAccount() {
  return email;
}

/**
* Gets the contact's login name.
*
* @return The contact's login name.
*/
public String getLoginName() {
	if (login == null) {
		return getEmailPrefix();
	}
	int at = login.indexOf('@');
	if (at == -1) {
		return login;
	}
	else {
		return login.substring(0, at);
	}
}

/**
* Gets the contact's display name.
*
* @return The contact's display name.
*/
public String getDisplayName() {
	if (displayName == null) {
    return getEmailPrefix();
  }
	else {
		return displayName;
	}
}

/**
* Gets the contact's presence status.
*
* @return The contact's presence status.
*/
public String getPresence() {
	return presence;
}

/**
* Add a flag to the contact. Does not add if already present.
*
* @param f The flag to add.
*/
public void addFlags(int f) {
  flags = flags | f;
}

/**
 * Get the flags of the contact.
 * @return int The flags.
 */
public int getFlags() {
  return flags;
}

/**
* Gets the prefix of the contacts email address.
*
* @return The prefix of the email address.
*/
public String getEmailPrefix() {
	int idx = email.indexOf('@');
	if (idx == -1) {
		return (null);
	}
	return email.substring(0, idx);
}

/**
* Returns whether the contact is online.
*
* @return Whether the contact is online.
*/
public boolean isOnline() {
	return online;
}

/**
* Sets the login name of the contact.
*
* @param loginName The new login name of the contact.
*/
public void setLogin(String loginName) {
	if (loginName != null) {
		login = loginName;
	}
}

/**
* Sets whether the contact is online.
* @param online Whether the contact is online.
*/
public void setOnline(boolean online) {
	this.online = online;
}

/**
* Sets the presence status of the contact.
*
* @param newPresence The new presence status.
*/
public void setPresence(String newPresence) {
	presence = newPresence;
}
}
