/*
 * A HashMap of a row's values by column name, with readers that give a value as String or Long, or
 * null for an absent key.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;

/**
 * The values of a row by column name.
 */
public class RowMap<K, V> extends HashMap<K, V> {

	public String getString(K key) {
		V value = get(key);
		return value == null ? null : value.toString();
	}

	public Long getLong(K key) {
		V value = get(key);
		// A Number is narrowed with longValue, so 2.9 gives 2; any other value is parsed from its
		// text and throws NumberFormatException when that is not an integer.
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value == null ? null : Long.valueOf(value.toString());
	}
}
