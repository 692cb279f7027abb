/*
 * Checks how DataRecorder queues changes for the analytics sync: changed records go to
 * PendingUploadRecords as module, key and operation, and changed lookup values go to
 * PendingStaticDataRecords with the values they refer to. Every test starts from the fixture in
 * clean(), where modules 1 (Request) and 2 (Request Sites) are on, integration and regular sync
 * are on, and work orders 10 and 11 share user 5, site 1 and one category, subcategory and item.
 * pending() and statics() flatten each queue into one string, with null meaning empty.
 */
package com.calvodex.zrmeinteg.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.TestData;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.sync.DataSyncer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.UserTransaction;

import org.junit.Before;
import org.junit.Test;

public class DataRecorderTest {

	private DataRecorder recorder;

	@Before
	public void clean() throws Exception {
		TestData.sql("DELETE FROM PendingUploadRecords", "DELETE FROM PendingStaticDataRecords", "DELETE FROM ZRModules", "DELETE FROM ZRConfiguration",
				"DELETE FROM WorkOrder", "DELETE FROM WorkOrderSites", "DELETE FROM SiteDefinition", "DELETE FROM CategoryDefinition",
				"DELETE FROM SubCategoryDefinition", "DELETE FROM ItemDefinition", "DELETE FROM UDF_PickListValues", "DELETE FROM SDUser", "DELETE FROM HelpdeskDetails",
				"INSERT INTO ZRModules VALUES (1, 'Request', TRUE), (2, 'Request Sites', TRUE)",
				"INSERT INTO ZRConfiguration VALUES ('RegularSync', 'true'), ('IntegrationStatus', 'true'), ('FromDate', '100')",
				"INSERT INTO SiteDefinition VALUES (1, 'Main')", "INSERT INTO CategoryDefinition VALUES (1, 'Hardware')",
				"INSERT INTO SubCategoryDefinition VALUES (1, 'Laptop')", "INSERT INTO ItemDefinition VALUES (1, 'Battery')",
				"INSERT INTO UDF_PickListValues VALUES (1, 'UDF_CHAR1', 'High'), (2, 'EMAILID', 'jo@desk')", "INSERT INTO SDUser (USERID, EMAILID) VALUES (5, 'jo@desk')",
				"INSERT INTO WorkOrder VALUES (10, 1, 200, 5, 1, 1, 1, 1, 'High'), (11, 2, 50, 5, 1, 1, 1, 1, 'High')",
				"INSERT INTO WorkOrderSites VALUES (10, 1), (11, 1)");
		// Tests set the thread's portal, and later ones assert what it is after recording, so it
		// must not carry over.
		MDHThreadLocal.remove();
		// changedBaseRowIsQueuedOnceAsUpdate adds a Request entry to this shared list, and that
		// entry decides whether a key is queued again.
		DataSyncer.getInstance().getClearList().clear();
		recorder = DataRecorder.getInstance();
	}

	private static DataObject read(String table, String keyColumn, long key) throws Exception {
		return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
	}

	/**
	 * The change is made only in memory, so the database keeps the old value and the recorder
	 * reports it as the previous one: subcategory 1 changed to Notebook is queued with Laptop as
	 * PRE_VALUE.
	 */
	private static DataObject changed(String table, String keyColumn, long key, String column, Object value) throws Exception {
		DataObject dataObject = read(table, keyColumn, key);
		dataObject.getRow(table).set(column, value);
		return dataObject;
	}

	/** Pending uploads as module:key:operation. */
	private static String pending() throws Exception {
		// Operation 1 is an add, 2 an update and 3 a delete, so 1:10:2 is an update of work order
		// 10 in module 1; LISTAGG over no rows gives null, which the tests read as an empty queue.
		return (String) TestData.value("SELECT LISTAGG(MODULEID || ':' || PKCOLUMNVALUE || ':' || OPERATIONID, ',') WITHIN GROUP (ORDER BY MODULEID, PKCOLUMNVALUE, ID) FROM PendingUploadRecords");
	}

	private static String statics() throws Exception {
		// Null columns are left out of each entry, as the expected strings show, e.g.
		// 1|Site|Main|HQ for an entry with no lookups.
		return (String) TestData.value("SELECT LISTAGG(CONCAT_WS('|', IMPACTMODULEID, ALIAS_NAME, PRE_VALUE, NEW_VALUE, REFERTOALIAS1, REFERTOVALUE1, REFERTOALIAS2, REFERTOVALUE2), ',') "
				+ "WITHIN GROUP (ORDER BY ID) FROM PendingStaticDataRecords");
	}

