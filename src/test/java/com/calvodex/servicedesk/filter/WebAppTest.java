/*
 * Runs the web application from src/main/webapp in embedded Jetty, wired by its web.xml, and sends
 * real HTTP requests through its filters: a malformed API parameter, a sign-in by j_username on an
 * unmapped URL, then a page request on the same session. The server takes a free port and is
 * stopped even when an assertion fails.
 */
package com.calvodex.servicedesk.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.TestData;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The web application as web.xml joins it, in Jetty.
 */
public class WebAppTest {

	@Test
	public void requestsPassTheSignInAndTheSecurityFilter() throws Exception {
		// Clears the tables first, then makes user 2, named req, a requester of the default
		// helpdesk 1.
		TestData.sql("DELETE FROM AaaLogin", "DELETE FROM SDUser", "DELETE FROM HelpdeskDetails", "DELETE FROM PortalUsers", "DELETE FROM GlobalConfig",
				"INSERT INTO AaaLogin (USER_ID, NAME) VALUES (2, 'req')", "INSERT INTO SDUser (USERID, USERTYPE) VALUES (2, 'Requester')",
				"INSERT INTO HelpdeskDetails (HELPDESKID, SHORTNAME, ISDEFAULT) VALUES (1, 'it', TRUE)", "INSERT INTO PortalUsers VALUES (2, 1)");
		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		Server server = new Server(0);
		// Annotation scanning runs before jetty-web.xml processing, so annotated servlets and
		// filters are found as well as the ones web.xml lists.
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
		WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
		// Classes load from the test class path first, so the web app shares the classes and
		// static state that TestData seeds.
		webApp.setParentLoaderPriority(true);
		server.setHandler(webApp);
		server.start();
		try {
			String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			// The cookie manager keeps the session cookie from the j_username sign-in, so the
			// later /HomePage.do request runs on that session.
			HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			HttpResponse<String> badParameter = get(client, base + "/api/v3/requests?row_count=ten");
			assertEquals(400, badParameter.statusCode());
			assertTrue(badParameter.body().contains("The value of the parameter row_count must be of type int."));
			assertEquals(404, get(client, base + "/NoRule.do?j_username=req").statusCode());
			HttpResponse<String> home = get(client, base + "/HomePage.do");
			assertEquals(302, home.statusCode());
			assertEquals(base + "/jsp/AuthError.jsp?ErrorMsg=sdp.common.header.autherror", home.headers().firstValue("Location").get());
		} finally {
			server.stop();
		}
	}

	/**
	 * The default HttpClient does not follow redirects, so the 302 and its Location header reach
	 * the test.
	 */
	private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
