package com.selvolix.iontesterrobotlib;

import com.selvolix.tprm.robotframework.RFException;

import java.util.HashMap;
import java.util.Map;

/**
 * Static class to manage the subscriptions to the various queue.
 * 
 */
public final class SyncMQFactory {

	/**
	 * One SyncMQ per queue name. Closed queues stay in the map until create or a flush replaces or
	 * removes them.
	 */
	private static Map<String, SyncMQ> syncMQMap = new HashMap<String, SyncMQ>();// queue_name -> SyncMQ
	private static boolean debug = true;// just for debug purpose, can be
										// initialized accordingly

	/**
	 * Factory method.
	 * 
	 * @return an already existing SyncMQ or a new one.
	 */
	public static SyncMQ create(String name) {
		// A new SyncMQImpl is returned unopened, so the caller must call open(). A closed entry is
		// replaced by a fresh instance, not reopened.
		SyncMQ mq = syncMQMap.get(name);
		if (mq != null) {
			// already subscribed, check if we can used the saved one
			if (mq.isClosed()) {
				syncMQMap.remove(name);// remove for later re-subscribing
				mq = null;
			}
		}
		if (mq == null) {
			// either not subscribed or forced closed, need to create a new one
			mq = new SyncMQImpl(name, debug);
			syncMQMap.put(name, mq);
		}
		return mq;
	}

	/**
	 * Flush all the queues.
	 */
	public static void flush() throws Exception {
		for (SyncMQ mq : syncMQMap.values())
			mq.close();
		syncMQMap.clear();
	}

	/**
	 * Flush the selected queue.
	 */
	public static void flushSpecific(String name) throws RFException {
		// The entry is removed before closing, so an unknown name throws and nothing is closed.
		SyncMQ mq = syncMQMap.remove(name);
		if (mq == null)
			throw new RFException(
					String.format("Queue %s not found, cannot be flushed", name));
		mq.close();
	}

	/**
	 * Return if we are already subscribed to the SyncMQ.
	 */
	public static boolean alreadySubscribed(String name) {
		// This is true even for a queue that has since been closed.
		return syncMQMap.containsKey(name);
	}

}
