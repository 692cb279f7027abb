/*
 * Looks up one PARAMVALUE of GlobalConfig by category and parameter. It reads from the cached
 * GlobalConfig data object that ServiceDeskUtil keeps, not from the table each time.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Reads the product settings of the GlobalConfig table.
 */
public class GlobalConfigUtil {

	private static GlobalConfigUtil util = null;

	public static GlobalConfigUtil getInstance() {
		if (util == null) {
			util = new GlobalConfigUtil();
		}
		return util;
	}

	/**
	 * CATEGORY and PARAMETER must both match. A null result is what the three-argument overload
	 * treats as unset.
	 */
	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL);
		return (String) ServiceDeskUtil.getInstance().getGlobalConfigCache().getValue("GlobalConfig", "PARAMVALUE", criteria);
	}

	/**
	 * Only null is replaced by the default; an empty PARAMVALUE is returned as it is. For example,
	 * with no LOCAL_AUTHENTICATION row, ServiceDeskUtil gets "true".
	 */
	public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
		String value = getGlobalConfigValue(parameter, category);
		return value == null ? defaultValue : value;
	}
}
