// Stand-in for the two-factor library's helpers: the user's login details and its database access.
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;

public class CommonUtil {

	public interface Persistence {
		DataObject get(String tableName, Criteria criteria) throws DataAccessException;
	}

	/**
	 * NAME and DOMAINNAME of the AaaLogin row; empty when there is none.
	 */
	public static Properties getUserDetails(Long loginId) throws DataAccessException {
		Properties details = new Properties();
		Row login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
		for (String column : new String[] { "NAME", "DOMAINNAME" }) {
			if (login != null && login.get(column) != null) {
				details.setProperty(column, (String) login.get(column));
			}
		}
		return details;
	}

	public static Persistence getPersistence() {
		return DataAccess::get;
	}
}
