package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.utils.BitMaskUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Decides whether record updates on a connection are delivered immediately or queued for throttled delivery.
 */
class ThrottleScheduler {

	// RESULT FLAGS (they can be combined)

	/** The bitmask selecting the result code from the value returned by enqueue. */
	public final static int RESULT_MASK = 0x000000FF;
	/** Set in the value returned by enqueue when the record is within its throttle interval. */
	public final static int FLAG_THROTTLED = 0x00000100;	   	
	/** Set in the value returned by enqueue when the queue holds a single entry or on a snapshot. */
	public final static int FLAG_WAKE_UP = 0x00000200;	   	

	/**
	 * Cleared once anything is queued and set again only when drain empties the queue. It is
	 * volatile so enqueue can read it before locking.
	 */
	private volatile boolean open = true;

	public boolean isOpen() { return open; }

	/**
	 * Pending delivery for one record: the accumulated field mask, the due time and whether it
	 * came from a snapshot.
	 */
	static class PendingEntry {
		final int[] mask;
		final long nextDeliveryTime;
		final boolean snapshot;
		PendingEntry(int[] mask,long nextDeliveryTime,boolean snapshot) {
			this.mask = mask;
			this.nextDeliveryTime = nextDeliveryTime;
			this.snapshot = snapshot;
		}
	}

	/**
	 * HashMap keyed by record that also keeps its entries in a list sorted by due time, so drain
	 * visits the earliest first.
	 */
	static class DeliveryQueue extends HashMap {

		private static class ValueComparator implements java.util.Comparator {

			private java.util.Comparator comparator;

			ValueComparator(java.util.Comparator comparator) {

				this.comparator = comparator;
			}

			public int compare(Object arg0, Object arg1) {

				return comparator
						.compare(
						         ((java.util.Map.Entry) arg0).getValue(),
						         ((java.util.Map.Entry) arg1).getValue());
			}

		}

		/*
		 * The entries are also kept in a list sorted by value, so that the
		 * earliest pending delivery is always first.
		 */

		DeliveryQueue(java.util.Comparator comparator) {
			this.order = new ValueComparator(comparator);
		}

		private ArrayList entries = new ArrayList();
		

		/**
		 * Set by OrderedIterator.next so that remove can drop the same key from the map.
		 */
		private Entry lastEntry;

		private java.util.Comparator order;

		private static class SimpleEntry implements Map.Entry {
			private Object key;

			private Object value;

			public SimpleEntry(Object key, Object value) {
				this.key = key;
				this.value = value;
			}

			public Object getKey() {
				return this.key;
			}

			public Object getValue() {
				return this.value;
			}

			public Object setValue(Object arg0) {
				throw new UnsupportedOperationException();
			}

		}

		private class OrderedIterator implements Iterator {

			Iterator delegate;

			OrderedIterator(Iterator iterator) {
				this.delegate = iterator;
			}

			public boolean hasNext() {
				return delegate.hasNext();
			}

			public Object next() {
				lastEntry = (Entry) delegate.next();
				return lastEntry;
			}

			public void remove() {
				// Goes through super so the overridden remove does not scan the list again. The
				// delegate removes the list entry.
				DeliveryQueue.super.remove(lastEntry.getKey());
				delegate.remove();

			}

		}

		public Iterator orderedIterator() {
			return new OrderedIterator(entries.iterator());
		}

		/**
		 * Only a new key gets a list entry. Replacing the value of an existing key leaves the list
		 * holding the old value, so enqueue removes before putting a snapshot.
		 */
		public Object put(Object key, Object val) {
			Object res = super.put(key, val);
			if (res == null) {
				SimpleEntry e = new SimpleEntry(key, val);
				// binarySearch returns -(insertion point)-1 when no equal time exists, e.g. -3
				// means index 2. On a tie the entry goes at the found index.
				int index = Collections.binarySearch(entries, e, order);
				if (index < 0) {
					index = -(index + 1);
				}
				entries.add(index, e);
			}
			return res;
		}

		private String toDebugString() {

			Iterator it = orderedIterator();
			StringBuilder s = new StringBuilder();
			while (it.hasNext()) {
				Entry e = (Entry) it.next();
				s.append("[")
				.append(((MkvRecord) e.getKey()).getName())
				.append(" ")
				.append(((PendingEntry) e.getValue()).nextDeliveryTime)
				.append("]");
			}
			return s.toString();
		}

		/**
		 * Drops the first list entry with an equal key, keeping the list in step with the map.
		 */
		public Object remove(Object key) {
			Object val = super.remove(key);
			if (val != null) {
				for (int i = 0; i < entries.size(); i++) {
					if (key.equals(((Entry) entries.get(i)).getKey())) {
						entries.remove(i);
						return val;
					}
				}
			}
			return val;
		}
	}

