/*
 * Produces report output in memory by passing the config's query, module, account and site, with
 * the given properties, to the DesignerObject of the user.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

/**
 * Matrix reports (counts by the first two columns) of the modules that the report API supports.
 */
public class APIMatrixReportGenerator {

	private static APIMatrixReportGenerator generator = null;

	public static APIMatrixReportGenerator getInstance() {
		if (generator == null) {
			generator = new APIMatrixReportGenerator();
		}
		return generator;
	}

	public ByteArrayOutputStream generateReport(APIReportConfig config, Object form, Properties prop, Long userId, boolean isPreview) throws Exception {
		// The final argument is the only difference from APITabularReportGenerator, which passes 0
		// where this passes 2.
		return DesignerObject.getDesignerObject(userId).generate(config.getQuery(), config.getModuleId(), config.getAccountId(), config.getSiteId(), prop, 2);
	}
}
