package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvEntitlementPermission;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.events.MkvEntitlementRequestEvalListener;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.utils.BitMaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements DataPublisher so publish calls pass through the entitlement check: publish and
 * publishTo register and evaluate, publishAndWait narrows or drops a listener's entry, setUserData
 * forgets a listener everywhere, and stop empties the subscription maps.
 */
public class DataEntitlement implements DataPublisher
{
	/**
	 * Platform handle used for the publish, subscribe, entitlement and connection managers and for
	 * logging; level 40 carries the detailed tracing and level 1 the status and request messages.
	 */
	private final Mkv mkv;
	
	/**
	 * Owns the status, the policy record subscription and the status listeners; start() registers
	 * it as a publish and platform listener.
	 */
	private final PolicyTracker statusTracker = new PolicyTracker();
	
	/**
	 * Its maps and counters are read and written only under this object's monitor, either taken by
	 * its own methods or already held by their callers.
	 */
	private final EntitledSourceTracker sourceTracker = new EntitledSourceTracker();

	//==========================================================================
	// Static internal constants
	//--------------------------------------------------------------------------
	// Errors
	//--------------------------------------------------------------------------
	public static final byte ERROR_CODE = (byte)22;
	
	/**
	 * User name to the object names that user subscribed while no entitled source was known for
	 * the object's source; only publishTo adds to it, and refreshSourceSubscriptions and
	 * refreshAll drain it.
	 */
	private final HashMap<String, HashSet<String>> userObjects =
    	new HashMap<String, HashSet<String>>();
	
	/**
	 * Object name to user name to listener to a pair of the subscribing component (null for
	 * publish) and that listener's accumulated mask, stored as a copy of the caller's array or as
	 * EMPTY_MASK when no mask was given.
	 */
	private final HashMap<String, HashMap<String, HashMap<Object, Pair<String, int[]>>>> objectUsers =
		new HashMap<String, HashMap<String, HashMap<Object, Pair<String, int[]>>>>();
	
	/**
	 * Reverse index from a listener to the object names it appears under in objectUsers, so
	 * setUserData can reach a listener's entries without scanning every object.
	 */
	private final HashMap<Object, HashSet<String>> listenerObjects =
		new HashMap<Object, HashSet<String>>();

	/**
	 * Requests from requestEntitlement that arrived before their source had an entitled source;
	 * guarded by its own monitor as well as this one, drained by refreshPendingRequests and
	 * flushPendingRequests.
	 */
	private ArrayList<PendingRequest> pendingRequests =
		new ArrayList<PendingRequest>();

	/**
	 * Shared sentinel stored when a subscription gave no mask; it is tested by identity so it is
	 * dispatched whatever BitMaskUtil.isEmpty reports for a zero-length array.
	 */
	private static final int[] EMPTY_MASK = new int[0];

	/**
	 * No listener is registered here; start() must be called before policy or publish events reach
	 * the trackers.
	 */
	DataEntitlement(Mkv mkv) {
		this.mkv = mkv;
	}

	//--------------------------------------------------------------------------
	private String getSourceName(String _name) {
		// Third dot-separated part of a name, or null with fewer than three parts: "A.B.C.D" gives
		// "C", "A.B" gives null; split drops trailing empty parts, so "A.B." also gives null.
		String[] tokens = _name.split("\\.");
		return tokens.length>=3? tokens[2] : null;
	}

	//--------------------------------------------------------------------------
	private String getTypeName(String _name) {
		// Second part, but only when the name has at least three parts: "A.B.C" gives "B" while
		// "A.B" gives null, the same precondition as getSourceName.
		String[] tokens = _name.split("\\.");
		return tokens.length>=3? tokens[1] : null;
	}

	//--------------------------------------------------------------------------
	private String getDetailName(String _name) {
		// Fourth part when present, an empty string for exactly three parts, null for fewer:
		// "A.B.C.D.E" gives "D", "A.B.C" gives "", "A.B" gives null.
		String[] tokens = _name.split("\\.");
		return tokens.length>3? tokens[3] : (tokens.length==3? "" : null);
	}

	//--------------------------------------------------------------------------
	// INTERNALS : added for Data Entitlement

	//--------------------------------------------------------------------------
	// Definitions for source name - action id
	//--------------------------------------------------------------------------
	private static final String CURRENCY = "EUR";
	/**
	 * With CURRENCY and ENTITLEMENT_TYPE this forms the policy record name
	 * EUR.CONFIGURATION.<name>.ENTITLEMENT looked up in onPublishIdle.
	 */
	private static final String CONFIGURATION_TYPE = "CONFIGURATION";
	private static final String ENTITLEMENT_TYPE = "ENTITLEMENT";
	private static final String ENTITLEMENT_CURRENCY = "EUR";
	/**
	 * Appears as both the second and fourth parts of each entitled source chain name, e.g.
	 * EUR.ES_C_ENTITLED_SOURCE.SRC1.ES_C_ENTITLED_SOURCE; onPublish accepts only names of that
	 * shape.
	 */
	private static final String ENTITLED_SOURCE_TYPE = "ES_C_ENTITLED_SOURCE";
	//--------------------------------------------------------------------------
	// Status action ids
	//--------------------------------------------------------------------------
	private static final int STATUS_UNDEF = 0;
	/**
	 * Status values double as indexes into STATUS_NAMES, so they must stay 0 to 5 in the same
	 * order as the names.
	 */
	private static final int STATUS_UNSUPPORTED = 1;
	private static final int STATUS_POLICY_WAIT = 2;
	private static final int STATUS_LOADING = 3;
	private static final int STATUS_OFF = 4;
	private static final int STATUS_ON = 5;
	//--------------------------------------------------------------------------
	// Status names
	//--------------------------------------------------------------------------
	private static final String[] STATUS_NAMES =
	{ "DATAENT_UNDEF", "DATAENT_UNSUPPORTED", "DATAENT_POLICYWAIT",
			"DATAENT_LOADING", "DATAENT_OFF", "DATAENT_ON" };
	//--------------------------------------------------------------------------
	// Base action ids
	//--------------------------------------------------------------------------
	private static final int ACTION_INSERT = 0;
	/**
	 * Passed to onSourceChanged; only ACTION_INSERT triggers a refresh of stored subscriptions,
	 * while every action runs the completion check.
	 */
	private static final int ACTION_UPDATE = 1;
	private static final int ACTION_REMOVE = 2;
	//--------------------------------------------------------------------------
	// Record status ids
	//--------------------------------------------------------------------------
	private static final int RECORD_REQUESTED = 101;
	/**
	 * A record is REQUESTED from subscribeRecord until its first full update, which moves it to
	 * UPDATED and lowers pendingRecordCount once.
	 */
	private static final int RECORD_UPDATED = 202;
	//--------------------------------------------------------------------------
	// Chain status ids
	//--------------------------------------------------------------------------
	private static final int CHAIN_SUBSCRIBED = 1001;
	/**
	 * loadChain sets SUBSCRIBED, code 5 in onSupply sets LOADED, and markChainLoaded sets RESET;
	 * RESET chains count as lost until loadChain subscribes them again.
	 */
	private static final int CHAIN_LOADED = 2002;
	private static final int CHAIN_RESET = 3003;

	//--------------------------------------------------------------------------
	// INNER CLASS DEFINITION
	//--------------------------------------------------------------------------
	// Entitled sources tracking collection, enabling quick accesses
	//--------------------------------------------------------------------------
	private class EntitledSourceTracker implements MkvChainListener,
			MkvRecordListener
	{
		//---------------------------------------------------------------------
		private HashMap<String, EntitledSourceEntry> entitledSources = new HashMap();
		
		//---------------------------------------------------------------------
		private HashMap<String, Integer> recordStates = new HashMap();
		/**
		 * Tracked record and chain names with their state codes; clearAll uses these keys to find
		 * what to unsubscribe.
		 */
		private HashMap<String, Integer> chainStates = new HashMap();
		
		//---------------------------------------------------------------------
		private int pendingRecordCount = 0;
		/**
		 * subscribedChainCount plus lostChainCount is compared with the number of policy sources
		 * in onSourceChanged, and pendingRecordCount counts records still REQUESTED; completion
		 * needs the sum to match and the pending count at zero.
		 */
		private int subscribedChainCount = 0;
		private int lostChainCount = 0;

		/**
		 * Produces one group per entitled source for the completion log, e.g. "{SRC1,6,svcA,svcB,}
		 * ", with services in HashSet order.
		 */
		@Override
		public String toString() {
			synchronized (DataEntitlement.this) {
				StringBuilder sb = new StringBuilder();
				Iterator<Map.Entry<String, EntitledSourceEntry>> it = entitledSources
						.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, EntitledSourceEntry> me = it.next();
					String name = me.getKey();
					EntitledSourceEntry e = me.getValue();
					sb.append("{").append(name).append(",").append(e.serviceMask)
							.append(",");
					Iterator<String> kt = e.services.iterator();
					while (kt.hasNext()) {
						sb.append(kt.next()).append(",");
					}
					sb.append("} ");
				}
				return sb.toString();
			}
		}

