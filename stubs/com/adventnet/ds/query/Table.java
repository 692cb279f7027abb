// Stand-in for the outside query framework: a table of a query, with an optional alias.
package com.adventnet.ds.query;

public class Table {

	private final String tableName;
	private final String tableAlias;

	public Table(String name) {
		this(name, name);
	}

	public Table(String name, String alias) {
		this.tableName = name;
		this.tableAlias = alias == null ? name : alias;
	}

	public static Table getTable(String name) {
		return new Table(name);
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}
}
