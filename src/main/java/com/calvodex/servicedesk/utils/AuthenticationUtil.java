/*
 * Reads sign-in flags from GlobalConfig through GlobalConfigUtil.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Which sign-in methods are on: GlobalConfig category Authentication.
 */
public class AuthenticationUtil {

	public static boolean isLdapAuthEnabled() throws Exception {
		// No default is passed, so a missing row gives null, which parseBoolean turns into false;
		// only "true", case ignored, turns the method on.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("LDAP_AUTHENTICATION", "Authentication"));
	}

	public static boolean isAdAuthEnabled() throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("AD_AUTHENTICATION", "Authentication"));
	}
}
