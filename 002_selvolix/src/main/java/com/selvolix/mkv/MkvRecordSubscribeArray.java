package com.selvolix.mkv;

/**
 * Static methods to work on MkvRecordSubscribe[] arrays; a null array is an empty one.
 */
/*package private*/ final class MkvRecordSubscribeArray {

	/**
	 * Returns a new array with elem added last, or the given one if it already holds elem.
	 */
	static MkvRecordSubscribe[] append(MkvRecordSubscribe[] subs, MkvRecordSubscribe elem) {
		if (subs == null) return new MkvRecordSubscribe[] { elem };
		for (int i = subs.length - 1; i >= 0; i--) {
			if (subs[i] == elem) return subs;
		}
		MkvRecordSubscribe[] res = new MkvRecordSubscribe[subs.length + 1];
		System.arraycopy(subs, 0, res, 0, subs.length);
		res[subs.length] = elem;
		return res;
	}

	/**
	 * Returns a new array without elem, the given one if elem is absent, or null when none is left.
	 */
	static MkvRecordSubscribe[] remove(MkvRecordSubscribe[] subs, MkvRecordSubscribe elem) {
		if (subs == null) return null;
		for (int i = subs.length - 1; i >= 0; i--) {
			if (subs[i] == elem) {
				if (subs.length == 1) return null;
				MkvRecordSubscribe[] res = new MkvRecordSubscribe[subs.length - 1];
				System.arraycopy(subs, 0, res, 0, i);
				System.arraycopy(subs, i + 1, res, i, res.length - i);
				return res;
			}
		}
		return subs;
	}

	/**
	 * Finds the entry of the subscriber hndl (a connection or a listener).
	 */
	static MkvRecordSubscribe find(MkvRecordSubscribe[] subs, Object hndl) {
		return (MkvRecordSubscribe) RecordArrays.findEntry(subs, hndl);
	}

	/**
	 * ORs the masks of all entries into mask.
	 */
	static void collapseMask(MkvRecordSubscribe[] subs, int[] mask) {
		RecordArrays.orMasks(subs, mask);
	}
}
