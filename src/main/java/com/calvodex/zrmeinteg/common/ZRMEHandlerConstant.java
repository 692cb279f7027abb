/*
 * Constants shared by the analytics integration: the logger name, the relative path of the
 * config-records table file, and the ids of the add, update and delete operations.
 */
package com.calvodex.zrmeinteg.common;

import java.io.File;

/**
 * Names and operation ids of the analytics integration.
 */
public class ZRMEHandlerConstant {

	public static final String ZREPORTS = "zreports";
	/**
	 * Begins with the platform separator, so it is appended to a directory path such as the root
	 * dir.
	 */
	public static final String CONFIG_RECORDS_TABLES_XML = File.separator + "sdp" + File.separator + "ConfigRecordsTables.xml";

	public static final long OPERATION_ADD = 1;
	public static final long OPERATION_UPDATE = 2;
	public static final long OPERATION_DELETE = 3;
}
