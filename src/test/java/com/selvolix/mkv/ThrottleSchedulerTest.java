/*
 * Builds an offline engine, a connected loopback socket pair and an MkvConnection, then runs
 * updates through ThrottleScheduler.enqueue and drain. The clock reading t from the thread's
 * StopWatch is fixed at the start. Each drain passes an explicit time, so the results do not
 * depend on real elapsed time. Return codes seen here: 2 for an immediate send, 0x300 and 0x301
 * for held updates, 0x200 for a congested snapshot.
 */
package com.selvolix.mkv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;

import com.selvolix.table.CT_CONNECTION_Record;

import org.junit.jupiter.api.Test;

/**
 * The per-connection queue that holds back throttled or congested record updates and merges the
 * repeated updates of one record into one delivery.
 */
class ThrottleSchedulerTest {

	/**
	 * Added straight to the clock reading t, so it is in the same unit as StopWatch.get().
	 */
	static final int THROTTLE = 60000;

	@Test
	void repeatedUpdatesOfARecordMergeUntilDue() throws Exception {
		Mkv mkv = MkvEngineOfflineTest.engine();
		MkvType type = new MkvType(mkv, "T", "me", "me", MkvEngineOfflineTest.FIELDS, MkvEngineOfflineTest.TYPES, 0);
		MkvType queueType = new MkvType(mkv, "T:QUEUE", "me", "me", MkvEngineOfflineTest.FIELDS, MkvEngineOfflineTest.TYPES, 0);
		MkvRecord rec = new MkvRecord(mkv, "EUR.1", "me", "me", type, 0);
		MkvRecord other = new MkvRecord(mkv, "EUR.2", "me", "me", type, 0);
		MkvRecord onQueue = new MkvRecord(mkv, "Q.1", "me", "me", queueType, 0);
		// The socket pair exists only to give MkvConnection a connected channel;
		// try-with-resources closes both.
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0));
				SocketChannel socket = SocketChannel.open(server.getLocalAddress())) {
			MkvConnection conn = new MkvConnection(mkv, socket, null, mkv.getProperties().getDefaultConnectionQoS(), false);
			conn.stat = new CT_CONNECTION_Record(mkv, "PEER", false, false, null, "ON", "Local", false, 0);
			MkvConnection.StopWatch now = MkvConnection.StopWatch.getTLS();
			long t = now.get();
			ThrottleScheduler q = new ThrottleScheduler();

			// With no throttle and nothing held, the update goes out at once.
			assertEquals(2, q.enqueue(rec, conn, mask(type, 1), false, 0, false, now), "nothing held: send now");
			assertEquals(2, q.enqueue(rec, conn, mask(type, 1), false, THROTTLE, false, now), "first in its interval");
			// Later updates of rec within the same interval are held. The field-2 update gives
			// 0x300 and the field-0 update gives 0x301.
			assertEquals(0x300, q.enqueue(rec, conn, mask(type, 2), false, THROTTLE, false, now));
			assertEquals(0x301, q.enqueue(rec, conn, mask(type, 0), false, THROTTLE, false, now));
			assertEquals(0x200, q.enqueue(other, conn, mask(type, 1), true, 0, true, now), "congested snapshot");
			// The T:QUEUE record gets 2 despite the throttle, unlike rec.
			assertEquals(2, q.enqueue(onQueue, conn, mask(type, 1), true, THROTTLE, false, now));

			List<Map.Entry> due = q.drain(conn, t);
			assertEquals(1, due.size());
			assertEquals(other, due.get(0).getKey());
			assertTrue(((ThrottleScheduler.PendingEntry) due.get(0).getValue()).snapshot);
			// After the snapshot is drained, rec's held entry sets the next wake at t + 60000.
			assertEquals(t + THROTTLE, q.getNextWakeTime());
			due.clear();

			due = q.drain(conn, t + THROTTLE);
			assertEquals(rec, due.get(0).getKey());
			// The merged mask holds only the held fields 0 and 2. Field 1 went out at once and was
			// not queued.
			assertArrayEquals(mask(type, 0, 2), ((ThrottleScheduler.PendingEntry) due.get(0).getValue()).mask);
			// 0 means nothing is left to wake for once the last held entry is drained.
			assertEquals(0, q.getNextWakeTime());
		}
	}

	static int[] mask(MkvType t, int... fields) {
		return MkvEngineOfflineTest.mask(t, fields);
	}
}
