package com.selvolix.tprm.robotframework.subscribers;

import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.robotframework.RFCache;
import com.selvolix.tprm.robotframework.RFException;
import com.selvolix.tprm.robotframework.RFRecord;

/**
 * Base class for robot subscribers - implement getCachedRecord methods. Derived
 * classes should implement data listeners and call: - appendRecord as records
 * are received and qualified - removeRecord on record deletions / invalidation
 * 
 */
public class RFBaseSubscriber {

	protected MkvLogger logger;
	protected RFCache<RFRecord> records;

	public RFBaseSubscriber() {
		this.logger = MkvLogger.getLogger();
		records = null;
		records = new RFCache<RFRecord>();
	}

	/**
	 * Called by derived classes whenever new records arrive during its
	 * subscriptions. Signals when the waiting procedure can be awakened -
	 * omitable in derived classes
	 * 
	 * @param rec
	 * @param signal
	 */
	synchronized void appendRecord(RFRecord rec, boolean signal) {
		if (rec != null) {
			// A null record is allowed so that callers can signal waiters without adding anything.
			records.add(rec);
		}
		if (signal) {
			// Wakes getCachedRecord, which then re-checks noRecordsSupplied. Without a signal, a
			// waiter stays blocked until its timeout.
			notifyAll();
		}
	}

	/**
	 * Called by derived classes to remove records from cache when applicable -
	 * omitable in derived classes
	 * 
	 * @param rec
	 * @param signal
	 */
	synchronized void removeRecord(RFRecord rec, boolean signal) {
		if (rec != null) {
			records.remove(rec);
		}
		if (signal) {
			notifyAll();
		}
	}

	/**
	 * Called by derived classes to remove records from cache when applicable -
	 * omitable in derived classes
	 * 
	 * @param recName
	 * @param signal
	 */
	synchronized void removeRecord(String recName, boolean signal) {
		records.remove(recName);
		if (signal) {
			notifyAll();
		}
	}

	/**
	 * Called by base's getCachedRecord to identify situations where waiting
	 * must happen. Only applicable in situations where subscribers use blocking
	 * or caching schemes - i.e. snapshots
	 * 
	 * @return
	 */
	protected boolean noRecordsSupplied() {
		return records.empty();
	}

	/**
	 * getCachedRecord blocks until the startup procedure is complete (e.g. data
	 * has been received) or until a timeout condition occurs
	 * 
	 * @param timeoutMillisecs
	 * @return
	 * @throws RFException
	 */
	public final synchronized RFCache<RFRecord> getCachedRecord(long timeoutMillisecs) throws RFException {

		// The wait is entered only while the cache reports no records. A single wait is done, not
		// a loop. If woken before the timeout with still no records, the method returns the cache
		// without throwing; only an elapsed timeout raises.
		if (noRecordsSupplied()) {
			long starttime = System.currentTimeMillis();
			try {
				// wait releases this monitor, which lets the synchronized
				// appendRecord/removeRecord run and call notifyAll. A timeout of 0 waits until
				// notified, and a negative one throws IllegalArgumentException.
				wait(timeoutMillisecs);
				logger.add(String.format("getCachedRecord> wait(%d) completed", timeoutMillisecs));
			} catch (InterruptedException e) {
				logger.add(String.format("getCachedRecord> wait(%d) interrupted", timeoutMillisecs), e);
				throw new RFException(e.getMessage());
			}
			long endTime = System.currentTimeMillis();
			if (noRecordsSupplied() && (endTime - starttime >= timeoutMillisecs)) {
				logger.add(String.format("getCachedRecord> timeout after (%d) ms", timeoutMillisecs));
				throw new RFException("TIMEOUT - Records not supplied");
			}
		} else {
			logger.add(String.format("getCachedRecord> return completed, no wait(%d)", timeoutMillisecs));
		}

		// Returns the live cache field, so later appends and removals by listeners show through
		// this reference.
		return records;
	}

}
