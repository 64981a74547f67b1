package com.telvora.uinstant;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.telvora.msn.MsnListener;
import com.telvora.msn.MsnMessage;
import com.telvora.msngateway.GatewaySession;

/** Test helper: the gateway stand-in, the phone (MicroEmulator) running Uinstant, and a second user. */
final class Phone {
    static Process gateway;
    static int port;
    static Uinstant midlet;

    /** Starts the gateway stand-in as the README does and points this JVM's HTTP at it. */
    static void startGateway() throws Exception {
        proxy();
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Gateway.java",
                String.valueOf(port), "stubs/accounts.txt").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
        String first = out.readLine();
        if (first == null || first.indexOf("listening") == -1) {
            throw new IllegalStateException("gateway stand-in did not start: " + first);
        }
    }

    /** Points this JVM's HTTP at a free local port, where the gateway stand-in is started. */
    static void proxy() throws Exception {
        if (port == 0) {
            ServerSocket s = new ServerSocket(0);
            port = s.getLocalPort();
            s.close();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * A gateway that answers every request with this reply, until a request carries the text
     * until: HTTP points at the stand-in again before that one is answered.
     */
    static ServerSocket standIn(final String reply, final String until) throws Exception {
        final ServerSocket server = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        new Thread(() -> {
            try {
                boolean last = false;
                while (!last) {
                    Socket s = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    int length = 0;
                    for (String h = in.readLine(); h != null && h.length() > 0; h = in.readLine()) {
                        if (h.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(h.substring(15).trim());
                        }
                    }
                    StringBuffer body = new StringBuffer();
                    for (int c; body.length() < length && (c = in.read()) != -1; ) {
                        body.append((char) c);
                    }
                    last = until != null && body.indexOf(until) != -1;
                    if (last) {
                        proxy();
                    }
                    s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
                    s.close();
                }
                server.close();
            } catch (Exception e) {
                // closed by the test
            }
        }).start();
        return server;
    }

    static void stopGateway() throws Exception {
        if (gateway != null) {
            gateway.destroy();
            gateway.waitFor();
        }
    }

    /** Starts the suite's MIDlet in MicroEmulator, as the phone does. */
    static Uinstant start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", Uinstant.class.getName()});
        await("MIDlet started", () -> MIDletBridge.getCurrentMIDlet() instanceof Uinstant);
        midlet = (Uinstant) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Starts the suite again in the same phone, after the MIDlet has ended. */
    static Uinstant restart() {
        final Uinstant old = midlet;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await("MIDlet started again", () -> MIDletBridge.getCurrentMIDlet() instanceof Uinstant
                && MIDletBridge.getCurrentMIDlet() != old);
        midlet = (Uinstant) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Logs in from the welcome screen through the login form, and waits for the contact list. */
    static RosterList signIn(String user, String password) {
        press("Login");
        screen("Login");
        type("Username *", user);
        type("Password *", password);
        press("Login");
        await("contact list", () -> current() instanceof RosterList);
        return (RosterList) current();
    }

    /**
     * The records of a record store. The phone shares one open store with the MIDlet: close it
     * only where the MIDlet closes it too, or the MIDlet can't delete it.
     */
    static Vector records(String name, boolean close) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        Vector all = new Vector();
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            all.addElement(new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))));
        }
        if (close) {
            rs.closeRecordStore();
        }
        return all;
    }

    /** The row of the contact with this label, or -1. */
    static int row(RosterList roster, String label) {
        // The rows are rebuilt on the session's thread, under the roster's lock.
        synchronized (roster) {
            for (int i = 0; i < roster.size(); i++) {
                if (roster.getString(i).equals(label)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** A static field of Uinstant, where the MIDlet keeps its screens and its session. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = Uinstant.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what + " (screen: " + describe(current()) + ")");
            }
            sleep(200);
        }
    }

    /** Waits until the current screen's title is the given one, and returns the screen. */
    static Displayable screen(String title) {
        await("screen " + title, () -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Vector commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector) m.invoke(d);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Command command(Displayable d, String label) {
        Vector all = commands(d);
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                return (Command) all.elementAt(i);
            }
        }
        return null;
    }

    /** Presses the command with this label on the current screen. */
    static void press(String label) {
        Displayable d = current();
        Command c = command(d, label);
        if (c == null) {
            throw new AssertionError("no command " + label + " on " + describe(d));
        }
        midlet.commandAction(c, d);
    }

    /** Dismisses the alert on screen, as its Done key does. */
    static void dismiss() {
        await("alert", () -> current() instanceof Alert);
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommandListener");
            m.setAccessible(true);
            final Displayable alert = current();
            ((CommandListener) m.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
            await("alert dismissed", () -> current() != alert);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Types text into the field with this label on the current form. */
    static void type(String label, String text) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (item instanceof TextField && label.equals(item.getLabel())) {
                ((TextField) item).setString(text);
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Picks an entry of the choice group with this label on the current form. */
    static void choose(String label, int index) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup && label.equals(f.get(i).getLabel())) {
                ((ChoiceGroup) f.get(i)).setSelectedIndex(index, true);
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /** The text of a form: labels and texts of its string items. */
    static String text(Displayable d) {
        StringBuffer sb = new StringBuffer();
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                if (item instanceof StringItem) {
                    sb.append(item.getLabel() == null ? "" : item.getLabel()).append(((StringItem) item).getText());
                }
            }
        }
        return sb.toString();
    }

    /** Whether the current screen's text holds this text. */
    static boolean shows(String text) {
        return text(current()).indexOf(text) != -1;
    }

    static String describe(Displayable d) {
        return d == null ? "none" : d.getClass().getSimpleName() + " '" + d.getTitle() + "' " + text(d);
    }

    /** A second user, played by the program's own GatewaySession. */
    static class Buddy implements MsnListener {
        final Vector lines = new Vector();
        final GatewaySession session;

        Buddy(String email, String password) {
            session = new GatewaySession(this, email, password);
            new Thread(session).start();
        }

        public void onMessage(MsnMessage msg) {
            if ("VER".equals(msg.getCommand())) {
                send("INF X");
            }
            lines.addElement(msg.toString());
        }

        public void onStatus(String status) {}
        public void onPollError(String msg) {}
        public void onLogin(String msg) {}
        public void onLoginError(String msg) {}
        public void onIdle() {}

        void send(String command) {
            send(new MsnMessage(command), "NS");
        }

        void send(MsnMessage message, String to) {
            try {
                session.queueCommand(message, to);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            session.resume();
        }

        /** Polls until a line starting with prefix arrives, removes and returns it. */
        String await(final String prefix) {
            final String[] found = new String[1];
            Phone.await("second user gets " + prefix, () -> {
                for (int i = 0; i < lines.size(); i++) {
                    String l = (String) lines.elementAt(i);
                    if (l.startsWith(prefix)) {
                        lines.removeElementAt(i);
                        found[0] = l;
                        return true;
                    }
                }
                session.resume();
                sleep(300);
                return false;
            });
            return found[0];
        }

        void signIn() {
            await("USR");
        }

        void stop() {
            send("OUT");
            session.stop();
        }
    }
}
