// Stand-in for the outside query framework: a column of a table (or its alias); "*" means all columns.
package com.adventnet.ds.query;

public class Column {

	private final String tableAlias;
	private final String columnName;
	private String columnAlias;

	public Column(String table, String name) {
		this.tableAlias = table;
		this.columnName = name;
	}

	public static Column getColumn(String table, String name) {
		return new Column(table, name);
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String alias) {
		this.columnAlias = alias;
	}
}
