/*
 * Reads the analytics integration's modules from the ZRModules table: the whole name-to-id map, or
 * the enabled flag of a single module. The instance is created lazily, but both reads are static
 * and query the table on every call, so the next call sees a change to ZRModules.
 */
package com.calvodex.zrmeinteg.modeler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The modules of the analytics integration, kept in the ZRModules table.
 */
public class DataModeler {

	private static DataModeler modeler = null;

	public static DataModeler getInstance() {
		if (modeler == null) {
			modeler = new DataModeler();
		}
		return modeler;
	}

	/**
	 * Module name to module id.
	 */
	public static HashMap getIntegModules() throws Exception {
		HashMap modules = new HashMap();
		// No criteria is passed, so every row read goes into the map; if a name repeats, the later
		// row's id replaces the earlier one.
		for (Iterator<?> rows = DataAccessUtil.getInstance().get("ZRModules", null).getRows("ZRModules"); rows.hasNext();) {
			Row row = (Row) rows.next();
			modules.put(row.get("MODULENAME"), row.getLong("MODULEID"));
		}
		return modules;
	}

	public static boolean isModuleEnabled(String moduleName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ZRModules", "MODULENAME"), moduleName, QueryConstants.EQUAL);
		// Boolean.TRUE.equals makes a missing module, a null flag or a non-Boolean value read as
		// disabled.
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("ZRModules", criteria, "ISENABLED"));
	}
}
