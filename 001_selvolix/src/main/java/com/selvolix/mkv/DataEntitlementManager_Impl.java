/*
 * Holds back remote subscriptions until a data entitlement policy, read from a configuration
 * record, and the entitled-source lists it names are known, then sends each held subscription for
 * evaluation or lets it through. The Listener watches publish, platform and policy-record events
 * and runs a status machine: UNDEF, POLICYWAIT, LOADING, ON, OFF and UNSUPPORTED. EntdSources
 * subscribes one chain per policy source, and each record in it, to build a map from entitled
 * source name to service mask and service sources. subscribe stores each handle and mask in
 * aliveSubscriptions and its reverse index, then either sends an entitlement request at once or
 * queues the name until the map is loaded. start must be called first so that events reach the
 * Listener.
 */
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
import com.selvolix.utils.Bits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The listener object's monitor guards pendingSubscriptionsQueue, aliveSubscriptions and
 * listenerToSubscription, and the Listener's own synchronized methods share that monitor.
 * EntdSources.onFullUpdate takes it before the EntdSources monitor, the same order subscribe uses
 * when it calls findSource.
 */
public class DataEntitlementManager_Impl implements DataEntitlementManager {

	/**
	 * Mkv reference
	 */
	private final Mkv mkv;

	/**
	 * Publish, record and platform listener
	 */
	private final Listener listener = new Listener();

	/**
	 * Entitled sources collection
	 */
	private final EntdSources entdSources = new EntdSources();

	/**
	 * Entitlement settings definitions
	 */
	private final static String POLICY_RECORD_CURRENCY = "EUR";
	/**
	 * With the currency above, these make the policy record name
	 * CURRENCY.INSTRUMENT.<service>.NAME that onPublishIdle looks up.
	 */
	private final static String POLICY_RECORD_INSTRUMENT = "CONFIGURATION";
	private final static String POLICY_RECORD_NAME = "ENTITLEMENT";
	/**
	 * Entitled-source chains are named CURRENCY.INSTRUMENT.<src>.INSTRUMENT, e.g.
	 * EUR.ES_C_ENTITLED_SOURCE.SRC1.ES_C_ENTITLED_SOURCE; srcToChainName builds this shape and
	 * onPublish matches it.
	 */
	private final static String ENTD_SOURCE_CURRENCY = "EUR";
	private final static String ENTD_SOURCE_INSTRUMENT = "ES_C_ENTITLED_SOURCE";

	/**
	 * Global status of the data entitlements
	 */
	private final static int DATAENT_UNDEF = 0;
	/**
	 * UNDEF, POLICYWAIT and LOADING count as transient in isTransientStatus, and listeners are
	 * told only when a change crosses between transient and settled.
	 */
	private final static int DATAENT_UNSUPPORTED = 1;
	private final static int DATAENT_POLICYWAIT = 2;
	private final static int DATAENT_LOADING = 3;
	private final static int DATAENT_OFF = 4;
	private final static int DATAENT_ON = 5;

	/**
	 * changeStatus indexes this array by status value when logging, so its order must follow the
	 * constants 0 to 5.
	 */
	private final static String[] DATAENT_STATUS_STRINGS = { "DATAENT_UNDEF",
			"DATAENT_UNSUPPORTED", "DATAENT_POLICYWAIT", "DATAENT_LOADING",
			"DATAENT_OFF", "DATAENT_ON" };

	/**
	 * Action codes returned by removeEntdSource and passed to entitledSourcesEventHndl. Only
	 * ENTD_SRC_ADD makes the handler do more than its completion check.
	 */
	private final static int ENTD_SRC_ADD = 0;
	private final static int ENTD_SRC_RWT = 1;
	private final static int ENTD_SRC_DEL = 2;

	/**
	 * Per-name states kept in EntdSources: the record codes in subscribedRecords and the chain
	 * codes in subscribedChains.
	 */
	private final static int ES_REC_SUBSCRIBED = 101;
	private final static int ES_REC_SUPPLIED = 202;
	private final static int ES_CHAIN_SUBSCRIBED = 1001;
	private final static int ES_CHAIN_SUPPLIED = 2002;
	private final static int ES_CHAIN_LOST = 3003;

	/**
	 * Supply error code set on objects whose subscription was refused
	 */
	private final static byte PSH_SUPPLY_ERR_NOT_ENTITLED = 22;

	/**
	 * Pending subscription queue
	 */
	private final ArrayList<String> pendingSubscriptionsQueue = new ArrayList<String>();

	/**
	 * Maps an object name to its held handles and their masks. A name stays here while any handle
	 * on it remains.
	 */
	private final HashMap<String, HashMap<Object, int[]>> aliveSubscriptions = new HashMap<String, HashMap<Object, int[]>>();

	/**
	 * Reverse index from handle to names, kept in step with aliveSubscriptions so
	 * unsubscribeAll(Object) finds a handle's names without scanning every name.
	 */
	private final HashMap<Object, HashSet<String>> listenerToSubscription = new HashMap<Object, HashSet<String>>();

	/**
	 * Shared zero-length sentinel stored for subscriptions made without a mask. Other code
	 * compares it by reference, so a fresh empty array would not be treated the same way.
	 */
	private final static int[] dummyMask = new int[0];

	/**
	 * Data entitlement constructor.
	 *
	 * @param mkv
	 */
	DataEntitlementManager_Impl(Mkv mkv) {
		this.mkv = mkv;
	}

	/**
	 * Returns the third dot-separated token, e.g. SRC1 from EUR.BOND.SRC1.REC1. A name with fewer
	 * than three tokens gives null, which subscribe and unsubscribe treat as a name this manager
	 * does not hold.
	 */
	private String extractSrcToken(String name) {
		String[] token = name.split("\\.");
		return token.length >= 3 ? token[2] : null;
	}

	/**
	 * Returns the second token (BOND in the example above), with the same three-token minimum.
	 */
	private String extractInstrumentToken(String name) {
		String[] token = name.split("\\.");
		return token.length >= 3 ? token[1] : null;
	}

	/**
	 * Returns the fourth token when there is one. Exactly three tokens give an empty string, so
	 * EUR.BOND.SRC1 yields "", and fewer than three give null.
	 */
	private String extractRecordToken(String name) {
		String[] token = name.split("\\.");
		return (token.length > 3 ? token[3]
				: (token.length == 3 ? "" : null));
	}

	private static boolean isTransientStatus(int status) {
		return (DataEntitlementManager_Impl.DATAENT_UNDEF == status
				|| DataEntitlementManager_Impl.DATAENT_POLICYWAIT == status
				|| DataEntitlementManager_Impl.DATAENT_LOADING == status);
	}

