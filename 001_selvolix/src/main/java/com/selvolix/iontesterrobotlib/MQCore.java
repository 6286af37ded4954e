/*
 * Robot Framework keywords that inspect subscribed message queues. Almost every keyword opens a
 * log context, gets the queue's SyncMQ from SyncMQFactory through getIdledQueueSubscription and
 * then reads from it. getIdledQueueSubscription opens a closed queue and blocks in timed waits on
 * the queue object's monitor until it reports idle or the timeout runs out.
 * testRecordQueueWithTimeout then polls the same monitor until a named record matches the expected
 * field values, and the keywords without a timeout argument use DEFAULT_TIMEOUT.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.tprm.mkv.AutoLogContext;
import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.robotframework.RFException;
import com.selvolix.tprm.robotframework.RFKeywordLogContext;
import com.selvolix.tprm.robotframework.RFRecord;
import com.selvolix.tprm.util.FieldsAndValues;
import com.selvolix.tprm.util.UtilInteger;

import lombok.SneakyThrows;

import org.robotframework.javalib.annotation.RobotKeyword;

/**
 * Core class for JAR Robot Lib :: Queue keywords
 */

public class MQCore {

	/**
	 * Ten seconds, in milliseconds, used by every keyword that takes no timeout argument.
	 */
	private static final long DEFAULT_TIMEOUT = 10000L;

	@RobotKeyword
	public void subscribeQueue(String queueName) throws Exception {
		try (AutoLogContext _alc = RFKeywordLogContext.create("subscribeQueue", queueName)) {
			subscribeQueueWithTimeout(queueName, DEFAULT_TIMEOUT);
		}
	}

	@RobotKeyword
	public void subscribeQueueWithTimeout(String queueName, long timeout_msecs) throws Exception {
		try (AutoLogContext _alc = RFKeywordLogContext.create("subscribeQueueWithTimeout", queueName, timeout_msecs)) {
			// The returned queue is discarded; the keyword's only effect is opening the queue and
			// waiting for it to idle, or failing with a timeout.
			getIdledQueueSubscription(queueName, timeout_msecs);
		}
	}

	@RobotKeyword
	public void unsubscribeQueue(String queueName) throws RFException {
		try (AutoLogContext _alc = RFKeywordLogContext.create("unsubscribeQueue", queueName)) {
			// No idle wait here; the queue is just flushed from the factory.
			SyncMQFactory.flushSpecific(queueName);
		}
	}

	@RobotKeyword
	public boolean recordsBelongToQueue(String queueName, String... records) throws RFException, TPRMTesterException {
		try (AutoLogContext _alc = RFKeywordLogContext.create("recordsBelongToQueue", (Object[])records)) {
			SyncMQ mq = getIdledQueueSubscription(queueName, DEFAULT_TIMEOUT);
			return mq.contains(records);
		}
	}

	@RobotKeyword
	public String getFirstRecordFromQueueThatSatisfies(String queueName, String... query_pairs) throws RFException, TPRMTesterException {
		try (AutoLogContext _alc = RFKeywordLogContext.create("getFirstRecordFromQueueThatSatisfies", queueName, (Object[])query_pairs)) {
			SyncMQ mq = getIdledQueueSubscription(queueName, DEFAULT_TIMEOUT);
			return mq.checkFirst(query_pairs);
		}
	}

	@RobotKeyword
	public String[] getAllRecordsFromQueueThatSatisfies(String queueName, String... query_pairs) throws RFException, TPRMTesterException {
		try (AutoLogContext _alc = RFKeywordLogContext.create("getAllRecordsFromQueueThatSatisfies", queueName, (Object[])query_pairs)) {
			SyncMQ mq = getIdledQueueSubscription(queueName, DEFAULT_TIMEOUT);
			return mq.checkAll(query_pairs);
		}
	}

	@RobotKeyword
	public RFRecord getRecordFromQueue(String queueName, String rec_name) throws RFException, TPRMTesterException {
		try (AutoLogContext _alc = RFKeywordLogContext.create("getRecordFromQueue", queueName, rec_name)) {
			SyncMQ mq = getIdledQueueSubscription(queueName, DEFAULT_TIMEOUT);
			return mq.getRecord(rec_name);
		}
	}

