/*
 * Reads and writes the analytics integration's settings as name/value rows of ZRConfiguration.
 * Reads go through DBUtilities with a criteria on PARAMNAME; writes use a JDBC statement on a
 * connection of their own.
 */
package com.calvodex.zrmeinteg.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * The settings of the analytics integration, kept in the ZRConfiguration table.
 */
public class ConfigurationInterface {

	public static String getConfigDetails(String paramName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ZRConfiguration", "PARAMNAME"), paramName, QueryConstants.EQUAL);
		// Returns the PARAMVALUE of the matching row, cast to String; callers treat a null result
		// as an unset setting.
		return (String) DBUtilities.getInstance().getResultObject("ZRConfiguration", criteria, "PARAMVALUE");
	}

	public static void setConfigDetails(String paramName, String value) throws Exception {
		try (Connection connection = DataAccess.getConnection();
				PreparedStatement statement = connection.prepareStatement("MERGE INTO ZRConfiguration (PARAMNAME, PARAMVALUE) KEY (PARAMNAME) VALUES (?, ?)")) {
			statement.setString(1, paramName);
			statement.setString(2, value);
			statement.executeUpdate();
		}
	}
}
