// Stand-in for the outside query framework: a join of a query; type 1 is a LEFT JOIN, 2 an INNER JOIN.
package com.adventnet.ds.query;

public class Join {

	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final Table baseTable;
	private final Table referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final int joinType;

	public Join(String baseTable, String refTable, String[] baseCols, String[] refCols, int type) {
		this(new Table(baseTable), new Table(refTable), baseCols, refCols, type);
	}

	public Join(Table baseTable, Table refTable, String[] baseCols, String[] refCols, int type) {
		this.baseTable = baseTable;
		this.referencedTable = refTable;
		this.baseColumns = baseCols;
		this.referencedColumns = refCols;
		this.joinType = type;
	}

	public Table getBaseTable() {
		return baseTable;
	}

	public Table getReferencedTable() {
		return referencedTable;
	}

	String toSQL() {
		StringBuilder sql = new StringBuilder(joinType == INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ");
		sql.append(SelectQueryImpl.tableSQL(referencedTable)).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++) {
			sql.append(i > 0 ? " AND " : "").append(baseTable.getTableAlias()).append('.').append(baseColumns[i])
					.append('=').append(referencedTable.getTableAlias()).append('.').append(referencedColumns[i]);
		}
		return sql.toString();
	}
}