	@Test
	public void changedBaseRowIsQueuedOnceAsUpdate() throws Exception {
		DataObject workOrder = changed("WorkOrder", "WORKORDERID", 10, "UDF_CHAR1", "Low");
		recorder.addToNotificationRecord(workOrder);
		// The second identical call adds nothing, since the key already waits as an update.
		recorder.addToNotificationRecord(workOrder);
		assertEquals("1:10:2", pending());

		// while an upload runs, a row older than the module's clear-list time is being sent, so the key is queued again
		TestData.sql("UPDATE PendingUploadRecords SET OPERATIONTIME = 0", "INSERT INTO ZRConfiguration VALUES ('UploadStatus', 'Running')");
		DataSyncer.getInstance().getClearList().put("Request", new HashMap<>(Map.of("ClearListTime", System.currentTimeMillis())));
		recorder.addToNotificationRecord(workOrder);
		assertEquals("1:10:2,1:10:2", pending());

		// With module 1 disabled, a change to work order 11 queues nothing, so the queue stays as
		// it was.
		TestData.sql("UPDATE ZRModules SET ISENABLED = FALSE WHERE MODULEID = 1");
		recorder.addToNotificationRecord(changed("WorkOrder", "WORKORDERID", 11, "UDF_CHAR1", "Low"));
		assertEquals("1:10:2,1:10:2", pending());
	}

	@Test
	public void adminValueIsQueuedWithItsOneAndTwoLevelLookups() throws Exception {
		DataObject subcategory = changed("SubCategoryDefinition", "SUBCATEGORYID", 1, "NAME", "Notebook");
		recorder.addToNotificationRecord(subcategory);
		recorder.addToNotificationRecord(changed("ItemDefinition", "ITEMID", 1, "NAME", "Cell"));
		// The subcategory entry carries one lookup, its category; the item entry carries two,
		// subcategory then category. The item's subcategory is still Laptop because the Notebook
		// change was never saved.
		assertEquals("1|Subcategory|Laptop|Notebook|Category|Hardware,1|Item|Battery|Cell|Subcategory|Laptop|Category|Hardware", statics());

		// Under the MSP product name the same subcategory change is not queued, so the count stays
		// at 2; the property is cleared in finally so later tests run without it.
		System.setProperty("product.name", "CalvoDex ServiceDesk Plus - MSP");
		try {
			recorder.addToNotificationRecord(subcategory);
		} finally {
			System.clearProperty("product.name");
		}
		assertEquals(2L, TestData.value("SELECT COUNT(*) FROM PendingStaticDataRecords"));
	}

	@Test
	public void pickListValueIsQueuedUnderTheAliasOfItsBaseTableField() throws Exception {
		recorder.addToNotificationRecord(changed("UDF_PickListValues", "PICKLISTID", 1, "PICKLISTVALUE", "Critical"));
		recorder.addToNotificationRecord(changed("UDF_PickListValues", "PICKLISTID", 2, "PICKLISTVALUE", "Other"));
		// Pick-list 1 holds a UDF_CHAR1 value and is queued under the alias Impact Level;
		// pick-list 2 holds an EMAILID value and adds no entry.
		assertEquals("1|Impact Level|High|Critical", statics());
	}

	@Test
	public void siteNameIsQueuedAsValueAndAsParentUpdatesOfTheMultiSelectModule() throws Exception {
		recorder.addToNotificationRecord(changed("SiteDefinition", "SITEID", 1, "SITENAME", "HQ"));
		assertEquals("1|Site|Main|HQ", statics());
		// Renaming the site gives one value entry and an update of work order 10 in module 2.
		assertEquals("2:10:2", pending());
	}

	@Test
	public void changedJoinedRowQueuesTheRecordsThatShowIt() throws Exception {
		recorder.addToNotificationRecord(changed("SDUser", "USERID", 5, "EMAILID", "jo@new"));
		// Both work orders point at user 5, so the e-mail change queues both as updates and makes
		// no lookup entry.
		assertEquals("1:10:2,1:11:2", pending());
		assertNull(statics());
	}

