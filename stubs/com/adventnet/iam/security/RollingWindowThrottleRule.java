// Stand-in for the outside request-security library: a throttle over a rolling window that locks
// the URL for lock-period ms once passed.
package com.adventnet.iam.security;

public class RollingWindowThrottleRule extends ThrottleRule {

	private final long lockPeriod;

	RollingWindowThrottleRule(int threshold, long duration, long lockPeriod) {
		super(threshold, duration);
		this.lockPeriod = lockPeriod;
	}

	public long getLockPeriod() {
		return lockPeriod;
	}
}
