/*
 * Empties the pending tables and upserts demo rows over a plain JDBC connection. Then, inside one
 * user transaction, it updates work order 1, deletes work order 2 and renames subcategory 1,
 * handing each changed row and its operation to DataRecorder. After the commit it prints both
 * pending tables, calls updateModifiedConfigRecords, prints what ReportClient received and prints
 * the static pending table again, so the last two prints show what that call changed. Every write
 * goes through DataAccessUtil, which drops cached entries of the tables it writes.
 */
package com.adventnet.servicedesk.examples;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Iterator;

import javax.transaction.UserTransaction;

/**
 * From fresh demo rows and empty pending tables: in one transaction changes a request, deletes
 * another and renames a subcategory, recording each for the analytics sync; shows the pending work
 * and pushes the admin change to the service.
 */
public class AnalyticsRecorderExample {

	/**
	 * The two DELETEs empty the pending tables so the prints show only this run's records. MERGE
	 * ... KEY inserts or replaces by key, so the example can run again without duplicate-key
	 * errors. Both work orders start with UDF_CHAR1 'High'.
	 */
	private static final String[] DEMO_DATA = { "DELETE FROM PendingUploadRecords", "DELETE FROM PendingStaticDataRecords",
			"MERGE INTO ZRModules KEY (MODULEID) VALUES (1, 'Request', TRUE), (2, 'Request Sites', TRUE)",
			"MERGE INTO ZRConfiguration KEY (PARAMNAME) VALUES ('RegularSync', 'true'), ('IntegrationStatus', 'true'), ('FromDate', '0')",
			"MERGE INTO HelpdeskDetails (HELPDESKID, NAME, SHORTNAME, ISDEFAULT) KEY (HELPDESKID) VALUES (1, 'IT', 'it', TRUE)",
			"MERGE INTO CategoryDefinition KEY (CATEGORYID) VALUES (1, 'Hardware')", "MERGE INTO SubCategoryDefinition KEY (SUBCATEGORYID) VALUES (1, 'Laptop')",
			"MERGE INTO WorkOrder (WORKORDERID, HELPDESKID, CREATEDTIME, CATEGORYID, SUBCATEGORYID, UDF_CHAR1) KEY (WORKORDERID) VALUES (1, 1, 1, 1, 1, 'High'), (2, 1, 1, 1, 1, 'High')" };

	public static void main(String[] args) throws Exception {
		try (Connection connection = DataAccess.getConnection(); Statement statement = connection.createStatement()) {
			for (String sql : DEMO_DATA) {
				statement.execute(sql);
			}
		}
		DataRecorder recorder = DataRecorder.getInstance();
		// Helpdesk 1 is the HELPDESKID that the seeded work orders carry.
		MDHThreadLocal.setHelpdeskId(1L);
		UserTransaction transaction = DataAccess.getUserTransaction();
		transaction.begin();
		edit(recorder, "WorkOrder", "WORKORDERID", "UDF_CHAR1", "Low");
		// Work order 2 is read before the delete because afterwards there is no row left to pass
		// to the recorder.
		DataObject deleted = read("WorkOrder", "WORKORDERID", 2L);
		DataAccessUtil.getInstance().delete(criteria("WorkOrder", "WORKORDERID", 2L));
		recorder.recordModifiedZRData(deleted, deleted.getRow("WorkOrder"), ZRMEHandlerConstant.OPERATION_DELETE);
		edit(recorder, "SubCategoryDefinition", "SUBCATEGORYID", "NAME", "Notebook");
		transaction.commit();

		print("PendingUploadRecords");
		print("PendingStaticDataRecords");
		recorder.updateModifiedConfigRecords();
		System.out.println("sent to the analytics service: " + ReportClient.getReceivedUpdates());
		print("PendingStaticDataRecords");
	}

	private static Criteria criteria(String table, String keyColumn, Long key) {
		return new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL);
	}

	private static DataObject read(String table, String keyColumn, Long key) throws Exception {
		return DataAccessUtil.getInstance().get(table, criteria(table, keyColumn, key));
	}

	/**
	 * Sets the column of row 1, records the change, then writes it.
	 */
	private static void edit(DataRecorder recorder, String table, String keyColumn, String column, String value) throws Exception {
		// The recorder receives the data object after updateRow has marked the change but before
		// update writes it and clears cached entries for the table.
		DataObject dataObject = read(table, keyColumn, 1L);
		Row row = dataObject.getRow(table);
		row.set(column, value);
		dataObject.updateRow(row);
		recorder.recordModifiedZRData(dataObject, row, ZRMEHandlerConstant.OPERATION_UPDATE);
		DataAccessUtil.getInstance().update(dataObject);
	}

	private static void print(String table) throws Exception {
		System.out.println(table + ":");
		// Passes null criteria and prints each row's own text form.
		for (Iterator<?> rows = DataAccessUtil.getInstance().get(table, null).getRows(table); rows.hasNext();) {
			System.out.println("  " + rows.next());
		}
	}
}
