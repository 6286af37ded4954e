/*
 * Tracks one garbage collector's collection count, starting from its value at construction, so
 * updateCount can report whether collections happened since the previous check.
 */
package com.selvolix.utils.gcmonitor;

import java.lang.management.GarbageCollectorMXBean;

class CollectorTracker {
	private GarbageCollectorMXBean bean;
	private long lastCount;

	public CollectorTracker(GarbageCollectorMXBean bean){
		this.bean = bean;
		this.lastCount = bean.getCollectionCount();
	}
	
	public boolean updateCount(long new_count) {
		if(new_count == lastCount) return false;
		
		lastCount = new_count;
		return true;
	}
	
	public GarbageCollectorMXBean getBean() {
		return bean;
	}
	
}
