/*
 * Starts one bulk entitlement query on an executor thread. When the request's namespace has no
 * external source, the query's own resource stream factory is opened with a BulkResourceCallback,
 * which drives evaluation resource by resource. Otherwise the query is forwarded to a published
 * function, and its replies go to a BulkQueryReplyListener. If that function is missing, or the
 * call throws MkvObjectNotAvailableException, the query is handed back to the manager through
 * trackBulkQuery.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.MkvFunction;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.helper.MkvSupplyFactory;

import java.util.concurrent.Callable;

public class BulkQueryTask implements Callable<Object> {
	protected final BulkEntitlementManager esLib;
	protected final MkvBulkEntitlementQuery query;

	BulkQueryTask(BulkEntitlementManager mkvESLib, MkvBulkEntitlementQuery query) {
		this.esLib = mkvESLib;
		this.query = query;
	}

	@Override
	public Object call() throws Exception {
		try {
			String externalSource = esLib.getExternalSource(query.request.getEntitlementNamespace());

			// A null source and an empty source both mean local evaluation; the equals check runs
			// only after the null test, so a null source cannot throw here.
			if (null == externalSource || externalSource.equals("")) {
				esLib.logger.log(100, "ESLib: BulkQuery Opening Stream. " + this.query);

				this.query.resourceStreamFactory.openResourceStream(query.resourceFilter, new BulkResourceCallback(esLib, query));
			} else {
				String functionName = esLib.getFunctionName(externalSource);
				// The function is looked up by the name derived from the external source; null
				// means nothing is published under that name.
				MkvFunction function = esLib.mkv.getPublishManager().getMkvFunction(functionName);
				if (null != function) {
					esLib.logger.log(100, "ESLib: BulkQuery Forwarding function call. " + this.query + " ExternalFunctionCall {" + functionName + "}");
					// Argument order is user, namespace, filter and the first feature only. An
					// empty feature list throws here, and the outer catch logs and reports it.
					MkvSupply args = MkvSupplyFactory.create(new Object[] {
							query.request.getUser(), query.request.getEntitlementNamespace(), query.resourceFilter, query.request.getFeatures().get(0)
					});
					try {
						function.call(args, new BulkQueryReplyListener(this.esLib, this.query));
					} catch (MkvObjectNotAvailableException ex) {
						retryWithoutExternal(functionName);
					}
				} else {
					retryWithoutExternal(functionName);
				}
			}
		} catch (Throwable t) {
			// Every failure is logged and reported to the listener, and null is returned, so the
			// executor never sees an exception.
			esLib.logger.logWithThrowable(100, "ESLib: Exception in user-level implementation of IMkvBulkEntitlementResourceStreamFactory::openResourceStream:", t);
			try {
				// The listener gets result code -1 and a message carrying the exception text; a
				// failure inside the listener is only logged.
				query.listener.onQueryError(query.request, (byte)-1, "Error starting BulkQuery. Exception " + t);
			} catch (Throwable mkvEx) {
				esLib.logger.logWithThrowable(100, "ESLib: Exception in user-level implementation of IMkvBulkEntitlementRequestListener::onQueryError:", mkvEx);
			}
		}
		return null;
	}

	private void retryWithoutExternal(String functionName) {
		esLib.logger.log(100, "ESLib: BulkQuery Forwarding function call. ExternalFunctionCall {" + functionName + "} does not exist, retrying...");
		esLib.trackBulkQuery(query);
	}
}
