// Stand-in for the outside persistence framework: reads and writes DataObjects in the H2 database
// named by the system property db.url, with a transaction bound to the thread.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.h2.jdbcx.JdbcConnectionPool;

public class DataAccess {

	public static final String DEFAULT_URL = "jdbc:h2:./server/data/servicedesk;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

	private static JdbcConnectionPool pool;
	private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();

	private interface Work<T> {
		T run(Connection connection) throws SQLException;
	}

	private static synchronized JdbcConnectionPool pool() {
		if (pool == null) {
			pool = JdbcConnectionPool.create(System.getProperty("db.url", DEFAULT_URL), "sa", "");
		}
		return pool;
	}

	/**
	 * Inside a user transaction this is the thread's connection, which close() leaves open.
	 */
	public static Connection getConnection() throws SQLException {
		Connection bound = TRANSACTION.get();
		if (bound == null) {
			return pool().getConnection();
		}
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			if ("close".equals(method.getName())) {
				return null;
			}
			try {
				return method.invoke(bound, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	private static <T> T execute(Work<T> work) throws DataAccessException {
		try {
			if (TRANSACTION.get() != null) {
				return work.run(TRANSACTION.get());
			}
			try (Connection connection = pool().getConnection()) {
				connection.setAutoCommit(false);
				try {
					T result = work.run(connection);
					connection.commit();
					return result;
				} catch (SQLException e) {
					connection.rollback();
					throw e;
				} finally {
					connection.setAutoCommit(true);
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	public static DataObject constructDataObject() {
		return new DataObject();
	}

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table(tableName));
		query.addSelectColumn(new Column(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	/**
	 * One Row per table and key; a table that a LEFT JOIN did not match gives no Row.
	 */
	public static DataObject get(SelectQuery query) throws DataAccessException {
		Map<String, String> tableNames = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (Table table : query.getTableList()) {
			tableNames.put(table.getTableAlias(), table.getTableName());
		}
		List<Column> columns = new ArrayList<>();
		for (Column column : query.getSelectColumns()) {
			TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableNames.getOrDefault(column.getTableAlias(), column.getTableAlias()));
			if ("*".equals(column.getColumnName()) && definition != null) {
				definition.getColumnNames().forEach(name -> columns.add(new Column(column.getTableAlias(), name)));
			} else {
				columns.add(column);
			}
		}
		List<Object> params = new ArrayList<>();
		String sql = query.toSQL(columns, params);
		return execute(connection -> {
			DataObject dataObject = new DataObject();
			Set<String> seen = new HashSet<>();
			try (PreparedStatement statement = prepare(connection, sql, params); ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					Map<String, Map<String, Object>> values = new LinkedHashMap<>();
					for (int i = 0; i < columns.size(); i++) {
						String table = tableNames.getOrDefault(columns.get(i).getTableAlias(), columns.get(i).getTableAlias());
						values.computeIfAbsent(table, name -> new LinkedHashMap<>()).put(columns.get(i).getColumnName(), rs.getObject(i + 1));
					}
					values.forEach((table, rowValues) -> {
						if (rowValues.values().stream().anyMatch(value -> value != null) && seen.add(table.toUpperCase() + rowKey(table, rowValues))) {
							dataObject.addRow(new Row(table, rowValues));
						}
					});
				}
			}
			return dataObject;
		});
	}

	private static String rowKey(String table, Map<String, Object> values) {
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table);
		if (definition == null || definition.getPrimaryKey().getColumnList().isEmpty()) {
			return values.toString();
		}
		Map<String, Object> key = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		key.putAll(values);
		StringBuilder text = new StringBuilder();
		for (Object column : definition.getPrimaryKey().getColumnList()) {
			text.append('|').append(key.get(column.toString()));
		}
		return text.toString();
	}

	private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		ParameterMetaData types = statement.getParameterMetaData();
		for (int i = 0; i < params.size(); i++) {
			// a number compared with a text column is bound as text, as the column's type asks
			Object value = params.get(i);
			statement.setObject(i + 1, value instanceof Number && types.getParameterType(i + 1) == Types.VARCHAR ? value.toString() : value);
		}
		return statement;
	}

	/**
	 * Inserts the new rows in the order they were added; a generated key goes into the row and
	 * into every other row of the DataObject that holds its placeholder.
	 */
	public static DataObject add(DataObject dataObject) throws DataAccessException {
		return execute(connection -> {
			for (Row row : dataObject.getAllRows()) {
				if (!row.isFromDatabase()) {
					insert(connection, row, dataObject);
				}
			}
			return dataObject;
		});
	}

	private static void insert(Connection connection, Row row, DataObject dataObject) throws SQLException {
		List<String> columns = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		Object placeholder = null;
		String generatedColumn = null;
		for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
			if (entry.getValue() instanceof Row.GeneratedKey) {
				placeholder = entry.getValue();
				generatedColumn = entry.getKey();
			} else {
				columns.add(entry.getKey());
				params.add(entry.getValue());
			}
		}
		String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size()).replaceAll(", $", "") + ")";
		try (PreparedStatement statement = generatedColumn == null ? connection.prepareStatement(sql) : connection.prepareStatement(sql, new String[] { generatedColumn })) {
			for (int i = 0; i < params.size(); i++) {
				statement.setObject(i + 1, params.get(i));
			}
			statement.executeUpdate();
			if (generatedColumn != null) {
				try (ResultSet keys = statement.getGeneratedKeys()) {
					keys.next();
					Long key = keys.getLong(1);
					Object generated = placeholder;
					for (Row other : dataObject.getAllRows()) {
						other.getValues().replaceAll((column, value) -> value == generated ? key : value);
					}
				}
			}
		}
		row.markStored();
	}

	/**
	 * Writes the rows marked by DataObject.updateRow, found by their primary key as read.
	 */
	public static void update(DataObject dataObject) throws DataAccessException {
		List<Row> rows = dataObject.takeUpdatedRows();
		execute(connection -> {
			for (Row row : rows) {
				TableDefinition definition = MetaDataUtil.getTableDefinitionByName(row.getTableName());
				List<?> keyColumns = definition.getPrimaryKey().getColumnList().isEmpty() ? definition.getColumnNames() : definition.getPrimaryKey().getColumnList();
				List<Object> params = new ArrayList<>(row.getValues().values());
				StringBuilder sql = new StringBuilder("UPDATE " + row.getTableName() + " SET " + String.join(" = ?, ", row.getValues().keySet()) + " = ? WHERE ");
				for (int i = 0; i < keyColumns.size(); i++) {
					Object original = row.getOriginalValue(keyColumns.get(i).toString());
					sql.append(i > 0 ? " AND " : "").append(keyColumns.get(i)).append(original == null ? " IS NULL" : " = ?");
					if (original != null) {
						params.add(original);
					}
				}
				try (PreparedStatement statement = prepare(connection, sql.toString(), params)) {
					statement.executeUpdate();
				}
				row.markStored();
			}
			return null;
		});
	}

	/**
	 * Deletes the rows of the criteria's table that match it.
	 */
	public static int delete(Criteria criteria) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		String sql = "DELETE FROM " + criteria.getColumn().getTableAlias() + " WHERE " + criteria.toSQL(params);
		return execute(connection -> {
			try (PreparedStatement statement = prepare(connection, sql, params)) {
				return statement.executeUpdate();
			}
		});
	}

	/**
	 * The SQL text of the query with its values written in as escaped literals.
	 */
	public static String getSQL(SelectQuery query) {
		return query.toSQL(query.getSelectColumns(), null);
	}

	public static UserTransaction getUserTransaction() {
		return new UserTransaction() {
			// A begin while this thread already has a transaction is not refused here; it binds a
			// new connection in place of the old one. JTA instead throws NotSupportedException for
			// a nested begin.
			public void begin() throws javax.transaction.SystemException {
				try {
					Connection connection = pool().getConnection();
					connection.setAutoCommit(false);
					TRANSACTION.set(connection);
				} catch (SQLException e) {
					throw new javax.transaction.SystemException(e.getMessage());
				}
			}

			public void commit() throws javax.transaction.SystemException {
				end(true);
			}

			public void rollback() throws javax.transaction.SystemException {
				end(false);
			}

			// Ending when the thread has no transaction raises SystemException here. In JTA,
			// commit or rollback without a transaction throws IllegalStateException.
			private void end(boolean commit) throws javax.transaction.SystemException {
				Connection connection = TRANSACTION.get();
				TRANSACTION.remove();
				try (Connection closing = connection) {
					if (commit) {
						connection.commit();
					} else {
						connection.rollback();
					}
					connection.setAutoCommit(true);
				} catch (SQLException | NullPointerException e) {
					throw new javax.transaction.SystemException("No transaction to end: " + e.getMessage());
				}
			}

			// Only STATUS_ACTIVE or STATUS_NO_TRANSACTION ever come back here. JTA also reports
			// states such as marked for rollback, committing and rolled back.
			public int getStatus() {
				return TRANSACTION.get() != null ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION;
			}

			// This throws here. In JTA, setRollbackOnly marks the current transaction so that it
			// can only end in a rollback.
			public void setRollbackOnly() {
				throw new UnsupportedOperationException("setRollbackOnly");
			}

			// The argument is ignored here. In JTA it sets the timeout for transactions this
			// thread begins afterwards, and zero restores the default.
			public void setTransactionTimeout(int seconds) {
				// transactions here have no timeout
			}
		};
	}
}
