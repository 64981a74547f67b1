/*
 * Keeps the login account (username, server, password, auto-login flag) and the app settings in
 * two record stores, each holding one record written with DataOutputStream. The constructor opens
 * both stores, the save and load methods need them open, and closeStores closes them. The account
 * getters load the record lazily whenever username is still null, so with an empty store the
 * record is looked up again on each call. loadSettings returns a Hashtable keyed by setting name,
 * or on first run stores defaults and returns null.
 */
package com.telvora.uinstant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Gestion du compte et des réglages: persistance en record store
 */

public class AccountStore {
    /**
     * Null means no account is loaded yet; each getter tests it before calling loadAccount.
     */
    private String username;
    private String password;
    private String server;
    private boolean autoLogin;

    /**
     * Both stay null if opening fails, since the constructor ignores the exception.
     */
    private RecordStore accountStore;
    private RecordStore settingsStore;


    public AccountStore() {
        username = null;
        server = null;
        password = null;
        autoLogin = false;

        accountStore = null;
        settingsStore = null;

        // open account stores
        try {
            // The true argument creates each store when it does not exist yet.
            accountStore = RecordStore.openRecordStore("mimaccount", true);
            settingsStore = RecordStore.openRecordStore("mimsettings", true);
        } catch (RecordStoreException e) {
        }
    }

    public void closeStores() {
        try {
            accountStore.closeRecordStore();
            settingsStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a single record: it is added when the store is empty and otherwise overwrites the
     * first record the enumeration returns. The password is written only with savePwd, which is
     * stored beside it and applied on load.
     */
    public synchronized void saveAccount(String name, String srv, String pwd, boolean savePwd, boolean aLogin) {
        // The in-memory fields take every value even when savePwd is false, so getPassword returns
        // pwd until a later loadAccount replaces it with null. name, srv and pwd must be non-null.
        username = new String(name);
        server = new String(srv);
        password = new String(pwd);
        autoLogin = aLogin;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // Record layout, read back in the same order by loadAccount: name, server, password or
            // empty string, savePwd, autoLogin.
            dos.writeUTF(name);
            dos.writeUTF(srv);
            dos.writeUTF(savePwd ? pwd : "");
            dos.writeBoolean(savePwd);
            dos.writeBoolean(autoLogin);

        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] b = baos.toByteArray();
        try {
            if (accountStore.getNumRecords() == 0) {
                // empty record store
                accountStore.addRecord(b, 0, b.length);
            } else {
                // With a single record in the store, the first id of the enumeration is that
                // record.
                RecordEnumeration re = accountStore.enumerateRecords(null, null, false);
                int id = re.nextRecordId();
                accountStore.setRecord(id, b, 0, b.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the fields from the stored record in the order saveAccount wrote them; an empty store
     * leaves them unchanged. If a read fails, fields already read keep their new values.
     */
    public void loadAccount() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        boolean savePwd;

        try {
            if (accountStore.getNumRecords() == 0) {
                return;
            }

            RecordEnumeration re = accountStore.enumerateRecords(null, null, false);
            int recordId = re.nextRecordId();
            bais = new ByteArrayInputStream(accountStore.getRecord(recordId));

            dis = new DataInputStream(bais);
            username = dis.readUTF();
            server = dis.readUTF();
            password = dis.readUTF();
            savePwd = dis.readBoolean();
            autoLogin = dis.readBoolean();
            // The stored empty string is not returned: without the flag the password becomes null,
            // so getPassword reports no saved password.
            if (!savePwd) {
                password = null;
            }

            if (bais != null) {
                bais.close();
            }
            if (dis != null) {
                dis.close();
            }

        } catch (EOFException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isAutoLogin() {
        if (username == null) {
            loadAccount();
        }
        return autoLogin;
    }

    public String getPassword() {
        if (username == null) {
            loadAccount();
        }
        return password;
    }

    public String getUsername() {
        if (username == null) {
            loadAccount();
        }
        return username;
    }

    public String getServer() {
        if (username == null) {
            loadAccount();
        }
        if (server == null) {
            // Fallback server when no account gives one.
            return "64.4.13.58";
        } else {
            return server;
        }
    }

    /**
     * Record layout: maxMessages, viewNames, viewAll, serverPort; loadSettings reads them in the
     * same order.
     */
    public synchronized void saveSettings(int maxMessages, int viewNames, boolean viewAll, int serverPort) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeInt(maxMessages);
            dos.writeInt(viewNames);
            dos.writeBoolean(viewAll);
            dos.writeInt(serverPort);
        } catch (IOException e) {
            e.printStackTrace();
            // Unlike saveAccount, nothing is written when serialization fails.
            return;
        }
        byte[] b = baos.toByteArray();
        try {
            if (settingsStore.getNumRecords() == 0) {
                // empty record store
                settingsStore.addRecord(b, 0, b.length);
            } else {
                RecordEnumeration re = settingsStore.enumerateRecords(null, null, false);
                int id = re.nextRecordId();
                // Overwrites the single existing record in place.
                settingsStore.setRecord(id, b, 0, b.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * The Hashtable maps "maxMessages", "viewNames" and "serverPort" to Integer and "viewAll" to
     * Boolean.
     */
    public Hashtable loadSettings() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        Hashtable settings = new Hashtable();
        int maxMessages = 0;
        int viewNames = 0;
        boolean viewAll = false;
        int serverPort = 0;

        try {

            if (settingsStore.getNumRecords() == 0) {
                // no settings yet: store the defaults
                saveSettings(10, 0, true, 1863);
                // The first call therefore returns null, and the next call returns these defaults:
                // 10 messages, viewNames 0, viewAll true, port 1863.
                return null;
            }

            RecordEnumeration re = settingsStore.enumerateRecords(null, null, false);
            // nextRecord returns the bytes of the single record directly.
            bais = new ByteArrayInputStream(re.nextRecord());

            dis = new DataInputStream(bais);
            maxMessages = dis.readInt();
            viewNames = dis.readInt();
            viewAll = dis.readBoolean();
            serverPort = dis.readInt();

            if (bais != null) {
                bais.close();
            }
            if (dis != null) {
                dis.close();
            }

            // Entries are put only after all four reads succeed, so a read failure returns an
            // empty table rather than null.
            settings.put("maxMessages", new Integer(maxMessages));
            settings.put("viewNames", new Integer(viewNames));
            settings.put("viewAll", new Boolean(viewAll));
            settings.put("serverPort", new Integer(serverPort));

        } catch (EOFException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return settings;
    }
}
