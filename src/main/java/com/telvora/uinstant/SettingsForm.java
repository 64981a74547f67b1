/*
 * Form for editing the nickname, message limit, contact filter and name display, prefilled from
 * the constructor arguments; the getters read the current entries back.
 */
package com.telvora.uinstant;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SettingsForm extends Form {
    private TextField nicknameField;
    private TextField maxMessagesField;
    private ChoiceGroup contactFilter;
    private ChoiceGroup nameDisplay;

    public SettingsForm(String title, String nick, int maxMessages, boolean viewAll, int viewNames) {
        super(title);
        
        // Initial text must fit two characters, e.g. 10 fits but 100 makes the TextField
        // constructor throw IllegalArgumentException.
        maxMessagesField = new TextField("Max msgs", String.valueOf(maxMessages), 2, 
                TextField.NUMERIC);
        
        contactFilter = new ChoiceGroup("View", ChoiceGroup.EXCLUSIVE);
        contactFilter.append("all contacts", null);
        contactFilter.append("online contacts", null);
        if (viewAll) {
            contactFilter.setSelectedIndex(0, true);
        } else {
            contactFilter.setSelectedIndex(1, true);
        }
        
        nameDisplay = new ChoiceGroup("View", ChoiceGroup.EXCLUSIVE);
        nameDisplay.append("Nicks", null);
        nameDisplay.append("Usernames", null);
        // viewNames must be 0 (Nicks) or 1 (Usernames); other values throw
        // IndexOutOfBoundsException.
        nameDisplay.setSelectedIndex(viewNames, true);
        
        nicknameField = new TextField("Nickname", nick, 32, TextField.ANY);

        append(nicknameField);
        
        append(maxMessagesField);
        append(contactFilter);
        append(nameDisplay);
    }

    public String getNickname() {
        return nicknameField.getString();
    }

    public int getMaxMessages() {
        // An empty field makes parseInt throw NumberFormatException.
        return Integer.parseInt(maxMessagesField.getString());
    }

    public boolean isAllContacts() {
        // Index 0 is "all contacts".
        return (contactFilter.getSelectedIndex() == 0);
    }

    public int getNameMode() {
        // Returns the raw index: 0 for Nicks, 1 for Usernames.
        return nameDisplay.getSelectedIndex();
    }
}
