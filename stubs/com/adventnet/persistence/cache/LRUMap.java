// Stand-in for the outside persistence framework: a size-bounded map that drops its least recently used entry.
package com.adventnet.persistence.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUMap<K, V> extends LinkedHashMap<K, V> {

	private final int maxSize;

	public LRUMap(int maxSize, String name) {
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
