/*
 * Exception carrying a message and a numeric error code, which may be null, read back through
 * getErrorCode.
 */
package com.adventnet.servicedesk.reports.utils;

/**
 * A report that could not be generated, with the code of the reason.
 */
public class ReportException extends Exception {

	private final Long errorCode;

	public ReportException(String message, Long errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public Long getErrorCode() {
		return errorCode;
	}
}
