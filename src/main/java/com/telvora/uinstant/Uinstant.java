package com.telvora.uinstant;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.telvora.msn.CommandFactory;
import com.telvora.msn.Contact;
import com.telvora.msn.MsnListener;
import com.telvora.msn.MsnMessage;
import com.telvora.msngateway.GatewaySession;

/**
 * MIDlet that serves as both the UI command listener and the gateway session's MsnListener. All
 * its state is static, so values such as connection and returnScreen outlive a single screen and
 * survive a repeated startApp call.
 */
public class Uinstant extends MIDlet implements CommandListener, MsnListener {

    // UI components - start
    private static Image logoImage = null;
    private static WelcomeForm welcomeForm;
    private static ChatWindow chatList;
    private static Command logoutCommand, settingsCommand, aboutCommand, exitCommand, loginCommand;

    private static LoginForm loginForm;
    private static Command doLoginCommand, cancelLoginCommand;

    private static RosterList contactList;
    private static Command chatCommand, emailCommand, addContactCommand, deleteContactCommand, contactsCommand, syncCommand;

    private static TextBox messageBox;
    private static Command sendMsgCommand, sendCommand, cancelSendCommand;

    private static SettingsForm settingsForm;
    private static Command saveSettingsCommand, cancelSettingsCommand;

    private static AddContactForm addContactForm;
    private static Command addContactOkCommand, cancelContactCommand;

    private static TextForm deleteConfirmForm;
    private static AuthRequestForm authorizationForm;
    private static Command yesCommand, noCommand;

    private static Display display;
    private static Command clearCommand;
    // UI components - end

    private static boolean signedIn = false; // True when the client has completed signin.
    private static Contact ownContact;

    private static Displayable returnScreen; // set this to control return 

    // declare objects
    private static GatewaySession connection;
    private static CommandFactory messageFactory;
    private static AccountStore settings;

    // stores connection parameters
    private static String userName, displayName = null, password, serverHost;
    private static int serverPort = 1863;
    
    // true if in process of logging in
    private static boolean loginPending = false, loginInProgress = false;

    // holds buddy/buddy requesting chat
    private static Contact chatPartner = null;

    // is in email reply mode
    private static boolean emailReply = false;
    
    // true if it's the first login to a profile
    private static boolean firstLogin = false;
    
    // variables to sync with buddy list appearance
    private static boolean buddyListDirty = true;

