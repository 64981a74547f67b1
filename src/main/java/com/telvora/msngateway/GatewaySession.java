package com.telvora.msngateway;

import com.telvora.msn.MsnMessage;
import com.telvora.msn.MsnListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Session with an HTTP gateway that relays MSN messages.
 */
public class GatewaySession implements Runnable {
    private Vector gatewayList;
    private int pollInterval = 8;
    private int defaultPollInterval = 8;
    private Object waitLock;
    private RecordStore recordStore;
    /** Whether this is stopped or not. */
    private boolean stopped = false;
    private boolean paused = false;
    /** The session ID this connection represents. */
    private String sessionId = null;
    /** Url of the gateway. */
    private String gatewayUrl = null;
    /** The username to login with. */
    private String login;
    /** The password to login with. */
    private String password;
    /** The commands waiting to be sent to the server. */
    private Vector pendingCommands;
    /** The object which gets events from this connection. */
    private MsnListener listener = null;
    /** The sequence number when sending a request to the server. */
    private int sequence = -1;
    /** The time of the last request. */
    private long lastRequestTime = 0;

    /**
     * Creates a GatewaySession.
     *
     * @param listener An object implementing the MsnListener interface.
     * @param login    Username for logging in.
     * @param password Password for logging in.
     */
    public GatewaySession(MsnListener listener, String login, String password) {
        this.listener = listener;
        this.login = login.trim();
        this.password = password.trim();
        pendingCommands = new Vector();
        waitLock = new Object();
    }

    /**
     * Logs in to the gateway.
     *
     * @return A null string if success, otherwise the error string.
     */
    public String login() {
        HttpConnection request = null;
        OutputStream os = null;
        InputStream is = null;
        Reader reader = null;
        Writer writer = null;
        String errorMsg = null;
        StringBuffer sb = new StringBuffer();

        try {
            if (gatewayUrl == null) {
                loadGateways();
            }
            this.listener.onStatus("gateway");
            request = (HttpConnection) Connector.open(this.gatewayUrl);
            request.setRequestMethod(HttpConnection.POST);
            request.setRequestProperty("Content-type", "application/x-telvora-gateway");
            sb.append("UPPLILOGIN: " + this.login + '\n');
            sb.append("PASSWORD: " + this.password + '\n');
            sb.append("VERSION: umsg2.1.3 S60\n");
            sb.append("PARTNER: TelvoraWap\n");
            sb.append("SUBSCRIPTION: YEARLY\n");
            sb.append("PAYMENT: TRIAL\n");

            request.setRequestProperty("Content-length", String.valueOf(sb.length()));
            os = request.openOutputStream();
            writer = new OutputStreamWriter(os);
            writer.write(sb.toString());
            writer.flush();
            is = request.openInputStream();

            reader = new InputStreamReader(is);
            if (reader == null) {
                throw new IOException("InputStream returned null");
            }
            if (request.getResponseCode() != HttpConnection.HTTP_OK) {
                StringBuffer errorString = new StringBuffer();
                String errorLine;
                do {
                    errorLine = readLine(reader);
                    if (errorLine != null) {
                        errorString.append(errorLine);
                        errorString.append('\n');
                    }
                }
                while (errorLine != null);
                throw new IOException(errorString.toString());
            }
            String line = readLine(reader);
            if (line == null) {
                throw new IOException("Malformed response");
            }
            this.sessionId = line.substring("SESSIONID: ".length());


            readLoginHeaders(reader);
        }
        catch (IOException ioe) {
            errorMsg = ioe.getMessage();
            if (errorMsg == null) {
                // Probably connection problem or wrong settings in GPRS
                errorMsg = "GPRS connection not available. Try not to use a WAP gateway.";
            }
        }
        finally {
            try {
                if (os != null) {
                    os.close();
                }
            }
            catch (Exception e) {}
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (Exception e) {}
            try {
                if (request != null) {
                    request.close();
                }
            }
            catch (Exception e) {}
        }
        return errorMsg;
    }

    /**
     * Read extra headers after having logged-in.
     *
     * @param reader is from the HTTP connection.
     * @throws IOException --
     */
    private void readLoginHeaders(Reader reader) throws IOException {
        String line = null;
        boolean clearing = false;
        line = readLine(reader);
        if (line == null) {
            throw new IOException("Malformed response");
        }
        line = readLine(reader);
        if (line == null) {
            throw new IOException("Malformed response");
        }
        this.gatewayUrl = line.substring("URL: ".length());
        if (gatewayUrl.indexOf("http") == -1) {
            gatewayUrl = null;
        }
        try {
            pollInterval =
                Integer.parseInt(line.substring("REFRESH: ".length()));
            defaultPollInterval = pollInterval;
        }
        catch (NumberFormatException nfe) {
        }
        // Every AUTHURL header replaces the stored gateway list.
        do {
            line = readLine(reader);
            if (line != null) {
                if (line.indexOf("AUTHURL: ") != -1) {
                    if (!clearing) {
                        clearGatewayStore();
                        clearing = true;
                    }
                    saveGateway(line.substring("AUTHURL: ".length()));
                }
            }
        }
        while (line != null);
    }

