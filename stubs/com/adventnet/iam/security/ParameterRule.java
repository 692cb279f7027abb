// Stand-in for the outside request-security library: the allowed values of a request parameter.
package com.adventnet.iam.security;

import java.util.Map;

public class ParameterRule {

	private static final Map<String, String> DATA_TYPES = Map.of("int", "-?\\d{1,9}", "long", "-?\\d{1,18}", "double", "-?\\d+(\\.\\d+)?", "boolean", "true|false");

	private final String name;
	private final String allowedValueRegex;
	private final String pattern;
	private final String dataType;

	ParameterRule(String name, String allowedValueRegex, String pattern, String dataType) {
		this.name = name;
		this.allowedValueRegex = allowedValueRegex;
		this.pattern = pattern;
		this.dataType = dataType;
	}

	/**
	 * The regex as the rule names it: a named regex of the security file or a pattern.
	 */
	public String getAllowedValueRegex() {
		return allowedValueRegex;
	}

	public String getDataType() {
		return dataType;
	}

	String getName() {
		return name;
	}

	/**
	 * The error code of a value that breaks the rule, null for a valid or absent value.
	 */
	String check(String value) {
		if (value == null) {
			return null;
		}
		if (pattern != null && !value.matches(pattern)) {
			return "PATTERN_NOT_MATCHED";
		}
		if (dataType != null && !value.matches(DATA_TYPES.getOrDefault(dataType, "(?s).*"))) {
			return "DATATYPE_NOT_MATCHED";
		}
		return null;
	}
}
