/*
 * Tells whether a module's reports go through the report API, by reading
 * ReportModule.ISAPISUPPORTED for that MODULE_ID.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

public class APIReportUtil {

	private static APIReportUtil util = null;

	public static APIReportUtil getInstance() {
		if (util == null) {
			util = new APIReportUtil();
		}
		return util;
	}

	/**
	 * The module's reports are generated through the report API (ReportModule.ISAPISUPPORTED).
	 */
	public boolean isAPISupported(Long moduleId) throws Exception {
		// Boolean.TRUE.equals makes a missing row, a null column or any non-Boolean value count as
		// false instead of throwing.
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("ReportModule", new Criteria(Column.getColumn("ReportModule", "MODULE_ID"), moduleId, QueryConstants.EQUAL), "ISAPISUPPORTED"));
	}
}
