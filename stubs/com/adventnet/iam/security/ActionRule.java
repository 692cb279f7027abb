// Stand-in for the outside request-security library: an <action> of a URL rule; attributes that
// the library does not know are the product's custom attributes.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ActionRule {

	private static final List<String> KNOWN_ATTRIBUTES = Arrays.asList("method", "operation", "authentication", "roles", "api");

	private final String path;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<ParameterRule> parameterRules = new ArrayList<>();
	private final List<UploadFileRule> uploadFileRules = new ArrayList<>();
	private RollingWindowThrottleRule throttleRule;

	ActionRule(String path, Element action, Map<String, String> regexes) {
		this.path = path;
		NamedNodeMap nodes = action.getAttributes();
		for (int i = 0; i < nodes.getLength(); i++) {
			attributes.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
		}
		NodeList params = action.getElementsByTagName("param");
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			String regex = param.hasAttribute("regex") ? param.getAttribute("regex") : null;
			parameterRules.add(new ParameterRule(param.getAttribute("name"), regex, regexes.getOrDefault(regex, regex), param.hasAttribute("type") ? param.getAttribute("type") : null));
		}
		NodeList files = action.getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++) {
			uploadFileRules.add(new UploadFileRule(((Element) files.item(i)).getAttribute("extensions").split(",")));
		}
		NodeList throttles = action.getElementsByTagName("throttle");
		if (throttles.getLength() > 0) {
			Element throttle = (Element) throttles.item(0);
			throttleRule = new RollingWindowThrottleRule(Integer.parseInt(throttle.getAttribute("threshold")), Long.parseLong(throttle.getAttribute("duration")), Long.parseLong(throttle.getAttribute("lock-period")));
		}
	}

	public String getPath() {
		return path;
	}

	public String getCustomAttribute(String name) {
		return KNOWN_ATTRIBUTES.contains(name) ? null : attributes.get(name);
	}

	public boolean isAPI() {
		return "true".equals(attributes.get("api"));
	}

	public String getAuthentication() {
		return attributes.get("authentication");
	}

	/**
	 * Null when the action names no roles.
	 */
	public String[] getRoles() {
		return attributes.containsKey("roles") ? attributes.get("roles").split(",") : null;
	}

	public List<UploadFileRule> getUploadFileRuleList() {
		return uploadFileRules;
	}

	String getMethod() {
		return attributes.get("method");
	}

	String getOperation() {
		return attributes.get("operation");
	}

	List<ParameterRule> getParameterRules() {
		return parameterRules;
	}

	RollingWindowThrottleRule getThrottleRule() {
		return throttleRule;
	}

	@Override
	public String toString() {
		return path + attributes;
	}
}
