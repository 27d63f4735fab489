package edu.renmefen.spectra;

import java.util.ResourceBundle;

/**
 * Settings read from messages.properties beside this class. A missing key throws
 * MissingResourceException.
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("edu.renmefen.spectra.messages");

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}

}
