/*
 * An integration failure whose message is the decimal text of its error code, so code 5 gives the
 * message "5".
 */
package com.calvodex.zrmeinteg.common;

/**
 * A failure of the analytics integration, named by its error code.
 */
public class IntegrationException extends Exception {

	public IntegrationException(int errorCode) {
		super(String.valueOf(errorCode));
	}
}
