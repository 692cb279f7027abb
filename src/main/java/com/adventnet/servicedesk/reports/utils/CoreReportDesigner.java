/*
 * Looks up a report's query by reportId and narrows it to the account and site held in the user's
 * report properties. It caps the rows at a limit chosen from the result's columns, then renders
 * either the rows or their counts grouped by the first one or two columns, as CSV or an HTML
 * table. The output is written to report_file and also returned, and the row count goes back into
 * ReportUtil's user properties, with level and limit added when rows were cut. The public entry
 * points differ only in groupColumns: 0 for plain, 1 for summary, 2 for matrix.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Runs a report's query and renders its rows as an HTML table or as CSV.
 */
public class CoreReportDesigner {

	private final Long userId;
	private Properties properties;

	CoreReportDesigner(Long userId) {
		this.userId = userId;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public ByteArrayOutputStream generateReportCompiledJasper(Object form, Properties prop) throws Exception {
		return generate(prop, 0);
	}

	/**
	 * Counts the rows by the first two columns of the result.
	 */
	public ByteArrayOutputStream generateMatrixReportCompiledJasper(Object form, Properties prop) throws Exception {
		return generate(prop, 2);
	}

	/**
	 * Counts the rows by the first column of the result.
	 */
	public ByteArrayOutputStream generateCompiledSummaryReport(Object form, Properties prop) throws Exception {
		return generate(prop, 1);
	}

	public ByteArrayOutputStream generateSQLReport(Object form, String title, boolean isPreview, Properties prop) throws Exception {
		return generate(prop, 0);
	}

	/**
	 * The report of prop's reportId, limited to the account and site that the user's report properties hold.
	 */
	private ByteArrayOutputStream generate(Properties prop, int groupColumns) throws Exception {
		// reportId must parse as a long. The account and site properties must be Strings, as
		// ReportRequestHandler stores them, or the cast fails.
		RowMap<String, Object> report = ReportDataUtil.getInstance().getReports().get(Long.valueOf(prop.getProperty("reportId")));
		ReportUtil reportUtil = ReportUtil.getInstance();
		return generate(report.getString("QUERY"), report.getLong("MODULE_ID"), (String) reportUtil.getUserReportProperties(userId + "_account_id"),
				(String) reportUtil.getUserReportProperties(userId + "_site_id"), prop, groupColumns);
	}

	/**
	 * Renders the query's rows (counted by the first groupColumns columns, when 1 or 2) in prop's report_type, writes them
	 * to report_file and records the row count in the user's report properties, with the complexity level and row limit
	 * when the limit cut the rows. A positive account or site keeps only its rows when the result has that column.
	 */
	public ByteArrayOutputStream generate(String query, Long moduleId, String accountId, String siteId, Properties prop, int groupColumns) throws Exception {
		List<String> columns = new ArrayList<>();
		List<String[]> rows = new ArrayList<>();
		List<Long> params = new ArrayList<>();
		StringBuilder limitedQuery = new StringBuilder("SELECT * FROM (" + query + ") R");
		boolean cut;
		int level;
		Integer limit;
		try (Connection connection = DataAccess.getConnection()) {
			// This statement is prepared only to read the column labels. Upper-casing them lets
			// ACCOUNTID, SITEID, DESCRIPTION and UDF_CHAR match whatever case the query used.
			try (PreparedStatement statement = connection.prepareStatement(query)) {
				ResultSetMetaData metaData = statement.getMetaData();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					columns.add(metaData.getColumnLabel(i).toUpperCase(Locale.ROOT));
				}
			}
			String[][] limits = { { "ACCOUNTID", accountId }, { "SITEID", siteId } };
			for (String[] column : limits) {
				// A filter applies only for a positive id whose column is in the result. With both
				// set the query becomes SELECT * FROM (query) R WHERE ACCOUNTID = ? AND SITEID =
				// ?; when neither applies, the original query runs unchanged.
				Long id = getPositiveId(column[1]);
				if (id != null && columns.contains(column[0])) {
					limitedQuery.append(params.isEmpty() ? " WHERE " : " AND ").append(column[0]).append(" = ?");
					params.add(id);
				}
			}
			ReportStabilityUtil stability = ReportStabilityUtil.getInstance();
			boolean hasUDFChar = columns.stream().anyMatch(column -> column.startsWith("UDF_CHAR"));
			// DESCRIPTION gives level 1, a UDF_CHAR column or the Requests module gives level 2,
			// and anything else gives 3. The module lookup runs only when no UDF_CHAR column is
			// present.
			level = columns.contains("DESCRIPTION") ? 1 : hasUDFChar || isRequestModule(moduleId) ? 2 : 3;
			// Level 2 reached through UDF_CHAR uses the UDF_CHAR limit, and level 2 reached
			// through the module uses the request limit. The defaults are 25000, 50000, 50000 and
			// 100000.
			limit = level == 1 ? stability.getDescRowLimit() : hasUDFChar ? stability.getUDFCharRowLimit() : level == 2 ? stability.getRequestRowLimit() : stability.getMaxRowLimit();
			try (PreparedStatement statement = connection.prepareStatement(params.isEmpty() ? query : limitedQuery.toString())) {
				for (int i = 0; i < params.size(); i++) {
					statement.setLong(i + 1, params.get(i));
				}
				// One row beyond the limit is fetched so the loop can tell a cut result from one
				// that fits exactly.
				statement.setMaxRows(limit + 1);
				try (ResultSet rs = statement.executeQuery()) {
					// rs.next() runs before the size check, so cut records whether another row
					// existed. With limit 2 and three rows, the third next() is true and the size
					// check ends the loop with cut true; with exactly two rows it returns false.
					while ((cut = rs.next()) && rows.size() < limit) {
						String[] row = new String[columns.size()];
						for (int i = 0; i < row.length; i++) {
							row[i] = rs.getObject(i + 1) == null ? "" : rs.getObject(i + 1).toString();
						}
						rows.add(row);
					}
				}
			}
		}
		byte[] bytes = render(groupColumns > 0 ? count(columns.get(0), rows, groupColumns) : table(columns, rows), prop).getBytes(StandardCharsets.UTF_8);
		Files.write(Paths.get(prop.getProperty("report_file")), bytes);
		ReportUtil reportUtil = ReportUtil.getInstance();
		// The row count is recorded on every run. A run that is not cut leaves any earlier level
		// and limit values under those keys in place.
		reportUtil.setUserReportProperties(userId + "_report_row_count", rows.size());
		if (cut) {
			reportUtil.setUserReportProperties(userId + "_report_complexity_level", level);
			reportUtil.setUserReportProperties(userId + "_report_row_limit", limit.longValue());
		}
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		report.writeBytes(bytes);
		return report;
	}

