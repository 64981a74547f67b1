/*
 * Form for entering login credentials that, once login starts, is cleared and reused for status
 * text. The title-only constructor creates no fields, so the getters need an instance built with
 * the full constructor. The status methods remove every item before appending their messages.
 */
package com.telvora.uinstant;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class LoginForm extends Form {
    private TextField usernameField;
    private TextField passwordField;
    private ChoiceGroup savePasswordChoice;
    private ChoiceGroup autoLoginChoice;
	
    public LoginForm(String title) {
        super(title);
    }

    public LoginForm(String title, String username, String password, String server, 
        boolean autoLogin) {
        super(title);
        
        usernameField = new TextField("Username *", username, 64, TextField.EMAILADDR);
        passwordField = new TextField("Password *", password, 64, 
                TextField.PASSWORD | TextField.ANY);

        // In an EXCLUSIVE group the first appended element is selected, so Yes is the default
        // here.
        savePasswordChoice = new ChoiceGroup("Save password?", ChoiceGroup.EXCLUSIVE);
        savePasswordChoice.append("Yes", null);
        savePasswordChoice.append("No", null);
        
        autoLoginChoice = new ChoiceGroup("Automatically login?", ChoiceGroup.EXCLUSIVE);
        autoLoginChoice.append("Yes", null);
        autoLoginChoice.append("No", null);
        // Index 0 is Yes and 1 is No, matching isSelected(0) in the getters.
        if (autoLogin) {
            autoLoginChoice.setSelectedIndex(0, true);
        } else {
            autoLoginChoice.setSelectedIndex(1, true);
        }
        
        append(usernameField);
        append("Ex: user@hotmail.com");
        append(passwordField);
        append(savePasswordChoice);
        append(autoLoginChoice);
    }


    public void showContacting(String server) {
        while (size() > 0) {
            delete(0);
        }
        // A null server still yields the "Contacting " line.
        if (server == null) 
            server = "";
        append("Contacting " + server);
    }

    public void deleteAll() {
        while (size() > 0) {
            delete(0);
        }
    }

    /**
     * A null message leaves only the abort notice.
     */
    public void showLoginAborted(String mess) {
        deleteAll();
        if (mess != null) {
    		append(mess + "\n");
        }
        append("Login aborted!\n" +
                          "Press cancel");
    }

    public void showVerifying(String mess) {
        deleteAll();
        
        append("User authorized\n");
        append("Verifying Username and Password ...\n");
        if (mess != null) {
            append(mess);
        }
    }



    /**
     * A name without '@' gets the default domain, e.g. "alice" becomes "alice@" plus that domain,
     * and the field is updated so the form shows the value returned.
     */
    public String getUsername() {
        String u = usernameField.getString();
        if (u.indexOf('@') == -1) {
            // default domain
            u += "@" + "hotmail.com";
            usernameField.setString(u);
        }
        return u;
    }

    public String getPassword() {
        return passwordField.getString();
    }

    /**
     * True when Yes, index 0, is selected.
     */
    public boolean isSavePassword() {
        return savePasswordChoice.isSelected(0);
    }

    public boolean isAutoLogin() {
        return autoLoginChoice.isSelected(0);
    }
}
