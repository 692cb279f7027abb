/*
 * Lazily created shared helper for single-value lookups through DataAccessUtil and for closing
 * resources without throwing.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;

public class DBUtilities {

	private static DBUtilities util = null;

	public static DBUtilities getInstance() {
		if (util == null) {
			util = new DBUtilities();
		}
		return util;
	}

	/**
	 * The column's value in the first row that matches, or null.
	 */
	public Object getResultObject(String tableName, Criteria criteria, String column) throws Exception {
		// Reads through DataAccessUtil directly, so no cached value is used.
		return DataAccessUtil.getInstance().get(tableName, criteria).getFirstValue(tableName, column);
	}

	public static void closeQuietly(AutoCloseable closeable) {
		// A null resource is ignored, and any exception from close is swallowed.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ignored) {
				// nothing left to do with it
			}
		}
	}
}
