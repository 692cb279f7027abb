// Stand-in for the outside request-security library: a servlet filter that checks each request
// against the URL rules of the security file (init-param security-file) before it goes on.
package com.adventnet.iam.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

public class SecurityFilter implements Filter {

	protected static Logger logger = Logger.getLogger(SecurityFilter.class.getName());

	private SecurityFilterProperties properties;
	private final Map<String, Deque<Long>> requestTimes = new HashMap<>();
	private final Map<String, Long> lockTimes = new HashMap<>();

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String securityFile = filterConfig.getInitParameter("security-file");
		try (InputStream stream = filterConfig.getServletContext().getResourceAsStream(securityFile)) {
			properties = new SecurityFilterProperties(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream));
		} catch (Exception e) {
			throw new ServletException("Security file " + securityFile + " cannot be read: " + e.getMessage(), e);
		}
	}

	public SecurityFilterProperties getInitParameters() {
		return properties;
	}

	/**
	 * Refuses a request that breaks its action rule (400, or 429 past the throttle) and records
	 * why in the request attribute named after IAMSecurityException; others go on.
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		URLRule urlRule = properties.getURLRule(SecurityUtil.getRequestPath(request));
		String actionParamName = urlRule == null ? null : urlRule.getActionParamName();
		ActionRule actionRule = urlRule == null ? null : urlRule.getActionRule(request.getMethod(), actionParamName == null ? null : request.getParameter(actionParamName));
		IAMSecurityException violation = actionRule == null ? null : check(request, actionRule);
		if (violation == null) {
			chain.doFilter(req, res);
			return;
		}
		request.setAttribute(IAMSecurityException.class.getName(), violation);
		((HttpServletResponse) res).sendError(violation.getAccessInfoLock() != null ? 429 : 400);
	}

	private IAMSecurityException check(HttpServletRequest request, ActionRule actionRule) {
		RollingWindowThrottleRule throttle = actionRule.getThrottleRule();
		if (throttle != null) {
			HttpSession session = request.getSession(false);
			Object user = session == null ? null : session.getAttribute("userId");
			Long lockTime = throttle(actionRule + "|" + (user != null ? user : request.getRemoteAddr()), throttle);
			if (lockTime != null) {
				return new IAMSecurityException("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED", throttle, lockTime);
			}
		}
		for (ParameterRule parameterRule : actionRule.getParameterRules()) {
			String errorCode = parameterRule.check(request.getParameter(parameterRule.getName()));
			if (errorCode != null) {
				return new IAMSecurityException(errorCode, parameterRule);
			}
		}
		return null;
	}

	/**
	 * Counts the request in the rolling window; gives the time the lock began while the URL is
	 * locked for this user or address, else null.
	 */
	private synchronized Long throttle(String key, RollingWindowThrottleRule throttle) {
		long now = System.currentTimeMillis();
		Long lockTime = lockTimes.get(key);
		if (lockTime != null && lockTime + throttle.getLockPeriod() > now) {
			return lockTime;
		}
		Deque<Long> times = requestTimes.computeIfAbsent(key, k -> new ArrayDeque<>());
		times.addLast(now);
		while (times.peekFirst() <= now - throttle.getDuration()) {
			times.removeFirst();
		}
		if (times.size() > throttle.getThreshold()) {
			times.clear();
			lockTimes.put(key, now);
			return now;
		}
		return null;
	}

	@Override
	public void destroy() {
	}
}
