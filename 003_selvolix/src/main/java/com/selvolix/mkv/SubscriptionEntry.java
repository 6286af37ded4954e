/*
 * Pairs a subscriber handle with its field bit mask and with full and ready flags. equals and
 * hashCode delegate to the handle, so an entry can be found in an array by passing the bare handle
 * as the key.
 */
package com.selvolix.mkv;

import com.selvolix.pool.IntArrayPool;
import com.selvolix.utils.BitMaskUtil;

/*package private*/class SubscriptionEntry {

	SubscriptionEntry(Object hndl,int[]mask) {
		this.handle = hndl;
		this.mask = mask;		
	}

	private int[] mask;
	private Object handle;
	private boolean full = false;
	private boolean ready = false;

	public final int[] getMask() { return mask; }

	/**
	 * ORs this entry's mask into an array of the same length taken from IntArrayPool, leaving the
	 * stored mask untouched.
	 */
	public final int[] copyMask() { 
		int[] tmp = IntArrayPool.getCopy(mask.length);
		BitMaskUtil.orAssign(mask,tmp);
		return tmp;
	}

	public final void setMask(int[] mask) { this.mask = mask; }

	public final Object getHandle() { return handle; }

	public final void setHandle(Object o) { this.handle = o; }

	public final boolean equals(Object obj) {
		return obj==this||handle.equals(obj); 
	}

	public final int hashCode() { return handle.hashCode(); }

	boolean isFull(MkvRecord rec) { 
		return full; 
	}

	void setFull(MkvRecord rec, boolean full) { 
		this.full = full; 
	}

	void setReady(boolean ready) { 
		this.ready = ready; 
	}

	boolean isReady() { 
		return ready; 
	}

}
