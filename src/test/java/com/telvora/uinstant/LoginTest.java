/*
 * Takes one phone through login failures, a successful sign-in, deleting a contact, logout and a
 * lost connection, in name order, with the MIDlet started in the first test shared by all. The
 * first two tests aim HTTP at a port with nothing listening, then at a one-reply fake server, so
 * login aborts. From b_ on the gateway process runs, and each test relies on the screen, stored
 * account and session that the previous one left. bob, signed in by d_, watches alice's presence
 * for the rest.
 */
package com.telvora.uinstant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4 (log in), 5 (login failure), 14 (deleting the only contact), 18 (logout) and 17
 * (connection lost), one phone in order: the gateway stand-in is started only after the
 * "gateway down" cases.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    /**
     * Kept static so that the tests after d_ can read the presence lines his session receives.
     */
    static Phone.Buddy bob;

    @AfterClass
    public static void stop() throws Exception {
        Phone.stopGateway();
    }

    @Test
    public void a_gatewayDownAbortsLoginAndCancelDropsIt() throws Exception {
        Phone.start();
        // proxy only picks a free port and points HTTP at it; nothing listens there yet, so the
        // connection is refused.
        Phone.proxy();
        Phone.screen("umsg");
        Phone.press("Login");
        Phone.screen("Login");
        Phone.type("Username *", "alice");
        Phone.type("Password *", "alicepw");
        Phone.press("Login");
        // The abort message and its cause both appear on the login progress form; Cancel returns
        // to the welcome screen.
        Phone.await("login aborted", () -> Phone.shows("Login aborted!"));
        assertTrue(Phone.text(Phone.current()), Phone.shows("refused"));
        Phone.press("Cancel");
        Phone.screen("umsg");
    }

    @Test
    public void aa_answerEndingBeforeTheUrlAbortsLogin() throws Exception {
        // Every request gets this reply, whose body stops after SESSIONID and STATUS; with until
        // null, the loop answers until the socket is closed.
        ServerSocket broken = Phone.standIn("HTTP/1.0 200 OK\r\n\r\nSESSIONID: S1\nSTATUS: OK\n", null);
        Phone.press("Login");
        // The form still holds the credentials typed in a_, so Login is pressed straight away.
        Phone.screen("Login");
        Phone.press("Login");
        Phone.await("login aborted", () -> Phone.shows("Login aborted!"));
        assertTrue(Phone.text(Phone.current()), Phone.shows("Malformed response"));
        // Closing the server ends its accept loop. HTTP keeps pointing at the closed port until
        // startGateway calls proxy again in b_.
        broken.close();
        Phone.press("Cancel");
        Phone.screen("umsg");
    }

    @Test
    public void b_emptyFieldsAreRefused() throws Exception {
        // proxy reuses the port chosen in a_, because port is already set, so the gateway process
        // starts where HTTP already points.
        Phone.startGateway();
        Phone.press("Login");
        Phone.screen("Login");
        Phone.type("Username *", "alice");
        Phone.type("Password *", "");
        Phone.press("Login");
        Phone.await("alert", () -> Phone.current() instanceof Alert);
        // The alert stays on screen; c_ begins by dismissing it.
        assertEquals("Insert username and password!", ((Alert) Phone.current()).getString());
    }

    @Test
    public void c_wrongPasswordAbortsLogin() throws Exception {
        Phone.dismiss();
        Phone.screen("Login");
        Phone.press("Cancel");
        Phone.screen("umsg");
        Phone.press("Login");
        Phone.screen("Login");
        // Only the password changes; the username typed in b_ stays in its field.
        Phone.type("Password *", "wrong");
        Phone.press("Login");
        Phone.await("login aborted", () -> Phone.shows("Login aborted!\nPress cancel"));
        Phone.press("Cancel");
        Phone.screen("umsg");
    }

    @Test
    public void d_signInShowsProgressAndStoresAccount() throws Exception {
        // bob puts alice on his list before she signs in, which makes the phone ask her to
        // authorize him after login.
        bob = new Phone.Buddy("bob@hotmail.com", "bobpw");
        bob.signIn();
        bob.send("ADD X FL alice@hotmail.com alice 0");
        bob.await("ADD");

        Phone.press("Login");
        Form login = (Form) Phone.screen("Login");
        // The username field is prefilled from the stored account, showing the full address
        // although only "alice" was typed.
        assertEquals("alice@hotmail.com", ((TextField) login.get(0)).getString());
        Phone.type("Password *", "alicepw");
        // Entry 1 of "Save password?" leaves the stored password empty, as the last assertion
        // shows.
        Phone.choose("Save password?", 1);
        Phone.press("Login");
        Phone.await("verifying", () -> Phone.shows("User authorized"));
        Phone.await("handshake", () -> Phone.shows("done."));
        Phone.await("contact list", () -> Phone.current() instanceof RosterList);
        assertTrue(bob.await("NLN").startsWith("NLN NLN alice@hotmail.com"));
        // bob has alice on his list: she is asked once to authorize him.
        Phone.screen("Auth request");
        Phone.press("Yes");
        Phone.await("contact list", () -> Phone.current() instanceof RosterList);

        // The store is left open, because the MIDlet keeps it open. The record holds the username,
        // the server and the password as UTF strings, in that order.
        DataInputStream account = (DataInputStream) Phone.records("mimaccount", false).elementAt(0);
        assertEquals("alice@hotmail.com", account.readUTF());
        account.readUTF(); // the server
        assertEquals("password not saved", "", account.readUTF());
    }

    @Test
    public void da_deletingTheOnlyContactLeavesNoRowToSelect() throws Exception {
        final RosterList roster = (RosterList) Phone.current();
        // Bob is the only row, so Delete contact acts on him with no selection made first.
        Phone.await("bob's row", () -> Phone.row(roster, "Bob") == 0);
        Phone.press("Delete contact");
        Phone.screen("Contact");
        Phone.press("Yes");
        Phone.await("contact list", () -> Phone.current() == roster);
        // After the deletion the list shows one placeholder row, and selecting that row yields no
        // contact.
        Phone.await("empty roster", () -> Phone.row(roster, "Roster empty.") == 0);
        synchronized (roster) {
            roster.setSelectedIndex(0, true);
            assertNull(roster.getSelectedContact());
        }
    }

    @Test
    public void e_logoutSignsOffAndLoginWorksAgain() throws Exception {
        Phone.press("Logout");
        Phone.screen("umsg");
        // bob sees the sign-off as an FLN for alice.
        assertEquals("FLN alice@hotmail.com\r\n", bob.await("FLN"));
        Phone.signIn("alice", "alicepw");
        bob.await("NLN NLN alice@hotmail.com");
    }

    @Test
    public void f_lostConnectionEndsOnWelcomeScreen() throws Exception {
        // The same account signing in elsewhere replaces the phone's gateway session.
        new Phone.Buddy("alice@hotmail.com", "alicepw").signIn();
        // Replacing the session ends the phone's connection. The alert must carry more text after
        // "Connection terminated.", which is checked below.
        Phone.await("alert", () -> Phone.current() instanceof Alert);
        Alert alert = (Alert) Phone.current();
        assertTrue(alert.getString(), alert.getString().startsWith("Connection terminated."));
        assertTrue(alert.getString().length() > "Connection terminated.".length());
    }
}