		//---------------------------------------------------------------------
		private class EntitledSourceEntry {
			// mask of the last service update
			int serviceMask;
			
			// services providing the entitled source
			HashSet<String> services;

			//-----------------------------------------------------------------
			EntitledSourceEntry(String serviceName, int serviceMask) {
				// Created with its first service; removeServiceSource drops the entry once its set
				// empties, so a stored entry holds at least one service.
				services = new HashSet<String>();
				services.add(serviceName);
				this.serviceMask = serviceMask;
			}
		}

		//---------------------------------------------------------------------
		class EntitledSource {
			private final int mask;
			private final String source;
			
			//-----------------------------------------------------------------
			EntitledSource(int serviceMask, String serviceSource) {
				// Snapshot handed to buildRequest: the mask selects which name parts go into the
				// service key, and source names the chosen service.
				mask= serviceMask;
				source = serviceSource;
			}
		}

		//---------------------------------------------------------------------
		private int removeServiceSource(String serviceSource,
				String entitledSource) {
			// updateEntitledSource reads the result: 1 becomes ACTION_UPDATE, while 0 and 2 both
			// become ACTION_REMOVE.
			EntitledSourceEntry entry = entitledSources.get(entitledSource);
			if (entry != null) {
				entry.services.remove(serviceSource);
				if (entry.services.size() == 0) {
					entitledSources.remove(entitledSource);
					// Entitled source removed
					return 2;
				}
				else {
					// Service still enabled for the entitled source
					return 1;
				}
			}
			else {
				// No service found for given source
				return 0;
			}
		}

		//---------------------------------------------------------------------
		private void removeChainRecords(String chainName) {
			// Expects the chain name and every tracked record name to have at least four parts.
			// Records whose third part equals the chain's service are dropped, their fourth part
			// used as the entitled source key; the iterator's remove keeps the scan valid.
			String[] chainTokens = chainName.split("\\.");
			String serviceSource = chainTokens[2];
			Iterator<Map.Entry<String, Integer>> it = recordStates.entrySet()
					.iterator();
			while (it.hasNext()) {
				String recordName = it.next().getKey();
				String[] recordTokens = recordName.split("\\.");
				if (serviceSource.equals(recordTokens[2])) {
					removeServiceSource(serviceSource, recordTokens[3]);
					it.remove();
				}
			}
		}

		//---------------------------------------------------------------------
		private String buildChainName(String src) {
			// applyPolicy builds one chain name per policy source with this, and getSourceName on
			// the result gives back src.
			StringBuilder sb = new StringBuilder();
			sb.append(CURRENCY).append(".");
			sb.append(ENTITLED_SOURCE_TYPE).append(".");
			sb.append(src).append(".");
			sb.append(ENTITLED_SOURCE_TYPE);
			return sb.toString();
		}

		//---------------------------------------------------------------------
		void loadChain(String chainName) {
			// First check if chain has to be subscribed
			synchronized (DataEntitlement.this.mkv.getPublishManager()) {
				// First check if chain has to be subscribed
				synchronized (DataEntitlement.this.mkv.getSubscribeManager()) {
					synchronized (DataEntitlement.this) {
						// Only a chain the publish manager already knows is subscribed; if it is
						// missing nothing happens now, and onPublish calls loadChain again when
						// the chain is published while its source is in the policy.
						MkvChain chain = DataEntitlement.this.mkv
								.getPublishManager().getMkvChain(chainName);
						if (chain != null && !chain.isSubscribed(this)) {
							// Reset chain state in order to start subscription
							// procedure again
							Integer chainStatus = chainStates.get(chainName);
							// A RESET chain had already moved from subscribed to lost; lowering
							// the lost count here and raising the subscribed count below keeps
							// their sum, e.g. 1 subscribed + 1 lost stays 2. Its records and their
							// service entries are dropped first.
							if (chainStatus != null
									&& chainStatus == CHAIN_RESET) {
								lostChainCount--;
								chainStates.remove(chainName);
								removeChainRecords(chainName);
								if (DataEntitlement.this.mkv.isLogEnabled(40)) {
									DataEntitlement.this.mkv.log
											.add(40,
													"PSH::DataEntitlement, entitled sources chain {"
															+ chainName
															+ "} reset");
								}
							}
							// Start again procedure
							try {
								// State and count change only after subscribeInternal returns; if
								// it throws, the chain keeps no state and the counters stay as
								// they were.
								chain.subscribeInternal(this, null, null, false);
								chainStates.put(chainName, new Integer(
										CHAIN_SUBSCRIBED));
								subscribedChainCount++;
							}
							catch (MkvException ex) {
							}
						}
					}
				}
			}
		}

		//---------------------------------------------------------------------
		void markChainLoaded(String chainName) {
			// Mark chain as lost
			synchronized (DataEntitlement.this) {
				// Moves a SUBSCRIBED or LOADED chain to RESET, e.g. 2 subscribed and 0 lost become
				// 1 and 1; a chain that is untracked or already RESET is left alone so no count
				// moves twice.
				Integer chainStatus = chainStates.get(chainName);
				if (chainStatus != null
						&& (chainStatus == CHAIN_SUBSCRIBED || chainStatus == CHAIN_LOADED)) {
					chainStates.put(chainName, new Integer(CHAIN_RESET));
					lostChainCount++;
					subscribedChainCount--;
				}
			}
		}

		//---------------------------------------------------------------------
		void clearAll() {
			// removes all subscribed entitled source object and status
			synchronized (DataEntitlement.this.mkv.getPublishManager()) {
				// Clean subscriptions and tracking for records
				synchronized (DataEntitlement.this.mkv.getSubscribeManager()) {
					synchronized (DataEntitlement.this) {
						if (DataEntitlement.this.mkv.isLogEnabled(40)) {
							DataEntitlement.this.mkv.log.add(40,
									"PSH::DataEntitlement, Entitled sources cleanup");
						}
						// Each record and chain is unsubscribed on its own and an exception on one
						// is ignored so the rest are still unsubscribed; the maps and counters are
						// reset after the loops.
						Iterator<String> it = recordStates.keySet().iterator();
						while (it.hasNext()) {
							try {
								MkvRecord record = DataEntitlement.this.mkv
										.getPublishManager().getMkvRecord(
												it.next());
								if (record != null) {
									record.unsubscribeInternal(this);
								}
							}
							catch (MkvException e) {
							}
						}
				recordStates.clear();
				pendingRecordCount = 0;
				// Clean chains tracking
				Iterator<String> kt = chainStates.keySet().iterator();
				while (kt.hasNext()) {
					try {
						MkvChain chain = DataEntitlement.this.mkv
								.getPublishManager().getMkvChain(kt.next());
						if (chain != null) {
							chain.unsubscribeInternal(this);
						}
					}
					catch (MkvException ex) {
					}
				}
				chainStates.clear();
				subscribedChainCount = 0;
				lostChainCount = 0;
				// Clean service source names
				entitledSources.clear();
					}
				}
			}
		}

		//---------------------------------------------------------------------
		int getSubscribedCount() {
			// Counters are read under the same monitor that guards their updates.
			synchronized (DataEntitlement.this) {
				return subscribedChainCount;
			}
		}

		//---------------------------------------------------------------------
		int getLostCount() {
			synchronized (DataEntitlement.this) {
				return lostChainCount;
			}
		}

		//---------------------------------------------------------------------
		EntitledSource getEntitledSource(String name) {
			synchronized (DataEntitlement.this) {
				EntitledSource r = null;
				// Returns null only when no entry exists. Otherwise it takes the first service the
				// entitlement manager reports as available; if none is, the last service iterated
				// is used, and with several services the choice follows HashSet order.
				EntitledSourceEntry e = entitledSources.get(name);
				if (e != null) {
					// Get first available service source
					String serviceSource = null;
					Iterator<String> it = e.services.iterator();
					while (it.hasNext()) {
						serviceSource = it.next();
						if (DataEntitlement.this.mkv.getEntitlementManager().isSourceAvailable(
								serviceSource, 0))
							break;
					}
					if (null != serviceSource) {
						r = new EntitledSource(e.serviceMask, serviceSource);
					}
				}
				return r;
			}
		}

		//---------------------------------------------------------------------
		boolean hasEntitledSource(String src) {
			synchronized (DataEntitlement.this) {
				// Presence test that isSourceEnabled uses once the status is ON.
				return null != entitledSources.get(src);
			}
		}

