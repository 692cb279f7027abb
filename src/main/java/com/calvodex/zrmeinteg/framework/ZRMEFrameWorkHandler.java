/*
 * The operations that the analytics integration needs from its host: tables to ignore, module
 * column lookups, localized text, database access and transactions, and the current portal's id
 * and files. getZRMEFrameWorkIMPL always returns the help desk's shared handler.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.util.HashSet;

import javax.transaction.UserTransaction;

import org.json.JSONObject;

/**
 * What the analytics integration needs from the product it runs in.
 */
public interface ZRMEFrameWorkHandler {

	static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() {
		return ServiceDeskFrameWorkHandler.getInstance();
	}

	/**
	 * Lower-case names of the tables whose changes are never recorded.
	 */
	HashSet getIgnoreTableList();

	/**
	 * tableName, columnName and columnAlias of the module column named by the value.
	 */
	JSONObject getColumnDetails(Object value) throws Exception;

	/**
	 * Gives the base-table column through which the column with the given alias is reached, or
	 * null when no module on that base table has the alias.
	 */
	String getColumnName(String alias, String tableName) throws Exception;

	String getResourceBuldleString(String key) throws Exception;

	String getSelectQuery(SelectQuery query) throws Exception;

	Connection getDBConnection() throws Exception;

	DataObject constructDataObject() throws Exception;

	DataObject addDataObject(DataObject dataObject) throws Exception;

	DataObject getDataObject(SelectQuery query) throws Exception;

	void deleteData(Criteria criteria) throws Exception;

	/**
	 * The helpdesk id that portal-specific lookups such as getESMDir depend on.
	 */
	Long getCurrentHelpdeskID();

	/**
	 * The file under dir, taken from dir/(current portal id) when the portal has its own copy.
	 */
	String getESMDir(String dir, String file);

	String getRootDir();

	/**
	 * Gives the helpdesk to the host's multi-helpdesk context for the running thread.
	 */
	void loadMDHDetails(Long helpdeskId) throws Exception;

	UserTransaction getDBUserTransaction() throws Exception;
}
