// Stand-in for the outside request-security library: a <url> rule with its <action> rules.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class URLRule {

	private final String path;
	private final String actionParamName;
	private final List<ActionRule> actionRules = new ArrayList<>();

	URLRule(Element url, Map<String, String> regexes) {
		path = url.getAttribute("path");
		actionParamName = url.hasAttribute("operation-param") ? url.getAttribute("operation-param") : null;
		NodeList actions = url.getElementsByTagName("action");
		for (int i = 0; i < actions.getLength(); i++) {
			actionRules.add(new ActionRule(path, (Element) actions.item(i), regexes));
		}
	}

	String getPath() {
		return path;
	}

	public String getActionParamName() {
		return actionParamName;
	}

	/**
	 * The first action for the method (any, when it names none) and operation value (any, when it
	 * names none).
	 */
	public ActionRule getActionRule(String method, String actionParamValue) {
		for (ActionRule rule : actionRules) {
			if ((rule.getMethod() == null || rule.getMethod().equalsIgnoreCase(method))
					&& (rule.getOperation() == null || rule.getOperation().equals(actionParamValue))) {
				return rule;
			}
		}
		return null;
	}
}
