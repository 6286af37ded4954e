/*
 * Keeps a multimap in which each key leads to an ArrayList of values, holding duplicates in
 * insertion order. add creates a key's list on first use. delete and removeValue drop a key once
 * its list empties, so a stored list is never left empty by these methods and contains(key)
 * reports whether any value remains. get and getAllValues return copies, while getKeys returns the
 * map's live key set.
 */
package com.selvolix.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class IndexedArrayList {
	
	HashMap index = new HashMap();

	public boolean add(Object key, Object value) {
		ArrayList list = (ArrayList)index.get(key);
		if (list == null) { 
			list = new ArrayList(4);
			index.put(key, list);
		}
		list.add(value);
		return true;
	}
	
	public boolean delete(Object key, Object value) {
		ArrayList list = (ArrayList)index.get(key);
		if (list != null) {
			// ArrayList.remove takes out only the first equal occurrence, so a value added twice
			// needs two deletes before the key disappears.
			boolean res = list.remove(value);
			if (res && list.isEmpty()) {
				index.remove(key);
				list = null;
			}
			return res;
		}
		return false;
	}
	
	public Object[] removeKey(Object key) {
		ArrayList list = (ArrayList)index.remove(key);
		if (list != null) {
			try {
				// The array is built before the finally block clears the detached list, so the
				// caller still receives every value.
				return list.toArray();
			} finally {
				list.clear();
			}
		}
		return null;
	}
	
	public ArrayList removeKeyAsList(Object key) {
		return (ArrayList)index.remove(key);
	}
	
	public void removeValue(Object value) {
		for (Iterator it = index.values().iterator();it.hasNext();) {
			ArrayList toset = (ArrayList)it.next();
			// Only one occurrence per key is removed, so for a list [a, a] a single call leaves
			// [a].
			toset.remove(value);
			if (toset.isEmpty()) {
				it.remove();
			}
		}
	}
	
	public boolean find(Object key, Object value) {
		ArrayList list = (ArrayList)index.get(key);
		if (list != null) return list.contains(value);
		return false;
	}
	
	public Object[] get(Object key) {
		ArrayList list = (ArrayList)index.get(key);
		if (list != null) return list.toArray();
		return null;
	}

	public boolean contains(Object key) {
		return (index.get(key) != null);
	}
		
	public ArrayList getAllValues() {
		ArrayList res = new ArrayList();
		for (Iterator it = index.values().iterator();it.hasNext();) {
			ArrayList toset = (ArrayList)it.next();
			res.addAll(toset);
		}
		return res;
	}
	
	public Set getKeys() {
		// A live view of the map's keys, so removing a key through it also discards that key's
		// values.
		return index.keySet();
	}
	
	public Set getValues(Object key) {
		ArrayList list = (ArrayList)index.get(key);
		// Duplicates collapse while first-seen order is kept, so a list [a, b, a] yields the set
		// {a, b}.
		return (list == null) ? null : new LinkedHashSet(list);
	}
	
	public void clear() {
		for (Iterator it = index.values().iterator();it.hasNext();) {
			ArrayList toset = (ArrayList)it.next();
			toset.clear();
		}
		index.clear();
	}
}
