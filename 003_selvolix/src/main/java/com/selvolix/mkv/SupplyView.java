package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.utils.BitMaskUtil;

/**
 * <p>View of a <code>SupplyCache</code>.
 * Exposes access to a subset of the fields of the underlying cache.
 * </p>
 */
/*package private*/ class SupplyView implements MkvSupply {

	// Mask for the current view
	private int[] mask;

	// Underlying cache
	private SupplyCache cache;

	// True if the supply is a snapshot
	private boolean snapshot;

	/**
	 * Recycle the SupplyView with a new set of fields and a new SupplyCache.
	 * 
	 * @param source the SupplyCache holding the values.
	 */
	public boolean reset(SupplyCache source,
						 int[] visibleFields,
						 int[] cacheMask,
						 boolean isSnapshot, boolean cloneSource) {
		// Both the cache and the cache mask are required. The view mask is combined with cacheMask
		// at the end.
		assert(source!=null && cacheMask!=null);

		snapshot = isSnapshot;

		cache = source;

		// With cloneSource the view holds its own clone rather than the shared source.
		if(cloneSource) cache = (SupplyCache)cache.clone();

		// Now we compute the view mask for the fields visible and those in the source
		if(visibleFields!=null) {

			// the visible fields are given
			if(mask==null || mask.length<visibleFields.length) {
				// The mask array is reused across resets and only ever grown, so it may be longer
				// than needed.
				mask = new int[visibleFields.length];
			}
			System.arraycopy(visibleFields,0,mask,0,visibleFields.length);
			// Words past visibleFields.length are cleared so that a longer array left from an
			// earlier reset exposes no stale fields.
			BitMaskUtil.clearAllFrom(mask,visibleFields.length);

		} else {

			// derive the visible fields from the cache
			final int len = BitMaskUtil.wordsFor(cache.getMaskSize()); 
			if(mask==null || mask.length<len) {
				mask = new int[len];
			}
			// Starts from all bits set. hasAnyOf is called for its effect on mask, not its result.
			BitMaskUtil.setAllFrom(mask,0);
			// the result is not needed
			cache.hasAnyOf(mask);
			// and we need to generate zeros to avoid nextSetBit to return false positives 
			BitMaskUtil.clearAllFrom(mask,len);
		}

		// The visible fields are intersected with cacheMask, and the boolean from andAssignChanged
		// is returned.
		return BitMaskUtil.andAssignChanged(cacheMask,mask);
	}

	/**
	 * Reset bits from the view so that the fields are not considered.
	 */
	public void clearFields(int[]fieldsMask) {
		BitMaskUtil.andAssign(fieldsMask,mask);
	}

	/**
	 * Returns false if the cache has none of the fields of the view.
	 */
	public boolean hasChanges() {
		return cache.hasAnyOf(mask);
	}

	/**
	 * Release the cache, allows the garbage collector to remove it.
	 */
	public void release() { 
		// The view must be reset before its values are read again.
		this.cache = null; 
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.MkvSupply#firstIndex()
	 */
	public int firstIndex() {
		// Index 0 is tested directly because nextSetBit(mask, 0) is used to search past 0.
		return BitMaskUtil.isSet(mask,0)?0:BitMaskUtil.nextSetBit(mask,0);
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.MkvSupply#getCharSequence(int)
	 */
	public CharSequence getCharSequence(int idx) throws MkvException {
		// A field outside the view throws even when the cache holds a value for it.
		if(!isSet(idx)) throw new MkvException("Field not set at index ["+idx+"]");
		return cache.getCharSequence(idx);
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.MkvSupply#getDouble(int)
	 */
	public double getDouble(int idx) throws MkvException {
		if(!isSet(idx)) throw new MkvException("Field not set at index ["+idx+"]");
		return cache.getDouble(idx);
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.MkvSupply#getInt(int)
	 */
	public int getInt(int idx) throws MkvException {
		if(!isSet(idx)) throw new MkvException("Field not set at index ["+idx+"]");
		return cache.getInt(idx);
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.MkvSupply#getObject(int)
	 */
	public Object getObject(int idx) throws MkvException {
		if(!isSet(idx)) throw new MkvException("Field not set at index ["+idx+"]");
		return cache.getObject(idx);
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.MkvSupply#getString(int)
	 */
	public String getString(int idx) throws MkvException {
		if(!isSet(idx)) throw new MkvException("Field not set at index ["+idx+"]");
		return cache.getString(idx);
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.MkvSupply#getType(int)
	 */
	public MkvFieldType getType(int idx) throws MkvException {
		if(!isSet(idx)) throw new MkvException("Field not set at index ["+idx+"]");
		return cache.getType(idx);
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.MkvSupply#isSet(int)
	 */
	public boolean isSet(int idx) {
		// Indices beyond the mask's 32 bits per int are reported unset, e.g. a 2-int mask covers 0
		// to 63.
		return idx>=0&&idx<mask.length*32?BitMaskUtil.isSet(mask,idx):false;
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.MkvSupply#lastIndex()
	 */
	public int lastIndex() {
		// Returns -1 before the first reset.
		if(mask!=null) return BitMaskUtil.lastSetBit(mask);
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.MkvSupply#nextIndex(int)
	 */
	public int nextIndex(int idx) {
		return BitMaskUtil.nextSetBit(mask,idx);
	}

	public boolean isSnapshot() {
		return this.snapshot;
	}

}
