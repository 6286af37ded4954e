/*
 * Keeps named objects in a map keyed by getName, so adding a second object with the same name
 * replaces the first. Lookup, removal, iteration and size all go through that map.
 */
package com.selvolix.tprm.robotframework;

import java.util.HashMap;
import java.util.Iterator;

public class RFCache<ELEM extends IRFObject> implements Iterable<ELEM> {
	protected HashMap<String, ELEM> objects = new HashMap<String, ELEM>();

	public void add(ELEM elem) {
		objects.put(elem.getName(), elem);
	}
	
	public void remove(ELEM elem) {
		objects.remove(elem.getName());
	}
	
	public void remove(String elemKey) {
		objects.remove(elemKey);
	}

	public ELEM get(String name) {
		return objects.get(name);
	}

	public Iterator<ELEM> iterator() {
		// Iteration follows HashMap order, not insertion order.
		return objects.values().iterator();
	}

	public boolean empty() {
		return objects.isEmpty();
	}
	
	public int size() {
		return objects.size();
	}
	
}