	@RobotKeyword
	public boolean checkNumRecInQueue(String queueName, String num_records) throws RFException, TPRMTesterException {
		try (AutoLogContext _alc = RFKeywordLogContext.create("checkNumRecInQueue", queueName, num_records)) {
			SyncMQ mq = getIdledQueueSubscription(queueName, DEFAULT_TIMEOUT);
			// A non-numeric num_records throws NumberFormatException; "3" against a queue holding
			// 3 records returns true.
			Integer chk = Integer.parseInt(num_records);
			return chk.equals(new Integer(mq.getNumberOfRecords()));
		}
	}

	@RobotKeyword
	public int getNumRecInQueue(String queueName) throws RFException, TPRMTesterException {
		try (AutoLogContext _alc = RFKeywordLogContext.create("getNumRecInQueue", queueName)) {
			SyncMQ mq = getIdledQueueSubscription(queueName, DEFAULT_TIMEOUT);
			return mq.getNumberOfRecords();
		}
	}

	@RobotKeyword
	public String getLastEventInQueue(String queueName) throws RFException, TPRMTesterException {
		try (AutoLogContext _alc = RFKeywordLogContext.create("getLastEventInQueue", queueName)) {
			SyncMQ mq = getIdledQueueSubscription(queueName, DEFAULT_TIMEOUT);
			return mq.getLastEvent();
		}
	}

	@RobotKeyword
	public String[] getAllTheEventsInQueue(String queueName) throws RFException, TPRMTesterException {
		try (AutoLogContext _alc = RFKeywordLogContext.create("getAllTheEventsInQueue", queueName)) {
			SyncMQ mq = getIdledQueueSubscription(queueName, DEFAULT_TIMEOUT);
			return mq.getEvents();
		}
	}

	@RobotKeyword
	@SneakyThrows
	public boolean isClosedQueue(String queueName) {
		try (AutoLogContext _alc = RFKeywordLogContext.create("isClosedQueue", queueName)) {
			// A queue the factory doesn't know reports false without create being called, so
			// checking never opens a subscription.
			if (SyncMQFactory.alreadySubscribed(queueName)) {
				SyncMQ mq = SyncMQFactory.create(queueName);
				return mq.isClosed();
			}
		}
		return false;
	}

	@RobotKeyword
	public void storeQueueData(String queueName, String file_name) throws RFException, TPRMTesterException {
		try (AutoLogContext _alc = RFKeywordLogContext.create("storeQueueData", queueName, file_name)) {
			SyncMQ mq = getIdledQueueSubscription(queueName, DEFAULT_TIMEOUT);
			mq.dump(file_name);
		}
	}

	@RobotKeyword
	public void testRecordQueue(String queueName, String rec_name, Object... fields_and_values) throws TPRMTesterException, RFException {
		try (AutoLogContext _alc = RFKeywordLogContext.create("testRecordQueue", queueName, rec_name, fields_and_values)) {
			testRecordQueueWithTimeout(queueName, rec_name, DEFAULT_TIMEOUT, fields_and_values);
		}
	}

	@RobotKeyword
	public void testRecordDoesNotExistOnQueue(String queueName, String rec_name, long timeout_msecs) throws TPRMTesterException, RFException {
		try (AutoLogContext _alc = RFKeywordLogContext.create("testRecordDoesNotExistOnQueue", queueName, rec_name, timeout_msecs)) {
			// The caller's timeout covers only the idle wait; the record is then checked once, so
			// a record arriving later is not seen.
			SyncMQ mq = getIdledQueueSubscription(queueName, timeout_msecs);
			if (mq.getRecord(rec_name) != null)
				throw new TPRMTesterException(String.format("Record %s exists in queue %s", rec_name, queueName));
		}
	}

