// Stand-in for the SAML sign-in service: SAML is on when the system property saml.enabled is true.
package com.adventnet.authentication.saml.util;

public class SamlUtil {

	public static boolean isSamlEnabled() {
		return Boolean.getBoolean("saml.enabled");
	}
}
