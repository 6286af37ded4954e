package com.selvolix.utils;

import java.util.Iterator;
import java.util.List;

/**
 * A String-keyed map that can also be looked up by another CharSequence with the same chars (an
 * MkvStringBuffer, for example). It is a ChainedHashMap under the names the 1.3.x engine uses.
 */
public class StringHashMap {
	private final ChainedHashMap map;

	public StringHashMap() {
		map = new ChainedHashMap();
	}

	public StringHashMap(int size) {
		map = new ChainedHashMap(size);
	}

	public Object get(CharSequence key) {
		return map.get(key.toString());
	}

	public Object put(String key, Object value) {
		return map.put(key, value);
	}

	public Object remove(CharSequence key) {
		return map.remove(key.toString());
	}

	/**
	 * A copy of the values, not kept up to date.
	 */
	public List getValues() {
		return map.values();
	}

	public Iterator valuesIterator() {
		return map.valueIterator();
	}

	/**
	 * Iterates Map.Entry elements; remove() is supported.
	 */
	public Iterator entriesIterator() {
		return map.entryIterator();
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public void clear() {
		map.clear();
	}
}
