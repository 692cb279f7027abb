/*
 * Parses an XML file of the analytics integration into a DOM document through a lazily created
 * shared instance; each call builds a new parser with default factory settings.
 */
package com.calvodex.zrmeinteg.common;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads the data files of the analytics integration.
 */
public class IntegCommonUtil {

	private static IntegCommonUtil util = null;

	public static IntegCommonUtil getInstance() {
		if (util == null) {
			util = new IntegCommonUtil();
		}
		return util;
	}

	public Document getAsXMLDoc(String path) throws Exception {
		// A missing file or malformed XML surfaces as an exception thrown by parse.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}
}
