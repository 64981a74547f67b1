package com.telvora.uinstant;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Shows the UInstant intro screen at program startup.
 */
public class WelcomeForm extends Form {

	/**
	* Creates the welcome Form
	*/
	public WelcomeForm (Image logo) {
		super ("umsg");
		

		// adds sample text to form
		this.append ("Welcome!\n" +
				"Please press login to start");
		
		// The logo is null when loading failed; then only the text is shown.
		if (logo != null) {
			this.append (logo);
		}
	}
}
