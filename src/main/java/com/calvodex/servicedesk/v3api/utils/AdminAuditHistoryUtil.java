/*
 * Records an admin change to an entity as AdminAuditHistory rows. getParamMapForAdminAudit packs
 * the operation, the entity and its id into a map. populateAdminAuditHistory reads that map for
 * every field difference and adds one row per difference. All rows of a call are gathered in one
 * data object and stored together.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.HashMap;
import java.util.List;

/**
 * Records admin changes in AdminAuditHistory, one row per changed field.
 */
public class AdminAuditHistoryUtil {

	private static AdminAuditHistoryUtil util = null;

	public static AdminAuditHistoryUtil getInstance() {
		if (util == null) {
			util = new AdminAuditHistoryUtil();
		}
		return util;
	}

	public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String entity, Long entityId, String entityName) {
		HashMap<String, Object> paramMap = new HashMap<>();
		paramMap.put("operation", operation);
		paramMap.put("entity", entity);
		paramMap.put("entityId", entityId);
		paramMap.put("entityName", entityName);
		return paramMap;
	}

	public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Object entityObject, HashMap<String, Object> paramMap) throws Exception {
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		// Taking the time once, before the loop, gives every row of one change the same AUDITTIME,
		// so the rows can be grouped by it.
		long auditTime = System.currentTimeMillis();
		for (FieldDiff diff : fieldDiffs) {
			Row row = new Row("AdminAuditHistory");
			row.set("OPERATION", paramMap.get("operation"));
			row.set("ENTITY", paramMap.get("entity"));
			row.set("ENTITYID", paramMap.get("entityId"));
			row.set("FIELD", diff.getField());
			// Values are stored as text; a null value stays null rather than becoming the string
			// "null".
			row.set("OLDVALUE", diff.getOldValue() == null ? null : diff.getOldValue().toString());
			row.set("NEWVALUE", diff.getNewValue() == null ? null : diff.getNewValue().toString());
			row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
			row.set("AUDITTIME", auditTime);
			dataObject.addRow(row);
		}
		// The rows are stored in one call after the loop; with an empty diff list no row is built.
		DataAccessUtil.getInstance().add(dataObject);
	}
}
