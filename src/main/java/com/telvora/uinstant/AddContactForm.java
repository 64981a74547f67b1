package com.telvora.uinstant;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import com.telvora.msn.Contact;

public class AddContactForm extends Form {
    private TextField usernameField;
    private TextField nicknameField;

    public AddContactForm() {
        super("Contact");

        usernameField = new TextField("Username*", "", 32, TextField.EMAILADDR);
        append(usernameField);

        nicknameField = new TextField("Nickname", "", 32, TextField.ANY);
        append(nicknameField);

    }

    /**
     * A username without '@' gets a default domain, and the completed value is written back into
     * the field. An empty or blank nickname falls back to that completed username. With no
     * username, the required field, there is no contact: null.
     */
    public Contact buildContact() {
        String username = usernameField.getString();
        if (username.trim().length() == 0) {
            return null;
        }
        if (username.indexOf('@') == -1) {
            // default domain
            username += "@" + "hotmail.com";
            usernameField.setString(username);
        }
        String nick = nicknameField.getString();
        if (nick == null || nick.trim().equals("")) {
            nick = username;
        }

        return new Contact(username, nick);
    }

}
