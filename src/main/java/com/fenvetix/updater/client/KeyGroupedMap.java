package com.fenvetix.updater.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map holding a list of values for each key, in the order they were put.
 */
public class KeyGroupedMap<K, V> {

	private Map<K, ArrayList<V>> map;

	private KeyGroupedMap(final Map<K, ArrayList<V>> map) {
		this.map = map;
	}

	public static <K, V> KeyGroupedMap<K, V> createHashMap() {
		return new KeyGroupedMap<K, V>(new HashMap<K, ArrayList<V>>());
	}

	/**
	 * Appends the value to the key's list.
	 */
	public void putValue(final K key, final V value) {
		ArrayList<V> values = this.map.get(key);
		if (values == null) {
			values = new ArrayList<V>();
			this.map.put(key, values);
		}
		values.add(value);
	}

	public Set<Map.Entry<K, ArrayList<V>>> entrySet() {
		return this.map.entrySet();
	}

	public int size() {
		return this.map.size();
	}

	public boolean isEmpty() {
		return this.map.isEmpty();
	}
}
