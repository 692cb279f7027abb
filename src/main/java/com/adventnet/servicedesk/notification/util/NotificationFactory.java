/*
 * Builds a MIME message from an OutgoingMail and sends it with Transport. The message is a
 * multipart/mixed whose first part is a multipart/related holding the body and any inline images,
 * followed by one part per attachment. When the mail says it has inline base64 images, each data
 * URI in the description becomes a separate image part referenced by content ID.
 * sendMailNotification only assembles an OutgoingMail and hands it to sendMail.
 */
package com.adventnet.servicedesk.notification.util;

import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends mails over SMTP; the system properties mail.smtp.host, mail.smtp.port and mail.from name the server and sender.
 */
public class NotificationFactory {

	/**
	 * Group 1 is the image MIME type and group 2 the base64 payload of a
	 * src="data:image/...;base64,..." attribute.
	 */
	private static final Pattern BASE64_IMAGE = Pattern.compile("src=\"data:(image/[\\w.+-]+);base64,([^\"]*)\"");
	private static NotificationFactory factory = null;

	public static NotificationFactory getInstance() {
		if (factory == null) {
			factory = new NotificationFactory();
		}
		return factory;
	}

	public void sendMail(OutgoingMail mail) throws MessagingException {
		MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
		// With no argument the sender comes from the session, which reads mail.from from the
		// system properties.
		message.setFrom();
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.getToAddress()));
		if (mail.getCcAddress() != null) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(mail.getCcAddress()));
		}
		message.setSubject(mail.getTitle(), "UTF-8");
		MimeMultipart related = new MimeMultipart("related");
		MimeBodyPart text = new MimeBodyPart();
		// The text part is added first, so it stays the first body part and the first image sees a
		// count of 1.
		related.addBodyPart(text);
		String description = mail.getDescription();
		if (mail.hasBase64InlineImage()) {
			Matcher image = BASE64_IMAGE.matcher(description);
			StringBuffer html = new StringBuffer();
			while (image.find()) {
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(Base64.getMimeDecoder().decode(image.group(2)), image.group(1))));
				// The content ID and the replacement both use the count before this part is added.
				// The first image therefore becomes image1 and is referenced as cid:image1, the
				// next one image2.
				part.setContentID("<image" + related.getCount() + ">");
				part.setDisposition(MimeBodyPart.INLINE);
				image.appendReplacement(html, "src=\"cid:image" + related.getCount() + "\"");
				related.addBodyPart(part);
			}
			description = image.appendTail(html).toString();
		}
		// Set after the replacement so the body refers to the cid: parts instead of the data URIs.
		text.setContent(description, mail.getContentType() + "; charset=UTF-8");
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(related);
		MimeMultipart content = new MimeMultipart();
		content.addBodyPart(body);
		// Each attachment is sent as application/octet-stream, named by its map key.
		for (Map.Entry<String, byte[]> attachment : mail.getAttachments().entrySet()) {
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getValue(), "application/octet-stream")));
			part.setFileName(attachment.getKey());
			content.addBodyPart(part);
		}
		message.setContent(content);
		Transport.send(message);
	}

	/**
	 * attachments: file name to content, or null.
	 */
	public void sendMailNotification(String to, String subject, String message, String cc, String contentType, Map<String, byte[]> attachments) throws MessagingException {
		OutgoingMailBuilder mail = new OutgoingMailBuilder().setToAddress(to).setCcAddress(cc).setTitle(subject).setDescription(message).setContentType(contentType);
		if (attachments != null) {
			attachments.forEach(mail::addAttachment);
		}
		sendMail(mail.build());
	}
}
