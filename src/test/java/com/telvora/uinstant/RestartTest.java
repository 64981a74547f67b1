/*
 * Runs settings, exit and restart on one phone in name order, with the MIDlet's record stores kept
 * in MicroEmulator's memory store across restarts. setUp gives alice only carol, who stays
 * offline, and has bob add alice, so bob sees alice's presence changes and alice is asked to
 * authorize bob at each sign-in. The settings saved in a_ are checked in the record store and then
 * on the roster in b_. c_ and d_ exit and then restart with auto-login, and e_ restarts with the
 * gateway stopped so that auto-login fails.
 */
package com.telvora.uinstant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 3 (settings), 19 (exit) and 6 (auto-login at the next start, then with the gateway
 * down), in order on one phone; alice has carol on her list, bob has alice on his.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestartTest {
    /**
     * Kept static so that the tests after setUp can read the presence lines his session receives.
     */
    static Phone.Buddy bob;

    @BeforeClass
    public static void setUp() throws Exception {
        Phone.startGateway();
        Phone.start();
        Phone.Buddy alice = new Phone.Buddy("alice@hotmail.com", "alicepw");
        alice.signIn();
        alice.send("ADD X FL carol@hotmail.com carol 0");
        alice.await("ADD");
        alice.stop();
        bob = new Phone.Buddy("bob@hotmail.com", "bobpw");
        bob.signIn();
        bob.send("ADD X FL alice@hotmail.com alice 0");
        bob.await("ADD");
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stopGateway();
    }

    /**
     * The text of the first item with this label, cast to a TextField, or null when no item has
     * the label.
     */
    static String field(String label) {
        Form f = (Form) Phone.current();
        for (int i = 0; i < f.size(); i++) {
            if (label.equals(f.get(i).getLabel())) {
                return ((TextField) f.get(i)).getString();
            }
        }
        return null;
    }

    @Test
    public void a_settingsCancelDropsEditsAndSaveStoresThem() throws Exception {
        Phone.screen("umsg");
        Phone.press("Settings");
        Phone.screen("Settings");
        Phone.type("Max msgs", "3");
        Phone.press("Cancel");
        Phone.screen("umsg");
        Phone.press("Settings");
        Phone.screen("Settings");
        // The default of 10 shows that the cancelled 3 was dropped.
        assertEquals("10", field("Max msgs"));
        Phone.type("Max msgs", "5");
        Phone.choose("View", 1); // the first "View": online contacts
        Phone.press("Save");
        Phone.screen("umsg");
        // The first int is the message limit. View entry 1 is stored as 0 in the second int,
        // followed by a boolean.
        DataInputStream in = (DataInputStream) Phone.records("mimsettings", false).elementAt(0);
        assertEquals(5, in.readInt());
        assertEquals(0, in.readInt());
        assertFalse(in.readBoolean());
    }

    @Test
    public void b_settingsApplyToRosterAndRenameIsSent() throws Exception {
        Phone.press("Login");
        Phone.screen("Login");
        Phone.type("Username *", "alice");
        Phone.type("Password *", "alicepw");
        // Entry 0 of "Automatically login?" turns auto-login on, which d_ relies on to skip the
        // login form.
        Phone.choose("Automatically login?", 0);
        Phone.press("Login");
        Phone.screen("Auth request");
        Phone.press("No");
        Phone.await("contact list", () -> Phone.current() instanceof RosterList);
        RosterList roster = (RosterList) Phone.current();
        // Only carol, offline, is on alice's list: hidden in "online contacts" view.
        Phone.await("roster synced", () -> roster.getTitle().equals("Contacts") && roster.size() == 0);

        Phone.press("Settings");
        Phone.screen("Settings");
        Phone.type("Nickname", "Alice Smith");
        // View entry 0 shows offline contacts too, so carol appears now, and after the restart d_
        // finds isShowOffline true.
        Phone.choose("View", 0);
        Phone.press("Save");
        Phone.await("contact list", () -> Phone.current() == roster);
        Phone.await("carol shown", () -> Phone.row(roster, "Carol") == 0);
        // The new nickname reaches bob URL-encoded, with its space written as %20.
        bob.await("NLN NLN alice@hotmail.com Alice%20Smith");
    }

    @Test
    public void c_exitSignsOffSavesContactsAndEnds() throws Exception {
        Phone.press("Exit");
        assertEquals("FLN alice@hotmail.com\r\n", bob.await("FLN"));
        Phone.await("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        // The store is closed here because the MIDlet has ended; element 1, the store's second
        // record, begins with carol's address.
        DataInputStream carol = (DataInputStream) Phone.records("mimcontacts", true).elementAt(1);
        assertEquals("carol@hotmail.com", carol.readUTF());
    }

    @Test
    public void d_nextStartSignsInAtOnce() throws Exception {
        // The saved account and auto-login take the restarted MIDlet straight to the contact list.
        Phone.restart();
        Phone.await("contact list", () -> Phone.current() instanceof RosterList);
        bob.await("NLN NLN alice@hotmail.com");
        RosterList roster = (RosterList) Phone.current();
        assertTrue(roster.isShowOffline());
    }

    @Test
    public void e_failedAutoLoginCanBeCancelled() throws Exception {
        // bob, refused in b, is asked about again at each sign-in.
        Phone.screen("Auth request");
        Phone.press("No");
        Phone.await("contact list", () -> Phone.current() instanceof RosterList);
        Phone.press("Exit");
        Phone.await("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        // With the gateway stopped before the restart, the auto-login at start aborts, and Cancel
        // leaves the phone on the welcome screen.
        Phone.stopGateway();
        Phone.restart();
        Phone.await("login aborted", () -> Phone.shows("Login aborted!"));
        Phone.press("Cancel");
        Phone.screen("umsg");
    }
}
