/*
 * Writes the analytics integration's messages to the java.util.logging logger named "zreports",
 * for a plain message, a message with one parameter, or a message with an exception.
 */
package com.calvodex.zrmeinteg.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the analytics integration.
 */
public class ZRLogger {

	private static final Logger LOGGER = Logger.getLogger("zreports");

	public static void log(Level level, String message) {
		LOGGER.log(level, message);
	}

	public static void log(Level level, String message, Object param) {
		// The parameter fills placeholder {0} when the log record is formatted.
		LOGGER.log(level, message, param);
	}

	public static void log(Level level, String message, Throwable thrown) {
		LOGGER.log(level, message, thrown);
	}
}
