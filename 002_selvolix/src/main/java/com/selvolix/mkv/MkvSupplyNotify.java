package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.utils.Bits;

/**
 * The supply handed to listeners: a view of a record's MkvSupplyCache that shows only the set
 * fields which are both supplied and subscribed. Instances are pooled by MkvSubscribeManager.
 */
/*package private*/ class MkvSupplyNotify implements MkvSupply {

	private MkvSupplyCache cache;
	private int[] mask;
	private boolean snapshot;

	/**
	 * Points the view at cache. A null supplyMask shows every subscribed field the cache holds.
	 * Returns false when no field is visible.
	 */
	boolean prepare_notify(MkvSupplyCache cache, int[] supplyMask, int[] subscribeMask, boolean snap) {
		this.cache = cache;
		snapshot = snap;
		if (mask == null || mask.length != subscribeMask.length) {
			mask = new int[subscribeMask.length];
		}
		System.arraycopy(subscribeMask, 0, mask, 0, mask.length);
		if (supplyMask != null) {
			Bits.and(supplyMask, mask);
		}
		return cache.filter(mask);
	}

	/**
	 * Drops the fields the cache no longer holds; false when none is left.
	 */
	boolean refilter() {
		return cache != null && cache.filter(mask);
	}

	boolean getSnapshot() {
		return snapshot;
	}

	void clear() {
		cache = null;
		snapshot = false;
	}

	public int firstIndex() {
		return mask != null ? Bits.lowestBitSet(mask) : -1;
	}

	public int lastIndex() {
		return mask != null ? Bits.highestBitSet(mask) : -1;
	}

	public int nextIndex(int idx) {
		return idx >= 0 && mask != null && idx < mask.length * 32 ? Bits.nextset(mask, idx) : -1;
	}

	public boolean isSet(int idx) {
		return idx >= 0 && mask != null && Bits.isbitset(mask, idx);
	}

	private MkvSupplyCache check(int idx) throws MkvException {
		if (cache == null || !isSet(idx)) throw new MkvException("Field not set");
		return cache;
	}

	public MkvFieldType getType(int idx) throws MkvException {
		return check(idx).getType(idx);
	}

	public int getInt(int idx) throws MkvException {
		return check(idx).getInt(idx);
	}

	public double getDouble(int idx) throws MkvException {
		return check(idx).getDouble(idx);
	}

	public CharSequence getCharSequence(int idx) throws MkvException {
		return check(idx).getCharSequence(idx);
	}

	public String getString(int idx) throws MkvException {
		return check(idx).getString(idx);
	}

	public Object getObject(int idx) throws MkvException {
		return check(idx).getObject(idx);
	}
}
