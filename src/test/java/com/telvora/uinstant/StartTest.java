/*
 * Starts the app through Phone and checks, in one pass, the welcome form with its logo and
 * commands, the first mimsettings record's default values, and the About alert with its license
 * text and image.
 */
package com.telvora.uinstant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

/** Jobs 1 (start) and 2 (About), through Uinstant as MicroEmulator starts it. */
public class StartTest {

    @Test
    public void startShowsWelcomeStoresDefaultsAndAboutBox() throws Exception {
        Phone.start();
        Form welcome = (Form) Phone.screen("umsg");
        assertTrue(Phone.text(welcome).startsWith("Welcome!"));
        assertTrue("logo shown", welcome.get(1) instanceof ImageItem);
        String[] labels = {"Login", "Settings", "About", "Exit"};
        for (int i = 0; i < labels.length; i++) {
            assertNotNull(labels[i], Phone.command(welcome, labels[i]));
        }
        // Matching the four labels above means the form has no extra command beyond them.
        assertEquals(4, Phone.commands(welcome).size());

        // The reads must follow the order in which the record was written; a read out of order
        // misaligns every later field.
        DataInputStream in = (DataInputStream) Phone.records("mimsettings", false).elementAt(0);
        assertEquals(10, in.readInt());
        assertEquals(0, in.readInt());
        assertTrue(in.readBoolean());
        assertEquals(1863, in.readInt());

        Phone.press("About");
        Alert about = (Alert) Phone.screen("umsg 2.1.3 S60");
        assertTrue(about.getString().indexOf("Released under Acme Software License") != -1);
        assertNotNull(about.getImage());
    }
}
