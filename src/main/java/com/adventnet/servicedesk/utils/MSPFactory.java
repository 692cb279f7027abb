/*
 * Hands out one shared MSPDeskUtil, created on the first call and returned on every later one.
 */
package com.adventnet.servicedesk.utils;

/**
 * Gives the utilities of the MSP edition.
 */
public class MSPFactory {

	private static MSPDeskUtil mspDeskUtil = null;

	public static MSPDeskUtil getMSPDeskUtil() {
		if (mspDeskUtil == null) {
			mspDeskUtil = new MSPDeskUtil();
		}
		return mspDeskUtil;
	}
}