    /**
     * Main loop. Logs in with the provided username/password and
     * begins polling the server, dispatching received events
     * to the listener.
     *
     * @see java.lang.Runnable#run()
     */
    public void run() {
        int counter = 0;
        // Compute 10 % of total heap space.
        long heap = Runtime.getRuntime().totalMemory() / 100 * 10L;
        // Try to log in, retrying up to three times.
        String errorMsg = login();
        int count = 0;
        while (errorMsg != null && count < 3) {
            count++;
            errorMsg = login();
            try {
                Thread.sleep(2000);
            }
            catch (Exception e) {}
        }
        if (errorMsg == null) {
            // Call this upon login, not poll().
            this.listener.onLogin(null);
            // Wait after login before doing anything.
            try {
                Thread.sleep(3000);
            }
            catch (Exception ex) {}
            System.gc();
            while (stopped == false || pendingCommands.isEmpty() == false) {
                try {
                    counter++;
                    // Run the garbage collector every few rounds or when memory is low.
                    if (counter > 5 || Runtime.getRuntime().freeMemory() < heap) {
                        System.gc();
                        counter = 0;
                    }
                    if (paused == false) {
                        String result = poll();
                        count = 0;
                        while (result != null && count < 3) {
                            count++;
                            result = poll();
                            try {
                                Thread.sleep(2000);
                            }
                            catch (Exception e) {}
                        }
                        if (result != null) {
                            if (listener != null) {
                                listener.onPollError(result);
                            }
                            stopped = true;
                            // The session is over: what it could not send is dropped.
                            pendingCommands.removeAllElements();
                        }
                        else {
                            // Poll was a success
                            if (listener != null) {
                                listener.onIdle();
                            }
                        }
                    }
                    synchronized (waitLock) {
                        waitLock.wait(pollInterval * 1000);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            this.listener.onLoginError(errorMsg);
        }
    }

    /**
     * Queues a message to be sent to the gateway with the next poll.
     *
     * @param message The message to send.
     * @param to      The prefix written before the message.
     * @throws IOException
     */
    public void queueCommand(MsnMessage message, String to) throws IOException {
        if (message == null) {
            return;
        }
        sequence++;
        message.setTransactionId(sequence);
        log("GatewaySession.queueCommand() : " + to + " " + message.serialize());
        synchronized (pendingCommands) {
            pendingCommands.addElement(to + " " + message.serialize());
        }
    }

    /**
     * Stops the sessions.
     */
    public synchronized void stop() {
        stopped = true;
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    public synchronized void increaseBackoff() {
        pollInterval *= 2;
    }

    /**
     * Pauses the sessions.
     */
    public synchronized void pause() {
        paused = true;
    }

    /**
     * Resumes this session paused by the pause() method.
     */
    public synchronized void resume() {
        paused = false;
        pollInterval = defaultPollInterval;
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    public synchronized void decreaseBackoff() {
        pollInterval /= 2;
    }

    /**
     * Polls the MSN Gateway Server for events/messages.
     *
     * @return A null string if success, otherwise the error string.
     */
    public String poll() {
        String errorMsg = null;
        HttpConnection request = null;
        InputStream is = null;
        OutputStream os = null;
        Reader reader = null;
        Writer writer = null;
        StringBuffer sb = new StringBuffer();
        try {
            if (sessionId == null) {
                throw new IOException("Session ID not available");
            }
            if (gatewayUrl == null) {
                loadGateways();
                throw new IOException("Gateway list updated");
            }
            if (gatewayUrl == null) {
                throw new IOException("No gateway available");
            }

            lastRequestTime = System.currentTimeMillis();
            request = (HttpConnection) Connector.open(gatewayUrl.trim());
            request.setRequestMethod(HttpConnection.POST);
            request.setRequestProperty("Content-type", "application/x-telvora-gateway");
            sb.append("SESSIONID: " + this.sessionId + '\n');
            String line = null;
            int sent;
            synchronized (pendingCommands) {
                sent = pendingCommands.size();
                for (int i = 0; i < sent; i++) {
                    line = (String) pendingCommands.elementAt(i);
                    sb.append(line);
                }
            }

            os = request.openOutputStream();
            // UTF-8, as a MSG declares its text and counts its length.
            writer = new OutputStreamWriter(os, "UTF-8");
            writer.write(sb.toString());
            writer.flush();
            is = request.openInputStream();

            reader = new InputStreamReader(is, "UTF-8");
            if (reader == null) {
                throw new IOException("InputStreamReader returned null");
            }
            if (request.getResponseCode() != HttpConnection.HTTP_OK) {
                StringBuffer errorString = new StringBuffer();
                String errorLine;
                do {
                    errorLine = readLine(reader);
                    if (errorLine != null) {
                        errorString.append(errorLine);
                        errorString.append('\n');
                    }
                }
                while (errorLine != null);
                throw new IOException(errorString.toString());
            }
            // The gateway has taken the commands: only now do they leave the queue.
            synchronized (pendingCommands) {
                for (int i = 0; i < sent; i++) {
                    pendingCommands.removeElementAt(0);
                }
            }
            line = readLine(reader);
            if (line == null) {
                throw new IOException("Malformed response");
            }
            if (line.indexOf("SESSIONID: ") == -1) {
                // The response carries MSN messages.
                int b = reader.read();
                char c = (char) b;
                while (b != -1) {
                    // Message start with capital letter or number
                    if ( (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                        break;
                    }
                    b = reader.read();
                    c = (char) b;
                }
                while (b != -1) {
                    StringBuffer mess = new StringBuffer();
                    // Read the command line up to \r.
                    while (c != '\r' && b != -1) {
                        mess.append(c);
                        b = reader.read();
                        c = (char) b;
                    }
                    reader.read(); // \n
                    MsnMessage msg = new MsnMessage(mess.toString());
                    // MSG
                    if (msg.getCommand().equals("MSG")) {
                        char[] buffer = null;
                        int charsRead = 0, totalCharsRead = 0;
                        int remaining = 0;
                        int len;
                        try {
                            len = Integer.parseInt(msg.getToken(3));
                        }
                        catch (NumberFormatException nfe) {
                            len = 0;
                        }
                        if (len < 0) {
                            len = 0;
                        }
                        // Read as many characters as the data length indicates,
                        // in chunks, so memory only grows with the data received.
                        buffer = new char[Math.min(len, 1024)];
                        charsRead = 0;
                        totalCharsRead = 0;
                        remaining = len;
                        mess.append("\r\n");
                        while (totalCharsRead != len && charsRead != -1) {
                            charsRead = reader.read(buffer, 0, Math.min(remaining, buffer.length));
                            if (charsRead > 0) {
                                mess.append(buffer, 0, charsRead);
                                totalCharsRead += charsRead;
                                remaining -= charsRead;
                            }
                        }
                        msg = new MsnMessage(mess.toString());
                    }
                    if (listener != null) {
                        listener.onMessage(msg);
                    }
                    b = reader.read();
                    c = (char) b;
                }
            }
            else {
                // Possibly a new gateway session ID
                sessionId = line.substring("SESSIONID: ".length());
                readLoginHeaders(reader);
            }
        }
        catch (IOException e) {
            return (e.getMessage());
        }
        finally {
            try {
                if (request != null) {
                    request.close();
                    request = null;
                }
            }
            catch (IOException ioe) {
            }
            try {
                if (writer != null) {
                    writer.close();
                    writer = null;
                }
            }
            catch (IOException ioe) {
            }
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            }
            catch (IOException ioe) {
            }
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            }
            catch (IOException ioe) {
            }
            try {
                if (os != null) {
                    os.close();
                    os = null;
                }
            }
            catch (IOException ioe) {
            }
        }
        return (null);
    }

    private void saveGateway(String url) {
        if (gatewayUrl == null) {
            return;
        }
        try {
            recordStore = RecordStore.openRecordStore("mimgateways", true);
            byte[] data;
            if (url.indexOf("http://") != -1) {
                data = url.trim().getBytes();
                if (data != null) {
                    recordStore.addRecord(data, 0, data.length);
                }
            }
        }
        catch (RecordStoreException ex) {
        }
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException rse) {
            }
        }
    }

    private void loadGateways() throws IOException {
        try {
            recordStore = RecordStore.openRecordStore("mimgateways", true);
            gatewayList = new Vector();
            RecordEnumeration renum = recordStore.enumerateRecords(null, null, false);
            while (renum.hasNextElement()) {
                String url = new String(renum.nextRecord());
                gatewayList.addElement(url);
            }
            int gatewayCount = gatewayList.size();
            if (gatewayCount == 0) {
                gatewayUrl = "http://gateway.example/msngateway";
            }
            else {
                long now = System.currentTimeMillis();
                // Pick a gateway from the six low bits of the time in ms.
                int index = 0;
                if (gatewayCount > 1) {
                    index = ( (int) (now & 63)) * gatewayCount / 64;
                }
                gatewayUrl = (String) gatewayList.elementAt(index);
            }
        }
        catch (RecordStoreException ex) {
            // Initial value if not stored (or low space).
            gatewayUrl = "http://gateway.example/msngateway";
        }
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException rse) {}
        }
    }

    private void clearGatewayStore() {
        try {
            RecordStore.deleteRecordStore("mimgateways");
        }
        catch (RecordStoreException ex) {
        }
    }

    /**
     * Skips leading white space and reads in a line until the LF character.
     *
     * @param reader Reader to read from.
     * @return The read in line, or null at end of stream.
     * @throws IOException
     */
    private String readLine(Reader reader) throws IOException {
        StringBuffer line = new StringBuffer();
        int b = reader.read();
        if (b == -1) {
            return (null);
        }
        char c = (char) b;
        while (b != -1 && "\r\t\n ".indexOf(c) != -1) {
            b = reader.read();
            c = (char) b;
        }
        while (b != -1 && c != '\n') {
            line.append(c);
            b = reader.read();
            c = (char) b;
        }
        return (line.toString());
    }

    /** Debug logging; does nothing. */
    private void log(Object aMessage) {}

}
