package com.selvolix.mkv;

import com.selvolix.utils.Bits;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-connection queue of record updates held back by throttling or congestion. Several updates
 * of one record are merged into one delivery of the union of their fields.
 */
/*package private*/ class MkvSupplyQueue {

	/** A pending delivery: the merged fields, whether a snapshot is among them and when it is due. */
	static class Item {
		final int[] mask;
		boolean snap;
		long time;

		Item(int[] mask, boolean snap, long time) {
			this.mask = mask;
			this.snap = snap;
			this.time = time;
		}
	}

	private final LinkedHashMap queue = new LinkedHashMap();
	private final ArrayList ready = new ArrayList();
	private long nextDeliveryTime = 0L;

	/**
	 * Decides whether an update of rec can go out now or is queued.
	 * Returns 2 to send now; otherwise 0 (queued) or 1 (merged into a queued update), combined
	 * with 0x100 when the record is inside its throttle interval and 0x200 to wake the flusher.
	 */
	int add(MkvRecord rec, MkvConnection conn, int[] mask, boolean congested, int throttleTick,
			boolean snapshot, MkvConnection.StopWatch now) {
		if (rec.isQueueRecord()) return 2;
		synchronized (this) {
			if (throttleTick == 0 && !congested && queue.isEmpty()) return 2;
			final long t = now.get();
			MkvConnection.LongWrapper last = conn.get_last_record_delivery_time_ref(rec);
			Item item = (Item) queue.get(rec);
			if (item == null && !congested && t - last.l > throttleTick) {
				last.l = t;
				return 2;
			}
			boolean throttled = throttleTick > 0 && t - last.l <= throttleTick;
			int res;
			if (item == null) {
				item = new Item(new int[rec.getMkvType().masksize()], snapshot,
						snapshot ? t : last.l + throttleTick);
				queue.put(rec, item);
				res = 0;
			} else {
				if (snapshot) {
					item.snap = true;
					item.time = t;
				}
				res = 1;
			}
			Bits.or(mask, item.mask);
			boolean wake = queue.size() == 1 || snapshot;
			return res | (throttled ? 0x100 : 0) | (wake ? 0x200 : 0);
		}
	}

	/**
	 * Takes the updates due at now out of the queue. Returns Map.Entry elements (MkvRecord, Item)
	 * in a list the caller clears once sent.
	 */
	synchronized ArrayList getUnsuspended(MkvConnection conn, long now) {
		nextDeliveryTime = 0L;
		for (Iterator it = queue.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			long time = ((Item) e.getValue()).time;
			if (time <= now) {
				ready.add(new AbstractMap.SimpleImmutableEntry(e));
				it.remove();
			} else if (nextDeliveryTime == 0L || time < nextDeliveryTime) {
				nextDeliveryTime = time;
			}
		}
		return ready;
	}

	/** The due time in ms of the earliest update left by getUnsuspended, 0 when none is left. */
	long getNextDeliveryTime() {
		return nextDeliveryTime;
	}
}
