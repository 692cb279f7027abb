/*
 * Keeps two maps under the same key: the cached value and the tables it came from. DataAccessUtil
 * calls removeFromCacheForTables after each write.
 */
package com.adventnet.servicedesk.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of values read from the database. Each entry names the tables it was read from
 * and is dropped when one of them is written.
 */
public class CacheUtil {

	private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();
	private static final Map<String, List<String>> TABLES = new ConcurrentHashMap<>();

	public static Object getFromCache(String key) {
		return VALUES.get(key);
	}

	public static void addToCache(String key, Object value, List<String> tables) {
		VALUES.put(key, value);
		TABLES.put(key, tables);
	}

	public static void removeFromCacheForTables(Collection<String> tableNames) {
		TABLES.forEach((key, tables) -> {
			// Table names match ignoring case, so an entry read from WorkOrder is dropped when
			// WORKORDER is written. Removing entries during forEach is allowed on a
			// ConcurrentHashMap.
			if (tables.stream().anyMatch(table -> tableNames.stream().anyMatch(table::equalsIgnoreCase))) {
				VALUES.remove(key);
				TABLES.remove(key);
			}
		});
	}
}
