/*
 * Receives the resource stream of a bulk query. Start records the stream and fires the started
 * event, and each resource becomes a counted evaluation task. Stream end closes the query and
 * fires the ended event only if no evaluation is still pending.
 */
package com.selvolix.mkv.bulkentitlements;

public class BulkResourceCallback implements IMkvBulkEntitlementResourceCallback {
	protected final BulkEntitlementManager esLib;
	protected final MkvBulkEntitlementQuery query;

	BulkResourceCallback(BulkEntitlementManager mkvESLib, MkvBulkEntitlementQuery query) {
		esLib = mkvESLib;
		this.query = query;
	}

	@Override
	public void onStreamStart(IMkvBulkEntitlementResourceStream stream) {
		esLib.beginQuery();
		try {
			esLib.logger.log(100, "ESLib: BulkQuery Started. " + this.query);
			this.query.setStream(stream);
			this.query.fireQueryStarted(this.esLib);
		} catch (Throwable t) {
			esLib.logger.logWithThrowable(100, "ESLib: Exception in " + (query.event == null ? "user-level implementation of " : "BulkQueryService for") + " IMkvBulkEntitlementRequestListener::onStreamStart:", t);
		}
	}

	@Override
	public void onResourceAvailable(String resource) {
		// The count rises before the task is submitted, so a fast task's decrement cannot drop it
		// to zero before this resource is counted.
		query.pendingCount.incrementAndGet();
		esLib.submitResourceTask(query, resource);
		esLib.applyBackPressure(query);
	}

	@Override
	public void onStreamEnd() {
		try {
			esLib.logger.log(100, "ESLib: BulkQuery Stream end. " + this.query);
			this.query.close();
			int value = this.query.pendingCount.get();
			if (value == 0) {
				query.fireQueryEnded(this.esLib);
			}
		} catch (Throwable t) {
			esLib.logger.logWithThrowable(100, "ESLib: Exception in " + (query.event == null ? "user-level implementation of " : "BulkQueryService for") + " IMkvBulkEntitlementRequestListener::onQueryEnded:", t);
		}
	}
}
