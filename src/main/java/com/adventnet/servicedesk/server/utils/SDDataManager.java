/*
 * Returns the server home from the server.home system property with a separator appended. When the
 * property is unset on a Unix-like system, the result is server/.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * The server home: the system property server.home, by default the folder "server".
 */
public class SDDataManager {

	private static SDDataManager manager = null;

	public static SDDataManager getInstance() {
		if (manager == null) {
			manager = new SDDataManager();
		}
		return manager;
	}

	/**
	 * The server home with a trailing separator.
	 */
	public String getRootDir() {
		return System.getProperty("server.home", "server") + File.separator;
	}
}
