/*
 * Drives the Uinstant MIDlet through outgoing and incoming chat, e-mail and pause, with the second
 * account played by a GatewaySession in this JVM. setUp first signs alice in as a Buddy to put bob
 * and carol on her list and allow bob, then signs bob in to add and allow alice, and only then
 * signs the phone in as alice. The RosterList from that sign-in is kept in a static field that the
 * helpers and every test read. The tests run in name order, and each starts on the screen and
 * session the previous one left, so renaming or reordering a method changes what it sees.
 */
package com.telvora.uinstant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.telvora.msn.CommandFactory;

/**
 * Jobs 9 (chat, Clear), 10 (incoming chat), 11 (e-mail) and 16 (pause), in order on one phone
 * signed in as alice, who has bob and carol on her list; bob is a second user. The phone's
 * default encoding is not UTF-8 (pom.xml).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    /**
     * The second user. b_incomingChat replaces it with a fresh sign-in after a_ stops the first
     * one, and the later tests talk to that new session.
     */
    static Phone.Buddy bob;
    /**
     * The contact list from the latest sign-in. c_ reassigns it after logging out and in again,
     * and d_ checks that the MIDlet still holds this same object.
     */
    static RosterList roster;

    @BeforeClass
    public static void setUp() throws Exception {
        Phone.startGateway();
        Phone.start();
        Phone.Buddy alice = new Phone.Buddy("alice@hotmail.com", "alicepw");
        alice.signIn();
        alice.send("ADD X FL bob@hotmail.com bob 0");
        alice.send("ADD X AL bob@hotmail.com bob@hotmail.com");
        alice.send("ADD X FL carol@hotmail.com carol 0");
        // The wait is for the reply to the third ADD, so that all three list changes are on the
        // server before this session signs out.
        alice.await("ADD 3 FL");
        alice.stop();
        bob = new Phone.Buddy("bob@hotmail.com", "bobpw");
        bob.signIn();
        bob.send("ADD X FL alice@hotmail.com alice 0");
        bob.send("ADD X AL alice@hotmail.com alice@hotmail.com");
        // The same wait for bob: the reply to the second of his two ADDs.
        bob.await("ADD 2 AL");
        roster = Phone.signIn("alice", "alicepw");
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stopGateway();
    }

    /**
     * Retries until a row with exactly this label exists, then selects it; returning false keeps
     * Phone.await polling while the roster is still being filled.
     */
    static void select(String label) {
        Phone.await(label + " in the contact list", () -> {
            // Held across the search and the selection, so a rebuild can't move the row between.
            synchronized (roster) {
                int r = Phone.row(roster, label);
                if (r != -1) {
                    roster.setSelectedIndex(r, true);
                }
                return r != -1;
            }
        });
    }

    /**
     * The box may not be current yet when the press that opens it returns, so the wait comes
     * before the cast.
     */
    static void send(String text) {
        Phone.await("message box", () -> Phone.current() instanceof TextBox);
        ((TextBox) Phone.current()).setString(text);
        Phone.press("Send");
    }

    /**
     * The labels and texts of the current form's string items, joined with no separator; the
     * result is empty when the current screen is not a Form.
     */
    static String chat() {
        return Phone.text(Phone.current());
    }

    @Test
    public void a_chatBothWaysUntilThePartnerLeaves() throws Exception {
        // No partner yet: the chat window's Send Msg asks for one.
        ChatWindow chatList = (ChatWindow) Phone.field("chatList");
        // The command goes straight to the chat window kept in the MIDlet's chatList field, while
        // no contact or message is selected.
        Phone.midlet.commandAction(Phone.command(chatList, "Send Msg"), chatList);
        Phone.await("alert", () -> Phone.current() instanceof Alert);
        assertEquals("Select a contact or a message to reply to!", ((Alert) Phone.current()).getString());
        Phone.dismiss();

        // Bob must be online and first in a two-row roster (bob, carol) before he can be picked
        // for chat.
        Phone.await("bob online", () -> Phone.row(roster, "Bob") == 0 && roster.size() == 2);
        select("Bob");
        Phone.press("Chat");
        Phone.await("message box", () -> Phone.current() instanceof TextBox);
        assertEquals("To Bob", Phone.current().getTitle());
        send("hello bob");
        // The whole chat text is compared, so the window must hold only the echoed own line at
        // this point.
        Phone.await("own line", () -> chat().equals("alice> hello bob\n"));
        // Bob's session first receives an RNG invitation naming alice by her display name; the MSG
        // that follows carries the text after the blank line that ends its headers.
        assertTrue(bob.await("RNG").endsWith("alice@hotmail.com Alice\r\n"));
        assertTrue(bob.await("MSG alice@hotmail.com Alice").endsWith("\r\n\r\nhello bob"));
        // After sending, the chat window, titled with the partner's name, replaces the "To Bob"
        // message box.
        assertEquals("Bob", Phone.current().getTitle());

        // Sent on bob's "SB" target, the chat session, rather than on "NS", which the one-argument
        // send uses.
        bob.send(new CommandFactory().buildTextMessage("hi alice"), "SB");
        Phone.await("bob's reply", () -> chat().startsWith("Bob> hi alice\n"));
        Phone.press("Send Msg");
        send("how are you?");
        assertTrue(bob.await("MSG alice@hotmail.com").endsWith("how are you?"));
        Phone.await("own reply", () -> chat().startsWith("alice> how are you?\n"));
        Phone.press("Send Msg");
        // Non-ASCII text goes both ways: ç out to bob, and è back from him just below.
        send("ça va?");
        assertTrue(bob.await("MSG alice@hotmail.com").endsWith("\r\n\r\nça va?"));
        bob.send(new CommandFactory().buildTextMessage("très bien"), "SB");
        Phone.await("bob's text", () -> chat().startsWith("Bob> très bien\n"));

        // Five lines; with a limit of two, the next message leaves two.
        Phone.press("Contacts");
        Phone.await("contact list", () -> Phone.current() == roster);
        Phone.press("Settings");
        Phone.screen("Settings");
        Phone.type("Max msgs", "2");
        Phone.press("Save");
        Phone.await("contact list", () -> Phone.current() == roster);
        bob.send(new CommandFactory().buildTextMessage("still there?"), "SB");
        Phone.await("bob's line", () -> chat().startsWith("Bob> still there?\n"));
        // One Form item per chat line: the five earlier lines plus the new one are cut down to
        // two.
        assertEquals(2, ((Form) Phone.current()).size());
        Phone.press("Clear");
        Phone.await("chat window cleared", () -> chat().equals(""));

        // Bob's OUT reaches the phone only through the server, so the window's connection state is
        // polled rather than checked once.
        bob.stop();
        final ChatWindow window = (ChatWindow) Phone.current();
        Phone.await("BYE from bob", () -> !window.isConnected());
        // SELECT on a chat window whose partner has gone reports the departure instead of opening
        // a message box.
        Phone.midlet.commandAction(List.SELECT_COMMAND, Phone.current());
        Phone.await("alert", () -> Phone.current() instanceof Alert);
        assertEquals("Bob left chat session", ((Alert) Phone.current()).getString());
        Phone.dismiss();
    }

    @Test
    public void b_incomingChat() throws Exception {
        Phone.press("Contacts");
        // An e-mail begun and cancelled: the reply below is still a chat line.
        Phone.await("contact list", () -> Phone.current() == roster);
        select("Bob");
        Phone.press("E-mail");
        Phone.await("message box", () -> Phone.current() instanceof TextBox);
        Phone.press("Cancel");
        Phone.await("contact list", () -> Phone.current() == roster);
        // Bob was stopped at the end of a_, so a new session signs him in and calls alice; this
        // chat is started from his side.
        bob = new Phone.Buddy("bob@hotmail.com", "bobpw");
        bob.signIn();
        // bob's CAL invites alice into his chat session, and the JOI reply confirms that the phone
        // joined before the first message is sent.
        bob.send("CAL X alice@hotmail.com");
        bob.await("JOI alice@hotmail.com");
        bob.send(new CommandFactory().buildTextMessage("ring ring"), "SB");
        // Compared whole: the window for this new session holds only bob's line, and nothing from
        // a_.
        Phone.await("bob's message", () -> chat().equals("Bob> ring ring\n"));
        Phone.press("Send Msg");
        send("hey bob");
        assertTrue(bob.await("MSG alice@hotmail.com").endsWith("hey bob"));
        Phone.await("own line", () -> chat().startsWith("alice> hey bob\n"));
        Phone.press("Contacts");
    }

    @Test
    public void c_emailOnlineOfflineAndUnreadAtSignIn() throws Exception {
        Phone.await("contact list", () -> Phone.current() == roster);
        select("Bob");
        Phone.press("E-mail");
        // Bob receives the mail as a notice, not as chat, and the first line of the text becomes
        // its subject.
        send("Lunch?\nat noon");
        String note = bob.await("MSG Hotmail");
        assertTrue(note, note.indexOf("From: Alice\r\nSubject: Lunch?\r\n") != -1);

        // buildMessageFrom sent on "NS" reaches alice as a mail notice; the alert names the sender
        // by display name and shows the subject.
        bob.send(new CommandFactory().buildMessageFrom("alice@hotmail.com", "Hi there"), "NS");
        Phone.await("alert", () -> Phone.current() instanceof Alert);
        assertEquals("Email notification", Phone.current().getTitle());
        assertEquals("New message from Bob: Hi there", ((Alert) Phone.current()).getString());
        Phone.dismiss();
        // A ';' in the subject line doesn't end the sender's name.
        bob.send(new CommandFactory().buildMessageFrom("alice@hotmail.com", "Lunch; at noon"), "NS");
        Phone.await("alert", () -> Phone.current() instanceof Alert);
        String from = ((Alert) Phone.current()).getString();
        // Only the prefix is pinned here; the rest of the alert text is not checked.
        assertTrue(from, from.startsWith("New message from Bob: "));
        Phone.dismiss();

        Phone.await("contact list", () -> Phone.current() == roster);
        // Carol never signs in before this point, so Chat on her row falls back to e-mail, and the
        // message box after the alert is addressed to her.
        select("Carol");
        Phone.press("Chat");
        Phone.await("alert", () -> Phone.current() instanceof Alert);
        assertEquals("Carol is not online. Trying to send an e-mail to carol@hotmail.com",
                ((Alert) Phone.current()).getString());
        Phone.dismiss();
        assertEquals("To Carol", Phone.current().getTitle());
        send("see you");

        Phone.await("contact list", () -> Phone.current() == roster);
        Phone.press("Logout");
        Phone.screen("umsg");
        // The OUT goes out after the mail, on the same session: once bob sees alice go, carol's
        // mail is held at the gateway.
        bob.await("FLN alice@hotmail.com");
        Phone.Buddy carol = new Phone.Buddy("carol@hotmail.com", "carolpw");
        // A fresh sign-in by carol finds the mail waiting, with an unread count of one in the
        // notice she is sent.
        assertTrue(carol.await("MSG Hotmail").endsWith("Inbox-Unread: 1\r\n"));
        // Two mails are sent to alice while she is signed out; the roster title after her next
        // sign-in has to count both.
        bob.send(new CommandFactory().buildMessageFrom("alice@hotmail.com", "Call me"), "NS");
        bob.send(new CommandFactory().buildMessageFrom("alice@hotmail.com", "Please"), "NS");
        bob.send("SYN X 0");
        bob.await("SYN"); // a round trip after both mails
        // Signing in only after the round trip means both mails are already waiting, so the roster
        // title reads 2.
        roster = Phone.signIn("alice", "alicepw");
        Phone.await("unread count", () -> roster.getTitle().equals("Unread messages: 2"));
    }

    @Test
    public void d_pauseSetsAwayAndResumeKeepsTheSession() throws Exception {
        // Pause and resume go through MicroEmulator's MIDletAccess, as the platform calls them.
        // Pausing shows alice as away to bob, and resuming keeps the same contact list instead of
        // signing in again.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet);
        phone.pauseApp();
        bob.await("NLN AWY alice@hotmail.com");
        phone.startApp();
        assertSame(roster, Phone.field("contactList"));
    }
}
