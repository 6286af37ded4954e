/*
 * Routes entitlement checks, queries and rule listings to an in-memory cache, to the local
 * entitlement library held in esLib, or to remote functions published by entitlement services, and
 * reports each outcome to the caller's listener. The public eval methods only enqueue work in a
 * per-source QueryCache. A periodic QueueProcessor drains each queue: it consults the cache first,
 * then delegates, and once a request expires it answers not-available. Remote answers arrive in
 * the callback classes, which parse a "code:payload" string, store permissions in the same caches
 * and notify the caller. Service availability is tracked from function publications, platform
 * component events and external status records; status changes reset caches and notify service
 * listeners. initialize installs the platform listener, and a platform main event with value 0
 * then starts the timers.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.bulkentitlements.BulkEntitlementManager;
import com.selvolix.mkv.bulkentitlements.IMkvBulkEntitlementRequest;
import com.selvolix.mkv.bulkentitlements.IMkvBulkEntitlementRequestListener;
import com.selvolix.mkv.bulkentitlements.IMkvBulkEntitlementResourceStreamFactory;
import com.selvolix.mkv.bulkentitlements.IMkvByFeatureEntitlementReportListener;
import com.selvolix.mkv.bulkentitlements.IMkvESLibStatusListener;
import com.selvolix.mkv.bulkentitlements.IMkvESNamespaceAvailabilityListener;
import com.selvolix.mkv.bulkentitlements.MkvBulkEntitlementQuery;
import com.selvolix.mkv.bulkentitlements.MkvESLibApi;
import com.selvolix.mkv.bulkentitlements.MkvEntitlementEngine;
import com.selvolix.mkv.bulkentitlements.MkvNamespace;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvEntitlementPermission;
import com.selvolix.mkv.enums.MkvEntitlementServiceStatus;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvCustomStatsListener;
import com.selvolix.mkv.events.MkvEntitlementListEvalListener;
import com.selvolix.mkv.events.MkvEntitlementRequestEvalListener;
import com.selvolix.mkv.events.MkvEntitlementRequestEvalListenerExt;
import com.selvolix.mkv.events.MkvEntitlementServiceListener;
import com.selvolix.mkv.events.MkvEntitlementsQueryExecuteListener;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.events.MkvFunctionListener;
import com.selvolix.mkv.events.MkvMQSubscribeEvent;
import com.selvolix.mkv.events.MkvMQSubscribeListener;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.messagequeue.MkvMQSubscribe;
import com.selvolix.mkv.messagequeue.MkvMQSubscribeConf;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.MkvDate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * This class implements the Mkv Entitlement Engine for Mkv components.
 *
 */
@Keep
@KeepPublicClassMemberNames
public class MkvEntitlementManager {
    /* entitlement server component type */
    final static String SERVER_TYPE = "ENTITLEMENT_SERVER";
    /* source property */
    final static String SOURCE_PROPERTY = "ENT_SOURCE";
    /* the empty source */
    final static String EMPTY_SOURCE = "";
    /* this source enables server autodiscovery mode */
    final static String AUTODISCOVERY_SOURCE = "_AUTODISCOVERY_";
    /* request timeout property */
    final static String REQTIMEOUT_PROPERTY = "ENT_REQTIMEOUT";
    /* default request timeout */
    final static int DEFAULT_REQUEST_TIMEOUT = 60;
    /* check user entitlement function with one output */
    final static String CHECK_FUNCTION = "checkUserEntitlement";
    /* query user entitlements function */
    final static String QUERY_FUNCTION = "queryUserEntitlements";
    /* check generic functionality entitlement function */
    final static String CHECK_FEATURE_FUNCTION = "checkUserByFeatureEntitlement";
    /* query namespace resources entitlements function */
    final static String RULES_FUNCTION = "getUserRules";

    /* requests processing interval */
    final static int PROCESS_INTERVAL = 10;
    /* check for date change interval */
    final static int DAY_CHECK_INTERVAL = 3000;
    /* the number of request processed in each execution cycle */
    final static int MAX_REQUESTS_PER_CYCLE = 2000;

    /* mkv instance */
    private final Mkv mkv;
    /* the entitlement data manager */
    private final EntitlementChecker dataManager;

    /* the external Entitlement Service status */
    private MkvEntitlementServiceStatus serviceStatus = MkvEntitlementServiceStatus.DOWN;
    /* the entitlement service listeners */
    private final ArrayList serviceListeners = new ArrayList();
    /* the current Entitlement Service origin */
    private String currentServiceOrigin;
    /* the current entitlement source */
    private String currentServiceSource;
    /* the entitlement source from configuration */
    private final String configServiceSource;
    /* the request expiration time */
    private final int requestExpiration;
    /* external entitlement service status records */
    private final ExternalStatusRecords externalStatusRecords;
    /* General Entitlement Service Library */
    private MkvESLibApi esLib;

    /* Mapping between EntitlementServer status and MkvEntitlements Permission */
    private static final MkvEntitlementPermission permissionFromErrorCode(final int errCode) {
        // Translates the integer code at the head of a remote "code:payload" reply into a
        // permission: 0 allows, 1 denies, 3, 4 and 5 give NOTAVAIL, 10 gives EXT_SOURCE_NOTAVAIL,
        // and 2 or any unlisted code gives PERMERROR. Every branch assigns a value, so callers in
        // the remote callbacks and the rules listener never receive null.
        MkvEntitlementPermission perm;
        switch (errCode) {
        case MkvEntitlementManager.ERR_ALLOW:
            perm = MkvEntitlementPermission.ALLOW;
            break;
        case MkvEntitlementManager.ERR_DENY:
            perm = MkvEntitlementPermission.DENY;
            break;
        case MkvEntitlementManager.ERR_BAD_ARGS:
            perm = MkvEntitlementPermission.PERMERROR;
            break;
        case MkvEntitlementManager.ERR_NOT_AVAILABLE:
        case 4:
        case 5:
            perm = MkvEntitlementPermission.NOTAVAIL;
            break;
        case 10:
            perm = MkvEntitlementPermission.EXT_SOURCE_NOTAVAIL;
            break;
        default:
            perm = MkvEntitlementPermission.PERMERROR;
            break;
        }
        return perm;
    }

    private static final MkvEntitlementPermission permissionFromResult(final MkvEntitlementEngine.MkvSingleEntitlementResult result) {
        // Maps the local engine's permission onto the public enum. Unlike the code mapping,
        // anything unmatched becomes NOTAVAIL rather than PERMERROR. The same mapping feeds both
        // the cache and the listener for native results, so a cached value always agrees with what
        // was reported for the same result.
        MkvEntitlementPermission perm;
        switch (result.getPermission()) {
        case ALLOW:
            perm = MkvEntitlementPermission.ALLOW;
            break;
        case DENY:
            perm = MkvEntitlementPermission.DENY;
            break;
        case BADARGUMENTS:
            perm = MkvEntitlementPermission.PERMERROR;
            break;
        case EXTERNAL:
            perm = MkvEntitlementPermission.EXT_SOURCE_NOTAVAIL;
            break;
        default:
            perm = MkvEntitlementPermission.NOTAVAIL;
        }
        return perm;
    }

    /* entitlement server and function provider constants */
    /* Allow Result */
    private static final int ERR_ALLOW = 0;
    /* Deny Result */
    private static final int ERR_DENY = 1;
    /* Bad Arguments */
    private static final int ERR_BAD_ARGS = 2;
    /* Not Available */
    private static final int ERR_NOT_AVAILABLE = 3;
    private static final int RESULT_CODE_0 = 0;
    private static final int RESULT_CODE_1 = 1;
    private static final int RESULT_CODE_2 = 2;
    private static final int RESULT_CODE_3 = 3;
    private static final int RESULT_CODE_4 = 4;
    private static final String NAMESPACE_EUR = "EUR";
    private static final String ENT_SOURCE_CLASS = "ES_C_ENTITLEMENT_SOURCE";
    /**
     * Same text as the prefix that statusRecordForOrigin and statusRecordForSource build inline;
     * onFullUpdate reads the source back as the third dot-separated part of such a name.
     */
    private static final String STATUS_RECORD_PREFIX = "EUR.ES_R_ENT_STATUS.";

    /* DayChangeTimer */
    DayChangeTimer dayChangeTimer = null;
    /* QueueProcessor */
    QueueProcessor queueProcessor = null;
    /* single entitlement check function */
    MkvFunction checkFunction = null;
    /* query entitlement function */
    MkvFunction queryFunction = null;
    /* generic custom entitlement check function */
    MkvFunction checkFeatureFunction = null;
    /* list entitlement function */
    MkvFunction rulesFunction = null;

    /**
     * Per-source holder that pairs a permission cache with the queue of requests waiting for that
     * source. The manager keeps one per source name in queryCachesBySource; QueueProcessor drains
     * the queue while the callbacks fill the cache.
     */
    class QueryCache {
        /**
         * Two-level cache, namespace then request key then permission. Namespace "" holds the
         * entries written by populated queries, which is why resetCacheFor always drops it as
         * well.
         */
        final HashMap<String, HashMap<String, MkvEntitlementPermission>> entitlementsByNamespace =
                new HashMap<String, HashMap<String, MkvEntitlementPermission>>();
        /**
         * Requests waiting for this source. clear and removeNamespace leave the queue untouched,
         * so resetting caches never discards pending work.
         */
        final EntitlementRequestQueue queue = new EntitlementRequestQueue();

        /**
         * Creates the inner map lazily on the first store for a namespace; a later store with the
         * same namespace and key overwrites the earlier permission.
         */
        synchronized void store(String namespace, String key, MkvEntitlementPermission permission) {
            HashMap<String, MkvEntitlementPermission> res = entitlementsByNamespace.get(namespace);
            if (null == res) {
                res = new HashMap<String, MkvEntitlementPermission>();
                entitlementsByNamespace.put(namespace, res);
            }
            res.put(key, permission);
        }

        /**
         * Returns null both when the namespace was never stored and when the key is missing, so
         * callers read null simply as "not cached".
         */
        synchronized MkvEntitlementPermission lookup(String namespace, String key) {
            HashMap<String, MkvEntitlementPermission> res = entitlementsByNamespace.get(namespace);
            if (null == res) {
                return null;
            }
            return res.get(key);
        }

        /**
         * Empties every namespace of this source at once; resetQueryCache uses it when esLib
         * offers no namespaces to reset one by one.
         */
        synchronized void clear() {
            entitlementsByNamespace.clear();
        }

        synchronized void removeNamespace(final String namespace) {
            entitlementsByNamespace.remove(namespace);
        }
    }

    /* source -> cache map*/
    HashMap<String, QueryCache> queryCachesBySource =
            new HashMap<String, QueryCache>();

