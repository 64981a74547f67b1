/*
 * A chat screen built on a Form that shows a bounded list of messages, newest at the top, while a
 * Vector of senders is kept in the same index order as the form items. Titles and sender labels
 * pass through CommandFactory.urlDecode. Flags record whether a contact is being reached or
 * connected. addMessage trims the oldest entries before each insert, and deleteAll clears the
 * items and the senders together.
 */
package com.telvora.uinstant;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import com.telvora.msn.CommandFactory;
import com.telvora.msn.Contact;

/**
 * This class represents a Messenger Window
 */
public class ChatWindow extends Form {
    
    /* === members === */
    private boolean suspended = false;
    private boolean connected=false;
    private boolean contacting=false;
    private int      displayMode;
    private int      maxMessages;
    /**
     * Holds one Contact per displayed message at the same index as its item, so both must be
     * inserted and removed together.
     */
    private Vector senders = new Vector();
    
    /* === constructors */
    /** 
     * Creates a chat window with a specific title
     */
    public ChatWindow(String title) {
        super(CommandFactory.urlDecode(title));
        displayMode = 0; // default display mode
        maxMessages = 5;
    }
    
    public void setTitle(String sTitle) {
        if (sTitle == null) return;
        super.setTitle(CommandFactory.urlDecode(sTitle));
    }
    
    public void setSuspended(boolean b) {
        suspended = b;
        // Clears every message whether suspending or resuming.
        deleteAll();   
    }
    
    public void showContacting(String contact) {
        StringBuffer sb = new StringBuffer();
        sb.append("Contacting ");
        sb.append(CommandFactory.urlDecode(contact)); sb.append("..."); 
        setTitle(sb.toString());
        contacting=true;
    }
    
    public boolean isContacting() {
        return contacting;
    }
    
    
    public void showConnected(String contact) {
        setTitle(CommandFactory.urlDecode(contact));
        contacting=false;
        connected=true;
    }
    
    public void markDisconnected() {
        connected=false;
    }
    
    public synchronized void deleteAll() {
        while (size()>0) {
            delete(0);
        }
        senders.removeAllElements();
    }
    
    public int getDisplayMode() {
        return displayMode;
    }
    
    public int getMaxMessages() {
        return maxMessages;
    }
    
    public synchronized void addMessage(Contact sender, String message, Image image) {
        if (message == null) return;
        if (sender==null){
            // A placeholder contact lets the label lookup run on a message that has no sender.
            sender = new Contact ("Nulluser@null.com", "nulluser");
        }
        String source = getSenderLabel(sender);

         // Messages are kept newest first, so while the form is full (a lower limit may have been
         // set since) the last item, the oldest, is dropped along with its sender entry.
         while (size() > 0 && size() >= maxMessages){
                // The sender goes first because its index comes from size(); deleting the item
                // first would shrink size() and remove the wrong sender.
                senders.removeElementAt(size()-1);
                delete(size()-1);
            }
         
        if (source == null) source = "admin";
        // After trimming, the form holds fewer than maxMessages items, so the insert brings it to
        // the limit. With a limit of 5 and 5 items, one is dropped and then one is added. A limit
        // of 0 or below empties the form and leaves only this message.
        insert(0,new StringItem(source+"> ", message+"\n"));

        senders.insertElementAt(sender, 0);
  
    }
    
    public boolean isConnected() {
        return connected;
    }
    /* === methods === */
    public void setDisplayMode(int mode) {
        displayMode = mode;
    }
    
    public void setMaxMessages(int max) {
        // Only the upper bound is enforced, and values of 99 or more become 99.
        if (max > 99) maxMessages = 99;
        else maxMessages = max;
    }
    
    private String getSenderLabel(Contact sender) {
        String source = null;
        if (sender == null) return source;
        // Mode 0 uses the login name, 99 the display name, and any other value the account.
        if (displayMode == 0) {
            source = sender.getLoginName();
        }else if(displayMode == 99){
        	source = sender.getDisplayName();
        } else {
            source = sender.getAccount();
        }
        if (source!=null){
        // The cut is made before decoding, so a decoded label can be shorter than 20 characters.
        if (source.length()>20) source = source.substring(0,20);
        return CommandFactory.urlDecode(source);
        }
        return null;
    }
    
}
