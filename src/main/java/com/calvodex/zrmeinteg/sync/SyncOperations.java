/*
 * Reads and changes the upload state of the analytics integration held in ZRConfiguration:
 * UploadStatus, UploadError and RegularSync. stopUploadActivities saves the failure before it logs
 * the message, so the stored state changes whatever happens to the log.
 */
package com.calvodex.zrmeinteg.sync;

import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.util.logging.Level;

/**
 * The state of the uploads to the analytics service.
 */
public class SyncOperations {

	private static SyncOperations operations = null;

	public static SyncOperations getInstance() {
		if (operations == null) {
			operations = new SyncOperations();
		}
		return operations;
	}

	/**
	 * Running, Failed, ... or empty when no upload has been made.
	 */
	public String getUploadStatus() throws Exception {
		String status = ConfigurationInterface.getConfigDetails("UploadStatus");
		// A null setting becomes "", so callers can compare the result without checking for null.
		return status == null ? "" : status;
	}

	public boolean isRegualarSyncEnabled() throws Exception {
		// An unset value, or any value other than "true", reads as disabled.
		return Boolean.parseBoolean(ConfigurationInterface.getConfigDetails("RegularSync"));
	}

	/**
	 * Marks the uploads Failed with the error kept; stopSchedules also turns regular sync off.
	 */
	public void stopUploadActivities(Boolean stopSchedules, String error, String message) throws Exception {
		// Each setting is written by its own statement, so a failure partway keeps the earlier
		// writes, for example Failed without the error.
		ConfigurationInterface.setConfigDetails("UploadStatus", "Failed");
		ConfigurationInterface.setConfigDetails("UploadError", error);
		// stopSchedules must not be null, because it is unboxed here.
		if (stopSchedules) {
			ConfigurationInterface.setConfigDetails("RegularSync", "false");
		}
		ZRLogger.log(Level.WARNING, message);
	}
}
