package com.adventnet.servicedesk.utils;

/**
 * Account and site handling of the MSP edition.
 */
public class MSPDeskUtil {
}
