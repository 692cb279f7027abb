// Stand-in for the outside persistence framework: the columns, primary key and generated key of a table.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class TableDefinition {

	private final List<String> columnNames;
	private final PrimaryKeyDefinition primaryKey;
	private final String generatedColumn;

	public TableDefinition(List<String> columnNames, List<String> keyColumns, String generatedColumn) {
		this.columnNames = columnNames;
		this.primaryKey = new PrimaryKeyDefinition(keyColumns);
		this.generatedColumn = generatedColumn;
	}

	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	/**
	 * The column whose value the database generates (an identity column), or null.
	 */
	public String getGeneratedColumn() {
		return generatedColumn;
	}
}