		//---------------------------------------------------------------------
		private void updateEntitledSource(String entSrc, int serviceMask,
				int enabled, String entService) {
			// enabled 0 removes the service, 1 adds it, and any other value changes nothing and
			// sends no status callback. The last argument tells onSourceChanged whether every
			// requested record has delivered its first full update.
			if (0 == enabled) {
				int removeAction = removeServiceSource(entService, entSrc);
				if (DataEntitlement.this.mkv.isLogEnabled(40)) {
					DataEntitlement.this.mkv.log.add(40,
							"PSH::DataEntitlement, Remove entitled source {"
									+ entSrc + "}, mask {" + serviceMask
									+ "}, entService {" + entService
									+ "}, action {" + removeAction + "}");
				}
				if (1 != removeAction) {
					DataEntitlement.this.statusTracker.onSourceChanged(
							ACTION_REMOVE, entService, pendingRecordCount == 0);
				}
				else {
					DataEntitlement.this.statusTracker.onSourceChanged(
							ACTION_UPDATE, entService, pendingRecordCount == 0);
				}
			}
			else if (enabled == 1) {
				// An update overwrites the stored mask, so the entry carries the mask of the
				// latest update from any of its services.
				EntitledSourceEntry e = entitledSources.get(entSrc);
				int action;
				if (e == null) {
					// Insert new entry
					action = ACTION_INSERT;
					e = new EntitledSourceEntry(entService, serviceMask);
					entitledSources.put(entSrc, e);
				}
				else {
					action = ACTION_UPDATE;
					// Update existing entry
					e.serviceMask = serviceMask;
					e.services.add(entService);
				}
				// Log entitled source
				if (DataEntitlement.this.mkv.isLogEnabled(40)) {
					DataEntitlement.this.mkv.log.add(40,
							"PSH::DataEntitlement, "
									+ (action == ACTION_INSERT ? "Insert"
											: "Update") + " entitled source {"
									+ entSrc + "}, mask {" + serviceMask
									+ "}, entService {" + entService + "}");
				}
				DataEntitlement.this.statusTracker.onSourceChanged(action,
						entService, pendingRecordCount == 0);
			}
		}

		//---------------------------------------------------------------------
		@Override
		public void onFullUpdate(MkvRecord record, MkvSupply supply,
				boolean isSnapshot) {
			String sourceName = null;
			
			// Extract entitlement data
			synchronized (DataEntitlement.this.mkv.getPublishManager()) {
				// First check if chain has to be subscribed
				synchronized (DataEntitlement.this.mkv.getSubscribeManager()) {
					synchronized (DataEntitlement.this) {
						// Download update
						MkvSupply image = record.getSupply();
						// An MkvException anywhere below is swallowed by the empty catch, leaving
						// sourceName null if it came before the first field read.
						try {
							// Field indexes
							int[] indexes = record.getMkvType()
									.getFieldIndexes(
											new String[] { "SourceName",
													"ServiceMask", "Enabled" });
							sourceName = image.getString(indexes[0]);
							int serviceMask = image.getInt(indexes[1]);
							int enabled = image.getInt(indexes[2]);
							
							// Update record status
							String recordName = record.getName();
							// Only the first full update of a REQUESTED record lowers
							// pendingRecordCount; later updates find UPDATED and leave it, so 3
							// pending records need 3 first updates before completion.
							Integer recStatus = recordStates.get(recordName);
							if (recStatus != null
									&& RECORD_REQUESTED == recStatus) {
								recordStates.put(recordName, new Integer(
										RECORD_UPDATED));
								pendingRecordCount--;
							}
							// Update data
							String entSrc = recordName.split("\\.")[2];
							// The third part of the record name is passed as the entService
							// argument, while the SourceName field becomes the entitled source
							// key.
							updateEntitledSource(sourceName, serviceMask,
									enabled, entSrc);
						}
						catch (MkvException e) {
						}
					}
				}
			}
			
			// Runs after this method's monitors are released; refreshPendingRequests takes them
			// again in the same order. With sourceName null, every queued request whose source now
			// has an entitled source is evaluated.
			statusTracker.refreshPendingRequests(sourceName);
		}

		//---------------------------------------------------------------------
		private void subscribeRecord(String recordName) {
			// Subscribe record
			try {
				// Already-subscribed records are skipped so the pending count is not raised twice.
				// The count and REQUESTED state are set before subscribeInternal, so an update
				// delivered during the call already finds them; a failure undoes both.
				MkvRecord rec = DataEntitlement.this.mkv.getPublishManager()
						.getMkvRecord(recordName);
				if (rec != null && !rec.isSubscribed(this)) {
					pendingRecordCount++;
					recordStates.put(recordName, new Integer(RECORD_REQUESTED));
					rec.subscribeInternal(null, this);
				}
			}
			catch (MkvException e) {
				Integer recStatus = recordStates.remove(recordName);
				if (recStatus != null && RECORD_REQUESTED == recStatus) {
					pendingRecordCount--;
				}
			}
		}

		//---------------------------------------------------------------------
		@Override
		public void onSupply(MkvChain chain, String record, int pos,
				MkvChainAction action) {
			// Build entitled sources hash map going through sources chain
			// First check if chain has to be subscribed
			synchronized (DataEntitlement.this.mkv.getPublishManager()) {
				// First check if chain has to be subscribed
				synchronized (DataEntitlement.this.mkv.getSubscribeManager()) {
					synchronized (DataEntitlement.this) {
						try {
							// Only action codes 0, 1, 2 and 5 are handled; others fall through to
							// default and are ignored.
							switch (action.intValue()) {
							case 0:
								// Code 0: a record still REQUESTED leaves the pending count so
								// completion can still be reached, then this tracker unsubscribes
								// from it.
								Integer recStatus = recordStates.get(record);
								if (recStatus != null && RECORD_REQUESTED == recStatus) {
									recordStates.remove(record);
									pendingRecordCount--;
								}
								DataEntitlement.this.mkv.getPublishManager()
										.getMkvRecord(record).unsubscribeInternal(this);
								break;
							case 1:
							case 2:
								subscribeRecord(record);
								break;
							case 5:
							{
								// Subscribe records for all chain items
								Object[] records = chain.toArray();
								// Code 5: every item the chain lists is subscribed, with
								// subscribeRecord skipping ones already subscribed, and the chain
								// is then marked LOADED.
								for (int i = 0; i < records.length; i++) {
									subscribeRecord((String) records[i]);
								}
								// Mark chain as fully loaded
								chainStates.put(chain.getName(), new Integer(
										CHAIN_LOADED));
								break;
							}
							default:
								break;
							}
						}
						catch (MkvException e) {
						}
					}
				}
			}
		}

