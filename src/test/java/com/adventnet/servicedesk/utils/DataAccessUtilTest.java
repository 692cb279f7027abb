/*
 * Checks DataAccessUtil against the test database: criteria evaluated both as SQL and over rows
 * held in a DataObject, and sorting with a range. It also covers left joins, generated keys
 * flowing from parent to child rows, all-or-nothing inserts, updates that refresh
 * GlobalConfigUtil's cached values, and a thread-bound UserTransaction. Each test starts from
 * emptied tables and writes its own rows through TestData.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.TestData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.Before;
import org.junit.Test;

public class DataAccessUtilTest {

	private final DataAccessUtil util = DataAccessUtil.getInstance();

	@Before
	public void clean() throws Exception {
		TestData.sql("DELETE FROM GlobalConfig", "DELETE FROM AaaLogin", "DELETE FROM AaaAccount", "DELETE FROM DynamicNotifications",
				"DELETE FROM UserNotifications", "DELETE FROM RememberMeDetails");
	}

	/**
	 * Builds a criterion on a GlobalConfig column with one of the QueryConstants comparators.
	 */
	private static Criteria config(String column, Object value, int comparator) {
		return new Criteria(Column.getColumn("GlobalConfig", column), value, comparator);
	}

	@Test
	public void criteriaCombineInSqlAndInMemoryAlike() throws Exception {
		// Four rows; the doubled quote stores the value it's, used below to check quoting in
		// generated SQL.
		TestData.sql("INSERT INTO GlobalConfig VALUES ('A', 'p1', '1'), ('A', 'p2', NULL), ('B', 'p1', '3'), ('C', 'p1', 'it''s')");
		Criteria categoryA = config("CATEGORY", "A", QueryConstants.EQUAL);
		Criteria aOrB = categoryA.or(config("CATEGORY", "B", QueryConstants.EQUAL));
		// The result of and is dropped, yet categoryA still finds both category A rows, so and
		// returns a new criterion rather than changing the one it is called on; aOrB is likewise
		// unaffected.
		categoryA.and(config("PARAMETER", "p2", QueryConstants.EQUAL));
		assertEquals(2, util.get("GlobalConfig", categoryA).size("GlobalConfig"));

		// (A or B) and p1 and a non-null value keeps A/p1 and B/p1. A/p2 fails the parameter test
		// and C/p1 fails the category test.
		Criteria criteria = aOrB.and(config("PARAMETER", "p1", QueryConstants.EQUAL)).and(config("PARAMVALUE", null, QueryConstants.NOT_EQUAL));
		DataObject all = util.get("GlobalConfig", null);
		assertEquals(2, util.get("GlobalConfig", criteria).size("GlobalConfig"));
		// Filtering the rows already loaded must give the same count as the SQL query.
		assertEquals(2, countOf(all, criteria));
		// Comparing with null matches the row whose value is NULL, p2, both in SQL and in memory.
		Criteria isNull = config("PARAMVALUE", null, QueryConstants.EQUAL);
		assertEquals("p2", util.get("GlobalConfig", isNull).getFirstValue("GlobalConfig", "PARAMETER"));
		assertEquals(1, countOf(all, isNull));
		// IN takes an array of values, here matching the B and C rows.
		Criteria in = config("CATEGORY", new String[] { "B", "C" }, QueryConstants.IN);
		assertEquals(2, util.get("GlobalConfig", in).size("GlobalConfig"));
		assertEquals(2, countOf(all, in));

		// The SQL text built for the criterion must quote the apostrophe so the statement runs and
		// returns it's unchanged.
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		query.addSelectColumn(Column.getColumn("GlobalConfig", "PARAMVALUE"));
		query.setCriteria(config("PARAMVALUE", "it's", QueryConstants.EQUAL));
		try (Connection connection = DataAccess.getConnection(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(DataAccess.getSQL(query))) {
			assertTrue(rs.next());
			assertEquals("it's", rs.getString(1));
		}
	}

	private static int countOf(DataObject dataObject, Criteria criteria) {
		int count = 0;
		// The loop advances with next in its update part and only counts, ending when the iterator
		// is used up.
		for (java.util.Iterator<Row> rows = dataObject.getRows("GlobalConfig", criteria); rows.hasNext(); rows.next()) {
			count++;
		}
		return count;
	}

	@Test
	public void sortAndRangeGiveTheNewestRowOnly() throws Exception {
		// Rows are inserted out of order, so the first row of the descending sort, value 3, is not
		// simply the first one inserted.
		TestData.sql("INSERT INTO GlobalConfig VALUES ('A', 'p1', '1'), ('A', 'p3', '3'), ('A', 'p2', '2')");
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		query.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("GlobalConfig", "PARAMVALUE"), false));
		// A range from 0 with one row keeps only the top row after sorting.
		query.setRange(new Range(0, 1));
		DataObject newest = util.get(query);
		assertEquals(1, newest.size("GlobalConfig"));
		assertEquals("p3", newest.getFirstValue("GlobalConfig", "PARAMETER"));
	}

	@Test
	public void leftJoinGivesOneRowPerTableAndKey() throws Exception {
		// Login 1 has two accounts, 5 and 6; login 2 has none.
		TestData.sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1, 10, 'jo'), (2, 20, 'al')",
				"INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (5, 1), (6, 1)");
		SelectQueryImpl query = new SelectQueryImpl(new Table("AaaLogin"));
		query.addSelectColumn(new Column("AaaLogin", "*"));
		query.addSelectColumn(new Column("AaaAccount", "*"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(new Column("AaaLogin", "USER_ID"), 10L, QueryConstants.EQUAL));
		DataObject joined = util.get(query);
		// The joined result holds distinct rows per table, one login and two accounts, rather than
		// two flattened join rows; tables are listed in join order.
		assertEquals(1, joined.size("AaaLogin"));
		assertEquals(2, joined.size("AaaAccount"));
		assertEquals("[AaaLogin, AaaAccount]", joined.getTableNames().toString());

		query.setCriteria(new Criteria(new Column("AaaLogin", "USER_ID"), 20L, QueryConstants.EQUAL));
		// With no matching account the left join still gives the login, and the DataObject then
		// has no AaaAccount table at all rather than an empty one.
		DataObject unmatched = util.get(query);
		assertTrue(unmatched.containsTable("AaaLogin"));
		assertFalse(unmatched.containsTable("AaaAccount"));
	}

	@Test
	public void generatedKeyReachesRowsGivenThePlaceholder() throws Exception {
		DataObject dataObject = util.constructDataObject();
		Row parent = new Row("DynamicNotifications");
		parent.set("MODULE", "security");
		dataObject.addRow(parent);
		Row child = new Row("UserNotifications");
		// The child takes whatever the parent holds for its key before the add. After add, both
		// rows and the stored UserNotifications row carry the generated key.
		child.set("DYNAMICNOTIFICATIONID", parent.get("DYNAMICNOTIFICATIONID"));
		child.set("USERID", 7L);
		dataObject.addRow(child);
		util.add(dataObject);
		Long key = parent.getLong("DYNAMICNOTIFICATIONID");
		assertEquals(key, child.get("DYNAMICNOTIFICATIONID"));
		assertEquals(key, TestData.value("SELECT DYNAMICNOTIFICATIONID FROM UserNotifications WHERE USERID = 7"));
	}

	@Test
	public void refusedInsertThrowsAndWritesNothing() throws Exception {
		DataObject dataObject = util.constructDataObject();
		// Rows for users 1 and 2 share USERUNIQUEID '-', which the second insert violates.
		for (long userId = 1; userId <= 2; userId++) {
			Row row = new Row("RememberMeDetails");
			row.set("USERID", userId);
			row.set("USERUNIQUEID", "-");
			dataObject.addRow(row);
		}
		try {
			util.add(dataObject);
			// fail throws an AssertionError, which the catch below does not take, so a missing
			// exception still fails the test.
			fail("a second USERUNIQUEID '-' must be refused");
		} catch (DataAccessException expected) {
			// No row from the batch is left, not even the first.
			assertEquals(0L, TestData.value("SELECT COUNT(*) FROM RememberMeDetails"));
		}
	}

	@Test
	public void updateWritesMarkedRowsAndDropsCachedSettings() throws Exception {
		TestData.sql("INSERT INTO GlobalConfig VALUES ('SECURITY_SETTINGS', 'JUNK_COOKIE_EXPIRE_DATE', '45'), ('SECURITY_SETTINGS', 'OTHER', 'x')");
		// Reading 45 first fills the cache, so seeing 10 afterwards shows that update drops the
		// cached value.
		assertEquals("45", GlobalConfigUtil.getInstance().getGlobalConfigValue("JUNK_COOKIE_EXPIRE_DATE", "SECURITY_SETTINGS"));
		DataObject dataObject = util.get("GlobalConfig", config("PARAMETER", "JUNK_COOKIE_EXPIRE_DATE", QueryConstants.EQUAL));
		Row row = dataObject.getFirstRow("GlobalConfig");
		row.set("PARAMVALUE", "10");
		// updateRow marks the edited row so that update writes it.
		dataObject.updateRow(row);
		util.update(dataObject);
		assertEquals("10", GlobalConfigUtil.getInstance().getGlobalConfigValue("JUNK_COOKIE_EXPIRE_DATE", "SECURITY_SETTINGS"));
		assertEquals("x", GlobalConfigUtil.getInstance().getGlobalConfigValue("OTHER", "SECURITY_SETTINGS"));
		// A parameter with no row gives null.
		assertNull(GlobalConfigUtil.getInstance().getGlobalConfigValue("MISSING", "SECURITY_SETTINGS"));
	}

	@Test
	public void userTransactionBindsOneConnectionToTheThread() throws Exception {
		UserTransaction transaction = DataAccess.getUserTransaction();
		assertEquals(Status.STATUS_NO_TRANSACTION, transaction.getStatus());
		transaction.begin();
		assertEquals(Status.STATUS_ACTIVE, transaction.getStatus());
		// The insert goes through TestData, yet util.get sees it before commit, so both use the
		// connection bound to this thread.
		TestData.sql("INSERT INTO GlobalConfig VALUES ('T', 'rolled', 'back')");
		assertEquals("back", util.get("GlobalConfig", null).getFirstValue("GlobalConfig", "PARAMVALUE"));
		transaction.rollback();
		assertEquals(Status.STATUS_NO_TRANSACTION, transaction.getStatus());
		// After rollback the table is empty, so the DataObject has no GlobalConfig table.
		assertFalse(util.get("GlobalConfig", null).containsTable("GlobalConfig"));

		transaction.begin();
		TestData.sql("INSERT INTO GlobalConfig VALUES ('T', 'kept', 'yes')");
		transaction.commit();
		assertEquals("yes", util.get("GlobalConfig", null).getFirstValue("GlobalConfig", "PARAMVALUE"));
	}
}
