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
 * Tabular reports of the modules that the report API supports.
 */
public class APITabularReportGenerator {

	private static APITabularReportGenerator generator = null;

	public static APITabularReportGenerator getInstance() {
		if (generator == null) {
			generator = new APITabularReportGenerator();
		}
		return generator;
	}

	public ByteArrayOutputStream generateReport(APIReportConfig config, Object form, Properties prop, Long userId, boolean isPreview, boolean isExport) throws Exception {
		// Same call as in APIMatrixReportGenerator apart from the final argument; account and site
		// are null unless set on the config beforehand.
		return DesignerObject.getDesignerObject(userId).generate(config.getQuery(), config.getModuleId(), config.getAccountId(), config.getSiteId(), prop, 0);
	}
}