		//---------------------------------------------------------------------
		@Override
		public void onPartialUpdate(MkvRecord record, MkvSupply supply,
				boolean isSnapshot) {
		}
	}

	@Override
	public void start() {
		// From here the status tracker receives publish and platform events; the policy record is
		// first looked up when onPublishIdle sees the CS connection's remote component.
		mkv.getPublishManager().addPublishListener(statusTracker);
		mkv.getPlatform().addPlatformListener(statusTracker);
	}

	//--------------------------------------------------------------------------
	// Status listener
	//--------------------------------------------------------------------------
	interface StatusListener {
		/**
		 * isActive follows isActiveStatus: true for UNDEF, POLICY_WAIT and LOADING.
		 */
		void onStatusChanged(boolean isActive);
	}


	//--------------------------------------------------------------------------
	boolean registerStatusListener(StatusListener lner) {
		// The return value is the current active flag, so a new listener learns the state without
		// waiting for a change.
		return statusTracker.addStatusListener(lner);
	}


	//--------------------------------------------------------------------------
	private static boolean isActiveStatus(int status) {
		// Listeners hear only flips of this flag: POLICY_WAIT to LOADING notifies nobody, LOADING
		// to ON notifies with false.
		return
			STATUS_UNDEF==status
			|| STATUS_POLICY_WAIT==status
			|| STATUS_LOADING==status;
	}

	
	//--------------------------------------------------------------------------
	// INNER CLASS DEFINITION
	//--------------------------------------------------------------------------
	private class PolicyTracker implements MkvPlatformListener, MkvPublishListener, MkvRecordListener
	{
		//----------------------------------------------------------------------
		// Policy state
		//----------------------------------------------------------------------
		private HashSet<String> entitlementSources = new HashSet<String>();
		/**
		 * lastPolicy and lastServiceString hold the last applied policy; initialized forces the
		 * first policy update to be applied even when it equals these defaults.
		 */
		private int lastPolicy = 0;
		private String lastServiceString = "";
		private boolean initialized = false;
		/**
		 * Status saved by onMain on UNREGISTER and consumed by the next policy full update.
		 */
		private int pendingUnregStatus = STATUS_UNDEF;

		private int status = STATUS_UNDEF;

		/**
		 * Notified from setStatus each time the active flag changes.
		 */
		private HashSet<StatusListener> statusListeners = new HashSet<StatusListener>();

		//----------------------------------------------------------------------
		// Service mask bits
		//----------------------------------------------------------------------
		private static final int SERVICE_CONTAINER = 2;
		/**
		 * Service mask bits tested in buildRequest: SERVICE_CONTAINER puts the name's second part
		 * into the key, SERVICE_OBJECT its fourth part; without them the field is "*".
		 */
		private static final int SERVICE_OBJECT = 4;

		//----------------------------------------------------------------------
		boolean addStatusListener(StatusListener lner) {
			// Registration and status read share the monitor, so the returned flag matches the
			// status at the moment of registration.
			synchronized(DataEntitlement.this) {
				statusListeners.add(lner);
				return isActiveStatus(status);
			}
		}

		//----------------------------------------------------------------------
		@Override
		public void onSubscribe(MkvObject obj) {
		}

		//----------------------------------------------------------------------
		// PSH: entitlement
		//----------------------------------------------------------------------
		@Override
		public void onPublish(MkvObject object, boolean start, boolean dwl)
		{
			// An unpublished object loses every stored listener entry, whatever its type.
			if (!start) {
				removeObjectSubscriptions(object.getName());
			}
			// Check objects to track for source updating
			if (object.type.intValue()==0 && 
					(STATUS_LOADING==getStatus()
					|| STATUS_ON==getStatus()))
			{
				// Only type 0 objects, which notifyFailure and dispatchSubscription treat as
				// chains, are examined, and only while LOADING or ON; chains already published
				// when the policy loads are subscribed by applyPolicy.
				String chainName = object.getName();
				String[] splitId = object.getName().split("\\.");
				if (splitId.length==4 && splitId[0].equals(CURRENCY)
						&& splitId[1].equals(ENTITLED_SOURCE_TYPE)
						&& splitId[3].equals(ENTITLED_SOURCE_TYPE))
				{
					if (DataEntitlement.this.mkv.isLogEnabled(40)) {
						DataEntitlement.this.mkv.log.add(40,
								"PSH::DataEntitlement, " + (start?"PUB":"UNPUB")
								+ ",entitled sources chain {" + chainName
								+ "}");
					}
					// A published chain whose source is in the policy is subscribed and the status
					// set to LOADING again; an unpublished chain, or one whose source is not in
					// the policy, goes through markChainLoaded and counts as lost if it was
					// tracked.
					if (start && entitlementSources.contains(getSourceName(chainName))) {
						sourceTracker.loadChain(chainName);
						setStatus(STATUS_LOADING);
					}
					else {
						sourceTracker.markChainLoaded(chainName);
					}
				}
			}
		}

		//--------------------------------------------------------------------------
		private void notifyFailure(MkvObject obj, Object hndl)
		{
			// With a null object nothing is reported. The handle is cast to the listener type
			// matching the object; a record listener receives an empty supply as a snapshot.
			if (obj!=null) {
				switch (obj.getMkvObjectType().intValue()) {
				case 0:
				{
					MkvChain chain = (MkvChain)obj;
					chain.setErrorCode(ERROR_CODE);
					((MkvChainListener)hndl).onSupply(chain, "", -1, MkvChainAction.ERROR);
					break;
				}
				case 1:
				{
					MkvRecord rec = (MkvRecord)obj;
					rec.setErrorCode(ERROR_CODE);
					((MkvRecordListener)hndl).onFullUpdate(rec, MkvSupplyFactory.create(new Object[]{}), true);
					break;
				}
				default:
					break;
				}
			}
		}

		//----------------------------------------------------------------------
		private void dispatchSubscription(String objectName, Object hndl, String actualSubscriber, int[] mask, boolean err)
		{
			// subscribe with the original parameters
			MkvObject obj = DataEntitlement.this.mkv.getPublishManager().lookupObject(objectName, false, false);
			// Missing objects and denied evaluations both go to notifyFailure, which reports
			// nothing when the object is missing.
			if (obj==null || err) {
				// subscription failure
				notifyFailure(obj, hndl);
			}
			else {
				try {
					// Type 0 subscribes a chain as this component, type 1 a record on behalf of
					// the stored subscriber, type 10 a pattern; other types are dropped silently,
					// and a thrown MkvException is reported through notifyFailure.
					switch (obj.getMkvObjectType().intValue()) {
					case 0:
						((MkvChain)obj).subscribeInternal((MkvChainListener)hndl, mkv.getProperties().componentName, mask, (mask!=null));
						break;
						
					case 1:
						((MkvRecord)obj).subscribeAs(actualSubscriber, (MkvRecordListener)hndl, mask);
						break;
						
					case 10:
						((MkvPattern)obj).subscribeDirect((MkvRecordListener)hndl, mask);
						break;

					default:
						break;
					}
				}
				catch (MkvException ex) {
					notifyFailure(obj, hndl);
				}
			}
		}

		//----------------------------------------------------------------------
		private class EvalListener implements MkvEntitlementRequestEvalListener
		{
			final String objectName;
			final Object hndl;

			EvalListener(String objectName, Object hndl)
			{
				this.objectName=objectName;
				this.hndl=hndl;
			}
			
			@Override
			public void onRequestEvaluated(
					MkvEntitlementRequest request, MkvEntitlementPermission permission)
			{
				// A permission code other than 100 marks the result as denied, so the listener
				// gets the failure path rather than a subscription.
				boolean err = permission.intValue() != 100;
				String userName = request.getUser();
				
				synchronized (mkv.getPublishManager()) {
					synchronized (mkv.getSubscribeManager()) {
						synchronized (DataEntitlement.this) {
							// remove the listener
							removeListenerSubscription(hndl, objectName);
							
							// Acts only on what objectUsers still holds for this user and
							// listener; the listener's pair is removed before dispatch, so an
							// evaluation whose entry is already gone dispatches nothing.
							HashMap<String, HashMap<Object, Pair<String, int[]>>> users = objectUsers.get(objectName);
							if (users != null) {
								HashMap<Object, Pair<String, int[]>> map = users.get(userName);
								if (null != map) {
									// request all bitmasks from the listener
									// if a bitmask becomes 0, remove the listener
									Pair<String, int[]> pair = map.remove(hndl);
									// Masks that BitMaskUtil reports empty are not dispatched,
									// except the EMPTY_MASK sentinel, which the identity test lets
									// through.
									int[] bitmask = pair!=null? pair.second : null;
									
									if (null!=bitmask && (bitmask==EMPTY_MASK || !BitMaskUtil.isEmpty(bitmask))) {
										// publish with the requested user identification
										dispatchSubscription(objectName, hndl, pair.first, bitmask, err);
									}
									
									// The user's map goes once its last listener is gone; the
									// object key stays in objectUsers.
									if (map.isEmpty()) {
										users.remove(userName);
									}
								}
							}
						}
					}
				}
			}
		}

		//----------------------------------------------------------------------
		MkvEntitlementRequest buildRequest(String userName, String objectName, EntitledSourceTracker.EntitledSource entdSource)
		{
			// Example with objectName "X.QUOTE.SRC1.ITEM": mask 6 gives key ("*", "SRC1", "QUOTE",
			// "ITEM"), mask 2 gives ("*", "SRC1", "QUOTE", "*"), and a null entitled source gives
			// ("*", "SRC1", "*", "*") with a null source.
			String serviceType="*";
			String serviceName = getSourceName(objectName);
			String serviceContainer = entdSource!=null && 0!=(entdSource.mask&SERVICE_CONTAINER)? getTypeName(objectName) : "*";
			String serviceObject = entdSource!=null && 0!=(entdSource.mask&SERVICE_OBJECT)? getDetailName(objectName) : "*";
			
			MkvEntitlementRequest req = new MkvEntitlementRequest(
				new MkvEntitlementRequest.ServiceKey(serviceType, serviceName, serviceContainer, serviceObject),
				"Subscribe", (entdSource!=null? entdSource.source : null));
			req.setUser(userName);
			req.setObjectName(objectName);
			return req;
		}
		
		//----------------------------------------------------------------------
		void evalEntitlement(String userName, String objectName, EntitledSourceTracker.EntitledSource entdSource, MkvEntitlementRequestEvalListener hndl)
		{
			// Nothing is subscribed here; the entitlement manager delivers the result to hndl.
			MkvEntitlementRequest req = buildRequest(userName, objectName, entdSource);
			if (DataEntitlement.this.mkv.isLogEnabled(1)) {
				DataEntitlement.this.mkv.log.add(1, "PSH::DataEntitlement, entitlement request "+req.toString());
			}
			DataEntitlement.this.mkv.getEntitlementManager().eval(req, hndl);
		}

		//----------------------------------------------------------------------
		private void removeListenerSubscription(Object hndl, String subscription)
		{
			synchronized(DataEntitlement.this) {
				// The listener's reverse-index entry is dropped once its last object is removed.
				HashSet<String> s= listenerObjects.get(hndl);
				if (s!=null) {
					s.remove(subscription);
					if (s.isEmpty()) {
						listenerObjects.remove(hndl);
					}
				}
			}
		}
		
		//----------------------------------------------------------------------
		private void refreshSourceSubscriptions(String src) {
			synchronized (DataEntitlement.this.mkv.getPublishManager()) {
				// First check if chain has to be subscribed
				synchronized (DataEntitlement.this.mkv.getSubscribeManager()) {
					synchronized (DataEntitlement.this) {
						// scan the objects for users
						Iterator<Map.Entry<String, HashSet<String>>> iterator = userObjects.entrySet().iterator(); 
						while (iterator.hasNext()) {
							// for each user that is reference by at least one object
							Map.Entry<String, HashSet<String>> entry = iterator.next();
							String userName= entry.getKey();
							HashSet<String> objectNames = entry.getValue();
							Iterator<String> it= objectNames.iterator();
							while (it.hasNext()) {
								// for each referenced object
								String objectName= it.next();
								String objSrc = getSourceName(objectName);
								// get entitledSource
								EntitledSourceTracker.EntitledSource entdSource = sourceTracker.getEntitledSource(objSrc);
								if (entdSource!=null && (src==null || src.equals(objSrc))) {
									// scan the users subscribing this object
									HashMap<String, HashMap<Object, Pair<String, int[]>>> users = objectUsers.get(objectName);
									if (users!=null) {
										HashMap<Object, Pair<String, int[]>> map = users.get(userName);
										if (map!=null) {
											// scan the listeners for every entryUsers
											Iterator<Object> jt= map.keySet().iterator();
											while (jt.hasNext()) {
												// evaluate the entitlement
												evalEntitlement(userName, objectName, entdSource, new EvalListener(objectName, jt.next()));
											}
										}
									}
									// remove the object subscriptions for this user because they will all be reissued
									it.remove();
								}
							}
							if (objectNames.isEmpty()) {
								// remove the entryUsers for this user because they will all be reissued
								iterator.remove();
							}
						}
					}
				}
			}
		}
		
		//----------------------------------------------------------------------
		private void refreshPendingRequests(String src)
		{
			// Takes the three monitors in the documented order, then the pendingRequests monitor.
			// Requests still without an entitled source stay queued.
			synchronized (DataEntitlement.this.mkv.getPublishManager()) {
			synchronized (DataEntitlement.this.mkv.getSubscribeManager()) {
			synchronized (DataEntitlement.this) {
			synchronized (pendingRequests) {
				// Matching requests are evaluated through a new EvalListener and leave the queue;
				// the rest keep their order.
				Iterator<PendingRequest> iter = pendingRequests.iterator();
				while (iter.hasNext()) {
					PendingRequest data = iter.next();

					String objectName = data.objectName;
					String objSrc = getSourceName(objectName);
					// get entitledSource
					EntitledSourceTracker.EntitledSource entdSource = sourceTracker.getEntitledSource(objSrc);
					if (entdSource!=null && (src==null || src.equals(objSrc))) {
						evalEntitlement(data.userName, objectName, entdSource, new EvalListener(objectName, data.hndl));
						iter.remove();
					}
				}
			}
			}
			}
			}
		}
		
		//----------------------------------------------------------------------
		private void refreshAllWithEval()
		{
			synchronized (DataEntitlement.this.mkv.getPublishManager()) {
				synchronized (DataEntitlement.this.mkv.getSubscribeManager()) {
					synchronized (DataEntitlement.this) {
						// Evaluates every stored subscription against its entitled source; those
						// without one are dispatched directly.
						refreshAll(true);
					}
				}
			}
		}

		//----------------------------------------------------------------------
		private void refreshAllWithoutEval()
		{
			synchronized (DataEntitlement.this.mkv.getPublishManager()) {
				synchronized (DataEntitlement.this.mkv.getSubscribeManager()) {
					synchronized (DataEntitlement.this) {
						// Dispatches every stored subscription without evaluation; used when the
						// policy is off or unsupported.
						refreshAll(false);
					}
				}
			}
		}

		//----------------------------------------------------------------------
		private void refreshAll(boolean executeEval)
		{
			// scan the objects for users
			for (Map.Entry<String, HashSet<String>>entry:userObjects.entrySet()) {
				// for each user that is reference by at least one object
				String userName= entry.getKey();
				// Callers hold the three monitors; this visits each user and object in userObjects
				// and each listener stored for that pair in objectUsers.
				HashSet<String> objectNames = entry.getValue();

				Iterator<String> it= objectNames.iterator();
				while (it.hasNext()) {
					// for each referenced object
					String objectName= it.next();
					String objSrc = getSourceName(objectName);
					// scan the users subscribing this object
					HashMap<String, HashMap<Object, Pair<String, int[]>>> users = objectUsers.get(objectName);
					if (users!=null) {
						HashMap<Object, Pair<String, int[]>> map = users.get(userName);
						if (map!=null) {
							// scan the listeners for every entryUsers
							Iterator<Map.Entry<Object, Pair<String, int[]>>>  jt= map.entrySet().iterator();
							while (jt.hasNext()) {
								Map.Entry<Object, Pair<String, int[]>> e = jt.next();
								Object hndl = e.getKey();
								// get entitledSource
								EntitledSourceTracker.EntitledSource entdSource = executeEval?
									sourceTracker.getEntitledSource(objSrc) : null;
									
								// Without evaluation, or with no entitled source, the stored mask
								// is dispatched as allowed for the stored subscriber and the entry
								// removed at once; otherwise the entry stays and its EvalListener
								// dispatches and removes it later.
								if (!executeEval || null==entdSource) {
									// request all bitmasks from the listener
									// if a bitmask becomes 0, remove the listener
									Pair<String, int[]> pair = e.getValue();
									int[] mask = pair.second;
									if (mask==EMPTY_MASK || !BitMaskUtil.isEmpty(mask)) {
										// publish with the requested user identification
										dispatchSubscription(objectName, hndl, pair.first, mask, false); 
									}
									
									jt.remove();
									removeListenerSubscription(hndl, objectName);
									
									if (map.isEmpty()) {
										// remove the entryUsers for this user
										users.remove(userName);
									}
								}
								else {
									// evaluate the entitlement
									evalEntitlement(userName, objectName, entdSource, new EvalListener(objectName, hndl));
								}
							}
						}
					}
				}
			}
			
			// userObjects is emptied as a whole, including objects whose listeners were sent for
			// evaluation; their objectUsers entries remain until each EvalListener runs.
			userObjects.clear();
		}

		//----------------------------------------------------------------------
		void flushPendingRequests(boolean executeEval)
		{
			// Drains the whole queue: requests are answered ALLOW directly when not evaluating or
			// when their source still has no entitled source, and the rest are evaluated.
			if (DataEntitlement.this.mkv.isLogEnabled(40)) {
				DataEntitlement.this.mkv.log.add(40, "PSH::DataEntitlement, AppReq refresh pending");
			}

			synchronized (pendingRequests) {
				Iterator<PendingRequest> iter= pendingRequests.iterator();
				while (iter.hasNext()) {
					PendingRequest data= iter.next();
					
					String objectName= data.objectName;
					String objSrc = getSourceName(objectName);
					EntitledSourceTracker.EntitledSource entdSource = executeEval? sourceTracker.getEntitledSource(objSrc) : null;
					if (!executeEval || entdSource==null) {
						if (DataEntitlement.this.mkv.isLogEnabled(40)) {
							DataEntitlement.this.mkv.log.add(40,
									"PSH::DataEntitlement, AppReq {"+data.userName+","+objectName+"} OFF for this source");
						}
						// entdSource is null in this branch, so the request carries "*" for
						// container and object and no source.
						data.hndl.onRequestEvaluated(buildRequest(data.userName, objectName, entdSource),MkvEntitlementPermission.ALLOW);
					}
					else {
						evalEntitlement(data.userName, objectName, entdSource, new EvalListener(objectName, data.hndl));
					}
				}
				pendingRequests.clear();
			}
		}

		
		//----------------------------------------------------------------------
		void onSourceChanged(int action, String entitledSrc, boolean listIsComplete) {
			// Only a new entitled source refreshes stored subscriptions, and only while LOADING;
			// updates and removals go straight to the completion check.
			switch (action) {
			case ACTION_INSERT:
				if (STATUS_LOADING==getStatus()) {
					refreshSourceSubscriptions(entitledSrc);
					if (DataEntitlement.this.mkv.isLogEnabled(1)) {
						DataEntitlement.this.mkv.log.add(1, "PSH::DataEntitlement, refresh pending subscriptions");
					}
				}
				break;
				
			default:
			}
			
			if (DataEntitlement.this.mkv.isLogEnabled(40)) {
				DataEntitlement.this.mkv.log.add(40,
						"PSH::DataEntitlement, servicesNum {" + entitlementSources.size()
								+ "}, subscribedChains {"
								+ sourceTracker.getSubscribedCount()
								+ "}, lostChains {" + sourceTracker.getLostCount()
								+ "}");
			}
			// Example: a policy of 3 sources with 2 chains subscribed and 1 lost gives 3 == 2 + 1,
			// and with no record still REQUESTED the status becomes ON.
			if (STATUS_LOADING==getStatus()) {
				if (entitlementSources.size() == (sourceTracker.getSubscribedCount()
						+ sourceTracker.getLostCount())
					&& listIsComplete)
				{
					// Download completed
					if (DataEntitlement.this.mkv.isLogEnabled(1)) {
						DataEntitlement.this.mkv.log.add(1,
								"PSH::DataEntitlement, entitled sources download completed "
										+ sourceTracker.toString());
					}
					
					// ON is set before refreshAllWithEval, so publishTo calls that wait on these
					// monitors afterwards need a known entitled source to pass isSourceEnabled.
					synchronized (DataEntitlement.this.mkv.getPublishManager()) {
						// First check if chain has to be subscribed
						synchronized (DataEntitlement.this.mkv.getSubscribeManager()) {
							synchronized (DataEntitlement.this) {
								// Set status on
								setStatus(STATUS_ON);
								// refresh reg. watchers
								refreshAllWithEval();
							}
						}
					}

					// Queued requests are handled after these monitors are released: evaluated
					// where an entitled source now exists, answered ALLOW otherwise.
					flushPendingRequests(true);
				}
			}
		}

		//----------------------------------------------------------------------
		public int getStatus() {
			// Read under the monitor that setStatus writes under.
			synchronized (DataEntitlement.this) {
				return status;
			}
		}

		//----------------------------------------------------------------------
		private void setStatus(int status) {
			// The log indexes STATUS_NAMES with both values, so status must be one of the six
			// constants.
			if (DataEntitlement.this.mkv.isLogEnabled(1)) {
				DataEntitlement.this.mkv.log.add(1,
						"PSH::DataEntitlement, change status {" + this.status + ":"
								+ STATUS_NAMES[this.status] + "} -> {"
								+ status + ":" + STATUS_NAMES[status] + "}");
			}
			// Compared before the write: LOADING to ON flips active from true to false and
			// notifies, POLICY_WAIT to LOADING does not.
			boolean toNotify = isActiveStatus(this.status) != isActiveStatus(status);
			Object[] lnersToNotify= null;
			synchronized(DataEntitlement.this) {
				this.status= status;

				if (toNotify) {
					// Listeners are copied under the monitor and called after this method's own
					// block, so one that registers during the callback does not disturb the loop.
					lnersToNotify= statusListeners.toArray();
				}
			}

			if (lnersToNotify!= null) {
				for (int i= 0; i < lnersToNotify.length; i++) {
					((StatusListener)lnersToNotify[i]).onStatusChanged(isActiveStatus(status));
				}
			}
		}

		//----------------------------------------------------------------------
		@Override
		public void onPublishIdle(String component, boolean start)
		{
			// Reacts only to a publish-idle start from the component at the other end of the CS
			// connection.
			MkvConnection csConn = DataEntitlement.this.mkv.getPlatform().getConnectionManager().getCsConnection();
			// Check if component is CS
			if (start && csConn!=null && component.equals(csConn.getRemoteComponent())) {
				// Example: a blank local host trims to "" and gives
				// "EUR.CONFIGURATION.CS.ENTITLEMENT"; a local host "H1" gives
				// "EUR.CONFIGURATION.H1.ENTITLEMENT".
				String csRemoteServices = csConn.getLocalHost().trim();
				String regServiceName =
					(csRemoteServices.length()!=0)? csRemoteServices : "CS";
				String policyRecName =
					CURRENCY + "." + CONFIGURATION_TYPE + "." + regServiceName
							+ "." + ENTITLEMENT_TYPE;

				if (DataEntitlement.this.mkv.isLogEnabled(40)) {
					DataEntitlement.this.mkv.log.add(40,
							"PSH::DataEntitlement, search for policy record {"
									+ policyRecName + "}");
				}

				// Registration record found, getting name
				MkvObject obj = DataEntitlement.this.mkv.getPublishManager().lookupObject(
						policyRecName, false, false);
				// Only a type 1 object is used as the policy record; if this tracker already
				// subscribes it, nothing changes.
				if (obj != null && obj.type.intValue()==1) {
					if (DataEntitlement.this.mkv.isLogEnabled(40)) {
						DataEntitlement.this.mkv.log.add(40,
								"PSH::Entitlement, policy record found {" + policyRecName
										+ "}");
					}
					MkvRecord policyRecord = (MkvRecord) obj;
					// Subscribe record if not already subscribed
					if (!policyRecord.isSubscribed(this)) {
						try
						{
							// POLICY_WAIT is set only after the subscription succeeds; the three
							// caught exceptions are logged and leave the status unchanged.
							policyRecord.subscribeInternal(null, this);
							setStatus(STATUS_POLICY_WAIT);
						}
						catch (MkvObjectNotAvailableException e) {
							if (DataEntitlement.this.mkv.isLogEnabled(40)) {
								DataEntitlement.this.mkv.log.add(40,
										"PSH::DataEntitlement, exception: " + e, e);
							}
						}
						catch (MkvTypeNotFoundException e) {
							if (DataEntitlement.this.mkv.isLogEnabled(40)) {
								DataEntitlement.this.mkv.log.add(40,
										"PSH::DataEntitlement, exception: " + e, e);
							}
						}
						catch (MkvConnectionException e) {
							if (DataEntitlement.this.mkv.isLogEnabled(40)) {
								DataEntitlement.this.mkv.log.add(40,
										"PSH::DataEntitlement, exception: " + e, e);
							}
						}
					}
				}
				else {
					// No registration record
					if (DataEntitlement.this.mkv.isLogEnabled(40)) {
						DataEntitlement.this.mkv.log.add(40,
								"PSH::DataEntitlement, not supported");
					}
					// Without a policy record, entitlement becomes UNSUPPORTED: tracking is
					// cleared, stored subscriptions dispatched unevaluated and queued requests
					// allowed.
					sourceTracker.clearAll();

					// Set status not supported
					synchronized (DataEntitlement.this.mkv.getPublishManager()) {
						// First check if chain has to be subscribed
						synchronized (DataEntitlement.this.mkv.getSubscribeManager()) {
							synchronized (DataEntitlement.this) {
								setStatus(STATUS_UNSUPPORTED);
								// refresh reg. watchers without using the filter
								refreshAllWithoutEval();
							}
						}
					}

					flushPendingRequests(false);
				}
			}
		}

		//----------------------------------------------------------------------
		private void handleUnregister(int unregStatus)
		{
			// Replays the status saved at UNREGISTER: LOADING re-evaluates subscriptions whose
			// sources are already known, OFF dispatches without evaluation, ON evaluates
			// everything; other saved values do nothing.
			synchronized (DataEntitlement.this.mkv.getPublishManager()) {
				// First check if chain has to be subscribed
				synchronized (DataEntitlement.this.mkv.getSubscribeManager()) {
					synchronized (DataEntitlement.this) {
						switch (unregStatus) {
						case STATUS_LOADING:
							setStatus(STATUS_LOADING);
							refreshSourceSubscriptions((String) null);
							break;
						case STATUS_OFF:
							setStatus(STATUS_OFF);
							refreshAllWithoutEval();
							break;
						case STATUS_ON:
							setStatus(STATUS_ON);
							refreshAllWithEval();
							break;
						}
					}
				}
			}

			// Queued requests are handled only after the three monitors above are released.
			switch (unregStatus) {
				case STATUS_LOADING:
					refreshPendingRequests(null);
					break;
	
				case STATUS_OFF:
					flushPendingRequests(false);
					break;
	
				case STATUS_ON:
					flushPendingRequests(true);
					break;
			}
		}

		//----------------------------------------------------------------------
		//
		private void applyPolicy(int status, String[] sourceList) {
			// Only OFF and LOADING are acted on; UNDEF leaves tracking and status as they are.
			if (STATUS_OFF == status) {
				sourceTracker.clearAll();

				// Set status OFF
				synchronized (DataEntitlement.this.mkv.getPublishManager()) {
					// First check if chain has to be subscribed
					synchronized (DataEntitlement.this.mkv.getSubscribeManager()) {
						synchronized (DataEntitlement.this) {
							setStatus(STATUS_OFF);
							// refresh reg. watchers without using the filter
							refreshAllWithoutEval();
						}
					}
				}

				flushPendingRequests(false);
			}
			else if (STATUS_LOADING == status) {
				// Clean tracking structure
				sourceTracker.clearAll();
				// Build entitlement sources set
				HashSet<String> sources = new HashSet<String>();
				// Example: A, B and C separated by spaces or tabs give three sources; "" splits to
				// one empty token, which is skipped, so it gives an empty set.
				for (int i = 0; i < sourceList.length; i++) {
					if (sourceList[i].length() != 0) {
						sources.add(sourceList[i]);
					}
				}
				// The set is replaced before loadChain runs, so onPublish checks new chain
				// publications against the new sources.
				entitlementSources = sources;
				// Subscribe entitled sources for every source name
				Iterator<String> it = sources.iterator();
				while (it.hasNext()) {
					sourceTracker.loadChain(sourceTracker
							.buildChainName(it.next()));
				}
				// Set information for policy tracking
				setStatus(STATUS_LOADING);
				// No source, so no chain event will run the completion check.
				if (sources.isEmpty()) {
					// With no sources the check reads 0 == 0 + 0, and passing true as the record
					// flag lets it switch straight to ON.
					onSourceChanged(ACTION_UPDATE, null, true);
				}
			}
		}

		//--------------------------------------------------------------------------
		@Override
		public void onFullUpdate(MkvRecord mkvRecord, MkvSupply supply, boolean isSnapshot)
		{
			try {
				// Download update
				MkvSupply image = mkvRecord.getSupply();
				// Fields indexes
				int[] indexes = mkvRecord.getMkvType().getFieldIndexes(new String[]{"ENTITLEMENT", "ENTITLEMENT_SOURCES"});
				int entitlement = image.getInt(indexes[0]);
				String serviceString = image.getString(indexes[1]);
	
				if (DataEntitlement.this.mkv.isLogEnabled(40)) {
					DataEntitlement.this.mkv.log.add(40,
							"PSH::DataEntitlement, service sources {"
									+ serviceString
									+ (entitlement == 0
											&& !"".equals(serviceString) ? "} (IGNORING)"
											: "}"));
					DataEntitlement.this.mkv.log.add(40,
							"PSH::DataEntitlement, entitlement policy {"
									+ entitlement + "}");
				}
				// Check disabled policy
				if (entitlement == 0) { serviceString = "";	}
	
				// entitlement 0 maps to OFF with the source list blanked, 1 to LOADING, any other
				// value to UNDEF, which applyPolicy ignores.
				int policyStatus = (entitlement == 0) ? STATUS_OFF
						: (entitlement == 1) ? STATUS_LOADING : STATUS_UNDEF;
	
				// A repeated update with the same value and source string is not a change, so only
				// a pending UNREGISTER resume can act on it.
				boolean isEntPolicyChanged = lastPolicy != policyStatus
						|| !lastServiceString.equals(serviceString);
				if (isEntPolicyChanged) {
					if (DataEntitlement.this.mkv.isLogEnabled(40)) {
						DataEntitlement.this.mkv.log.add(40,
								"PSH::DataEntitlement, Policy updating in progress");
					}
				}
				else if (STATUS_LOADING == pendingUnregStatus
						|| STATUS_ON == pendingUnregStatus
						|| STATUS_OFF == pendingUnregStatus)
				{
					if (DataEntitlement.this.mkv.isLogEnabled(40)) {
						DataEntitlement.this.mkv.log.add(40,
								"PSH::DataEntitlement, resuming from UNREGISTER");
					}
					handleUnregister(pendingUnregStatus);
				}
				// Cleared on every update, so a changed policy discards the saved UNREGISTER
				// status and applyPolicy rebuilds instead.
				pendingUnregStatus = STATUS_UNDEF;
		
				// Check if the event has to be processed
				if (!initialized || isEntPolicyChanged) {
					// The first update is applied even if it equals the defaults, e.g. entitlement
					// 2 maps to UNDEF, matching lastPolicy 0 and "", yet still marks the tracker
					// initialized.
					applyPolicy(policyStatus, serviceString.split("[\\t ]+"));
					initialized = true;
					// Update data to check
					lastPolicy = policyStatus;
					lastServiceString = serviceString;
				}
			}
			catch (MkvException e) {
			}
		}

		//--------------------------------------------------------------------------
		@Override
		public void onPartialUpdate(MkvRecord mkvRecord, MkvSupply supply,
				boolean isSnapshot)
		{
		}

		//--------------------------------------------------------------------------
		@Override
		public void onComponent(MkvComponent mkvComponent, boolean start)
		{
		}

		//----------------------------------------------------------------------
		@Override
		public void onConnect(String component, boolean start)
		{
		}

		//----------------------------------------------------------------------
		@Override
		public void onMain(MkvPlatformEvent event)
		{
			synchronized (DataEntitlement.this) {
				// Only UNREGISTER is recorded; the status at that moment waits in
				// pendingUnregStatus for the next policy update.
				if (event.equals(MkvPlatformEvent.UNREGISTER)) {
					// Check for pending registration record updates
					pendingUnregStatus = status;
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	// Requests map
	//--------------------------------------------------------------------------
	@Override
	public boolean publish(String name, Object mylistener, int[] mask)
	{
		// A null component resolves to the default user and stores no subscriber override.
		return publishTo(null, name, mylistener, mask);
	}

	
	//--------------------------------------------------------------------------
	boolean isSourceEnabled(String src)
	{
		// OFF and UNSUPPORTED give false; a null source gives false; ON needs a known entitled
		// source; UNDEF, POLICY_WAIT and LOADING accept any named source.
		int status = statusTracker.getStatus();
		// check if entitlement supported
		if (STATUS_OFF!=status && STATUS_UNSUPPORTED!=status) {
			// check the entitled source
			if (src==null) {
				return false;
			}
			
			if (status==STATUS_ON && !sourceTracker.hasEntitledSource(src)) {
				return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	//--------------------------------------------------------------------------
	class PendingRequest
	{
		/**
		 * Queued call data: hndl is called directly when the request is flushed as allowed, and
		 * wrapped in an EvalListener when it is evaluated.
		 */
		final String userName;
		final String objectName;
		final MkvEntitlementRequestEvalListener hndl;

		PendingRequest(String userName, String objectName, MkvEntitlementRequestEvalListener hndl)
		{
			this.userName = userName;
			this.objectName = objectName;
			this.hndl = hndl;
		}
	}
	
	
	//--------------------------------------------------------------------------
	// Request an entitlement evaluation
	//--------------------------------------------------------------------------
	// Please note: for local or from system objects the userName param has to be not null
	//--------------------------------------------------------------------------
	@Override
	public boolean requestEntitlement(String userName, String objectName, MkvEntitlementRequestEvalListener hndl)
	{
		// check if it is a chain/record
		MkvObject obj = mkv.getPublishManager().lookupObject(objectName, false, false);
		// Local or system objects need a user name, else false; an unknown object skips this
		// check.
		if (obj!=null && (obj.isLocal() || obj.isFromSystem())) {
			// local publishing must check the userName
			if (userName==null) {
				return false;
			}
		}
		
		String src = getSourceName(objectName);
		synchronized (this) {
			// A false result leaves the caller without an evaluation; nothing is queued.
			if (!isSourceEnabled(src)) {
				if (this.mkv.isLogEnabled(40)) {
					this.mkv.log.add(40, "PSH::DataEntitlement, AppReq {"+userName+","+objectName+"} OFF for this source");
				}
				return false;
			}

			// A known entitled source is evaluated at once with the caller's handler; otherwise
			// the request waits in the queue for a source or a flush.
			EntitledSourceTracker.EntitledSource entdSource = sourceTracker.getEntitledSource(src);
			if (entdSource!=null) {
				statusTracker.evalEntitlement(userName, objectName, entdSource, hndl);
			}
			else {
				synchronized (pendingRequests) {
					pendingRequests.add(new PendingRequest(userName, objectName, hndl));
				}
			}
		}
		return true;
	}

	
	//--------------------------------------------------------------------------
	// Returns true if the user had no subscription to the object yet
	private boolean addSubscription(String userName, String objectName, Object hndl, String actualSubscriber, int[] mask)
	{
		boolean newSubscription;
		synchronized (this) {
			// The object's user map is created on first use, before anything else is checked.
			HashMap<String, HashMap<Object, Pair<String, int[]>>> users = objectUsers.get(objectName);
			if (users==null) {
				objectUsers.put(objectName, users = new HashMap<String, HashMap<Object, Pair<String, int[]>>>());
			}
			
			int[] de_mask;
			HashMap<Object, Pair<String, int[]>> lnerToBitmask = users.get(userName);
			if (lnerToBitmask!=null) {				
				Pair<String, int[]> pair = lnerToBitmask.get(hndl);
				de_mask = pair!=null? pair.second : null;
				// A listener already stored keeps its first subscriber, and the new mask is merged
				// with the stored one through orAssign; a null new mask changes nothing.
				if (de_mask!=null) {
					if (mask!=null) {
						BitMaskUtil.orAssign(mask, de_mask);
					}
				}
				else {
					// First entry for this listener: the copy keeps later changes to the caller's
					// array out of the stored mask, and no mask becomes EMPTY_MASK.
					if (mask!=null) {
						de_mask = new int[mask.length];
						System.arraycopy(mask, 0, de_mask, 0, mask.length);
					}
					else {
						de_mask = EMPTY_MASK;
					}
					lnerToBitmask.put(hndl, new Pair<String, int[]>(pair!=null? pair.first : actualSubscriber, de_mask));
				}
				// False whenever the user already had a listener map for the object, even when
				// this listener is new to it.
				newSubscription = false;
			}
			else {
				lnerToBitmask = new HashMap<Object, Pair<String, int[]>>();
				if (mask!=null) {
					de_mask = new int[mask.length];
					System.arraycopy(mask, 0, de_mask, 0, mask.length);
				}
				else {
					de_mask = EMPTY_MASK;
				}
				lnerToBitmask.put(hndl, new Pair<String, int[]>(actualSubscriber, de_mask));
				users.put(userName, lnerToBitmask);
				newSubscription = true;
			}
			
			// The reverse index gets the object in every case, repeat subscriptions included.
			HashSet<String> subscribedObjectsForListener = listenerObjects.get(hndl);
			if (subscribedObjectsForListener==null) {
				subscribedObjectsForListener= new HashSet<String>();
				listenerObjects.put(hndl, subscribedObjectsForListener);
			}
			subscribedObjectsForListener.add(objectName);
		}
		return newSubscription;
	}

	//--------------------------------------------------------------------------
	private void removeSubscription(String objectName, Object hndl, int[] mask)
	{
		synchronized (this) {
			// Checks the listener under every user of the object.
			HashMap<String, HashMap<Object, Pair<String, int[]>>> users = objectUsers.get(objectName);
			if (users!=null) {
				for (HashMap<Object, Pair<String, int[]>> map: users.values()) {
					Pair<String, int[]> pair= map.get(hndl);
					if (pair==null) {
						// listener not subscribed for this user
						continue;
					}
					// The entry goes when no mask is given or when andNotAssignChanged returns
					// false for the given and stored masks; otherwise it stays with whatever mask
					// andNotAssignChanged left.
					int[] de_mask= pair.second;
					// Only this object leaves the listener's reverse-index entry, which is dropped
					// once empty.
					if (de_mask!=null && (mask==null || !BitMaskUtil.andNotAssignChanged(mask, de_mask))) {
						// the de mask will become empty
						map.remove(hndl);
						HashSet<String> subscribedObjectsForListener = listenerObjects.get(hndl);
						if (subscribedObjectsForListener!=null) {
							subscribedObjectsForListener.remove(objectName);
							if (subscribedObjectsForListener.isEmpty()) {
								listenerObjects.remove(hndl);
							}
						}
					}
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	private void removeObjectSubscriptions(String objectName)
	{
		// Called from onPublish when an object is unpublished.
		synchronized (this) {
			HashMap<String, HashMap<Object, Pair<String, int[]>>> users = objectUsers.get(objectName);
			if (users!=null) {
				for (HashMap<Object, Pair<String, int[]>> map: users.values()) {
					Iterator<Object> it = map.keySet().iterator();
					while (it.hasNext()) {
						// The object leaves every listener's reverse-index entry, and then the
						// users map is emptied. The object key stays in objectUsers.
						statusTracker.removeListenerSubscription(it.next(), objectName);
					}
				}
				users.clear();
			}
		}
	}

	//--------------------------------------------------------------------------
	private String getDefaultUserName()
	{
		// Uses the global Mkv instance, not this object's mkv field, and falls back to "unknown"
		// when it or its properties are null.
		Mkv mkv = Mkv.getInstance();
		if (null != mkv) {
			MkvProperties props = mkv.getProperties();
			if (null != props) {
				return props.userName;
			}
		}
		return "unknown";
	}
	
	//--------------------------------------------------------------------------
	private String resolveUserName(String componentName)
	{
		// A null component means the default user; a component the platform does not know gives
		// "unknown".
		if (componentName == null) {
			return getDefaultUserName();
		}
		else {
			MkvComponent component = mkv.getPlatform().getComponent(componentName);
			if (component!=null) {
				return component.getUserName();
			}
			else {
				return "unknown";
			}
		}
	}

	//--------------------------------------------------------------------------
	@Override
	public boolean publishTo(String componentName, String objectName, Object mylistener, int[] mask)
	{
		// check if it is a chain/record
		MkvObject obj = mkv.getPublishManager().lookupObject(objectName, false, false);
		// Local or system objects must name a component; false tells the caller the subscription
		// was not taken.
		if (obj!=null && (obj.isLocal() || obj.isFromSystem()) && componentName==null) {
			// local publishing must check the userName
			return false;
		}

		String userName = resolveUserName(componentName);
		String src = getSourceName(objectName);
		
		synchronized (mkv.getPublishManager()) {
			synchronized (mkv.getSubscribeManager()) {
				synchronized (this) {
					// A disabled source returns false before anything is stored.
					if (!isSourceEnabled(src)) return false;

					// add the listener in MAIN-If
					boolean newAliveSubscription = addSubscription(userName, objectName, mylistener, componentName, mask);

					// With a known entitled source the subscription is evaluated now and its
					// EvalListener dispatches it; otherwise it waits in objectUsers.
					EntitledSourceTracker.EntitledSource entdSource = sourceTracker.getEntitledSource(src);
					if (entdSource!=null) {
						// enqueue a request
						statusTracker.evalEntitlement(userName, objectName, entdSource, statusTracker.new EvalListener(objectName, mylistener));
					}
					else {
						// Only the first subscription by a user to the object adds it to
						// userObjects, which refreshSourceSubscriptions and refreshAll scan.
						if (newAliveSubscription) {
							// create a new collection
							synchronized (this) {
								// register its already subscribed
								HashSet<String> records = userObjects.get(userName);
								if (records==null) {
									userObjects.put(userName, records = new HashSet<String>());
								}
								records.add(objectName);
							}
						}
					}
					return true;
				}
			}
		}
	}
	

	//--------------------------------------------------------------------------
	// UnPublishing
	//--------------------------------------------------------------------------
	@Override
	public void publishAndWait(String objectName, Object hndl, int[] mask)
			throws MkvConnectionException
	{
		// Names with fewer than three parts are ignored; for the rest, this listener's stored mask
		// is reduced or its entry removed.
		String src = getSourceName(objectName);
		
		if (src==null) {
			// skip non record/chain
			return;
		}
		
		removeSubscription(objectName, hndl, mask);
	}

	//--------------------------------------------------------------------------
	@Override
	public void stop()
	{
		// Locks this object, like the other accessors.
		synchronized (this)
		{
			// Only the subscription maps are cleared; the status, the source tracking and
			// pendingRequests stay.
			userObjects.clear();
			objectUsers.clear();
			listenerObjects.clear();
		}
	}




	@Override
	public void setUserData(Object lner) {
		synchronized (this) {
			// Removes the listener from every user map of every object it is indexed under,
			// dropping user maps that become empty; a listener absent from the index is left
			// alone.
			HashSet<String> subscribedObjectsForListener = listenerObjects.get(lner);
			
			if (subscribedObjectsForListener!=null) {
				String objectName;
				Iterator<String> iter= subscribedObjectsForListener.iterator();
	
				while (iter.hasNext()) {
					objectName= iter.next();
	
					HashMap<String, HashMap<Object, Pair<String, int[]>>> users = objectUsers.get(objectName);
					if (users!=null) {
						Iterator<Map.Entry<String, HashMap<Object, Pair<String, int[]>>>> it = users.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, HashMap<Object, Pair<String, int[]>>> entry= it.next();
							
							HashMap<Object, Pair<String, int[]>> map = entry.getValue();
							
							map.remove(lner);
							if (map.isEmpty()) {
								it.remove();
							}
						}
					}
				}
				// The reverse-index entry goes last, after the loop over its set has finished.
				listenerObjects.remove(lner);
			}
		}
	}
}
