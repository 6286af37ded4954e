/*
 * Evaluates one streamed resource of a bulk query against each requested feature. Each result goes
 * to the query listener and, when a platform connection exists, to the entitlement query cache.
 * The task then books its run time and decrements the pending count raised by
 * BulkResourceCallback. If it was the last outstanding task, it fires the query-ended event.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.PrivateMkvEntitlementManager;
import com.selvolix.utils.PlatformConnection;

import java.util.concurrent.Callable;

public class BulkResourceEvalTask implements Callable<Object> {
	protected final BulkEntitlementManager esLib;
	protected final MkvBulkEntitlementQuery query;
	protected final String resource;
	
	BulkResourceEvalTask(BulkEntitlementManager esLib, MkvBulkEntitlementQuery query, String resource) {
		this.esLib = esLib;
		this.query = query;
		this.resource = resource;
	}

	@Override
	public Object call() throws Exception {
		long begin = System.nanoTime();
		try {
			for (String feature : query.request.getFeatures()) {
				MkvEntitlementEngine.MkvSingleEntitlementResult result = this.esLib.entitlementEngine.query(query.request.getEntitlementNamespace(), query.request.getUser(), resource, feature);
				this.esLib.logger.log(10, "ESLib: BulkQuery Eval. Query id {" + query.id + "} Namespace {" + query.request.getEntitlementNamespace() + "} User {" + query.request.getUser() + "} Feature {" + feature + "} Resource {" + resource + "} Permission {" + result.getPermission().toString() + "} RuleIds {" + PlatformConnection.join(result.getResultInfo().getRuleIds()) + "}");
				if (esLib.mkv != null) {
					esLib.logger.log(10, "ESLib: BulkQuery Adding Cache result. Query id {" + query.id + "} Namespace {" + query.request.getEntitlementNamespace() + "} User {" + query.request.getUser() + "} Feature {" + feature + "} Resource {" + resource + "} Permission {" + result.getPermission().toString() + "}");
					PrivateMkvEntitlementManager.addResultInQueryCache(esLib.mkv.getEntitlementManager(), query.request.getEntitlementNamespace(), query.request.getUser(), resource, feature, result);
				}
				query.listener.onResourceEvaluated(query.request, resource, feature, result);
			}
		} catch (Exception e) {
			esLib.logger.logWithThrowable(100, "Exception in MkvBulkEntitlementTask::call:", e);
		}
		long end = System.nanoTime();
		query.addElapsed(end - begin);
		int value = query.pendingCount.decrementAndGet();
		// Example: the stream has already ended with two tasks pending; the first finisher leaves
		// 1, and the second reaches 0 and fires the ended event.
		if (value == 0) {
			query.fireQueryEnded(this.esLib);
		}
		esLib.applyBackPressure(query);
		return null;
	}
}
