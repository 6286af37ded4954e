/*
 * Each test builds its own unstarted engine through engine(), which ComponentTableTest and
 * ThrottleSchedulerTest call as well. The supply tests pair a publisher cache and a subscriber
 * cache through wire(). wire() serializes the publisher's fields into bytes, and
 * setValues_subscriber reads those bytes back while keeping only the subscribed fields. mask()
 * builds the int-array field masks that the caches, wire() and ThrottleSchedulerTest use.
 */
package com.selvolix.mkv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.mkv.helper.MkvSupplyBuilder;
import com.selvolix.mkv.mkvsub.MkvChainEvent;
import com.selvolix.mkv.mkvsub.MkvChainSubConf;
import com.selvolix.mkv.mkvsub.MkvLifecycleEvent;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;
import com.selvolix.mkv.mkvsub.MkvRecordEvent;
import com.selvolix.mkv.mkvsub.MkvSub;
import com.selvolix.mkv.mkvsub.MkvSubListener;
import com.selvolix.mkv.mkvsub.subscription.SubManagerImpl;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.utils.Bits;
import com.selvolix.utils.InputByteBuffer;
import com.selvolix.utils.MkvStringBuffer;
import com.selvolix.utils.OutputByteBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Type lookups, supplies, publish filters and subscriptions of an engine built from its settings
 * but never started (the engine singleton stays free).
 */
class MkvEngineOfflineTest {

	/**
	 * Field indexes follow array position: ID 0, PRICE 1, QTY 2, TRADE_DATE 3, TRADE_TIME 4. TYPES
	 * is paired with FIELDS index by index.
	 */
	static final String[] FIELDS = { "ID", "PRICE", "QTY", "TRADE_DATE", "TRADE_TIME" };
	static final MkvFieldType[] TYPES = { MkvFieldType.STR, MkvFieldType.REAL, MkvFieldType.INT,
			MkvFieldType.DATE, MkvFieldType.TIME };

	/**
	 * setLoadInit(false) leaves the args as the only settings source. With no args the engine runs
	 * on the defaults.
	 */
	static Mkv engine(String... args) throws MkvException {
		MkvQoS qos = new MkvQoS();
		qos.setLoadInit(false);
		qos.setArgs(args);
		return new Mkv(qos);
	}

	/**
	 * The array length is the type's masksize(), and one bit is set per listed field. For example,
	 * mask(t, 0, 2, 4) marks ID, QTY and TRADE_TIME.
	 */
	static int[] mask(MkvType t, int... fields) {
		int[] m = new int[t.masksize()];
		for (int f : fields)
			Bits.setbit(m, f);
		return m;
	}

	static InputByteBuffer wire(Mkv mkv, MkvSupplyCache cache, int[] mask) throws MkvException {
		OutputByteBuffer out = new OutputByteBuffer(mkv);
		// serialize gets a clone, so whatever it does to the mask never reaches the caller's
		// array. The test expects it to return 0.
		assertEquals(0, cache.serialize(out, mask.clone(), 1 << 16));
		return new InputByteBuffer(out.toByteArray());
	}

	@Test
	void typeFindsFieldsByNameAndRejectsBadDefinitions() throws Exception {
		Mkv mkv = engine();
		MkvType t = new MkvType(mkv, "T", "me", "me", FIELDS, TYPES, 0);
		// Field names are matched case-sensitively, so "qty" is not found.
		assertEquals(2, t.getFieldIndex("QTY"));
		assertEquals(-1, t.getFieldIndex("qty"));
		assertEquals(MkvFieldType.DATE, t.getFieldType("TRADE_DATE"));
		assertNull(t.getFieldType("NONE"));
		assertArrayEquals(new int[] { 4, 0 }, t.getFieldIndexes(new String[] { "TRADE_TIME", "ID" }));
		// getFieldIndexes throws when any one name is unknown, while getValidFieldMask gives null
		// when none is known.
		assertThrows(MkvFieldNotFoundException.class, () -> t.getFieldIndexes(new String[] { "ID", "NONE" }));
		assertNull(t.getValidFieldMask(new String[] { "NONE" }));
		// A repeated name ("A" twice) is rejected, as is one name paired with five types.
		assertThrows(MkvException.class, () -> new MkvType(mkv, "T", "me", "me", new String[] { "A", "B", "A" },
				new MkvFieldType[] { MkvFieldType.STR, MkvFieldType.INT, MkvFieldType.REAL }, 0));
		assertThrows(MkvException.class, () -> new MkvType(mkv, "T", "me", "me", new String[] { "A" }, TYPES, 0));
	}