	/**
	 * Update the collection of distinct subscriptions
	 * 
	 * @param objectName
	 * @param hndl
	 * @param mask
	 * @return true if it's a new distinct subscription
	 */
	private boolean updateAliveSubscriptionsOnSubscribe(String objectName,
			Object hndl, int[] mask) {
		boolean b;
		synchronized (listener) {
			// Runs under the listener monitor because the refresh, cleanup and answer paths
			// iterate these same maps.
			HashMap<Object, int[]> lnerToBitmask = aliveSubscriptions.get(objectName);

			if (lnerToBitmask != null) {
				// When the same handle subscribes again, a non-null mask is passed with the stored
				// one to Bits.or. A null mask leaves the stored entry as it is.
				int[] de_mask = lnerToBitmask.get(hndl);
				if (null != de_mask) {
					if (null != mask)
						Bits.or(mask, de_mask);
				} else {
					if (null != mask) {
						// The caller's array is copied, so later changes by the caller do not
						// reach the stored mask.
						de_mask = new int[mask.length];
						System.arraycopy(mask, 0, de_mask, 0, mask.length);
					} else
						de_mask = dummyMask;
					lnerToBitmask.put(hndl, de_mask);
				}
				// The name was already held, so it needs no new queue entry; subscribe uses this
				// result to avoid queueing a name twice.
				b = false;
			} else {
				lnerToBitmask = new HashMap<Object, int[]>();
				int[] de_mask;
				if (null != mask) {
					de_mask = new int[mask.length];
					System.arraycopy(mask, 0, de_mask, 0, mask.length);
				} else
					de_mask = dummyMask;
				lnerToBitmask.put(hndl, de_mask);

				aliveSubscriptions.put(objectName, lnerToBitmask);
				// True only for the first handle on this name.
				b = true;
			}

			// Records the name under the handle in the reverse index whether the handle is new or
			// not.
			HashSet<String> sl = listenerToSubscription.get(hndl);
			if (null == sl) {
				sl = new HashSet<String>();
				listenerToSubscription.put(hndl, sl);
			}
			sl.add(objectName);
		}
		return b;
	}

	/**
	 * Update the collection of distinct subscriptions
	 * 
	 * @param objectName
	 * @param hndl
	 * @param mask
	 */
	private void updateAliveSubscriptionsOnUnsubscribe(String objectName,
			Object hndl, int[] mask) {
		synchronized (listener) {
			HashMap<Object, int[]> lnerToBitmask = aliveSubscriptions.get(objectName);
			if (null != lnerToBitmask) {
				int[] de_mask = lnerToBitmask.get(hndl);
				// The handle is dropped when the call carries no mask, or when Bits.notAnd_Test on
				// the two masks is false. Only this name leaves its reverse-index entry.
				if (null != de_mask
						&& (null == mask || !Bits.notAnd_Test(mask, de_mask))) {
					lnerToBitmask.remove(hndl);
					if (lnerToBitmask.isEmpty()) {
						aliveSubscriptions.remove(objectName);
						// With no handle left, the name also leaves the pending queue, so refresh
						// and cleanup never evaluate a name that no one wants.
						pendingSubscriptionsQueue.remove(objectName);
					}

					HashSet<String> sl = listenerToSubscription.get(hndl);
					if (null != sl) {
						sl.remove(objectName);
						if (sl.isEmpty())
							listenerToSubscription.remove(hndl);
					}
				}
			}
		}
	}

	/**
	 * Update the collection of distinct subscriptions
	 * 
	 * @param objectName
	 */
	private void updateAliveSubscriptionsOnUnpublish(String objectName) {
		// Every handle of the unpublished object drops this name from its reverse-index entry.
		synchronized (listener) {
			HashMap<Object, int[]> lnerToBitmask = aliveSubscriptions.get(objectName);
			if (null != lnerToBitmask) {
				Iterator<Object> it = lnerToBitmask.keySet().iterator();
				while (it.hasNext())
					listener.removeSubscriptionFromlistenerToSubscription(it.next(), objectName);

				aliveSubscriptions.remove(objectName);
			}
		}
	}

	/**
	 * Call the EntitlementManager to authorize the subscription
	 *
	 * @param name
	 *            Subscribe object name
	 * @param mylistener
	 *            subscription listener
	 * @param mask
	 *            bitmask in case of MkvRecord
	 */
	@Override
	public boolean subscribe(String name, Object mylistener, int[] mask) {
		// Local objects skip entitlement. Returning false means the manager keeps nothing for this
		// name.
		if (mkv.getPublishManager().getMkvObject(name).isLocal())
			return false;

		synchronized (listener) {
			// OFF and UNSUPPORTED release everything at once. UNDEF, POLICYWAIT, LOADING and ON
			// hold the subscription.
			int status = listener.getDataEntitlementStatus();

			if (status == DATAENT_OFF || status == DATAENT_UNSUPPORTED)
				return false; // entitled off or unsupported

			String src = extractSrcToken(name);
			if (src == null) // invalid subscription
				return false;

			// Once the map is complete (ON), a source missing from it is left to the caller, which
			// matches how cleanupDataEntSub_ON releases such names. During a transient status the
			// subscription is held instead.
			if (status == DATAENT_ON && !entdSources.haveSource(src))
				return false;

			// update the collection of distinct subscriptions
			boolean newAliveSubscription = updateAliveSubscriptionsOnSubscribe(
					name, mylistener, mask);

			// If the source resolves, the request is sent now. Otherwise only the first handle on
			// a name queues it, and later handles wait in aliveSubscriptions under the same queue
			// entry.
			EntdSources.EntitledSource entdSource = entdSources.findSource(src);
			if (null != entdSource)
				listener.eval(name, entdSource, mylistener);
			else if (newAliveSubscription) {
				/**
				 * enqueuing the pending subscription
				 */
				synchronized (listener) {
					pendingSubscriptionsQueue.add(name);
				}
			}
		}
		// True means the subscription is held here until an entitlement answer or a status change
		// releases it.
		return true;
	}

	/**
	 * Update the alive subscriptions on unsubscription
	 *
	 * @param objectName
	 *            Unsubscribe object name
	 * @param hndl
	 *            subscription listener
	 * @param mask
	 *            bitmask in case of MkvRecord
	 * @throws MkvConnectionException
	 */
	@Override
	public void unsubscribe(String objectName, Object hndl, int[] mask)
			throws MkvConnectionException {
		// Names without a source token were never recorded by subscribe, so there is nothing to
		// remove.
		String src = extractSrcToken(objectName);
		if (src == null)
			return;
		updateAliveSubscriptionsOnUnsubscribe(objectName, hndl, mask);
	}

	/**
	 * Drop all pending and alive subscriptions
	 *
	 */
	public void unsubscribeAll() {
		synchronized (listener) {
			pendingSubscriptionsQueue.clear();
			aliveSubscriptions.clear();
			listenerToSubscription.clear();
		}
	}

	/**
	 * Drop all alive subscriptions of the given listener
	 *
	 */
	@Override
	public void unsubscribeAll(Object lner) {
		synchronized (listener) {
			// The handle's own name set is read instead of scanning every name. Each name that
			// loses its last handle also leaves the pending queue.
			HashSet<String> sl = listenerToSubscription.get(lner);
			if (null != sl) {
				Iterator<String> it = sl.iterator();
				while (it.hasNext()) {
					final String objectName = it.next();
					HashMap<Object, int[]> lnerTobitmask = aliveSubscriptions.get(objectName);
					if (null != lnerTobitmask) {
						lnerTobitmask.remove(lner);
						if (lnerTobitmask.isEmpty()) {
							aliveSubscriptions.remove(objectName);
							pendingSubscriptionsQueue.remove(objectName);
						}
					}
				}

				// The whole set is dropped after the loop instead of name by name, which keeps the
				// iterator valid.
				listenerToSubscription.remove(lner);
			}
		}
	}

