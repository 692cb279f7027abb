// Stand-in for the outside query builder: the query of a module, its tables joined and the asked columns selected under their aliases.
package com.calvodex.framework.sqlbuilder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryGenerator {

	private final ModuleDetails module;
	private final List<String> fields = new ArrayList<>();

	public QueryGenerator(String moduleName) throws Exception {
		module = AQBManager.getInstance().getModuleDetails(moduleName);
	}

	public void addFields(String[] aliases) {
		fields.addAll(Arrays.asList(aliases));
	}

	public SelectQuery getSelectQuery() {
		SelectQuery query = new SelectQueryImpl(new Table(module.baseTable));
		module.tableDetails.forEach((alias, table) -> {
			if (table.joinColumns != null) {
				query.addJoin(new Join(new Table(module.baseTable), new Table(table.tableName, alias), new String[] { table.joinColumns[0] },
						new String[] { table.joinColumns[1] }, Join.LEFT_JOIN));
			}
			for (String field : fields) {
				if (table.columns.containsKey(field)) {
					Column column = new Column(alias, table.columns.get(field).name);
					column.setColumnAlias(field);
					query.addSelectColumn(column);
				}
			}
		});
		return query;
	}
}