    /**
     * Registered services as strings of the form "T<type>-<source>", so the check function of
     * source SRC gives "T0-SRC". This set is guarded by its own monitor, separate from the
     * cache-map lock.
     */
    HashSet<String> registeredServices = new HashSet<String>();

    //
    //  Entitlements query cache management
    //

    /**
     * Reset The Entitlement Query Cache for all Known Entitlement Services Data
     */
    public void resetAllQueryCaches() {
        // Holds the cache-map lock for the whole walk, so no callback can store into a cache while
        // it is being cleared, because callbacks store under the same lock.
        synchronized (queryCachesBySource) {
            Iterator it = queryCachesBySource.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, QueryCache> entry = (Map.Entry)it.next();
                QueryCache queryCacheAndQueue =
                        entry.getValue();
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(40, "PSH::Entitlement Cache " +
                                "Reset, Source {" + entry.getKey() + "}, " +
                                "Namespace {<all>}");
                }

                if (null != queryCacheAndQueue) {
                    // Only the permissions are cleared; the queued requests of each source survive
                    // a reset.
                    queryCacheAndQueue.entitlementsByNamespace.clear();
                    // After each source's cache is emptied, every esLib namespace is put back into
                    // esLib, once per source: with three sources each namespace is put three
                    // times. With no esLib the list is empty and only the caches are cleared.
                    Collection<MkvNamespace> namespaces = esLib != null ? esLib.getAllNamespaces() : new ArrayList<MkvNamespace>();
                    for (MkvNamespace namespace : namespaces)
                        esLib.putNamespace(namespace);
                }
            }
        }
    }

    /**
     * Reset The Entitlement Query Cache for a specific Entitlement Service Data
     * @param entSource - The source name of the entitlement service
     */
    public void resetQueryCache(final String entSource) {
        if (mkv.isLogEnabled(100)) {
            mkv.log.add(40, "PSH::Entitlement Cache Reset, " +
                        "Source {" + entSource + "}, " +
                        "Namespace {<all>}");
        }
        // When esLib has namespaces, only those without an external source are reset one by one
        // and put back into esLib; namespaces delegated to an external source keep their cached
        // results here, and handleDbEvent resets those. Otherwise, including when esLib is null,
        // the whole cache of the named source and of the "" source is cleared.
        final Collection<MkvNamespace> namespaces = esLib != null ? esLib.getAllNamespaces() : new ArrayList<MkvNamespace>();
        if (!namespaces.isEmpty()) {
            for (MkvNamespace namespace : namespaces) {
                final String extSource = namespace.getExtSource();
                // A null or empty external source marks a namespace that esLib evaluates natively.
                final boolean isExternal = extSource != null && !extSource.equals("");
                if (!isExternal) {
                    resetQueryCache(entSource, namespace);
                }
            }
        } else {
           // The "" source cache is cleared too, because storeResult and lookupResult keep results
           // there whichever service produced them.
           synchronized (queryCachesBySource) {

            QueryCache queryCacheAndQueue =
                    queryCachesBySource.get(entSource);
            if (null != queryCacheAndQueue) {
                queryCacheAndQueue.clear();
            }

            queryCacheAndQueue =
                    queryCachesBySource.get(EMPTY_SOURCE);
            if (null != queryCacheAndQueue) {
                queryCacheAndQueue.clear();
            }
         }
       }

    }

    public void resetQueryCache(final String entSource, final MkvNamespace namespaceObj) {
        // Drops the namespace from the caches, then hands the namespace object back to esLib
        // through putNamespace, so esLib must be set.
        resetCacheFor(entSource, namespaceObj.getName());
        esLib.putNamespace(namespaceObj);
    }
    /**
     * Reset the Entitlement Query Cache for a specific Entitlement Service and Namespace.
     * @param entSource - The source name of the entitlement service
     * @param namespace - The name of Namespace to reset
     */
    public void resetQueryCache(final String entSource, final String namespace) {

        // Works like the MkvNamespace overload but looks the namespace up by name. When esLib does
        // not know the name, only the caches are reset. esLib must be set here.
        resetCacheFor(entSource, namespace);

        final MkvNamespace namespaceObj = esLib.getNamespace(namespace);
        if (null != namespaceObj) {
            esLib.putNamespace(namespaceObj);
        }
    }

    private void resetCacheFor(final String entSource, final String name) {
        if (mkv.isLogEnabled(100)) {
            mkv.log.add(40, "PSH::Entitlement Cache Reset, " +
                        "Source {" + entSource + "}, " +
                        "Namespace {" + name + "}");
        }
        // Removes the named namespace and the "" namespace from both the given source and the ""
        // source. Resetting source SRC, namespace NS touches four entries: SRC/NS, SRC/"", ""/NS
        // and ""/"". With name "" it drops only the "" namespace of each cache.
        synchronized (queryCachesBySource) {
            QueryCache queryCacheAndQueue =
                    queryCachesBySource.get(entSource);
            if (null != queryCacheAndQueue) {
                queryCacheAndQueue.removeNamespace(name);
                queryCacheAndQueue.removeNamespace("");
            }
            queryCacheAndQueue =
                    queryCachesBySource.get(EMPTY_SOURCE);
            if (null != queryCacheAndQueue) {
                queryCacheAndQueue.removeNamespace(name);
                queryCacheAndQueue.removeNamespace("");
            }
        }
    }


    /* register a new service */
    private void addService(final String source, final int type) {

        if (mkv.isLogEnabled(100)) {
            mkv.log.add(100, "PSH::Entitlement Cache Reset, " +
                        "Source {" + source + "}, " +
                        "Type {" + type + "}");
        }

        // One source can be registered under several types, one entry per published function name.
        // Adding an existing entry again changes nothing because this is a set.
        synchronized (registeredServices) {
            registeredServices.add("T" + type + "-" + source);
        }

        if (mkv.isLogEnabled(100)) {
            mkv.log.add(100, "PSH::Entitlement Added Service " + "T" + type + "-" + source);
        }

        // Registration also makes the source's status record eligible for updates and clears its
        // cached permissions, so results obtained before the service appeared are not reused.
        externalStatusRecords.registerSource(source);
        resetQueryCache(source);
    }

    /* unregister  a service */
    private void removeService(final String source, final int type) {
        if (mkv.isLogEnabled(100)) {
            mkv.log.add(100, "PSH::Entitlement Service Remove" + " {" + source + "}, Type {" + type + "}");
        }
        // Dropping the status entry means later status updates for this source are ignored by
        // isDbStatusChanged; the cache is not reset here.
        synchronized (registeredServices) {
            registeredServices.remove("T" + type + "-" + source);
        }
        externalStatusRecords.unregisterSource(source);
    }

    /* verify if a service is registered for a specific type of requests */
    boolean isServiceRegistered(final String source, final int type) {
        boolean registered;
        synchronized (registeredServices) {
            // Builds the same "T<type>-<source>" string as addService; string concatenation turns
            // a null source into "null", so the lookup becomes "T0-null".
            registered = registeredServices.contains("T" + type + "-" +
                    source);
        }
        if (mkv.isLogEnabled(100)) {
            mkv.log.add(100, "PSH::Entitlement Searched Service " +
                        "T" + type + "-" + source + " = " + registered);
        }
        return registered;
    }

    MkvFunction checkFunctionFor(final String dataEntitlementServiceSource) {

        // With a licence, a non-empty source selects that source's own function by name, so source
        // SRC looks up "SRC.checkUserEntitlement", and a null lookup makes
        // evaluateWithCheckFunction throw. Without a licence every source uses the single tracked
        // checkFunction.
        if (BulkEntitlementManager.isLicensed()) {
            return dataEntitlementServiceSource.equals("") ? checkFunction : mkv.getPublishManager().getMkvFunction(dataEntitlementServiceSource + "." + "checkUserEntitlement");
        }
        return checkFunction;
    }

    MkvFunction checkFeatureFunctionFor(final String dataEntitlementServiceSource) {

        // Same choice as checkFunctionFor, for the feature function; evaluateNamespace and
        // delegationState pass the namespace's external source here rather than the queue key.
        if (BulkEntitlementManager.isLicensed()) {
            return dataEntitlementServiceSource.equals("") ? checkFeatureFunction : mkv.getPublishManager().getMkvFunction(dataEntitlementServiceSource + "." + "checkUserByFeatureEntitlement");
        }
        return checkFeatureFunction;
    }

    MkvFunction queryFunctionFor(final String dataEntitlementServiceSource) {
        // Unlike the check variants, this choice ignores the licence: a non-empty source always
        // resolves "<source>.queryUserEntitlements" through the publish manager.
        return dataEntitlementServiceSource.equals("") ? queryFunction : mkv.getPublishManager().getMkvFunction(dataEntitlementServiceSource + "." + "queryUserEntitlements");
    }

    MkvFunction rulesFunctionFor(final String dataEntitlementServiceSource) {
        // Same rule for the rules function: "" gives the tracked rulesFunction, and any other
        // source gives "<source>.getUserRules" or null.
        return dataEntitlementServiceSource.equals("") ? rulesFunction : mkv.getPublishManager().getMkvFunction(dataEntitlementServiceSource + "." + "getUserRules");
    }

    private void handleDbEvent(final int dbEvent, final String dbRecordName, final String esSource) {
        // Event value 0 causes no reset; any other value resets. When esLib is not running, the
        // whole source is reset through resetQueryCache. When it is running, only the "" namespace
        // and the namespaces whose external source is this source are reset and put back, so
        // natively evaluated namespaces keep their results. The only caller shown passes 4.
        if (dbEvent != 0) {
            if (mkv.isLogEnabled(100)) {
                mkv.log.add(100, "PSH::Entitlement Cache Reset, " + (esLib.isRunning() ? "SKIP" : "") + " Source {" + esSource + "}, Event: {" + dbEvent + "}");
            }
            if (!esLib.isRunning()) {
                resetQueryCache(esSource);
            } else {
                resetCacheFor(esSource, "");
                final Collection<MkvNamespace> namespaces = esLib.getAllNamespaces();
                for (MkvNamespace namespace : namespaces) {
                    if (esSource.equals(namespace.getExtSource())) {
                        resetQueryCache(esSource, namespace);
                    }
                }
            }
        }
    }


    /**
     * Watches the status records of external entitlement services and resets caches when a
     * record's Timestamp or SeqId moves. dbStatuses lists which sources are watched, so
     * registerSource must come before updates; changes for an unknown source are ignored.
     */
    private class ExternalStatusRecords implements MkvRecordListener {

        /**
         * Field names read from each record. onFullUpdate relies on this order when it indexes the
         * array returned by getFieldIndexes.
         */
        final String[] statusFields = {"Timestamp", "SeqId", "DbName"};

        /**
         * Last seen status for one source. A fresh entry starts with timestamp and seqId at 0, so
         * the first real update normally counts as a change.
         */
        private class DbStatus {
            String dbName = "";
            int timestamp = 0;
            int seqId = 0;
            int event = 0;
        }

        /* Timestamp, SeqId, DbId */
        private final HashMap dbStatuses = new HashMap();

        /**
         * Updates only an existing entry; for a source that is not registered nothing is stored.
         */
        synchronized private void updateDbStatus(final String esSource, final int timestamp, final int seqId, final String dbName, int event) {
            final DbStatus dbStatus = (DbStatus)dbStatuses.get(esSource);
            if (null != dbStatus) {
                dbStatus.dbName = dbName;
                dbStatus.timestamp = timestamp;
                dbStatus.seqId = seqId;
                dbStatus.event = event;
            }
        }

        synchronized private boolean isDbStatusChanged(final String esSource, final int timestamp, final int seqId) {
            final DbStatus dbStatus = (DbStatus)dbStatuses.get(esSource);
            if (null == dbStatus) return false; // Unsubscribed during delay
            // A change is any difference in timestamp or seqId: stored (100, 5) against incoming
            // (100, 6) counts as a change, while a different dbName alone does not.
            return dbStatus.timestamp != timestamp || dbStatus.seqId != seqId;
        }

        synchronized void registerSource(final String esSource) {
            // Keeps an existing entry, so registering a source twice does not forget its last seen
            // status.
            if (null == dbStatuses.get(esSource)) {
                dbStatuses.put(esSource, new DbStatus());
            }
        }

        synchronized void unregisterSource(String esSource) {
            dbStatuses.remove(esSource);
        }

        private void subscribeRecord(final String recordName) {
            final MkvRecord rec = mkv.getPublishManager().getMkvRecord(recordName);
            // Subscribes only when the publish manager already knows the record and this listener
            // is not yet subscribed, so repeated subscribeAll calls do not subscribe twice.
            // Failures are dropped.
            if (rec != null && !rec.isSubscribed(this)) {
                try {
                    rec.subscribeInternal(null, this);
                } catch (MkvException e) {
// At least, we tried...
                }
            }
        }

        private void openPersistentSubscription(final String recordName) {
            final MkvPersistentRecordSet previous = persistentSets.get(recordName);
            if (previous != null) previous.close();
            // The new set reports to this same listener, so its updates arrive in onFullUpdate
            // alongside those of plain record subscriptions.
            final MkvPersistentRecordSet recordSet = mkv.getSubscribeManager().persistentSubscribe(this);
            // A second open for the same record closes and replaces the stored set.
            persistentSets.put(recordName, recordSet);
            recordSet.add(recordName);
            recordSet.subscribe(statusFields);
            if (mkv.isLogEnabled(100)) {
                mkv.log.add(100, "PSH::Entitlement Opened PersistentSubscription for External Service Status Record: " + recordName);
            }
        }
        private void closePersistentSubscription(final String recordName) {
            MkvPersistentRecordSet recordSet = persistentSets.get(recordName);
            // The entry is removed first and close runs only when a set was stored, so closing a
            // name that was never opened does nothing harmful.
            persistentSets.remove(recordName);
            if (recordSet != null) recordSet.close();
            if (mkv.isLogEnabled(100)) {
                mkv.log.add(100, "PSH::Entitlement Closed PersistentSubscription for External Service Status Record: " + recordName);
            }
        }

        /**
         * One open set per status record name, filled by openPersistentSubscription and emptied by
         * closePersistentSubscription.
         */
        final Map<String, MkvPersistentRecordSet> persistentSets = new HashMap<String, MkvPersistentRecordSet>();

        private String statusRecordForOrigin(final String esSource) {
            // Record name for the current origin: source SRC with origin ORIG gives
            // "EUR.ES_R_ENT_STATUS.SRC.ORIG". Before any origin is known the last part is "null".
            return "EUR.ES_R_ENT_STATUS." + esSource + "." + currentServiceOrigin;
        }
        private String statusRecordForSource(final String esSource) {
            // Record name that repeats the source, such as "EUR.ES_R_ENT_STATUS.SRC.SRC"; opening
            // and closing a source's persistent subscription both use this form.
            return "EUR.ES_R_ENT_STATUS." + esSource + "." + esSource;
        }

        void subscribeAll() {
            Object[] esSources;
            // The source names are copied under the lock and subscribed afterwards, so this
            // monitor is not held during the subscription calls.
            synchronized (this) {
                dbStatuses.keySet().iterator();
                esSources = dbStatuses.keySet().toArray();
            }
            for (int i = 0; i < esSources.length; i++)
                subscribeRecord(statusRecordForOrigin((String)esSources[i]));
        }

        /**
         * Opening uses the source-named record, not the origin-named one that subscribeAll uses.
         */
        void openStatusFor(final String source) {
            openPersistentSubscription(statusRecordForSource(source));
        }
        void closeStatusFor(final String source) {
            closePersistentSubscription(statusRecordForSource(source));
        }

        @Override
        public void onFullUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
            // The current image is read from the record rather than from the supply argument, so
            // the values are the record's full state.
            MkvSupply image = record.getSupply();
            try {
                int[] indexes = record.getMkvType().getFieldIndexes(statusFields);

                final int timestamp = image.getInt(indexes[0]);
                final int seqId = image.getInt(indexes[1]);
                final String dbName = image.getString(indexes[2]);
                // The source is the third dot-separated part of the record name, so
                // "EUR.ES_R_ENT_STATUS.SRC.ORIG" yields "SRC".
                final String esSource = record.getName().split("\\.")[2];

                // Only a changed timestamp or seqId stores the new values and calls handleDbEvent
                // with event 4. An MkvException while reading the fields ends the update with no
                // effect.
                boolean isChanged = isDbStatusChanged(esSource, timestamp, seqId);
                if (isChanged) {
                    updateDbStatus(esSource, timestamp, seqId, dbName, 4);
                    handleDbEvent(4, record.getName(), esSource);
                }
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH::Entitlement Service Status Change: " + isChanged);
                }

            } catch (MkvException e) {
            }
        }

        /**
         * Partial updates are ignored, so only full updates can trigger a cache reset.
         */
        @Override
        public void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
        }
    }

    public void registerExternalStatusRecord(final String source) {
        // The source is registered before the subscription opens, so the first update arriving on
        // it finds an entry in dbStatuses.
        externalStatusRecords.registerSource(source);
        externalStatusRecords.openStatusFor(source);
    }

    public void deregisterExternalStatusRecord(final String source) {
        // The entry is removed first, so updates that arrive before the set is closed are already
        // ignored.
        externalStatusRecords.unregisterSource(source);
        externalStatusRecords.closeStatusFor(source);
    }

    /**
     * Timer that clears every query cache once the local day number changes, so cached permissions
     * are not carried past the day they were obtained on.
     */
    private class DayChangeTimer extends PeriodicTimer {

        private int lastDate;

        DayChangeTimer(Mkv mkv) {
            super(mkv, "CheckForDayChange", DAY_CHECK_INTERVAL, null);
            // The day number is the local time, taken as milliseconds, divided by 86,400,000:
            // 172,800,000 gives day 2. It is taken at construction, so the first reset comes at
            // the first day boundary after start.
            this.lastDate = (int)(MkvDate.getLocaltime() / (1000 * 60 * 60 * 24));
        }

        @Override
        public boolean onTick(long timestamp, Object userData) {
            int nowDate = (int)(MkvDate.getLocaltime() / (1000 * 60 * 60 * 24));

            // On a day change, all query caches are reset and the stored day changes.
            if (lastDate != nowDate) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH::Entitlement Date " +
                                "change: resetting cache");
                }
                resetAllQueryCaches();
                // The new day is stored only after the reset, so a reset that throws is tried
                // again on the next tick.
                lastDate = nowDate;
            }
            return true;
        }
    }

    /* client callbacks */

    /* notify about a single request evaluation */
    void notifyRequestEvaluated(final MkvEntitlementRequest req,
                                final MkvEntitlementRequestEvalListener lner,
                                final MkvEntitlementEngine.MkvSingleEntitlementResult result) {
        // Listeners that implement the Ext interface also receive the engine's result info; others
        // get only the permission. Listener exceptions are swallowed, so they never reach the
        // queue processor.
        if (null != lner) {
            try {
                if (lner instanceof MkvEntitlementRequestEvalListenerExt) {
                    ((MkvEntitlementRequestEvalListenerExt)lner).onRequestEvaluatedExt(req, permissionFromResult(result), result.getResultInfo());
                } else {
                    lner.onRequestEvaluated(req, permissionFromResult(result));
                }
            } catch (Exception ex) {
            }
        }
    }

    void notifyRequestPermission(final MkvEntitlementRequest req,
                                 final MkvEntitlementRequestEvalListener lner,
                                 final MkvEntitlementPermission permission) {
        // Plain notification used for cache hits, remote replies and failures; a null listener is
        // skipped and listener exceptions are swallowed.
        if (null != lner) {
            try {
                lner.onRequestEvaluated(req, permission);
            } catch (Exception ex) {
            }

        }
    }

    void notifyQueryExecuted(final MkvEntitlements.Query query,
                             final MkvEntitlementsQueryExecuteListener lner,
                             final MkvEntitlementPermission permission,
                             final MkvEntitlements.EntitlementsIterator iterator) {
        // The iterator is null whenever the query failed or its reply carried no entitlement
        // payload.
        if (null != lner) {
            try {
                lner.onQueryExecuted(query, permission, iterator);
            } catch (Exception ex) {
            }
        }
    }

    void notifyEnumerationEnded(final MkvEntitlementRequest req,
                                final MkvEntitlementListEvalListener llner) {
        // Rule listings report failures only through this end signal, which carries no permission.
        if (null != llner) {
            try {
                llner.onEnumerationEnded(req);
            } catch (Exception e) {
            }
        }
    }

    //
    //  Entitlement Processing
    //

    private QueryCache getOrCreateCache(final String entitlementServiceSource) {
        // Not synchronized itself; every caller shown holds the queryCachesBySource lock, which
        // keeps two threads from creating separate caches for one source.
        QueryCache queryCacheAndQueue =
                queryCachesBySource.get(entitlementServiceSource);
        if (null == queryCacheAndQueue) {
            queryCacheAndQueue = new QueryCache();
            queryCachesBySource.put(entitlementServiceSource, queryCacheAndQueue);
        }
        return queryCacheAndQueue;
    }

    /**
     * Handles the reply of a remote check or feature function for one queued request.
     */
    private class RequestEvalCallback implements MkvFunctionCallListener {

        private final MkvEntitlementRequest request;
        private final MkvEntitlementRequestEvalListener evalListener;

        RequestEvalCallback(MkvEntitlementRequest req,
                            MkvEntitlementRequestEvalListener lner) {
            request = req;
            evalListener = lner;
        }

        @Override
        public void onError(MkvFunctionCallEvent event,
                            byte errCode,
                            String errStr) {
            // A failed call is reported as PERMERROR and nothing is cached, so the same request
            // goes to the service again next time.
            notifyRequestPermission(request, evalListener,
                                    MkvEntitlementPermission.PERMERROR);
        }

        @Override
        public void onResult(MkvFunctionCallEvent event,
                             MkvSupply result) {
            MkvEntitlementPermission perm;
            String[] aux;
            int errorCode;

            try {
                /* only the code before the first ':' is used */
                aux = result.getString(0).split(":");
                // "1:denied" parses to 1 and DENY; a reply without ':' such as "0" also works,
                // because split then returns the whole string.
                errorCode = Integer.parseInt(aux[0]);
                perm = permissionFromErrorCode(errorCode);

                // Every parsed permission, NOTAVAIL included, is cached under the request's
                // source, namespace and key before the listener is told, so a later cacheQuery for
                // the same request finds it.
                synchronized (queryCachesBySource) {
                    final String entitlementServiceSource = request.getEntitlementSource();
                    QueryCache queryCacheAndQueue = getOrCreateCache(entitlementServiceSource);

                    queryCacheAndQueue.store(request.getNamespace(), request.buildKey(), perm);
                }

            } catch (NumberFormatException ex) {
                /* malformed string. return permission error */
                perm = MkvEntitlementPermission.PERMERROR;
            } catch (MkvException ex) {
                /* bad supply. return permission error */
                perm = MkvEntitlementPermission.PERMERROR;
            }

            /* notify the application */
            notifyRequestPermission(request, evalListener, perm);
        }
    } /* End of RequestEvalCallback */

    /* note that the entitlements iterator can be null in case of error */

    private class QueryExecuteCallback implements MkvFunctionCallListener {

        private final MkvEntitlements.Query query;
        private final MkvEntitlementsQueryExecuteListener listener;

        QueryExecuteCallback(MkvEntitlements.Query query,
                             MkvEntitlementsQueryExecuteListener lner) {
            this.query = query;
            listener = lner;
        }

        @Override
        public void onError(MkvFunctionCallEvent event, byte errCode,
                            String errStr) {
            // Call failures give PERMERROR with a null iterator; nothing is cached.
            notifyQueryExecuted(query, listener,
                                MkvEntitlementPermission.PERMERROR, null);
        }

        @Override
        public void onResult(MkvFunctionCallEvent event,
                             MkvSupply result) {
            MkvEntitlementPermission perm;
            String[] aux;
            int errorCode;
            MkvEntitlements.EntitlementsIterator iterator = null;
            try {
                /* "code:entitlements" */
                aux = result.getString(0).split(":");
                errorCode = Integer.parseInt(aux[0]);
                // The code is mapped first, but the reply's shape can still override it below.
                perm = permissionFromErrorCode(errorCode);

                final String key = query.getEntSource();

                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH::Entitlement Execute Query" +
                                " for " + query.getUser() + " on source " +
                                key + " Response: " + result.getString(0));
                }

                // Only a reply with exactly one ':' carries entitlements. "0:list" builds an
                // iterator over "list", while "0", or a payload holding a further ':', leaves the
                // iterator null and forces DENY whatever the code said.
                if (aux.length == 2) {
                    iterator = new MkvEntitlements.EntitlementsIterator(aux[1]);
                    if (query.getPopulate()) {

                        // With populate set, each entry of four elements is stored as ALLOW in the
                        // query source's cache under namespace "". Its key joins the first
                        // element's name and source with the names of the next three elements.
                        synchronized (queryCachesBySource) {
                            while (iterator.hasNext()) {
                                final MkvEntitlements.Element[] curr = (MkvEntitlements.Element[])iterator.next();
                                final StringBuilder sb = new StringBuilder();
                                sb.append(curr[0].getName())
                                        .append(curr[0].getSource())
                                        .append(curr[1].getName())
                                        .append(curr[2].getName())
                                        .append(curr[3].getName());
                                QueryCache queryCacheAndQueue =
                                        getOrCreateCache(key);
                                queryCacheAndQueue.store("", sb.toString(), MkvEntitlementPermission.ALLOW);
                            }
                        }

                        // The iterator is rewound after caching, so the listener still walks every
                        // entry from the first.
                        iterator.restart();
                    }
                } else {
                    perm = MkvEntitlementPermission.DENY;
                }
            } catch (NumberFormatException ex) {
                perm = MkvEntitlementPermission.PERMERROR;
            } catch (MkvException ex) {
                perm = MkvEntitlementPermission.PERMERROR;
            }
            /* notify the application */
            notifyQueryExecuted(query, listener, perm, iterator);
        }

    } /* End of QueryExecuteCallback */

    /**
     * Receives the rule rows that a rules function writes to a message queue, and turns them into
     * listener calls.
     */
    private class RulesSubscribeListener implements MkvMQSubscribeListener {

        private final MkvEntitlementRequest request;
        private final MkvEntitlementListEvalListener listener;

        public RulesSubscribeListener(MkvEntitlementRequest req,
                                      MkvEntitlementListEvalListener lner) {
            request = req;
            listener = lner;
        }

        @Override
        public void onUpdate(MkvMQSubscribeEvent event) {
            // Action 0 delivers one rule: two strings and an integer code mapped through
            // permissionFromErrorCode. Action 1 ends the listing. Other actions are ignored.
            switch (event.getSubscribeAction().intValue()) {

            case 0:
                if (null != listener) {
                    try {
                        listener.onAuthorizationRule(request,
                                                     event.getSupply().getString(0),
                                                     event.getSupply().getString(1),
                                                     permissionFromErrorCode(event.getSupply().getInt(2)));

                    } catch (Exception e) {
                        // A row that cannot be read is only logged; the listing goes on and waits
                        // for its end action.
                        if (mkv.isLogEnabled(100)) {
                            mkv.log.add(100, "PSH::Entitlement Execute List Failed: exception on reading from Message Queue");
                        }
                    }
                }
                break;

            case 1:
                notifyEnumerationEnded(request, listener);
                break;
            }
        }

    } /* End of RulesSubscribeListener */

    private class RulesCallback implements MkvFunctionCallListener {

        private final MkvEntitlementRequest request;
        private final MkvEntitlementListEvalListener listener;

        RulesCallback(MkvEntitlementRequest req,
                      MkvEntitlementListEvalListener lner) {
            request = req;
            listener = lner;
        }

        @Override
        public void onError(MkvFunctionCallEvent event, byte errCode,
                            String errStr) {
            notifyEnumerationEnded(request, listener);
        }

        @Override
        public void onResult(MkvFunctionCallEvent event,
                             MkvSupply result) {
            String[] aux;

            try {
                // The reply names a message queue after the ':'. "0:Q1" subscribes to "Q1" with
                // default settings, and the rows then arrive in RulesSubscribeListener; the
                // leading code is not checked. Any other shape ends the listing at once.
                aux = result.getString(0).split("\\:");

                if (aux.length == 2) {

                    // The queue manager is reached through Mkv.getInstance() rather than through
                    // the manager's mkv field.
                    final MkvMQSubscribe mkvMQSubscribe = Mkv.getInstance().
                            getMQManager().
                            createSubscription(aux[1],
                                               new RulesSubscribeListener(
                                    request, listener),
                                               new MkvMQSubscribeConf());
                    mkvMQSubscribe.subscribe();
                } else {
                    if (mkv.isLogEnabled(100)) {
                        mkv.log.add(100, "PSH::Entitlement Execute List Failed: unrecognized Message Queue result string: " + result.getString(0));
                    }
                    notifyEnumerationEnded(request, listener);
                }
            } catch (MkvException e) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH::Entitlement Execute List Failed: exception on opening Message Queue");
                }
                notifyEnumerationEnded(request, listener);
            }
        }
    } /* End of RulesCallback */

    void executeQuery(final MkvEntitlements.Query query,
                      final MkvSupply args,
                      final MkvEntitlementsQueryExecuteListener lner) throws MkvException {

       // Called from processQueue for queued queries. A missing function throws MkvException,
       // which processQueue turns into PERMERROR for the listener.
       final MkvFunction function = queryFunctionFor(query.getEntSource());

        if (function == null) {
            if (mkv.isLogEnabled(100)) {
                mkv.log.add(100, "PSH::Entitlement Execute Query Failed cause " + "Function Not Found for source " + query.getEntSource());
            }
            throw new MkvException();
        }
        // Arguments are the user, the query dump, then the custom parameters in index order. The
        // array is sized from the last index, so indexes 0 to 2 give 2 + 3 = 5 slots. Values are
        // packed from slot 2, so sparse indexes leave the trailing slots null.
        final Object[] objs = new Object[2 + (args != null ? args.lastIndex() + 1 : 0)];
        objs[0] = query.getUser();
        objs[1] = query.dump(null);
        if (args != null) {
            int idx = 0;
            for (int i = args.firstIndex(); i >= 0; i = args.nextIndex(i)) objs[2 + idx++] = args.getObject(i);
        }
        // The reply is handled later by QueryExecuteCallback, on the thread that delivers function
        // results.
        function.call(MkvSupplyFactory.create(objs), new QueryExecuteCallback(query, lner));
    }

    /**
     * How a queued request of type 2 would be evaluated: NONE for other types, NATIVE when its
     * namespace has no external source, and DELEGATION_READY or DELEGATION_NOT_READY depending on
     * whether that source's feature function can be found.
     */
    enum DelegationState {
        NONE,
        NATIVE,
        DELEGATION_READY,
        DELEGATION_NOT_READY;

        public static DelegationState[] all() {
            return (DelegationState[])values().clone();
        }

        public static DelegationState byName(final String name) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null.
            return Enum.valueOf(DelegationState.class, name);
        }
    }

    /**
     * Periodic timer that drains every source's queue on each tick, handling at most
     * MAX_REQUESTS_PER_CYCLE requests per source.
     */
    private class QueueProcessor extends PeriodicTimer {

        QueueProcessor() {
            super(mkv, "ProcessQueuedRequests", PROCESS_INTERVAL, null);
        }

        void evaluateWithCheckFunction(final String key, final MkvEntitlementRequest req, final MkvEntitlementRequestEvalListener lner) throws MkvException {
            // Sends six request fields in the order user, service type, service name, container,
            // object and feature, so the remote check function must take them in that order. A
            // missing function throws, and processQueue answers PERMERROR.
            MkvFunction function = checkFunctionFor(key);
            if (function == null) {
                throw new MkvException();
            }
            final MkvSupply args = MkvSupplyFactory.create(new Object[]{req.getUser(), req.getServiceType(), req.getServiceName(), req.getServiceContainer(), req.getServiceObject(), req.getFeature()});
            function.call(args, new RequestEvalCallback(req, lner));
        }

        DelegationState delegationState(final MkvEntitlementRequest req) {
            if (req.getType()!= 2)
                return DelegationState.NONE;

            // esLib must be set whenever requests of type 2 are queued, because the external
            // source is looked up through it.
            final String externalSource = esLib.getExternalSource(req.getNamespace());
            if (externalSource != null && !externalSource.equals("")) {
                final MkvFunction externalFunction = checkFeatureFunctionFor(externalSource);
                if (externalFunction == null)
                    return DelegationState.DELEGATION_NOT_READY;
                else
                    return DelegationState.DELEGATION_READY;
            }
            else
                return DelegationState.NATIVE;
        }

        void evaluateNamespace(final String key, final MkvEntitlementRequest req, final MkvEntitlementRequestEvalListener lner) throws MkvException {
            final String externalSource = esLib.getExternalSource(req.getNamespace());
            // External namespaces go to the source's feature function with user, namespace,
            // resource path and feature, and are answered through RequestEvalCallback. If the
            // function has disappeared since delegationState checked it, the listener gets
            // EXT_SOURCE_NOTAVAIL at once.
            if (externalSource != null && !externalSource.equals("")) {
                final MkvFunction function = checkFeatureFunctionFor(externalSource);
                if (function == null) {
                    notifyRequestPermission(req, lner, MkvEntitlementPermission.EXT_SOURCE_NOTAVAIL);
                    return;
                }
                if (mkv != null && mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH::Entitlement Executing " + "external query on Namespace {" + req.getNamespace() +
                                "} UserName {" + req.getUser() + "} Feature {" + req.getFeature() + "} ExternalFunction {" +
                                function.getName() + "}");
                }
                final MkvSupply args = MkvSupplyFactory.create(new Object[]{req.getUser(), req.getNamespace(), req.getResourcePath(), req.getFeature()});
                function.call(args, new RequestEvalCallback(req, lner));
            } else {
                // Native namespaces are evaluated synchronously by esLib on the timer thread. The
                // result is cached under the request's own source, not the "" source used by
                // storeResult, and then reported with its result info.
                final MkvEntitlementEngine.MkvSingleEntitlementResult result = esLib.queryEntitlement(req.getNamespace(), req.getUser(), req.getResourcePath(), req.getFeature());

                synchronized (queryCachesBySource) {
                    final String entitlementServiceSource = req.getEntitlementSource();
                    final QueryCache queryCacheAndQueue =
                            getOrCreateCache(entitlementServiceSource);

                    queryCacheAndQueue.store(req.getNamespace(),req.buildKey(), permissionFromResult(result));
                }
                notifyRequestEvaluated(req, lner, result);
            }
        }

        void evaluateListWithRules(final String key, final MkvEntitlementRequest req,
                                   final MkvEntitlementListEvalListener lner) throws MkvException
        {
            // Sends user, namespace and feature to the source's rules function. A missing function
            // throws, and processQueue then only ends the enumeration.
            final MkvFunction function = rulesFunctionFor(key);
            if (function == null) {
                throw new MkvException();
            }
            final MkvSupply args =
                    MkvSupplyFactory.create(new Object[]{
                                            req.getUser(),
                                            req.getNamespace(),
                                            req.getFeature()
            });

            function.call(args, new RulesCallback(req, lner));
        }


        private void processQueue(final String key, final EntitlementRequestQueue queryOutQueue) {

            // Works on the queue head: peek, decide, then dequeue at the end, so a request leaves
            // the queue only after it has been answered, delegated or expired. The counter caps
            // the work at 2000 requests per source per tick, so 4,500 waiting requests need three
            // ticks.
            int reqCounter = 0;

            while (reqCounter < MAX_REQUESTS_PER_CYCLE && queryOutQueue.size() != 0) {

                final EntitlementRequestHolder item = queryOutQueue.peekEntry();
                reqCounter++;

                MkvEntitlementPermission permission = null;

                // The cache is consulted only without a licence, and only for types 1 and 2; types
                // 0 and 3 always go on to their functions.
                if (! BulkEntitlementManager.isLicensed())
                    permission = (item.request.getType() != 0) && (item.request.getType() != 3) ? cacheQuery(item.request) : null;

                if (null != permission) {
                    if ((mkv != null) && (mkv.isLogEnabled(100))) {
                        mkv.log.add(100, "PSH::Entitlement Eval Request " + item.request + " Counter (" + reqCounter + ") Mode (" + 1 + ")");
                    }
                    //
                    // Permission Evaluated In Memory
                    //
                    notifyRequestPermission(item.request, item.evalListener, permission);
                } else {

                    // A request whose external source has no feature function yet is treated as
                    // not ready; if it expires, its answer becomes EXT_SOURCE_NOTAVAIL instead of
                    // NOTAVAIL.
                    final boolean extSourceAvailableIfAny = delegationState(item.request) != DelegationState.DELEGATION_NOT_READY;

                    // Delegation happens in three cases. A type 2 request needs esLib ready and
                    // any external function present. Another type on the default "" source needs
                    // the service AVAILABLE and the current source registered for that type.
                    // Another type on a named source needs only that source registered for the
                    // type, whatever the service status.
                    if (
                        (item.request.getType() == 2 && /* State: BULK QUERY */
                            esLib.isReady() && extSourceAvailableIfAny
                        ) ||
                          (item.request.getType() != 2
                         && key.equals("") && serviceStatus == MkvEntitlementServiceStatus.AVAILABLE
                         && isServiceRegistered(currentServiceSource, item.request.getType())
                         ) ||
                        (item.request.getType() != 2
                            && !key.equals("")
                            && isServiceRegistered(key, item.request.getType())
                        )
                      ) {
                        //
                        // Permission Delegated to External Services
                        //
                        try {
                                if ((mkv != null) && (mkv.isLogEnabled(100))) {
                                        mkv.log.add(100, "PSH::Entitlement Eval Request for Key {" + key + "} " + item.request + " Counter (" + reqCounter + ") Mode (" + 2 + ")");
                                    }
                            // Each branch only starts an asynchronous call, except native type 2,
                            // which is answered at once; replies come through the callback
                            // classes.
                            switch (item.request.getType()) {
                            // ---------------------------------------------------------------
                            // Check Entitlement
                            // ---------------------------------------------------------------
                            case 0:
                                // Check requests pass key, the source whose queue holds them, so
                                // checkFunctionFor picks that source's function.
                                evaluateWithCheckFunction(key, item.request, item.evalListener);
                                break;
                            // ---------------------------------------------------------------
                            // Query Entitlement
                            // ---------------------------------------------------------------
                            case 1:
                                // Queries resolve their function from the query's own source,
                                // which is also the key of the queue that eval placed them in.
                                executeQuery(item.request.getQuery(), item.request.getCustomParameters(), item.queryListener);
                                break;
                            case 2:
                                evaluateNamespace(key, item.request, item.evalListener);
                                break;
                            // ---------------------------------------------------------------
                            // List Rules Entitlement
                            // ---------------------------------------------------------------
                            case 3:
                                evaluateListWithRules(key, item.request, item.listListener);
                                break;
                            }// ---------------------------------------------------------------
                        } catch (MkvException e) {
                            if (mkv.isLogEnabled(100)) {
                                mkv.log.add(100,
                                            "PSH::Entitlement " +
                                            "Exception during Eval for " +
                                            "Key {" + key + "} " +
                                            item.request + " {" + item.request.getType() + "} " +
                                            " {" + checkFunction + "} " +
                                            " {" + queryFunction + "} " +
                                            " {" + checkFeatureFunction + "} " +
                                            " {" + rulesFunction + "}");
                            }

                            // A failed dispatch answers PERMERROR for checks, queries and type 2
                            // requests, and only an end signal for rule listings; the request is
                            // still dequeued below.
                            switch (item.request.getType()) {
                            // ---------------------------------------------------------------
                            // Check Entitlement
                            // ---------------------------------------------------------------
                            case 0:
                                notifyRequestPermission(item.request, item.evalListener,
                                                        MkvEntitlementPermission.PERMERROR);
                                break;
                            // ---------------------------------------------------------------
                            // Query Entitlement
                            // ---------------------------------------------------------------
                            case 1:
                                notifyQueryExecuted(item.request.getQuery(), item.queryListener,
                                                    MkvEntitlementPermission.PERMERROR, null);
                                break;
                            // ---------------------------------------------------------------
                            // Check generic Entitlement
                            // ---------------------------------------------------------------
                            case 2:
                                notifyRequestPermission(item.request, item.evalListener,
                                                        MkvEntitlementPermission.PERMERROR);
                                break;
                            // ---------------------------------------------------------------
                            // List Rules Entitlement
                            // ---------------------------------------------------------------
                            case 3:
                                notifyEnumerationEnded(item.request, item.listListener);
                                break;
                            }
                        }


                    } else { /* Entitlement Server Not Available */
                        // With no service available, a request is kept while its age is at most
                        // requestExpiration seconds, compared in milliseconds: 60 lets it wait up
                        // to 60,000. Returning leaves it at the head, so every later request for
                        // this source also waits until it is served or expires.
                        if (MkvDate.getLocaltime() - item.timestamp <=
                                requestExpiration * 1000) {
                            /* request isn't expired. */
                            return;
                        }

                        if ((mkv != null) && (mkv.isLogEnabled(100))) {
                                mkv.log.add(100, "PSH::Entitlement Eval Request for Key {" + key + "} " + item.request + " Counter (" + reqCounter + ") Mode (" + 3 + ")");
                        }
                        /* Entitlement Server Not Available */
                        final MkvEntitlementPermission notAvailable = extSourceAvailableIfAny ?
                                MkvEntitlementPermission.NOTAVAIL :
                                MkvEntitlementPermission.EXT_SOURCE_NOTAVAIL;
                        // Once a request has expired, checks, queries and type 2 requests receive
                        // NOTAVAIL, or EXT_SOURCE_NOTAVAIL when the external function was missing;
                        // rule listings get only their end signal.
                        switch (item.request.getType()) {
                        // ---------------------------------------------------------------
                        // Check Entitlement
                        // ---------------------------------------------------------------
                        case 0:
                            notifyRequestPermission(item.request, item.evalListener, notAvailable);
                            break;
                        // ---------------------------------------------------------------
                        // Query Entitlement
                        // ---------------------------------------------------------------
                        case 1:
                            notifyQueryExecuted(item.request.getQuery(), item.queryListener, notAvailable, null);
                            break;
                        // ---------------------------------------------------------------
                        // Custom Entitlement
                        // ---------------------------------------------------------------
                        case 2:
                            notifyRequestPermission(item.request, item.evalListener, notAvailable);
                            break;
                        // ---------------------------------------------------------------
                        // List Rules Entitlement
                        // ---------------------------------------------------------------
                        case 3:
                            notifyEnumerationEnded(item.request, item.listListener);
                            break;
                        }
                    }
                }                
                // Reached for every request handled in this pass, whichever branch answered it.
                queryOutQueue.dequeue();
            }
        } /* End processQueue */

        @Override
        public boolean onTick(long timestamp, Object userData) {

            // Locks the publish manager, then the subscribe manager, then the cache map, so
            // function lookups and subscriptions made while dispatching cannot interleave with
            // changes to them. Other code taking more than one of these locks has to keep the same
            // order to avoid deadlock.
            synchronized(mkv.getPublishManager()) {
                synchronized (mkv.getSubscribeManager()) {
                    synchronized (queryCachesBySource) {
                        // No source cache exists until some eval call has created one, so there is
                        // nothing to drain.
                        if (queryCachesBySource.isEmpty()) {
                            return true;
                        }

                        Iterator it = queryCachesBySource.entrySet().iterator();

                        while (it.hasNext()) {
                            Map.Entry<String, QueryCache> entry = (Map.Entry)it.next();
                            // Each source's queue is drained on its own, so an unexpired request
                            // waiting on one source does not hold back another source.
                            processQueue(entry.getKey(), entry.getValue().queue);
                        }
                    }
                }
            }
            return true;
        }
    }

    /* create and schedule the periodic timers */
    void start() {
        // Called from the platform main event with value 0. From here on caches are reset daily
        // and queues are drained every PROCESS_INTERVAL; before this call queued requests just
        // wait.
        dayChangeTimer = new DayChangeTimer(mkv);
        dayChangeTimer.schedule();
        queueProcessor = new QueueProcessor();
        queueProcessor.schedule();
    }

    private static void cancelTimer(final PeriodicTimer timer) {
        // Accepts null, so stop works even when start never ran.
        if (timer == null) {
            return;
        }
        timer.cancel();
    }

    /* cancel the periodic timers and shut down the entitlement library */
    private void stop() {
        // After stop, queued requests are no longer processed; esLib is shut down last.
        cancelTimer(dayChangeTimer);
        cancelTimer(queueProcessor);
        if (esLib != null) {
            esLib.shutdown();
        }
    }

    /**
     * Publication listener that tracks which entitlement functions exist, registers their sources
     * and, depending on configuration, adopts them as the default functions.
     */
    private class ServiceFunctionListener implements MkvPublishListener {

        private boolean handleFunctionStart(final MkvFunction func) {
            // Only names with exactly two dot-separated parts count: "SRC.checkUserEntitlement"
            // gives source SRC and the check function. Anything else returns false and changes
            // nothing.
            final String[] aux = func.getName().split("\\.");
            final boolean standardEntitlement = aux.length == 2 && CHECK_FUNCTION.equals(aux[1]);
            final boolean advancedEntitlement = aux.length == 2 && QUERY_FUNCTION.equals(aux[1]);
            final boolean genericsEntitlement = aux.length == 2 && CHECK_FEATURE_FUNCTION.equals(aux[1]);
            final boolean listEntitlement = aux.length == 2 && RULES_FUNCTION.equals(aux[1]);
            if (!(standardEntitlement || advancedEntitlement || genericsEntitlement || listEntitlement)) {
                return false;
            }

            // Services are registered for every matching function before the source filter below.
            // A function from a source other than the configured one still makes
            // isServiceRegistered true for requests naming that source explicitly.
            if (standardEntitlement) {
                addService(aux[0], 0);
            }
            if (advancedEntitlement) {
                addService(aux[0], 1);
            }
            if (genericsEntitlement) {
                addService(aux[0], 2);
            }
            if (listEntitlement) {
                addService(aux[0], 3);
            }
            // In autodiscovery mode the latest publication of each function wins, whatever its
            // source, and the service becomes AVAILABLE at once.
            if (isAutoDiscoveryMode()) {
                if (standardEntitlement) {
                    checkFunction = func;
                    currentServiceOrigin = func.getOrig();
                    currentServiceSource = aux[0];
                    serviceStatus = MkvEntitlementServiceStatus.AVAILABLE;
                    if (mkv.isLogEnabled(100)) {
                        mkv.log.add(100, "PSH::Entitlement Service Status " + "(UP)-->(AVAILABLE) [" + currentServiceOrigin + "] (auto)");
                    }
                }
                if (advancedEntitlement) {
                    queryFunction = func;
                    currentServiceOrigin = func.getOrig();
                    currentServiceSource = aux[0];
                    serviceStatus = MkvEntitlementServiceStatus.AVAILABLE;
                    if (mkv.isLogEnabled(100)) {
                        mkv.log.add(100, "PSH::Entitlement Query Service Status " + "(UP)-->(AVAILABLE) [" + currentServiceOrigin + "] (auto)");
                    }
                }
                if (genericsEntitlement) {
                    checkFeatureFunction = func;
                    currentServiceOrigin = func.getOrig();
                    currentServiceSource = aux[0];
                    serviceStatus = MkvEntitlementServiceStatus.AVAILABLE;
                    if (mkv.isLogEnabled(100)) {
                        mkv.log.add(100, "PSH::Entitlement Generics Service Status " + "(UP)-->(AVAILABLE) [" + currentServiceOrigin + "] (auto)");
                    }
                }
                if (listEntitlement) {
                    rulesFunction = func;
                    currentServiceOrigin = func.getOrig();
                    currentServiceSource = aux[0];
                    serviceStatus = MkvEntitlementServiceStatus.AVAILABLE;
                    if (mkv.isLogEnabled(100)) {
                        mkv.log.add(100, "PSH::Entitlement Query Service Status " + "(UP)-->(AVAILABLE) [" + currentServiceOrigin + "] (auto)");
                    }
                }

            } else {
                // With a configured source, only functions of that source are adopted, or
                // functions of any source when the configured value is empty.
                if (configServiceSource.equals("") || aux[0].equals(configServiceSource)) {

                    if (standardEntitlement) {
                        checkFunction = func;
                        currentServiceOrigin = func.getOrig();
                        currentServiceSource = aux[0];
                        // The check function first sets UP and notifies, then sets AVAILABLE.
                        // Because true is returned, handlePublishEvent notifies once more, so
                        // listeners hear about UP and then about AVAILABLE.
                        serviceStatus = MkvEntitlementServiceStatus.UP;
                        if (mkv.isLogEnabled(100)) {
                            mkv.log.add(100, "PSH::Entitlement Service Status " + "(DOWN)-->(UP) [" + currentServiceOrigin + "]");
                        }
                        notifyServiceListeners();

                        serviceStatus = MkvEntitlementServiceStatus.AVAILABLE;
                    }
                    if (advancedEntitlement) {
                        queryFunction = func;
                        currentServiceOrigin = func.getOrig();
                        currentServiceSource = aux[0];
                        serviceStatus = MkvEntitlementServiceStatus.AVAILABLE;
                    }
                    if (genericsEntitlement) {
                        checkFeatureFunction = func;
                        currentServiceOrigin = func.getOrig();
                        currentServiceSource = aux[0];
                        serviceStatus = MkvEntitlementServiceStatus.AVAILABLE;
                    }
                    if (listEntitlement) {
                        rulesFunction = func;
                        currentServiceOrigin = func.getOrig();
                        currentServiceSource = aux[0];
                        serviceStatus = MkvEntitlementServiceStatus.AVAILABLE;
                    }
                    if (mkv.isLogEnabled(100)) {
                        mkv.log.add(100, "PSH::Entitlement Service Status " + "(UP)-->(AVAILABLE) [" + currentServiceOrigin + "]");
                    }
                } else {
                    // Functions of other sources stay registered through addService but are not
                    // adopted, and no notification follows.
                    return false;
                }
            }
            return true;
        }

        private boolean handleFunctionStop(final MkvFunction func) {
            final String retval;

            final String funcName = func.getName();
            final String[] tokens = funcName.split("\\.");
            if (tokens.length == 2) {
                // Removal matches by substring on names with two parts, testing the check name
                // first.
                if (funcName.contains(CHECK_FUNCTION)) {
                    removeService(tokens[0], 0);
                } else if (funcName.contains(QUERY_FUNCTION)) {
                    removeService(tokens[0], 1);
                } else if (funcName.contains(CHECK_FEATURE_FUNCTION)) {
                    removeService(tokens[0], 2);
                } else if (funcName.contains(RULES_FUNCTION)) {
                    removeService(tokens[0], 3);
                }
            }

            // The status changes only when the service is AVAILABLE and the stopped function is
            // exactly the current source's check function, such as "SRC.checkUserEntitlement" with
            // current source SRC. Stopping the query, feature or rules function never changes the
            // status.
            retval = ((serviceStatus == MkvEntitlementServiceStatus.AVAILABLE) &&
                      (funcName.equals(currentServiceSource + "." + CHECK_FUNCTION)))
                          ? CHECK_FUNCTION
                          : null;

            if (retval != null) {
                checkFunction = null;
                // In autodiscovery mode the status falls back to UP; otherwise it becomes DOWN.
                if (isAutoDiscoveryMode()) {
                    serviceStatus = MkvEntitlementServiceStatus.UP;
                    if (mkv.isLogEnabled(100)) {
                        mkv.log.add(100, "PSH::Entitlement Service Status " + "(AVAILABLE)-->(UP) [" + currentServiceOrigin + "] (auto)");
                    }
                } else {
                    serviceStatus = MkvEntitlementServiceStatus.DOWN;
                    if (mkv.isLogEnabled(100)) {
                        mkv.log.add(100, "PSH::Entitlement Service Status " + "(AVAILABLE)-->(DOWN) [" + currentServiceOrigin + "]");
                    }
                }
            }
            return retval != null;
        }

        private void handlePublishEvent(final MkvObject object, final boolean start) {
            // Only objects of type value 5 are handled, and they are cast to MkvFunction.
            // Listeners are notified only when start or stop reported a status change.
            if (object.getMkvObjectType().intValue() == 5) {
                final boolean isStatusChanged = start
                                          ? handleFunctionStart((MkvFunction)object)
                                          : handleFunctionStop((MkvFunction)object);
                if (isStatusChanged) notifyServiceListeners();
            }
        }

        @Override
        public void onPublish(final MkvObject object, final boolean start, final boolean dwl) {
            handlePublishEvent(object, start);
        }
        @Override
        public void onPublishIdle(final String component,
                                  final boolean start) {
            // An idle publication event subscribes all known status records under the current
            // origin.
            externalStatusRecords.subscribeAll();
        }
        @Override
        public void onSubscribe(final MkvObject obj) {
        }
    } /* End of ServiceFunctionListener */

    // Mkv Platform Listener
    private class PlatformStatusListener implements MkvPlatformListener {

        void connectTo(final String name, final boolean autoMode) {

            if (mkv.isLogEnabled(100)) {
                mkv.log.add(100,"PSH::Entitlement Connect to {" + name + "}" + (autoMode?" [auto]":""));
            }
            // Connects only when the call's mode matches the configured mode; the only callers
            // shown pass true, so outside autodiscovery nothing connects.
            if (autoMode == isAutoDiscoveryMode()) {
                // An inbound connection is opened only when none exists under that name; a failed
                // connect is logged and ignored.
                if (null == mkv.getPlatform().getConnectionRegistry().findConnection(name)) {
                    try {
                        mkv.getPlatform().connect(currentServiceOrigin, MkvConnectionDir.IN, true,
                                            mkv.getProperties().getDefaultConnectionQoS());
                    } catch (MkvException e) {
                        // at least we tried. ignore it.
                        if (mkv.isLogEnabled(100)) {
                            mkv.log.add(100,"PSH::Entitlement Already connected to {" + name + "}");
                        }
                    }
                }
                else {
                    if (mkv.isLogEnabled(100)) {
                        mkv.log.add(100,"PSH::Entitlement Already connected to {" + name + "}");
                    }
                }
            }
         }

        boolean componentUp(final MkvComponent component) {
            // DOWN moves to UP and records the component as origin. UP stays UP but switches to
            // the new origin. AVAILABLE changes nothing and returns false, so no listener is
            // notified.
            if (serviceStatus == MkvEntitlementServiceStatus.DOWN) {
                currentServiceOrigin = component.getName();
                serviceStatus = MkvEntitlementServiceStatus.UP;
                connectTo(currentServiceOrigin, true);
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH::Entitlement Service Status " + "(DOWN)-->(UP) [" + currentServiceOrigin + "]");
                }
                return true;
            } else if (serviceStatus == MkvEntitlementServiceStatus.UP) {
                currentServiceOrigin = component.getName();
                connectTo(currentServiceOrigin, true);
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH::Entitlement Service Status " + "(UP)-->(UP) [" + currentServiceOrigin + "]");
                }
                return true;
            }
            return false;
        }

        boolean componentDown(final MkvComponent component) {
            final String componentName = component.getName();
            if (mkv.isLogEnabled(100)) {
                mkv.log.add(100, "PSH::Entitlement Service " + "(DOWN) [" + componentName + "]");
            }
            // Only the component recorded as origin can bring the service down; other servers
            // going away leave the status unchanged.
            if (serviceStatus != MkvEntitlementServiceStatus.DOWN &&
                componentName.equals(currentServiceOrigin)) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH::Entitlement Service Status " + "(" + serviceStatus + ") --> " + "(DOWN) [" + componentName + "]");
                }
                serviceStatus = MkvEntitlementServiceStatus.DOWN;
                return true;
            }
            return false;
        }

        void handleComponent(final MkvComponent component) {
            final String compType = component.getType();
            // Components of other types are ignored; active servers go through componentUp and
            // inactive ones through componentDown.
            if (compType.equals(SERVER_TYPE)) {
                final boolean isStatusChanged =
                    component.isActive()
                        ? componentUp(component)
                        : componentDown(component);
                if (isStatusChanged) notifyServiceListeners();
            }
        }

        @Override
        public void onComponent(MkvComponent component, boolean registered) {
            // Component events matter only in autodiscovery mode; otherwise the status follows
            // function publications alone.
            if (isAutoDiscoveryMode()) {
                handleComponent(component);
            }
        }

        @Override
        public void onConnect(final String component, final boolean connected) {
        }

        @Override
        public void onMain(final MkvPlatformEvent mkvPlatformEvent) {
            // Main event 0 installs the publication listener before starting the timers, and event
            // 3 stops them; other values are ignored.
            switch (mkvPlatformEvent.intValue()) {
            case 0:
                mkv.getPublishManager().addPublishListener(new ServiceFunctionListener());
                start();
                break;
            case 3:
                stop();
                break;
            }
        }
    } /* End of PlatformStatusListener class */

    //
    // -----------------------------------------------------------------------
    // MkvEntitlementManager Constructor
    // -----------------------------------------------------------------------

    MkvEntitlementManager(final Mkv mkv, final BulkEntitlementManager mkvESLib) {
        // Takes source and timeout from the bulk manager, and uses a ThreadTask built with null as
        // the data manager.
        this(mkv, new ThreadTask(null), mkvESLib.getEntSource(), mkvESLib.getQueryTimeout(), mkvESLib);
    }

    MkvEntitlementManager(final Mkv mkv, final EntitlementChecker dataEntitlementManager, final BulkEntitlementManager esLib) {
        // Takes source and timeout from the Mkv properties.
        this(mkv, dataEntitlementManager, mkv.getProperties().entitlementSource, mkv
                .getProperties().entitlementRequestTimeout, esLib);
    }

    private MkvEntitlementManager(final Mkv mkv, final EntitlementChecker dataEntitlementManager, final String entSource, final int entReqTimeout, final BulkEntitlementManager esLib) {
        this.mkv = mkv;
        // A null data manager is replaced by a ThreadTask bound to this Mkv, so dataManager is
        // never null.
        dataManager = dataEntitlementManager != null ? dataEntitlementManager : new ThreadTask(mkv);
        externalStatusRecords = new ExternalStatusRecords();
        configServiceSource = entSource;
        requestExpiration = entReqTimeout;
        // esLib may be null; the esLib-backed public methods then throw
        // UnsupportedOperationException.
        this.esLib = esLib;
    }

    // ---------------------------------------------------------------------
    // EntitlementManager initialisation
    // ---------------------------------------------------------------------

    void initialize() {

        // The platform listener is installed first. It later starts the timers on the main event,
        // so without initialize no queued request is ever processed.
        mkv.getPlatform().addPlatformListener(new PlatformStatusListener());

        dataManager.start();

        if (esLib != null) {
            // esLib gets the same source and timeout as this manager. A non-zero
            // "eslib.custom_stats" property also creates the per-query statistics table; failures
            // there are only logged.
            esLib.setParameter(configServiceSource, requestExpiration);
            try {
                setupCustomStats(mkv.getProperties().getIntProperty("eslib" + ".custom_stats") != 0);
            } catch (Exception e) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add("Unable to initialize the E2E Custom Stats table", e);
                }
            }
        }
    }

    void setupCustomStats(final boolean extendedCustomStats) throws Exception {
        // Summary statistics table with six columns, attached to the "components" table.
        MkvType esLibStats = new MkvType(
            "esLibStats",
            new String[]{"Component", "QueryTimeAvg", "NResourceAvg", "EvalTimeAvg", "NQueryQueued", "NQueryCompleted"},
            new MkvFieldType[]{MkvFieldType.STR, MkvFieldType.REAL, MkvFieldType.REAL, MkvFieldType.REAL, MkvFieldType.INT, MkvFieldType.INT});

        PrivateMkvProxy.createTable(mkv, "ESLib Stats", esLibStats, new MkvCustomStatsListener() {
            @Override
            public void produceStats(MkvCustomStatsTable table) {
                // A row is sent only when esLib reports a non-zero queue size, and
                // esLib.startService runs on every statistics round.
                if (esLib.getQueueSize() != 0) {
                    final MkvSupply supply = MkvSupplyFactory.create(new Object[]{mkv.getProperties().getComponentName(), esLib.getAvgEvalTime(), esLib.getMaxEvalTime(), esLib.getAvgQueryTime(), esLib.getActiveQueries(), esLib.getQueueSize()});
                    table.send(supply);
                }
                esLib.startService();
            }
        }).extendTable("components");

        if (extendedCustomStats) {
            MkvType esLibStatsExtent = new MkvType(
                "esLibStatsExtent",
                new String[]{"Component", "QueryID", "BeginTimestamp", "QueryTime", "NResources", "EvalTimeAvg"},
                new MkvFieldType[]{MkvFieldType.STR, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.REAL});

            // Per-query table keyed by component and query id. It produces nothing itself and is
            // handed to esLib to fill.
            final MkvCustomStatsTable queryTable = PrivateMkvProxy.createTable(mkv, "ESLib Query Stats", esLibStatsExtent, new MkvCustomStatsListener() {

                @Override
                public void produceStats(MkvCustomStatsTable table) {
                }

            }).extendTable("components").addKeyFields(new String[]{"Component", "QueryID"});

            esLib.setStatsTable(queryTable);
        }
    }

    /* notify all service listeners about a status change */
    void notifyServiceListeners() {

        final ArrayList listeners;
        synchronized(this) {
            // The listener list is copied under the same monitor as addEntitlementServiceListener,
            // so listeners added during notification do not disturb the loop; they are called from
            // the next notification on.
            listeners = (ArrayList)serviceListeners.clone();
        }

        for (int i = 0; i < listeners.size(); ++i) {
            try {
                // Status value 1 calls onServiceAvailable, 2 onServiceDown and 0 onServiceUp;
                // other values call nothing. The status is read again for each listener, and an
                // exception from one listener does not stop the others.
                switch (serviceStatus.intValue()) {
                case 1:
                    ((MkvEntitlementServiceListener) (MkvEntitlementServiceListener)
                            listeners.get(i)).onServiceAvailable();
                    break;
                case 2:
                    ((MkvEntitlementServiceListener) (MkvEntitlementServiceListener)
                            listeners.get(i)).onServiceDown();
                    break;
                case 0:
                    ((MkvEntitlementServiceListener) (MkvEntitlementServiceListener)
                            listeners.get(i)).onServiceUp();
                    break;
                }
            } catch (Exception ex) {
            }
        }
    }

    // ---------------------------------------------------------------------
    // utilities
    // ---------------------------------------------------------------------

    /* retrieve the entitlement data manager */
    EntitlementChecker getDataManager() {
        return dataManager;
    }

    /* Getter */
    public String getConfigServiceSource() {
        return configServiceSource;
    }

    /* Getter */
    public int getRequestExpirationValue() {
        return requestExpiration;
    }

    //
    // Getter
    //

    public boolean isAutoDiscoveryMode() {
        // Autodiscovery is on only when the configured source is exactly "_AUTODISCOVERY_".
        return getConfigServiceSource().equals(AUTODISCOVERY_SOURCE);
    }

    public MkvEntitlementServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    /* Getter */
    public String getCurrentServiceSource() {
        return currentServiceSource;
    }

    //
    // EntitlementListeners registration
    //
    /**
     * add an entitlement service listener
     * @param lner the entitlement service listener
     */
    public synchronized void addEntitlementServiceListener(MkvEntitlementServiceListener lner) {
        // Duplicates are allowed, so a listener added twice is notified twice.
        if (lner == null) {
            throw new NullPointerException();
        }
        serviceListeners.add(lner);
    }

    // ---------------------------------------------------------------------
    // inbound API
    // ---------------------------------------------------------------------

    //
    // Eval API
    //

    /**
     * evaluate entitlement request
     * @param req the entitlement request
     * @param lner the appropriate listener
     */
    public void eval(MkvEntitlementRequest req,
                     MkvEntitlementRequestEvalListener lner) {
        if (null == req || null == lner) {
            throw new NullPointerException();
        }

        // Only check (type 0) and type 2 requests are accepted here. The request is queued and
        // evaluated on a later tick, and the listener is the only way the result arrives.
        if (req.getType() != 0 &&
            req.getType() != 2) {
            throw new IllegalArgumentException();
        }

        if (mkv != null && mkv.isLogEnabled(100)) {
            mkv.log.add(100, "PSH::Entitlement Insert Request " + req);
        }

        synchronized (queryCachesBySource) {
            // Enqueueing creates the source's cache if needed, which is also what makes
            // QueueProcessor visit that source.
            final QueryCache queryCacheAndQueue = getOrCreateCache(req.getEntitlementSource());

            queryCacheAndQueue.queue.enqueue(new MkvEntitlementRequest(req), lner);
        }
    }

    /**
     * evaluates list authorizations request
     * @param req the eval request
     * @param llner the appropriate eval listener
     */
    public void eval(MkvEntitlementRequest req,
                     MkvEntitlementListEvalListener llner) {
        if (null == req || null == llner) {
            throw new NullPointerException();
        }

        // Only rule-listing requests (type 3) are accepted; results come as rule callbacks
        // followed by an end signal.
        if (req.getType() != 3) {
            throw new IllegalArgumentException();
        }

        if (mkv.isLogEnabled(100)) {
            mkv.log.add(100, "PSH::Entitlement Insert List Request " + req);
        }


        synchronized (queryCachesBySource) {
            final QueryCache queryCacheAndQueue = getOrCreateCache(req.getEntitlementSource());

            queryCacheAndQueue.queue.enqueue(new MkvEntitlementRequest(req),
                                   llner);
        }

    }

    /**
     * evaluate entitlement query
     * @param query the entitlements query
     * @param lner the appropriate query execute listener
     */
    public void eval(final MkvEntitlements.Query query,
                     final MkvEntitlementsQueryExecuteListener lner) {

        // Same as the three-argument form with no custom parameters.
        eval(query, null, lner);
    }

    /**
     * evaluate entitlement query
     * @param query the entitlements query
     * @param customParameters additional arguments passed to the query function, may be null
     * @param lner the appropriate query execute listener
     */
    public void eval(final MkvEntitlements.Query query,
                     final MkvSupply customParameters,
                     final MkvEntitlementsQueryExecuteListener lner) {
        if (null == query || null == lner) {
            throw new NullPointerException();
        }

        final String key = query.getEntSource();

        if (mkv.isLogEnabled(100)) {
            mkv.log.add(100, "PSH::Entitlement Execute Query for " +
                        query.getUser() + " on source " + key);
        }

        synchronized (queryCachesBySource) {
            // Queued under the query's own source; processQueue later passes the custom parameters
            // to executeQuery as extra function arguments.
            final QueryCache queryCacheAndQueue = getOrCreateCache(query.getEntSource());
            queryCacheAndQueue.queue.enqueue(new MkvEntitlementRequest(query, customParameters), lner);
        }
    }

    //
    // Function Publications
    //

    /**
     * This function publishes the function to query user entitlements
     * @param lner the listener attached to the published function
     * @return the function object
     * @throws MkvException if publication fails
     */
    public MkvFunction publishQueryUserEntitlementsFunServer(MkvFunctionListener lner) throws MkvException {
        // Declares a function named queryUserEntitlements that returns a string and takes two
        // string arguments, UserName and Query, matching the user and query dump that executeQuery
        // sends.
        return new MkvFunction(
                               QUERY_FUNCTION,
                               MkvFieldType.STR,
                               true,
                               new String[]{"UserName", "Query"},
                               new MkvFieldType[]{MkvFieldType.STR, MkvFieldType.STR },
                               lner);
    }

    /* query cache */
    /**
     * search a query in the cache
     * @param req the query request
     * @return the returned permission
     */
    public MkvEntitlementPermission cacheQuery(MkvEntitlementRequest req) {
        MkvEntitlementPermission perm;
        QueryCache queryCache;

        if (null == req) {
            throw new NullPointerException();
        }

        // Returns null when the source has no cache or the namespace or key is missing; the lookup
        // holds the cache-map lock, as every store does.
        synchronized (queryCachesBySource) {
            final String key = req.getEntitlementSource();
            queryCache = queryCachesBySource.get(key);
            perm = queryCache != null ?
                         queryCache.lookup(req.getNamespace(), req.buildKey()) :
                         null;

            if (mkv.isLogEnabled(30)) {
                mkv.log.add(30,"PSH::Entitlement Cache query. " +
                            "Key {" + key + "} Request {" + req.toString() +
                            "} Result {" + perm + "}");
            }
        }

        return perm;
    }

    /**
     * reset the entitlement cache
     */
    public void resetQueryCaches() {
        resetAllQueryCaches();
    }

    private String buildCacheKey(final String namespace, final String userName, final String resource, final String feature) {
        // Concatenates without separators in the order user, resource, namespace, two fixed
        // "unknown" parts, feature: "u", "r", "ns", "f" gives "urnsunknownunknownf".
        final StringBuilder sb = new StringBuilder();
        sb.append(userName).append(resource).append(namespace)
                .append("unknown")
                .append("unknown")
                .append(feature);
        return sb.toString();
    }

    void storeResult(final String namespace,
                     final String userName, final String resource, final String feature,
                     final MkvEntitlementEngine.MkvSingleEntitlementResult result) {
        synchronized (queryCachesBySource) {
            // Results stored here always go to the "" source cache, which resetQueryCache and
            // resetCacheFor also clear for every source.
            final String key = "";
            QueryCache queryCache = getOrCreateCache(key);
            queryCache.store(namespace, buildCacheKey(namespace, userName, resource, feature), permissionFromResult(result));
        }
    }

    MkvEntitlementPermission lookupResult(final String namespace,
                                          final String userName, final String resource, final String feature) {
        MkvEntitlementPermission perm;

        synchronized (queryCachesBySource) {
            final String key = "";
            // Reads the same "" source cache, and returns null until storeResult has stored a
            // matching key.
            QueryCache queryCache = queryCachesBySource.get(key);
            perm = queryCache != null ?
                queryCache.lookup(namespace, buildCacheKey(namespace, userName, resource, feature)) :
                null;
        }

        return perm;
    }

    public void bulkQueryFunctionPublish(final String source, final MkvFunctionListener listener) {
        // This and the esLib-backed operations below throw UnsupportedOperationException when
        // esLib is null.
        if (esLib == null)
            throw new UnsupportedOperationException("Class MkvESLib not found in classpath");
        esLib.registerFunction(source, listener);
    }

    public void addMkvESLibStatusListener(final IMkvESLibStatusListener listener) {
        if (esLib == null)
            throw new UnsupportedOperationException("Class MkvESLib not found in classpath");
        esLib.addStatusListener(listener);
    }

    public void addMkvESNamespaceAvailabilityListener(final IMkvESNamespaceAvailabilityListener listener) {
        if (esLib == null)
            throw new UnsupportedOperationException("Class MkvESLib not found in classpath");
        esLib.addNamespaceListener(listener);
    }

    public void removeMkvESNamespaceAvailabilityListener(final IMkvESNamespaceAvailabilityListener listener) {
        if (esLib == null)
            throw new UnsupportedOperationException("Class MkvESLib not found in classpath");
        esLib.removeNamespaceListener(listener);
    }

    public void setESLibThreads(final int nThreads) {
        if (esLib == null) {
            throw new UnsupportedOperationException(
                    "Class MkvESLib not found in classpath");
        }
        esLib.setLogLevel(nThreads);
    }


    public MkvBulkEntitlementQuery bulkQuery(final IMkvBulkEntitlementRequest request,
                                             final IMkvBulkEntitlementResourceStreamFactory factory,
                                             final String resourceFilter,
                                             final IMkvBulkEntitlementRequestListener listener) {
        if (esLib == null)
            throw new UnsupportedOperationException("Class MkvESLib not found in classpath");

        return esLib.queryBulk(request, factory, resourceFilter, listener);
    }

    public void startBulkQueryService(final String entitlementNamespace, final IMkvBulkEntitlementResourceStreamFactory factory) {
         if (esLib == null)
             throw new UnsupportedOperationException("Class MkvESLib not found in classpath");

         // The "SOURCE" property names the started service, and a null or empty value falls back
         // to "source". esLib is started before the namespace's resource stream factory is
         // registered.
         String source = mkv.getProperties().getProperty("SOURCE");
         if (source == null || source.equals("")) {
             source = "source";
         }
         esLib.start(source);
         esLib.registerResourceStreamFactory(entitlementNamespace, factory);
    }

    public void generateByFeatureReport(final String entitlementNamespace, final IMkvByFeatureEntitlementReportListener listener) {
        // Reports over the whole namespace, passing null for the user, the feature and the QoS.
        setupByFeatureReport(entitlementNamespace, null, null, null, listener);
    }

    public void generateByFeatureReport(final String entitlementNamespace, final String userName, final IMkvByFeatureEntitlementReportListener listener) {
        // A null user is rejected with UnsupportedOperationException rather than
        // NullPointerException.
        if (userName == null)
            throw new UnsupportedOperationException("Null UserName in generateByFeatureReport");
        setupByFeatureReport(entitlementNamespace, userName, null, null, listener);
    }

    public void generateByFeatureReport(final String entitlementNamespace, final String userName, final String feature, final IMkvByFeatureEntitlementReportListener listener) {
        if (userName == null)
            throw new UnsupportedOperationException("Null UserName in generateByFeatureReport");
        if (feature == null)
            throw new UnsupportedOperationException("Null feature in generateByFeatureReport");
        setupByFeatureReport(entitlementNamespace, userName, feature, null, listener);
    }

    public void generateByFeatureReport(final String entitlementNamespace, final String userName, final String feature, final MkvByFeatureReportQoS qos, final IMkvByFeatureEntitlementReportListener listener) {
        if (userName == null)
            throw new UnsupportedOperationException("Null UserName in generateByFeatureReport");
        if (feature == null)
            throw new UnsupportedOperationException("Null feature in generateByFeatureReport");
        setupByFeatureReport(entitlementNamespace, userName, feature, qos, listener);
    }

    private void setupByFeatureReport(final String entitlementNamespace, final String userName, final String feature, final MkvByFeatureReportQoS qos, final IMkvByFeatureEntitlementReportListener listener) {
        if (esLib == null)
            throw new UnsupportedOperationException("Class MkvESLib not found in classpath");
        // The esLib check runs before the listener check, so with both missing the esLib message
        // is the one thrown.
        if (listener == null)
            throw new UnsupportedOperationException("Null listener in generateByFeatureReport");
        esLib.queryByFeatureReport(entitlementNamespace, userName, feature, qos, listener);
    }

    boolean isNamespaceEnabled(String namespace) {
        // Delegates to esLib, which must be set.
        return esLib.isNamespaceRegistered(namespace);
    }

}
