/*
 * Handles the reply to a bulk query forwarded to an external entitlement service. When the query
 * carries an original call event, the service's reply is passed straight back to that caller.
 * Otherwise a successful reply names a result message queue: the query listener is told the query
 * started, and a ResultQueueSubscriber subscribes to that queue, turning each added record into a
 * cached entitlement result and an onResourceEvaluated callback. Queue errors, queue close and
 * failed replies reach the listener as onQueryError or onQueryEnded, and exceptions thrown by the
 * listener in onResult and the subscriber are logged rather than propagated.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.PrivateMkvEntitlementManager;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.enums.MkvMQSubscribeAction;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.events.MkvMQSubscribeEvent;
import com.selvolix.mkv.events.MkvMQSubscribeListener;
import com.selvolix.mkv.messagequeue.MkvMQSubscribeConf;

import java.util.Arrays;

/**
 * Reads permissions from external service
 * <ul><li>{@code ResourcePath}</li>
 *     <li>{@code FeatureName}</li>
 *     <li>{@code Permission}</li>
 *     <li>{@code MatchedRuleIds}</li></ul>
 * and populates Entitlements Cache with them
 *
 */
public class BulkQueryReplyListener implements MkvFunctionCallListener {

    /**
     * Gives access to the logger, platform connection and entitlement engine used to build and
     * cache results.
     */
    final protected BulkEntitlementManager esLib;
    /**
     * The query being served; its event, request and listener decide where replies and results go.
     */
    final protected MkvBulkEntitlementQuery query;


    BulkQueryReplyListener(BulkEntitlementManager esLib, MkvBulkEntitlementQuery query) {
        this.esLib = esLib;
        this.query = query;
    }

    @Override
    public void onResult(MkvFunctionCallEvent mkvFunctionCallEvent, MkvSupply mkvSupply) {
        // A non-null event means the query arrived through a platform function call, so that
        // caller receives the external reply unchanged, including any queue name it holds.
        if (query.event != null) {
            // Forward the reply to the original caller
            try {
                esLib.logger.log(100, "ESLib: BulkQuery External Service function call result: " + mkvSupply.getString(0));
                query.event.setResult(mkvSupply);
            } catch (Exception ex) {
                esLib.logger.logWithThrowable(100, "ESLib: Error replying to the BulkQueryFunction from External Service", ex);
            }
        } else {
            // Subscribe to the result queue named in the reply
            try {
                // Only the exact status string 0:Ok counts as success; any other status goes to
                // onQueryError with code -1.
                if (mkvSupply.getString(0).equals("0:Ok")) {
                    // Index 2 holds the queue name, matching the code, label, name layout of the
                    // OK reply that BulkQueryFunction builds.
                    String resultMQ = mkvSupply.getString(2);
                    esLib.logger.log(100, "ESLib: BulkQuery External Service function call result: " + mkvSupply.getString(0) + ", MessageQueueName: " + resultMQ);
                    try {
                        // The listener hears about the start before the subscription is made, so
                        // its start handling runs before any record from this subscription is
                        // delivered.
                        query.listener.onQueryStarted(query.request);
                    } catch (Throwable mkvEx) {
                        esLib.logger.logWithThrowable(100,
                                "ESLib: Exception in user-level implementation of IMkvBulkEntitlementRequestListener::onQueryStarted:",
                                mkvEx);
                    }

                    MkvMQSubscribeConf sConf = new MkvMQSubscribeConf();
                    sConf.setExpireOnClose(true);
                    // The subscriber receives every update for the named queue and resolves field
                    // positions from the queue's type on the first added record.
                    esLib.mkv.getMQManager().createSubscription(resultMQ, new ResultQueueSubscriber(), sConf).subscribe();
                } else {
                    esLib.logger.log(100, "ESLib: BulkQuery External Service function call result: " + mkvSupply.getString(0) + ", can't determine MessageQueueName");
                    try {
                        query.listener.onQueryError(query.request, (byte)-1, "Error Opening External Service Message Queue. Can't determine MessageQueueName");
                    } catch (Throwable mkvEx) {
                        esLib.logger.logWithThrowable(100,
                                "ESLib: Exception in user-level implementation of IMkvBulkEntitlementRequestListener::onQueryError:",
                                mkvEx);
                    }
                }
            } catch (Exception ex) {
                // Any exception while handling the reply, such as a missing reply field, is logged
                // and also reported as onQueryError with code -1.
                esLib.logger.logWithThrowable(100, "ESLib: Error replying to the BulkQueryFunction from External Service", ex);
                try {
                    query.listener.onQueryError(query.request, (byte)-1, "Error Opening External Service Message Queue. Exception " + ex);
                } catch (Throwable mkvEx) {
                    esLib.logger.logWithThrowable(100,
                            "ESLib: Exception in user-level implementation of IMkvBulkEntitlementRequestListener::onQueryError:",
                            mkvEx);
                }
            }
        }
    }

