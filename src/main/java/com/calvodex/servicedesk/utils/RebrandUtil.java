/*
 * Reads the portal's rebranding switch and its list of offered locales from GlobalConfig, category
 * PortalSettings, through a lazily created shared instance; this class keeps no setting between
 * calls.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Rebranding settings of the portal: GlobalConfig category PortalSettings.
 */
public class RebrandUtil {

	private static RebrandUtil util = null;

	public static RebrandUtil getInstance() {
		if (util == null) {
			util = new RebrandUtil();
		}
		return util;
	}

	public boolean isRebrand() throws Exception {
		// Boolean.parseBoolean gives false for a missing value or anything but "true" in any case,
		// so an unset REBRAND means no rebrand.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("REBRAND", "PortalSettings"));
	}

	/**
	 * The locales that a rebranded product offers (comma list ALLOWED_LANGUAGES).
	 */
	public String[] getAllowedLanguages() throws Exception {
		String languages = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOWED_LANGUAGES", "PortalSettings", "");
		// The "" default turns a missing setting into an empty array; the split also drops spaces
		// around commas, so "en_US , fr_FR" gives two locales.
		return languages.isEmpty() ? new String[0] : languages.split("\\s*,\\s*");
	}
}