	static class NextDeliveryComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			return Long.compare(((PendingEntry) arg0).nextDeliveryTime, ((PendingEntry) arg1).nextDeliveryTime);
		}
	}

	private DeliveryQueue queue = new DeliveryQueue(new NextDeliveryComparator());
	/**
	 * True when the last drain left nothing ready. Together with open it lets enqueue skip the
	 * lock.
	 */
	private volatile boolean idle = true;

	/**
	 * Decides whether an update can be delivered now or has to be queued, merging
	 * its mask with the pending one.
	 * @param rec The record of the update
	 * @param conn The connection the update is delivered to
	 * @param mask The fields of the update
	 * @param congested True if the connection is congested
	 * @param throttleTick The throttle interval in milliseconds
	 * @param snapshot True if the update is a snapshot
	 * @param eventTime The time of the event
	 * @return 2 if the update can be delivered now, otherwise 0 (new entry) or 1 (merged entry) combined with FLAG_THROTTLED and FLAG_WAKE_UP
	 * @throws MkvTypeNotFoundException
	 */
	public int enqueue(MkvRecord rec,MkvConnection conn,int[] mask,boolean congested,int throttleTick,boolean snapshot,MkvConnection.StopWatch eventTime) throws MkvTypeNotFoundException {

		/*** CHECK IF POSSIBLE TO PASS THROUGH THE SCHEDULER WITHOUT SYNCHRONIZING ***/

		boolean wakeUp;
		// Unlocked fast path, and queue records always bypass throttling. The flags are rechecked
		// under the lock because drain may change them.
		if(throttleTick==0 && !congested && open && idle || rec.isQueueRecord()) return 2; // no throttling and nothing pending: deliver now

		final long now = eventTime.get();

		/*** NOW DO THE DELIVERABILITY CALCS, MUST BE SYNCHRONIZED ***/

		synchronized(this) {

			if (throttleTick == 0 && open && !congested && idle)   {
				return 2; // recheck while holding the lock
			}

			PendingEntry item = (PendingEntry) queue.get(rec);
			MkvConnection.LongWrapper lastDeliveryTime = conn.get_last_record_delivery_time_ref(rec);

			// Nothing pending for this record and its last delivery is over throttleTick ms ago,
			// so deliver now and stamp the time. With tick 100 and last 1000, now 1101 passes and
			// now 1100 does not.
			if (null == item && idle && !congested && now - lastDeliveryTime.l > throttleTick) {
				lastDeliveryTime.l = now;
				return 2; // safe to pass
			}

			// Throttled while still within the interval, e.g. tick 100, last delivery 1000, now
			// 1050.
			boolean throttledFlag = 
					throttleTick>0 &&
					now - lastDeliveryTime.l <= throttleTick;

			// Once anything is queued, the fast path stays closed until drain empties the queue.
			this.open = false;
			final int[] entryMask;

			int res;
			if (item == null) {
				MkvType mkvType = rec.getMkvType();
				if (mkvType == null) {
					throw new MkvTypeNotFoundException(rec.getName());
				}
				// Starts empty and sized from the record type. The update's fields are ORed in
				// below.
				entryMask = new int[mkvType.masksize()];
				// A snapshot is due immediately. Otherwise the entry is due one interval after the
				// last delivery, e.g. 1000 + 100 = 1100.
				item = new PendingEntry(entryMask,snapshot?now:lastDeliveryTime.l + throttleTick,snapshot);
				queue.put(rec,item);
				conn.stat.setMsgRecQueued(queue.size());

				res = 0;
			} else {
				entryMask = item.mask;
				// A snapshot moves the entry to due now and keeps the merged mask. It removes
				// first because put alone would not reorder the list.
				if(snapshot) {
					queue.remove(rec);
					queue.put(rec,item = new PendingEntry(entryMask,now,snapshot));
				}
				res = 1;
			}

			// Several updates to one record are delivered once, with the union of their fields.
			BitMaskUtil.orAssign(mask,entryMask);

			// Wake the deliverer when this is the only queued record or a snapshot has just become
			// due.
			wakeUp = this.queue.size()==1 || snapshot;

			return res | (throttledFlag?FLAG_THROTTLED:0) | (wakeUp?FLAG_WAKE_UP:0);
		}

	}

	/**
	 * The same list is returned from every drain and is never cleared here.
	 */
	private ArrayList ready = new ArrayList();
	private long nextWakeTime = 0L;

	public long getNextWakeTime() { return nextWakeTime; }

	/**
	 * Moves all entries that are due at <code>now</code> into this.ready
	 *
	 * @param conn the connection whose record delivery times are updated
	 * @param now the current time
	 * @return the list of entries ready to be dispatched
	 */
	public synchronized ArrayList drain(MkvConnection conn,long now) {

		// Stays zero when nothing is waiting. Otherwise it holds the due time of the earliest
		// entry still queued.
		nextWakeTime = 0L;

		conn.stat.setMsgRecQueued(queue.size());
		Iterator it = queue.orderedIterator();
		while(it.hasNext()) {
			Map.Entry res = (Map.Entry)it.next();
			long nextDeliveryTime = ((PendingEntry) res.getValue()).nextDeliveryTime;
			// The list is sorted by due time, so the first entry not yet due ends the scan.
			if (now<nextDeliveryTime) {
				nextWakeTime = nextDeliveryTime;
				break;
			} else {
				// Removes the entry from both map and list, then stamps the delivery time used by
				// enqueue's interval check.
				it.remove();
				ready.add(res);
				conn.set_last_record_delivery_time((MkvRecord)res.getKey(),now);
			}
		}

		// Reopens the fast path only when nothing remains queued.
		if(queue.isEmpty()) open = true;

		// idle stays false while ready holds entries, which keeps enqueue off the fast path.
		idle = ready.isEmpty();

		return ready;

	}

}
