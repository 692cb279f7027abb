// Stand-in for the outside query framework: a sort column of a query.
package com.adventnet.ds.query;

public class SortColumn {

	private final Column column;
	private final boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String table, String column, boolean ascending) {
		this(new Column(table, column), ascending);
	}

	String toSQL() {
		return column.getTableAlias() + "." + column.getColumnName() + (ascending ? " ASC" : " DESC");
	}
}