	/**
	 * Builds the entitled-source map. Each policy source has a chain, and each record in that
	 * chain carries SourceName, ServiceMask and Enabled fields. Chain events arrive in onSupply
	 * and record images in onFullUpdate. It counts chains and not-yet-supplied records so the
	 * Listener can tell when loading is finished. Its own monitor guards its maps and counters.
	 */
	private class EntdSources implements MkvRecordListener, MkvChainListener {
		/**
		 * Maps an entitled source name, taken from a record's SourceName field, to its mask and to
		 * the set of chain source tokens that listed it.
		 */
		private HashMap<String, EntitledSourceEntry> entdSources = new HashMap<String, EntitledSourceEntry>();
		private HashMap<String, Integer> subscribedRecords = new HashMap<String, Integer>();
		private HashMap<String, Integer> subscribedChains = new HashMap<String, Integer>();

		/**
		 * Counts records still in ES_REC_SUBSCRIBED. Zero means every subscribed record has
		 * delivered a first image, and this is what sets the listIsComplete flag.
		 */
		private int subscribedAndNotSuppliedRecordCounter = 0;
		/**
		 * Subscribed plus lost must equal the number of policy sources before loading can finish.
		 * An unpublish moves one count from this counter to the lost one, so the sum is unchanged.
		 */
		private int subscribedChainsCounter = 0;
		private int lostChainsCounter = 0;

