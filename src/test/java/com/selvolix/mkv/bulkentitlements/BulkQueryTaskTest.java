/*
 * A stream factory that throws while opening must surface as a single onQueryError. No started,
 * ended or evaluated callbacks may fire, and call() itself returns without throwing. The task is
 * run directly in the test thread, so the callbacks it records are complete when the assertion
 * runs.
 */
package com.selvolix.mkv.bulkentitlements;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BulkQueryTaskTest {

	@Test
	void streamThatFailsToOpenIsReportedToTheListener() throws Exception {
		final List<String> calls = new ArrayList<String>();
		IMkvBulkEntitlementRequestListener listener = new IMkvBulkEntitlementRequestListener() {
			public void onQueryStarted(IMkvBulkEntitlementRequest r) { calls.add("started"); }
			public void onQueryEnded(IMkvBulkEntitlementRequest r) { calls.add("ended"); }
			public void onResourceEvaluated(IMkvBulkEntitlementRequest r, String res, String f,
					MkvEntitlementEngine.MkvSingleEntitlementResult result) { calls.add("evaluated"); }
			public void onQueryError(IMkvBulkEntitlementRequest r, byte code, String d) { calls.add("error"); }
			public void onQueryTimeout(IMkvBulkEntitlementRequest r) { calls.add("timeout"); }
		};
		IMkvBulkEntitlementResourceStreamFactory factory = new IMkvBulkEntitlementResourceStreamFactory() {
			public void openResourceStream(String filter, IMkvBulkEntitlementResourceCallback callback) {
				throw new IllegalStateException("source down");
			}
		};
		MkvBulkEntitlementQuery query = new MkvBulkEntitlementQuery(
				new MkvBulkEntitlementRequest("NS", "user", "VIEW"), factory, "*", listener);

		new BulkQueryTask(new BulkEntitlementManager(), query).call();

		assertEquals(List.of("error"), calls);
	}
}
