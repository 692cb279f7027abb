// Stand-in for the outside request-security library: the files an action accepts.
package com.adventnet.iam.security;

public class UploadFileRule {

	private final String[] allowedExtensions;

	UploadFileRule(String[] allowedExtensions) {
		this.allowedExtensions = allowedExtensions;
	}

	public String[] getAllowedExtensions() {
		return allowedExtensions;
	}
}
