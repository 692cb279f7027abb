package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.i18n.I18NResource;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class I18NUtil
{
    private static Logger logger = Logger.getLogger(I18NUtil.class.getName());
    private I18NUtil()
    {
    }
    
    private static I18NUtil util = null;

    public static I18NUtil getInstance()
    {
        if (util == null)
        {
            util = new I18NUtil();
        }
        return util;
    }
    
    public static Long getNullSafePortalId() {
    	// Portal 0 selects the product-level files in getProperties when no helpdesk is set on the
    	// thread.
    	return MDHThreadLocal.getHelpdesk() == null ? 0L : MDHThreadLocal.getHelpdesk();
    }
    
    /**
     * Creates the custom scripts file if it does not exist yet.
     */
    public void addCustomScriptsFile() {
        String sep = File.separator;
        String customScriptPath = SDDataManager.getInstance().getRootDir() + sep + "custom" + sep + "scripts" + sep + "CustomScripts" + ".js";
        try {
            File customScriptFile = new File(customScriptPath);
            // An existing file is left unchanged; write errors are printed, not thrown.
            if(!customScriptFile.exists()) {
                FileWriter writer = new FileWriter(customScriptPath);
                logger.log(Level.INFO,"File created : " + customScriptPath);
                writer.write("/* File Used for Custom JavaScripts*/");
                writer.close();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

	/**
	 * Modifies the input prop with the input key after cleaning the HTML of the
	 * value. The ResourceBundle cache is then cleared.
	 * 
	 * @param key
	 *            the key to be modified.
	 * @param value
	 *            the value to be modified.
	 * @param language
	 *            the language of the prop file
	 * @param portalId
	 *            the portal whose custom props are modified.
	 * @return string after cleaning the HTML.
	 * @throws Exception
	 *             throws exception for properties file read/writes or an empty cleaned value.
	 */
    public String modifyI18nProp(String key, String value, String language, Long portalId) throws Exception {
        value = StringUtil.getInstance().getCleanHTML(value);
        // Rejects input that HTML cleaning reduces to blank before any file is read or written.
        if (value != null && value.trim().isEmpty()) {
            throw new Exception("Operation failed. The input after processing is empty.");
        }
        Properties customProps = getCustomProps(language, portalId);
        // Null when the key was not customised yet; the log then shows "null" as the old value.
        String oldValue = customProps.getProperty(key);
        customProps.setProperty(key, value);
        writeCustomPropsToFiles(customProps, language, portalId);
        // Clears cached bundles so later lookups reread the rewritten files.
        ResourceBundle.clearCache();
        populateSystemLog(String.format("Translations Updated for %s from %s to %s.", key, oldValue, value));
        return value;
    }

	/**
	 * Resets the portal prop with the key to the ESM level prop value. Deletes the 
	 * input key from the custom prop and reload all props to fetch the latest 
	 * ESM value.
	 * 
	 * @param key
	 *            the key to be reset.
	 * @param language
	 *            the language of the prop file
	 * @param portalId
	 *            the portal whose custom props are reset.
	 * @return string after reloading all the props.
	 * @throws Exception
	 *             throws exception for properties file read/writes.
	 */
    public String resetI18nProp(String key, String language, Long portalId) throws Exception {
        Properties customProps = getProperties(language, portalId);
        String oldValue = customProps.getProperty(key);
        customProps.remove(key);
        writeCustomPropsToFiles(customProps, language, portalId);
        ResourceBundle.clearCache();
        // Read after the custom key is removed and the cache cleared, so the returned value is the
        // fallback: the common level for portals above 0, the product level otherwise.
        String resetValue=getLanguageProps(language, portalId > 0).getProperty(key);
        populateSystemLog(String.format("Translations reset for %s from %s to %s.", key, oldValue, resetValue));
        return resetValue;
    }

	/**
	 * Replace the input props with with the searchfor string occurence.
	 * 
	 * @param searchFor
	 *            the string to be searhed in the props.
	 * @param replaceWith
	 *            the string to be replaced with for the occurenece.
	 * @param modKeys
	 *            the keys in which the replace need to be made.
	 * @param language
	 *            the language of the prop file
	 * @param portalId
	 *            the portal whose custom props are modified.
	 * @return the cleaned replacement string.
	 * @throws Exception
	 *             throws exception for properties file read/writes.
	 */
	public String replaceI18nProps(String searchFor, String replaceWith, String[] modKeys, String language,
			Long portalId) throws Exception {
		replaceWith = StringUtil.getInstance().getCleanHTML(replaceWith);
		Properties customProps = getCustomProps(language, portalId);
        Properties languageProps = getLanguageProps(language,  portalId > 0);
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
		for (String key : modKeys) {
			String customValue = customProps.getProperty(key);
			// Keys with no custom value start from the product or common translation, so the
			// replacement becomes a new custom entry; a key that neither holds starts from the
			// text users saw.
			customValue = customValue == null ? languageProps.getProperty(key) : customValue;
			// The language must be in "xx_YY" form; the old value is read from the resource
			// bundle, so it reflects what users saw before this change.
			String oldValue = ResourcesUtil.getInstance().getResourceBundle(new Locale(language.split("_")[0], language.split("_")[1])).getString(key);
			// searchFor and replaceWith are plain text.
			String newValue = (customValue != null ? customValue : oldValue).replace(searchFor, replaceWith);
			fieldDiffArrayList.add(new FieldDiff(language.toLowerCase(), oldValue, newValue));
			customProps.setProperty(key, newValue);
		}
		// All keys are changed in memory first and written once, so an exception inside the loop
		// leaves the files untouched.
		writeCustomPropsToFiles(customProps, language, portalId);
		HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "translation", 1L,
				null);
		AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
		ResourceBundle.clearCache();
		populateSystemLog(
				String.format("Translations replaced for the keys %s from %s to %s.", Arrays.toString(modKeys), searchFor, replaceWith));
		return replaceWith;
	}

	/**
	 * Retrieves the english props from files ApplicationResources.properties.
	 * 
	 * @return Props containing all english translations.
	 */
    public Properties getEnglishProps() {
        return getProperties("", 0L);
    }

	/**
	 * Retrieves the translated props from files, optionally merged with the
	 * esm level props.
	 * 
	 * @param language the language of the prop file
	 * @param mergeEsmProps whether the esm level props override the language props
	 * @return Props with all its key-value translation/english.
	 */
    public Properties getLanguageProps(String language, boolean mergeEsmProps) {
        Properties languageProps = getProperties(language, 0L);
        // Portal 0 is the product translation and -1 the common (ESM) level; the common entries
        // are added last so they override product values.
        if(mergeEsmProps) languageProps.putAll(getProperties(language, -1L));
        return languageProps;
    }

	/**
	 * Retrieves the custom props from files.
	 * 
	 * @param language the language of the prop file
	 * @return Props with all its key-value custom translation. 
	 */
    public Properties getCustomProps(String language, Long portalId) {
        return getProperties(language, portalId);
    }

	/**
	 * Returns the number of custom translations.
	 * 
	 * @param language the language of the prop file
	 * @param portalId the portal whose custom props are counted
	 * @return count of modified translations' keys
	 */
    public int getMyModifCount(String language, Long portalId) {
        // Zero when the portal has no custom file.
        return getCustomProps(language, portalId).size();
    }

	private void populateSystemLog(String message) {
		ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Translations", message, "", 2, 2);
	}
	
	public void writeCustomPropsToFiles(Properties properties, String language, Long portalId) throws Exception {
        boolean isSuccess = true;
        // Requires an underscore in the language, as in "de_DE".
        Locale locale = new Locale(language.split("_")[0], language.split("_")[1]);
        Exception writeFailedException = new Exception("Exception while writing props to File");
        // Every resource type is attempted even after one fails; failures are attached as
        // suppressed exceptions and thrown together after the loop.
        for(I18NResource type : I18NResource.values()) {
            try
            {
                type.writeCustomPropsToFile(properties, locale, portalId);
            }
            catch (Exception e)
            {
                isSuccess = false;
                writeFailedException.addSuppressed(e);
            }
        }
        if(!isSuccess)
            throw writeFailedException;
    }

	/**
	 * Retrieves supported languages along with its i18n keys as LinkedHashMap.
	 * 
	 * @return LinkedHashMap with english&its key entries on top.
	 */
    public LinkedHashMap<String, String> getSupportedLanguages() {
        DataObject localeDO = (DataObject) CacheUtil.getFromCache("LANGUAGE_DETAILS_DO");
        if (localeDO == null) {
            try {
                SelectQuery selectQuery = ResourcesUtil.getInstance().getLanguageDetailsQuery();
                selectQuery.addSortColumn(new SortColumn("LanguageDetails", "LANGUAGE", true));
                localeDO = DataAccessUtil.getInstance().get(selectQuery);
                CacheUtil.addToCache("LANGUAGE_DETAILS_DO", localeDO, Collections.singletonList("LanguageDetails"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        try {
            Criteria criteria;
            // When not rebranded, English is inserted first and the other languages follow in the
            // query's LANGUAGE sort order, which the LinkedHashMap keeps.
            if (!RebrandUtil.getInstance().isRebrand()) {
                criteria = new Criteria(Column.getColumn("LanguageDetails", "LANGUAGE"), "English", QueryConstants.EQUAL);
                Row englishRow = localeDO.getRow("LanguageDetails", criteria);
                map.put((String) englishRow.get("LOCALE"), (String) englishRow.get("I18NKEY"));
                criteria = new Criteria(Column.getColumn("LanguageDetails", "LANGUAGE"), "English", QueryConstants.NOT_EQUAL);
            } else {
                // Rebranded setups list only the allowed locales.
                criteria = new Criteria(Column.getColumn("LanguageDetails", "LOCALE"), RebrandUtil.getInstance().getAllowedLanguages(), QueryConstants.IN);
            }
            Iterator ite= localeDO.getRows("LanguageDetails", criteria);
            while(ite.hasNext()){
                Row r = (Row) ite.next();
                map.put((String) r.get("LOCALE"), (String) r.get("I18NKEY"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
    
    public Properties getProperties(String lang, Long portalId) {
    	Properties properties = new Properties();
    	// Builds the file suffix from language and portal id, for example "fr_FR" gives "_fr_FR"
    	// for 0, "_fr_FR_common" for -1 and "_fr_FR_common_5" for 5; an empty language always
    	// gives the base ApplicationResources.properties.
    	String modifier = lang.isEmpty() ? "" : "_" + lang + (portalId == 0 ? "" : "_common" + (portalId > 0 ? "_" + portalId : ""));
    	// Base English translations live in the unsuffixed file, so "en_US" with portal 0 maps to
    	// it; "_en_US_common" suffixes are not collapsed.
    	modifier = "_en_US".equals(modifier) ? "" : modifier;
    	String propsFileName = "ApplicationResources" + modifier + ".properties";
    	File propsFile = new File(I18NResource.APP_RES.getPropsDir() + propsFileName);
    	// A missing file yields empty props. A file that cannot be read throws, so that no caller
    	// writes the partial props back over it.
    	if(propsFile.exists()) {
    		try(FileInputStream stream = new FileInputStream(propsFile)) {
                properties.load(stream);
            } catch(Exception ex) {
            	throw new IllegalStateException("Cannot read " + propsFile, ex);
            }
    	}
    	return properties;
    }

	/**
	 * This method returns a Locale object with language, country and variant values where
	 * variant is the custom modifier that is used to distinguish between custom props and
	 * product props
	 * 
	 * @param locale the base locale
	 * @param portalId the portal whose custom variant is built
	 * @return Locale with required custom variant
	 */
	public Locale getCustomLocale(Locale locale, Long portalId) {
		String variant;
		// Without an MDH setup the default helpdesk id is always used and portalId is ignored;
		// with it, the variant follows the same "common" or "common_<id>" pattern as the file
		// names.
		if (!MDHSettings.getInstance().isMDHSetup()) {
			variant = "common_" + MDHSettings.getInstance().getDefaultHelpdeskId();
		} else {
			variant = "common" + (portalId > 0 ? "_" + portalId : "");
		}
		return new Locale(locale.getLanguage(), locale.getCountry(), variant);
	}

	public boolean isRTLEnabled() throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("RTL_ENABLED", "PortalSettings", "true"));
	}
	
	public static String getI18NFieldName(String entityName, String fieldName)
	{
		Field field = Entity.getByName(entityName).getFieldByName(fieldName);
		// Falls back to the given field name when the field or its display value is missing.
		if(field != null && field.getDisplayValue() != null)
		{
			fieldName = field.getDisplayValue();
		}
		return fieldName;
	}
}
