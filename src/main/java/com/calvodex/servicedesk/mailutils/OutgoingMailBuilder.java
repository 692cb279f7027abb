/*
 * Collects mail fields through chained setters that each return this builder; build then turns
 * them into an OutgoingMail. Setters can run in any order and be repeated, with the last value
 * winning. Nothing is checked, so unset addresses, title or body reach the mail as null.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.LinkedHashMap;
import java.util.Map;

public class OutgoingMailBuilder {

	private String toAddress;
	private String ccAddress;
	private String title;
	private String description;
	/**
	 * Default type; HTML bodies need an explicit setContentType such as "text/html".
	 */
	private String contentType = "text/plain";
	private boolean hasBase64InlineImage;
	/**
	 * Insertion-ordered so the attachments keep the order they were added in. A repeated file name
	 * replaces the earlier content but keeps its first position.
	 */
	private final Map<String, byte[]> attachments = new LinkedHashMap<>();

	/**
	 * One address or a comma list.
	 */
	public OutgoingMailBuilder setToAddress(String toAddress) {
		this.toAddress = toAddress;
		return this;
	}

	public OutgoingMailBuilder setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
		return this;
	}

	public OutgoingMailBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public OutgoingMailBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	public OutgoingMailBuilder setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public OutgoingMailBuilder setHasBase64InlineImage(boolean hasBase64InlineImage) {
		this.hasBase64InlineImage = hasBase64InlineImage;
		return this;
	}

	public OutgoingMailBuilder addAttachment(String fileName, byte[] content) {
		attachments.put(fileName, content);
		return this;
	}

	public OutgoingMail build() {
		// Copies the attachments, so the builder can be changed or reused after build without
		// altering mails already built.
		return new OutgoingMail(toAddress, ccAddress, title, description, contentType, hasBase64InlineImage, new LinkedHashMap<>(attachments));
	}
}
