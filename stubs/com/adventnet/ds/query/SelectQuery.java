// Stand-in for the outside query framework: a select query built from query objects.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

	void addSelectColumn(Column column);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	void setRange(Range range);

	List<Column> getSelectColumns();

	List<Table> getTableList();

	/**
	 * Gives the SQL text; values go into params as JDBC parameters, or are written in as
	 * escaped literals when params is null.
	 */
	String toSQL(List<Column> selectColumns, List<Object> params);
}
