/*
 * Lazily created shared helper that sanitises HTML with Jsoup's basic safelist and makes strings
 * usable as file names.
 */
package com.adventnet.servicedesk.common;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class StringUtil {

	private static StringUtil util = null;

	public static StringUtil getInstance() {
		if (util == null) {
			util = new StringUtil();
		}
		return util;
	}

	/**
	 * Keeps only the basic, harmless HTML of the value.
	 */
	public String getCleanHTML(String value) {
		return value == null ? null : Jsoup.clean(value, Safelist.basic());
	}

	/**
	 * Replaces each character that a file name cannot hold with an underscore.
	 */
	public String replaceSpecialCharactersInFileName(String fileName) {
		// Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
		// vertical bar each become an underscore, so a/b:c becomes a_b_c. A null name throws
		// NullPointerException.
		return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
	}
}
