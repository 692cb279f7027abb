/*
 * Wraps a bundle that is loaded once, in the constructor, for the given locale, and formats its
 * texts with MessageFormat.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The product texts of a language, with the customised translations of the current portal.
 */
public class SDResourceBundle {

	private final ResourceBundle bundle;

	public SDResourceBundle(Locale locale) throws Exception {
		this.bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
	}

	/**
	 * Throws MissingResourceException when the key has no text.
	 */
	public String getString(String key) {
		return bundle.getString(key);
	}

	/**
	 * The text is a MessageFormat pattern: "{0} requests" with args {"3"} gives "3 requests". A
	 * single quote starts a quoted part, so an apostrophe must be written twice.
	 */
	public String getString(String key, String[] args) {
		return MessageFormat.format(getString(key), (Object[]) args);
	}
}
