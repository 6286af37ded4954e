/*
 * Holds one subscription request: the connection, subscriber, record name, field names, path, and
 * the field mask. The mask is copied into an array taken from IntArrayPool, so the caller can
 * reuse its own array afterwards.
 */
package com.selvolix.mkv;

import com.selvolix.pool.IntArrayPool;

/**
 * <p>This class is the default implementation of MkvSubscriptionRequest.
 * </p>
 * 
 */
public class SubscriptionRequestImpl implements MkvSubscriptionRequest {

	SubscriptionRequestImpl(MkvConnection connection,
							String subscriber,
							String recordName,
							String[] fieldNames,
							int[] mask,
							String path) {
		this.connection = connection;
		this.subscriber = subscriber;
		this.recordName = recordName;
		this.fieldNames = fieldNames;
		// mask must not be null, because its length sizes the pooled array.
		this.mask = IntArrayPool.get(mask.length);
		System.arraycopy(mask,0,this.mask,0,mask.length);
		this.path = path;
	}

	private final MkvConnection connection;
	private final String subscriber;
	private final String recordName;
	private final String[] fieldNames;
	private int[] mask;
	private final String path;

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.MkvSubscriptionRequest#getSubscriber()
	 */
	public String getSubscriber() {
		return subscriber;
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.MkvSubscriptionRequest#getRecordName()
	 */
	public String getRecordName() {
		return recordName;
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.MkvSubscriptionRequest#getFieldNames()
	 */
	public String[] getFieldNames() {
		return fieldNames;
	}
	
	/*package private*/ MkvConnection getConnection() {
		return connection;
	}

	/*package private*/ int[] getMask() {
		return mask;
	}

	/*package private*/ void releaseMask() {
		// Returns the array to the pool and clears the reference, so a second call does nothing
		// and getMask returns null from then on.
		if(mask!=null) IntArrayPool.release(mask);
		mask = null;
	}

	/*package private*/ String getPath() {
		return path;
	}

}
