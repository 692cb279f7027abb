/*
 * Generates a configuration item history report the same way as audit reports: a new
 * CoreReportDesigner for the user renders the plain ungrouped table. prop must carry reportId,
 * report_type and report_file.
 */
package com.adventnet.servicedesk.reports.utils;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Configuration item history reports: the rows of the report's query, as a table.
 */
public class CIHistoryReportUtil {

	private final Long userId;

	public CIHistoryReportUtil(Long userId) {
		this.userId = userId;
	}

	public ByteArrayOutputStream generateCompiledReport(Object form, Properties prop, Locale locale) throws Exception {
		return DesignerObject.getDesignerObject(userId).generateReportCompiledJasper(form, prop);
	}
}
