// Stand-in for the outside request-security library: why a request was refused.
package com.adventnet.iam.security;

import java.util.TreeMap;

public class IAMSecurityException extends RuntimeException {

	private final String errorCode;
	private ParameterRule parameterRule;
	private URLAccessInfo urlAccessInfo;
	private AccessInfoLock accessInfoLock;

	IAMSecurityException(String errorCode, ParameterRule parameterRule) {
		super(errorCode);
		this.errorCode = errorCode;
		this.parameterRule = parameterRule;
	}

	IAMSecurityException(String errorCode, ThrottleRule throttleRule, long violatedTimeInMillis) {
		super(errorCode);
		this.errorCode = errorCode;
		TreeMap<Long, ThrottleRule> throttleRuleMap = new TreeMap<>();
		throttleRuleMap.put(throttleRule.getDuration(), throttleRule);
		this.urlAccessInfo = new URLAccessInfo(new ThrottlesRule(throttleRuleMap));
		this.accessInfoLock = new AccessInfoLock(violatedTimeInMillis);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getParameterName() {
		return parameterRule == null ? null : parameterRule.getName();
	}

	public ParameterRule getParameterRule() {
		return parameterRule;
	}

	public URLAccessInfo getURLAccessInfo() {
		return urlAccessInfo;
	}

	public AccessInfoLock getAccessInfoLock() {
		return accessInfoLock;
	}

	public static class URLAccessInfo {
		private final ThrottlesRule throttlesRule;

		URLAccessInfo(ThrottlesRule throttlesRule) {
			this.throttlesRule = throttlesRule;
		}

		public ThrottlesRule getThrottlesRule() {
			return throttlesRule;
		}
	}

	/**
	 * The throttles of the URL by window duration.
	 */
	public static class ThrottlesRule {
		private final TreeMap<Long, ThrottleRule> throttleRuleMap;

		ThrottlesRule(TreeMap<Long, ThrottleRule> throttleRuleMap) {
			this.throttleRuleMap = throttleRuleMap;
		}

		public TreeMap<Long, ThrottleRule> getThrottleRuleMap() {
			return throttleRuleMap;
		}
	}

	public static class AccessInfoLock {
		private final long violatedTimeInMillis;

		AccessInfoLock(long violatedTimeInMillis) {
			this.violatedTimeInMillis = violatedTimeInMillis;
		}

		public long getViolatedTimeInMillis() {
			return violatedTimeInMillis;
		}
	}
}