    public void startApp() {
        // The phone calls startApp again when it resumes this MIDlet after pauseApp: the screens
        // and the session stay, and polling goes back to its normal pace.
        if (display != null && display == Display.getDisplay(this)) {
            if (connection != null) {
                connection.resume();
            }
            return;
        }
        // Opening without create throws when the store does not exist yet. That failure is the
        // only signal that this profile has never logged in.
        try {
            // check if it is 1st login
            RecordStore.openRecordStore("mimaccount", false).closeRecordStore();
        } catch (RecordStoreException ex) {
            firstLogin = true;
        }

        // init vars
        int maxMessages = 10, nameMode = 0;
        serverPort = 1863;
        String logoImageFile = "/icons/logo0.png";
        boolean showAllContacts = true;
        logoImage = null;

        // stores display
        display = Display.getDisplay(this);

        // creates CommandFactory
        messageFactory = new CommandFactory();

        // creates AccountStore
        settings = new AccountStore();

        // load settings
        Hashtable st = settings.loadSettings();
        // A non-empty settings table must hold all three keys with these exact types. A missing
        // key or another type throws here, and startApp does not catch it.
        if (st != null && !st.isEmpty()) {
            maxMessages = ((Integer) st.get("maxMessages")).intValue();
            nameMode = ((Integer) st.get("viewNames")).intValue();
            showAllContacts = ((Boolean) st.get("viewAll")).booleanValue();
        }

        // load logo
        try {
            // A missing or unreadable logo is tolerated. A null image is accepted both by
            // WelcomeForm and by the About alert.
            logoImage = Image.createImage(logoImageFile);
        } catch (Exception e) {
            logoImage = null;
            e.printStackTrace();
        }

        // creates commands
        int basePriority = 1; // base priority value for commands

        // In MIDP a lower priority number ranks higher. Login and OK actions get 1, Settings 50,
        // Logout 60, and Exit and About 99, so they sort last in menus.
        loginCommand = new Command("Login", Command.OK, basePriority);
        doLoginCommand = new Command("Login", Command.OK, basePriority);
        cancelLoginCommand = new Command("Cancel", Command.CANCEL, basePriority + 1);
        settingsCommand = new Command("Settings", Command.SCREEN, basePriority + 49);
        logoutCommand = new Command("Logout", Command.SCREEN, basePriority + 59);
        exitCommand = new Command("Exit", Command.EXIT, basePriority + 98);
        aboutCommand = new Command("About", Command.HELP, basePriority + 98);
        contactsCommand = new Command("Contacts", Command.BACK, basePriority + 2);
        sendMsgCommand = new Command("Send Msg", Command.OK, basePriority);
        clearCommand = new Command("Clear", Command.SCREEN, basePriority + 9);
        addContactOkCommand = new Command("Add", Command.OK, basePriority);
        cancelContactCommand = new Command("Cancel", Command.CANCEL, basePriority + 1);
        chatCommand = new Command("Chat", Command.OK, basePriority);
        emailCommand = new Command("E-mail", Command.SCREEN, basePriority + 1);
        addContactCommand = new Command("Add contact", Command.SCREEN, basePriority + 3);
        deleteContactCommand = new Command("Delete contact", Command.SCREEN, basePriority + 5);
        syncCommand = new Command("Sync", Command.SCREEN, basePriority + 7);
        sendCommand = new Command("Send", Command.OK, basePriority);
        cancelSendCommand = new Command("Cancel", Command.CANCEL, basePriority + 1);
        yesCommand = new Command("Yes", Command.OK, basePriority);
        noCommand = new Command("No", Command.CANCEL, basePriority + 1);

        // creates and show the welcome window + listener
        welcomeForm = new WelcomeForm(logoImage);
        welcomeForm.addCommand(loginCommand);
        welcomeForm.addCommand(settingsCommand);
        welcomeForm.addCommand(aboutCommand);
        welcomeForm.addCommand(exitCommand);
        welcomeForm.setCommandListener(this);

        // creates list to store received messages
        chatList = new ChatWindow("Chat");
        chatList.setDisplayMode(nameMode);
        chatList.setMaxMessages(maxMessages);
        chatList.addCommand(contactsCommand);
        chatList.addCommand(sendMsgCommand);
        chatList.addCommand(clearCommand);
        chatList.setCommandListener(this);

        // creates list to show contacts
        contactList = new RosterList("Contacts");
        contactList.setSortMode(nameMode);
        contactList.setShowOffline(showAllContacts);
        contactList.addCommand(chatCommand);
        contactList.addCommand(emailCommand);
        contactList.addCommand(addContactCommand);
        contactList.addCommand(deleteContactCommand);
        contactList.addCommand(syncCommand);
        contactList.addCommand(settingsCommand);
        contactList.addCommand(logoutCommand);
        contactList.addCommand(exitCommand);
        contactList.setCommandListener(this);

        // creates TextBox to send messages
        messageBox = new TextBox("New msg", "", 1024, TextField.ANY);
        messageBox.addCommand(sendCommand);
        messageBox.addCommand(cancelSendCommand);
        messageBox.setCommandListener(this);

        // creates form to manage authorization requests
        authorizationForm = new AuthRequestForm();
        authorizationForm.addCommand(yesCommand);
        authorizationForm.addCommand(noCommand);
        authorizationForm.setCommandListener(this);

        // Autologin reuses the stored username and password. The host is always the fixed address,
        // whatever server was saved.
        if (settings.isAutoLogin() == false) {
            // start with welcome window
            display.setCurrent(welcomeForm);
        } else {

            // start autologin
            userName = settings.getUsername();
            password = settings.getPassword();
            serverHost = "64.4.13.58";

            // creates own Contact
            ownContact = new Contact(userName);

            // This must be set before connect(), so that a 911 error arriving during sign-in
            // aborts the login instead of showing a generic alert.
            loginInProgress = true;

            // create login form
            loginForm = new LoginForm("Login");
            // This login form only shows progress; Cancel leaves it, as on the login form.
            loginForm.addCommand(cancelLoginCommand);
            loginForm.setCommandListener(this);
            loginForm.showContacting(serverHost);
            display.setCurrent(loginForm);

            // connect to server
            connect();
        }

        // start reading thread
        if (connection != null) {
            // The connection is non-null here only if connect() succeeded above or a previous run
            // left one in the static field.
            connection.resume();
        }
    }

