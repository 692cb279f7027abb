/*
 * Lazily created shared instance holding three things: scheduled report settings read through
 * ReportDataUtil, a flag for a running schedule, and per-user report properties that
 * ReportRequestHandler and CoreReportDesigner write and read under keys prefixed with the user id.
 * It also packs generated report streams into an AES zip or one inline HTML page and mails them
 * through NotificationFactory, pairing titles and reports by index.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Report settings (GlobalConfig category Scheduled_Reports), the per-user report properties that a
 * generation records, and the packing and mailing of generated reports.
 */
public class ReportUtil {

	private static ReportUtil util = null;
	/**
	 * Keys look like 5_report_row_count. As a ConcurrentHashMap it rejects null values, so setting
	 * a property to null throws NullPointerException.
	 */
	private final Map<String, Object> userProperties = new ConcurrentHashMap<>();
	/**
	 * Read and written only through the synchronized accessors, which share the instance's
	 * monitor.
	 */
	private boolean scheduleReportRunning = false;

	public static synchronized ReportUtil getInstance() {
		if (util == null) {
			util = new ReportUtil();
		}
		return util;
	}

	public synchronized boolean getScheduleReportRunningStatus() {
		return scheduleReportRunning;
	}

	public synchronized void setScheduleReportRunningStatus(boolean running) {
		scheduleReportRunning = running;
	}

	/**
	 * "true" or "false": scheduled reports go out in password protected zips.
	 */
	public String isFileProtectionRequired() throws Exception {
		// A missing value, or anything other than true in any case, gives "false".
		return String.valueOf(Boolean.parseBoolean(ReportDataUtil.getInstance().getReportConfigParamValue("Scheduled_Reports", "File_Protection")));
	}

	public boolean isOrgLogoEnabled() throws Exception {
		return Boolean.parseBoolean(ReportDataUtil.getInstance().getReportConfigParamValue("Scheduled_Reports", "Org_Logo"));
	}

	/**
	 * The folder, or the folder of the file, exists and can be written.
	 */
	public boolean isPathAccessible(String path) {
		File file = new File(path);
		// A path that is an existing folder is checked itself, anything else through its parent.
		// The absolute form gives a relative name such as r.csv a parent.
		File folder = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
		return folder != null && folder.isDirectory() && folder.canWrite();
	}

	/**
	 * The user's report zip password; null for a null or unknown user.
	 */
	public String getPasswordForUserId(Long userId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL), "ZIPPASSWORD");
	}

	/**
	 * One AES encrypted zip with an entry &lt;title&gt;.&lt;format&gt; per report.
	 */
	public ByteArrayOutputStream zipMultipleReports(List<String> titles, List<ByteArrayOutputStream> reports, String password, String format) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Closing the stream before returning finishes the archive in the buffer.
		try (ZipOutputStream out = new ZipOutputStream(zip, password.toCharArray())) {
			for (int i = 0; i < titles.size(); i++) {
				ZipParameters parameters = new ZipParameters();
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(EncryptionMethod.AES);
				parameters.setFileNameInZip(titles.get(i) + "." + format.toLowerCase());
				out.putNextEntry(parameters);
				reports.get(i).writeTo(out);
				out.closeEntry();
			}
		}
		return zip;
	}

	/**
	 * The HTML reports one after the other, each under its title.
	 */
	public ByteArrayOutputStream inlineHtmlContent(List<String> titles, List<ByteArrayOutputStream> reports) throws IOException {
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		for (int i = 0; i < titles.size(); i++) {
			html.write(("<h3>" + XSSEncoder.getInstance().encodeHTML(titles.get(i)) + "</h3>").getBytes(StandardCharsets.UTF_8));
			reports.get(i).writeTo(html);
		}
		return html;
	}

	/**
	 * One mail to the comma list, with each report attached as &lt;title&gt;.&lt;extension&gt;.
	 */
	public void sendMailNotification(String to, String subject, String message, String contentType, List<String> titles, List<ByteArrayOutputStream> reports, String extension) throws Exception {
		OutgoingMailBuilder mail = new OutgoingMailBuilder().setToAddress(to).setTitle(subject).setDescription(message).setContentType(contentType);
		for (int i = 0; i < titles.size(); i++) {
			mail.addAttachment(titles.get(i) + "." + extension, reports.get(i).toByteArray());
		}
		NotificationFactory.getInstance().sendMail(mail.build());
	}

	public void clearUserProperties(Long userId) {
		// The prefix includes the underscore, so clearing user 5 removes 5_site_id but not
		// 50_site_id.
		userProperties.keySet().removeIf(key -> key.startsWith(userId + "_"));
	}

	public Object getUserReportProperties(String key) {
		return userProperties.get(key);
	}

	public void setUserReportProperties(String key, Object value) {
		userProperties.put(key, value);
	}
}
