// Sign-in stand-in: plays the product sign-in flow's part around RememberMeUtil. A request with
// j_username signs that user in without a password unless AaaAccount.LOCKED, valid remember-me cookies
// sign their user in, /jsp/Logout.jsp signs out; every request gets the thread's user and portal. A sign-in
// marks the request as logging in and, with AaaAccount.PASSWORD_EXPIRED, the session as password-expired.
package com.adventnet.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginFilter implements Filter {

	private final RememberMeUtil rememberMe = new RememberMeUtil();

	@Override
	public void init(FilterConfig config) {
		ServiceDeskUtil.iS_SERVICE_STARTED = true;
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		try {
			String portalId = rememberMe.getCookieValue(request, "PORTALID");
			MDHThreadLocal.loadHelpdeskDetails(portalId != null ? Long.valueOf(Math.abs(Long.parseLong(portalId))) : MDHSettings.getInstance().getDefaultHelpdeskId());
			HttpSession session = request.getSession(false);
			Long userId = session == null ? null : (Long) session.getAttribute("userId");
			MDHThreadLocal.setUserId(userId);
			String loginName = request.getParameter("j_username");
			if ("/jsp/Logout.jsp".equals(request.getRequestURI().substring(request.getContextPath().length()))) {
				rememberMe.removeRememberMeDetails(request, response);
				request.getSession().invalidate();
				MDHThreadLocal.setUserId(null);
			} else if (loginName != null) {
				login(request, response, loginName, request.getParameter("domainName"));
			} else if (userId == null && rememberMe.hasValidAuthToken(request)) {
				Long matchedUserId = (Long) request.getSession().getAttribute("matchedUserId");
				signIn(request, matchedUserId, account(matchedUserId));
				rememberMe.updateRememberMeDetails(request, response);
			}
		} catch (Exception e) {
			MDHThreadLocal.remove();
			throw new ServletException(e);
		}
		try {
			chain.doFilter(request, response);
		} finally {
			MDHThreadLocal.remove();
		}
	}

	private void login(HttpServletRequest request, HttpServletResponse response, String loginName, String domainName) throws Exception {
		Long userId = rememberMe.getUserId(loginName, domainName);
		DataObject account = account(userId);
		if (Boolean.TRUE.equals(account.getFirstValue("AaaAccount", "LOCKED"))) {
			request.setAttribute("account_locked", true);
		}
		if (rememberMe.isUserAllowedToLogin(request, loginName, domainName, account)) {
			signIn(request, userId, account);
			rememberMe.handleTFACookieDeletion(request, response);
			rememberMe.addOrRemoveDetailsAfterSuccess(request, loginName, domainName, "local");
			rememberMe.updateRememberMeDetails(request, response);
		}
	}

	private void signIn(HttpServletRequest request, Long userId, DataObject account) {
		request.setAttribute("isUserLoggingIn", "true");
		request.getSession().setAttribute("userId", userId);
		if (Boolean.TRUE.equals(account.getFirstValue("AaaAccount", "PASSWORD_EXPIRED"))) {
			request.getSession().setAttribute("password_expired", "true");
		}
		MDHUsers.getInstance().addActiveSession(userId, request.getSession());
		MDHThreadLocal.setUserId(userId);
	}

	private DataObject account(Long userId) throws Exception {
		Criteria account = new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), rememberMe.getAccountID(userId), QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("AaaAccount", account);
	}

	@Override
	public void destroy() {
	}
}
