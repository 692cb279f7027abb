/*
 * Reaches user languages, translation bundles and language rows. get, add and constructDataObject
 * pass straight to DataAccessUtil. getLocale turns SDUser.LANGUAGE into a Locale, which
 * ServiceDeskUtil hands to SDResourceBundle, whose constructor loads the texts through
 * getResourceBundle from the properties files on disk.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.i18n.I18NResource;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

public class ResourcesUtil {

	private static ResourcesUtil util = null;

	public static ResourcesUtil getInstance() {
		if (util == null) {
			util = new ResourcesUtil();
		}
		return util;
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception {
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}

	public DataObject add(DataObject dataObject) throws Exception {
		return DataAccessUtil.getInstance().add(dataObject);
	}

	public DataObject constructDataObject() {
		return DataAccessUtil.getInstance().constructDataObject();
	}

	/**
	 * The user's language (SDUser.LANGUAGE such as fr_FR), English when none is set.
	 */
	public Locale getLocale(Long userId) throws Exception {
		String language = (String) get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL)).getFirstValue("SDUser", "LANGUAGE");
		// A value without an underscore, such as "fr", or no value at all, gives Locale.US rather
		// than a language-only locale.
		if (language == null || !language.contains("_")) {
			return Locale.US;
		}
		// Only the first two parts are used: "fr_FR" gives language fr and country FR.
		return new Locale(language.split("_")[0], language.split("_")[1]);
	}

	/**
	 * Reads the properties files of the server's i18n folder afresh; the portal's custom variant
	 * falls back to the common custom texts, then to the product language, then to English.
	 */
	public ResourceBundle getResourceBundle(Locale locale) throws Exception {
		Locale customLocale = I18NUtil.getInstance().getCustomLocale(locale, I18NUtil.getNullSafePortalId());
		// The null parent keeps bundles on the application classpath out of the lookup, so only
		// files in getPropsDir are found.
		URLClassLoader loader = new URLClassLoader(new URL[] { new File(I18NResource.APP_RES.getPropsDir()).toURI().toURL() }, null);
		// The no-fallback control stops the lookup from trying the JVM default locale. The chain
		// ends at the base ApplicationResources.properties, which I18NResource writes for en_US of
		// portal 0.
		return ResourceBundle.getBundle("ApplicationResources", customLocale, loader, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}

	/**
	 * Selects every column of LanguageDetails with no criteria; any filter or ordering is left to
	 * the caller.
	 */
	public SelectQuery getLanguageDetailsQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("LanguageDetails"));
		query.addSelectColumn(Column.getColumn("LanguageDetails", "*"));
		return query;
	}
}
