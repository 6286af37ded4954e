package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvSubscribeEvent;

/**
 * Implementation of the MkvSubscribeEvent interface.  It supports reuse to avoid excessive allocation.
 */
class SubscribeEventImpl implements MkvSubscribeEvent {
	
	MkvConnection connection;
	MkvObject object;
	long timestamp;

	SubscribeEventImpl() { }

	/**
	 * Overwrites every field so one instance can be reused for each event. A listener that keeps
	 * values past the callback must copy them.
	 */
	public void update(MkvConnection connection,MkvObject object,long timestamp) {
		this.connection = connection;
		this.object = object;
		this.timestamp = timestamp;
	}

	/**
	 * Drops the references so a reused event does not keep the connection or object reachable
	 * between dispatches.
	 */
	public void clear() {
		connection = null;
		object = null;
		timestamp = 0L;
	}

	/* (non-Javadoc)
	 * @see com.selvolix.mkv.events.MkvSubscribeEvent#getConnection()
	 */
	public MkvConnection getConnection() {
		return connection;
	}
	
	/* (non-Javadoc)
	 * @see com.selvolix.mkv.events.MkvSubscribeEvent#getObject()
	 */
	public MkvObject getObject() {
		return object;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
