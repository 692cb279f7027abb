/*
 * Answers portal (helpdesk) questions by reading HelpdeskDetails, PortalUsers, UserRoles and
 * WorkOrder on every call, with no caching. read wraps data-layer failures in
 * IllegalStateException, so these methods declare no exceptions. values gathers one Long column
 * from all matching rows. The portal short name and the org-admin check depend on what
 * MDHThreadLocal holds for the current thread.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Settings of a multi-portal (MDH) setup, read from HelpdeskDetails, PortalUsers and UserRoles.
 */
public class MDHSettings {

	private static MDHSettings settings = null;

	public static MDHSettings getInstance() {
		if (settings == null) {
			settings = new MDHSettings();
		}
		return settings;
	}

	private static DataObject read(String tableName, Criteria criteria) {
		try {
			return DataAccessUtil.getInstance().get(tableName, criteria);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Keeps the row order of the data object; an empty result gives an empty list, never null.
	 */
	private static List<Long> values(String tableName, Criteria criteria, String column) {
		List<Long> values = new ArrayList<>();
		for (Iterator<?> rows = read(tableName, criteria).getRows(tableName); rows.hasNext();) {
			values.add(((Row) rows.next()).getLong(column));
		}
		return values;
	}

	public boolean isMDHSetup() {
		// Loads every HelpdeskDetails row just to count them: more than one row means a
		// multi-portal setup, while one row or none gives false.
		return getHelpdeskDetails().size() > 1;
	}

	public Long getDefaultHelpdeskId() {
		// Looks up rows with ISDEFAULT true; if several are flagged, the first one read wins.
		return (Long) read("HelpdeskDetails", new Criteria(Column.getColumn("HelpdeskDetails", "ISDEFAULT"), true, QueryConstants.EQUAL)).getFirstValue("HelpdeskDetails", "HELPDESKID");
	}

	public List<Long> getAccessiblePortals(Long userId) {
		// Every HELPDESKID the user is listed under in PortalUsers, with duplicates kept as
		// stored.
		return values("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL), "HELPDESKID");
	}

	public boolean isOrganizationAdmin() {
		// Checks the thread's current user for SDOrgAdmin, not a user passed in.
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
	}

	public ArrayList<Long> getAllOrganizationAdmins() {
		// Every user holding an SDOrgAdmin UserRoles row, copied into an ArrayList to fit the
		// return type.
		return new ArrayList<>(values("UserRoles", new Criteria(Column.getColumn("UserRoles", "ROLENAME"), "SDOrgAdmin", QueryConstants.EQUAL), "USERID"));
	}

	/**
	 * An API v3 request that authenticates with an authtoken header instead of a session.
	 */
	public boolean isPureRestAPICall(HttpServletRequest request) {
		// Both parts must hold: a session call on the same path, or an authtoken header on another
		// path, does not count.
		return SecurityUtil.getRequestPath(request).startsWith("/api/v3") && request.getHeader("authtoken") != null;
	}

	public String getPortalShortNameForHelpdesk() {
		// Only what loadHelpdeskDetails left on this thread; null if it was never called or was
		// called with null.
		return MDHThreadLocal.getPortalShortName();
	}

	public boolean isHelpDeskCreationInProcess() {
		// True while any HelpdeskDetails row has STATUS CREATING; the matching rows are read only
		// to test for emptiness.
		return !read("HelpdeskDetails", new Criteria(Column.getColumn("HelpdeskDetails", "STATUS"), "CREATING", QueryConstants.EQUAL)).isEmpty();
	}

	public boolean isHelpDeskDeletionInProcess() {
		// Same test as the one above, for STATUS DELETING.
		return !read("HelpdeskDetails", new Criteria(Column.getColumn("HelpdeskDetails", "STATUS"), "DELETING", QueryConstants.EQUAL)).isEmpty();
	}

	public Map<Long, Row> getHelpdeskDetails() {
		// LinkedHashMap keeps the order the rows were read in; a repeated HELPDESKID keeps the
		// later row.
		Map<Long, Row> helpdesks = new LinkedHashMap<>();
		for (Iterator<?> rows = read("HelpdeskDetails", null).getRows("HelpdeskDetails"); rows.hasNext();) {
			Row row = (Row) rows.next();
			helpdesks.put(row.getLong("HELPDESKID"), row);
		}
		return helpdesks;
	}

	public Long getHelpdeskId(Long workOrderId) {
		// HELPDESKID of the WorkOrder row with that id. The lookup is not limited to the thread's
		// current portal.
		return (Long) read("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).getFirstValue("WorkOrder", "HELPDESKID");
	}
}
