/*
 * Holds the state of the analytics upload: a clear-list map handed out by reference, and a lazily
 * created ReportClient that pushes row updates to a module's remote table.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.zoho.client.report.ReportClient;

import java.util.HashMap;

/**
 * Sends changes to the analytics service.
 */
public class DataSyncer {

	private static DataSyncer syncer = null;
	private static ReportClient reportClient = null;
	/**
	 * Callers change this map in place through getClearList; there is one map for the shared
	 * instance.
	 */
	private final HashMap clearList = new HashMap();

	public static DataSyncer getInstance() {
		if (syncer == null) {
			syncer = new DataSyncer();
		}
		return syncer;
	}

	/**
	 * Module name to {"ClearListTime": time} of the upload under way.
	 */
	public HashMap getClearList() {
		return clearList;
	}

	/**
	 * Sets the values in the rows of the module's remote table that match the criteria.
	 */
	public static void updateData(String module, HashMap values, String criteria) throws Exception {
		// The client is created on first use and then kept for every later update.
		if (reportClient == null) {
			reportClient = new ReportClient();
		}
		reportClient.updateData(module, values, criteria);
	}
}
