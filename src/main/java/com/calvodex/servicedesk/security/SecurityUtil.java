/*
 * Gives one shared instance with a helper that strips path characters from a value.
 */
package com.calvodex.servicedesk.security;

public class SecurityUtil {

	private static SecurityUtil util = null;

	public static SecurityUtil getInstance() {
		if (util == null) {
			util = new SecurityUtil();
		}
		return util;
	}

	/**
	 * Drops "..", "/" and "\" so that the text cannot leave a folder when used in a path.
	 */
	public String removeDirectoryTraversalChars(String value) {
		// For example "a/../b" loses ".." to become "a//b", then loses both slashes to become
		// "ab". A null value throws NullPointerException.
		return value.replace("..", "").replace("/", "").replace("\\", "");
	}
}
