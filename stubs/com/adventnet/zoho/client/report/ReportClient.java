// Stand-in for the outside analytics service client: the remote workspace is not rebuilt; the
// updates it receives are kept in a list and logged.
package com.adventnet.zoho.client.report;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class ReportClient {

	private static final Logger LOGGER = Logger.getLogger(ReportClient.class.getName());
	private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

	/**
	 * The service refuses an update that leaves a column without a value.
	 */
	public void updateData(String tableName, Map columnValues, String criteria) throws ServerException {
		if (columnValues.containsValue(null)) {
			throw new ServerException("No value given for a column of " + tableName);
		}
		String update = tableName + " " + columnValues + " WHERE " + criteria;
		RECEIVED.add(update);
		LOGGER.info("analytics update: " + update);
	}

	/**
	 * Each update received: table, values and criteria.
	 */
	public static List<String> getReceivedUpdates() {
		return RECEIVED;
	}
}
