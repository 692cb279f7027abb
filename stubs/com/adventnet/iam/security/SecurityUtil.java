// Stand-in for the outside request-security library: request helpers.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

	/**
	 * The request URI without the context path.
	 */
	public static String getRequestPath(HttpServletRequest request) {
		return request.getRequestURI().substring(request.getContextPath().length());
	}
}
