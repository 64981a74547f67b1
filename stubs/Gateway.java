/*
 * Stand-in for the umsg HTTP gateway to the MSN network (a server that can't be had).
 * It speaks the protocol in GATEWAY.md, with real state computed from what the clients
 * send: accounts read from a file, sessions, FL/AL/RL lists with a version, presence,
 * one chat per user and mail. It grants nothing for the login's SUBSCRIPTION or PAYMENT.
 *
 * Start: java stubs/Gateway.java PORT stubs/accounts.txt
 * Point a phone at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Gateway {
    static final int FL = 1, AL = 2, RL = 8;

    static class Account {
        String email, password, nick;
        String status = "FLN";
        Map<String, Integer> lists = new LinkedHashMap<>();
        int version;
        int unreadMail;
        Session session;
        Account partner;
    }

    static class Session {
        String id;
        String email;
        String password;
        StringBuilder out = new StringBuilder();
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    int nextId = 1;

    public static void main(String[] args) throws IOException {
        Gateway gateway = new Gateway();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !f[0].startsWith("#")) {
                Account a = new Account();
                a.email = f[0];
                a.password = f[1];
                a.nick = f[2];
                gateway.accounts.put(a.email, a);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", gateway::handle);
        server.start();
        System.out.println("Gateway stand-in listening on 127.0.0.1:" + args[0]);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String answer;
        int code = 200;
        if (!ex.getRequestMethod().equals("POST")) {
            code = 405;
            answer = "POST only\n";
        } else if (body.startsWith("SESSIONID: ")) {
            int end = body.indexOf('\n');
            Session s = sessions.get(body.substring(11, end < 0 ? body.length() : end).trim());
            if (s == null) {
                code = 403;
                answer = "Unknown session\n";
            } else {
                runCommands(s, body.substring(end < 0 ? body.length() : end + 1));
                answer = "OK\n" + s.out;
                s.out.setLength(0);
            }
        } else if (header(body, "UPPLILOGIN") != null) {
            answer = login(header(body, "UPPLILOGIN"), header(body, "PASSWORD"), ex);
        } else {
            code = 400;
            answer = "No UPPLILOGIN\n";
        }
        byte[] b = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    static String header(String body, String name) {
        for (String line : body.split("\n")) {
            if (line.startsWith(name + ": ")) {
                return line.substring(name.length() + 2).trim();
            }
        }
        return null;
    }

    String login(String email, String password, HttpExchange ex) {
        Account old = accounts.get(email);
        if (old != null) {
            signOut(old);
        }
        sessions.values().removeIf(x -> x.email.equals(email));
        Session s = new Session();
        s.id = "S" + (nextId++) + "-" + System.nanoTime();
        s.email = email;
        s.password = password;
        sessions.put(s.id, s);
        s.out.append("VER 0 MSNP8 CVR0\r\n");
        String url = ex.getRequestURI().toString();
        if (!url.startsWith("http")) {
            url = "http://" + ex.getRequestHeaders().getFirst("Host") + url;
        }
        return "SESSIONID: " + s.id + "\nSTATUS: OK\nURL: " + url + "\n";
    }

    /** Runs the queued commands of one poll: "NS|SB command\r\n", a MSG followed by its payload. */
    void runCommands(Session s, String cmds) {
        int pos = 0;
        while (pos < cmds.length()) {
            int end = cmds.indexOf("\r\n", pos);
            if (end < 0) {
                end = cmds.length();
            }
            String[] t = cmds.substring(pos, end).trim().split(" ");
            pos = Math.min(end + 2, cmds.length());
            if (t.length < 2) {
                continue;
            }
            String payload = null;
            if (t[1].equals("MSG") && t.length > 4) {
                int len = Math.min(Integer.parseInt(t[4]), cmds.length() - pos);
                payload = new String(cmds.substring(pos, pos + len).getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8);
                pos += len;
            }
            try {
                command(s, t, payload);
            } catch (RuntimeException e) {
                send(s, "200 " + (t.length > 2 ? t[2] : "0")); // syntax error
            }
        }
    }

    void command(Session s, String[] t, String payload) {
        Account me = accounts.get(s.email);
        String cmd = t[1], trid = t.length > 2 ? t[2] : "0";
        if (cmd.equals("INF")) {
            if (me == null || !me.password.equals(s.password)) {
                send(s, "911 " + trid);
                return;
            }
            me.session = s;
            me.status = "NLN";
            send(s, "USR " + trid + " OK " + me.email + " " + me.nick);
            notifyWatchers(me, "NLN NLN " + me.email + " " + me.nick);
            if (me.unreadMail > 0) {
                sendMsg(me, "Hotmail Hotmail", "MIME-Version: 1.0\r\nContent-Type: text/x-msmsgsinitialemailnotification;"
                        + " charset=UTF-8\r\n\r\nInbox-Unread: " + me.unreadMail + "\r\n");
                me.unreadMail = 0;
            }
            return;
        }
        if (me == null || me.session != s) {
            return;
        }
        if (cmd.equals("SYN")) {
            send(s, "SYN " + trid + " " + me.version + " " + me.lists.size() + " 0");
            for (Map.Entry<String, Integer> e : me.lists.entrySet()) {
                send(s, "LST " + e.getKey() + " " + accounts.get(e.getKey()).nick + " " + e.getValue());
            }
            // ILN lines for online FL contacts follow the SYN reply here. On the MSN notification
            // server they come after the client's first CHG instead, and the server also sends GTC
            // and BLP lines after SYN, which this stub never sends.
            for (Map.Entry<String, Integer> e : me.lists.entrySet()) {
                Account c = accounts.get(e.getKey());
                if ((e.getValue() & FL) != 0 && online(c)) {
                    send(s, "ILN " + trid + " " + c.status + " " + c.email + " " + c.nick);
                }
            }
        } else if (cmd.equals("CHG")) {
            // A CHG sends no reply to its own session here; it only changes the status and tells
            // the watchers. The MSN notification server also echoes CHG, with the same transaction
            // ID and the new status, back to the client that sent it.
            me.status = t[3];
            notifyWatchers(me, "NLN " + me.status + " " + me.email + " " + me.nick);
        } else if (cmd.equals("ADD")) {
            Account c = accounts.get(t[4]);
            if (c == null) {
                send(s, "205 " + trid);
                return;
            }
            if (t[3].equals("FL")) {
                setBit(me, c.email, FL, true);
                send(s, "ADD " + trid + " FL " + me.version + " " + c.email + " " + c.nick);
                setBit(c, me.email, RL, true);
                if (online(c)) {
                    send(c.session, "ADD 0 RL " + c.version + " " + me.email + " " + me.nick);
                    send(s, "NLN " + c.status + " " + c.email + " " + c.nick);
                }
            } else if (t[3].equals("AL")) {
                setBit(me, c.email, AL, true);
                send(s, "ADD " + trid + " AL " + me.version + " " + c.email + " " + c.nick);
            }
        } else if (cmd.equals("REM") && t[3].equals("FL")) {
            setBit(me, t[4], FL, false);
            Account c = accounts.get(t[4]);
            if (c != null) {
                setBit(c, me.email, RL, false);
            }
            send(s, "REM " + trid + " FL " + me.version + " " + t[4]);
        } else if (cmd.equals("REA")) {
            me.nick = t[4];
            send(s, "REA " + trid + " " + me.version + " " + me.email + " " + me.nick);
            notifyWatchers(me, "NLN " + me.status + " " + me.email + " " + me.nick);
        } else if (cmd.equals("CAL")) {
            Account c = accounts.get(t[3]);
            if (!online(c)) {
                send(s, "217 " + trid);
                return;
            }
            endChat(me);
            endChat(c);
            me.partner = c;
            c.partner = me;
            int chat = nextId++;
            send(s, "CAL " + trid + " RINGING " + chat);
            send(s, "JOI " + c.email + " " + c.nick);
            send(c.session, "RNG " + chat + " gateway.example:1863 CKI " + chat + "." + System.nanoTime()
                    + " " + me.email + " " + me.nick);
            send(c.session, "ANS 0 OK");
        } else if (cmd.equals("MSG") && payload != null) {
            if (t[0].equals("SB")) {
                if (me.partner != null && online(me.partner)) {
                    sendMsg(me.partner, me.email + " " + me.nick, payload);
                }
            } else {
                mail(me, accounts.get(t[3]), payload);
            }
        } else if (cmd.equals("OUT")) {
            signOut(me);
        }
    }

    void mail(Account from, Account to, String payload) {
        if (to == null) {
            return;
        }
        if (!online(to)) {
            to.unreadMail++;
            return;
        }
        int start = payload.indexOf("\r\n\r\n");
        String text = start < 0 ? payload : payload.substring(start + 4);
        int eol = text.indexOf('\n');
        String subject = (eol < 0 ? text : text.substring(0, eol)).trim();
        sendMsg(to, "Hotmail Hotmail", "MIME-Version: 1.0\r\nContent-Type: text/x-msmsgsemailnotification;"
                + " charset=UTF-8\r\n\r\nFrom: " + from.nick + "\r\nSubject: " + subject + "\r\n");
    }

    void signOut(Account a) {
        if (a.session != null) {
            sessions.remove(a.session.id);
        }
        boolean wasOnline = online(a);
        a.status = "FLN";
        a.session = null;
        endChat(a);
        if (wasOnline) {
            notifyWatchers(a, "FLN " + a.email);
        }
    }

    void endChat(Account a) {
        Account p = a.partner;
        a.partner = null;
        if (p != null && p.partner == a) {
            p.partner = null;
            if (online(p)) {
                send(p.session, "BYE " + a.email);
            }
        }
    }

    void setBit(Account owner, String email, int bit, boolean on) {
        int bits = owner.lists.getOrDefault(email, 0);
        int now = on ? bits | bit : bits & ~bit;
        if (now != bits) {
            owner.version++;
            if (now == 0) {
                owner.lists.remove(email);
            } else {
                owner.lists.put(email, now);
            }
        }
    }

    /** Every online user who has a on their FL. */
    void notifyWatchers(Account a, String line) {
        for (Account w : new ArrayList<>(accounts.values())) {
            if (w != a && online(w) && (w.lists.getOrDefault(a.email, 0) & FL) != 0) {
                send(w.session, line);
            }
        }
    }

    static boolean online(Account a) {
        return a != null && a.session != null && !a.status.equals("FLN");
    }

    static void send(Session s, String line) {
        s.out.append(line).append("\r\n");
    }

    static void sendMsg(Account to, String from, String payload) {
        send(to.session, "MSG " + from + " " + payload.length());
        to.session.out.append(payload);
    }
}