    public void pauseApp() {
        // set as away every time application pauses
        try {
            // check if it hasn't destroyed yet by user
            if (connection != null) {
                // The away status is queued and the backoff raised on every pause. sendMessage
                // lowers the backoff again. Exceptions are swallowed so that pausing never fails.
                connection.queueCommand(messageFactory.buildChangeAway(), "NS");
                connection.increaseBackoff();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroyApp(boolean unconditional) {
        try {
            // close connection
            if (contactList != null) {
                // Contacts are saved and the stores closed even when there is no connection.
                contactList.saveContacts();
            }
            if (connection != null) {
                connection.queueCommand(messageFactory.buildOut(), "NS");
                connection.stop();
            }
            settings.closeStores();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* *** Callback methods *** */
public void finishHandshake() {
// pick package info and send it
        try {
            // This runs on the VER reply and requires loginForm to be non-null. Otherwise the
            // exception is printed and INF is never queued.
            loginForm.append("done.");
            connection.queueCommand(messageFactory.buildInfo(), "NS");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Dispatches a command as it arrives and a decision how to handle it on the Uinstant
     * level is necessary.
     */
public void onMessage(MsnMessage msg) {
        // Dispatches on the command token. Each branch reads positional tokens, and any exception
        // from a short or odd message is printed and the message is dropped.
        try {
            String cmd = msg.getCommand();
            if (cmd.equals("VER")) {
                finishHandshake();

            } else if (cmd.equals("INF")) {

            } else if (cmd.equals("XFR")) {
                // response to call
                String server = msg.getToken(2);
                // new connection
                if (server.equals("NS")) {

                } else if (server.equals("SB")) {

                }
            } else if (cmd.equals("USR")) {
                // sign-in
                if (msg.getToken(2).equals("OK")) {
                    // Guards against a second USR OK, so the sync request and the screen switch
                    // happen once per sign-in.
                    if (!signedIn) {
                        // login ok
                        signedIn = true;
                        loginInProgress = false;

                        // get nickname
                        displayName = msg.getToken(4);

                        // set user name
                        contactList.setAccount(userName);

                        // syncs contact list if necessary
                        connection.queueCommand(messageFactory.buildSync(contactList.getVersion()), "NS");
                        logMessage(" buddyList version = " + contactList.getVersion()
                                + " , first login: " + firstLogin);

                        // rebuild list if no new members
                        if (firstLogin || (contactList.getVersion() == 0)) {
                            contactList.showPopulating();
                        } else {
                            contactList.rebuildList();
                        }

                        // switch to chat window
                        chatList.setSuspended(true);
                        display.setCurrent(contactList);
                    }
                }
            } else if (cmd.equals("NLN")) {
                // new user online, update contact list and force a rebuild
                contactList.updateContact(true, msg.getToken(1), msg.getToken(2), msg.getToken(3));
                // Only marks the list. onIdle redraws it later, and only while the contact list is
                // on screen.
                buddyListDirty = true;
            } else if (cmd.equals("ILN")) {
                // contact is online at initial login
                contactList.updateContact(true, msg.getToken(2), msg.getToken(3), msg.getToken(4));
                buddyListDirty = true;
            } else if (cmd.equals("FLN")) {
                // contact is offline
                contactList.updateContact(false, null, msg.getToken(1), null);
                buddyListDirty = true;
            } else if (cmd.equals("SYN")) {
                // response to "SYN" command
                if (contactList != null) {
                    // A parse failure leaves that count and the ones after it at 0. For example,
                    // if token 3 is not numeric, version keeps its value and contactCount and
                    // groupCount stay 0.
                    int version = 0,  contactCount = 0,  groupCount = 0;
                    try {
                        version = Integer.parseInt(msg.getToken(2));
                        contactCount = Integer.parseInt(msg.getToken(3));
                        groupCount = Integer.parseInt(msg.getToken(4));
                    } catch (NumberFormatException e) {
                    }
                    contactList.setCounts(version, contactCount, groupCount);
                }
            } else if (cmd.equals("LST")) {
                // response to SYNC

                // extract flags
                int bits = 0;
                try {
                    // A non-numeric flags token is treated as 0, meaning no list bits are set.
                    bits = Integer.parseInt(msg.getToken(3));
                } catch (NumberFormatException e) {
                }
                // List membership bits: 1, 2, 4 and 8. For example, bits = 6 sets isAllowedList
                // and isBlockedList only.
                boolean isForwardList = (bits & 1) > 0;
                boolean isAllowedList = (bits & 2) > 0;
                boolean isBlockedList = (bits & 4) > 0;
                boolean isReverseList = (bits & 8) > 0;

                // store contact info
                Contact c = new Contact(msg.getToken(1), msg.getToken(2),
                        bits, msg.getToken(4));

                // add to buddylist and update all but version number
                contactList.addContact(c, 0);

                // if a contact has requested this one's presence, add it to list
                // requested presence
                if (isReverseList && !isAllowedList) {
                    // A request is raised when bit 8 is set and bit 2 is clear. For example, bits
                    // 8 queues one; bits 10 does not.
                    authorizationForm.addRequest(msg.getToken(1));
                }

                // check if update completed
                if (contactList.getUpdateCount() == contactList.getContactCount()) {

                    // sync complete, save contacts
                    contactList.saveContacts();

                    // print list
                    buddyListDirty = true;

                    // restore title
                    contactList.restoreTitle();

                    // requested authorization
                    if (authorizationForm.showNextRequest()) {
                        returnScreen = display.getCurrent();

                        // don't want to return to login form
                        if (returnScreen == null || returnScreen == loginForm) {
                            returnScreen = contactList;
                        }

                        display.setCurrent(authorizationForm);
                    }
                }

            } else if (cmd.equals("JOI")) {
                // buddy joined current chat
                chatList.showConnected(msg.getToken(2));
            } else if (cmd.equals("ANS")) {
                // buddy accepted requested chat
                chatList.showConnected(chatPartner.getLoginName());
            } else if (cmd.equals("RNG")) {
                // contact requested chat

                // create contact
                chatPartner = new Contact(msg.getToken(5), msg.getToken(6));

                // start session
                chatList.showContacting(msg.getToken(6));

            } else if (cmd.equals("MSG")) {
                String type = msg.getContentType();

                // MSG without a content type is ignored.
                if (type != null) {

                    if (type.equals("text/plain")) {

                        // received a text message, put at bottom
                        chatList.addMessage(chatPartner, msg.getTextBody(), null);

                        //if in email reply mode, do not switch to chat
                        if (display.getCurrent() != messageBox) {
                            display.setCurrent(chatList);
                        }
                    } else if (type.equals("text/x-msmsgsemailnotification")) {
                        // e-mail notification, show an alert
                        Alert alert = new Alert("Email notification", "New message from " + CommandFactory.urlDecode(msg.getFrom()) + ": " + msg.getSubject(), null, AlertType.INFO);
                        alert.setTimeout(Alert.FOREVER);

                        // After the alert is dismissed, the screen that was current before it is
                        // shown again.
                        display.setCurrent(alert, display.getCurrent());
                    } else if (type.equals("text/x-msmsgsinitialemailnotification")) {
                        // initial message with inbox unread count
                        contactList.showUnread(msg.getInboxUnread());
                    }
                }
            } else if (cmd.equals("ADD")) {
                // update buddy list
                String list = msg.getToken(2);

                // The version token is optional. If it is not numeric, the stored version is left
                // unchanged, but the contact list is still saved.
                int version = 0;
                boolean isVersion = false;
                // get version number
                try {
                    version = Integer.parseInt(msg.getToken(3));
                    isVersion = true;
                } catch (NumberFormatException e) {
                    isVersion = false;
                }

                // get new contact's email
                String newName = msg.getToken(4);

                if (list.equals("RL")) {
                    // remote list
                    if (!contactList.isInList(newName, 2)) {
                        authorizationForm.addRequest(newName);
                        if (authorizationForm.showNextRequest()) {
                            returnScreen = display.getCurrent();
                            display.setCurrent(authorizationForm);
                        }
                    }
                } else if (list.equals("FL")) {
                    // forward list
                    Contact c = new Contact(newName, msg.getToken(5),
                            1, msg.getToken(6));
                    contactList.addContact(c, -1);

                    // need rebuild
                    buddyListDirty = true;
                }

                // update and save buddy list version number
                if (isVersion) {
                    contactList.setVersion(version);
                }
                contactList.saveContacts();

            } else if (cmd.equals("REM")) {
                // contact removed
            } else if (cmd.equals("BYE")) {
                chatList.markDisconnected();

            // process errors

            } else {
                // error codes are 3-digit
                if (msg.isNonZero()) {

                    //checks special errors
                    if (cmd.equals("911")) {
                        //may be authorization error, just cancel process
                        if (loginInProgress) {
                            // close connection if necessary
                            if (connection != null) {
                                connection.stop();
                            }
                            loginForm.showLoginAborted(null);

                            // After an abort, doLoginCommand is removed, so the user cannot
                            // resubmit from this form.
                            loginForm.removeCommand(doLoginCommand);
                            loginInProgress = false;
                        }
                    } else {
                        // show an error
                        Alert alert = new Alert("Error", "Error " + cmd,
                                null, AlertType.WARNING);

                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert, display.getCurrent());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The connection is not nulled here. The alert leads back to the welcome form.
     */
    public void onPollError(String reason) {
        // an error occurred during listening

        signedIn = false;

        if (chatList != null) {
            chatList.setSuspended(false);
        }
        
        // show an error
        String errorMessage = "Connection terminated.";
        if (reason != null) {
            // The reason is appended without a separator. For example, "timeout" gives "Connection
            // terminated.timeout".
            errorMessage += reason;
        }
        Alert alert = new Alert("Error", errorMessage,
                null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, welcomeForm);
    }

    /**
     * Updates a status update on a screen. Depends on the current screen though.
     */
public void onStatus(String status) {
        // show if in login
        if (loginForm != null) {
            // Status text appears only while a login form exists. Logout, cancel and exit set
            // loginForm to null.
            loginForm.showContacting(status);
        }
    }

    /**
     * Stops the session first, then leaves the login form showing the reason without its Login
     * command.
     */
    public void onLoginError(String status) {
        if (connection != null) {
            connection.stop();
        }

        // if in login screen
        if (loginForm != null) {
            loginForm.showLoginAborted(status);
            loginForm.removeCommand(doLoginCommand);
        }
    }

    public void onLogin(String status) {
        if (loginForm != null) {
            loginForm.showVerifying(status);
        }
    }

    /**
     * Batches presence updates. For example, ten NLN messages in a row cause one rebuild once the
     * contact list is visible and idle.
     */
    public void onIdle() {
        // display buddy list if it's the current screen and it was updated
        if (display != null && display.getCurrent() == contactList && buddyListDirty) {
            contactList.rebuildList();
            buddyListDirty = false;
        }
    }

    /**
     * Every exception thrown by a handler is caught and printed, so a failed action leaves the
     * current screen as it was.
     */
    public void commandAction(Command mCommand, Displayable mDisplayable) {
        try {
            // "List.SELECT_COMMAND" is not a true command, but
            // a reference to an alias for the center select key
            if (mCommand == List.SELECT_COMMAND) {
                if (mDisplayable == contactList) {
                    // start chat session
                    startChat(mDisplayable);
                } else if (mDisplayable == chatList) {
                    // reply to a contact (message or alert)
                    openReplyChat(mDisplayable);
                }
                // user wants to reply
            } else if (mCommand == sendMsgCommand) {
                openReplyChat(mDisplayable);

            // user wants to send an e-mail
            } else if (mCommand == emailCommand) {
                startEmail(mDisplayable);

            // user wants to clear message list
            } else if (mCommand == clearCommand) {

                chatList.deleteAll();

            // user canceled message sending
            } else if (mCommand == cancelSendCommand) {

                // Composing paused the connection in openReplyChat, startChat or startEmail.
                // Cancelling must resume it.
                messageBox.setString("");

                // resume receiving messages
                connection.resume();
                if (returnScreen == null) {
                    display.setCurrent(chatList);
                } else {
                    display.setCurrent(returnScreen);
                }
            // user wants to send a message
            } else if (mCommand == sendCommand) {
                sendMessage(mDisplayable);
            // user wants to go back to contact list
            } else if (mCommand == contactsCommand) {
                display.setCurrent(contactList);

            // user wants to start a chat session
            } else if (mCommand == chatCommand) {

                startChat(mDisplayable);

            // user selected login, show login form
            } else if (mCommand == loginCommand) {

                // A fresh form is built on every Login, prefilled from the stored account.
                loginForm = new LoginForm("Login", settings.getUsername(), settings.getPassword(), settings.getServer(), settings.isAutoLogin());

                loginForm.addCommand(doLoginCommand);
                loginForm.addCommand(cancelLoginCommand);

                // listener
                loginForm.setCommandListener(this);

                display.setCurrent(loginForm);

            // user filled login form, try to connect to server
            } else if (mCommand == doLoginCommand) {

                // Removing the command first prevents a double submit while connecting.
                loginForm.removeCommand(doLoginCommand);
                userName = loginForm.getUsername();
                password = loginForm.getPassword();
                serverHost = "64.4.13.58";
                boolean savePassword = loginForm.isSavePassword();
                boolean autoLogin = loginForm.isAutoLogin();

                // Do a quick check to see that there is a password and login
                if (userName == null || password == null || userName.length() <= 0 || password.length() <= 0) {
                    Alert alert = new Alert("Error", "Insert username and password!", null, AlertType.ERROR);
                    display.setCurrent(alert);
                    // back on the form after the alert, the user can log in again
                    loginForm.addCommand(doLoginCommand);

                    return;
                }

                // if no server specified, connect to default
                if (serverHost != null) {
                    // too short to be a valid host

                    if (serverHost.length() < 4) {
                        serverHost = "64.4.13.58";
                    }
                } else {
                    // Null serverHost
                    serverHost = "64.4.13.58";
                }

                // creates own Contact
                ownContact = new Contact(userName);

                // The account is saved before connecting, so it is stored even if the login later
                // fails.
                settings.saveAccount(userName, serverHost, password, savePassword, autoLogin);
                loginInProgress = true;
                connect();

            // user wants to synchronize the buddy list
            } else if (mCommand == syncCommand) {
                contactList.showPopulating();
                if (connection != null) {
                    connection.queueCommand(messageFactory.buildSync(contactList.getVersion()), "NS");
                }
                // display settings for editing
            } else if (mCommand == settingsCommand) {
                returnScreen = mDisplayable;
                // The form is built once and kept after Save. Cancel drops it, so the next open
                // rebuilds it from the current values.
                if (settingsForm == null) {
                    settingsForm = new SettingsForm("Settings", displayName, chatList.getMaxMessages(), contactList.isShowOffline(), contactList.getSortMode());

                    saveSettingsCommand = new Command("Save", Command.OK, 1);
                    cancelSettingsCommand = new Command("Cancel", Command.CANCEL, 2);
                    settingsForm.addCommand(saveSettingsCommand);
                    settingsForm.addCommand(cancelSettingsCommand);
                    settingsForm.setCommandListener(this);
                }
                display.setCurrent(settingsForm);

            // user saves new settings
            } else if (mCommand == saveSettingsCommand) {
                int maxCount = settingsForm.getMaxMessages();
                boolean showOffline = settingsForm.isAllContacts();
                int nameMode = settingsForm.getNameMode();
                chatList.setMaxMessages(maxCount);
                contactList.setSortMode(nameMode);
                chatList.setDisplayMode(nameMode);
                contactList.setShowOffline(showOffline);
                // The port is saved together with the display settings; here it is always 1863.
                settings.saveSettings(maxCount, nameMode, showOffline, serverPort);
                displayName = settingsForm.getNickname();
                if (connection != null) {
                    // The rename is sent only when a session exists; the nickname is kept locally
                    // either way.
                    connection.queueCommand(messageFactory.buildRename(userName, displayName), "NS");
                }
                contactList.rebuildList();
                // return to previous screen
                display.setCurrent(returnScreen);

            // user cancels settings changes
            } else if (mCommand == cancelSettingsCommand) {
                // Dropping the form discards the unsaved edits.
                settingsForm = null;
                display.setCurrent(returnScreen);

                    // user wants to add a contact
            } else if (mCommand == addContactCommand) {
                returnScreen = mDisplayable;
                addContactForm = new AddContactForm();
                addContactForm.addCommand(addContactOkCommand);
                addContactForm.addCommand(cancelContactCommand);
                addContactForm.setCommandListener(this);

                display.setCurrent(addContactForm);

            // user wants to delete a contact
            } else if (mCommand == deleteContactCommand) {

                returnScreen = contactList;
                Contact contact = contactList.getSelectedContact();
                if (contact == null) {
                    return;
                }
                String contactName = contact.getAccount();

                if (contactName == null) {
                    return;
                }

                // The dialog names the contact by its account, so a contact with a null account
                // cannot be deleted.
                deleteConfirmForm = new TextForm("Contact", "Do you want to delete contact " + contactName + '?');
                deleteConfirmForm.addCommand(yesCommand);
                deleteConfirmForm.addCommand(noCommand);
                deleteConfirmForm.setCommandListener(this);

                display.setCurrent(deleteConfirmForm);

            // user clicks "ok" after inserting contact data
            } else if (mCommand == addContactOkCommand) {
                Contact c = addContactForm.buildContact();
                if (c == null) {
                    return;
                }
                // Flag 1 is set before the contact is added locally and sent to the server.
                c.addFlags(1);

                contactList.addContact(c, -1);
                connection.queueCommand(messageFactory.buildAddContact(c), "NS");
                contactList.rebuildList();

                display.setCurrent(contactList);

            // user cancel adding a contact
            } else if (mCommand == cancelContactCommand) {
                addContactForm = null;
                display.setCurrent(returnScreen);

            // user accepts a contact request or confirms contact deletion
            } else if (mCommand == yesCommand) {
                if (mDisplayable == authorizationForm) {
                    String name = authorizationForm.getCurrentRequester();

                    // send a list reciprocity command
                    connection.queueCommand(messageFactory.buildAddAllowed(name), "NS");
                    if (!contactList.isInList(name, 1)) {
                        connection.queueCommand(messageFactory.buildAddContactByEmail(name), "NS");
                    }

                    connection.resume();

                    // go to next request
                    if (!authorizationForm.showNextRequest()) {
                        // Returns only once the request queue is empty; otherwise the next
                        // requester is shown.
                        display.setCurrent(returnScreen);
                    }
                    return;
                } else if (mDisplayable != deleteConfirmForm) {
                    return;
                }
                returnScreen = contactList;
                // The current list selection is read again at confirmation time.
                Contact contact = contactList.getSelectedContact();
                if (contact == null) {
                    return;
                }
                String contactName = contact.getAccount();

                if (contactName != null) {
                    connection.queueCommand(messageFactory.buildRemoveContact(contactName), "NS");
                    contactList.removeContact(contactName);
                    contactList.rebuildList();
                    connection.resume();
                    display.setCurrent(contactList);
                }
            // user refuses contact request or delete contact
            } else if (mCommand == noCommand) {
                if (mDisplayable == authorizationForm) {
                    if (!authorizationForm.showNextRequest()) {
                        display.setCurrent(returnScreen);
                    }
                } else if (mDisplayable == deleteConfirmForm) {

                    display.setCurrent(contactList);
                }
            } else if (mCommand == cancelLoginCommand) {
                // Switches the screen first, then throws the session away, so a later login starts
                // a new one.
                display.setCurrent(welcomeForm);
                if (loginForm != null) {
                    loginForm.deleteAll();
                }
                loginInProgress = false;
                loginForm = null;
                if (connection != null) {
                    connection.stop();
                    connection = null;
                }

            // user wants to logout
            } else if (mCommand == logoutCommand) {
                // switch screen first to prevent user interaction
                display.setCurrent(welcomeForm);

                // sign off
                connection.queueCommand(messageFactory.buildOut(), "NS");
                chatList.setSuspended(false);
                signedIn = false;


                chatPartner = null;
                loginForm = null;

                // stop getting messages
                connection.stop();

                // erase lists


                chatList.deleteAll();
                contactList.deleteAll();

            // show an about box
            } else if (mCommand == aboutCommand) {
                Alert about = new Alert("umsg 2.1.3 S60", "\nReleased under Acme Software License. Copyright 2001-2005 Jane Doe. All rights reserved.", logoImage, AlertType.INFO);
                about.setTimeout(Alert.FOREVER);
                display.setCurrent(about);

            // user wants to exit the application
            } else if (mCommand == exitCommand) {

                // OUT is queued and the session stopped here. Nulling connection means destroyApp
                // only saves contacts and closes the stores, and does not repeat this.
                if (connection != null) {
                    connection.queueCommand(messageFactory.buildOut(), "NS");
                    connection.stop();
                }

                if (chatList != null) {
                    chatList.setSuspended(false);
                }
                signedIn = false;
                loginForm = null;
                chatPartner = null;
                connection = null;
                destroyApp(false);
                notifyDestroyed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replying needs a chat partner and a chat that is either connected or still being set up. The
     * connection is paused while composing, and Send or Cancel resumes it.
     */
    private void openReplyChat(Displayable mDisplayable) throws IOException {
        if (chatPartner == null) {
            // the buddy is not ready, show an alert
            Alert alert = new Alert("Error",
                    "Select a contact or a message to reply to!", null, AlertType.WARNING);

            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        } else {

            // check if chat was ended by chat partner
            if (!chatList.isConnected() && !chatList.isContacting()) {
                Alert alert = new Alert("Error",
                        CommandFactory.urlDecode(chatPartner.getLoginName()) + " left chat session", null, AlertType.WARNING);

                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
            } else {

                returnScreen = mDisplayable;

                // a reply goes to the chat, even after an e-mail was started and cancelled
                emailReply = false;

                // go to the new message box
                display.setCurrent(messageBox);

                // The pause lasts until Send or Cancel resumes the connection.
                connection.pause();
            }
        }
    }

    /**
     * sends a message from the message box.
     */
private void sendMessage(Displayable mDisplayable) throws IOException {
        // get the message body
        String msg = messageBox.getString().trim();
        // A message that is empty after trimming, or a partner without an e-mail, sends nothing
        // and leaves the box open with its text.
        String toEmail = chatPartner.getEmail();

        if (msg != null && toEmail != null && msg.length() > 0 && toEmail.length() > 0) {

            // E-mail replies go over the NS connection and are not echoed. Chat text goes over SB
            // and is also added to the chat window as the user's own line.
            if (emailReply) {
                // build Email command
                MsnMessage cmd = messageFactory.buildMessageFrom(toEmail, msg);

                // send message using Notification Server connection
                connection.queueCommand(cmd, "NS");

                // keep polling
                connection.resume();
                display.setCurrent(contactList);
                // emailReply is cleared after a successful e-mail send. Cancel leaves it set until
                // the next chat or reply.
                messageBox.setString("");
                emailReply = false;
            } else {
                //build commands

                MsnMessage cmd = messageFactory.buildTextMessage(msg);
                // send message
                connection.queueCommand(cmd, "SB");

                // add message to message window

                chatList.addMessage(ownContact, msg, null);

                // resume listening to incoming messages
                connection.resume();
                // decrease backoff
                connection.decreaseBackoff();

                display.setCurrent(chatList);
                messageBox.setString("");
            }
        }
    }

    /**
     * Starts a MSN chat session.
     */
private void startChat(Displayable mDisplayable) throws IOException {

        // With no selection, the method returns before pausing, so there is nothing to resume.
        // Every other path pauses and then resumes at the end.
        Contact cto = contactList.getSelectedContact();
        if (cto == null) {
            return;
        }

        // stop getting messages during chat
        connection.pause();

        // check if the contact is online
        if (!cto.isOnline()) {
            // send e-mail and show alert
            emailReply = true;
            selectContact(cto);
            Alert alert = new Alert("E-mail", cto.getLoginName() + " is not online."
                    + " Trying to send an e-mail to " + cto.getEmail(), null, AlertType.INFO);

            alert.setTimeout(Alert.FOREVER);
            returnScreen = mDisplayable;
            display.setCurrent(alert, messageBox);
        } else {
            emailReply = false;
            Alert alert = null;
            // open a connection with Notification Server
            if (chatPartner == null || !chatList.isConnected() || !cto.getEmail().equals(chatPartner.getEmail())) {
                if (chatPartner != null && !cto.getEmail().equals(chatPartner.getEmail())) {
                    // show alert

                    alert = new Alert("Info", "Closing chat with " + CommandFactory.urlDecode(chatPartner.getLoginName()), null, AlertType.INFO);

                    alert.setTimeout(Alert.FOREVER);
                    returnScreen = mDisplayable;
                }
                selectContact(cto);
                // erase old messages
                chatList.deleteAll();
                chatList.showContacting(chatPartner.getLoginName());
                connection.queueCommand(messageFactory.buildCall(chatPartner.getEmail()), "NS");
            }
            // selectContact never assigns the user's own contact, so chatPartner can still be null
            // here.
            if (chatPartner != null) {

                // return to this list after the chat window
                returnScreen = mDisplayable;

                // show the chat window

                if (alert != null) {
                    display.setCurrent(alert, messageBox);
                } else {
                    display.setCurrent(messageBox);
                }
            } else {
                // chatPartner is null, something is wrong
                Alert a = new Alert("Error",
                        "Select a contact or a message to reply to!", null, AlertType.WARNING);

                a.setTimeout(Alert.FOREVER);
                display.setCurrent(a);
            }
        }
        // resume polling
        connection.resume();
    }

    /**
     * Starts writing an e-mail to the selected contact.
     */
private void startEmail(Displayable mDisplayable) throws IOException {

        // There is no online check; e-mail mode works for any selected contact.
        Contact cto = contactList.getSelectedContact();
        if (cto == null) {
            return;
        }

        emailReply = true;
        selectContact(cto);

        // return to this list after the chat window
        returnScreen = mDisplayable;

        // stop getting messages during chat
        connection.pause();

        // show the chat window
        display.setCurrent(messageBox);
    }

    /**
     * The user's own account never becomes the chat partner; the previous partner is kept. The
     * title is built from that partner: mode 0 uses the login name, 99 the display name, and any
     * other value the account.
     */
    private void selectContact(Contact cto) {

        if (cto == null) {
            return;
        }

        // set new chat partner
        if (!cto.getEmail().equals(ownContact.getEmail())) {
            chatPartner = cto;
        }

        String identifier;
        int showNames = chatList.getDisplayMode();
        if (showNames == 0) {
            identifier = chatPartner.getLoginName();
        } else if (showNames == 99) {
            identifier = chatPartner.getDisplayName();
        } else {
            identifier = chatPartner.getAccount();
        }

        // set title
        messageBox.setTitle("To " + CommandFactory.urlDecode(identifier));
    }

    /**
     * Connects to the MSN server through the gateway session.
     */
    private void connect() {
        // The session runs on its own thread. If creating or starting it fails, the login state is
        // reset and a notice is appended to the welcome form, repeated once per failure.
        try {
            // start the gateway session in its own thread
            connection = new GatewaySession(this, userName, password);
            Thread t = new Thread(connection);
            t.start();
        } catch (Exception e) {
            // show an error
            loginInProgress = false;
            loginForm = null;
            signedIn = false;
            if (connection != null) {
                connection.stop();
                connection = null;
            }
            welcomeForm.append("\nConnection failed! Retry later.\n");
            display.setCurrent(welcomeForm);
            e.printStackTrace();
        }
    }

    /* ** Utility methods ** */
private void logMessage(Object obj) {
        // debug logging is disabled
    }

}
