/*
 * Reads report settings from GlobalConfig and report definitions from ReportDefinition. getReports
 * feeds APIReportConfig.getAPIReportConfig, which looks one report up by its id.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.utils.RowMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The report definitions and the report settings.
 */
public class ReportDataUtil {

	/**
	 * Only these columns are copied into each RowMap; any other column of ReportDefinition is left
	 * out.
	 */
	private static final String[] REPORT_COLUMNS = { "REPORTID", "REPORT_TITLE", "MODULE_ID", "REPORTTYPE_ID", "QUERY" };
	private static ReportDataUtil util = null;

	public static ReportDataUtil getInstance() {
		if (util == null) {
			util = new ReportDataUtil();
		}
		return util;
	}

	public String getReportConfigParamValue(String category, String parameter) throws Exception {
		// The order is swapped on the way: this method takes category first, GlobalConfigUtil
		// takes parameter first.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}

	/**
	 * REPORTID to the ReportDefinition row.
	 */
	public Map<Long, RowMap<String, Object>> getReports() throws Exception {
		Map<Long, RowMap<String, Object>> reports = new HashMap<>();
		// Loads the whole table into a new map on each call, with no caching, and the HashMap does
		// not keep row order.
		for (Iterator<?> rows = DataAccessUtil.getInstance().get("ReportDefinition", null).getRows("ReportDefinition"); rows.hasNext();) {
			Row row = (Row) rows.next();
			RowMap<String, Object> report = new RowMap<>();
			for (String column : REPORT_COLUMNS) {
				report.put(column, row.get(column));
			}
			reports.put(row.getLong("REPORTID"), report);
		}
		return reports;
	}
}