	private SyncMQ getIdledQueueSubscription(String queueName, long timeout_msecs) throws RFException, TPRMTesterException {
		// The deadline is fixed before taking the monitor, so time spent waiting for the lock
		// counts against the timeout.
		long expiration_time = System.currentTimeMillis() + timeout_msecs;
		SyncMQ mq = SyncMQFactory.create(queueName);
		// The monitor is held across open and the wait loop; wait releases it while blocked so
		// other threads can update the queue.
		synchronized (mq) {
			if (mq.isClosed()) {
				mq.open();
			}
			long remaining = 0;
			// Remaining time is recomputed on every pass, so a wakeup before idle re-checks with
			// the shorter budget; a timeout of zero or less skips the loop and throws at once even
			// for an idle queue.
			while ((remaining = (expiration_time - System.currentTimeMillis())) > 0) {
				if (mq.hasIdled()) {
					Log("Queue %s idled; Remaining {%d} LastEvent {%s}", queueName, remaining, mq.getLastEvent());
					return mq;
				} else {
					Log("Waiting for queue %s idle; Remaining {%d} LastEvent {%s}", queueName, remaining, mq.getLastEvent());
					try {
						// remaining is always positive here, so this never becomes the unbounded
						// wait(0).
						mq.wait(remaining);
					} catch (InterruptedException e) {
						// An interrupt is logged and swallowed, which clears the thread's
						// interrupt flag, and the loop keeps waiting until idle or the deadline.
						Log("InterruptedException> " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
			throw new TPRMTesterException(String.format("Timeout: Queue %s download incomplete", queueName));
		}
	}

	@RobotKeyword
	public void testRecordQueueWithTimeout(String queueName, String rec_name, long timeout_msecs, Object... fields_and_values) throws TPRMTesterException, RFException {
		try (AutoLogContext _alc = RFKeywordLogContext.create("testRecordQueueWithTimeout", queueName, rec_name, timeout_msecs, fields_and_values)) {
			// One deadline covers both the idle wait and the matching: with 5000 ms and idle
			// reached after 2000 ms, about 3000 ms are left for the record to match.
			long expiration_time = System.currentTimeMillis() + timeout_msecs;
			// Used if the record never appears; once it exists but mismatches, the checker's
			// message replaces it.
			String errorMsg = String.format("Record %s not supplied for queue %s", rec_name, queueName);
			SyncMQ mq = getIdledQueueSubscription(queueName, timeout_msecs);
			synchronized (mq) {
				FieldsAndValues fieldsAndValues = new FieldsAndValues(fields_and_values);
				long remaining = 0;
				while ((remaining = (expiration_time - System.currentTimeMillis())) > 0) {
					RFRecord rfRec = mq.getRecord(rec_name);
					if (rfRec != null) {
						Log("Checking queue %s record %s; Remaining {%d} LastEvent {%s}", queueName, rec_name, remaining, mq.getLastEvent());
						StringBuilder checkErrMsg = new StringBuilder();
						// The supply holds only the requested fields' values, in getFieldNames
						// order, so the indexes and expected values line up with it.
						int[] fieldIndexes = UtilInteger.range(fieldsAndValues.getCount());
						MkvSupply supply = MkvSupplyFactory.create(rfRec.getValues(fieldsAndValues.getFieldNames()));
						// The first pass where the record matches returns; a mismatch keeps
						// polling until the deadline.
						if (RecordChecker.check(supply, true, fieldIndexes, fieldsAndValues, checkErrMsg)) {
							Log("Queue %s record %s matches", queueName, rec_name);
							return;
						}
						errorMsg = checkErrMsg.toString();
					}
					// Logs the latest failure reason before waiting again for the queue to change.
					Log("Waiting for queue %s record %s to match; Remaining {%d} LastEvent {%s} msg {%s}", queueName, rec_name, remaining, mq.getLastEvent(), errorMsg);
					try {
						mq.wait(remaining);
					} catch (InterruptedException e) {
						Log("InterruptedException> " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
			// Reached only after the deadline, carrying either the not-supplied message or the
			// last mismatch details.
			throw new TPRMTesterException(errorMsg);
		}
	}

	/* Logging */

	private MkvLogger logger = MkvLogger.getLogger();

	/**
	 * Every line from this class carries the "MQCore> " prefix.
	 */
	private void Log(String msg) {
		logger.add("MQCore> " + msg);
	}

	/**
	 * Formats with String.format, so a literal % in fmt must be escaped; callers passing a single
	 * ready-made string use the other overload, which does no formatting.
	 */
	private void Log(String fmt, Object... args) {
		Log(String.format(fmt, args));
	}

}
