/*
 * Helpers for the current user and the product settings. The current user is the id held in
 * MDHThreadLocal for this thread, which loadTechCredentials sets after checking the login. Most
 * lookups go through getValue, which reads one column of the first row matching a key. Settings
 * come from a GlobalConfig data object kept in CacheUtil and read through GlobalConfigUtil. The
 * edition is told apart by the product.name system property.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

/**
 * The current user, the users' details and the product settings.
 */
public class ServiceDeskUtil {

	/**
	 * Set when the web application has started.
	 */
	public static boolean iS_SERVICE_STARTED = false;

	private static ServiceDeskUtil util = null;

	public static ServiceDeskUtil getInstance() {
		if (util == null) {
			util = new ServiceDeskUtil();
		}
		return util;
	}

	/**
	 * Reads all rows whose keyColumn equals key and returns the column of the first one. With
	 * duplicate keys, for example two SDUser rows with one EMAILID, the result depends on row
	 * order.
	 */
	private static Object getValue(String tableName, String column, String keyColumn, Object key) throws Exception {
		return DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, keyColumn), key, QueryConstants.EQUAL)).getFirstValue(tableName, column);
	}

	/**
	 * Null when no user was set on this thread, for example before loadTechCredentials or after
	 * MDHThreadLocal.remove.
	 */
	public Long getUserId() {
		return MDHThreadLocal.getUserId();
	}

	public Long getLoginId() throws Exception {
		// Uses the thread's user, so with none set the lookup runs with a null key.
		return (Long) getValue("AaaLogin", "LOGIN_ID", "USER_ID", getUserId());
	}

	public String getLoginName() throws Exception {
		return getLoginNameFor(getUserId());
	}

	public String getLoginNameFor(Long userId) throws Exception {
		return (String) getValue("AaaLogin", "NAME", "USER_ID", userId);
	}

	public String getUserEMailID(Long userId) throws Exception {
		return (String) getValue("SDUser", "EMAILID", "USERID", userId);
	}

	public Long getUserIdForMail(String mailId) throws Exception {
		return (Long) getValue("SDUser", "USERID", "EMAILID", mailId);
	}

	public String getUserType(Long userId) throws Exception {
		return (String) getValue("SDUser", "USERTYPE", "USERID", userId);
	}

	/**
	 * True when the current user has a UserRoles row with that ROLENAME. Checked exceptions are
	 * wrapped in IllegalStateException, so callers such as MDHSettings.isOrganizationAdmin need no
	 * throws clause.
	 */
	public boolean isUserContainsRole(String roleName) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("UserRoles", "USERID"), getUserId(), QueryConstants.EQUAL);
			return DataAccessUtil.getInstance().get("UserRoles", criteria.and(Column.getColumn("UserRoles", "ROLENAME"), roleName, QueryConstants.EQUAL)).containsTable("UserRoles");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Makes the user the current user of the thread; the login must be that user's.
	 */
	public void loadTechCredentials(Long userId, String loginName) throws Exception {
		// The thread's user changes only after a matching AaaLogin row is found. On a mismatch the
		// method throws and the previous user stays in place.
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
		if (!DataAccessUtil.getInstance().get("AaaLogin", criteria.and(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)).containsTable("AaaLogin")) {
			throw new Exception("The login " + loginName + " does not belong to the user " + userId);
		}
		MDHThreadLocal.setUserId(userId);
	}

	/**
	 * On a cache miss it reads the whole GlobalConfig table and stores it under GLOBAL_CONFIG_DO.
	 * The list passed names GlobalConfig as the table the entry comes from.
	 */
	public DataObject getGlobalConfigCache() throws Exception {
		DataObject globalConfig = (DataObject) CacheUtil.getFromCache("GLOBAL_CONFIG_DO");
		if (globalConfig == null) {
			globalConfig = DataAccessUtil.getInstance().get("GlobalConfig", null);
			CacheUtil.addToCache("GLOBAL_CONFIG_DO", globalConfig, Collections.singletonList("GlobalConfig"));
		}
		return globalConfig;
	}

	public boolean isLocalAuthenticationEnabled() throws Exception {
		// With no row, local sign-in counts as on; any stored value other than "true" (case
		// ignored) turns it off.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("LOCAL_AUTHENTICATION", "Authentication", "true"));
	}

	public boolean isRemoteServer() throws Exception {
		// False when the row is missing or holds anything but "true" (case ignored).
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOTE_SERVER", "ServerSettings", "false"));
	}

	public String getCompanyLogo(String mode) {
		// The path is joined by plain concatenation, so it relies on getRootDir ending with a
		// separator, as I18NResource.getPropsDir does too.
		return SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "images" + File.separator + "logo.png";
	}

	/**
	 * The texts in the current user's language, else in the request's.
	 */
	public SDResourceBundle getResourceBundleObject(HttpServletRequest request) throws Exception {
		// When the thread has a user, the stored SDUser.LANGUAGE wins over the request's
		// Accept-Language locale.
		return new SDResourceBundle(getUserId() != null ? ResourcesUtil.getInstance().getLocale(getUserId()) : request.getLocale());
	}

	public String getProductName() {
		// This value drives the edition checks below. The built-in default name satisfies none of
		// them.
		return System.getProperty("product.name", "AdventNet CalvoDex ServiceDesk Plus");
	}

	public static boolean isMSPLicense() {
		// A suffix test: a name ending in "- MSP" counts, one with that text elsewhere does not.
		return getInstance().getProductName().endsWith("- MSP");
	}

	public static boolean isSCPLicense() {
		return getInstance().getProductName().contains("SupportCenter");
	}

	public boolean isAssetBuild() {
		return getProductName().contains("AssetExplorer");
	}

	/**
	 * Appends one SystemLog row stamped with the current time in epoch milliseconds. The user id
	 * is not taken from the thread, so the caller must pass it.
	 */
	public void populateSystemLog(String module, String category, String message, String title, int severity, int logType, Long userId) throws Exception {
		Row row = new Row("SystemLog");
		row.set("MODULE", module);
		row.set("CATEGORY", category);
		row.set("MESSAGE", message);
		row.set("TITLE", title);
		row.set("SEVERITY", severity);
		row.set("LOGTYPE", logType);
		row.set("USERID", userId);
		row.set("LOGTIME", System.currentTimeMillis());
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}
}