	private static Long getPositiveId(String id) {
		try {
			// "12" gives 12, while "0", negatives, null and non-numbers give null, since parseLong
			// throws NumberFormatException for null too.
			return Long.parseLong(id) > 0 ? Long.valueOf(id) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean isRequestModule(Long moduleId) throws Exception {
		// True when the ReportModule row's NAME is Requests in any case. No matching row gives
		// null and so false.
		return "Requests".equalsIgnoreCase((String) DBUtilities.getInstance().getResultObject("ReportModule", new Criteria(Column.getColumn("ReportModule", "MODULE_ID"), moduleId, QueryConstants.EQUAL), "NAME"));
	}

	private static List<String[]> table(List<String> columns, List<String[]> rows) {
		List<String[]> table = new ArrayList<>();
		table.add(columns.toArray(new String[0]));
		table.addAll(rows);
		return table;
	}

	/**
	 * One line per value of the first column, with the number of rows per value of the second column (or in all).
	 */
	private static List<String[]> count(String firstColumn, List<String[]> rows, int groupColumns) {
		Map<String, Map<String, Integer>> counts = new LinkedHashMap<>();
		Set<String> across = new LinkedHashSet<>();
		for (String[] row : rows) {
			String column = groupColumns == 2 ? row[1] : "Count";
			across.add(column);
			counts.computeIfAbsent(row[0], value -> new HashMap<>()).merge(column, 1, Integer::sum);
		}
		List<String> header = new ArrayList<>(across);
		header.add(0, firstColumn);
		List<String[]> table = new ArrayList<>();
		table.add(header.toArray(new String[0]));
		counts.forEach((value, cells) -> {
			String[] line = new String[header.size()];
			line[0] = value;
			for (int i = 1; i < line.length; i++) {
				line[i] = String.valueOf(cells.getOrDefault(header.get(i), 0));
			}
			table.add(line);
		});
		return table;
	}

	/**
	 * CSV, or an HTML table headed by the logo file when prop names one.
	 */
	private static String render(List<String[]> table, Properties prop) throws Exception {
		// report_type is required. HTML and INLINEHTML give the same document, and any other type
		// throws IllegalArgumentException.
		String format = prop.getProperty("report_type").toUpperCase(Locale.ROOT);
		StringBuilder text = new StringBuilder();
		if (format.equals("CSV")) {
			for (String[] line : table) {
				for (int i = 0; i < line.length; i++) {
					// Every cell is quoted and inner quotes are doubled, so He said "hi" becomes
					// "He said ""hi""".
					text.append(i > 0 ? "," : "").append('"').append(line[i].replace("\"", "\"\"")).append('"');
				}
				text.append('\n');
			}
			return text.toString();
		}
		if (!format.equals("HTML") && !format.equals("INLINEHTML")) {
			throw new IllegalArgumentException("Reports cannot be rendered as " + format);
		}
		text.append("<html><body>");
		String logo = prop.getProperty("logo");
		// A logo path that is not an existing file is skipped. An existing file is embedded as a
		// PNG data URI whatever its format.
		if (logo != null && new File(logo).isFile()) {
			text.append("<img src=\"data:image/png;base64,").append(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(logo)))).append("\"><br>");
		}
		text.append("<table border=\"1\">");
		for (int i = 0; i < table.size(); i++) {
			String cell = i == 0 ? "th>" : "td>";
			text.append("<tr>");
			for (String value : table.get(i)) {
				text.append('<').append(cell).append(XSSEncoder.getInstance().encodeHTML(value)).append("</").append(cell);
			}
			text.append("</tr>");
		}
		return text.append("</table></body></html>").toString();
	}
}
