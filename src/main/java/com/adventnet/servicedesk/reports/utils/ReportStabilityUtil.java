/*
 * Reads each report row limit from GlobalConfig on every call, falling back to a fixed default
 * when the parameter is unset.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The most rows a report holds, by how heavy its columns are: GlobalConfig category REPORT_STABILITY.
 */
public class ReportStabilityUtil {

	private static ReportStabilityUtil util = null;

	public static ReportStabilityUtil getInstance() {
		if (util == null) {
			util = new ReportStabilityUtil();
		}
		return util;
	}

	/**
	 * The value is parsed as an Integer, so a non-numeric setting throws NumberFormatException.
	 * For example, an unset MAX_ROW_LIMIT gives 100000.
	 */
	private static Integer getLimit(String parameter, int defaultLimit) throws Exception {
		return Integer.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "REPORT_STABILITY", String.valueOf(defaultLimit)));
	}

	public Integer getMaxRowLimit() throws Exception {
		return getLimit("MAX_ROW_LIMIT", 100000);
	}

	public Integer getDescRowLimit() throws Exception {
		return getLimit("DESC_ROW_LIMIT", 25000);
	}

	public Integer getUDFCharRowLimit() throws Exception {
		return getLimit("UDF_CHAR_ROW_LIMIT", 50000);
	}

	public Integer getRequestRowLimit() throws Exception {
		return getLimit("REQUEST_ROW_LIMIT", 50000);
	}
}
