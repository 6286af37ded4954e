/*
 * Starts a by-feature report. A namespace with no external source is handed to the manager's
 * report task, while one with an external source is refused through the listener's onReportError.
 */
package com.selvolix.mkv.bulkentitlements;

import java.util.concurrent.Callable;

public class ByFeatureReportTask implements Callable<Object> {
	protected final BulkEntitlementManager esLib;
	protected final MkvByFeatureReportQuery query;

	ByFeatureReportTask(BulkEntitlementManager mkvESLib, MkvByFeatureReportQuery query) {
		this.esLib = mkvESLib;
		this.query = query;
	}

	@Override
	public Object call() throws Exception {
		try {
			String externalSource = esLib.getExternalSource(query.namespace);
			
			if (null == externalSource || externalSource.equals("")) {
				esLib.logger.log(100, "ESLib: ByFeatureReport Started. " + this.query);
				esLib.submitReportTask(query);
			} else {
			query.listener.onReportError(query.namespaceCache, "External Service not supported for ByFeature Report");
				
			}
		} catch (Throwable t) {
			// Failures from either branch land here and are only logged; nothing reaches the
			// executor, and the task returns null.
			esLib.logger.logWithThrowable(100, "ESLib: Exception in user-level implementation of IMkvByFeatureEntitlementReportListener::onReportError:", t);
		}
		return null;
	}		
}
