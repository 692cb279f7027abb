package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

/**
 * Account and site handling of the MSP edition.
 */
public class MSPDeskUtil {

	public void updateAccountSiteInAPIReportConfig(APIReportConfig config, String siteId, String accountId) {
		config.setSiteId(siteId);
		config.setAccountId(accountId);
	}
}
