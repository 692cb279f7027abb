/*
 * Holds what a report run needs: the query and module of a ReportDefinition row, plus an account
 * and a site that MSPDeskUtil can set later. getAPIReportConfig builds a fresh instance per report
 * from ReportDataUtil, and the generators read all four values through the getters.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;

/**
 * What the API report generators run: the report's query, and the account and site it is limited to.
 */
public class APIReportConfig {

	private static APIReportConfig config = null;
	private String query;
	private Long moduleId;
	private String accountId;
	private String siteId;

	public static APIReportConfig getInstance() {
		if (config == null) {
			config = new APIReportConfig();
		}
		return config;
	}

	public APIReportConfig getAPIReportConfig(Long reportId) throws Exception {
		// Reads every report definition and then picks one. An unknown reportId has no entry, so
		// the map gives null and the next line fails.
		RowMap<String, Object> report = ReportDataUtil.getInstance().getReports().get(reportId);
		// A new instance on every call rather than the shared one from getInstance, so account and
		// site start out null.
		APIReportConfig reportConfig = new APIReportConfig();
		reportConfig.query = report.getString("QUERY");
		reportConfig.moduleId = report.getLong("MODULE_ID");
		return reportConfig;
	}

	public String getQuery() {
		return query;
	}

	public Long getModuleId() {
		return moduleId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}
}
