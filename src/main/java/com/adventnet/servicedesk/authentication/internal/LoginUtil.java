/*
 * Decides whether sign-in must ask for a captcha, from the account's bad login count and a
 * configured limit.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Rules of the sign-in page.
 */
public class LoginUtil {

	/**
	 * True when the account reached CAPTCHA_AFTER_BAD_LOGINS bad logins and the request carries no captcha.
	 */
	public boolean isCaptchaAuthEnabled(HttpServletRequest request, DataObject accountDO) throws Exception {
		Object badLogins = accountDO == null ? null : accountDO.getFirstValue("AaaAccount", "BAD_LOGIN_COUNT");
		// The limit defaults to 3 when unset, and a non-numeric setting throws
		// NumberFormatException.
		long limit = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("CAPTCHA_AFTER_BAD_LOGINS", "SECURITY_SETTINGS", "3"));
		// A null account or count gives false. For example, count 3 with limit 3 and no captcha
		// parameter gives true.
		return badLogins != null && ((Number) badLogins).longValue() >= limit && request.getParameter("captcha") == null;
	}
}
