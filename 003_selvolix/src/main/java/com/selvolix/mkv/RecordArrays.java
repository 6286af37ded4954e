package com.selvolix.mkv;

import com.selvolix.utils.BitMaskUtil;

/**
 * Static methods to work on SubscriptionEntry[] arrays.
 */
/*package private*/ final class RecordArrays {

	/**
	 * Adds a new entry at the end of the array.
	 * If the same entry instance is already present the original array is returned,
	 * otherwise a new array is returned.
	 */
	static SubscriptionEntry[] addEntry(SubscriptionEntry[] entries,SubscriptionEntry elem) {

		// A null array is treated as empty.
		final int size = entries!=null?entries.length:0;

		if(size<=0) return new SubscriptionEntry[]{elem};

		SubscriptionEntry nc[] = new SubscriptionEntry[size + 1];

		// Copies from the end while checking for elem by identity. A match returns the original
		// array and discards the partial copy.
		for (int i = size-1; i>=0; i = i-1) {

			SubscriptionEntry l = entries[i];

			if (l == elem) return entries;

			nc[i] = l;
		}

		// The new entry goes last, so 2 entries become 3 with elem at index 2.
		nc[size] = elem;

		return nc;    	
	}  

	/**
	 * Removes an entry from the array.
	 * Returns null if the array becomes empty, a new array if the entry is found,
	 * the original array otherwise.
	 */
	static SubscriptionEntry[] removeEntry(SubscriptionEntry[] entries,SubscriptionEntry elem) {

		final int size = entries!=null?entries.length:0;
		boolean found = false;

		if (size <= 0) return null;

		// Removing the only entry yields null, never an empty array.
		if(size==1) return entries[0] == elem?null:entries;

		SubscriptionEntry nc[] = new SubscriptionEntry[size - 1];
		int j = 0;

		for (int i = 0; i < size; i = i + 1) {

			SubscriptionEntry l = entries[i];

			if (l == elem) {

				found = true;

			} else {

				// The bound keeps nc from overflowing when elem is absent: size entries are kept
				// but only size-1 fit, and that copy is then discarded.
				if (j < (size - 1)) nc[j++] = l;

			}
		}

		return found ? nc : entries;
	}

	/**
	 * Finds an entry from the array that matches the handle.
	 */
	static SubscriptionEntry findEntry(SubscriptionEntry[] entries,Object key) {

		if(entries==null) return null;

		for(int i=entries.length-1;i>=0;i--) {
			// Uses SubscriptionEntry.equals, so key may be the handle itself. Scanning from the
			// end returns the most recently added match.
			if(entries[i].equals(key)) return entries[i];
		}

		return null;
	}

	/**
	 * OR all the masks from the entries.
	 */
	static void orMasks(SubscriptionEntry[] entries,int[] mask) {

		if(entries==null) return;

		for(int i=entries.length-1;i>=0;i--) {

			int[] rmask = entries[i].getMask();
			// Entries without a mask contribute nothing.
			if(rmask!=null) {
				BitMaskUtil.orAssign(rmask,mask);
			}
		}
	}

	/**
	 * OR all the masks from the entries except the one that matches the key.
	 */
	static void orMasksExcept(SubscriptionEntry[] entries,MkvConnection filterOut,int[] mask) {

		if(entries==null) return;

		for(int i=entries.length-1;i>=0;i--) {
			// filterOut is matched against each entry's handle through SubscriptionEntry.equals.
			if(!entries[i].equals(filterOut)
					) {
				int[] rmask = entries[i].getMask();
				if(rmask!=null) {
					BitMaskUtil.orAssign(rmask,mask);
				}
			}
		}
	}
}
