/*
 * Keeps, per user id, the set of HttpSessions registered at sign-in, so that all of them can be
 * invalidated at once. The map and each per-user set are concurrent, so registrations and removals
 * may run on different threads.
 */
package com.calvodex.mdh;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * The HttpSessions that the sign-in opened, per user.
 */
public class MDHUsers {

	private static MDHUsers users = null;

	private final Map<Long, Set<HttpSession>> sessions = new ConcurrentHashMap<>();

	public static MDHUsers getInstance() {
		if (users == null) {
			users = new MDHUsers();
		}
		return users;
	}

	public void addActiveSession(Long userId, HttpSession session) {
		// computeIfAbsent creates the user's set atomically on first use; adding the same session
		// twice keeps one entry.
		sessions.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet()).add(session);
	}

	public void removeAllActiveSessions(Long userId) {
		// The entry is removed before invalidating, so sessions registered for that user
		// afterwards go into a new set that this call does not touch.
		Set<HttpSession> userSessions = sessions.remove(userId);
		if (userSessions != null) {
			for (HttpSession session : userSessions) {
				try {
					session.invalidate();
				} catch (IllegalStateException alreadyInvalidated) {
					// the session ended on its own
				}
			}
		}
	}

	/**
	 * True when one of the roles is held by every organisation admin without being granted.
	 */
	public boolean containsOrgAdminImpliedRole(List<String> roles) {
		// An exact, case-sensitive match on SDAdmin only.
		return roles.contains("SDAdmin");
	}
}
