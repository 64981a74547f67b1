/*
 * Shows the contact roster in an implicit List and keeps it in the record store "mimcontacts". The
 * contacts vector holds every known contact, while contactIndexes maps each visible row to the
 * position of its contact in that vector; rebuildList regenerates rows and map together and
 * getSelectedContact reads through the map. addContact and updateContact change only the vector,
 * so rows change when rebuildList runs next. The constructor loads the stored contacts,
 * saveContacts rewrites the whole store, and setAccount deletes it when the account changes.
 */
package com.telvora.uinstant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.telvora.msn.CommandFactory;
import com.telvora.msn.Contact;

public class RosterList extends List {
    /**
     * Read by rebuildList: when false its second pass, for offline contacts, is skipped.
     */
    private boolean showOffline;
    /**
     * Null when the store held nothing, until addContact or updateContact creates it.
     */
    private Vector contacts;
    /**
     * Entry i is the Integer position in contacts of the contact shown on row i; placeholder rows
     * have no entry.
     */
    private Vector contactIndexes;
    private RecordStore contactStore = null;
    /**
     * Title restored by restoreTitle; showUnread replaces it.
     */
    private String title;
    /**
     * Chooses the label in getLabel: 0 login name, 99 display name, any other value the account.
     */
    private int sortMode;
    private String account;
    /**
     * True between showPopulating and restoreTitle; keeps the placeholder row and title in place.
     */
    private boolean populating = false;
    /**
     * Written with the account into record 1; setAccount resets it to 0 on an account change.
     */
    private int version;
    private int contactCount;
    private int groupCount;
    /**
     * Counts addContact calls, null contacts included; deleteAll resets it.
     */
    private int updateCount;
    
    /**
     * Online and offline icons load in the constructor and stay null if that fails; busy and away
     * load on first use in rebuildList.
     */
    private Image onlineIcon = null;
    private Image awayIcon = null;
    private Image busyIcon = null;
    private Image offlineIcon = null;
            
    public RosterList(String title) {
        super(title, List.IMPLICIT);
        account = null;
        this.title = title;
        showOffline = true;
        sortMode = 0;
        try {
            onlineIcon = Image.createImage("/icons/online.png");
            offlineIcon = Image.createImage("/icons/offline.png");
        } catch (IOException e) {
        }
        
        updateCount = 0;
        contactCount = 0;
        // loadContacts also sets account and version from record 1.
        contacts = loadContacts();
    }