	@Test
	public void deletedRecordsAreQueuedUnlessAStaticChangeRefersToThem() throws Exception {
		// The second row refers to work order 11 through REFERTOVALUE1, so deleting 11 queues
		// nothing for module 1, while 10 is queued as a delete. The WorkOrderSites row of 11 is
		// queued under module 2 as an update, giving 1:10:3,2:11:2.
		TestData.sql("INSERT INTO PendingStaticDataRecords (IMPACTMODULEID, ALIAS_NAME, REFERTOVALUE1) VALUES (1, 'Subcategory', 'Hardware'), (1, 'Subject', '11')");
		DataObject workOrders = DataAccessUtil.getInstance().get("WorkOrder", null);
		recorder.recordDeletedRecords(read("WorkOrder", "WORKORDERID", 10).getRow("WorkOrder"), workOrders);
		recorder.recordDeletedRecords(read("WorkOrder", "WORKORDERID", 11).getRow("WorkOrder"), workOrders);
		recorder.recordDeletedRecords(read("WorkOrderSites", "WORKORDERID", 11).getRow("WorkOrderSites"), workOrders);
		assertEquals("1:10:3,2:11:2", pending());
	}

	@Test
	public void entityKeysAreQueuedWhileRegularSyncIsOn() throws Exception {
		DataObject workOrders = DataAccessUtil.getInstance().get("WorkOrder", null);
		recorder.recordModifiedEntity(workOrders, "Request", "WorkOrder", "WORKORDERID");
		recorder.recordModifiedEntity(workOrders, "Request", "WorkOrder", "WORKORDERID");
		// The two modified-entity calls together queue each key once as an update; the delete call
		// then adds a delete per key, which sorts after the update by ID.
		recorder.recordingDeletedEntity(new Long[] { 10L, 11L }, "Request");
		assertEquals("1:10:2,1:10:3,1:11:2,1:11:3", pending());
		assertNull(MDHThreadLocal.getHelpdesk());

		// With RegularSync false, neither the modified nor the deleted call queues anything.
		TestData.sql("DELETE FROM PendingUploadRecords", "UPDATE ZRConfiguration SET PARAMVALUE = 'false' WHERE PARAMNAME = 'RegularSync'");
		recorder.recordModifiedEntity(workOrders, "Request", "WorkOrder", "WORKORDERID");
		recorder.recordingDeletedEntity(new Long[] { 10L }, "Request");
		assertNull(pending());
	}

	@Test
	public void adminChangeFromOutsideIsQueuedWhileTheIntegrationIsOn() throws Exception {
		recorder.updateforAA("Request", "Site", "Main", "HQ", "Category", "Hardware");
		TestData.sql("UPDATE ZRConfiguration SET PARAMVALUE = 'false' WHERE PARAMNAME = 'IntegrationStatus'");
		// With IntegrationStatus false this second change is dropped, so only the first, with its
		// Category lookup, is queued.
		recorder.updateforAA("Request", "Site", "HQ", "Head office", null, null);
		assertEquals("1|Site|Main|HQ|Category|Hardware", statics());
	}

	@Test
	public void addedAndModifiedRecordsQueryHoldsTheModulesAddsAndUpdatesBeforeItsClearListTime() throws Exception {
		long start = System.currentTimeMillis();
		// Rows 10 and 11 are an add and an update of module 1 at time 0; 12 is a delete, 13
		// belongs to module 2 and 14 is an update timed a minute ahead, past the clear-list time
		// the call takes, so those three are left out.
		TestData.sql("INSERT INTO PendingUploadRecords (MODULEID, PKCOLUMNVALUE, OPERATIONID, OPERATIONTIME) VALUES "
				+ "(1, 10, 1, 0), (1, 11, 2, 0), (1, 12, 3, 0), (2, 13, 2, 0), (1, 14, 2, " + (start + 60000) + ")");
		HashMap result = recorder.getAddedAndModifiedRecords(1, 100);
		// The returned SelectQuery is rendered to SQL and run as a subquery to read which keys it
		// selects.
		String sql = DataAccess.getSQL((SelectQuery) result.get("REGULARSYNCQUERY"));
		assertEquals("10,11", TestData.value("SELECT LISTAGG(PKCOLUMNVALUE, ',') WITHIN GROUP (ORDER BY PKCOLUMNVALUE) FROM (" + sql + ")"));
		// ClearListTime is taken during the call, so it is not earlier than start.
		assertTrue((Long) result.get("ClearListTime") >= start);
	}

