/*
 * Runs SdpSecurityFilter, configured once from the webapp's /WEB-INF/security.xml, over mock
 * requests. It checks the filter's redirects, statuses, error messages, portal cookie handling and
 * throttling. The current user and portal come either from MDHThreadLocal set directly or from a
 * LoginFilter sign-in placed in front of the filter. chain is replaced on every run, so
 * reachedChain always reports on the latest request.
 */
package com.calvodex.servicedesk.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.LoginFilter;
import com.adventnet.servicedesk.TestData;
import com.calvodex.mdh.MDHThreadLocal;

import javax.servlet.http.Cookie;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class SdpSecurityFilterTest {

	private static final String AUTH_ERROR = "/jsp/AuthError.jsp?ErrorMsg=sdp.common.header.autherror";
	/**
	 * Built once for the class and shared by every test.
	 */
	private static SdpSecurityFilter filter;
	private MockFilterChain chain;

	@BeforeClass
	public static void init() throws Exception {
		// The servlet context is rooted at the source webapp directory so the security file is
		// read from there.
		MockFilterConfig config = new MockFilterConfig(new MockServletContext("file:src/main/webapp", new DefaultResourceLoader()));
		config.addInitParameter("security-file", "/WEB-INF/security.xml");
		filter = new SdpSecurityFilter();
		filter.init(config);
	}

	@Before
	public void clean() throws Exception {
		// Portal 3 is the default; users 1, 7 and 8 are org admins and user 2 is a requester.
		TestData.sql("DELETE FROM HelpdeskDetails", "DELETE FROM UserRoles", "DELETE FROM SDUser", "DELETE FROM GlobalConfig",
				"DELETE FROM ThrottleExceedingHistory", "DELETE FROM DynamicNotifications", "DELETE FROM UserNotifications",
				"DELETE FROM AaaLogin", "DELETE FROM AaaAccount", "DELETE FROM PortalUsers",
				"INSERT INTO HelpdeskDetails (HELPDESKID, SHORTNAME, ISDEFAULT) VALUES (3, 'it', TRUE), (4, 'hr', FALSE), (5, 'fin', FALSE)",
				"INSERT INTO UserRoles VALUES (1, 'SDOrgAdmin'), (7, 'SDOrgAdmin'), (8, 'SDOrgAdmin')",
				"INSERT INTO SDUser (USERID, USERTYPE) VALUES (2, 'Requester')");
		MDHThreadLocal.remove();
	}

	private MockHttpServletResponse run(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		return response;
	}

	private MockHttpServletResponse run(String method, String uri, Cookie... cookies) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
		if (cookies.length > 0) {
			request.setCookies(cookies);
		}
		return run(request);
	}

	/** Signs the user in through the sign-in stand-in, which hands the request on to the filter. */
	private MockHttpServletResponse signIn(MockHttpServletRequest request, String loginName) throws Exception {
		request.addParameter("j_username", loginName);
		MockHttpServletResponse response = new MockHttpServletResponse();
		chain = new MockFilterChain();
		// The login filter's own chain is the security filter, so a sign-in passes both in order,
		// and chain shows whether the security filter let it on.
		new LoginFilter().doFilter(request, response, (req, res) -> filter.doFilter(req, res, chain));
		return response;
	}

	private boolean reachedChain() {
		// The mock chain records a request only when doFilter is called on it.
		return chain.getRequest() != null;
	}

	@Test
	public void expiredPasswordRedirectsExceptOnTheFourURLs() throws Exception {
		// Login 9 for the name old has an expired password and belongs to portal 3.
		TestData.sql("INSERT INTO AaaLogin VALUES (9, 9, 'old', NULL)", "INSERT INTO AaaAccount (LOGIN_ID, PASSWORD_EXPIRED) VALUES (9, TRUE)",
				"INSERT INTO PortalUsers VALUES (9, 3)");
		MockHttpServletRequest login = new MockHttpServletRequest("GET", "/HomePage.do");
		// Sign-in is redirected to the change-password page and stops there.
		assertEquals("/changePwd.do?mode=view", signIn(login, "old").getRedirectedUrl());
		assertFalse(reachedChain());
		for (String uri : new String[] { "/changePwd.do", "/servlet/AJaxServlet", "/RestAPI/TwoFactorAction", "/jsp/Logout.jsp" }) {
			MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
			// Each request reuses the signed-in session that carries the expired-password state.
			request.setSession(login.getSession());
			assertNull(uri, run(request).getRedirectedUrl());
			assertTrue(uri, reachedChain());
		}
	}

	@Test
	public void orgAdminSwitchesThePortalCookie() throws Exception {
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(3L);
		// An org admin on ESM.do gets the negative portal cookie -3, and the thread's portal
		// becomes -3. HomePage.do then turns -3 back into 3 and loads the short name it.
		assertEquals("-3", run("GET", "/ESM.do", new Cookie("PORTALID", "3")).getCookie("PORTALID").getValue());
		assertEquals(Long.valueOf(-3), MDHThreadLocal.getHelpdesk());

		MDHThreadLocal.setHelpdeskId(3L);
		assertEquals("3", run("GET", "/HomePage.do", new Cookie("PORTALID", "-3")).getCookie("PORTALID").getValue());
		assertEquals(Long.valueOf(3), MDHThreadLocal.getHelpdesk());
		assertEquals("it", MDHThreadLocal.getPortalShortName());

		MDHThreadLocal.setHelpdeskId(4L);
		// The portal API call sets no cookie, yet the thread's portal becomes -4 and the request
		// goes on.
		assertNull(run("PUT", "/api/v3/portals/4", new Cookie("PORTALID", "4")).getCookie("PORTALID"));
		assertEquals(Long.valueOf(-4), MDHThreadLocal.getHelpdesk());
		assertTrue(reachedChain());

		// Here the org admin signs in with a -3 cookie, and no PORTALID cookie is sent back.
		TestData.sql("INSERT INTO AaaLogin VALUES (1, 1, 'org', NULL)", "INSERT INTO PortalUsers VALUES (1, 3)");
		MockHttpServletRequest login = new MockHttpServletRequest("GET", "/HomePage.do");
		login.setCookies(new Cookie("PORTALID", "-3"));
		assertNull("a login keeps the portal", signIn(login, "org").getCookie("PORTALID"));
		assertTrue(reachedChain());
	}

	@Test
	public void refusedRequestsGoToTheAuthErrorPage() throws Exception {
		// With REMOTE_SERVER on, the home page is refused while the change-password page stays
		// open.
		TestData.sql("INSERT INTO GlobalConfig VALUES ('ServerSettings', 'REMOTE_SERVER', 'true')");
		assertEquals(AUTH_ERROR, run("GET", "/HomePage.do").getRedirectedUrl());
		run("GET", "/changePwd.do");
		assertTrue(reachedChain());

		// REBRAND closes MonitorSettings.do; without it the page opens.
		TestData.sql("DELETE FROM GlobalConfig", "INSERT INTO GlobalConfig VALUES ('PortalSettings', 'REBRAND', 'true')");
		assertEquals(AUTH_ERROR, run("GET", "/MonitorSettings.do").getRedirectedUrl());
		TestData.sql("DELETE FROM GlobalConfig");
		run("GET", "/MonitorSettings.do");
		assertTrue(reachedChain());

		// loadHelpdeskDetails sets the current portal from its row. SiteConfig.do is refused for
		// portal 5 and allowed for portal 4.
		MDHThreadLocal.loadHelpdeskDetails(5L);
		assertEquals(AUTH_ERROR, run("GET", "/SiteConfig.do").getRedirectedUrl());
		MDHThreadLocal.loadHelpdeskDetails(4L);
		run("GET", "/SiteConfig.do");
		assertTrue(reachedChain());
	}

	@Test
	public void requesterReachesOnlyURLsOpenToAllUsers() throws Exception {
		MDHThreadLocal.setUserId(2L);
		assertEquals(AUTH_ERROR, run("GET", "/HomePage.do").getRedirectedUrl());
		// A trailing slash is caught by the same rule as HomePage.do.
		assertEquals(AUTH_ERROR, run("GET", "/HomePage.do/").getRedirectedUrl());
		MockHttpServletResponse api = run("PUT", "/api/v3/portals/4");
		// API calls are redirected too and get a JSON error body with status code 4002; similar
		// compares the objects regardless of key order.
		assertEquals(AUTH_ERROR, api.getRedirectedUrl());
		assertTrue(new JSONObject("{'response_status':{'status_code':4002,'messages':['You are not authorized to perform this operation.'],'status':'failed'}}")
				.similar(new JSONObject(api.getContentAsString())));
		// Request listing with a trailing slash stays open to a requester.
		run("GET", "/api/v3/requests/");
		assertTrue(reachedChain());
		run("GET", "/NoRule.do");
		assertTrue(reachedChain());
	}

	@Test
	public void brokenParameterRuleGivesTheLocalizedMessage() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/v3/requests");
		// A non-integer row_count gives status 400 and the type message naming that parameter.
		request.setParameter("row_count", "ten");
		assertEquals(400, run(request).getStatus());
		assertEquals("The value of the parameter row_count must be of type int.", request.getAttribute("ErrorMsg"));

		request = new MockHttpServletRequest("GET", "/api/v3/requests");
		// A file name with parent-directory steps is refused with its own message.
		request.setParameter("file_name", "../../etc");
		run(request);
		assertEquals("The file name is not valid.", request.getAttribute("ErrorMsg"));
	}

	@Test
	public void throttleViolationIsRecordedOncePerLockPeriodAndNotified() throws Exception {
		// Turns on notifications for URL access violations; user 7 is an org admin.
		TestData.sql("INSERT INTO GlobalConfig VALUES ('SECURITY_SETTINGS', 'PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION', 'true')");
		MDHThreadLocal.setUserId(7L);
		for (int lockPeriod = 1; lockPeriod <= 2; lockPeriod++) {
			for (int i = 0; i < 8; i++) {
				MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/v3/requests");
				// Each request has a new session, so the count carries across sessions for user 7
				// and this URL.
				request.getSession().setAttribute("userId", 7L);
				// The threshold is 5: requests 0 to 4 pass with the mock's default 200, and the
				// next three get 429.
				assertEquals(i < 5 ? 200 : 429, run(request).getStatus());
				assertEquals(i < 5 ? null : "Too many requests. Please try again later.", request.getAttribute("ErrorMsg"));
			}
			// Three over-limit requests in a period still add only one history row, so after
			// period 2 there are two.
			assertEquals((long) lockPeriod, TestData.value("SELECT COUNT(*) FROM ThrottleExceedingHistory WHERE USERID = 7 AND URL = '/api/v3/requests' AND THRESHOLD = 5"));
			// Waiting 2.1 seconds lets the lock period end, so the second round is counted afresh.
			Thread.sleep(2100);
		}
		// Each history row gets one notification owned by user 7, and each one reaches org admins
		// 1 and 8: 2 periods times 2 admins gives 4.
		assertEquals(2L, TestData.value("SELECT COUNT(*) FROM DynamicNotifications n JOIN ThrottleExceedingHistory h ON n.MODULEID = h.LOG_ID WHERE n.OWNERID = 7"));
		assertEquals(4L, TestData.value("SELECT COUNT(*) FROM UserNotifications u JOIN DynamicNotifications n ON u.DYNAMICNOTIFICATIONID = n.DYNAMICNOTIFICATIONID WHERE u.USERID IN (1, 8)"));
	}
}
