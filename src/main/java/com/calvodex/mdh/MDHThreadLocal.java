/*
 * Holds per-thread state: the current portal, its short name, the current user and two flags, each
 * in its own ThreadLocal. Requests on different threads therefore never see each other's values.
 * Code serving a request sets them first (loadHelpdeskDetails, setUserId), and readers such as
 * ServiceDeskUtil.getUserId pick them up later on the same thread. remove clears all five, which
 * matters when pooled threads are reused.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The portal (helpdesk) and user that the current thread works for.
 */
public class MDHThreadLocal {

	private static final ThreadLocal<Long> HELPDESK_ID = new ThreadLocal<>();
	private static final ThreadLocal<String> PORTAL_SHORT_NAME = new ThreadLocal<>();
	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> ORG_ADMIN_OPERATION = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> USER_SKIP_VALIDATION = new ThreadLocal<>();

	public static Long getHelpdesk() {
		return HELPDESK_ID.get();
	}

	public static void setHelpdeskId(Long helpdeskId) {
		// Sets only the id; a short name left by an earlier loadHelpdeskDetails stays, so the two
		// can disagree.
		HELPDESK_ID.set(helpdeskId);
	}

	/**
	 * Sets the portal and its short name; null clears both.
	 */
	public static void loadHelpdeskDetails(Long helpdeskId) {
		HELPDESK_ID.set(helpdeskId);
		// The old short name is cleared before the read, so a failed lookup cannot leave the
		// previous portal's name beside the new id.
		PORTAL_SHORT_NAME.set(null);
		if (helpdeskId != null) {
			try {
				Object shortName = DataAccessUtil.getInstance().get("HelpdeskDetails", new Criteria(Column.getColumn("HelpdeskDetails", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)).getFirstValue("HelpdeskDetails", "SHORTNAME");
				PORTAL_SHORT_NAME.set((String) shortName);
			} catch (Exception e) {
				// The new id stays set even when the read fails.
				throw new IllegalStateException(e);
			}
		}
	}

	public static String getPortalShortName() {
		return PORTAL_SHORT_NAME.get();
	}

	public static Long getUserId() {
		return USER_ID.get();
	}

	public static void setUserId(Long userId) {
		USER_ID.set(userId);
	}

	public static void setOrgAdminOperation(Boolean isOrgAdminOperation) {
		ORG_ADMIN_OPERATION.set(isOrgAdminOperation);
	}

	public static void setUserSkipValidation(boolean skipValidation) {
		USER_SKIP_VALIDATION.set(skipValidation);
	}

	public static void remove() {
		// Clears every slot, the two flags included, so the next task on a pooled thread finds all
		// getters returning null.
		HELPDESK_ID.remove();
		PORTAL_SHORT_NAME.remove();
		USER_ID.remove();
		ORG_ADMIN_OPERATION.remove();
		USER_SKIP_VALIDATION.remove();
	}
}