	@Test
	void builtAndCalendarSuppliesReachASubscriberOfSomeFields() throws Exception {
		Mkv mkv = engine();
		MkvType t = new MkvType(mkv, "T", "me", "me", FIELDS, TYPES, 0);
		int[] all = mask(t, 0, 1, 2, 3, 4);

		// as MkvRecord.supply(fields, values), with a Calendar for the date and the time
		MkvSupplyCache pub = t.createCache();
		int[] changed = new int[t.masksize()];
		// Calendar months are zero-based, so 1 is February: 2024-02-29 09:30:05. Stored as ints
		// this becomes DATE 20240229 and TIME 93005 (HHMMSS, with no leading zero).
		GregorianCalendar when = new GregorianCalendar(2024, 1, 29, 9, 30, 5);
		assertEquals(5, pub.setValues_publisher(new int[] { 0, 1, 2, 3, 4 },
				new Object[] { "EUR.\u00e9\u4e2d", 101.25, 7, when, when }, changed));
		assertEquals(20240229, pub.getInt(3));
		assertEquals(93005, pub.getInt(4));

		// as MkvRecord.supply(MkvSupply) from the supply builder: only the price changes
		MkvSupplyBuilder b = new MkvSupplyBuilder(t);
		// ID is set to the value it already holds, so only PRICE counts as changed and bit 1 alone
		// comes back.
		b.setField("ID", "EUR.\u00e9\u4e2d");
		b.setField("PRICE", 101.5);
		changed = new int[t.masksize()];
		assertEquals(1, pub.setValues_publisher(b.getSupply(), changed));
		assertArrayEquals(mask(t, 1), changed);

		// a subscriber of three fields skips the others on the wire and stays in step with it
		MkvSupplyCache part = t.createCache();
		int[] got = all.clone();
		// got starts with every bit set and comes back narrowed to the subscribed fields that
		// changed, here 0, 2 and 4. PRICE is skipped on the wire, so field 1 stays unset.
		assertEquals(3, part.setValues_subscriber(got, mask(t, 0, 2, 4), wire(mkv, pub, all)));
		assertArrayEquals(mask(t, 0, 2, 4), got);
		assertEquals("EUR.\u00e9\u4e2d", part.getString(0));
		assertEquals(7, part.getInt(2));
		assertEquals(93005, part.getInt(4));
		assertFalse(part.isSet(1));

		// sent again with only the quantity changed, the subscriber reports that field alone
		pub.setValues_publisher(new int[] { 2 }, new Object[] { 8 }, new int[t.masksize()]);
		got = all.clone();
		// The wire again carries all five fields, but only QTY differs (7 to 8). That gives a
		// count of 1 and a single bit.
		assertEquals(1, part.setValues_subscriber(got, mask(t, 0, 2, 4), wire(mkv, pub, all)));
		assertArrayEquals(mask(t, 2), got);
	}

	@Test
	void publishFilterFollowsThePublishSettings() throws Exception {
		// Braces hold a list of include patterns. As the asserts show, filter() returns true when
		// a name is kept out and false when it may be published.
		Mkv mkv = engine("-PUBLISH_INCLUDE", "{EUR.* USD.?}", "-PUBLISH_EXCLUDE", "EUR.X*",
				"-PUBLISH_EXCLUDE_ORIGINATOR", "BAD");
		MkvPublishManager pm = mkv.getPublishManager();
		pm.start();
		MkvPublishFilter f = pm.getFilter();
		MkvStringBuffer good = buf("GOOD"), bad = buf("BAD");
		assertFalse(f.filter(good, buf("EUR.BOND")));
		assertFalse(f.filter(good, buf("USD.A")));
		assertTrue(f.filter(good, buf("EURXBOND")), "a dot in a pattern is a dot");
		assertTrue(f.filter(good, buf("USD.AB")), "? is one character");
		assertTrue(f.filter(good, buf("GBP.A")), "not included");
		assertTrue(f.filter(good, buf("EUR.X1")), "exclusion wins");
		assertTrue(f.filter(bad, buf("EUR.BOND")), "excluded originator");
	}

	@Test
	void subscriptionsOfBothVersionsReportTheFirstChainSupplyAsSupplied() throws Exception {
		Mkv mkv = engine();
		MkvChain chain = new MkvChain(mkv, "CH", "T");
		chain.publish();
		// The same lifecycle check runs against a sub from the engine's own manager and against
		// one from a separate SubManagerImpl.
		for (MkvSub sub : new MkvSub[] { mkv.getMkvSubManager().createSub(), new SubManagerImpl(mkv).createSub() }) {
			List<MkvLifecycleStatus> seen = new ArrayList<>();
			sub.addListener(new MkvSubListener() {
				public void onLifecycle(MkvLifecycleEvent event) {
					seen.add(event.getStatus());
				}

				public void onSupply(MkvRecordEvent event) {
				}

				public void onSupply(MkvChainEvent event) {
				}
			}, null);
			sub.addChain("CH", new MkvChainSubConf());
			sub.start();
			chain.add("R");
			// One add after start() produces exactly ENTER followed by SUPPLIED.
			assertEquals(Arrays.asList(MkvLifecycleStatus.ENTER, MkvLifecycleStatus.SUPPLIED), seen);
			sub.cancel();
		}
	}

	@Test
	void chainDropOfARecordSubscribedForAllFieldsUnsubscribesIt() throws Exception {
		Mkv mkv = engine();
		// The short constructor publishes T, and the record R is then created by that type name.
		new MkvType(mkv, "T", FIELDS, TYPES).publish();
		MkvRecord rec = new MkvRecord(mkv, "R", "T");
		rec.publish();
		MkvChain chain = new MkvChain(mkv, "CH", "T");
		chain.publish();
		MkvChainSubConf conf = new MkvChainSubConf();
		// With both flags set, adding R to the chain subscribes the record and removing it
		// unsubscribes it again.
		conf.setSubscribeRecords(true);
		conf.setHandleRemove(true);
		MkvSub sub = new SubManagerImpl(mkv).createSub();
		sub.addChain("CH", conf);
		sub.start();
		chain.add("R");
		assertTrue(rec.isSubscribed());
		chain.remove("R");
		assertFalse(rec.isSubscribed());
	}

	static MkvStringBuffer buf(String s) {
		MkvStringBuffer b = new MkvStringBuffer();
		b.set(s);
		return b;
	}
}
