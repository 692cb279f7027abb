// Stand-in for the outside query builder: the module definitions of the classpath resource aqb-modules.xml.
package com.calvodex.framework.sqlbuilder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AQBManager {

	private static AQBManager manager = null;
	private final Map<String, ModuleDetails> modules = new HashMap<>();

	public static AQBManager getInstance() throws Exception {
		if (manager == null) {
			manager = new AQBManager();
		}
		return manager;
	}

	/**
	 * The first table of a module is its base table; the others are joined to it.
	 */
	private AQBManager() throws Exception {
		try (InputStream in = AQBManager.class.getResourceAsStream("/aqb-modules.xml")) {
			NodeList moduleNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("module");
			for (int m = 0; m < moduleNodes.getLength(); m++) {
				Element moduleNode = (Element) moduleNodes.item(m);
				ModuleDetails module = new ModuleDetails();
				NodeList tableNodes = moduleNode.getElementsByTagName("table");
				for (int t = 0; t < tableNodes.getLength(); t++) {
					Element tableNode = (Element) tableNodes.item(t);
					TableDetails table = new TableDetails(tableNode);
					if (t == 0) {
						module.baseTable = table.tableName;
					}
					module.tableDetails.put(tableNode.hasAttribute("alias") ? tableNode.getAttribute("alias") : table.tableName, table);
				}
				modules.put(moduleNode.getAttribute("name"), module);
			}
		}
	}

	/**
	 * Null when the module is not defined.
	 */
	public ModuleDetails getModuleDetails(String moduleName) {
		return modules.get(moduleName);
	}

	public boolean isValidTableList(ModuleDetails module, String tableName) {
		return !getTableNameAliasName(module, tableName).isEmpty();
	}

	/**
	 * True when a row of the table in the DataObject changed a column that the module uses.
	 */
	public boolean isValidColumn(ModuleDetails module, String tableName, DataObject dataObject) {
		for (String alias : getTableNameAliasName(module, tableName)) {
			for (ColumnDetails column : module.tableDetails.get(alias).columns.values()) {
				for (Iterator<?> rows = dataObject.getRows(tableName); rows.hasNext();) {
					Row row = (Row) rows.next();
					if (!Objects.equals(row.getOriginalValue(column.name), row.get(column.name))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The aliases under which the module joins the table.
	 */
	public List<String> getTableNameAliasName(ModuleDetails module, String tableName) {
		List<String> aliases = new ArrayList<>();
		module.tableDetails.forEach((alias, table) -> {
			if (table.tableName.equalsIgnoreCase(tableName)) {
				aliases.add(alias);
			}
		});
		return aliases;
	}

	/**
	 * Column name to column alias of the table that the module joins under the alias.
	 */
	public HashMap<String, String> getColumnList(ModuleDetails module, String tableAlias) {
		HashMap<String, String> columns = new LinkedHashMap<>();
		module.tableDetails.get(tableAlias).columns.forEach((alias, column) -> columns.put(column.name, alias));
		return columns;
	}
}
