// Stand-in for the two-factor library: finds the trusted-browser enrollment that an ADSTFA_ cookie
// names (the cookie holds {"tfa_token": ...} encrypted with CipherUtil).
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.ads.fw.security.CipherUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADSTwoFactorAuthenticatorUtil {

	/**
	 * The ID of the user's ADSTFATrust row whose token a cookie of the request carries; null when none.
	 */
	public static Long getBrowserEnrollmentId(HttpServletRequest request, String loginName, String domainName) throws Exception {
		Cookie[] cookies = request.getCookies();
		for (Cookie cookie : cookies == null ? new Cookie[0] : cookies) {
			if (!cookie.getName().startsWith("ADSTFA_")) {
				continue;
			}
			String token;
			try {
				token = new JSONObject(CipherUtil.decrypt(cookie.getValue())).optString("tfa_token", null);
			} catch (Exception unreadable) {
				token = null;
			}
			if (token == null) {
				continue;
			}
			Criteria criteria = new Criteria(Column.getColumn("ADSTFATrust", "TFA_TRUST_TOKEN"), token, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ADSTFATrust", "LOGIN_NAME"), loginName, QueryConstants.EQUAL).and(Column.getColumn("ADSTFATrust", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			Object id = DataAccess.get("ADSTFATrust", criteria).getFirstValue("ADSTFATrust", "ID");
			if (id != null) {
				return (Long) id;
			}
		}
		return null;
	}
}
