// Stand-in for the outside persistence framework: the rows of one or more tables, by table name.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DataObject {

	private final Map<String, List<Row>> tables = new LinkedHashMap<>();
	private final Set<Row> updatedRows = Collections.newSetFromMap(new IdentityHashMap<>());

	private List<Row> rows(String tableName) {
		List<Row> rows = tables.get(tableName.toUpperCase(Locale.ROOT));
		return rows == null ? Collections.emptyList() : rows;
	}

	public boolean containsTable(String tableName) {
		return !rows(tableName).isEmpty();
	}

	public Row getFirstRow(String tableName) {
		return getRow(tableName);
	}

	public Object getFirstValue(String tableName, String column) {
		Row row = getRow(tableName);
		return row == null ? null : row.get(column);
	}

	public Row getRow(String tableName) {
		List<Row> rows = rows(tableName);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Row getRow(String tableName, Criteria criteria) {
		Iterator<Row> rows = getRows(tableName, criteria);
		return rows.hasNext() ? rows.next() : null;
	}

	@SuppressWarnings("rawtypes")
	public Iterator getRows(String tableName) {
		return new ArrayList<>(rows(tableName)).iterator();
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria) {
		return rows(tableName).stream().filter(criteria::matches).collect(Collectors.toList()).iterator();
	}

	public Object getValue(String tableName, String column, Criteria criteria) {
		Row row = getRow(tableName, criteria);
		return row == null ? null : row.get(column);
	}

	public int size(String tableName) {
		return rows(tableName).size();
	}

	public boolean isEmpty() {
		return tables.values().stream().allMatch(List::isEmpty);
	}

	public void addRow(Row row) {
		tables.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), name -> new ArrayList<>()).add(row);
	}

	public void updateRow(Row row) {
		if (!rows(row.getTableName()).contains(row)) {
			addRow(row);
		}
		updatedRows.add(row);
	}

	public List<String> getTableNames() {
		return tables.values().stream().filter(rows -> !rows.isEmpty()).map(rows -> rows.get(0).getTableName()).collect(Collectors.toList());
	}

	List<Row> getAllRows() {
		return tables.values().stream().flatMap(List::stream).collect(Collectors.toList());
	}

	/**
	 * Hands over the rows marked by updateRow and clears the marks.
	 */
	List<Row> takeUpdatedRows() {
		List<Row> rows = new ArrayList<>(updatedRows);
		updatedRows.clear();
		return rows;
	}

	@Override
	public String toString() {
		return "DataObject" + tables.values();
	}
}
