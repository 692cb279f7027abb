/*
 * Returns a new CoreReportDesigner for the user on every call; no instance is shared.
 */
package com.adventnet.servicedesk.reports.utils;

/**
 * Gives the report designer of a user.
 */
public class DesignerObject {

	public static CoreReportDesigner getDesignerObject(Long userId) {
		return new CoreReportDesigner(userId);
	}
}
