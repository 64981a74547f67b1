package com.telvora.uinstant;

import javax.microedition.lcdui.Form;

/**
 * A form that shows one text item. setText removes every item before appending the new text.
 */
public class TextForm extends Form {
	private String text = null;
	
	/**
	 * Creates an empty form with blank title.
	 */
	public TextForm () {
		super ("");
	}

	/**
	 * Creates an empty form.
	 * @param title Form title
	 */
	public TextForm (String title) {
		super (title);
	}

	/**
	 * Creates a form with a text message
	 * @param title Form title
	 * @param text Text message to display 
	 */
	public TextForm (String title, String text) {
		super (title);
		// A null text throws NullPointerException here.
		this.text = new String (text);
		
		this.append (this.text);
	}

	/**
	 * Sets form's text
	 * @param text Form's text
	 */
	public void setText (String text) {
		this.text = new String (text);
		
		// clear previous text
		while (this.size () > 0) {
			this.delete (0);
		}
		this.append (this.text);
	}
}
