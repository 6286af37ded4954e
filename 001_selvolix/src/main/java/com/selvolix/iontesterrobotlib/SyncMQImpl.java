/*
 * Keeps a local, name-keyed copy of one mkv message queue plus the history of queue events. open()
 * creates and subscribes the queue with a SynchMQListener, which then calls addRecord, rmvRecord,
 * notifyEvent and setHasIdled while holding this object's monitor. The query methods synchronize
 * on the same monitor, so each one sees a whole update. close() releases the subscription and
 * marks the queue closed, and SyncMQFactory checks that state before it reuses an instance.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.messagequeue.MkvMQSubscribe;
import com.selvolix.mkv.messagequeue.MkvMQSubscribeConf;
import com.selvolix.tprm.robotframework.RFException;
import com.selvolix.tprm.robotframework.RFRecord;
import com.selvolix.tprm.robotframework.RFRunner;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A class that holds the basic behavior of a Synchronized MessageQueue.
 * 
 */
public class SyncMQImpl implements SyncMQ {

	/**
	 * Keyed by record name in arrival order. Putting an existing name replaces its record but
	 * keeps its original position, and that position decides what checkFirst returns.
	 */
	private Map<String, RFRecord> records;
	/**
	 * Append-only event history. Nothing here clears it, so getLastEvent gives the newest entry
	 * since construction.
	 */
	private ArrayList<String> events;
	private String queueName;
	/**
	 * Starts true so that open() accepts a new instance, and is set false only after subscribe()
	 * succeeds.
	 */
	private boolean closed = true;
	protected RFLogger logger;
	/**
	 * Null until open() succeeds and again after close(), so a second close() does nothing.
	 */
	MkvMQSubscribe subscription;
	private boolean hasIdled;

	public SyncMQImpl(String qn) {
		this(qn, false);
	}

	public SyncMQImpl(String qn, boolean debug) {
		queueName = qn;
		records = new LinkedHashMap<String, RFRecord>();
		events = new ArrayList<String>();
		logger = new RFLogger(qn + "_logger", debug);
	}

	public synchronized int getNumberOfRecords() {
		logger.debug(queueName + " getNumberOfRecords:  " + records.size());
		return records.size();
	}

	public synchronized void open() throws RFException {
		if (!isClosed())
			throw new RFException(String.format("Queue %s already open",
					queueName));
		// Subscription configuration
		MkvMQSubscribeConf conf;
		conf = new MkvMQSubscribeConf();
		// createSubscription registers this to receive subscription events
		// closeSubscription unregister
		SynchMQListener listener;
		listener = new SynchMQListener(this);
		subscription = Mkv.getInstance().getMQManager()
				.createSubscription(queueName, listener, conf);
		// A null subscription aborts before closed changes, so the queue stays closed and open()
		// can be tried again.
		if (subscription == null)
			throw new RFException(String
					.format("createSubscription failed for queue %s, is queue already subscribed?",
							queueName));
		subscription.subscribe();
		closed = false;
		logger.debug(queueName + " opened");
	}

	public synchronized void addRecord(RFRecord toAdd) {
		records.put(toAdd.getName(), toAdd);
		logger.debug(queueName + " addRecord " + toAdd.getName());
	}

	public synchronized void rmvRecord(String toRmv) {
		records.remove(toRmv);
		logger.debug(queueName + " rmvRecord " + toRmv);
	}

	public String getName() {
		return queueName;
	}

	public synchronized void close() {
		if (subscription != null) {
			subscription.unsubscribe();
			Mkv.getInstance().getMQManager().closeSubscription(subscription);
			subscription = null;
			closed = true;
			logger.debug(queueName + " closed");
		}
	}

	public synchronized boolean contains(RFRecord[] rec) {
		boolean areIn = true;
		// Stops at the first missing name; an empty array yields true.
		for (int i = 0; areIn && i < rec.length; i++)
			areIn = records.containsKey(rec[i].getName());
		return areIn;
	}

	public synchronized boolean contains(String[] recName) {
		boolean areIn = true;
		for (int i = 0; areIn && i < recName.length; i++)
			areIn = records.containsKey(recName[i]);
		return areIn;
	}

	public synchronized String checkFirst(String[] par) {
		RFRecord toMatch = null;
		String ret = "";
		try {
			// par is turned into a probe record. If it cannot be built, the result is an empty
			// string, the same as no match.
			toMatch = new RFRecord("mock", par);
		} catch (RFException e) {
			return ret;
		}
		// Scans in arrival order and stops at the first match; a record whose comparison throws is
		// skipped.
		for (Map.Entry<String, RFRecord> ent : records.entrySet()) {
			try {
				if (toMatch.match(ent.getValue())) {
					ret = ent.getValue().getName();
					break;
				}
			} catch (RFException e) {
			}
		}
		return ret;
	}

	public synchronized String[] checkAll(String[] par) {
		RFRecord toMatch = null;
		Vector<String> ret = new Vector<String>();
		try {
			toMatch = new RFRecord("mock", par);
		} catch (RFException e) {
			// An unusable par gives an empty array rather than an exception.
			return ret.toArray(new String[0]);
		}
		for (Map.Entry<String, RFRecord> ent : records.entrySet()) {
			try {
				if (toMatch.match(ent.getValue()))
					ret.add(ent.getKey());
			} catch (RFException e) {
				logger.debug(queueName + " in checkAll() got a RFException on "
						+ ent.getKey());
				logger.err(e);
			}
		}
		return ret.toArray(new String[0]);
	}

	public synchronized String getLastEvent() {
		if (events.isEmpty())
			return "";
		else
			return events.get(events.size() - 1);
	}

	public synchronized String[] getEvents() {
		return events.toArray(new String[0]);
	}

	public synchronized void notifyEvent(String event) {
		logger.debug(queueName + " received Event: " + event);
		events.add(event);
	}

	public synchronized RFRecord getRecord(String recName) {
		return records.get(recName);
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	public void setHasIdled(boolean b) {
		hasIdled = b;
	}

	/**
	 * Reads without taking the monitor, so a caller that polls it is not blocked while the
	 * listener holds the lock.
	 */
	public boolean hasIdled() {
		// do NOT use synchronized here
		return hasIdled;
	}

	public synchronized void dump(String filepath) {
		FileWriter fw = null;
		try {
			// If the file cannot be opened, the failure is logged and nothing is written.
			fw = new FileWriter(filepath);
		} catch (IOException e) {
			logger.debug(queueName + " in dump() couldn't open file "
					+ filepath);
			logger.err(e);
			return;
		}
		RFRunner runner = new RFRunner("SyncMQImpl.dump");
		String val = "";
		PrintWriter pw = new PrintWriter(fw);
		pw.println("QueueName {" + queueName + "}\tNumRecord {"
				+ records.size() + "}");
		for (Map.Entry<String, RFRecord> ent : records.entrySet()) {
			pw.print("RecordName  {" + ent.getKey() + "}\t");
			for (String fieldName : ent.getValue().getFieldNames()) {
				try {
					// A field that cannot be read is logged and left out of the line, and the rest
					// of the record is still written. For example, a record with fields A and B
					// where B fails prints only {A} and its value.
					val = runner.getRecordValue(ent.getValue(), fieldName);
					pw.print("{" + fieldName + "} {" + val + "} ");
				} catch (RFException e) {
					logger.debug(queueName + " in dump got a RFException on "
							+ ent.getKey());
					logger.err(e);
				}
			}
			pw.println();
			pw.flush();
		}
		pw.close();
	}
}
