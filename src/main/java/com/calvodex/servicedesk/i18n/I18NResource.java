/*
 * Finds and writes the translation properties files under the server's i18n folder; ResourcesUtil
 * loads bundles from the same folder that getPropsDir returns.
 */
package com.calvodex.servicedesk.i18n;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The translation files of the product, under the i18n folder of the server home.
 */
public enum I18NResource {

	APP_RES("ApplicationResources");

	private final String baseName;

	I18NResource(String baseName) {
		this.baseName = baseName;
	}

	public String getPropsDir() {
		return SDDataManager.getInstance().getRootDir() + "i18n" + File.separator;
	}

	/**
	 * Stores the properties in the file of that language and portal: the product file for portal
	 * 0, the common custom file for -1, the portal's own custom file above 0.
	 */
	public void writeCustomPropsToFile(Properties properties, Locale locale, Long portalId) throws Exception {
		// For locale fr_FR this gives "_fr_FR" for portal 0, "_fr_FR_common" for -1 and
		// "_fr_FR_common_7" for portal 7. A null portalId throws when it is unboxed.
		String modifier = "_" + locale + (portalId == 0 ? "" : "_common" + (portalId > 0 ? "_" + portalId : ""));
		// Only en_US of portal 0 drops the suffix, so the English product texts go to the base
		// file where the bundle lookup ends.
		File file = new File(getPropsDir() + baseName + ("_en_US".equals(modifier) ? "" : modifier) + ".properties");
		// Creates the i18n folder if it is missing. store replaces the whole file, so the
		// properties passed must hold every key that should remain.
		file.getParentFile().mkdirs();
		try (OutputStream stream = new FileOutputStream(file)) {
			properties.store(stream, null);
		}
	}
}
