// Stand-in for the outside request-security library: the sign-in types of a request.
package com.adventnet.iam.security;

public class Authenticator {

	public enum AUTH_TYPE {
		PASSWORD("password");

		private final String value;

		AUTH_TYPE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
