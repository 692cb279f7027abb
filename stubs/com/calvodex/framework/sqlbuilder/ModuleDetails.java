// Stand-in for the outside query builder: a module, its base table and its tables by alias.
package com.calvodex.framework.sqlbuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleDetails {

	public String baseTable;
	public Map<String, TableDetails> tableDetails = new LinkedHashMap<>();
}
