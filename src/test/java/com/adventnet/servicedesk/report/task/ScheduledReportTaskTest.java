/*
 * Tests the scheduled report task end to end. Each test writes reports, schedules and settings
 * into the database, runs the task through TaskRunner for one schedule id, and checks the mails
 * caught by an in-process SMTP server or the files written to a temporary folder. clean empties
 * the tables and adds two users, each with a mail address and a zip password; owner mails are
 * expected at user 1's address. Helpers split received MIME messages into parts by name and open
 * password-protected zips, with line endings made uniform before comparing text.
 */
package com.adventnet.servicedesk.report.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.TestData;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskRunner;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScheduledReportTaskTest {

	/**
	 * The query gives three rows in two columns. OPEN_CSV is its expected CSV, with every value
	 * quoted and LF line ends. MATRIX_CSV counts the same rows by STATUS down and PRIORITY across;
	 * for example, Closed has 1 High and 0 Low.
	 */
	private static final String OPEN = "SELECT * FROM (VALUES ('Open', 'High'), ('Open', 'Low'), ('Closed', 'High')) T(STATUS, PRIORITY)";
	private static final String OPEN_CSV = "\"STATUS\",\"PRIORITY\"\n\"Open\",\"High\"\n\"Open\",\"Low\"\n\"Closed\",\"High\"\n";
	private static final String MATRIX_CSV = "\"STATUS\",\"High\",\"Low\"\n\"Open\",\"1\",\"1\"\n\"Closed\",\"1\",\"0\"\n";

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void clean() throws Exception {
		// The host and port are set before every test so the task's mail code sends to this
		// server.
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		// Every table the tests write is emptied first, so mail and row counts start from zero;
		// GlobalConfig is emptied too, so each setting holds only in the test that inserts it.
		TestData.sql("DELETE FROM ReportScheduleTask", "DELETE FROM ReportScheduleMapping", "DELETE FROM ScheduleSiteMapping", "DELETE FROM ReportDefinition",
				"DELETE FROM ReportModule", "DELETE FROM SDUser", "DELETE FROM SystemLog", "DELETE FROM GlobalConfig",
				"INSERT INTO SDUser (USERID, EMAILID, ZIPPASSWORD) VALUES (1, 'owner@desk.example', 'ownerpw'), (2, 'ann@desk.example', 'annpw')");
	}

	@After
	public void edition() {
		// Only the MSP test sets product.name; clearing it keeps the other tests in the default
		// edition.
		System.clearProperty("product.name");
	}

	private static String quote(String value) {
		// Doubles single quotes so that titles and queries can sit inside INSERT text, so "it's"
		// becomes 'it''s'; null becomes SQL NULL.
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}

	private static void report(long id, String title, long type, String query, long module) throws Exception {
		// The values go to ReportDefinition by position: id, title, module, type, query.
		TestData.sql("INSERT INTO ReportDefinition VALUES (" + id + ", " + quote(title) + ", " + module + ", " + type + ", " + quote(query) + ")");
	}

	private static void schedule(long id, String mails, String location, String format, long... reports) throws Exception {
		// The task id is used for both of the first two columns, and run passes that same id.
		// Every schedule gets the subject Weekly and the message Hello, and format is put in
		// unescaped. Each report listed gets one mapping row, in order.
		TestData.sql("INSERT INTO ReportScheduleTask VALUES (" + id + ", " + id + ", 1, 1, " + quote(location) + ", " + quote(mails) + ", '" + format + "', 'Weekly', 'Hello')");
		for (long report : reports) {
			TestData.sql("INSERT INTO ReportScheduleMapping VALUES (" + id + ", " + report + ")");
		}
	}

	private static void run(long instanceId) throws Exception {
		// The assertions read mails and files as soon as main returns, so they depend on the task
		// having finished by then.
		TaskRunner.main(new String[] { ScheduledReportTask.class.getName(), String.valueOf(instanceId) });
	}

	private MimeMessage[] mails(int count) {
		// Each recipient of a mail is counted as one received message, so a mail sent to two
		// people gives two.
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(count, mails.length);
		return mails;
	}

	/**
	 * The mail's parts by file name or content id; the text under "".
	 */
	private static Map<String, byte[]> parts(Part part) throws Exception {
		// A LinkedHashMap keeps the parts in message order, which the tests compare as keySet
		// text; parts without a file name or content id share the key "", so a later one replaces
		// an earlier one.
		Map<String, byte[]> parts = new LinkedHashMap<>();
		if (part.getContent() instanceof Multipart) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				parts.putAll(parts(multipart.getBodyPart(i)));
			}
		} else {
			// An inline image's content id keeps its angle brackets, as in <image1>.
			String contentId = part instanceof MimeBodyPart ? ((MimeBodyPart) part).getContentID() : null;
			parts.put(part.getFileName() != null ? part.getFileName() : contentId != null ? contentId : "", part.getInputStream().readAllBytes());
		}
		return parts;
	}

	private static String text(byte[] bytes) {
		// Mail transport uses CRLF line ends; they are turned into LF to match the expected
		// strings.
		return new String(bytes, StandardCharsets.UTF_8).replace("\r\n", "\n");
	}

	private static Map<String, String> unzip(byte[] zip, String password) throws Exception {
		// A TreeMap keeps the entries sorted by name; every entry must be encrypted, and a wrong
		// password makes reading throw ZipException.
		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), password.toCharArray())) {
			for (LocalFileHeader entry; (entry = in.getNextEntry()) != null;) {
				assertTrue(entry.isEncrypted());
				entries.put(entry.getFileName(), text(in.readAllBytes()));
			}
		}
		return entries;
	}

	@Test
	public void mailsOneMessageWithEveryReportAttached() throws Exception {
		// The colon in "Closed: all" becomes an underscore in the file name "Closed_ all.csv"; the
		// text body comes first, then one attachment per report in schedule order.
		report(1, "Open", 1, OPEN, 1);
		report(2, "Closed: all", 1, "SELECT 'Closed' AS STATUS", 1);
		schedule(7, "owner@desk.example, ann@desk.example", null, "CSV", 1, 2);
		run(7);
		MimeMessage[] mails = mails(2);
		// The same Message-ID on both received copies shows that one message went to both
		// recipients rather than one message each.
		assertEquals(mails[0].getMessageID(), mails[1].getMessageID());
		assertEquals("Weekly", mails[1].getSubject());
		Map<String, byte[]> parts = parts(mails[1]);
		assertEquals("[, Open.csv, Closed_ all.csv]", parts.keySet().toString());
		assertEquals("Hello", text(parts.get("")));
		assertEquals(OPEN_CSV, text(parts.get("Open.csv")));
		assertEquals("\"STATUS\"\n\"Closed\"\n", text(parts.get("Closed_ all.csv")));
	}

	@Test
	public void inlineHtmlPutsTheReportsAndTheLogoInTheBody() throws Exception {
		TestData.sql("INSERT INTO GlobalConfig VALUES ('Scheduled_Reports', 'Org_Logo', 'true')");
		// Writing three known bytes to the company logo path lets the test check that the inline
		// image is that file.
		File logo = new File(ServiceDeskUtil.getInstance().getCompanyLogo("getPath"));
		logo.getParentFile().mkdirs();
		Files.write(logo.toPath(), new byte[] { 1, 2, 3 });
		report(1, "R&D", 1, OPEN, 1);
		schedule(7, "ann@desk.example", null, "INLINEHTML", 1);
		run(7);
		// The second run has no message, so its body must start directly with the first report's
		// heading; that mail is mails[1].
		TestData.sql("UPDATE ReportScheduleTask SET MESSAGE = NULL");
		run(7);
		logo.delete();
		MimeMessage[] mails = mails(2);
		// The & in the title "R&D" is escaped as &amp; in the heading.
		assertTrue(text(parts(mails[1]).get("")).startsWith("<br><h3>R&amp;D</h3><html>"));
		Map<String, byte[]> parts = parts(mails[0]);
		// The logo is sent as an inline part with content id <image1>, and the body refers to it
		// as cid:image1.
		assertEquals("[, <image1>]", parts.keySet().toString());
		assertArrayEquals(new byte[] { 1, 2, 3 }, parts.get("<image1>"));
		String body = text(parts.get(""));
		assertTrue(body, body.startsWith("Hello<br><h3>R&amp;D</h3><html><body><img src=\"cid:image1\"><br><table border=\"1\"><tr><th>STATUS</th><th>PRIORITY</th></tr>"));
		assertTrue(body, body.endsWith("<tr><td>Closed</td><td>High</td></tr></table></body></html>"));
	}

	@Test
	public void locationGetsOneFilePerReportOrOneProtectedZip() throws Exception {
		report(1, "Open", 1, OPEN, 1);
		report(2, "Closed", 1, "SELECT 'Closed' AS STATUS", 1);
		File plain = folder.newFolder();
		File zipped = folder.newFolder();
		// With no mail addresses and a location, each report is written as its own file named with
		// a 13-digit millisecond time, an underscore and the title.
		schedule(7, null, plain.getPath(), "CSV", 1, 2);
		run(7);
		File[] files = plain.listFiles();
		// substring(14) skips the 13 digits and the underscore, so the files sort by title: Closed
		// before Open.
		Arrays.sort(files, (a, b) -> a.getName().substring(14).compareTo(b.getName().substring(14)));
		assertEquals(2, files.length);
		assertTrue(files[0].getName().matches("\\d{13}_Closed\\.csv") && files[1].getName().matches("\\d{13}_Open\\.csv"));
		assertEquals(OPEN_CSV, text(Files.readAllBytes(files[1].toPath())));

		// With File_Protection on, the same schedule writes one zip that opens with user 1's
		// password.
		TestData.sql("INSERT INTO GlobalConfig VALUES ('Scheduled_Reports', 'File_Protection', 'true')",
				"UPDATE ReportScheduleTask SET SCHEDULELOCATION = " + quote(zipped.getPath()));
		run(7);
		File[] zips = zipped.listFiles();
		assertEquals(1, zips.length);
		assertTrue(zips[0].getName().matches("\\d+_1\\.zip"));
		assertEquals(OPEN_CSV, unzip(Files.readAllBytes(zips[0].toPath()), "ownerpw").get("Open.csv"));
		// A schedule that has only a location sends no mail.
		mails(0);
	}

	@Test
	public void protectedMailGivesEachRecipientAZipUnderTheirPassword() throws Exception {
		TestData.sql("INSERT INTO GlobalConfig VALUES ('Scheduled_Reports', 'File_Protection', 'true')");
		report(1, "Open", 1, OPEN, 1);
		// Only two of the three addresses belong to users; the third gets no mail, so two messages
		// are expected.
		schedule(7, "owner@desk.example,ann@desk.example,nobody@desk.example", null, "CSV", 1);
		run(7);
		for (MimeMessage mail : mails(2)) {
			// The recipient's address decides which user's password should open that mail's zip.
			String password = mail.getAllRecipients()[0].toString().startsWith("ann") ? "annpw" : "ownerpw";
			Map<String, byte[]> parts = parts(mail);
			// The protected mail adds a note on the password after the schedule's message.
			assertEquals("Hello\n\nThe attached reports are protected with your report password.", text(parts.remove("")));
			String zipName = parts.keySet().iterator().next();
			assertTrue(zipName.matches("1_\\d+\\.zip"));
			assertEquals(OPEN_CSV, unzip(parts.get(zipName), password).get("Open.csv"));
			try {
				// Opening with the other user's password must throw ZipException from unzip;
				// reaching fail means the zip was not protected per user.
				unzip(parts.get(zipName), password.equals("annpw") ? "ownerpw" : "annpw");
				fail("another user's password opens no zip");
			} catch (ZipException expected) {
			}
		}
	}

	@Test
	public void reportWithoutRowsMarksTheSubjectOrTheMessage() throws Exception {
		report(1, "Open", 1, OPEN, 1);
		// The WHERE 1 = 0 query keeps a column but returns no rows.
		report(2, "Empty", 1, "SELECT 1 AS ID FROM DUAL WHERE 1 = 0", 1);
		schedule(7, "ann@desk.example", null, "CSV", 2);
		schedule(8, "ann@desk.example", null, "CSV", 1, 2);
		run(7);
		run(8);
		MimeMessage[] mails = mails(2);
		// Schedule 7 has only the empty report, so its mail's subject is prefixed, it has no
		// attachment and its body explains why.
		assertEquals("No data available to generate report: Weekly", mails[0].getSubject());
		Map<String, byte[]> parts = parts(mails[0]);
		assertEquals("[]", parts.keySet().toString());
		assertEquals("Hello\nThe scheduled report was not generated due to lack of data.", text(parts.get("")));
		assertEquals("Weekly", mails[1].getSubject());
		parts = parts(mails[1]);
		assertEquals("[, Open.csv]", parts.keySet().toString());
		// Schedule 8 attaches the report that has rows and names the empty one in the body, with
		// no subject prefix.
		assertEquals("Hello\n\nEmpty - The scheduled report was not generated due to lack of data.", text(parts.get("")));
	}

	@Test
	public void failedReportsSendTheErrorMailOrANoteBesideTheOthers() throws Exception {
		report(1, "Open", 1, OPEN, 1);
		report(3, "Broken", 1, "SELECT * FROM NoSuchTable", 1);
		// PDF output is rejected, so schedule 7 sends the critical mail carrying the report title,
		// the message and the exception text.
		schedule(7, "ann@desk.example", null, "PDF", 1);
		schedule(8, "ann@desk.example", null, "CSV", 1, 3);
		run(7);
		run(8);
		MimeMessage[] mails = mails(2);
		assertEquals("Critical : Unable to generate scheduled report", mails[0].getSubject());
		String body = text(parts(mails[0]).get(""));
		assertTrue(body, body.contains("Report Title : Open<br>Your Message : Hello<br>"));
		assertTrue(body, body.contains("java.lang.IllegalArgumentException: Reports cannot be rendered as PDF"));
		Map<String, byte[]> parts = parts(mails[1]);
		assertEquals("[, Open.csv]", parts.keySet().toString());
		// In schedule 8 the failing report is named in the body while the working report is still
		// attached.
		assertEquals("Hello\n\nBroken - The scheduled report was not generated due to some internal error.", text(parts.get("")));
	}

	@Test
	public void ownerIsMailedAndLogWrittenWithoutAUsableDestination() throws Exception {
		report(1, "Open", 1, OPEN, 1);
		// Schedule 7 has neither mail addresses nor a location, and schedule 8's location does not
		// exist; both are reported to the owner and logged.
		schedule(7, null, null, "CSV", 1);
		schedule(8, null, new File(folder.getRoot(), "missing").getPath(), "CSV", 1);
		run(7);
		run(8);
		MimeMessage[] mails = mails(2);
		assertEquals("owner@desk.example", mails[0].getAllRecipients()[0].toString());
		assertEquals("Invalid Scheduled Report", mails[0].getSubject());
		assertEquals("owner@desk.example", mails[1].getAllRecipients()[0].toString());
		assertEquals("Critical : Unable to generate scheduled report", mails[1].getSubject());
		assertTrue(text(parts(mails[1]).get("")).contains("<b>Report Title</b> : Open<br>"));
		// The SystemLog row is found by user 1 and by the task id inside its message, and its
		// title tells which check failed.
		assertEquals("Invalid path or mail given", TestData.value("SELECT TITLE FROM SystemLog WHERE USERID = 1 AND MESSAGE LIKE '%Task ID	:	7%'"));
		assertEquals("Invalid path or Given path not accessible", TestData.value("SELECT TITLE FROM SystemLog WHERE USERID = 1 AND MESSAGE LIKE '%Task ID	:	8%'"));
	}

	@Test
	public void disableAllGeneratesAndSendsNothing() throws Exception {
		// The value is in upper case and still disables the task, so the check ignores case.
		TestData.sql("INSERT INTO GlobalConfig VALUES ('Scheduled_Reports', 'Disable_All', 'TRUE')");
		report(1, "Open", 1, OPEN, 1);
		schedule(7, "ann@desk.example", folder.getRoot().getPath(), "CSV", 1);
		run(7);
		mails(0);
		// Nothing is written to the location, and no mail is sent.
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void rowLimitOfTheReportsLevelCutsTheRowsAndAddsTheNote() throws Exception {
		// The general limit is 2 rows, description reports are limited to 1, and the Requests
		// module, inserted as module 3, is limited by REQUEST_ROW_LIMIT.
		TestData.sql("INSERT INTO GlobalConfig VALUES ('REPORT_STABILITY', 'MAX_ROW_LIMIT', '2'), ('REPORT_STABILITY', 'DESC_ROW_LIMIT', '1'),"
				+ " ('REPORT_STABILITY', 'REQUEST_ROW_LIMIT', '1')", "INSERT INTO ReportModule VALUES (3, 'Requests', FALSE)");
		report(1, "Open", 1, OPEN, 1);
		report(2, "Notes", 1, "SELECT * FROM (VALUES ('a'), ('b')) T(DESCRIPTION)", 1);
		report(3, "Requests", 1, "SELECT * FROM (VALUES (1), (2)) T(ID)", 3);
		report(4, "Two", 1, "SELECT * FROM (VALUES (1), (2)) T(ID)", 1);
		for (long id = 1; id <= 4; id++) {
			schedule(id, "ann@desk.example", null, "CSV", id);
			run(id);
		}
		MimeMessage[] mails = mails(4);
		String note = "Hello\n\nImportant Note : ";
		assertEquals(note + "Only the first 2 rows are included in this report.", text(parts(mails[0]).get("")));
		// The three-row report is cut to its first 2 rows.
		assertEquals("\"STATUS\",\"PRIORITY\"\n\"Open\",\"High\"\n\"Open\",\"Low\"\n", text(parts(mails[0]).get("Open.csv")));
		assertEquals(note + "Reports with a description column include only the first 1 rows.", text(parts(mails[1]).get("")));
		assertEquals(note + "Only the first 2 rows are included in this report.", text(parts(mails[2]).get("")));
		// The Requests report is cut to one row.
		assertEquals("\"ID\"\n\"1\"\n", text(parts(mails[2]).get("Requests.csv")));
		// Two rows equal the limit, so nothing is cut and no note is added.
		assertEquals("Hello", text(parts(mails[3]).get("")));
	}

	@Test
	public void everyReportTypeRendersItsRows() throws Exception {
		// Module 9 is inserted with its flag TRUE, and the Api reports are built on it; they must
		// render like the reports of module 1.
		TestData.sql("INSERT INTO ReportModule VALUES (9, 'Assets', TRUE)");
		String[] titles = { "Tabular", "Matrix", "Matrix4", "Summary", "Audit", "History", "Query" };
		// The type codes pair with the titles by index: 1 Tabular, 3 Matrix, 4 Matrix4, 5 Summary,
		// 6 Audit, 7 History, 8 Query.
		long[] types = { 1, 3, 4, 5, 6, 7, 8 };
		for (int i = 0; i < titles.length; i++) {
			report(i + 1, titles[i], types[i], OPEN, 1);
		}
		report(8, "ApiTabular", 1, OPEN, 9);
		report(9, "ApiMatrix", 3, OPEN, 9);
		schedule(7, "ann@desk.example", null, "CSV", 1, 2, 3, 4, 5, 6, 7, 8, 9);
		run(7);
		Map<String, byte[]> parts = parts(mails(1)[0]);
		for (String title : new String[] { "Tabular", "Audit", "History", "Query", "ApiTabular" }) {
			assertEquals(title, OPEN_CSV, text(parts.get(title + ".csv")));
		}
		for (String title : new String[] { "Matrix", "Matrix4", "ApiMatrix" }) {
			assertEquals(title, MATRIX_CSV, text(parts.get(title + ".csv")));
		}
		// Summary counts rows per STATUS: Open has 2 rows and Closed has 1.
		assertEquals("\"STATUS\",\"Count\"\n\"Open\",\"2\"\n\"Closed\",\"1\"\n", text(parts.get("Summary.csv")));
	}

	@Test
	public void mspScheduleSiteAndAccountLimitTheRows() throws Exception {
		// The MSP product name turns on filtering by the schedule's site and account.
		System.setProperty("product.name", "AdventNet CalvoDex ServiceDesk Plus - MSP");
		String sites = "SELECT * FROM (VALUES (1, 10, 100), (2, 10, 200), (3, 20, 100)) T(ID, ACCOUNTID, SITEID)";
		// Schedule 7 is mapped to site 100 and account 10. Only the row with ID 1 has both, so the
		// designer report and the module 9 report each keep just that row.
		TestData.sql("INSERT INTO ReportModule VALUES (9, 'Assets', TRUE)", "INSERT INTO ScheduleSiteMapping VALUES (7, 100, 10)");
		report(1, "Designer", 1, sites, 1);
		report(2, "Api", 1, sites, 9);
		report(3, "Other", 1, OPEN, 1);
		schedule(7, "ann@desk.example", null, "CSV", 1, 2, 3);
		schedule(8, "ann@desk.example", null, "CSV", 1);
		run(7);
		run(8);
		MimeMessage[] mails = mails(2);
		Map<String, byte[]> parts = parts(mails[0]);
		String header = "\"ID\",\"ACCOUNTID\",\"SITEID\"\n";
		assertEquals(header + "\"1\",\"10\",\"100\"\n", text(parts.get("Designer.csv")));
		assertEquals(header + "\"1\",\"10\",\"100\"\n", text(parts.get("Api.csv")));
		// The report whose rows have no ACCOUNTID or SITEID column is left whole.
		assertEquals(OPEN_CSV, text(parts.get("Other.csv")));
		// Schedule 8 has no site mapping, so all three rows are kept: a header and three rows make
		// 4 lines, and split drops the trailing empty string.
		assertEquals(4, text(parts(mails[1]).get("Designer.csv")).split("\n").length);
	}
}
