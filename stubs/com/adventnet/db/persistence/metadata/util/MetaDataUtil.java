// Stand-in for the outside persistence framework: table definitions read from the JDBC database metadata.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

	private static final Map<String, Optional<TableDefinition>> DEFINITIONS = new ConcurrentHashMap<>();

	/**
	 * Null for a table that the database does not hold.
	 */
	public static TableDefinition getTableDefinitionByName(String tableName) {
		return DEFINITIONS.computeIfAbsent(tableName.toUpperCase(Locale.ROOT), MetaDataUtil::read).orElse(null);
	}

	private static Optional<TableDefinition> read(String tableName) {
		try (Connection connection = DataAccess.getConnection()) {
			DatabaseMetaData metaData = connection.getMetaData();
			List<String> columns = new ArrayList<>();
			List<String> keyColumns = new ArrayList<>();
			Map<String, Integer> keySequence = new HashMap<>();
			String generatedColumn = null;
			try (ResultSet rs = metaData.getColumns(null, null, tableName, null)) {
				while (rs.next()) {
					columns.add(rs.getString("COLUMN_NAME"));
					if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
						generatedColumn = rs.getString("COLUMN_NAME");
					}
				}
			}
			try (ResultSet rs = metaData.getPrimaryKeys(null, null, tableName)) {
				while (rs.next()) {
					keyColumns.add(rs.getString("COLUMN_NAME"));
					keySequence.put(rs.getString("COLUMN_NAME"), rs.getInt("KEY_SEQ"));
				}
			}
			keyColumns.sort(Comparator.comparing(keySequence::get));
			return columns.isEmpty() ? Optional.empty() : Optional.of(new TableDefinition(columns, keyColumns, generatedColumn));
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot read the definition of " + tableName, e);
		}
	}
}
