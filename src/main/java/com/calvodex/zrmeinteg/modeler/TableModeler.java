/*
 * Gives the integration modules keyed by id instead of by name, by inverting DataModeler's map on
 * every call.
 */
package com.calvodex.zrmeinteg.modeler;

import java.util.HashMap;

/**
 * The analytics modules by id.
 */
public class TableModeler {

	private static TableModeler modeler = null;

	public static TableModeler getInstance() {
		if (modeler == null) {
			modeler = new TableModeler();
		}
		return modeler;
	}

	/**
	 * Module id to module name.
	 */
	public HashMap getZRIntegModulesKeyWithModuleID() throws Exception {
		HashMap modules = new HashMap();
		// If two names shared one id, the name seen later would replace the earlier one.
		DataModeler.getIntegModules().forEach((name, id) -> modules.put(id, name));
		return modules;
	}
}
