// Stand-in for the outside request-security library: the URL rules of the security file.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties {

	private final List<URLRule> urlRules = new ArrayList<>();

	SecurityFilterProperties(Document document) {
		Map<String, String> regexes = new HashMap<>();
		NodeList regexNodes = document.getElementsByTagName("regex");
		for (int i = 0; i < regexNodes.getLength(); i++) {
			Element regex = (Element) regexNodes.item(i);
			regexes.put(regex.getAttribute("name"), regex.getAttribute("value"));
		}
		NodeList urls = document.getElementsByTagName("url");
		for (int i = 0; i < urls.getLength(); i++) {
			urlRules.add(new URLRule((Element) urls.item(i), regexes));
		}
	}

	/**
	 * The first rule whose path (a regular expression) matches the whole request path, or null.
	 */
	public URLRule getURLRule(String path) {
		return urlRules.stream().filter(rule -> path.matches(rule.getPath())).findFirst().orElse(null);
	}
}
