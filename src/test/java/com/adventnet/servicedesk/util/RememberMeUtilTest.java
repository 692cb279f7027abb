/*
 * Drives LoginFilter with mock requests against the test database and checks how RememberMeUtil
 * stores, rotates, checks and removes remember-me rows and cookies. It also checks its two-factor
 * trust, lock, captcha, portal and lookup answers. Each test starts from the rows set in clean,
 * signs in through run, and feeds the cookies a response leaves alive back into later requests, so
 * the order of calls inside a test matters. util and filter are separate objects that share only
 * the database and the MDHThreadLocal state.
 */
package com.adventnet.servicedesk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.LoginFilter;
import com.adventnet.servicedesk.TestData;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class RememberMeUtilTest {

	/**
	 * Full User-Agent header sent by every request built here; getUserAgent turns it into the
	 * label stored in the USERAGENT column.
	 */
	private static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
	/**
	 * One day in milliseconds, the unit of CREATEDTIME; cookie max ages are in seconds, so 30 days
	 * appear below as 30 * 86400.
	 */
	private static final long DAY = 86400000L;
	private final RememberMeUtil util = new RememberMeUtil();
	private final LoginFilter filter = new LoginFilter();

	@Before
	public void clean() throws Exception {
		// Leaves three logins: login 1 is jo, user 10, with no domain and account 7; logins 2 and
		// 3 are al in CORP (user 20) and al in EU (user 21). Only users 10 and 20 belong to portal
		// 5, and the remember-me window is set to 30 days.
		TestData.sql("DELETE FROM RememberMeDetails", "DELETE FROM AaaLogin", "DELETE FROM AaaAccount", "DELETE FROM ADSTFATrust",
				"DELETE FROM PortalUsers", "DELETE FROM GlobalConfig", "DELETE FROM HelpdeskDetails",
				"INSERT INTO AaaLogin VALUES (1, 10, 'jo', NULL), (2, 20, 'al', 'CORP'), (3, 21, 'al', 'EU')",
				"INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (7, 1)", "INSERT INTO PortalUsers VALUES (10, 5), (20, 5)",
				"INSERT INTO GlobalConfig VALUES ('SECURITY_SETTINGS', 'JUNK_COOKIE_EXPIRE_DATE', '30')");
		// Clears the thread-local state so a user id set by one test does not carry into the next.
		MDHThreadLocal.remove();
	}

	private static MockHttpServletRequest request(String uri, Cookie... cookies) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.addHeader("User-Agent", CHROME);
		request.setCookies(cookies);
		return request;
	}

	/**
	 * The checkbox parameter is what asks for remember-me; without it a login ends the user's
	 * stored row, as the first test shows.
	 */
	private static MockHttpServletRequest login(String name, boolean remember, Cookie... cookies) {
		MockHttpServletRequest request = request("/Home.do", cookies);
		request.addParameter("j_username", name);
		if (remember) {
			request.addParameter("checkbox", "checkbox");
		}
		return request;
	}

	/**
	 * The empty MockFilterChain means whatever the login filter writes is the whole response.
	 */
	private MockHttpServletResponse run(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, new MockFilterChain());
		return response;
	}

	/** The cookies a response sends, by name; a later one of a name wins. */
	private static Map<String, Cookie> cookies(MockHttpServletResponse response) {
		Map<String, Cookie> cookies = new LinkedHashMap<>();
		Arrays.stream(response.getCookies()).forEach(cookie -> cookies.put(cookie.getName(), (Cookie) cookie.clone()));
		return cookies;
	}

	private static Cookie[] live(MockHttpServletResponse response) {
		// Keeps only cookies with a positive max age, dropping expiries (0) and the Cookie default
		// of -1, so the result is the set the tests send back in later requests.
		return cookies(response).values().stream().filter(cookie -> cookie.getMaxAge() > 0).toArray(Cookie[]::new);
	}

	private static Object rows() throws Exception {
		return TestData.value("SELECT COUNT(*) FROM RememberMeDetails");
	}

	@Test
	public void loginWithTheBoxStoresTheRowAndSetsTheCookies() throws Exception {
		// A remembered login answers with exactly three cookies: febbc30d holding the row's
		// USERUNIQUEID, _rem, and one whose name starts with mesdp. Each lasts 30 days, 2,592,000
		// seconds.
		Map<String, Cookie> cookies = cookies(run(login("jo", true)));
		assertEquals(cookies.get("febbc30d").getValue(), TestData.value("SELECT USERUNIQUEID FROM RememberMeDetails WHERE USERID = 10 AND ISVALID AND USERAGENT = 'Chrome-Windows 10'"));
		assertEquals(3, cookies.size());
		assertTrue(cookies.containsKey("_rem") && cookies.keySet().stream().anyMatch(name -> name.startsWith("mesdp")));
		cookies.values().forEach(cookie -> assertEquals(30 * 86400, cookie.getMaxAge()));

		// Signing in again without the box removes the row stored above.
		run(login("jo", false));
		assertEquals(0L, rows());
	}

	@Test
	public void laterRequestWithTheCookiesIsRecognisedAndTamperedOnesAreNot() throws Exception {
		Cookie[] first = live(run(login("jo", true)));
		// Ages the row by 10 days and one hour. With the 30-day window the new cookies are
		// expected to last exactly 20 days, 1,728,000 seconds, so the extra hour does not cut the
		// count below whole days.
		TestData.sql("UPDATE RememberMeDetails SET CREATEDTIME = CREATEDTIME - " + (10 * DAY + DAY / 24));
		MockHttpServletRequest later = request("/Home.do", first);
		// Replaying the first cookies both signs user 10 in and issues a new set, which is why the
		// first set stops working below.
		Cookie[] second = live(run(later));
		assertEquals(10L, later.getSession().getAttribute("userId"));
		assertEquals("the window counts from the row's creation", 20 * 86400, second[0].getMaxAge());
		assertFalse("a used cookie pair is refused", util.hasValidAuthToken(request("/", first)));

		assertTrue(util.hasValidAuthToken(request("/", second)));
		// The match checks name and domain against the row's user: jo with a null domain is user
		// 10, while al in EU is user 21, so that one fails.
		assertTrue(util.hasValidAuthTokenAndMatches(request("/", second), "jo", null));
		assertFalse(util.hasValidAuthTokenAndMatches(request("/", second), "al", "EU"));
		// isRememberMeEnabled reads the current user from the thread-local, so it is set to the
		// cookie owner first.
		MDHThreadLocal.setUserId(10L);
		assertTrue(util.isRememberMeEnabled(request("/", second)));

		// Prefixing a 0 to the mesdp cookie value while keeping the other cookies as they were is
		// enough for the set to be rejected.
		Cookie[] tampered = Arrays.stream(second).map(c -> new Cookie(c.getName(), c.getName().startsWith("mesdp") ? "0" + c.getValue() : c.getValue())).toArray(Cookie[]::new);
		assertFalse(util.hasValidAuthToken(request("/", tampered)));
		// A lone febbc30d cookie with an arbitrary value and no partner cookies is rejected too.
		assertFalse(util.hasValidAuthToken(request("/", new Cookie("febbc30d", "0123456789"))));
	}

	@Test
	public void logoutRemovesTheRowAndExpiresItsCookiesElseTheLocalOnes() throws Exception {
		MockHttpServletRequest login = login("jo", true);
		Cookie[] cookies = live(run(login));
		MockHttpSession session = (MockHttpSession) login.getSession();
		MockHttpServletRequest logout = request("/jsp/Logout.jsp", cookies);
		logout.setSession(session);
		Map<String, Cookie> expired = cookies(run(logout));
		assertEquals(0L, rows());
		// Logout answers with one cookie for each remembered cookie name, each with max age 0.
		assertEquals(Arrays.stream(cookies).map(Cookie::getName).collect(Collectors.toSet()), expired.keySet());
		expired.values().forEach(cookie -> assertEquals(0, cookie.getMaxAge()));
		assertTrue(session.isInvalid());

		// Without remembered cookies, logout expires only username and password; passwordHint is
		// not sent back.
		Cookie[] local = { new Cookie("username", "jo"), new Cookie("password", "x"), new Cookie("passwordHint", "y") };
		assertEquals(Set.of("username", "password"), cookies(run(request("/jsp/Logout.jsp", local))).keySet());
	}

	@Test
	public void onlyRowsOlderThanTheConfiguredDaysBecomeInvalid() throws Exception {
		Cookie[] cookies = live(run(login("jo", true)));
		long now = System.currentTimeMillis();
		// The two rows sit a minute either side of 31 days old, so the cutoff the test expects
		// from the 30-day setting falls between them. Row 'young' belongs to user 20.
		TestData.sql("UPDATE RememberMeDetails SET CREATEDTIME = " + (now - 31 * DAY - 60000),
				"INSERT INTO RememberMeDetails (USERID, USERUNIQUEID, CREATEDTIME, LASTAUTHENTICATEDTIME, ISVALID) VALUES (20, 'young', " + (now - 31 * DAY + 60000) + ", 0, TRUE)");
		util.removeExpiredRememberMeDetails();
		assertFalse(util.hasValidAuthToken(request("/", cookies)));
		// The expired row is kept with ISVALID false rather than deleted.
		assertEquals(false, TestData.value("SELECT ISVALID FROM RememberMeDetails WHERE USERID = 10"));
		assertEquals(true, TestData.value("SELECT ISVALID FROM RememberMeDetails WHERE USERUNIQUEID = 'young'"));
	}

	@Test
	public void onlyAnEnrolledBrowserIsTrustedAndUnknownTfaCookiesExpire() throws Exception {
		// Trust rows: t1 belongs to jo with no domain, t2 to al in CORP. Token t9 matches no row,
		// and ADSTFA_4 cannot be decrypted.
		TestData.sql("INSERT INTO ADSTFATrust (LOGIN_NAME, DOMAIN_NAME, TFA_TRUST_TOKEN) VALUES ('jo', NULL, 't1'), ('al', 'CORP', 't2')");
		Cookie trusted = new Cookie("ADSTFA_1", CipherUtil.encrypt("{\"tfa_token\":\"t1\"}"));
		Cookie others = new Cookie("ADSTFA_2", CipherUtil.encrypt("{\"tfa_token\":\"t2\"}"));
		Cookie unknown = new Cookie("ADSTFA_3", CipherUtil.encrypt("{\"tfa_token\":\"t9\"}"));
		Cookie garbage = new Cookie("ADSTFA_4", "garbage");
		// The current user is 10, jo, so only the cookie carrying t1 counts; the unreadable cookie
		// beside it does not change the answer.
		MDHThreadLocal.setUserId(10L);
		assertTrue(util.hasValidTFACookie(request("/", garbage, trusted)));
		assertFalse(util.hasValidTFACookie(request("/", others, unknown, garbage)));

		// On login only ADSTFA_3 and ADSTFA_4 come back: the token with no row and the unreadable
		// value. The cookie trusted for al, and ADSTF, whose name lacks the ADSTFA_ form, are not
		// sent back.
		MockHttpServletResponse response = run(login("jo", false, trusted, others, unknown, garbage, new Cookie("ADSTF", "1")));
		assertEquals(Set.of("ADSTFA_3", "ADSTFA_4"), cookies(response).keySet());
	}

	@Test
	public void lockedCaptchaAndPortallessLoginsAreRefusedAndDropTheRow() throws Exception {
		run(login("jo", true));
		TestData.sql("UPDATE AaaAccount SET LOCKED = TRUE");
		MockHttpServletRequest locked = login("jo", true);
		assertEquals(0, live(run(locked)).length);
		assertNull(locked.getSession().getAttribute("userId"));
		assertEquals(0L, rows());

		// After three bad logins, the same login is refused without the captcha parameter and
		// accepted with it.
		TestData.sql("UPDATE AaaAccount SET LOCKED = FALSE, BAD_LOGIN_COUNT = 3");
		MockHttpServletRequest noCaptcha = login("jo", false);
		run(noCaptcha);
		assertNull(noCaptcha.getSession().getAttribute("userId"));
		MockHttpServletRequest captcha = login("jo", false);
		captcha.addParameter("captcha", "x7q");
		run(captcha);
		assertEquals(10L, captcha.getSession().getAttribute("userId"));

		// al in EU is login 3, user 21, which has no PortalUsers row, so sign-in stops and the
		// request is marked.
		MockHttpServletRequest portalless = login("al", false);
		portalless.addParameter("domainName", "EU");
		run(portalless);
		assertNull(portalless.getSession().getAttribute("userId"));
		assertEquals("true", portalless.getAttribute("user_not_in_any_portal"));
	}

	@Test
	public void removeAllActiveSessionsEndsTheUsersSessionsAndRows() throws Exception {
		// jo signs in twice with different User-Agent headers, giving two rows for user 10; al
		// without a domain signs in as user 20.
		MockHttpServletRequest chrome = login("jo", true), firefox = login("jo", true), other = login("al", true);
		firefox.removeHeader("User-Agent");
		firefox.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:109.0) Gecko/20100101 Firefox/115.0");
		run(chrome);
		run(firefox);
		run(other);
		MockHttpSession[] sessions = { (MockHttpSession) chrome.getSession(), (MockHttpSession) firefox.getSession(), (MockHttpSession) other.getSession() };
		// Only user 10's sessions end; user 20's session and row remain, leaving one row.
		util.removeAllActiveSessions(10L);
		assertTrue(sessions[0].isInvalid() && sessions[1].isInvalid());
		assertFalse(sessions[2].isInvalid());
		assertEquals(20L, TestData.value("SELECT USERID FROM RememberMeDetails"));
		assertEquals(1L, rows());
	}

	@Test
	public void answersComeFromTheData() throws Exception {
		// jo has only a login with no domain, yet asking with EU still gives user 10. al gives 21
		// for EU, and 20, the CORP login, when no domain is given.
		assertEquals(Long.valueOf(10), util.getUserId("jo", "EU"));
		assertEquals(Long.valueOf(21), util.getUserId("al", "EU"));
		assertEquals(Long.valueOf(20), util.getUserId("al", null));
		assertNull(util.getUserId("nobody", null));
		// Account lookup goes through the login: user 10 is login 1 with account 7, while user
		// 20's login 2 has no account row.
		assertEquals(Long.valueOf(7), util.getAccountID(10L));
		assertNull(util.getAccountID(20L));
		assertEquals("Chrome-Windows 10", util.getUserAgent(CHROME));
		// An unrecognised header maps to the label with both parts unknown.
		assertEquals("Unknown Browser-Unknown OS", util.getUserAgent("zzz"));

		// Local sign-in counts as disabled only when LOCAL_AUTHENTICATION is false and another
		// sign-in is on, through either the saml.enabled system property or LDAP_AUTHENTICATION.
		assertFalse(util.isLocalAuthenticationDisabled());
		TestData.sql("INSERT INTO GlobalConfig VALUES ('Authentication', 'LOCAL_AUTHENTICATION', 'false')");
		assertFalse("no other sign-in is on", util.isLocalAuthenticationDisabled());
		System.setProperty("saml.enabled", "true");
		try {
			assertTrue(util.isLocalAuthenticationDisabled());
		} finally {
			System.clearProperty("saml.enabled");
		}
		// With the property cleared, the LDAP row alone is enough.
		TestData.sql("INSERT INTO GlobalConfig VALUES ('Authentication', 'LDAP_AUTHENTICATION', 'true')");
		assertTrue(util.isLocalAuthenticationDisabled());

		// Resets the shared started flag so that only filter.init can set it again.
		ServiceDeskUtil.iS_SERVICE_STARTED = false;
		filter.init(null);
		assertTrue(util.isServerStarted());
	}
}
