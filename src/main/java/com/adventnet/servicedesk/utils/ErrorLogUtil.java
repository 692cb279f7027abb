/*
 * Forwards a system log entry with the current user's id to ServiceDeskUtil and never lets a
 * failure reach the caller.
 */
package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes system log entries for the current user.
 */
public class ErrorLogUtil {

	private static final Logger LOGGER = Logger.getLogger(ErrorLogUtil.class.getName());
	private static ErrorLogUtil util = null;

	public static ErrorLogUtil getInstance() {
		if (util == null) {
			util = new ErrorLogUtil();
		}
		return util;
	}

	public void populateCommonSystemLog(String module, String category, String message, String title, int severity, int logType) {
		try {
			ServiceDeskUtil.getInstance().populateSystemLog(module, category, message, title, severity, logType, ServiceDeskUtil.getInstance().getUserId());
		} catch (Exception e) {
			// Any failure, including reading the user id, is logged as a warning with the message
			// and swallowed.
			LOGGER.log(Level.WARNING, "System log not written: " + message, e);
		}
	}
}