    /**
     * Only stores the values; log discards its message.
     */
    public void setCounts(int version, int contactCount, int groupCount) {
        log("version: " + version + ", ncontacts: " + contactCount + ", ngroups: "
                        + groupCount);
        this.version = version;
        this.contactCount = contactCount;
        this.groupCount = groupCount;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public int getContactCount() {
        return contactCount;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    /**
     * Clears the rows, the contacts vector and the row map, and resets both counters. Version is
     * kept.
     */
    public synchronized void deleteAll() {
        while (size() > 0) {
            delete(0);
        }
        if (contacts != null) {
            contacts.removeAllElements();
        }
        if (contactIndexes != null) {
            contactIndexes.removeAllElements();
        }
        updateCount = 0;
        contactCount = 0;
    }

    public Contact getSelectedContact() {
        int index = getSelectedIndex();
        // Rows without a map entry yield null, as does -1 from an empty list.
        if (index == -1 || contactIndexes == null || index >= contactIndexes.size()) {
            return null;
        } else {
            // Translates the row into the contact's position in contacts.
            index = ((Integer) contactIndexes.elementAt(index)).intValue();
            return (Contact) contacts.elementAt(index);
        }
    }

    /**
     * Returns the index in contacts, not a row index, of the contact whose email is account.
     */
    public int indexOfContact(String account) {
        int result = -1;

        if (contacts == null) {
            return result;

        } else {

            for (int i = 0; i < contacts.size(); i++) {
                // Matches by email and needs a non-null account; isInList matches by getAccount
                // instead.
                if (account.equals(((Contact) contacts.elementAt(i)).getEmail())) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only the contact whose account is userAccount is checked. It returns true only if every bit
     * of the mask is set, e.g. mask 5 needs both bits 1 and 4.
     */
    public boolean isInList(String userAccount, int msnlistBitMask) {
        if (userAccount != null && contacts != null) {
            log("buddyList.isinList() examines roster searching for " + userAccount +
                             " mask = " + msnlistBitMask);
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = (Contact)contacts.elementAt(i); // get buddy record out of roster
                int flags = contact.getFlags(); // list flags of the contact
                String buddy = contact.getAccount();
                if (userAccount.equals(buddy)) {
                    // We found the buddies record out in the contact list.
                    log("Buddy Found: " + i);
                    if ((flags & msnlistBitMask) == msnlistBitMask) {
                        return true; // indicates found that specified list bit mask
                    } else {
                        log(" it was not in the specified list mask"); 
                        return false; 
                    }
                }
            }  
            return false;
        }
        return false;
    }
    
    public void showPopulating() {
        populating = true;
        setTitle("Populating list...");
        // deleteAll clears contacts and both counters too, not only the rows.
        deleteAll();
        append("Populating list...",null);
    }

    public void restoreTitle() {
        setTitle(title);
        populating = false;
    }

    public void showUnread(String count) {
        // Stored in title, so restoreTitle keeps showing the count; while populating only the
        // field changes.
        title = "Unread messages: " + count;
        if (!populating) {
            setTitle(title);
        }
    }

    /**
     * Replaces the rows only; contactIndexes is left as it is.
     */
    public void showEmptyRoster() {
        while (size() > 0) {
            delete(0);
        }
        append("Roster empty.", null);
        append("Press Options->Add to add a contact", null);
    }

    /**
     * Met à jour un contact à partir de la mise à jour ou de la liste de gateway
     * Ecrase toutes les valeurs
     * 
     */
    public synchronized void updateContact(boolean online, String presenceNotation, 
                                    String account, String nick) {
        // Overwrites the contact whose account is account and otherwise appends a new one. Bit 1
        // is set on an existing contact because rebuildList shows only contacts with that bit.
        int index = 0;

        if (contacts == null) {
            contacts = new Vector();
        } 
        if (contactIndexes == null) {
            contactIndexes = new Vector();
        } 

        while (index < contacts.size()) {

            Contact contact = (Contact) contacts.elementAt(index);


            // account must be non-null; the first contact with that account is updated.
            if (account.equals(contact.getAccount())) {

                contact.setOnline(online);
                contact.setPresence(presenceNotation);
                contact.setLogin(nick);
                contact.addFlags(1);
                break;
            } else {
                index++;
            }
        } // end while

        // index point a present a nouveau contact
        if (index == contacts.size()) {
            // Contact not present, add it
            contacts.addElement(new Contact(account, nick, true, presenceNotation));
            contactIndexes.addElement(new Integer(index));
        }
    }

    /**
     * Recréé la liste graphique à partir du vecteur
     */
    public synchronized void rebuildList() {
        // Two passes: contacts with bit 1 that are online come first, then, if showOffline, those
        // with bit 1 that are offline. Contacts without bit 1 never appear.
        String label;
        Image icon;

        // The map is rebuilt from scratch and gains an entry only when a row is appended, so row i
        // and entry i stay in step.
        if (contactIndexes == null) {
            contactIndexes = new Vector();
        } else {
            contactIndexes.removeAllElements();
        }
        if (contacts == null || contacts.size() == 0) {
            // While populating, the placeholder row stays.
            if (!populating) {
                showEmptyRoster();
            }
            return;
        }
        // Rows are cleared only past the empty check, so the empty path leaves that work to
        // showEmptyRoster or keeps the placeholder.
        while (size() > 0) {
            delete(0);
        }
        // first, online
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            if ((c.getFlags() & 1) != 0) {
                if (c.isOnline()) {
                    label = getLabel(c);
                    String presence = c.getPresence();
                    // The icon comes from a substring of the presence: "NLN" is online, "BSY" is
                    // busy, anything else is away. Busy and away are loaded on first use and fall
                    // back to the online icon.
                    if (presence.indexOf("NLN") != -1) {
                        icon = onlineIcon;
                    } else if (presence.indexOf("BSY") != -1) {
                        if (busyIcon == null) {
                            try {
                                busyIcon = Image.createImage("/icons/busy.png");
                            } catch (IOException e) {
                                busyIcon = onlineIcon;
                            }
                        }
                        icon = busyIcon;
                    } else {
                        if (awayIcon == null) {
                            try {
                                awayIcon = Image.createImage("/icons/away.png");
                            } catch (IOException e) {
                                awayIcon = onlineIcon;
                            }
                        }
                        icon = awayIcon;
                    }
                    // A null label adds neither a row nor a map entry. Example: contacts [A
                    // offline, B online, C online without bit 1], showOffline true, gives rows B,
                    // A and map [1, 0].
                    if (label != null) {
                        append(label, icon);
                        contactIndexes.addElement(new Integer(i));
                    }
                    
                }
            }
        }

        // then, offline
        if (showOffline) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                if ((c.getFlags() & 1) != 0) {
                    if (!c.isOnline()) {
                        label = getLabel(c);
                        if (label != null) {
                            append(label, offlineIcon);
                            contactIndexes.addElement(new Integer(i));
                        }
                    }
                }
            }
        }
    }

    public synchronized void addContact(Contact contact, int progress) {
        // Every call counts, a null contact too, before any check.
        updateCount++;
        if (contact == null) {
            return;
        }
        int i = indexOfContact(contact.getEmail());
        // An existing contact with the same email gets the new flags added instead of a second
        // entry.
        if (i != -1) {
            // modify flags
            ((Contact) contacts.elementAt(i)).addFlags(contact.getFlags());
            return;
        }
        // indexOfContact returns -1 when contacts is null, so the vector is created here on the
        // first add.
        if (contacts == null) {
            contacts = new Vector();
        }
        // Neither persisted nor shown until saveContacts or rebuildList runs.
        contacts.addElement(contact);
    }

    public synchronized void removeContact(String email) {
        int i = indexOfContact(email);
        if (i == -1) {
            return;
        }
        // The whole store is rewritten at once; rows stay until the next rebuildList.
        contacts.removeElementAt(i);
        saveContacts();
    }

    public synchronized void setAccount(String name) {
        log("setAccount to " + name + "\nPrevious account = " + account +
                ", version = " + version);
        // A null name changes nothing, and the first name is only recorded, keeping the stored
        // contacts.
        if (name == null) {
            return;
        }
        if (account == null) {
            account = name;
            return;
        }
        // A different name deletes the stored contacts, ignoring failures such as a missing store,
        // and restarts version at 0; the contacts vector in memory is kept. Example: account "a",
        // then setAccount("b") leaves no store and version 0.
        if (!account.equals(name)) {
            try {
                RecordStore.deleteRecordStore("mimcontacts");
            } catch (Exception e) {
            }
            account = name;
            version = 0;
        }
    }

    /**
     * Sauvegarde les contacts dans le record store
     * Enregistrements:
     *  1:  account  version
     *  2-N: Contact
     */
    public synchronized void saveContacts() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            // Deleting first means the recreated store numbers records from 1, which loadContacts
            // relies on.
            RecordStore.deleteRecordStore("mimcontacts");
        } catch (Exception e) {
        }
        // With no contacts the store stays deleted, and the next loadContacts finds it empty and
        // returns null.
        if (contacts == null || contacts.size() < 1) {
            return;
        }
        try {
            contactStore = RecordStore.openRecordStore("mimcontacts", true);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Header record: account and version, which loadContacts restores into the fields.
            dos.writeUTF(account);
            dos.writeInt(version);
            byte [] b = baos.toByteArray();
            int id = contactStore.addRecord(b, 0, b.length);
            log("Saving contact list info to record " + id);

            if (dos != null) {
                dos.close();
            }
            if (baos != null) {
                baos.close();
            }

            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);

                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                // One record per contact: email, login name, flags, status message, read back in
                // this order by loadContacts.
                dos.writeUTF(c.getEmail());
                dos.writeUTF(c.getLoginName());
                dos.writeInt(c.getFlags());
                dos.writeUTF(c.getStatusMessage());

