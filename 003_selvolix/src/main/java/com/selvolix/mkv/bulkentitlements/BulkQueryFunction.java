/*
 * Serves a bulk entitlement query as a platform function. onCall reads namespace, user, resource
 * filter and feature, builds an MkvBulkEntitlementQuery tied to a fresh BulkQueryRequestListener,
 * and hands it to the manager to queue or run. As the query progresses, the listener's callbacks
 * do the work: on start it creates a result message queue and answers the caller with its name,
 * each evaluated resource becomes one record in that queue, and the end closes the queue. Timeouts
 * and errors are answered on the original call event instead, and a queue closed by its consumer
 * cancels the query.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionListener;
import com.selvolix.mkv.exceptions.MkvMQClosedException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.messagequeue.MkvMQ;
import com.selvolix.mkv.messagequeue.MkvMQConf;
import com.selvolix.utils.PlatformConnection;

import java.util.concurrent.atomic.AtomicInteger;

public class BulkQueryFunction implements MkvFunctionListener
{

    /**
     * Supplies the logger, platform connection, function source, queue type, stream factories and
     * the scheduler used by every callback.
     */
    private BulkEntitlementManager esLib;
    /**
     * Shared by all listeners created through this instance, so each started query gets a distinct
     * queue name suffix: the first gets _1, the next _2, and so on.
     */
    private AtomicInteger counter;

    BulkQueryFunction(BulkEntitlementManager esLib)
    {
        this.esLib = esLib;
        this.counter = new AtomicInteger(0);
    }

    /**
     * One listener per call; setQuery must run before the query is scheduled, because every
     * callback dereferences query.
     */
    class BulkQueryRequestListener implements IMkvBulkEntitlementRequestListener
    {
        /**
         * Counts puts made by this listener and forms part of each record key.
         */
        private int sequence = 0;
        /**
         * Tested and set under the listener's monitor, so the queue is closed at most once even if
         * onQueryEnded is called again.
         */
        private boolean closed = false;
        private MkvBulkEntitlementQuery query;
        private String queueName;
        private MkvMQ queue;

        void setQuery(MkvBulkEntitlementQuery query)
        {
            this.query = query;
        }

        @Override
        public void onQueryStarted(IMkvBulkEntitlementRequest mkvBulkEntitlementRequest)
        {
            try
            {
                esLib.logger.log(100, "ESLib: BulkQuery Opening MessageQueue. " + query);

                // Set the MessageQueue
                this.queueName = "EUR.BULKQUERYRESULT." + esLib.functionSource + "." +
                        "BULKQUERYRESULT" + "_" + counter.incrementAndGet();

                // The OK reply is sent only after the queue exists; if creation throws, no reply
                // is sent from here and the error is only logged.
                MkvMQConf conf = new MkvMQConf();
                conf.setMaxSize(0);
                conf.setExpireOnUnsubscribe(true);
                // The queue uses the manager's bulk query type, so records put later must follow
                // that type's five-field layout.
                this.queue = esLib.mkv.getMQManager().create(queueName, esLib.bulkQueryType, conf);

                // Reply to the ES
                query.event.setResult(MkvSupplyFactory.create(new Object[]{BulkResultCode.OK.getDescription(), "QueueName", queueName}));
            }
            catch (Exception e)
            {
                esLib.logger.logWithThrowable(100, "ESLib: Error replying to the BulkQueryFunction with error", e);
            }
        }

        @Override
        public void onResourceEvaluated(IMkvBulkEntitlementRequest mkvBulkEntitlementRequest, String resource, String feature, MkvEntitlementEngine.MkvSingleEntitlementResult mkvSingleEntitlementResult)
        {
            try
            {
                // Schema: UserName, ResourcePath, FeatureName, Permission, MatchedRuleIds
                Integer permissionValue = new Integer(mkvSingleEntitlementResult.getPermission().getValue());
                // Matched rule ids become a single string field of the record.
                String ruleIds = PlatformConnection.join(mkvSingleEntitlementResult.getResultInfo().getRuleIds());

                MkvSupply supply = MkvSupplyFactory.create(new Object[]{
                        mkvBulkEntitlementRequest.getUser(),
                        resource,
                        feature,
                        permissionValue,
                        ruleIds
                });

                // Keys combine the calling thread id with the sequence, e.g. PERMISSION_42_0 then
                // PERMISSION_42_1 for two results put on thread 42.
                queue.put(supply, "PERMISSION_" + Thread.currentThread().getId() + "_" + sequence++, MkvMQAction.ADD);
            }
            catch (MkvMQClosedException mkvMQCE)
            {
                // The consumer closed the message queue. Cancel everything!
                query.cancelStream(esLib);
                // The consumer is gone, so the stream is cancelled and the query ended rather than
                // evaluating more resources.
                query.fireQueryEnded(esLib);
            }
            catch (Exception e)
            {
                // Other failures drop only this record; the query continues.
                esLib.logger.logWithThrowable(100, "ESLib: Error adding result to the BulkQueryFunction MessageQueue:", e);
            }
        }

        @Override
        public void onQueryEnded(IMkvBulkEntitlementRequest mkvBulkEntitlementRequest)
        {
            boolean go = false;
            // Only the flag check runs under the lock; the close itself runs outside it.
            synchronized (this)
            {
                if (!closed)
                {
                    go = true;
                    closed = true;
                }
            }
            if (go)
            {
                esLib.logger.log(100, "ESLib: BulkQuery Closing MessageQueue. " + query);
                try
                {
                    queue.close(0);
                }
                catch (Exception e)
                {
                    esLib.logger.logWithThrowable(100, "ESLib: Error closing MessageQueue:", e);
                }
            }
        }

        @Override
        public void onQueryTimeout(IMkvBulkEntitlementRequest mkvBulkEntitlementRequest)
        {
            try
            {
                esLib.logger.log(100, "ESLib: BulkQuery Timeout. " + query);
                // A timeout answers the original call with a result code alone and no queue name.
                query.event.setResult(MkvSupplyFactory.create(new Object[]{BulkResultCode.ESLIB_NOT_READY_TIMEOUT.getDescription()}));
            }
            catch (Exception e)
            {
                esLib.logger.logWithThrowable(100, "ESLib: Error replying to the BulkQueryFunction with error", e);
            }
        }

        @Override
        public void onQueryError(IMkvBulkEntitlementRequest mkvBulkEntitlementRequest, byte errorCode, String message)
        {
            try
            {
                esLib.logger.log(100, "ESLib: BulkQuery Error ErrorCode {" + errorCode + "} ErrorMessage {" + message + "}. " + query);
                query.event.setError(errorCode, message);
            }
            catch (Exception e)
            {
                esLib.logger.logWithThrowable(100, "ESLib: Error replying to the BulkQueryFunction with error", e);
            }
        }

    }

    @Override
    public void onCall(MkvFunctionCallEvent event)
    {
        try
        {
            MkvSupply arguments = event.getArgs();
            String entitlementNamespace = arguments.getString(0);
            String userName = arguments.getString(1);
            String resourceFilter = arguments.getString(2);
            String featureName = arguments.getString(3);

            // A namespace without a registered resource stream factory is answered at once with
            // NAMESPACE_NOT_REGISTERED and no query is created.
            IMkvBulkEntitlementResourceStreamFactory factory = esLib.getResourceStreamFactory(entitlementNamespace);
            if (factory == null)
            {
                esLib.logger.log(100, "ESLib: Error retrieving arguments for BulkQueryFunction. Namespace {" + entitlementNamespace + "} is not registered");
                event.setResult(MkvSupplyFactory.create(new Object[]{BulkResultCode.NAMESPACE_NOT_REGISTERED.getDescription()}));
                return;
            }

            BulkQueryRequestListener listener = new BulkQueryRequestListener();
            MkvBulkEntitlementQuery internalQuery = new MkvBulkEntitlementQuery(
                    new MkvBulkEntitlementRequest(entitlementNamespace, userName, featureName),
                    factory, resourceFilter, listener, event);
            // The call event is not answered here; a later listener callback replies on it.
            listener.setQuery(internalQuery);
            esLib.queueOrRunBulkQuery(internalQuery);
        }
        catch (Exception e)
        {
            esLib.logger.logWithThrowable(100, "ESLib: Error retrieving BulkQueryFunction arguments", e);
            try
            {
                // A failure while reading arguments or building the query yields GENERIC_ERROR
                // with an empty queue name.
                event.setResult(MkvSupplyFactory.create(new Object[]{BulkResultCode.GENERIC_ERROR.getDescription(),"QUEUENAME",""}));
            }
            catch (Exception ex)
            {
                esLib.logger.logWithThrowable(100, "ESLib: Error replying to the BulkQueryFunction with error", ex);
            }
        }
    }
}
