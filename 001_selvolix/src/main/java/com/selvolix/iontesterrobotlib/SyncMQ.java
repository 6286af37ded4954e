package com.selvolix.iontesterrobotlib;

import com.selvolix.tprm.robotframework.RFException;
import com.selvolix.tprm.robotframework.RFRecord;

/**
 * Interface that holds the basic behavior of a Synchronized MessageQueue.
 * 
 * 
 */
public interface SyncMQ extends AutoCloseable {
	/**
	 * These are the event names stored by notifyEvent. SynchMQListener translates bus actions into
	 * them, and callers compare entries of getEvents() or getLastEvent() against these constants.
	 */
	public static class Event {
		/**
		 * UNDEFINED_NOT_SUPPLY holds "UNDEFINED_NOTSUPPLY", with no underscore between NOT and
		 * SUPPLY, so compare against the constant and not a spelled-out string. UNDEFINED_SUPPLY
		 * marks supply actions with an unmapped code; UNDEFINED_NOT_SUPPLY marks non-supply
		 * updates with an unmapped code.
		 */
		public static final String ADD = "ADD",
				BATCH_START = "BATCH_START", BATCH_END = "BATCH_END",
				DELETE = "DELETE", KILL = "KILL", REWRITE = "REWRITE",
				UNDEFINED_SUPPLY = "UNDEFINED_SUPPLY", CLOSE = "CLOSE",
				IDLE = "IDLE", UNDEFINED_NOT_SUPPLY = "UNDEFINED_NOTSUPPLY";
	}

	/**
	 * return the name of this SyncMQ.
	 */
	public String getName();

	/**
	 * Return the list of events related to this MessageQueue.
	 */
	public String[] getEvents();

	/**
	 * Return the last notified event.
	 */
	public String getLastEvent();

	/**
	 * Add a new MessageQueue event to the list stack.
	 */
	public void notifyEvent(String ev);

	/**
	 * Get the actual number of records in the queue
	 */
	public int getNumberOfRecords();

	/**
	 * Try to open this SyncMQ.
	 */
	public void open() throws RFException;

	/**
	 * Close this SyncMQ.
	 */
	@Override
	public void close() throws RFException;

	/**
	 * Add the received record to this SyncMQ record list.
	 * 
	 * @param toAdd
	 *            the added record to be inserted,
	 */
	public void addRecord(RFRecord toAdd);

	/**
	 * Remove the received record from this SyncMQ record list.
	 * 
	 * @param toRmv
	 *            the name of the record to be removed
	 */
	public void rmvRecord(String toRmv);

	/**
	 * Returns true if the argument are all present in this SyncMQ record list.
	 * 
	 * @param rec
	 *            the to be checked array of arguments.
	 * @return true if the argument are all present, false otherwise.
	 */
	public boolean contains(RFRecord[] rec);

	/**
	 * Returns true if the string arguments are all present in this SyncMQ
	 * record list.
	 * 
	 * @param recName
	 *            the to be checked array of string arguments.
	 * @return true if the string argument are all present, false otherwise.
	 */
	public boolean contains(String[] recName);

	/**
	 * Returns the name of the first record matching the array of attributes.
	 * 
	 * @param param
	 *            the array of attribute to be matched containing as first
	 *            element the name of the field and as second on the value.
	 * @return the name of the first record matching the array of attributes,
	 *         empty string otherwise.
	 */
	public String checkFirst(String[] param);

	/**
	 * Returns the names list of all the records matching the array of
	 * attributes.
	 * 
	 * @param param
	 *            the array of attributes to be matched containing as first
	 *            element the name of the field and as second on the value.
	 * @return the names list of all the records matching the array of
	 *         attributes, empty array otherwise.
	 */
	public String[] checkAll(String[] param);

	/**
	 * Return a specific record.
	 */
	public RFRecord getRecord(String rec);

	/**
	 * Returns whether the queue is closed.
	 */
	public boolean isClosed();

	/**
	 * Returns whether the queue has terminated its batch with an idle
	 */
	public boolean hasIdled();

	/**
	 * Dumps the content of the queue into the specified file path.
	 */
	public void dump(String filepath);

}
