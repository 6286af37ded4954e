package com.selvolix.mkv;

/**
 * One subscription to a record, pattern or chain: the subscriber (an MkvRecordListener or an
 * MkvConnection) and its field mask.
 */
/*package private*/ class MkvRecordSubscribe extends SubscriptionEntry {

	MkvRecordSubscribe(Object hndl, int[] mask) {
		super(hndl, mask);
	}

	final Object getObject() { return getHandle(); }

	final int[] getSubscribeMask() { return getMask(); }
}