    @Override
    public void onError(MkvFunctionCallEvent mkvFunctionCallEvent, byte errNo, String errMsg) {
        // Service call errors go straight to the listener with the service's own code and message;
        // an exception thrown by the listener propagates out of onError.
        query.listener.onQueryError(query.request, errNo, errMsg);
    }
    
    /**
     * Retrieves results of bulk query from external ESS
     *
     */
    private class ResultQueueSubscriber implements MkvMQSubscribeListener {
        
        /**
         * Positions of UserName, ResourcePath, FeatureName, Permission and MatchedRuleIds in the
         * queue's type, in that order; null until the first added record resolves them.
         */
        private int[] fieldIndexes = null;

        /**
         * Resolves all five positions once per subscriber; if any lookup throws, the array is
         * reset to null so the next record retries from the start instead of using a half-filled
         * array.
         */
        private void resolveFieldIndexes(MkvType mkvType) throws Exception {

            try {
                if (fieldIndexes == null) {
                    fieldIndexes = new int[5];

                    fieldIndexes[0] = mkvType.getFieldIndex("UserName");
                    fieldIndexes[1] = mkvType.getFieldIndex("ResourcePath");
                    fieldIndexes[2] = mkvType.getFieldIndex("FeatureName");
                    fieldIndexes[3] = mkvType.getFieldIndex("Permission");
                    fieldIndexes[4] = mkvType.getFieldIndex("MatchedRuleIds");
                }
            } catch (Exception ex) {
                fieldIndexes = null;
                throw ex;
            }
        }

