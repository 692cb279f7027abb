/*
 * Parses the User-Agent header once with the useragentutils library and answers the browser family
 * and operating system names from it.
 */
package com.adventnet.servicedesk.util;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;

/**
 * Browser family and operating system named by a User-Agent header; null where they are unknown.
 */
public class UserAgentReader {

	private final UserAgent userAgent;

	public UserAgentReader(String header) {
		userAgent = UserAgent.parseUserAgentString(header);
	}

	public String getBrowserName() {
		// The browser's group is used, so a specific version reports its family's name.
		Browser browser = userAgent.getBrowser().getGroup();
		return browser == Browser.UNKNOWN ? null : browser.getName();
	}

	public String getBrowserOperatingSystem() {
		OperatingSystem os = userAgent.getOperatingSystem();
		return os == OperatingSystem.UNKNOWN ? null : os.getName();
	}
}
