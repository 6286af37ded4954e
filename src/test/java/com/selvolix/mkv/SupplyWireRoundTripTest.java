package com.selvolix.mkv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.utils.Bits;
import com.selvolix.utils.InputByteBuffer;
import com.selvolix.utils.OutputByteBuffer;
import org.junit.jupiter.api.Test;

/**
 * A record supply goes through the engine's own writer (MkvSupply_Impl.serialize into an
 * OutputByteBuffer) and reader (setValues_subscriber from an InputByteBuffer), as a publisher and
 * a subscriber exchange it; a second update must only report the fields that changed.
 */
class SupplyWireRoundTripTest {

	@Test
	void supplyRoundTrip() throws Exception {
		Mkv mkv = new Mkv(new MkvQoS());
		MkvType type = new MkvType(mkv, "T", new String[] { "ID", "BID", "QTY", "DT" }, new MkvFieldType[] {
				MkvFieldType.STR, MkvFieldType.REAL, MkvFieldType.INT, MkvFieldType.DATE });
		MkvSupplyCache pub = type.createCache(), sub = type.createCache();
		int[] all = { 0, 1, 2, 3 };

		int[] mask = new int[type.masksize()];
		pub.setValues_publisher(all, new Object[] { "ab\u00e9\u4e2d", 1.25, -7, 20261217 }, mask);
		assertEquals(4, send(pub, sub, mask));
		assertEquals("ab\u00e9\u4e2d", sub.getString(0));
		assertEquals(1.25, sub.getDouble(1));
		assertEquals(-7, sub.getInt(2));
		assertEquals(20261217, sub.getInt(3));

		mask = new int[type.masksize()];
		pub.setValues_publisher(all, new Object[] { "ab\u00e9\u4e2d", 2.5, -7, 20261218 }, mask);
		assertEquals("[1, 3]", java.util.Arrays.toString(Bits.getBitIndexes(mask)));
		int[] full = new int[type.masksize()];
		Bits.setAll(full, 0);
		assertEquals(2, send(pub, sub, full));
		assertEquals(2.5, sub.getDouble(1));
		assertEquals(20261218, sub.getInt(3));
	}

	/** Serializes the fields of mask and reads them on the other side; the changed-field count. */
	private static int send(MkvSupplyCache from, MkvSupplyCache to, int[] mask) throws Exception {
		OutputByteBuffer out = new OutputByteBuffer(16, null);
		int[] m = mask.clone();
		from.serialize(out, m, Integer.MAX_VALUE);
		InputByteBuffer in = new InputByteBuffer(out.toByteArray());
		to.setValues_subscriber(m, null, in);
		assertEquals(0, in.available());
		return Bits.cntbitset(m);
	}
}
