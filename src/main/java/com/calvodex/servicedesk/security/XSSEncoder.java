/*
 * Gives one shared instance that escapes text for HTML output.
 */
package com.calvodex.servicedesk.security;

public class XSSEncoder {

	private static XSSEncoder encoder = null;

	public static XSSEncoder getInstance() {
		if (encoder == null) {
			encoder = new XSSEncoder();
		}
		return encoder;
	}

	/**
	 * Escapes the characters that HTML gives a meaning to.
	 */
	public String encodeHTML(String value) {
		if (value == null) {
			return null;
		}
		// & is replaced first so the ampersands of the entities added next are not escaped again;
		// for example <a> becomes &lt;a&gt;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
