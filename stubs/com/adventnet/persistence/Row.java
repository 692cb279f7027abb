// Stand-in for the outside persistence framework: one row of a table, new or read from the database.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Row {

	/**
	 * Stands for a key that the database generates; DataAccess.add replaces it with the real
	 * value in every row of the DataObject that holds it.
	 */
	public static final class GeneratedKey {
		@Override
		public String toString() {
			return "<generated>";
		}
	}

	private final String tableName;
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Object> originalValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private boolean fromDatabase;

	public Row(String tableName) {
		this.tableName = tableName;
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
		if (definition != null && definition.getGeneratedColumn() != null) {
			values.put(definition.getGeneratedColumn(), new GeneratedKey());
		}
	}

	/**
	 * A row as read from the database.
	 */
	Row(String tableName, Map<String, Object> storedValues) {
		this.tableName = tableName;
		values.putAll(storedValues);
		markStored();
	}

	public void set(String column, Object value) {
		values.put(column, value);
	}

	public Object get(String column) {
		return values.get(column);
	}

	public Long getLong(String column) {
		Object value = get(column);
		return value instanceof Number ? ((Number) value).longValue() : value == null ? null : Long.valueOf(value.toString());
	}

	public Object getOriginalValue(String column) {
		return originalValues.get(column);
	}

	@SuppressWarnings("rawtypes")
	public List getPKColumns() {
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
		return definition == null ? new ArrayList<>() : definition.getPrimaryKey().getColumnList();
	}

	public String getTableName() {
		return tableName;
	}

	public String getOriginalTableName() {
		return tableName;
	}

	Map<String, Object> getValues() {
		return values;
	}

	boolean isFromDatabase() {
		return fromDatabase;
	}

	/**
	 * Marks the current values as the values stored in the database.
	 */
	void markStored() {
		fromDatabase = true;
		originalValues.clear();
		originalValues.putAll(values);
	}

	@Override
	public String toString() {
		return tableName + values;
	}
}
