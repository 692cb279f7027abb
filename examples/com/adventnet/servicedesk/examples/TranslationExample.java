/*
 * Prints one key's text for a language and portal, overwrites it with a custom text, prints the
 * stored custom text and resets it, showing what each I18NUtil call returns. It needs exactly four
 * arguments, and a non-numeric portal id throws NumberFormatException.
 */
package com.adventnet.servicedesk.examples;

import com.adventnet.servicedesk.utils.I18NUtil;

/**
 * Changes, shows and resets one translation of a language and portal.
 */
public class TranslationExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: TranslationExample <language such as fr_FR> <portal id> <key> <new text>");
			System.exit(1);
		}
		String language = args[0];
		Long portalId = Long.valueOf(args[1]);
		String key = args[2];
		I18NUtil i18n = I18NUtil.getInstance();
		// getLanguageProps takes whether the portal id is positive, not the id itself.
		System.out.println("before     : " + i18n.getLanguageProps(language, portalId > 0).getProperty(key));
		System.out.println("changed to : " + i18n.modifyI18nProp(key, args[3], language, portalId));
		System.out.println("custom text: " + i18n.getCustomProps(language, portalId).getProperty(key));
		System.out.println("reset to   : " + i18n.resetI18nProp(key, language, portalId));
	}
}