        @Override
        public void onUpdate(MkvMQSubscribeEvent mkvMQSubscribeEvent) {
            // Only SUPPLY, ERROR and CLOSE subscribe actions are handled; any other action leaves
            // the switch without effect.
            switch (mkvMQSubscribeEvent.getSubscribeAction().intValue()) {
                case MkvMQSubscribeAction.SUPPLY_code: // records
                    switch (mkvMQSubscribeEvent.getAction().intValue()) {
                        case MkvMQAction.ADD_code: // add
                            try {
                                // If resolving fails, the record is logged under the field id
                                // message and skipped, and the next record retries the lookup.
                                resolveFieldIndexes(mkvMQSubscribeEvent.getMessageQueueSubscribe().getMkvType());
                                if (fieldIndexes != null) {
                                    MkvSupply supply = mkvMQSubscribeEvent.getSupply();
                                    try {
                                        String userName = supply.getString(fieldIndexes[0]);
                                        String resourcePath = supply.getString(fieldIndexes[1]);
                                        String featureName = supply.getString(fieldIndexes[2]);
                                        int permission = supply.getInt(fieldIndexes[3]);
                                        String matchedRuleIds = supply.getString(fieldIndexes[4]);

                                        // Rule ids arrive as one comma-separated string and each
                                        // piece is trimmed, e.g. "r1, r2" becomes r1 and r2.
                                        String[] rules = matchedRuleIds.split(",");
                                        for (int i = 0; i < rules.length; ++i) {
                                            rules[i] = rules[i].trim();
                                        }

                                        // The integer permission is mapped back to the rule
                                        // permission enum and wrapped with the rule ids in the
                                        // same result type the local engine produces.
                                        MkvEntitlementRules.Permission permissionObj = MkvEntitlementRules.Permission.fromValue(permission);
                                        MkvEntitlementEngine.MkvSingleEntitlementResult result = esLib.entitlementEngine.new MkvSingleEntitlementResult(Arrays.asList(rules), permissionObj);

                                        esLib.logger.log(10,
                                                "ESLib:  BulkQuery External Service MessageQueue RecordAdd UserName: " + userName +
                                                        ", Resource: " + resourcePath + ", Feature: " + featureName +
                                                        ", Permission: " + permission + ", MatchedRuleIds: " + matchedRuleIds);

                                        esLib.logger.log(10,
                                                "ESLib: BulkQuery Adding Cache result. Query id {" + query.id +
                                                        "} Namespace {" + query.request.getEntitlementNamespace() +
                                                        "} User {" + query.request.getUser() +
                                                        "} Feature {" + featureName +
                                                        "} Resource {" + resourcePath +
                                                        "} Permission {" + result.getPermission().toString() + "}");

                                        // The result is cached under the query's namespace and
                                        // user, not the record's UserName field, and the cache is
                                        // filled before the listener is notified, so the cache
                                        // holds the result by the time the listener sees it.
                                        PrivateMkvEntitlementManager.addResultInQueryCache(esLib.mkv.getEntitlementManager(),
                                                query.request.getEntitlementNamespace(), query.request.getUser(),
                                                resourcePath, featureName, result);

                                        try {
                                            query.listener.onResourceEvaluated(query.request, resourcePath, featureName, result);
                                        } catch (Throwable mkvEx) {
                                            esLib.logger.logWithThrowable(100,
                                                    "ESLib: Exception in user-level implementation of IMkvBulkEntitlementRequestListener::onResourceEvaluated:",
                                                    mkvEx);
                                        }
                                    } catch (Exception ex) {
                                        // A record whose fields cannot be read is logged and
                                        // skipped without ending the query.
                                        esLib.logger.logWithThrowable(100, "ESLib:  BulkQuery External Service MessageQueue Cannot determine field values from MkvSupply:", ex);
                                    }
                                }
                            } catch (Exception ex) {
                                esLib.logger.logWithThrowable(100, "ESLib:  BulkQuery External Service MessageQueue Cannot determine field ids from MkvType: ", ex);
                            }
                            break;
                        // Record actions other than ADD are logged and ignored.
                        default:
                            esLib.logger.log(100, "ESLib:  BulkQuery External Service MessageQueue action: " + mkvMQSubscribeEvent.getAction() + " is not supported by this version of ESLib");
                    }
                    break;
                // A queue error is reported as onQueryError with code -1; nothing here ends the
                // query.
                case MkvMQSubscribeAction.ERROR_code: // error
                    esLib.logger.log(100, "ESLib:  BulkQuery External Service MessageQueue Error");
                    try {
                        query.listener.onQueryError(query.request, (byte)-1,
                                "BulkQuery External Service MessageQueue Error");
                    } catch (Throwable mkvEx) {
                        esLib.logger.logWithThrowable(100,
                                "ESLib: Exception in user-level implementation of IMkvBulkEntitlementRequestListener::onQueryError:",
                                mkvEx);
                    }
                    break;
                // Closing of the result queue is the end signal and becomes onQueryEnded.
                case MkvMQSubscribeAction.CLOSE_code: // close
                    esLib.logger.log(100, "ESLib:  BulkQuery External Service MessageQueue Closed");
                    try {
                        query.listener.onQueryEnded(query.request);
                    } catch (Throwable mkvEx) {
                        esLib.logger.logWithThrowable(100,
                                "ESLib: Exception in user-level implementation of IMkvBulkEntitlementRequestListener::onQueryEnded:",
                                mkvEx);
                    }
                    break;
            }
        }
    }
}
