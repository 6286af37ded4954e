/*
 * Produces numbered labels such as "PyCall {0}" and then "PyCall {1}", keeping one counter per
 * name in a static map, so each name counts from zero on its own.
 */
package com.selvolix.tprm.mkv;

import java.util.HashMap;
import java.util.Map;

// creates counter based loggin contexts for a group of similar operations
public class CountedLogContextFactory {
	private String counterName;

	private CountedLogContextFactory(String counterName) { 
		this.counterName = counterName; 
	}
	
	private int nextId = 0;
	public String create() {
		// Post-increment returns the current number and then advances it, so the first label for a
		// name ends in {0}.
		return String.format("%s {%d}", this.counterName, this.nextId++); 
	}

	/**
	 * An entry is created on the first request for a name and is never reset or removed.
	 */
	private static Map<String, CountedLogContextFactory> factories = new HashMap<String, CountedLogContextFactory>();
	public static String create(String counterName) {
		CountedLogContextFactory factory = factories.get(counterName);
		if(factory == null) {
			factory = new CountedLogContextFactory(counterName);
			factories.put(counterName, factory);
		}
		return factory.create();
	}
}