	@Test
	public void pendingAdminChangesAreSentOldestFirstUntilOneIsRefused() throws Exception {
		// The received updates are emptied first so only this test's sends are compared.
		ReportClient.getReceivedUpdates().clear();
		// Traced by OPERATIONTIME: 1 belongs to disabled module 3 and stays queued; 2, with an
		// empty new value, is removed and sends nothing; 3 and 4 are sent and removed; 5, with no
		// new value, is refused, which throws and leaves 5 and 6 queued.
		TestData.sql("INSERT INTO ZRModules VALUES (3, 'Changes', FALSE)",
				"INSERT INTO PendingStaticDataRecords (IMPACTMODULEID, ALIAS_NAME, PRE_VALUE, NEW_VALUE, REFERTOALIAS1, REFERTOVALUE1, REFERTOALIAS2, REFERTOVALUE2, OPERATIONTIME) VALUES "
						+ "(1, 'Item', 'O''Brien', 'Cell', 'Sub\"category', 'Laptop', 'Category', 'Hardware', 4), (1, 'Is VIP', 'true', 'false', NULL, NULL, NULL, NULL, 3), "
						+ "(3, 'Site', 'Main', 'HQ', NULL, NULL, NULL, NULL, 1), (1, 'Site', 'Main', '', NULL, NULL, NULL, NULL, 2), "
						+ "(1, 'Site', 'Main', NULL, NULL, NULL, NULL, NULL, 5), (1, 'Site', 'HQ', 'Head office', NULL, NULL, NULL, NULL, 6)");
		try {
			recorder.updateModifiedConfigRecords();
			fail("the service refuses a change without a new value");
		} catch (IntegrationException refused) {
			// Booleans are sent as Yes and No, single quotes in values and double quotes in column
			// names are doubled, and each lookup is joined into the WHERE with and.
			assertEquals(Arrays.asList("Request {Is VIP=No} WHERE \"Is VIP\"='Yes'",
					"Request {Item=Cell} WHERE \"Item\"='O''Brien' and \"Sub\"\"category\"='Laptop' and \"Category\"='Hardware'"), ReportClient.getReceivedUpdates());
			assertEquals("1,5,6", TestData.value("SELECT LISTAGG(OPERATIONTIME, ',') WITHIN GROUP (ORDER BY OPERATIONTIME) FROM PendingStaticDataRecords"));
		}
	}

	@Test
	public void recordingNeedsATransactionAndReplaysForEveryPortal() throws Exception {
		TestData.sql("INSERT INTO HelpdeskDetails (HELPDESKID, NAME) VALUES (1, 'IT'), (2, 'HR')");
		MDHThreadLocal.setHelpdeskId(-1L);
		DataObject workOrder = read("WorkOrder", "WORKORDERID", 10);
		// Outside a transaction the call queues nothing.
		recorder.recordModifiedZRData(workOrder, workOrder.getRow("WorkOrder"), ZRMEHandlerConstant.OPERATION_DELETE);
		assertNull(pending());

		UserTransaction transaction = DataAccess.getUserTransaction();
		transaction.begin();
		try {
			recorder.recordModifiedZRData(workOrder, workOrder.getRow("WorkOrder"), ZRMEHandlerConstant.OPERATION_DELETE);
		} finally {
			transaction.commit();
		}
		// Inside a transaction the delete is recorded once for each of the two portals, and the
		// thread's portal is back to -1 afterwards.
		assertEquals("1:10:3,1:10:3", pending());
		assertEquals(Long.valueOf(-1), MDHThreadLocal.getHelpdesk());
		// Changes to ZRModules itself are ignored by the recorder; WorkOrder changes are not.
		assertTrue(recorder.checkTableToIgnoreZR(DataAccessUtil.getInstance().get("ZRModules", null)));
		assertFalse(recorder.checkTableToIgnoreZR(workOrder));
	}

	@Test
	public void databaseErrorWhileRecordingStopsTheUploadsWithTheErrorKept() throws Exception {
		MDHThreadLocal.setHelpdeskId(1L);
		DataObject requester = DataAccessUtil.getInstance().constructDataObject();
		Row user = new Row("SDUser");
		// A text USERID makes the recording fail in the database.
		user.set("USERID", "jo");
		user.set("EMAILID", "jo@new");
		requester.addRow(user);
		UserTransaction transaction = DataAccess.getUserTransaction();
		transaction.begin();
		try {
			// The error does not reach the caller: the call returns and the transaction commits.
			recorder.recordModifiedZRData(requester, user, ZRMEHandlerConstant.OPERATION_UPDATE);
		} finally {
			transaction.commit();
		}
		// The failure is kept in the configuration: uploads are marked Failed, regular sync is
		// turned off and the error message is stored.
		assertEquals("Failed", ConfigurationInterface.getConfigDetails("UploadStatus"));
		assertEquals("false", ConfigurationInterface.getConfigDetails("RegularSync"));
		assertEquals("Recording changes for the analytics sync failed. Uploads are stopped.", ConfigurationInterface.getConfigDetails("UploadError"));
	}
}
