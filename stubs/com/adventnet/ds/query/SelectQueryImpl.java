// Stand-in for the outside query framework: builds the SQL of a select query.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	private final Table baseTable;
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private Range range;

	public SelectQueryImpl(Table baseTable) {
		this.baseTable = baseTable;
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public List<Column> getSelectColumns() {
		return selectColumns;
	}

	public List<Table> getTableList() {
		List<Table> tables = new ArrayList<>();
		tables.add(baseTable);
		for (Join join : joins) {
			tables.add(join.getReferencedTable());
		}
		return tables;
	}

	public String toSQL(List<Column> columns, List<Object> params) {
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			Column column = columns.get(i);
			sql.append(i > 0 ? ", " : "").append(column.getTableAlias()).append('.').append(column.getColumnName());
			if (column.getColumnAlias() != null) {
				sql.append(" AS \"").append(column.getColumnAlias().replace("\"", "\"\"")).append('"');
			}
		}
		sql.append(" FROM ").append(tableSQL(baseTable));
		for (Join join : joins) {
			sql.append(join.toSQL());
		}
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		for (int i = 0; i < sortColumns.size(); i++) {
			sql.append(i > 0 ? ", " : " ORDER BY ").append(sortColumns.get(i).toSQL());
		}
		if (range != null) {
			sql.append(range.toSQL());
		}
		return sql.toString();
	}

	static String tableSQL(Table table) {
		return table.getTableName().equals(table.getTableAlias()) ? table.getTableName() : table.getTableName() + " " + table.getTableAlias();
	}
}
