/*
 * Implements the host hooks that the analytics integration calls through ZRMEFrameWorkHandler,
 * mostly by passing each call straight to the help desk's data access, resource and multi-helpdesk
 * utilities. The two column lookups walk the report-builder details of every module listed in
 * ZRModules, so each call reads ZRModules and the module details again. Portal-specific file
 * lookup uses the helpdesk id that MDHThreadLocal gives for the running thread.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.modeler.DataModeler;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import org.json.JSONObject;

/**
 * The help desk's side of the analytics integration.
 */
public class ServiceDeskFrameWorkHandler implements ZRMEFrameWorkHandler {

	private static ServiceDeskFrameWorkHandler handler = null;

	public static ServiceDeskFrameWorkHandler getInstance() {
		if (handler == null) {
			handler = new ServiceDeskFrameWorkHandler();
		}
		return handler;
	}

	public HashSet getIgnoreTableList() {
		// The names are lower case, so callers must compare table names in lower case; a new set
		// is built on every call, so changing it affects no other caller.
		return new HashSet<>(Arrays.asList("pendinguploadrecords", "pendingstaticdatarecords", "zrmodules", "zrconfiguration"));
	}

	/**
	 * Names in ZRModules for which the report builder has no module details are skipped, so they
	 * add no columns to the lookups.
	 */
	private static List<ModuleDetails> getModules() throws Exception {
		List<ModuleDetails> modules = new ArrayList<>();
		for (Object name : DataModeler.getIntegModules().keySet()) {
			ModuleDetails module = AQBManager.getInstance().getModuleDetails((String) name);
			if (module != null) {
				modules.add(module);
			}
		}
		return modules;
	}

	/**
	 * The first module column whose name is the value; null when none.
	 */
	public JSONObject getColumnDetails(Object value) throws Exception {
		// Modules, tables and columns are searched in the iteration order of their lists and maps,
		// and the first column with a matching name wins.
		for (ModuleDetails module : getModules()) {
			for (TableDetails table : module.tableDetails.values()) {
				for (Map.Entry<String, ColumnDetails> column : table.columns.entrySet()) {
					// String.valueOf turns a null value into "null", and case is ignored, so
					// "status" matches a column named STATUS.
					if (column.getValue().name.equalsIgnoreCase(String.valueOf(value))) {
						return new JSONObject().put("tableName", table.tableName).put("columnName", column.getValue().name).put("columnAlias", column.getKey());
					}
				}
			}
		}
		return null;
	}

	/**
	 * The column of the module base table that holds the alias, or that joins the table holding it.
	 */
	public String getColumnName(String alias, String tableName) throws Exception {
		for (ModuleDetails module : getModules()) {
			// Only modules whose base table is tableName, ignoring case, are searched.
			if (module.baseTable.equalsIgnoreCase(tableName)) {
				for (TableDetails table : module.tableDetails.values()) {
					ColumnDetails column = table.columns.get(alias);
					if (column != null) {
						// When the table holding the alias has join columns, the first of them
						// stands for the whole join and any further join columns are not returned.
						return table.joinColumns == null ? column.name : table.joinColumns[0];
					}
				}
			}
		}
		return null;
	}

	public String getResourceBuldleString(String key) throws Exception {
		// The text comes from the resource bundle of the current user's locale, so one key can
		// give different text for different users.
		return new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).getString(key);
	}

	public String getSelectQuery(SelectQuery query) {
		return DataAccess.getSQL(query);
	}

	public Connection getDBConnection() throws Exception {
		return DataAccess.getConnection();
	}

	public DataObject constructDataObject() {
		return DataAccessUtil.getInstance().constructDataObject();
	}

	public DataObject addDataObject(DataObject dataObject) throws Exception {
		return DataAccessUtil.getInstance().add(dataObject);
	}

	public DataObject getDataObject(SelectQuery query) throws Exception {
		return DataAccessUtil.getInstance().get(query);
	}

	public void deleteData(Criteria criteria) throws Exception {
		DataAccessUtil.getInstance().delete(criteria);
	}

	public Long getCurrentHelpdeskID() {
		return MDHThreadLocal.getHelpdesk();
	}

	public String getESMDir(String dir, String file) {
		// With dir "/data", helpdesk id 5 and file "/sdp/x.xml", the portal copy is
		// "/data/5/sdp/x.xml"; when that file does not exist, "/data/sdp/x.xml" is returned. file
		// must begin with a separator for either path to be valid.
		File portalCopy = new File(dir + File.separator + getCurrentHelpdeskID() + file);
		return portalCopy.exists() ? portalCopy.getPath() : dir + file;
	}

	public String getRootDir() {
		return SDDataManager.getInstance().getRootDir();
	}

	public void loadMDHDetails(Long helpdeskId) {
		MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
	}

	public UserTransaction getDBUserTransaction() {
		return DataAccess.getUserTransaction();
	}
}
