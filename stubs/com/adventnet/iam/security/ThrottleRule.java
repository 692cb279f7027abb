// Stand-in for the outside request-security library: at most threshold requests within duration ms.
package com.adventnet.iam.security;

public class ThrottleRule {

	private final int threshold;
	private final long duration;

	ThrottleRule(int threshold, long duration) {
		this.threshold = threshold;
		this.duration = duration;
	}

	public int getThreshold() {
		return threshold;
	}

	public long getDuration() {
		return duration;
	}
}
