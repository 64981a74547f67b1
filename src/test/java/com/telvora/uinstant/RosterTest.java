package com.telvora.uinstant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7 (contact list, Sync), 13 (authorization), 14 (delete contact), 12 (add contact), 15
 * (server errors) and 8 (presence), in order on one phone signed in as alice, with bob and
 * carol as second users; jimbob never signs in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RosterTest {
    static Phone.Buddy bob, carol;
    static RosterList roster;

    @BeforeClass
    public static void setUp() throws Exception {
        Phone.startGateway();
        Phone.start();
        bob = new Phone.Buddy("bob@hotmail.com", "bobpw");
        carol = new Phone.Buddy("carol@hotmail.com", "carolpw");
        bob.signIn();
        carol.signIn();
        bob.send("ADD X FL alice@hotmail.com alice 0");
        bob.await("ADD");
        carol.send("ADD X FL alice@hotmail.com alice 0");
        carol.await("ADD");
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stopGateway();
    }

    static void awaitRow(final String label, final int index) {
        Phone.await(label + " at row " + index, () -> Phone.row(roster, label) == index);
    }

    /** Waits for bob's authorization request, answers No and waits for the contact list. */
    static void refuseBob() {
        Phone.await("bob's request", () -> Phone.shows("authorize bob@hotmail.com"));
        Phone.press("No");
        Phone.await("contact list", () -> Phone.current() == roster);
    }

    /** Adds a contact through the Add contact form. */
    static void add(String user) {
        Phone.press("Add contact");
        Phone.screen("Contact");
        Phone.type("Username*", user);
        Phone.press("Add");
    }

    /** Version and "email:bits" of each contact in record store mimcontacts. */
    static String stored() throws Exception {
        Vector records;
        synchronized (roster) {
            records = Phone.records("mimcontacts", true);
        }
        DataInputStream head = (DataInputStream) records.elementAt(0);
        StringBuffer sb = new StringBuffer(head.readUTF() + " v" + head.readInt());
        for (int i = 1; i < records.size(); i++) {
            DataInputStream in = (DataInputStream) records.elementAt(i);
            sb.append(' ').append(in.readUTF());
            in.readUTF();
            sb.append(':').append(in.readInt());
        }
        return sb.toString();
    }

    static void awaitStored(final String prefix) {
        final String[] last = new String[1];
        try {
            Phone.await("mimcontacts " + prefix, () -> {
                try {
                    last[0] = stored();
                } catch (Exception e) {
                    last[0] = e.toString();
                }
                return last[0].startsWith(prefix);
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", stored: " + last[0]);
        }
    }

    @Test
    public void a_signInBuildsRosterAndAsksForAuthorization() throws Exception {
        roster = Phone.signIn("alice", "alicepw");
        // The last request is asked first; Yes allows carol and adds her, No skips bob.
        Phone.await("carol's request", () -> Phone.text(Phone.current())
                .equals("Do you authorize carol@hotmail.com to insert you in his contact list?"));
        assertEquals("Contacts", roster.getTitle());
        Phone.press("Yes");
        refuseBob();
        assertTrue(carol.await("ADD 0 RL").startsWith("ADD 0 RL 2 alice@hotmail.com Alice"));

        awaitRow("Carol", 0);
        assertEquals(1, roster.size());
        awaitStored("alice@hotmail.com v4 bob@hotmail.com:8 carol@hotmail.com:9");
    }

    @Test
    public void b_deleteContactAfterHiddenOne() throws Exception {
        // bob, only on alice's RL, is before carol in the list and not shown.
        Phone.press("Delete contact");
        Phone.screen("Contact");
        assertEquals("Do you want to delete contact carol@hotmail.com?", Phone.text(Phone.current()));
        Phone.press("No");
        Phone.await("contact list", () -> Phone.current() == roster);
        assertEquals(0, Phone.row(roster, "Carol"));

        Phone.press("Delete contact");
        Phone.screen("Contact");
        Phone.press("Yes");
        Phone.await("contact list", () -> Phone.current() == roster);
        Phone.await("carol gone", () -> roster.size() == 0);
        awaitStored("alice@hotmail.com v4 bob@hotmail.com:8");
        assertEquals(2, Phone.records("mimcontacts", true).size());
    }

    @Test
    public void c_addUnknownAccountShowsErrorThenAddingBobWorks() throws Exception {
        add("nobody");
        Phone.await("error alert", () -> Phone.current() instanceof Alert);
        assertEquals("Error 205", ((Alert) Phone.current()).getString());
        Phone.dismiss();

        Phone.await("contact list", () -> Phone.current() == roster);
        add("bob");
        awaitRow("Bob", 0);
        awaitStored("alice@hotmail.com v6 bob@hotmail.com:9");
    }

    /** The presence of the contact on this row, as the roster picks its icon from it. */
    static String presence(String label) {
        synchronized (roster) {
            int r = Phone.row(roster, label);
            if (r == -1) {
                return "none";
            }
            roster.setSelectedIndex(r, true);
            com.telvora.msn.Contact c = roster.getSelectedContact();
            return c.isOnline() ? c.getPresence() : "offline";
        }
    }

    @Test
    public void d_presenceUpdatesRoster() throws Exception {
        // Bob's row is shown as soon as he is added, before the gateway's NLN for him.
        Phone.await("bob online", () -> presence("Bob").equals("NLN"));
        bob.send("CHG X BSY 0");
        Phone.await("bob busy", () -> presence("Bob").equals("BSY"));
        bob.send("CHG X AWY 0");
        Phone.await("bob away", () -> presence("Bob").equals("AWY"));

        bob.stop();
        Phone.await("bob offline", () -> presence("Bob").equals("offline"));
    }

    @Test
    public void e_syncAsksAgainAndRebuildsRoster() throws Exception {
        // The gateway is down for the poll that carries the SYN; the next poll sends it again.
        Phone.standIn("HTTP/1.1 503 Down\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", "SYN ");
        synchronized (roster) {
            Phone.press("Sync");
            // The placeholder row stands for no contact.
            roster.setSelectedIndex(0, true);
            assertNull(roster.getSelectedContact());
        }
        Phone.await("populating", () -> roster.getTitle().equals("Populating list..."));
        // bob, refused in a, is on RL but not AL: the last LST asks for him again.
        refuseBob();
        // The gateway's list has no "nobody": only bob is left. The rows are rebuilt at an idle
        // while the list is on screen: wait for Bob's row.
        Phone.await("rebuilt", () -> roster.getTitle().equals("Contacts") && Phone.row(roster, "Bob") == 0);
        assertEquals(1, roster.size());
    }

    @Test
    public void f_addAccountEndingInAnotherOne() throws Exception {
        // jimbob@hotmail.com ends with bob@hotmail.com and is a contact of its own.
        add("jimbob");
        awaitRow("jimbob", 1);
        assertEquals(0, Phone.row(roster, "Bob"));
    }
}
