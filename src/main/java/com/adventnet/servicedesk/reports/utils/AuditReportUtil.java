/*
 * Generates an audit report through a new CoreReportDesigner for the user as the plain ungrouped
 * table. prop must carry reportId, report_type and report_file.
 */
package com.adventnet.servicedesk.reports.utils;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

/**
 * Audit reports: the rows of the report's query, as a table.
 */
public class AuditReportUtil {

	private final Long userId;

	public AuditReportUtil(Long userId) {
		this.userId = userId;
	}

	public ByteArrayOutputStream generateCompiledReport(Object form, Properties prop) throws Exception {
		return DesignerObject.getDesignerObject(userId).generateReportCompiledJasper(form, prop);
	}
}
