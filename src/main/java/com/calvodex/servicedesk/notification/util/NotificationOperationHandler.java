/*
 * Keeps an in-memory set of notification ids per user, filled from the UserNotifications rows of
 * the data objects passed in. The one shared instance holds a concurrent map, so updates from
 * several threads can run together.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps in memory the notification ids of each user.
 */
public class NotificationOperationHandler {

	private static NotificationOperationHandler handler = null;

	private final Map<Long, Set<Long>> userNotifications = new ConcurrentHashMap<>();

	public static NotificationOperationHandler getInstance() {
		if (handler == null) {
			handler = new NotificationOperationHandler();
		}
		return handler;
	}

	public void updateUserNotificationsCache(DataObject dataObject) {
		for (Iterator<?> rows = dataObject.getRows("UserNotifications"); rows.hasNext();) {
			Row row = (Row) rows.next();
			// Only adds: ids already cached stay even when they are absent from this data object,
			// and a repeated id is stored once. Each user's set is created atomically on first
			// use.
			userNotifications.computeIfAbsent(row.getLong("USERID"), id -> ConcurrentHashMap.newKeySet()).add(row.getLong("DYNAMICNOTIFICATIONID"));
		}
	}
}