		/**
		 * Produces entries such as "{MKT,6,SRC1,} ", with the order following the hash maps.
		 */
		public synchronized String toString() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, EntitledSourceEntry>> it = entdSources
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, EntitledSourceEntry> me = it.next();
				String name = me.getKey();
				EntitledSourceEntry e = me.getValue();
				sb.append("{").append(name).append(",").append(e.serviceMask)
						.append(",");
				Iterator<String> kt = e.serviceSources.iterator();
				while (kt.hasNext())
					sb.append(kt.next()).append(",");
				sb.append("} ");
			}
			return sb.toString();
		}

		/**
		 * Mutable map value. The latest enabled record overwrites the mask, and the service-source
		 * set grows as more chains list the same name.
		 */
		private class EntitledSourceEntry {
			int serviceMask;
			HashSet<String> serviceSources;

			EntitledSourceEntry(String serviceName, int serviceMask) {
				this.serviceSources = new HashSet<String>();
				this.serviceSources.add(serviceName);
				this.serviceMask = serviceMask;
			}
		}

		/**
		 * The answer from findSource: the mask and the single service source chosen for the
		 * entitlement request.
		 */
		class EntitledSource {
			private final int serviceMask;
			private final String serviceSource;

			EntitledSource(int serviceMask, String serviceSource) {
				this.serviceMask = serviceMask;
				this.serviceSource = serviceSource;
			}
		}

		/**
		 * Remove mapping from entdSource to serviceName
		 *
		 * @param serviceSource
		 * @return ENTD_SRC_DEL if serviceName is the last source for entdSource
		 * 		   ENTD_SRC_RWT otherwise
		 * 		   or ENTD_SRC_ADD if no mapping entdSource-serviceName
		 */
		private int removeEntdSource(String serviceSource, String entitledSource) {
			// An unknown name returns ENTD_SRC_ADD, which here means nothing was removed, not that
			// something was inserted.
			EntitledSourceEntry entry = entdSources.get(entitledSource);

			if (entry != null) {
				entry.serviceSources.remove(serviceSource);

				if (entry.serviceSources.size() == 0) { // delete
					entdSources.remove(entitledSource); // entry not more available
					return ENTD_SRC_DEL;
				}
				return ENTD_SRC_RWT;
			}
			return ENTD_SRC_ADD;
		}

		/**
		 * Forgets every subscribed record whose third token matches the chain's source token, and
		 * removes that source from the entry keyed by the record's fourth token. It expects at
		 * least three tokens in the chain name and four in each matching record name; shorter
		 * names raise ArrayIndexOutOfBoundsException.
		 */
		private void cleanupSubscribedDataSourcesFromChain(String chainName) {
			String[] chainTokens = chainName.split("\\.");
			String serviceSource = chainTokens[2];

			Iterator<Map.Entry<String, Integer>> it = subscribedRecords.entrySet()
					.iterator();
			while (it.hasNext()) {
				String recordName = (String) it.next().getKey();
				String[] recordTokens = recordName.split("\\.");

				if (serviceSource.equals(recordTokens[2])) {
					removeEntdSource(serviceSource, recordTokens[3]);
					// remove from the list of subscribed Records
					it.remove();
				}
			}
		}

		/**
		 * Builds the chain name for a source token, e.g. SRC1 gives
		 * EUR.ES_C_ENTITLED_SOURCE.SRC1.ES_C_ENTITLED_SOURCE.
		 */
		private String srcToChainName(String src) {
			StringBuilder sb = new StringBuilder();
			sb.append(DataEntitlementManager_Impl.ENTD_SOURCE_CURRENCY)
					.append(".")
					.append(DataEntitlementManager_Impl.ENTD_SOURCE_INSTRUMENT)
					.append(".").append(src).append(".")
					.append(DataEntitlementManager_Impl.ENTD_SOURCE_INSTRUMENT);
			return sb.toString();
		}

		/**
		 * Subscription Entitled Source Manager Chain
		 * @param chainName
		 */
		synchronized void subscribeEntitledSourcesChain(String chainName) {
			// Does nothing if the chain is not known yet or this object already subscribes to it;
			// onPublish calls again when the chain appears.
			MkvChain chain = mkv.getPublishManager().getMkvChain(chainName);
			if (chain != null && !chain.isSubscribed(this)) {
				/**
				 * Each time we should check the status of the chain
				 */
				Integer chainStatus = subscribedChains.get(chainName);
				if (chainStatus != null
						&& chainStatus.intValue() == ES_CHAIN_LOST) {
					/**
					 * the chain was lost: reset its state and drop the
					 * entitled sources it supplied
					 */
					lostChainsCounter--;
					subscribedChains.remove(chainName);
					cleanupSubscribedDataSourcesFromChain(chainName);

					if (mkv.checkLog(40))
						mkv.log.add(40, "PSH::DataEntitlement,"
								+ "entitled sources chain {" + chainName
								+ "} reset");
				}

				try {
					// On MkvException the status and counter stay unchanged, so the completion
					// check cannot pass for this source until a later publish subscribes it.
					chain.subscribe_int_noentcheck(this);
					subscribedChains.put(chainName, new Integer(
							ES_CHAIN_SUBSCRIBED));
					++subscribedChainsCounter;
				} catch (MkvException e) {
				}
			}
		}

		/**
		 * Mark a subscribed entitled sources chain as lost on unpublish
		 *
		 * @param chainName
		 */
		synchronized void manageEntitledSourcesChainUnpublish(String chainName) {
			/**
			 * Each time we should check the status of the chain
			 */
			Integer chainStatus = subscribedChains.get(chainName);
			// Only tracked chains that are subscribed or supplied change. An untracked chain, or
			// one already lost, is ignored, so repeated unpublishes count only once.
			if (chainStatus != null
					&& (chainStatus.intValue() == ES_CHAIN_SUBSCRIBED || chainStatus
							.intValue() == ES_CHAIN_SUPPLIED)) {
				subscribedChains.put(chainName, new Integer(ES_CHAIN_LOST));
				lostChainsCounter++;
				subscribedChainsCounter--;
			}
		}

		/**
		 * Release the entitled sources subscriptions.
		 */
		synchronized void reset() {
			if (mkv.checkLog(40))
				mkv.log.add(40, "PSH::DataEntitlement"
						+ ", Entitled sources cleanup");

			// Releases every record and chain this object subscribed, ignoring errors, and resets
			// all counters and the map so a new policy starts empty.
			Iterator<String> it = subscribedRecords.keySet().iterator();
			while (it.hasNext())
				try {
					mkv.getPublishManager().getMkvRecord((String) it.next())
							.unsubscribe_int_noentcheck(this);
				} catch (MkvException e) {
				}
			subscribedRecords.clear();
			subscribedAndNotSuppliedRecordCounter = 0;
			Iterator<String> kt = subscribedChains.keySet().iterator();
			while (kt.hasNext())
				try {
					MkvChain chain = mkv.getPublishManager().getMkvChain((String) kt.next());
					if (null != chain)
						chain.unsubscribe_int_noentcheck(this);
				} catch (MkvException e) {
				}
			subscribedChains.clear();
			subscribedChainsCounter = 0;
			lostChainsCounter = 0;
			entdSources.clear();
		}

		synchronized int getSubscribedChainsNum() {
			return subscribedChainsCounter;
		}

		synchronized int getLostChainsNum() {
			return lostChainsCounter;
		}

		/**
		 * Picks the first service source for which haveEntService reports true for code 0. If none
		 * does, the loop leaves the last one it iterated, so any entry with a non-empty set still
		 * gives a result.
		 */
		synchronized EntitledSource findSource(String name) {
			EntitledSource r = null;
			EntitledSourceEntry e = entdSources.get(name);
			if (e != null) {
				String serviceSource = null;
				Iterator<String> it = e.serviceSources.iterator();
				while (it.hasNext()) {
					serviceSource = (String) it.next();
					if (mkv.getEntitlementManager().haveEntService(
							serviceSource, /* Subscribe */0))
						break;
				}
				if (null != serviceSource)
					r = new EntitledSource(e.serviceMask, serviceSource);
				return r;
			}
			return r;
		}

		/**
		 * Used by subscribe only when the status is ON.
		 */
		synchronized boolean haveSource(String src) {
			return null != entdSources.get(src);
		}

		/**
		 * Add/Update a Mapping of entitled source {entitledSrc}:serviceMask
		 * refers to mapping {serviceName}:serviceMask
		 *
		 * check if initial download is completed
		 *
		 * @param entSrc
		 * @param serviceMask
		 * @param enabled
		 * @param entService
		 */
		private void updateList(String entSrc, int serviceMask, int enabled,
				String entService) {
			// Enabled 1 inserts or updates, enabled 0 removes, and any other value changes
			// nothing. Example: SourceName MKT with mask 6 and enabled 1 from a record in chain
			// SRC1 gives MKT -> {6, {SRC1}}. If chain SRC2 then lists MKT, SRC2 is added to the
			// set and the mask is overwritten.
			int action = 0;
			if (1 == enabled) {
				// +
				EntitledSourceEntry e = entdSources.get(entSrc);
				if (e == null) { // -> Insert
					action = ENTD_SRC_ADD;
					e = new EntitledSourceEntry(entService, serviceMask);
					entdSources.put(entSrc, e);
				} else { // update mapping entdSource -> serviceName
					action = ENTD_SRC_RWT;
					e.serviceMask = serviceMask;
					e.serviceSources.add(entService);

				}
				if (mkv.checkLog(40))
					mkv.log.add(40, "PSH::DataEntitlement"
							+ ", "
							+ (action == ENTD_SRC_ADD ? "Insert" : "Update")
							+ " entitled source {" + entSrc + "}" + ", mask {"
							+ serviceMask + "}" + ", entService {" + entService
							+ "}");
				// listIsComplete is true only when no subscribed record is still waiting for its
				// first image.
				listener.entitledSourcesEventHndl(action, entSrc,
						0 == subscribedAndNotSuppliedRecordCounter);
			} else if (0 == enabled) {
				// After removal the handler gets RWT when other chains still list the name, and
				// DEL otherwise, including for an unknown name. The chain token is passed as the
				// source argument.
				action = removeEntdSource(entService, entSrc);
				if (mkv.checkLog(40))
					mkv.log.add(40, "PSH::DataEntitlement"
							+ ", Remove entitled source {" + entSrc + "}"
							+ ", mask {" + serviceMask + "}" + ", entService {"
							+ entService + "}" + ", action {" + action + "}");
				listener.entitledSourcesEventHndl(
						ENTD_SRC_RWT == action ? ENTD_SRC_RWT : ENTD_SRC_DEL,
						entService, 0 == subscribedAndNotSuppliedRecordCounter);
			}
		}

		/**
		 * Takes the listener monitor before its own, because updateList calls back into the
		 * Listener. Fields are read from the record's current image, not from the supply argument.
		 */
		public void onFullUpdate(MkvRecord record, MkvSupply supply, boolean b) {
			synchronized (listener) {
				synchronized (EntdSources.this) {
					MkvSupply image = record.getSupply();
					int[] indexes;
					try {
						indexes = record
								.getMkvType()
								.getFieldIndexes(
										new String[] { "SourceName",
												"ServiceMask", "Enabled" });
						String sourceName = image.getString(indexes[0]);
						int serviceMask = image.getInt(indexes[1]);
						int enabled = image.getInt(indexes[2]);
						final String recordName = record.getName();

						// The record moves from SUBSCRIBED to SUPPLIED before updateList runs, so
						// the counter it reads already counts this record as supplied.
						Integer recStatus = subscribedRecords.get(recordName);
						if (null != recStatus
								&& ES_REC_SUBSCRIBED == recStatus.intValue()) {
							subscribedRecords.put(recordName, new Integer(
									ES_REC_SUPPLIED)); // SUPPLIED

							subscribedAndNotSuppliedRecordCounter--;
						}

						// The record name's third token is the chain's source token, and it
						// becomes the service source of the entry.
						final String entSrc = recordName.split("\\.")[2];
						updateList(sourceName, serviceMask, enabled, entSrc);
					} catch (MkvException e) {
					}
				}
			}
		}

		/**
		 * Only full images change the map.
		 */
		public void onPartialUpdate(MkvRecord record, MkvSupply supply,
				boolean b) {
		}

		/**
		 * Marks and counts the record before subscribing, so its first image finds it SUBSCRIBED.
		 * If subscribing throws, the mark is undone and the counter restored. Records the publish
		 * manager does not know, or that this object already subscribes, are skipped.
		 */
		private void addRecordSubscription(String recordName) {
			try {
				MkvRecord rec = mkv.getPublishManager()
						.getMkvRecord(recordName);
				if (rec != null && !rec.isSubscribed(this)) {
					subscribedAndNotSuppliedRecordCounter++;
					subscribedRecords.put(recordName, new Integer(
							ES_REC_SUBSCRIBED));
					rec.subscribe_int_noentcheck(this);
				}
			} catch (MkvException e) {
				Integer recStatus = subscribedRecords.remove(recordName);
				if (null != recStatus
						&& ES_REC_SUBSCRIBED == recStatus.intValue())
					subscribedAndNotSuppliedRecordCounter--;
			}
		}

		/**
		 * Actions without a case here are ignored, and an MkvException from any case is swallowed.
		 */
		public synchronized void onSupply(MkvChain chain, String record,
				int pos, MkvChainAction action) {
			try {
				switch (action.intValue()) {
				// A record still waiting for its first image leaves subscribedRecords and the
				// counter. A record already SUPPLIED keeps its entry, so chain cleanup and reset
				// still visit it.
				case 0:
					Integer recStatus = subscribedRecords.get(record);
					if (null != recStatus
							&& ES_REC_SUBSCRIBED == recStatus.intValue()) {
						subscribedRecords.remove(record);
						subscribedAndNotSuppliedRecordCounter--;
					}
					mkv.getPublishManager().getMkvRecord(record)
							.unsubscribe_int_noentcheck(this);
					break;
				// Both codes add a single record; addRecordSubscription skips one that is already
				// subscribed.
				case 1:
				case 2:
					addRecordSubscription(record);
					break;

				case 5:
					// subscribe every record currently in the chain
					Object[] records = chain.toArray();
					for (int i = 0; i < records.length; i++)
						addRecordSubscription((String) records[i]);

					// Marking the chain SUPPLIED leaves the counters alone, because the chain was
					// already counted when it was subscribed.
					subscribedChains.put(chain.getName(), new Integer(
							ES_CHAIN_SUPPLIED));
					break;
				}
			} catch (MkvException e) {
			}
		}
	}

	/**
	 * Start function
	 */
	@Override
	public void start() {
		// Both registrations send events to the same Listener, so no policy or chain event is
		// handled before this call.
		mkv.getPublishManager().addPublishListener(listener);
		mkv.getPlatform().addPlatformListener(listener);
	}

	/**
	 * Called with true when the status enters UNDEF, POLICYWAIT or LOADING from a settled state,
	 * and with false on the way back.
	 */
	interface DataEntitlementTransientStatusChangeListener {
		void onDataEntitlementTransientStatusChange(boolean isStatusTransient);
	}
	
	/**
	 * Set a DataEntitlementTransientStatusChangeListener
	 * 
	 * @return a boolean value indicating if the Data Entitlement is transient or not
	 */
	boolean setDataEntitlementTransientStatusChangeListener(DataEntitlementTransientStatusChangeListener lner) {
		// The returned flag lets a new listener start from the current state, since it is only
		// told about later changes.
		return listener.setDataEntitlementTransientStatusChangeListener(lner);
	}

	/**
	 * Receives publish, platform and policy-record events, runs the status machine and evaluates
	 * held subscriptions. entitlementSources holds the source tokens from the policy record, and
	 * one chain is expected per token.
	 */
	private class Listener implements MkvPublishListener, MkvRecordListener,
			MkvPlatformListener {

		// Data entitlement - PSH behaviors
		private HashSet<String> entitlementSources = new HashSet<String>();
		/**
		 * The last applied policy status and source string, which onFullUpdate compares with each
		 * new image so an unchanged policy is not applied again.
		 */
		private int _savedPolicy = 0;
		private String _savedServiceList = "";
		/**
		 * False until the first policy image is applied, so that image is applied even when it
		 * matches the initial defaults.
		 */
		private boolean _isEntPolicyAlreadyAcquired = false;
		/**
		 * The status captured at UNREGISTER. An unchanged policy image restores it, and it is then
		 * cleared.
		 */
		private int _unreg_dataent_status = 0;
		private int _dataent_status = DATAENT_UNDEF;
		private HashSet<DataEntitlementTransientStatusChangeListener> lners = new HashSet<DataEntitlementTransientStatusChangeListener>();
		
		/**
		 * Service-mask bits: bit 2 puts the instrument token in the request as container, and bit
		 * 4 puts the record token in as object. A cleared bit sends "*" instead.
		 */
		private final static int ES_ENTSERVICEMASK_CONTAINER = 2; // instrument token
		private final static int ES_SERVICEMASK_OBJECT = 4; // record token

		boolean setDataEntitlementTransientStatusChangeListener(DataEntitlementTransientStatusChangeListener lner) {
			boolean res;
			synchronized (lners) {
				lners.add(lner);
				res = isTransientStatus(_dataent_status);
			}
			return res;
		}
		
		public void onSubscribe(MkvObject obj) {

		}

		/**
		 * Every unpublish first forgets the held subscriptions on that name. After that only chain
		 * objects matter, and only while the status is LOADING or ON.
		 */
		public void onPublish(MkvObject object, boolean start, boolean dwl) {
			if (!start) // unpublish
				updateAliveSubscriptionsOnUnpublish(object.getName());

			if (object.ObjType.intValue() == 0 /* chain */
					&& (DATAENT_LOADING == getDataEntitlementStatus() || DATAENT_ON == getDataEntitlementStatus())) {
				final String chainName = object.getName();
				final String[] splitId = object.getName().split("\\.");
				// Only four-token names shaped like the entitled-source chains qualify.
				if (splitId.length == 4
						&& splitId[0].equals(ENTD_SOURCE_CURRENCY)
						&& splitId[1].equals(ENTD_SOURCE_INSTRUMENT)
						&& splitId[3].equals(ENTD_SOURCE_INSTRUMENT)) {

					if (mkv.checkLog(40))
						mkv.log.add(40, "PSH::DataEntitlement"
								+ ", " + (start ? "PUB" : "UNPUB")
								+ ",entitled sources chain {" + chainName + "}");

					// Publishing a chain for a policy source subscribes it and enters LOADING, so
					// an ON state reopens loading. Any other case, including an unpublish, marks a
					// tracked chain as lost.
					if (start && entitlementSources.contains(extractSrcToken(chainName))) {
						entdSources.subscribeEntitledSourcesChain(chainName);

						changeStatus(DATAENT_LOADING);
					} else {
						entdSources.manageEntitledSourcesChainUnpublish(chainName);
					}
				}
			}
		}

		/**
		 * Tells the waiting handle that its subscription was refused. Code 22 is set on the
		 * object; a chain then gets an ERROR onSupply and a record gets onFullUpdate with an empty
		 * supply. A null object or any other type gets no callback, and a handle of the wrong
		 * listener type fails the cast.
		 */
		private void manageSubscriptionError(MkvObject obj, Object hndl) {
			if (obj != null)
				switch (obj.getMkvObjectType().intValue()) {
				case 0: // chain
					MkvChain chain = (MkvChain) obj;
					chain.setErrorCode(PSH_SUPPLY_ERR_NOT_ENTITLED);
					((MkvChainListener) hndl).onSupply(chain, "", -1,
							MkvChainAction.ERROR);
					break;
				case 1: // record
					MkvRecord rec = (MkvRecord) obj;
					rec.setErrorCode(PSH_SUPPLY_ERR_NOT_ENTITLED);
					((MkvRecordListener) hndl).onFullUpdate(rec,
							MkvSupplyFactory.create(new Object[0]), true);
					break;
				}
		}

		/**
		 * Makes the held subscription real with subscribe_int_noentcheck, passing the stored mask
		 * for records and patterns. err, a missing object or a connection failure take the refusal
		 * path instead.
		 */
		private void manageSubscription(String objectName, Object hndl,
				int[] mask, boolean err) {
			final MkvObject obj = mkv.getPublishManager().getMkvObject(
					objectName);
	
			if (obj != null && !err)
				try {
					switch (obj.getMkvObjectType().intValue()) {
					case 0: // chain
						((MkvChain) obj).subscribe_int_noentcheck((MkvChainListener) hndl);
						break;
					case 1: // record
						((MkvRecord) obj).subscribe_int_noentcheck((MkvRecordListener) hndl, mask);
						break;
					case 10: // pattern
						((MkvPattern) obj).subscribe_int_noentcheck((MkvRecordListener) hndl, mask);
						break;
					}
				} catch (MkvConnectionException e) {
					manageSubscriptionError(obj, hndl);
				}
			else {
				manageSubscriptionError(obj, hndl);
			}
		}

		/**
		 * Callback for one name and handle pair, carrying what is needed to release that pair when
		 * the answer comes.
		 */
		private class DataEntitlementRequestListener implements
				MkvEntitlementRequestEvalListener {
			final String objectName;
			final Object hndl;

			DataEntitlementRequestListener(String objectName, Object hndl) {
				this.objectName = objectName;
				this.hndl = hndl;
			}

			public void onRequestEvaluated(MkvEntitlementRequest request,
					MkvEntitlementPermission permission) {
				// Every permission value other than 100 is treated as a refusal.
				final boolean err = (permission.intValue() != 100);

				synchronized (listener) {
					// Both indexes drop the pair before subscribing or refusing, so a handle that
					// unsubscribed while its request was pending finds no mask here and gets
					// nothing.
					removeSubscriptionFromlistenerToSubscription(hndl, objectName);

					HashMap<Object, int[]> lnerToBitmask = aliveSubscriptions.get(objectName);
					if (null != lnerToBitmask) {
						int[] bitmask = lnerToBitmask.remove(hndl);
						// A non-sentinel mask that Bits.isEmpty reports empty gets no call at all.
						// The sentinel is tested by reference first, so a maskless subscription
						// still goes through whatever Bits.isEmpty says about a zero-length array.
						if (null != bitmask && (bitmask == dummyMask || !Bits.isEmpty(bitmask)))
							manageSubscription(objectName, hndl, bitmask, err);

						if (lnerToBitmask.isEmpty())
							aliveSubscriptions.remove(objectName);
					}
				}
			}
		}

		/**
		 * Builds the request service from the name and the source's mask. With mask 6,
		 * EUR.BOND.SRC1.REC1 gives (*, SRC1, BOND, REC1); with mask 0 it gives (*, SRC1, *, *).
		 * The answer arrives later in DataEntitlementRequestListener.
		 */
		void eval(String objectName, EntdSources.EntitledSource entdSource, Object hndl) {
			final String serviceType = "*";
			final String serviceName = extractSrcToken(objectName);
			final String serviceContainer = ((0 != (entdSource.serviceMask & ES_ENTSERVICEMASK_CONTAINER)) ? extractInstrumentToken(objectName) : "*");
			final String serviceObject = ((0 != (entdSource.serviceMask & ES_SERVICEMASK_OBJECT)) ? extractRecordToken(objectName) : "*");

			final MkvEntitlementRequest req = new MkvEntitlementRequest(
					new MkvEntitlementRequest.Service(serviceType, serviceName,
							serviceContainer, serviceObject), "Subscribe",
					entdSource.serviceSource);

			if (mkv.checkLog(1))
				mkv.log.add(1, "PSH::DataEntitlement"
						+ ", entitlement request " + req.toString());

			mkv.getEntitlementManager().eval(req, new DataEntitlementRequestListener(objectName, hndl));
		}

		private void removeSubscriptionFromlistenerToSubscription(Object hndl, String subscription) {
			synchronized (listener) {
				HashSet<String> s = listenerToSubscription.get(hndl);
				if (s != null) {
					s.remove(subscription);
					if (s.isEmpty())
						listenerToSubscription.remove(hndl);
				}
			}
		}

		/**
		 * Sends requests for queued names whose source now resolves, limited to source src unless
		 * src is null. Unresolved names stay queued: with only SRC1 mapped, EUR.A.SRC1.R is sent
		 * and EUR.B.SRC2.R stays.
		 */
		private void refreshDataEntSub(String src) {
			synchronized (listener) {
				Iterator<String> it = pendingSubscriptionsQueue.iterator();
				while (it.hasNext()) {
					final String objName = (String) it.next();
					final String objSrc = extractSrcToken(objName);
					final EntdSources.EntitledSource entdSource = entdSources.findSource(objSrc);
					if (null != entdSource
							&& (null == src || src.equals(objSrc))) {
						HashMap<Object, int[]> lnerToBitmask = aliveSubscriptions.get(objName);
						if (null != lnerToBitmask) {
							Iterator<Object> jt = lnerToBitmask.keySet().iterator();
							while (jt.hasNext())
								eval(objName, entdSource, jt.next());
						}
						// The handles stay in aliveSubscriptions until their answers arrive.
						it.remove(); /* evaluation done */
					} // exists mapping
				} // next subscription
			}
		}

		/**
		 * Settles every queued name once the map is complete. A name whose source resolves sends
		 * one request per handle. A name whose source does not resolve has each handle subscribed
		 * directly, without a request, and removed from both indexes. The queue ends empty.
		 */
		private void cleanupDataEntSub_ON() {
			synchronized (listener) {
				Iterator<String> it = pendingSubscriptionsQueue.iterator();

				while (it.hasNext()) {
					final String objName = it.next();
					final String objSrc = extractSrcToken(objName);
					HashMap<Object, int[]> lnerToBitmask = aliveSubscriptions.get(objName);
					if (null != lnerToBitmask) {
						Iterator<Map.Entry<Object, int[]>> jt = lnerToBitmask.entrySet().iterator();
						while (jt.hasNext()) {
							Map.Entry<Object, int[]> e = jt.next();
							Object hndl = e.getKey();
							final EntdSources.EntitledSource entdSource = entdSources.findSource(objSrc);
							if (null != entdSource)
								eval(objName, entdSource, hndl);
							else {
								int[] mask = (int[]) e.getValue();
								if (mask == dummyMask || !Bits.isEmpty(mask))
									manageSubscription(objName, hndl, mask, false);

								jt.remove();
								removeSubscriptionFromlistenerToSubscription(hndl, objName);
								if (lnerToBitmask.isEmpty())
									aliveSubscriptions.remove(objName);
							}
						}
					}
					it.remove(); /* evaluation done */
				}
			}
		}

		/**
		 * Used for OFF and UNSUPPORTED. The queue is copied and cleared first, then every handle
		 * on those names is subscribed directly and removed from both indexes. Handles on names
		 * that are not queued, such as ones waiting for an answer, are left alone.
		 */
		private void cleanupDataEntSub_OFF() {
			synchronized (listener) {
				final String[] lnera = (String[]) pendingSubscriptionsQueue.toArray(new String[pendingSubscriptionsQueue.size()]);
				pendingSubscriptionsQueue.clear();

				for (int i = 0; i < lnera.length; i++) {
					final String objName = lnera[i];
					HashMap<Object, int[]> lnerToBitmask = aliveSubscriptions.get(objName);
					if (null != lnerToBitmask) {
						Iterator<Map.Entry<Object, int[]>> jt = lnerToBitmask.entrySet().iterator();
						while (jt.hasNext()) {
							Map.Entry<Object, int[]> e = jt.next();
							Object hndl = e.getKey();
							int[] mask = (int[]) e.getValue();
							if (!Bits.isEmpty(mask) || mask == dummyMask)
								manageSubscription(objName, hndl, mask, false);

							jt.remove();
							removeSubscriptionFromlistenerToSubscription(hndl, objName);

							if (lnerToBitmask.isEmpty())
								aliveSubscriptions.remove(objName);
						}
					}
				}
			}
		}

		void entitledSourcesEventHndl(int action, String entitledSrc, boolean listIsComplete) {
			switch (action) {
			case ENTD_SRC_ADD:
				// A new mapping during LOADING releases the queued names for that source at once
				// instead of waiting for the load to finish.
				if (DATAENT_LOADING == getDataEntitlementStatus()) {
					refreshDataEntSub(entitledSrc);
					if (mkv.checkLog(1))
						mkv.log.add(1, "PSH::DataEntitlement"
								+ ", refresh pending subscriptions");
				}
				break;
			default:
				break;
			}

			if (mkv.checkLog(40))
				mkv.log.add(40, "PSH::DataEntitlement"
						+ ", servicesNum {" + entitlementSources.size() + "}"
						+ ", subscribedChains {"
						+ entdSources.getSubscribedChainsNum() + "}"
						+ ", lostChains {" + entdSources.getLostChainsNum()
						+ "}");

			/*
			 * Checks if all the Entitled Sources have been downloaded and all
			 * Chains subscribed/lost.
			 * 
			 * 1. Close the startup sequence
			 * 		Change DATAENT status: {DATAENT_LOADING} -> {DATAENT_ON}
			 * 2. Remove pending data subscription that aren't refers to any mapping {src}:serviceMask
			 *    It means release resources to Pending data subscription because they refers to Entitled services not available
			 */
			if (DATAENT_LOADING == getDataEntitlementStatus()
					&& entitlementSources.size() == entdSources.getSubscribedChainsNum()
							+ entdSources.getLostChainsNum()
					&& listIsComplete) {

				if (mkv.checkLog(1))
					mkv.log.add(1, "PSH::DataEntitlement"
							+ ", entitled sources download completed "
							+ entdSources.toString());

				// Example: policy sources A and B give size 2. With chain A subscribed and chain B
				// lost, 2 == 1 + 1, and if no record is waiting for its first image the status
				// moves to ON. Both steps run under the monitor subscribe holds, so no subscribe
				// can come in between them.
				synchronized (this) {
					changeStatus(DATAENT_ON);
					cleanupDataEntSub_ON();
				}
			}
		}

		// Data entitlement - PSH behaviors
		public synchronized int getDataEntitlementStatus() {
			return _dataent_status;
		}

		/**
		 * Listeners hear only crossings between transient and settled: LOADING to ON sends false,
		 * while POLICYWAIT to LOADING sends nothing. The snapshot is taken under the monitor, and
		 * the callbacks run outside this method's own synchronized block.
		 */
		private void changeStatus(int status) {
			if (mkv.checkLog(1))
				mkv.log.add(1, "PSH::DataEntitlement" + ", change status {" + _dataent_status + ":"
						+ DATAENT_STATUS_STRINGS[_dataent_status] + "} -> {" + status + ":"
						+ DATAENT_STATUS_STRINGS[status] + "}");
			
			boolean toNotify = (isTransientStatus(_dataent_status) != isTransientStatus(status));
			Object[] lnersToNotify;
			synchronized (this) {
				_dataent_status = status;
				lnersToNotify = toNotify ? lners.toArray() : null;
			}
			if (null != lnersToNotify)
				for (int i = 0; i < lnersToNotify.length; i++)
					((DataEntitlementTransientStatusChangeListener) lnersToNotify[i]).onDataEntitlementTransientStatusChange(isTransientStatus(status));
		}

		/**
		 * Acts only when start is true and the component is the remote side of the CS connection.
		 */
		public void onPublishIdle(String component, boolean start) {
			final MkvConnection csConn = mkv.getPlatform().getConnectionManager().getCSConnection();

			if (start && null != csConn
					&& component.equals(csConn.getRemoteComponent())) {

				String csRemoteServices = csConn.getRemoteServices().trim();
				// Blank remote services fall back to CS. "  SVC1 " gives
				// EUR.CONFIGURATION.SVC1.ENTITLEMENT, and "" gives
				// EUR.CONFIGURATION.CS.ENTITLEMENT.
				final String regServiceName = csRemoteServices.length() != 0 ? csRemoteServices : "CS";
				final String policyRecName = POLICY_RECORD_CURRENCY + "."
						+ POLICY_RECORD_INSTRUMENT + "." + regServiceName + "."
						+ POLICY_RECORD_NAME;

				if (mkv.checkLog(40))
					mkv.log.add(40, "PSH::DataEntitlement"
							+ ", search for policy record {" + policyRecName
							+ "}");

				MkvObject obj = mkv.getPublishManager().getMkvObject(policyRecName);
				// A record found under that name is subscribed once, and the status waits for its
				// image in POLICYWAIT. If subscribing throws, the exception is printed and the
				// status stays as it was.
				if (null != obj
						&& obj.ObjType.intValue() == 1 /* record */) {

					if (mkv.checkLog(40))
						mkv.log.add(40, "PSH::Entitlement"
								+ ", policy record found {" + policyRecName
								+ "}");

					final MkvRecord policyRecord = (MkvRecord) obj;
					if (!policyRecord.isSubscribed(this))
						try {
							policyRecord.subscribe_int_noentcheck(this);

							changeStatus(DATAENT_POLICYWAIT);
						} catch (MkvObjectNotAvailableException e) {
							e.printStackTrace();
						} catch (MkvTypeNotFoundException e) {
							e.printStackTrace();
						} catch (MkvConnectionException e) {
							e.printStackTrace();
						}
				} else {

					// Without a policy record, entitlement is unsupported: the sources are
					// released and every queued subscription goes through directly.
					if (mkv.checkLog(40))
						mkv.log.add(40, "PSH::DataEntitlement"
								+ ", not supported");

					entdSources.reset();

					synchronized (this) {
						changeStatus(DATAENT_UNSUPPORTED);
						cleanupDataEntSub_OFF();
					}
				}
			}
		}

		/**
		 * Restore the status saved on UNREGISTER
		 *
		 * @param unregStatus
		 */
		private void pshentd_src_resumeFromUnregister(final int unregStatus) {
			// Reapplies the saved status with the same follow-up as a live change. LOADING
			// refreshes all queued names, OFF and ON settle the queue, and UNDEF or any other
			// value does nothing.
			switch (unregStatus) {
			case DATAENT_LOADING:
				synchronized (this) {
					changeStatus(DATAENT_LOADING);
					refreshDataEntSub(null);
				}
				break;
			case DATAENT_OFF:
				synchronized (this) {
					changeStatus(DATAENT_OFF);
					cleanupDataEntSub_OFF();
				}
				break;
			case DATAENT_ON:
				synchronized (this) {
					changeStatus(DATAENT_ON);
					cleanupDataEntSub_ON();
				}
				break;
			case DATAENT_UNDEF:
			default:
				break;
			}
		}

		/**
		 * OFF releases the map and lets all queued subscriptions through, LOADING rebuilds from
		 * the given tokens, and any other status changes nothing.
		 */
		private void updatePolicy(int status, String[] sourceList) {
			if (DATAENT_OFF == status) {
				entdSources.reset();

				synchronized (this) {
					changeStatus(DATAENT_OFF);
					cleanupDataEntSub_OFF();
				}
			} else
				if (DATAENT_LOADING == status) {
					/*
					 * Create a new subscription to the chain
					 * This makes the previous version explicitly removed
					 */
					entdSources.reset();
	
					// Empty tokens are dropped: " A  B" splits to "", "A", "B" and yields {A, B}.
					HashSet<String> entitlementSources = new HashSet<String>();
	
					/*
					 * Collect the entitlement service sources
					 */
					for (int i = 0; i < sourceList.length; i++)
						if (sourceList[i].length() != 0)
							entitlementSources.add(sourceList[i]);
	
					// The new set is installed before the chains are subscribed, so onPublish and
					// the completion check compare against it.
					this.entitlementSources = entitlementSources;
	
					Iterator<String> it = entitlementSources.iterator();
					while (it.hasNext()) {
						entdSources.subscribeEntitledSourcesChain(entdSources.srcToChainName(it.next()));
					}
	
					// With an empty list, the handler below sees 0 sources and 0 + 0 chains after
					// reset, so LOADING moves straight on to ON.
					changeStatus(DATAENT_LOADING);
					// No source, so no chain event will run the completion check.
					if (entitlementSources.isEmpty())
						entitledSourcesEventHndl(ENTD_SRC_RWT, null, true);
				}
		}

		/**
		 * Full update of the entitlement policy record
		 *
		 * @param record
		 * @param supply
		 * @param b
		 */
		public void onFullUpdate(MkvRecord record, MkvSupply supply, boolean b) {

			// Parse the content of the policy record
			final MkvSupply image = record.getSupply();
			try {
				// Field reading
				int indexes[] = record
						.getMkvType()
						.getFieldIndexes(
								new String[] { "ENTITLEMENT",
										"ENTITLEMENT_SOURCES" });
				// Reads ENTITLEMENT and ENTITLEMENT_SOURCES from the record's current image; a
				// failed lookup or read drops the whole update.
				final int entitlement = image.getInt(indexes[0]);
				String serviceString = image.getString(indexes[1]);

				if (mkv.checkLog(40)) {
					mkv.log.add(40, "PSH::DataEntitlement"
							+ ", service sources {" + serviceString
							+ (entitlement == 0 && !"".equals(serviceString) ? "} (IGNORING)" : "}"));
					mkv.log.add(40, "PSH::DataEntitlement"
							+ ", entitlement policy {" + entitlement + "}");
				}

				// Ignoring sources when entitlement is off
				serviceString = entitlement == 0 ? "" : serviceString;

				/*
				 * Map the entitlement policy to the status: saved state machine
				 */
				final int policyStatus = entitlement == 0 ? DATAENT_OFF : entitlement == 1 ? DATAENT_LOADING : 0;

				/*
				 * check whether the policy differs from the saved one
				 */
				final boolean isEntPolicyChanged = (_savedPolicy != policyStatus) ||
						!_savedServiceList.equals(serviceString);

				// ENTITLEMENT 0 maps to OFF, 1 to LOADING, and any other value to UNDEF. Example:
				// with LOADING and "A B" saved, an image of 1 with "A B" is unchanged, while 0
				// with "A B" becomes OFF with "" and counts as changed.
				if (isEntPolicyChanged) {

					/**
					 * the policy is being updated below
					 */
					if (mkv.checkLog(40))
						mkv.log.add(40, "PSH::DataEntitlement"
								+ ", Policy updating in progress");
				} else {

					// An unchanged policy after UNREGISTER restores the status saved then. A
					// changed one is applied from scratch below, and in both cases the saved
					// status is then discarded.
					if (DATAENT_LOADING == _unreg_dataent_status || DATAENT_ON == _unreg_dataent_status ||	DATAENT_OFF == _unreg_dataent_status) {

						if (mkv.checkLog(40))
							mkv.log.add(40, "PSH::DataEntitlement"
									+ ", resuming from UNREGISTER");

						pshentd_src_resumeFromUnregister(_unreg_dataent_status);
					}
				}
				_unreg_dataent_status = DATAENT_UNDEF;

				// Updating entitlement policies
				if (!_isEntPolicyAlreadyAcquired || isEntPolicyChanged) {
					// The first image is always applied, and after that only changed ones are; the
					// saved values are updated only when a policy is applied.
					updatePolicy(policyStatus, serviceString.split("[\\t ]+"));

					_isEntPolicyAlreadyAcquired = true;
					_savedPolicy = policyStatus;
					_savedServiceList = serviceString;
				}
			} catch (MkvException e) {
			}
		}

		public void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
		}

		public void onComponent(MkvComponent component, boolean registered) {
		}

		public void onConnect(String component, boolean connected) {
		}

		/**
		 * Saving the status here lets the next unchanged policy image resume it without resetting
		 * or resubscribing the source chains.
		 */
		public synchronized void onMain(MkvPlatformEvent event) {
			if (event.equals(MkvPlatformEvent.UNREGISTER))
				_unreg_dataent_status = _dataent_status;
		}
	}
}
