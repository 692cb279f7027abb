/*
 * Carries one mail's addresses, subject, body, content type, inline-image flag and attachments.
 * The constructor is package-private, so OutgoingMailBuilder in this package is how one is made.
 * Every field is final and only read back through getters.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.Map;

/**
 * A mail ready to be sent; OutgoingMailBuilder makes it.
 */
public class OutgoingMail {

	private final String toAddress;
	private final String ccAddress;
	private final String title;
	private final String description;
	private final String contentType;
	private final boolean hasBase64InlineImage;
	/**
	 * build passes a fresh LinkedHashMap copy, so later builder changes do not reach this mail,
	 * though the byte arrays are shared.
	 */
	private final Map<String, byte[]> attachments;

	OutgoingMail(String toAddress, String ccAddress, String title, String description, String contentType, boolean hasBase64InlineImage, Map<String, byte[]> attachments) {
		this.toAddress = toAddress;
		this.ccAddress = ccAddress;
		this.title = title;
		this.description = description;
		this.contentType = contentType;
		this.hasBase64InlineImage = hasBase64InlineImage;
		this.attachments = attachments;
	}

	public String getToAddress() {
		return toAddress;
	}

	public String getCcAddress() {
		return ccAddress;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * "text/plain" unless the builder was given another type.
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * The HTML body may hold images as base64 data URIs; they are sent as inline parts.
	 */
	public boolean hasBase64InlineImage() {
		return hasBase64InlineImage;
	}

	/**
	 * File name to content, in the order added.
	 */
	public Map<String, byte[]> getAttachments() {
		return attachments;
	}
}