                b = baos.toByteArray();
                id = contactStore.addRecord(b, 0, b.length);

                log("Saving contact " + c.getEmail() + " to record " + id);

                if (dos != null) {
                    dos.close();
                }
                if (baos != null) {
                    baos.close();
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e2) {
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e2) {
                }
            }
            try {
                // The store is closed whether or not writing succeeded.
                contactStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    public Vector loadContacts() {
        // Local vector shadowing the field; the constructor assigns the result.
        Vector contacts = new Vector();
        int numRecords;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            // Opening with create true turns a missing store into an empty one, so null is
            // returned and the finally block still closes it.
            contactStore = RecordStore.openRecordStore("mimcontacts", true);
            if (contactStore.getNumRecords() == 0) {
                return null; // empty record store, let's return null
            }

            numRecords = contactStore.getNumRecords();
            // Record 1 is the header written by saveContacts, and contacts are read from ids 2 to
            // getNumRecords.
            bais = new ByteArrayInputStream(contactStore.getRecord(1));
            dis = new DataInputStream(bais);

            // These overwrite account and version as a side effect of loading.
            account = dis.readUTF();
            version = dis.readInt();
            log("loading contacts, account = " + account + ", version = " + version);
            for (int i = 2; i <= numRecords; i++) {
                String login;
                String mail;
                int flags;
                String statusMessage;
                try {
                    log("loading contact # " + i);
                    bais = new ByteArrayInputStream(contactStore.getRecord(i));
                    dis = new DataInputStream(bais);
                    mail = dis.readUTF();
                    login = dis.readUTF();
                    flags = dis.readInt();
                    statusMessage = dis.readUTF();

                    log("Loaded contact: " + mail + " " + login);
                    if (bais != null) {
                        bais.close();
                        bais = null;
                    }
                    if (dis != null) {
                        dis.close();
                        dis = null;
                    }

                    // Added only after all four fields are read, so the vector never holds a
                    // partial contact.
                    contacts.addElement(new Contact(mail, login, flags, statusMessage));
                } catch (InvalidRecordIDException e) {
                    // A missing id is skipped and the loop goes on.
                    continue;
                }
            }
            return contacts;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                contactStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        // After a read error the contacts parsed so far are returned, not null.
        return contacts;
    }

    public int getSortMode() {
        return sortMode;
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    public boolean isShowOffline() {
        return showOffline;
    }

    public void setShowOffline(boolean showOffline) {
        this.showOffline = showOffline;
    }

    private String getLabel(Contact c) {
        String label;
        if (c == null) {
            return null;
        }
        // Example: sortMode 0 with a 25-character login name gives its first 20 characters, then
        // URL-decoded.
        if (sortMode == 0) {
            label = c.getLoginName();
        } else if (sortMode == 99) {
            label = c.getDisplayName();
        } else {
            label = c.getAccount();
        }
        // A null name gives null, and rebuildList then shows no row.
        if (label != null) {
            if (label.length() > 20) {
                label = label.substring(0, 20);
            }
            return CommandFactory.urlDecode(label);
        }
        return null;
    }
 
	/**
	 * The body is empty, so log calls only build their strings.
	 */
	private void log(Object o) {
	}
}
