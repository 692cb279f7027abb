/*
 * Stores the account and site that a user's reports are limited to under keys such as 5_account_id
 * and 5_site_id, which CoreReportDesigner reads when generating.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.reports.utils.ReportUtil;

/**
 * The report settings that a user's request carries.
 */
public class ReportRequestHandler {

	/**
	 * Limits the user's next reports to the account and site.
	 */
	public void setMSPReportProperties(Long userId, String accountId, String siteId) {
		ReportUtil.getInstance().setUserReportProperties(userId + "_account_id", accountId);
		ReportUtil.getInstance().setUserReportProperties(userId + "_site_id", siteId);
	}
}
