/*
 * Feeds CS_COMPONENTS encoded rows through update() and checks the component lookups after each
 * step. In this test the first argument acts as follows: 1 adds a row, and a repeated add of a
 * known name is ignored. 2 replaces its fields and 3 removes it. 4 with a null row empties the
 * table. The table starts from an offline engine, and every row comes from the row() helper.
 */
package com.selvolix.mkv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvolix.table.MkvDBRecordWriter;

import org.junit.jupiter.api.Test;

/**
 * Rows of the platform's component table (CS_COMPONENTS) as the engine writes and reads them: the
 * component lookups of connecting clients, tester commands and DM component control rest on this.
 */
class ComponentTableTest {

	static byte[] row(String name, String status, String type, int port) {
		// The anonymous subclass reaches the writer's add methods and its dout stream. The five
		// fields are written in a fixed order, with the start time last.
		var w = new MkvDBRecordWriter(null) {
			byte[] bytes() {
				addString("ComponentName", name);
				addString("Status", status);
				addString("Type", type);
				addInteger("Port", port);
				// 3723450 ms is 1 h 2 min 3 s 450 ms, which getStartTime shows as "01:02:03:45".
				addLTime("StartTime", 3723450);
				return dout.toByteArray();
			}
		};
		return w.bytes();
	}

	@Test
	void rowsAddUpdateAndRemoveComponents() throws Exception {
		CS_COMPONENTS table = new CS_COMPONENTS(MkvEngineOfflineTest.engine());
		table.update(4, 1, null);
		table.update(1, 1, row("peer", "Registered", "API", 13001));
		table.update(1, 1, row("daemon", "ok", "DM", 13002));
		MkvComponent peer = table.getComponent("peer");
		assertEquals(13001, peer.getPort());
		assertEquals("01:02:03:45", peer.getStartTime());
		assertEquals("peer@:13001", peer.getNetworkName());
		assertTrue(peer.isRegistered());
		assertTrue(table.isComponentDaemon("daemon"));
		assertFalse(table.isComponentDaemon("peer"));

		table.update(1, 0, row("peer", "Unregistered", "API", 1));
		assertEquals(13001, table.getComponent("peer").getPort(), "a second add is ignored");
		table.update(2, 0, row("peer", "Unregistered", "API", 1));
		assertFalse(table.getComponent("peer").isRegistered());
		byte[] cut = row("late", "Registered", "API", 1);
		// Dropping the last three bytes cuts into StartTime, the last field written. The port
		// survives and the start time reads as empty.
		table.update(1, 0, java.util.Arrays.copyOf(cut, cut.length - 3));
		assertEquals(1, table.getComponent("late").getPort(), "a cut row keeps the fields before the cut");
		assertEquals("", table.getComponent("late").getStartTime());
		table.update(3, 0, row("peer", "", "", 0));
		assertNull(table.getComponent("peer"));
		table.update(4, 1, null);
		assertEquals(0, table.getComponents().size());
	}
}
