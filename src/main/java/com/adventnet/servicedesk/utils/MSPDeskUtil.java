/*
 * Holds two helpers of the MSP edition. One writes an account and a site onto a report config,
 * where the report generators pick them up through its getters. The other reports whether an
 * identical change is already pending in PendingStaticDataRecords.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

/**
 * Account and site handling of the MSP edition.
 */
public class MSPDeskUtil {

	/**
	 * Changes the given config in place and returns nothing; the values stay on that object for
	 * whoever reads it next.
	 */
	public void updateAccountSiteInAPIReportConfig(APIReportConfig config, String siteId, String accountId) {
		config.setSiteId(siteId);
		config.setAccountId(accountId);
	}

	/**
	 * False when the same change of an admin value is already pending for the analytics sync.
	 */
	public boolean checkZRStaticDO(long moduleId, String alias, String oldValue, String newValue, String referAlias, String referValue, long pkId) throws Exception {
		// columns and values are paired by index, so both arrays must keep the same length and
		// order. Each pair adds one equality on top of IMPACTMODULEID.
		String[] columns = { "ALIAS_NAME", "PRE_VALUE", "NEW_VALUE", "REFERTOALIAS1", "REFERTOVALUE1" };
		Object[] values = { alias, oldValue, newValue, referAlias, referValue };
		Criteria criteria = new Criteria(Column.getColumn("PendingStaticDataRecords", "IMPACTMODULEID"), moduleId, QueryConstants.EQUAL);
		for (int i = 0; i < columns.length; i++) {
			criteria = criteria.and(Column.getColumn("PendingStaticDataRecords", columns[i]), values[i], QueryConstants.EQUAL);
		}
		// A null ID means no row matched all six equalities, so true comes back and the change
		// counts as new.
		return DBUtilities.getInstance().getResultObject("PendingStaticDataRecords", criteria, "ID") == null;
	}
}
