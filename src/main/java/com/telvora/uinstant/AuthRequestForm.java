/*
 * Queues pending authorization requests and shows one at a time as a question in a TextForm; the
 * methods share the object's lock, so adding and taking requests don't interleave.
 */
package com.telvora.uinstant;

import java.util.Vector;

public class AuthRequestForm extends TextForm {
    private Vector pendingRequests;
    private String currentRequester;

    public AuthRequestForm() {
        super("Auth request");
        pendingRequests = new Vector();
    }

    public synchronized void addRequest(String user) {
        pendingRequests.addElement(user);
    }

    public synchronized boolean showNextRequest() {
        // Takes the most recently added request first; when empty it returns false and keeps the
        // previous requester.
        int i = pendingRequests.size() - 1;

        if (i < 0) {
            return false;
        } else {
            currentRequester = (String) pendingRequests.elementAt(i);
            pendingRequests.removeElementAt(i);


            setText("Do you authorize " + currentRequester + 
                " to insert you in his contact list?");

            return true;
        }
    }

    public synchronized String getCurrentRequester() {
        return currentRequester;
    }
}
