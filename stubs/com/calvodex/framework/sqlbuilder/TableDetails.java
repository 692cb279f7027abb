// Stand-in for the outside query builder: a table of a module and its columns by alias.
package com.calvodex.framework.sqlbuilder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TableDetails {

	public String tableName;
	/**
	 * The base table's column and this table's column of the join; null for the base table.
	 */
	public String[] joinColumns;
	/**
	 * pkColumn: alias of the key column; parentModule: the module of a multi-select table.
	 */
	public Map otherDetails = new HashMap();
	public boolean isMultiSelectTable;
	public String createdTime;
	public Map<String, ColumnDetails> columns = new LinkedHashMap<>();

	TableDetails(Element table) {
		tableName = table.getAttribute("name");
		if (table.hasAttribute("join")) {
			String[] join = table.getAttribute("join").split("=");
			joinColumns = new String[] { join[0], join[join.length - 1] };
		}
		for (String key : new String[] { "pkColumn", "parentModule" }) {
			if (table.hasAttribute(key)) {
				otherDetails.put(key, table.getAttribute(key));
			}
		}
		isMultiSelectTable = Boolean.parseBoolean(table.getAttribute("multiSelect"));
		createdTime = table.hasAttribute("createdTime") ? table.getAttribute("createdTime") : null;
		NodeList columnNodes = table.getElementsByTagName("column");
		for (int i = 0; i < columnNodes.getLength(); i++) {
			Element column = (Element) columnNodes.item(i);
			columns.put(column.getAttribute("alias"), new ColumnDetails(column.getAttribute("name")));
		}
	}
}
