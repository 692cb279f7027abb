/*
 * Test helpers that run SQL on a connection taken from DataAccess. sql runs its statements in
 * order and then clears the cached GlobalConfig and LanguageDetails tables, so the code under test
 * reads the new rows. value returns the first column of the first row.
 */
package com.adventnet.servicedesk;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.util.CacheUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Writes test data straight into the test database and drops the cached settings.
 */
public class TestData {

	public static void sql(String... statements) throws Exception {
		try (Connection connection = DataAccess.getConnection(); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				// One statement object runs the statements one by one; if one fails, the rest and
				// the cache clearing are skipped.
				statement.execute(sql);
			}
		}
		CacheUtil.removeFromCacheForTables(Arrays.asList("GlobalConfig", "LanguageDetails"));
	}

	public static Object value(String query) throws Exception {
		try (Connection connection = DataAccess.getConnection(); Statement statement = connection.createStatement()) {
			java.sql.ResultSet rs = statement.executeQuery(query);
			// Returns null when the query gives no rows; rows after the first are ignored.
			return rs.next() ? rs.getObject(1) : null;
		}
	}
}
