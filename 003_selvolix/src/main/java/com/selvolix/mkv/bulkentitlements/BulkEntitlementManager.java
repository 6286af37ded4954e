/*
 * Keeps an entitlement cache that a data adapter fills, tracks a connection status, and runs bulk
 * entitlement queries and by-feature reports against that cache. Edits from the adapter go
 * straight to the cache or the name index. Queries and reports wait in FIFO pending queues until
 * the status first reaches READY, then go to a single-thread executor, while per-resource and
 * report evaluation tasks run on a fixed pool. A timer checks every 500 ms for expired queries and
 * resubmits tracked ones. setParameter must run before queries execute, because it creates the
 * executors, the timer and the adapter; listeners are called from copied snapshots, and the
 * pendingBulkQueries monitor guards the ready check and both pending queues.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvByFeatureReportQoS;
import com.selvolix.mkv.MkvComponent;
import com.selvolix.mkv.MkvCustomStatsTable;
import com.selvolix.mkv.MkvESDataAdapterProvider;
import com.selvolix.mkv.MkvFunction;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.LogDelegate;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvFunctionListener;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.utils.MkvConstants;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class BulkEntitlementManager implements IMkvESDataProcessor,
		MkvESLibApi, MkvEntitlementEditor {

	Mkv mkv;
	/**
	 * Source name passed to startEngine, with empty input stored as null; onNamespaceStatusChanged
	 * resets the platform query cache for this source.
	 */
	String entSource;
	/**
	 * Query lifetime in seconds: the expiry checks multiply it by 1000 before comparing it with
	 * elapsed milliseconds.
	 */
	int queryTimeout;
	/**
	 * Pool size and the two load factors set the bounds for applyBackPressure: a stream pauses
	 * above highLoadFactor*poolSize pending tasks and resumes at or below lowLoadFactor*poolSize.
	 */
	int poolSize;
	double highLoadFactor;
	double lowLoadFactor;

	EntitlementCache entitlementStore;
	MkvEntitlementEngine entitlementEngine;
	EntitlementNameIndex entitlementUpdater;

	/**
	 * Runs query starts, report starts and cache change ops one at a time in submission order, so
	 * a cache swap never runs alongside another task on this executor.
	 */
	ExecutorService singleThreadExecutor;
	/**
	 * Fixed pool for per-resource and report evaluation tasks; setLogLevel can replace it at
	 * runtime, so submitters fetch it through getQueryExecutor each time.
	 */
	ThreadPoolExecutor queryExecutor;

	// Decorates evaluation tasks before they are submitted to the query
	// executor.
	interface TaskDecorator {
		BulkResourceEvalTask decorate(BulkResourceEvalTask task);

		ByFeatureReportTask2 decorate(ByFeatureReportTask2 task);
	}

	/**
	 * Optional hook; while it is null, tasks are submitted undecorated.
	 */
	TaskDecorator taskDecorator;
	/**
	 * Count of running queries and updates, guarded by this object's monitor; awaitWriteLock waits
	 * on it.
	 */
	int activeCount;

	/**
	 * Subscribes all data on REGISTER_IDLE and ignores component and connection events.
	 */
	private class PlatformListener implements MkvPlatformListener {

		@Override
		public void onMain(MkvPlatformEvent event) {
			// REGISTER_IDLE triggers a full data subscription; all other events are ignored.
			switch (event.intValue()) {
			case MkvPlatformEvent.REGISTER_IDLE_code:
				subscribeAllData();
				break;
			default:
				break;
			}
		}

		@Override
		public void onComponent(MkvComponent comp, boolean start) {
		}

		@Override
		public void onConnect(String component, boolean start) {
		}
	}

	/**
	 * Statistics totals since the last startService call; completeQuery adds to them, and the
	 * getters divide them, returning 0.0 while the divisor is zero.
	 */
	int completedCount;
	long totalQueryTime = 0;
	long totalResources = 0;
	long totalEvalTime = 0;
	/**
	 * Bulk queries received before READY, in arrival order; this list's monitor also guards
	 * pendingReports, status changes and the ready check, so queueing and draining cannot
	 * interleave.
	 */
	Queue<MkvBulkEntitlementQuery> pendingBulkQueries;
	/**
	 * Queries handed to trackBulkQuery; each timer tick empties it, reporting expired entries as
	 * timeouts and resubmitting the rest.
	 */
	Queue<MkvBulkEntitlementQuery> timeoutWatchQueries;
	List<MkvBulkEntitlementQuery> bulkQueries;

	/**
	 * Reports received before READY; guarded by the pendingBulkQueries monitor, not by its own.
	 */
	Queue<MkvByFeatureReportQuery> pendingReports;

	/**
	 * Drives checkTimeouts; created in startEngine and cancelled by stopService.
	 */
	Timer timer;

	Map<String, IMkvBulkEntitlementResourceStreamFactory> streamFactories;

	LogDelegate logger;

	MkvESLibStatus esLibStatus;

	/**
	 * Each listener list is changed under its own monitor and then copied into its snapshot, which
	 * notifications iterate without locking; a listener added during a notification first sees the
	 * next one.
	 */
	List<IMkvESLibStatusListener> statusListeners;
	List<IMkvESLibStatusListener> statusListenersSnapshot;

	List<IMkvESNamespaceAvailabilityListener> namespaceListeners;
	List<IMkvESNamespaceAvailabilityListener> namespaceListenersSnapshot;

	String functionSource;
	String adapterSource;
	MkvType bulkQueryType;
	MkvCustomStatsTable statsTable;

	/**
	 * Both flags are only ever set to true: once READY has been reached, ready stays true through
	 * later disconnects, which makes the notify methods choose RECONNECTED, DISCONNECTED and
	 * RESYNC instead of the first-start states.
	 */
	boolean downloading = false;
	boolean ready = false;
	/**
	 * Makes setParameter take effect once; later calls return at once.
	 */
	private boolean started = false;
	private boolean supportsServiceDictionary = false;

	/**
	 * Either the provider's shared adapter or one created in setParameter and registered with the
	 * provider.
	 */
	private IMkvESDataAdapter dataAdapter;

	public static final String POOL_SIZE_PROPERTY = "eslib.pool_size";
	public static final int DEFAULT_POOL_SIZE = 4;
	public static final int AUTO_POOL_SIZE = 0;

	public static final int DEFAULT_TIMEOUT_MILLIS = 1000;

	public static final String HIGH_LOAD_FACTOR_PROPERTY = "eslib.high_load_factor";
	public static final int DEFAULT_HIGH_LOAD_FACTOR = 2;
	public static final int DEFAULT_PAUSE_LEVEL = 1;
	public static final int MAX_PENDING_LIMIT = 100;

	public static final String LOW_LOAD_FACTOR_PROPERTY = "eslib.low_load_factor";
	public static final int DEFAULT_LOW_LOAD_FACTOR = 1;
	public static final int MIN_RESUME_LEVEL = 1;

	public static final int MAX_LOAD_PERCENT = 100;
	public static final String CUSTOM_STATS_PROPERTY = "eslib.custom_stats";
	public static final int STATS_DISABLED = 0;
	public static final int STATS_NONE = 0;
	public static final int STATS_ENABLED = 1;
	public static final String LOG_PREFIX = "ESLib: ";

	public static final String BULK_QUERY_RESULT_TYPE = "BULKQUERYRESULT";
	public static final String BULK_QUERY_NAME_SUFFIX = "BulkQuery";

	public BulkEntitlementManager() {
		initialize((Mkv) null);
	}

	public BulkEntitlementManager(Mkv mkv) {
		initialize(mkv);
	}

	/**
	 * Builds the cache, engine, name index, queues and listener lists; the executors and timer are
	 * created later, in startEngine through setParameter.
	 */
	void initialize(Mkv mkv) {
		this.mkv = mkv;

		this.logger = new LogDelegate(mkv);

		this.entitlementStore = new EntitlementCache(logger);
		this.entitlementEngine = new MkvEntitlementEngine(mkv,
				entitlementStore);

		this.entitlementUpdater = new EntitlementNameIndex(this);

		this.taskDecorator = null;
		this.activeCount = 0;

		this.pendingBulkQueries = new LinkedList<MkvBulkEntitlementQuery>();
		this.timeoutWatchQueries = new LinkedList<MkvBulkEntitlementQuery>();
		this.bulkQueries = new ArrayList<MkvBulkEntitlementQuery>();

		this.pendingReports = new LinkedList<MkvByFeatureReportQuery>();

		this.streamFactories = new ConcurrentHashMap<String, IMkvBulkEntitlementResourceStreamFactory>();
		this.esLibStatus = MkvESLibStatus.OFF;
		this.statusListeners = new ArrayList<IMkvESLibStatusListener>();
		this.statusListenersSnapshot = new ArrayList<IMkvESLibStatusListener>();

		this.namespaceListeners = new ArrayList<IMkvESNamespaceAvailabilityListener>();
		this.namespaceListenersSnapshot = new ArrayList<IMkvESNamespaceAvailabilityListener>();

		// Only zeroes the statistics counters.
		startService();
	}

	@Override
	public int getActiveQueries() {
		return activeCount;
	}

	/**
	 * Returns the number of completed queries, the same counter the averages divide by.
	 */
	@Override
	public int getQueueSize() {
		return completedCount;
	}

	/**
	 * Mean of the summed query times over completed queries; for example, two queries taking 30
	 * and 50 give 40.0.
	 */
	@Override
	public double getAvgEvalTime() {
		return completedCount > 0 ? (double) totalQueryTime / completedCount : 0.0;
	}

	/**
	 * Mean number of resources per completed query; 10 and 30 resources over two queries give
	 * 20.0.
	 */
	@Override
	public double getMaxEvalTime() {
		return completedCount > 0 ? (double) totalResources / completedCount : 0.0;
	}

	/**
	 * Summed evaluation time divided by the total resource count, so 200 over 40 resources gives
	 * 5.0.
	 */
	@Override
	public double getAvgQueryTime() {
		return totalResources > 0 ? (double) totalEvalTime / totalResources : 0.0;
	}

	@Override
	public void startService() {
		completedCount = 0;
		totalQueryTime = 0;
		totalResources = 0;
		totalEvalTime = 0;
	}

	/**
	 * Builds a fixed pool of numThreads threads and swaps it in before shutting the old one down,
	 * so tasks already queued on the old pool still finish while new submissions go to the new
	 * pool.
	 */
	@Override
	public void setLogLevel(int numThreads) {
		final ThreadPoolExecutor oldExecutor = queryExecutor;
		queryExecutor = (ThreadPoolExecutor) Executors
				.newFixedThreadPool(numThreads);
		if (oldExecutor != null)
			oldExecutor.shutdown();
	}

	/**
	 * Rejects null and ignores duplicates; afterwards the current status is forced out to every
	 * listener in the snapshot, not only the new one, and when ready the pending queues are
	 * drained again.
	 */
	@Override
	public void addStatusListener(IMkvESLibStatusListener listener) {
		if (null == listener)
			throw new IllegalArgumentException(
					"Invalid IMkvESLibStatusListener: " + listener);
		synchronized (statusListeners) {
			if (!statusListeners.contains(listener)) {
				statusListeners.add(listener);
				statusListenersSnapshot = new ArrayList<IMkvESLibStatusListener>(
						statusListeners);
			}
		}

		setStatus(esLibStatus, true);

	}

	@Override
	public void addNamespaceListener(IMkvESNamespaceAvailabilityListener listener) {
		if (null == listener)
			throw new IllegalArgumentException(
					"Invalid IMkvESNamespaceAvailabilityListener: " + listener);
		synchronized (namespaceListeners) {
			if (!namespaceListeners.contains(listener)) {
				namespaceListeners.add(listener);
				namespaceListenersSnapshot = new ArrayList<IMkvESNamespaceAvailabilityListener>(
						namespaceListeners);
			}
		}

		// Lets a late listener learn each namespace's current state at once; nothing is sent
		// before READY.
		notifyNamespacesOf(listener);
	}

	@Override
	public void removeNamespaceListener(
			IMkvESNamespaceAvailabilityListener listener) {
		if (null == listener)
			throw new IllegalArgumentException(
					"Invalid IMkvESNamespaceAvailabilityListener: " + listener);
		synchronized (namespaceListeners) {
			// The snapshot is rebuilt only when the listener was actually present.
			if (namespaceListeners.remove(listener))
				namespaceListenersSnapshot = new ArrayList<IMkvESNamespaceAvailabilityListener>(
						namespaceListeners);
		}
	}

	/**
	 * With source "ES1", this publishes the function "ES1_BulkQuery" and the five-field record
	 * type "BULKQUERYRESULT_ES1_type"; an existing type is reused, and failures are logged rather
	 * than thrown.
	 */
	@Override
	public void start(String source) {
		registerFunction(source, new BulkQueryFunction(this));

		String typeName = BULK_QUERY_RESULT_TYPE + "_" + source + "_type";

		try {
			bulkQueryType = mkv.getPublishManager().getMkvType(typeName);
			if (bulkQueryType == null) {
				bulkQueryType = new MkvType(typeName, new String[] {
						"UserName", "ResourcePath",
						"FeatureName", "Permission",
						"MatchedRuleIds" }, new MkvFieldType[] {
						MkvFieldType.STR, MkvFieldType.STR, MkvFieldType.STR,
						MkvFieldType.INT, MkvFieldType.STR });
				bulkQueryType.publish();
			} else {
				logger.log(100, LOG_PREFIX
						+ "MessageQueue type skipping publish since the object is already published {"
						+ typeName + "}");
			}
		} catch (Exception e) {
			logger.logWithThrowable(100, LOG_PREFIX
					+ "Bulk Query MessageQueueType publish failed:", e);
		}
	}

	/**
	 * Rejects a null listener; functionSource is set even when publishing then fails, and a
	 * function already present under the name is left as is, without the given listener.
	 */
	@Override
	public void registerFunction(String source, MkvFunctionListener listener) {
		if (null == listener)
			throw new IllegalArgumentException("Invalid MkvFunctionListener: "
					+ listener);

		try {
			this.functionSource = source;
			final String functionName = getFunctionName(source);
			if (mkv.getPublishManager().getMkvFunction(functionName) == null) {
				MkvFunction bulkQueryFunction = new MkvFunction(
						functionName, // Function Name
						MkvFieldType.STR, // Function Type
						false, // Function Plural
						new String[] { "Namespace", "UserName",
								"ResourceFilter", "FeatureName" }, // Parameters
																	// names
						new MkvFieldType[] { MkvFieldType.STR,
								MkvFieldType.STR, MkvFieldType.STR,
								MkvFieldType.STR }, // Parameters types
						true, // Are Param Plural
						new String[] { "QueueName", "Id" }, // Output names
						new MkvFieldType[] { MkvFieldType.STR,
								MkvFieldType.STR }, // Output types
						"Search Entitlements using Bulk Query Evaluation", // Function
																			// description
						listener); // Listener
				bulkQueryFunction.publish();
				logger.log(100, LOG_PREFIX
						+ "BulkQueryFunction published with name {"
						+ functionName + "}");
			} else {
				logger.log(100, LOG_PREFIX
						+ "BulkQueryFunction skipping publish since the object is already published {"
						+ functionName + "}");
			}
		} catch (MkvException e) {
			logger.logWithThrowable(100, LOG_PREFIX
					+ "Bulk Query function publish failed:", e);
		}
	}

	/**
	 * Falls back to "source" when SOURCE is unset or empty, giving "source_BulkQuery".
	 */
	@Override
	public String getId() {
		String source = this.mkv.getProperties().getProperty("SOURCE");
		if (source == null || source.equals(""))
			source = "source";

		return getFunctionName(source);
	}

	@Override
	public String getFunctionName(String source) {
		return source + "_" + BULK_QUERY_NAME_SUFFIX;
	}

	MkvFunction getBulkQueryFunction(String source) {
		final String functionName = getFunctionName(source);
		return mkv.getPublishManager().getMkvFunction(functionName);
	}

	@Override
	public MkvEntitlementEngine.MkvSingleEntitlementResult queryEntitlement(String namespace,
			String userName, String resource, String feature) {
		return entitlementEngine.query(namespace, userName, resource, feature);
	}

	/**
	 * Validates the request, then queues it until READY or runs it; the caller gets back the same
	 * query object either way.
	 */
	@Override
	public MkvBulkEntitlementQuery queryBulk(IMkvBulkEntitlementRequest request,
			IMkvBulkEntitlementResourceStreamFactory factory,
			String resourceFilter, IMkvBulkEntitlementRequestListener listener) {
		if (request.getFeatures().size() == 0)
			throw new IllegalArgumentException(
					"No feature specified for bulkQuery");

		if (factory == null)
			throw new IllegalArgumentException("Null factory for bulkQuery");

		if (listener == null)
			throw new IllegalArgumentException("Null listener for bulkQuery");

		MkvBulkEntitlementQuery query = new MkvBulkEntitlementQuery(request,
				factory, resourceFilter, listener);
		logger.log(100, LOG_PREFIX
				+ "BulkQuery " + query);
		queueOrRunBulkQuery(query);

		return query;
	}

	/**
	 * A later registration for the same namespace replaces the earlier factory.
	 */
	@Override
	public void registerResourceStreamFactory(String entitlementNamespace,
			IMkvBulkEntitlementResourceStreamFactory factory) {

		if (factory == null)
			throw new IllegalArgumentException(
					"Null factory for startBulkQueryService");

		logger
				.log(100, LOG_PREFIX
						+ "Registering BulkQueryService on Namespace {"
						+ entitlementNamespace + "}");

		streamFactories.put(entitlementNamespace, factory);
	}

	/**
	 * Does no validation; the report is queued or run just like a bulk query.
	 */
	@Override
	public MkvByFeatureReportQuery queryByFeatureReport(
			String entitlementNamespace, String userName, String feature,
			MkvByFeatureReportQoS qos,
			IMkvByFeatureEntitlementReportListener listener) {

		MkvByFeatureReportQuery report = new MkvByFeatureReportQuery(
				entitlementNamespace, userName, feature, qos, listener);

		logger.log(100, LOG_PREFIX
				+ "ByFeatureReport " + report);

		queueOrRunReport(report);

		return report;
	}

	/**
	 * startEngine must create the executors and timer before the adapter starts, because adapter
	 * callbacks such as notifyDownloadCompleted submit work to them.
	 */
	@Override
	public void setParameter(String entSource, int queryTimeout) {
		if (this.started)
			return;

		this.started = true;

		poolSize = readIntProperty(POOL_SIZE_PROPERTY, DEFAULT_POOL_SIZE);

		if (poolSize == AUTO_POOL_SIZE)
			poolSize = Runtime.getRuntime().availableProcessors();

		// The load factors are read as doubles, so a value such as "1.5" is accepted.
		highLoadFactor = readDoubleProperty(HIGH_LOAD_FACTOR_PROPERTY,
				DEFAULT_HIGH_LOAD_FACTOR);

		lowLoadFactor = readDoubleProperty(LOW_LOAD_FACTOR_PROPERTY,
				DEFAULT_LOW_LOAD_FACTOR);

		startEngine(entSource, queryTimeout, poolSize, new double[] {
				highLoadFactor, lowLoadFactor });

		mkv.getPlatform().addPlatformListener(new PlatformListener());
		dataAdapter = MkvESDataAdapterProvider.getInstance()
				.getESDataAdapter();

		// Only creates an adapter when the provider has none; otherwise the provider's instance is
		// reused.
		if (null == dataAdapter) {
			dataAdapter = new EntitlementServerAdapter(mkv, logger, this);
			MkvESDataAdapterProvider.getInstance().setESDataAdapter(
					dataAdapter);
		}
		dataAdapter.start(this);

	}

	public EntitlementCache getEntitlementStore() {
		return entitlementStore;
	}

	ThreadPoolExecutor getQueryExecutor() {
		return queryExecutor;
	}

	public IMkvBulkEntitlementResourceStreamFactory getResourceStreamFactory(
			String entitlementNamespace) {
		return streamFactories.get(entitlementNamespace);
	}

	public String getEntSource() {
		return entSource;
	}

	public int getQueryTimeout() {
		return queryTimeout;
	}

	/**
	 * A missing, empty or zero value gives defValue; non-numeric text throws NumberFormatException
	 * from Integer.parseInt. For example, "0" gives defValue and "8" gives 8.
	 */
	int readIntProperty(String propertyName, int defValue) {
		final String propStr = mkv.getProperties().getProperty(propertyName);
		int prop = defValue;

		if (propStr != null && !propStr.equals(""))
			prop = Integer.parseInt(propStr);

		if (prop == 0)
			prop = defValue;

		return prop;
	}

	/**
	 * Uses the same rules with Double.parseDouble, so "1.5" gives 1.5 and "0.0" falls back to
	 * defValue.
	 */
	double readDoubleProperty(String propertyName, double defValue) {
		final String propStr = mkv.getProperties().getProperty(propertyName);

		double prop = defValue;
		if (propStr != null && !propStr.equals(""))
			prop = Double.parseDouble(propStr);

		if (prop == 0)
			prop = defValue;

		return prop;
	}

	public void setStatus(MkvESLibStatus newStatus) {
		setStatus(newStatus, false);
	}

	/**
	 * Acts only on a real change or when forced. The status and flags are set under the
	 * pendingBulkQueries monitor; listeners are called outside it, and each listener's exception
	 * is logged so the others still run.
	 */
	public void setStatus(MkvESLibStatus newStatus, boolean force) {
		if (force || newStatus != esLibStatus) {
			logger.log(100, LOG_PREFIX
					+ "ESLib Status change OldStatus {"
					+ esLibStatus.toString() + "} NewStatus {"
					+ newStatus.toString() + "}");

			synchronized (pendingBulkQueries) {
				esLibStatus = newStatus;
				if (esLibStatus == MkvESLibStatus.READY) {
					ready = true;
					// Sends every cached namespace's current state to every namespace listener
					// while the monitor is still held.
					notifyAllNamespacesActive();

				} else if (esLibStatus == MkvESLibStatus.DOWNLOADING)
					downloading = true;

			}

			// Leaving READY after having reached it marks every namespace with an external source
			// inactive and notifies listeners of the change.
			if (ready && esLibStatus != MkvESLibStatus.READY)
				reactivateExternalNamespaces();

			for (IMkvESLibStatusListener listener : statusListenersSnapshot) {
				try {
					listener.onStatusChange(newStatus);
				} catch (Throwable t) {
					logger
							.logWithThrowable(
									100,
									LOG_PREFIX
											+ "Exception in user-level implementation of IMkvESLibStatusListener::onStatusChange:",
									t);
				}
			}
			if (ready) {
				synchronized (pendingBulkQueries) {
					for (MkvBulkEntitlementQuery query : pendingBulkQueries) {
						// Submitted straight to the executor, since ready is already true.
						runBulkQuery(query);
					}

					// Cleared after the loop, because removing inside the for-each would throw
					// ConcurrentModificationException.
					pendingBulkQueries.clear();

					for (MkvByFeatureReportQuery query : pendingReports) {
						// queueOrRunReport re-enters this monitor, which Java allows, and runs the
						// report because ready is set.
						queueOrRunReport(query);
					}

					pendingReports.clear();

				}
			}
		}

	}

	private final static BigInteger LICENSE_KEY = new BigInteger(
			"-2b17e3a0de63d7faedd0257ae319b6450876e8ad445d1d97", 16);

	public static boolean isLicensed() {
		return Arrays.equals(MkvConstants.d, LICENSE_KEY.toByteArray());
	}

	public void setServiceDictionarySupport(boolean supportsServiceDictionary) {
		this.supportsServiceDictionary = supportsServiceDictionary;
	}

	/**
	 * Returns true when service dictionary support has been set, and otherwise falls back to
	 * isLicensed.
	 */
	@Override
	public boolean isRunning() {
		return this.supportsServiceDictionary || isLicensed();
	}

	/**
	 * Creates the namespace entry if it is unknown, then resets the query cache for entSource and
	 * tells that namespace's listeners through putNamespace, all before the unpublish check.
	 */
	public void onNamespaceStatusChanged(String namespace, boolean active,
			boolean unpublish) {
		final MkvNamespace namespaceObj = entitlementStore
				.getOrCreateNamespace(namespace);
		final String extSource = namespaceObj.getExtSource();
		// A namespace counts as external when its external source is non-empty.
		final boolean isExternal = (extSource != null && !extSource.equals(""));

		resetQueryCache(entSource, namespace);

		// an unpublish of a namespace that is not external is not notified
		// to the listeners
		if (unpublish && !isExternal)
			return;

		// if namespace status has changed and we are ready then notify
		// listeners
		if (namespaceObj.updateActive(active) && ready) {
			for (IMkvESNamespaceAvailabilityListener listener : namespaceListenersSnapshot) {
				notifyNamespaceListener(namespaceObj, listener);
			}
		}
	}

	/**
	 * Chooses onNamespaceActive or onNamespaceInactive from the namespace's current flag, not from
	 * the event that triggered the call; listener exceptions are logged and swallowed.
	 */
	private void notifyNamespaceListener(final MkvNamespace namespaceObj,
			IMkvESNamespaceAvailabilityListener listener) {
		if (ready) {
			try {

				logger.log(100, LOG_PREFIX
						+ "ESLib Namespace Status change Namespace {"
						+ namespaceObj.getName() + "} NewStatus {"
						+ namespaceObj.isActive() + "} on Listener {" + listener
						+ "}");

				if (namespaceObj.isActive()) {
					listener.onNamespaceActive(namespaceObj);
				} else {
					listener.onNamespaceInactive(namespaceObj);
				}
			} catch (Throwable t) {
				logger
						.logWithThrowable(
								100,
								LOG_PREFIX
										+ "Exception in user-level implementation of IMkvESNamespaceAvailabilityListener::onNamespaceActive/onNamespaceInactive:",
								t);
			}
		}
	}

	private void notifyAllNamespacesActive() {
		if (ready) {
			Collection<MkvNamespace> namespaces = this.entitlementStore
					.getNamespaces();

			for (MkvNamespace namespace : namespaces) {
				for (IMkvESNamespaceAvailabilityListener listener : namespaceListenersSnapshot) {
					notifyNamespaceListener(namespace, listener);
				}
			}
		}
	}

	private void notifyNamespacesOf(IMkvESNamespaceAvailabilityListener listener) {
		if (ready) {
			Collection<MkvNamespace> namespaces = this.entitlementStore
					.getNamespaces();

			for (MkvNamespace namespace : namespaces) {
				notifyNamespaceListener(namespace, listener);
			}
		}
	}

	/**
	 * Marks each namespace with a non-empty external source inactive through
	 * onNamespaceStatusChanged, which also resets the query cache for each one.
	 */
	private void reactivateExternalNamespaces() {
		Collection<MkvNamespace> namespaces = this.entitlementStore
				.getNamespaces();

		for (MkvNamespace namespace : namespaces) {
			final String extSource = namespace.getExtSource();
			final boolean isExternal = (extSource != null && !extSource
					.equals(""));

			if (isExternal) {
				onNamespaceStatusChanged(namespace.getName(), false, false);
			}
		}
	}

	/**
	 * Marks the namespace inactive, creating it if it is unknown; listeners are told only when
	 * updateActive reports a change and the manager is ready.
	 */
	public void refreshNamespace(String namespace) {
		final MkvNamespace namespaceObj = entitlementStore
				.getOrCreateNamespace(namespace);

		if (namespaceObj.updateActive(false) && ready) {
			for (IMkvESNamespaceAvailabilityListener listener : namespaceListenersSnapshot) {
				notifyNamespaceListener(namespaceObj, listener);
			}
		}
	}

	/**
	 * Stores nothing: when ready, it only tells namespace listeners that this namespace's cached
	 * results are invalid. Exceptions from these listeners are not caught here.
	 */
	@Override
	public void putNamespace(MkvNamespace namespaceObj) {
		if (ready) {
			for (IMkvESNamespaceAvailabilityListener listener : namespaceListenersSnapshot) {
				listener.onNamespaceCacheInvalidated(namespaceObj);
			}
		}
	}

	/**
	 * Resets the platform query cache of the source (it is kept whole, not per namespace) and
	 * tells the listeners of the named namespace or, with none named, of every namespace without
	 * an external source.
	 */
	void resetQueryCache(String source, String namespace) {
		mkv.getEntitlementManager().resetQueryCache(source);
		for (MkvNamespace ns : getAllNamespaces()) {
			String extSource = ns.getExtSource();
			// For example, namespace "A" selects only the entry named "A", while null selects
			// every entry whose external source is null or empty.
			if (namespace == null ? extSource == null || extSource.equals("") : namespace.equals(ns.getName())) {
				putNamespace(ns);
			}
		}
	}

	void startEngine(String entSource, int queryTimeout, int poolSize) {
		// Uses the same load factors as the defaults: 2.0 high and 1.0 low.
		startEngine(entSource, queryTimeout, poolSize, new double[] { 2.0, 1.0 });
	}

	void startEngine(String entSource, int queryTimeout, int poolSize,
			double[] loadFactors) {

		logger
				.log(
						100,
						LOG_PREFIX
								+ "Starting ESLib on EntSource {"
								+ entSource
								+ "} with QueryTimeout {" + queryTimeout + "}");
		this.entSource = (entSource != null && !"".equals(entSource)) ? entSource
				: null;
		this.queryTimeout = queryTimeout;
		this.poolSize = poolSize;
		this.highLoadFactor = loadFactors[0];
		this.lowLoadFactor = loadFactors[1];
		this.singleThreadExecutor = Executors.newSingleThreadExecutor();
		this.queryExecutor = (ThreadPoolExecutor) Executors
				.newFixedThreadPool(poolSize);
		this.timer = new Timer();
		// First run after 500 ms, then every 500 ms.
		this.timer.schedule(new TimerTask() {

			@Override
			public void run() {
				checkTimeouts();
			}
		}, 500, 500);

	}

	void setTaskDecorator(TaskDecorator taskProxy) {
		this.taskDecorator = taskProxy;
	}

	/**
	 * Does nothing without a platform; otherwise dataAdapter must already have been set by
	 * setParameter.
	 */
	void subscribeAllData() {
		if (mkv != null) {
			dataAdapter.subscribeAll();
		}
	}

	/**
	 * Returns false when the query was queued. The ready check is made under the same monitor that
	 * setStatus drains under, so a query is either queued before the drain or sees ready and runs;
	 * the submit itself happens outside the lock.
	 */
	boolean queueOrRunBulkQuery(MkvBulkEntitlementQuery query) {
		synchronized (pendingBulkQueries) {
			if (!ready) {
				pendingBulkQueries.add(query);
				return false;
			}
		}
		runBulkQuery(query);
		return true;
	}

	void runBulkQuery(MkvBulkEntitlementQuery query) {
		singleThreadExecutor.submit(new BulkQueryTask(this, query));
	}

	boolean queueOrRunReport(MkvByFeatureReportQuery query) {
		synchronized (pendingBulkQueries) {
			if (!ready) {
				pendingReports.add(query);
				return false;
			}
		}
		runReport(query);
		return true;
	}

	void runReport(MkvByFeatureReportQuery query) {
		singleThreadExecutor.submit(new ByFeatureReportTask(this, query));
	}

	/**
	 * Queries added here are revisited by the next timer tick, within about 500 ms.
	 */
	void trackBulkQuery(MkvBulkEntitlementQuery query) {
		synchronized (timeoutWatchQueries) {
			timeoutWatchQueries.add(query);
		}
	}

	/**
	 * The task is built on the caller's thread; the decorator may return a different task, which
	 * is the one submitted.
	 */
	void submitResourceTask(MkvBulkEntitlementQuery query, String resource) {
		BulkResourceEvalTask task = new BulkResourceEvalTask(this, query,
				resource);
		if (taskDecorator != null) {
			task = taskDecorator.decorate(task);
		}

		getQueryExecutor().submit(task);
	}

	void submitReportTask(MkvByFeatureReportQuery query) {
		ByFeatureReportTask2 task = new ByFeatureReportTask2(this, query);
		if (taskDecorator != null) {
			task = taskDecorator.decorate(task);
		}
		getQueryExecutor().submit(task);
	}

	/**
	 * incrementActive and decrementActive share this object's monitor with awaitWriteLock, so the
	 * zero check and the wait cannot miss each other.
	 */
	synchronized void incrementActive() {
		activeCount++;
	}

	synchronized void decrementActive() {
		activeCount--;
		// Wakes awaitWriteLock waiters once the last active query or update finishes.
		if (activeCount == 0) {
			notifyAll();
		}
	}

	/**
	 * Queries and updates share one counter, so a waiting writer waits for both.
	 */
	synchronized void beginQuery() {
		incrementActive();
	}

	synchronized void beginUpdate() {
		incrementActive();
	}

	/**
	 * For example, 12 resources, queryTime 40 and evalTime 30 add 1 to completedCount and those
	 * amounts to the three totals.
	 */
	synchronized void completeQuery(int numResources, long queryTime,
			long evalTime) {
		decrementActive();
		completedCount++;
		totalResources += numResources;
		totalQueryTime += queryTime;
		totalEvalTime += evalTime;
	}

	/**
	 * Only releases the active slot; no report statistics are kept.
	 */
	synchronized void completeReport(int numUsers, long queryTime) {
		decrementActive();
	}

	/**
	 * Waits only while READY with work active, so before READY cache writes proceed at once; an
	 * interrupt is logged and the method returns.
	 */
	synchronized void awaitWriteLock() {
		final boolean lockRequired = esLibStatus == MkvESLibStatus.READY
				&& activeCount != 0;

		if (!lockRequired)
			return;
		try {
			wait();
		} catch (InterruptedException e) {
			logger.logWithThrowable(100, LOG_PREFIX
					+ "Error while waiting for Cache Write Lock:", e);
		}

	}

	/**
	 * For example, with poolSize 4, high 2.0 and low 1.0: more than 8 pending pauses the stream, 4
	 * or fewer resumes it, and 5 to 8 leaves it as it is, so the stream does not flip on every
	 * task.
	 */
	void applyBackPressure(MkvBulkEntitlementQuery query) {
		boolean doPause = false;
		boolean doResume = false;

		final int pending = query.pendingCount.get();

		if (pending > (this.highLoadFactor * this.poolSize)) {
			doPause = true;
		} else if (pending <= (this.lowLoadFactor * this.poolSize)) {
			doResume = true;
		}

		if (doPause)
			query.pauseStream(this);
		else if (doResume)
			query.resumeStream(this);
	}

	/**
	 * For example, queryTimeout 5 expires a query once more than 5000 ms have passed since its
	 * startTime.
	 */
	boolean isQueryExpired(long now, MkvBulkEntitlementQuery query) {
		return (now - query.startTime) > (this.queryTimeout * 1000);
	}

	boolean isReportExpired(long now, MkvByFeatureReportQuery query) {
		return (now - query.createdTime) > (this.queryTimeout * 1000);
	}

	/**
	 * Works in three phases: expired entries are taken from the pending queues, the watch list is
	 * split into expired and resubmitted queries, and listeners are called last, outside both
	 * locks, so a slow listener holds no lock.
	 */
	void checkTimeouts() {
		long now = System.currentTimeMillis();
		final ArrayList<MkvBulkEntitlementQuery> expiredQueries = new ArrayList<MkvBulkEntitlementQuery>();
		final ArrayList<MkvByFeatureReportQuery> expiredReports = new ArrayList<MkvByFeatureReportQuery>();

		synchronized (pendingBulkQueries) {
			// Pending queues are checked only before READY; after that, setStatus has drained
			// them.
			if (!ready) {
				Iterator<MkvBulkEntitlementQuery> queryIterator = pendingBulkQueries
						.iterator();
				while (queryIterator.hasNext()) {
					final MkvBulkEntitlementQuery query = queryIterator.next();

					// The scan stops at the first unexpired entry, relying on arrival order
					// matching start-time order.
					if (isQueryExpired(now, query)) {
						expiredQueries.add(query);
						queryIterator.remove();
					} else
						break;

				}

				Iterator<MkvByFeatureReportQuery> reportIterator = pendingReports
						.iterator();
				while (reportIterator.hasNext()) {
					final MkvByFeatureReportQuery query = reportIterator.next();
					if (isReportExpired(now, query)) {
						expiredReports.add(query);
						reportIterator.remove();
					} else
						break;
				}
			}
		}

		synchronized (timeoutWatchQueries) {
			Iterator<MkvBulkEntitlementQuery> iterator = timeoutWatchQueries
					.iterator();
			while (iterator.hasNext()) {
				MkvBulkEntitlementQuery query = iterator.next();
				if (isQueryExpired(now, query)) {
					expiredQueries.add(query);
				} else {
					// Unexpired tracked queries are submitted again to the single-thread executor.
					runBulkQuery(query);
				}
			}

			// Every entry was either collected as expired or resubmitted, so the list is emptied.
			timeoutWatchQueries.clear();
		}

		for (final MkvBulkEntitlementQuery query : expiredQueries) {
			try {

				logger.log(100, LOG_PREFIX
						+ "BulkQuery Timeout. " + query);

				// Each listener failure is logged so the remaining timeouts are still delivered.
				query.listener.onQueryTimeout(query.request);

			} catch (Throwable t) {
				logger
						.logWithThrowable(
								100,
								LOG_PREFIX
										+ "Exception in user-level implementation of IMkvBulkEntitlementRequestListener::onQueryTimeout:",
								t);
			}
		}

		for (final MkvByFeatureReportQuery report : expiredReports) {
			try {

				logger.log(100, LOG_PREFIX
						+ "ByFeatureReport Timeout. " + report);

				report.listener.onReportTimeout(report.namespaceCache);

			} catch (Throwable t) {
				logger
						.logWithThrowable(
								100,
								LOG_PREFIX
										+ "Exception in user-level implementation of IMkvBulkEntitlementRequestListener::onQueryTimeout:",
								t);
			}
		}
	}

	/**
	 * Cancels the timer and shuts down both executors, letting tasks already submitted finish; the
	 * provider's shared adapter is cleared when it is an EntitlementServerAdapter, so a later
	 * setParameter builds a new one.
	 */
	@Override
	public void stopService() {
		timer.cancel();
		singleThreadExecutor.shutdown();
		queryExecutor.shutdown();

		if (dataAdapter instanceof EntitlementServerAdapter) {
			MkvESDataAdapterProvider.getInstance().setESDataAdapter(null);
		}
	}

	/**
	 * Looks only at the engine cache's active namespaces; unknown names give null.
	 */
	@Override
	public String getExternalSource(String namespace) {
		MkvNamespace namespaceDescr = entitlementEngine.cache.activeNamespaces
				.get(namespace);
		if (namespaceDescr != null)
			return namespaceDescr.getExtSource();
		else
			return null;
	}

	/**
	 * Unknown namespaces count as registered; known ones report their enabled flag.
	 */
	@Override
	public boolean isNamespaceRegistered(String namespace) {
		MkvNamespace namespaceDescr = entitlementEngine.cache.activeNamespaces
				.get(namespace);
		if (namespaceDescr != null)
			return namespaceDescr.isEnabled();
		else
			return true;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void setStatsTable(MkvCustomStatsTable table) {
		statsTable = table;
	}

	/**
	 * Begins a cache swap on the store before reporting the connection; CONNECTED and OFFLINE are
	 * used before the first READY, and RECONNECTED and DISCONNECTED after it.
	 */
	@Override
	public void notifyServiceAvailable(boolean isAvailable) {
		if (isAvailable) {
			entitlementStore.beginSwap();
			if (!this.ready)
				setStatus(MkvESLibStatus.CONNECTED);
			else
				setStatus(MkvESLibStatus.RECONNECTED);

		} else {
			if (!this.ready)
				setStatus(MkvESLibStatus.OFFLINE);
			else
				setStatus(MkvESLibStatus.DISCONNECTED);
		}

	}

	/**
	 * Before READY, a download means DOWNLOADING; afterwards it becomes RESYNC only from
	 * RECONNECTED, and any other status is left unchanged.
	 */
	@Override
	public void notifyDownloadStarted() {
		if (!this.ready)
			setStatus(MkvESLibStatus.DOWNLOADING);
		else if (this.esLibStatus == MkvESLibStatus.RECONNECTED)
			setStatus(MkvESLibStatus.RESYNC);
	}

	/**
	 * Cache change ops share the single-thread executor with query starts, so they run in
	 * submission order with them.
	 */
	public void submitTask(MkvEntitlementCacheChangeOp op) {
		singleThreadExecutor.submit(op);
	}

	/**
	 * The swap runs on the single-thread executor after any tasks already queued there; it is
	 * skipped once READY.
	 */
	@Override
	public void notifyDownloadCompleted() {
		if (esLibStatus != MkvESLibStatus.READY) {
			singleThreadExecutor
					.submit(new MkvEntitlementCacheChangeOp.SwapCacheOp(this));
		}
	}

	/**
	 * Namespace and rule edits are passed straight to the cache.
	 */
	@Override
	public void addNamespace(MkvNamespace namespace) {
		entitlementStore.addNamespace(namespace);
	}

	@Override
	public void removeNamespace(String namespace) {
		entitlementStore.removeNamespace(namespace);
	}

	@Override
	public void addUserRule(String namespace, String userName, String resource,
			String feature, int permission, String ruleId) {
		entitlementStore.addUserRule(namespace, userName, resource, feature,
				permission, ruleId);
	}

	@Override
	public void addUserRule(String namespace, String userName,
			String resource, String feature, int permission, String ruleId,
			String[] profileExceptions) {
		entitlementStore.addUserRule(namespace, userName, resource, feature,
				permission, ruleId, profileExceptions);
	}

	@Override
	public void addUserRule(String namespace, String userName,
			String resource, String feature, int permission, String ruleId,
			Set<String> profileExceptions) {
		entitlementStore.addUserRule(namespace, userName, resource, feature,
				permission, ruleId, profileExceptions);

	}

	@Override
	public void addGroupRule(String namespace, String groupName, String resource,
			String feature, int permission, String ruleId) {
		entitlementStore.addGroupRule(namespace, groupName, resource, feature,
				permission, ruleId);
	}

	@Override
	public void addGroupRule(String namespace, String groupName,
			String resource, String feature, int permission, String ruleId,
			String[] profileExceptions) {
		entitlementStore.addGroupRule(namespace, groupName, resource, feature,
				permission, ruleId, profileExceptions);
	}

	@Override
	public void addGroupRule(String namespace, String groupName,
			String resource, String feature, int permission, String ruleId,
			Set<String> profileExceptions) {
		entitlementStore.addGroupRule(namespace, groupName, resource, feature,
				permission, ruleId, profileExceptions);

	}

	@Override
	public void addProfileRule(String namespace, String profileName, String resource,
			String feature, int permission, String ruleId) {
		entitlementStore.addProfileRule(namespace, profileName, resource, feature,
				permission, ruleId);
	}

	@Override
	public void removeUserRule(String namespace, String userName, String resource,
			String feature) {
		entitlementStore.removeUserRule(namespace, userName, resource, feature);
	}

	@Override
	public void removeGroupRule(String namespace, String groupName, String resource,
			String feature) {
		entitlementStore.removeGroupRule(namespace, groupName, resource, feature);
	}

	@Override
	public void removeProfileRule(String namespace, String profileName, String resource,
			String feature) {
		entitlementStore.removeProfileRule(namespace, profileName, resource, feature);
	}

	/**
	 * Id-based user, group and profile edits, here and below, go to the name index rather than the
	 * cache.
	 */
	@Override
	public void addUser(String name, int id, int type) {
		entitlementUpdater.addUser(name, id, type);
	}

	@Override
	public void addGroup(String name, int id) {
		entitlementUpdater.addGroup(name, id);
	}

	@Override
	public void addProfile(String name, int id) {
		entitlementUpdater.addProfile(name, id);
	}

	@Override
	public void addUserGroup(int userId, int groupId) {
		entitlementUpdater.linkUserGroup(userId, groupId);
	}

	@Override
	public void addUserProfile(int userId, int profileId) {
		entitlementUpdater.linkUserProfile(userId, profileId);
	}

	@Override
	public void addGroupProfile(int groupId, int profileId) {
		entitlementUpdater.linkGroupProfile(groupId, profileId);
	}

	@Override
	public void removeUser(int id) {
		entitlementUpdater.removeUser(id);
	}

	@Override
	public void removeGroup(int id) {
		entitlementUpdater.removeGroup(id);
	}

	@Override
	public void removeProfile(int id) {
		entitlementUpdater.removeProfile(id);
	}

	@Override
	public void removeUserGroup(int userId, int groupId) {
		entitlementUpdater.unlinkUserGroup(userId, groupId);
	}

	@Override
	public void removeUserProfile(int userId, int profileId) {
		entitlementUpdater.unlinkUserProfile(userId, profileId);
	}

	@Override
	public void removeGroupProfile(int groupId, int profileId) {
		entitlementUpdater.unlinkGroupProfile(groupId, profileId);
	}

	/**
	 * Clears the name index and the cache's associations before a full download, so the download
	 * rebuilds them.
	 */
	@Override
	public void platformDataDownloadBegin() {
		entitlementUpdater.clearAll();
		entitlementStore.clearAssociations();
	}

	/**
	 * Pending index edits are flushed before the cache's maps are swapped silently.
	 */
	@Override
	public void platformDataDownloadEnd() {
		entitlementUpdater.flushPending();
		entitlementStore.swapMapsSilently();
	}

	/**
	 * Name-based membership edits, here and in the next five methods, go directly to the cache,
	 * not through the name index.
	 */
	@Override
	public void addAllow(String userName, String groupName) {
		entitlementStore.addUserToGroup(userName, groupName);

	}

	@Override
	public void addDeny(String userName, String profileName) {
		entitlementStore.addUserToProfile(userName, profileName);

	}

	@Override
	public void addProfile2(String groupName, String profileName) {
		entitlementStore.addGroupToProfile(groupName, profileName);
	}

	@Override
	public void removeAllow(String userName, String groupName) {
		entitlementStore.removeUserFromGroup(userName, groupName);

	}

	@Override
	public void removeDeny(String userName, String profileName) {
		entitlementStore.removeUserFromProfile(userName, profileName);

	}

	@Override
	public void removeProfile2(String groupName, String profileName) {
		entitlementStore.removeGroupFromProfile(groupName, profileName);
	}

	@Override
	public MkvNamespace getNamespace(String namespace) {
		return entitlementStore.getNamespace(namespace);
	}

	/**
	 * Creates the namespace when it is absent, whereas getNamespace only looks it up.
	 */
	@Override
	public MkvNamespace getOrCreateNamespace(String namespace) {
		return entitlementStore.getOrCreateNamespace(namespace);
	}

	@Override
	public Collection<MkvNamespace> getAllNamespaces() {
		return entitlementStore.getNamespaces();
	}
}
