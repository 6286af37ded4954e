/*
 * Gates subscriptions to remote data behind a data entitlement policy. Each subscribe call records
 * the object name, the handle and a mask copy in aliveSubscriptions, then either evaluates it at
 * once against a known entitled source or parks the name in pendingSubscriptionsQueue. The inner
 * Listener reads the policy record and moves a status through UNDEF, UNSUPPORTED, POLICYWAIT,
 * LOADING, OFF and ON; on those transitions it re-evaluates the parked names or subscribes them
 * directly. EntdSources subscribes one chain per policy source, plus the chains' records, to build
 * the source map that findSource consults. The shared maps are guarded by the outer instance's
 * monitor, often taken after the publish manager and then the subscribe manager, and start must be
 * called to attach the listener.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvEntitlementPermission;
import com.selvolix.mkv.enums.MkvObjectType;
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
 * Entitlement front end for remote subscriptions; all mutable state lives in the three bookkeeping
 * collections below, in Listener and in EntdSources, and is read and written under this object's
 * monitor.
 */
public class DataEntitlementManager_Impl implements DataEntitlementManager
{
    /**
     * Owner of the publish, subscribe and entitlement managers, the platform, and the log; every
     * object lookup and every subscription made here goes through it.
     */
    private final Mkv mkv;
    /**
     * Single Listener instance holding the status machine; it is the object that start registers
     * for publish and platform events.
     */
    private final Listener listener = new Listener();
    /**
     * Source map built from the entitled sources chains; subscribe and the queue passes ask it for
     * a source by name.
     */
    private final EntdSources entdSources = new EntdSources();
    
    /**
     * Parts of the policy record name; onPublishIdle joins them with the CS service name as
     * currency.instrument.service.name.
     */
    private static final String POLICY_RECORD_CURRENCY = "EUR";
    private static final String POLICY_RECORD_INSTRUMENT = "CONFIGURATION";
    private static final String POLICY_RECORD_NAME = "ENTITLEMENT";
    /**
     * Parts of an entitled sources chain name, currency.instrument.source.instrument, built by
     * srcToChainName and matched token by token in onPublish.
     */
    private static final String ENTD_SOURCE_CURRENCY = "EUR";
    private static final String ENTD_SOURCE_INSTRUMENT = "ES_C_ENTITLED_SOURCE";
    
    /**
     * Consecutive codes from 0 to 5; changeStatus uses them as indexes into
     * DATAENT_STATUS_STRINGS, so the order of these constants and of that array must stay the
     * same.
     */
    private static final int DATAENT_UNDEF = 0;
    private static final int DATAENT_UNSUPPORTED = DATAENT_UNDEF + 1;
    private static final int DATAENT_POLICYWAIT = DATAENT_UNSUPPORTED + 1;
    private static final int DATAENT_LOADING = DATAENT_POLICYWAIT + 1;
    private static final int DATAENT_OFF = DATAENT_LOADING + 1;
    private static final int DATAENT_ON = DATAENT_OFF + 1;
    
    /**
     * Printable names for the status codes, used only in the change-status log line.
     */
    private static final String[] DATAENT_STATUS_STRINGS = new String[] {
        "DATAENT_UNDEF",
        "DATAENT_UNSUPPORTED",
        "DATAENT_POLICYWAIT",
        "DATAENT_LOADING",
        "DATAENT_OFF",
        "DATAENT_ON" };

    /**
     * Actions reported to entitledSourcesEventHndl: ADD for a newly stored source, RWT for an
     * update that leaves the source stored, DEL for its removal; removeEntdSource also returns ADD
     * when no entry existed.
     */
    private static final int ENTD_SRC_ADD = 0;
    private static final int ENTD_SRC_RWT = ENTD_SRC_ADD + 1;
    private static final int ENTD_SRC_DEL = ENTD_SRC_RWT + 1;

    /**
     * Tags stored in subscribedRecords: SUBSCRIBED until the record's first full update, then
     * SUPPLIED.
     */
    private static final int ES_REC_SUBSCRIBED = 101;
    private static final int ES_REC_SUPPLIED = 202;
    /**
     * Tags stored in subscribedChains; SUBSCRIBED and SUPPLIED chains count as subscribed, while a
     * LOST chain is counted in lostChainsCounter until it is subscribed again.
     */
    private static final int ES_CHAIN_SUBSCRIBED = 1001;
    private static final int ES_CHAIN_SUPPLIED = 2002;
    private static final int ES_CHAIN_LOST = 3003;

    /**
     * Error code set on a chain or record before an error is delivered to a handle whose
     * subscription was denied or failed.
     */
    private static final byte PSH_SUPPLY_ERR_NOT_ENTITLED = 22;
    
    /**
     * Package-private constructor; nothing is registered until start is called, so the status
     * stays UNDEF until then.
     */
    DataEntitlementManager_Impl(final Mkv mkv)
    {
        this.mkv = mkv;
    }
    
    /**
     * Returns the third dot-separated token, or null when the name has fewer than three; e.g.
     * "EUR.BOND.SRC1.R1" gives "SRC1" and "EUR.BOND" gives null. String.split drops trailing empty
     * tokens, so "A.B." counts as two tokens.
     */
    private String extractSrcToken(final String name)
    {
        final String[] tokens = name.split("\\.");
		
        return tokens.length >= 3 ? tokens[2] : null;
    }

    /**
     * Returns the second token, but only under the same three-token rule as extractSrcToken; e.g.
     * "EUR.BOND.SRC1.R1" gives "BOND".
     */
    private String extractInstrumentToken(final String name)
    {
        final String[] tokens = name.split("\\.");
		
        return tokens.length >= 3 ? tokens[1] : null;
    }

    /**
     * Returns the fourth token when there are more than three, an empty string for exactly three
     * and null for fewer; e.g. "EUR.BOND.SRC1" gives "" and "EUR.BOND.SRC1.R1.X" gives "R1",
     * ignoring later tokens.
     */
    private String extractRecordToken(final String name)
    {
        final String[] tokens = name.split("\\.");
		
        return tokens.length > 3 ? tokens[3] : (tokens.length == 3) ? "" : null;
    }

    /**
     * UNDEF, POLICYWAIT and LOADING are the transient statuses; changeStatus notifies listeners
     * only when a change crosses between the transient and the settled group.
     */
    private static boolean isTransientStatus(final int status)
    {
        return DATAENT_UNDEF == status || DATAENT_POLICYWAIT == status || DATAENT_LOADING == status;
    }
    /*
     *   Pending subcription queue helper functions.
     */
    
    private final ArrayList<String> pendingSubscriptionsQueue = new ArrayList<String>();
    /**
     * Object name mapped to handle and then to that handle's mask copy, or dummyMask when none was
     * given; an inner map that becomes empty is removed together with its name.
     */
    private final HashMap <String, HashMap <Object, int[]>> aliveSubscriptions = new HashMap <String, HashMap <Object, int[]>>();
    /**
     * Reverse index from handle to the object names it holds in aliveSubscriptions, kept in step
     * by the helpers so that unsubscribeAll(lner) can find them.
     */
    private final HashMap <Object, HashSet <String>> listenerToSubscription = new HashMap <Object, HashSet <String>>();
    /**
     * Shared zero-length array recorded for a null mask; the checks compare against it with == to
     * tell "no mask" apart from a real mask.
     */
    private final static int[] dummyMask = new int[0];
    
    /**
     * Records a handle for a name and returns true only when the name had no entry at all;
     * subscribe uses that result to queue each name once, however many handles join it.
     */
    private boolean updateAliveSubscriptionsOnSubscribe(final String objectName, final Object hndl, final int[] mask)
    {
        synchronized(this) {
            HashMap <Object, int[]> lnerToBitmask = aliveSubscriptions.get(objectName);
            int[] de_mask;
            final boolean isNew;
            
            if (lnerToBitmask != null) {
                // Same name and handle seen before: the stored array is kept and Bits.or is called
                // with the new mask and the stored one.
                de_mask = lnerToBitmask.get(hndl);
                
                if (de_mask != null) {
                    if (mask != null) {
                        Bits.or(mask, de_mask);
                    }
                } else {
                    if (mask != null) {
                        // A fresh copy, so later changes the caller makes to its own array do not
                        // reach the stored mask.
                        de_mask = new int[mask.length];
                        System.arraycopy(mask, 0, de_mask, 0, mask.length);
                    } else {
                        de_mask = dummyMask;
                    }
                    
                    lnerToBitmask.put(hndl, de_mask);
                }
                
                // A new handle on a known name does not make the name new; the name is already
                // queued or evaluated, and queue passes visit every handle in its map.
                isNew = false;
            } else {
                lnerToBitmask = new HashMap <Object, int[]>();
                
                if (mask != null) {
                    de_mask = new int[mask.length];
                    System.arraycopy(mask, 0, de_mask, 0, mask.length);
                } else {
                    de_mask = dummyMask;
                }
                
                lnerToBitmask.put(hndl, de_mask);
                aliveSubscriptions.put(objectName, lnerToBitmask);
                isNew = true;
            }
            
            // The reverse index is updated on every path; the HashSet absorbs a repeated name.
            HashSet<String> subscribedObjectsForListener = listenerToSubscription.get(hndl);
            if (subscribedObjectsForListener == null) {
                subscribedObjectsForListener = new HashSet<String>();
                listenerToSubscription.put(hndl, subscribedObjectsForListener);
            }
            subscribedObjectsForListener.add(objectName);
            
            return isNew;
        }
    }
    
    /**
     * Removes the handle when no mask is given or when Bits.notAnd_Test returns false, and
     * otherwise keeps the entry as it is; an unknown name or handle changes nothing. When the last
     * handle for a name goes, the name also leaves the pending queue.
     */
    private void updateAliveSubscriptionsOnUnsubscribe(final String objectName, final Object hndl, final int[] mask)
    {
        synchronized(this) {
            final HashMap <Object, int[]> lnerToBitmask = aliveSubscriptions.get(objectName);
            
            if (lnerToBitmask != null) {
                final int[] de_mask = lnerToBitmask.get(hndl);
                
                if (de_mask != null) {
                    if (mask == null || (!Bits.notAnd_Test(mask, de_mask))) {
                        lnerToBitmask.remove(hndl);
                        if (lnerToBitmask.isEmpty()) {
                            aliveSubscriptions.remove(objectName);
                            // The name has no handles left, so queue passes must not evaluate it.
                            pendingSubscriptionsQueue.remove(objectName);
                        }
                        
                        final HashSet<String> subscribedObjectsForListener = listenerToSubscription.get(hndl);
                        if (subscribedObjectsForListener != null) {
                            subscribedObjectsForListener.remove(objectName);
                            if (subscribedObjectsForListener.isEmpty()) {
                                listenerToSubscription.remove(hndl);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Forgets every handle of an unpublished object and drops the object from each handle's
     * reverse-index set.
     */
    private void updateAliveSubscriptionsOnUnpublish(final String objectName)
    {
        // Leaves pendingSubscriptionsQueue alone, so a queued name can outlive its handle map; the
        // queue passes then find no map for it and skip or drop it.
        synchronized(this) {
            final HashMap <Object, int[]> lnerToBitmask = aliveSubscriptions.get(objectName);
            
            if (lnerToBitmask != null) {
                // removeSubscriptionFromlistenerToSubscription only touches the reverse index, not
                // lnerToBitmask, so this key iteration is not disturbed.
                final Iterator <Object> it = lnerToBitmask.keySet().iterator();
    			
                while (it.hasNext()) {
                    removeSubscriptionFromlistenerToSubscription(it.next(), objectName);
                }
    			
                aliveSubscriptions.remove(objectName);
            }
        }
    }

    /**
     * Drops one name from a handle's set and removes the set once it is empty; the monitor is
     * re-entrant, so callers that already hold it can call this.
     */
    private void removeSubscriptionFromlistenerToSubscription(final Object hndl, final String subscription)
    {
        synchronized(this) {
            final HashSet <String> s = listenerToSubscription.get(hndl);
            
            if (s != null) {
                s.remove(subscription);
                
                if (s.isEmpty()) {
                    listenerToSubscription.remove(hndl);
                }
            }
        }
    }

    /**
     * Returns true when this layer takes the subscription over, either evaluated now or held in
     * the queue, and false for local or system objects, in OFF or UNSUPPORTED, for names without a
     * source token, and in ON for a source that is not entitled. Example: in LOADING,
     * "EUR.BOND.SRC1.R1" with SRC1 not yet known is recorded, queued if new, and returns true.
     */
    public boolean subscribe(final String name, final Object mylistener, final int[] mask)
    {
        final MkvObject obj = mkv.getPublishManager().getMkvObject(name);

        if (!obj.isLocal() && !obj.isFromSystem()) {
            // Publish manager, subscribe manager, then this object: the same order the event
            // handlers use when they take these monitors.
            synchronized(mkv.getPublishManager()) {
                synchronized(mkv.getSubscribeManager()) {
                    synchronized(this) {
                        final int status = listener.getDataEntitlementStatus();

                        if (status == DATAENT_OFF || status == DATAENT_UNSUPPORTED) {
                            return false;
                        }

                        final String src = extractSrcToken(name);

                        if (src == null) {
                            return false;
                        }

                        // In ON the source list is complete, so a source missing from it means no
                        // entitlement; such a request is not recorded at all.
                        if (status == DATAENT_ON && !entdSources.haveSource(src)) {
                            return false;
                        }

                        // The entry must exist before eval, because the evaluation callback reads
                        // the handle's mask from aliveSubscriptions and subscribes only when it
                        // finds one.
                        final boolean newAliveSubscription = updateAliveSubscriptionsOnSubscribe(name, mylistener, mask);
                        final EntdSources.EntitledSource entdSource = entdSources.findSource(src);

                        // A known source is evaluated at once, even while LOADING.
                        if (entdSource != null) {
                            listener.eval(name, entdSource, mylistener);
                        } else if (newAliveSubscription) {
                            synchronized(this) {
                                pendingSubscriptionsQueue.add(name);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Names without a source token are ignored, as subscribe never recorded them; the work here is
     * limited to the bookkeeping in updateAliveSubscriptionsOnUnsubscribe.
     */
    public void unsubscribe(final String objectName, final Object hndl, final int[] mask) throws MkvConnectionException
    {
        final String src = extractSrcToken(objectName);

        if (src == null) {
            return;
        }

        updateAliveSubscriptionsOnUnsubscribe(objectName, hndl, mask);
    }

    /**
     * Clears all three bookkeeping collections; the status and the source map are left unchanged.
     */
    public void unsubscribeAll()
    {
        synchronized(this) {
            pendingSubscriptionsQueue.clear();
            aliveSubscriptions.clear();
            listenerToSubscription.clear();
        }
    }

    /**
     * Uses the reverse index to reach every name the handle holds, removes the handle there, and
     * drops names that have no handles left from both the map and the queue.
     */
    public void unsubscribeAll(final Object lner)
    {
        synchronized(this) {
            final HashSet<String> subscribedObjectsForListener = listenerToSubscription.get(lner);

            if (subscribedObjectsForListener != null) {
                for(final Iterator<String> it = subscribedObjectsForListener.iterator(); it.hasNext();) {
                    final String objectName = it.next();
                    final HashMap <Object, int[]> lnerTobitmask = aliveSubscriptions.get(objectName);

                    if (null != lnerTobitmask) {
                        lnerTobitmask.remove(lner);
                        if (lnerTobitmask.isEmpty()) {
                            aliveSubscriptions.remove(objectName);
                            pendingSubscriptionsQueue.remove(objectName);
                        }
                    }
                }
                // The set is removed only after the loop, because the loop iterates over it.
                listenerToSubscription.remove(lner);
            }
        }
    }
    
    /*
     *  Entitled sources, internal helper class.
     */
	
    private class EntdSources implements MkvRecordListener, MkvChainListener
    {
        /**
         * Entitled source name mapped to its entry: the latest service mask and the set of chain
         * sources that reported it.
         */
        private HashMap <String, EntitledSourceEntry > entdSources = new HashMap <String, EntitledSourceEntry >();
        /**
         * Record name mapped to an ES_REC tag; a record tagged SUBSCRIBED is also counted in
         * subscribedAndNotSuppliedRecordCounter.
         */
        private HashMap <String, Integer> subscribedRecords = new HashMap <String, Integer>();
        /**
         * Chain name mapped to an ES_CHAIN tag.
         */
        private HashMap <String, Integer> subscribedChains = new HashMap <String, Integer>();
        /**
         * Records subscribed but not yet given a full update; the completion check in
         * entitledSourcesEventHndl needs this to reach zero.
         */
        private int subscribedAndNotSuppliedRecordCounter = 0;
        /**
         * subscribedChainsCounter plus lostChainsCounter is compared with the number of policy
         * sources to decide that every chain has been handled.
         */
        private int subscribedChainsCounter = 0;
        private int lostChainsCounter = 0;
		
        /**
         * Builds the text used in the completion log, e.g. "{FEED,6,SRC1,SRC2,} " for one source
         * with mask 6 reported by two chains.
         */
        public String toString()
        {
            synchronized(DataEntitlementManager_Impl.this)
            {
                final StringBuilder sb = new StringBuilder();
				
                for(Iterator <Map.Entry <String, EntitledSourceEntry >> it = entdSources.entrySet().iterator(); it.hasNext();) {
                    final Map.Entry <String, EntitledSourceEntry > me = it.next();
                    final String name = me.getKey();
                    final EntitledSourceEntry e = me.getValue();
					
                    sb.append("{").append(name).append(",").append(e.serviceMask).append(",");
					
                    for(Iterator <String> kt = e.serviceSources.iterator(); kt.hasNext(); ) {
                        sb.append(kt.next()).append(",");
                    }
					
                    sb.append("} ");							 
                }
				
                return sb.toString();
            }
        }
		
        /**
         * Mutable entry for one entitled source; the mask is overwritten by each enabling update
         * and the set holds the chain sources that enabled it.
         */
        private class EntitledSourceEntry
        {
            int serviceMask;
			
            HashSet <String> serviceSources = new HashSet<String>();
			
            EntitledSourceEntry(final String serviceName, final int serviceMask)
            {
                serviceSources.add(serviceName);
                this.serviceMask = serviceMask;
            }
        }

        /**
         * Immutable snapshot passed to eval: the mask and the one service source that findSource
         * chose.
         */
        class EntitledSource
        {
            private final int serviceMask;
            private final String serviceSource;
            EntitledSource(final int serviceMask, final String serviceSource) {
                this.serviceMask = serviceMask;
                this.serviceSource = serviceSource;
            }
        }

        /**
         * Removes one chain source from an entry and returns DEL when that empties and drops the
         * entry, RWT when other chain sources remain, and ADD when no entry existed; updateList
         * treats ADD the same as DEL.
         */
        private int removeEntdSource(final String serviceSource, final String entitledSource)
        {
            final EntitledSourceEntry entry = entdSources.get(entitledSource);
            
            if (entry != null) {
                entry.serviceSources.remove(serviceSource);
                
                if (entry.serviceSources.size() == 0) {
                    entdSources.remove(entitledSource);
                    return ENTD_SRC_DEL;
                } else {
                    return ENTD_SRC_RWT;
                }
            } else {
                return ENTD_SRC_ADD;
            }
        }
		
        /**
         * Uses the chain name's third token as the chain source and forgets each record whose
         * third token matches, also removing that chain source from the entry named by the
         * record's fourth token. Chain names need three tokens and record names four; the records
         * stay subscribed, only these maps change.
         */
        private void cleanupSubscribedDataSourcesFromChain(final String chainName)
        {
            final String[] chainTokens = chainName.split("\\.");
            final String serviceSource = chainTokens[2];				
            
            for(final Iterator<Map.Entry<String,Integer>> it = subscribedRecords.entrySet().iterator(); it.hasNext();) {
                final String recordName = it.next().getKey();
                final String[] recordTokens = recordName.split("\\.");
				
                if (serviceSource.equals(recordTokens[2])) {
                    removeEntdSource(serviceSource, recordTokens[3]);
                    it.remove();
                }
            }
        }
        
        /**
         * E.g. "SRC1" becomes "EUR.ES_C_ENTITLED_SOURCE.SRC1.ES_C_ENTITLED_SOURCE".
         */
        private String srcToChainName(final String src) {
            final StringBuilder sb = new StringBuilder();
            
            sb.append(ENTD_SOURCE_CURRENCY).append(".")
              .append(ENTD_SOURCE_INSTRUMENT).append(".")
              .append(src).append(".")
              .append(ENTD_SOURCE_INSTRUMENT);
            
            return sb.toString();
        }

        /**
         * Subscribes this helper to a chain that exists and is not yet subscribed by it. A chain
         * tagged LOST first loses its lost count and its records' contributions, so it is counted
         * once as subscribed again.
         */
        void subscribeEntitledSourcesChain(final String chainName) {
            synchronized(mkv.getPublishManager()) {
                synchronized(mkv.getSubscribeManager()) {
                    synchronized(DataEntitlementManager_Impl.this) {
                        final MkvChain chain = mkv.getPublishManager().getMkvChain(chainName);

                        if (null != chain && !chain.isSubscribed((MkvChainListener)this)) {
                            final Integer chainStatus = subscribedChains.get(chainName);
                            
                            if (chainStatus != null && chainStatus.intValue() == ES_CHAIN_LOST) {
                                // Keeps the subscribed-plus-lost sum right: the lost count drops
                                // here and the subscribed count rises below.
                                --lostChainsCounter;
                                subscribedChains.remove(chainName);
                                cleanupSubscribedDataSourcesFromChain(chainName);

                                if (mkv.checkLog(40))
                                    mkv.log.add(40, "PSH::DataEntitlement,entitled sources chain {"+chainName+"} reset");
                            }

                            // On an exception the chain is counted neither subscribed nor lost, so
                            // the completion sum stays below the source count until a later
                            // publish subscribes it.
                            try {
                                chain.subscribe_int_noentcheck(this);
                                subscribedChains.put(chainName, new Integer(ES_CHAIN_SUBSCRIBED));
                                ++subscribedChainsCounter;
                            } catch(MkvException e) {
                            }
                        }
                    }
                }
            }

        }
        
        /**
         * Moves a SUBSCRIBED or SUPPLIED chain to LOST, shifting one count from subscribed to lost
         * so the sum is unchanged; e.g. three sources with three chains become two subscribed plus
         * one lost, still three. Records and source entries stay until the chain is subscribed
         * again.
         */
        void manageEntitledSourcesChainUnpublish(final String chainName) { 
            synchronized(DataEntitlementManager_Impl.this) {
                final Integer chainStatus = subscribedChains.get(chainName);

                if (null != chainStatus &&
                        (ES_CHAIN_SUBSCRIBED == chainStatus.intValue() || 
                        ES_CHAIN_SUPPLIED == chainStatus.intValue())) {
                    subscribedChains.put(chainName, new Integer(ES_CHAIN_LOST));
                    ++lostChainsCounter;
                    --subscribedChainsCounter;
                }
            }
        }
		
        /**
         * Unsubscribes every tracked record and chain and zeroes all maps and counters; each
         * unsubscribe failure is caught on its own, so one failure does not stop the loops.
         */
        void reset()
        {
            synchronized(mkv.getPublishManager()) {
                synchronized(mkv.getSubscribeManager()) {
                    synchronized(DataEntitlementManager_Impl.this) {
                        if (mkv.checkLog(40))
                            mkv.log.add(40, "PSH::DataEntitlement, Entitled sources cleanup");

                        for(final Iterator <String> it = subscribedRecords.keySet().iterator(); it.hasNext();) {
                            try {
                                mkv.getPublishManager().getMkvRecord(it.next()).unsubscribe_int_noentcheck(this);
                            } catch(MkvException e) {
                            }
                        }
                        subscribedRecords.clear();
                        subscribedAndNotSuppliedRecordCounter = 0;

                        for(final Iterator <String> kt = subscribedChains.keySet().iterator(); kt.hasNext(); ) {
                            try {
                                final MkvChain chain = mkv.getPublishManager().getMkvChain(kt.next());
                                if (null != chain) {
                                    chain.unsubscribe_int_noentcheck((MkvChainListener)this);
                                }
                            } catch(MkvException e) {
                            }
                        }
                        subscribedChains.clear();
                        subscribedChainsCounter = 0;
                        lostChainsCounter = 0;
                        
                        entdSources.clear();
                    }
                }
            }
        }
        
        /**
         * Read under the outer monitor, like every other counter access.
         */
        int getSubscribedChainsNum() {
            synchronized (DataEntitlementManager_Impl.this) {
                return subscribedChainsCounter;
            }
        }
        
        int getLostChainsNum() {
            synchronized (DataEntitlementManager_Impl.this) {
                return lostChainsCounter;
            }
        }
        
        
        /**
         * Picks, from the entry's chain sources, the first one for which the entitlement manager
         * has the service; if none has it, the loop leaves the last one iterated, in HashSet
         * order. Entries always hold at least one chain source, since removeEntdSource drops
         * emptied ones, so a found entry gives a result; only an unknown name gives null.
         */
        EntitledSource findSource(final String name)
        {
            synchronized (DataEntitlementManager_Impl.this) {
                EntitledSource r = null;
                
                final EntitledSourceEntry e = entdSources.get(name);
                
                if (e != null) {
                    String serviceSource = null;
                
                    for (final Iterator<String> it = e.serviceSources.iterator(); it.hasNext();) {
                        serviceSource = it.next();
                    
                        if (mkv.getEntitlementManager().haveEntService(serviceSource, 0)) {
                            break;
                        }
                    }
                    
                    if (null != serviceSource) {
                        r = new EntitledSource(e.serviceMask, serviceSource);
                    }
                }
                
                return r;
            }
        }
		
        /**
         * True when the name has an entry, without checking any service.
         */
        boolean haveSource(final String src)
        {
            synchronized (DataEntitlementManager_Impl.this) {
                return null != entdSources.get(src);
            }
        }

        // Event Handling.
		
        /*
         *   implements MkvRecordListener
         */
		
        private void updateList(final String entSrc,
                final int serviceMask,
                final int enabled,
                final String entService)
        {
            // Enabled 0 removes the chain source from the named entitled source, enabled 1 adds or
            // updates it, and any other value is ignored. listIsComplete is true only when every
            // subscribed record has had its full update.
            if (0 == enabled) {
                final int removeAction = removeEntdSource(entService, entSrc);
                // NOTIFY APIS
                if (mkv.checkLog(40))
                    mkv.log.add(40, "PSH::DataEntitlement, Remove entitled source {"+ entSrc + "}"+
                            ", mask {" + serviceMask + "}"+
                            ", entService {" + entService+"}"+
                            ", action {" + removeAction + "}");
                // ADD, returned when nothing was stored, is reported as DEL;
                // entitledSourcesEventHndl does nothing for either except its completion check.
                if (ENTD_SRC_RWT != removeAction) {
                    listener.entitledSourcesEventHndl(ENTD_SRC_DEL, entService, subscribedAndNotSuppliedRecordCounter == 0);
                } else {
                    listener.entitledSourcesEventHndl(ENTD_SRC_RWT, entService, subscribedAndNotSuppliedRecordCounter == 0);
                }
            } else if (enabled == 1) {
                EntitledSourceEntry e = entdSources.get(entSrc);
                final int action;
                
                if (e == null) {
                    action = ENTD_SRC_ADD;
                    e = new EntitledSourceEntry(entService, serviceMask);
                    entdSources.put(entSrc, e);
                } else {
                    // An existing entry takes the newest mask and gains this chain source; the set
                    // ignores a chain source it already has.
                    action = ENTD_SRC_RWT;
                    e.serviceMask = serviceMask;
                    e.serviceSources.add(entService);
                }
                
                // NOTIFY APIS
                if (mkv.checkLog(40))
                    mkv.log.add(40, "PSH::DataEntitlement, "+(action == ENTD_SRC_ADD ? "Insert" : "Update")+" entitled source {"+ entSrc + "}"+
                            ", mask {" + serviceMask + "}"+
                            ", entService {" + entService +"}");
                            
                // An ADD during LOADING makes the listener evaluate queued names for this source.
                listener.entitledSourcesEventHndl(action, entSrc, subscribedAndNotSuppliedRecordCounter == 0);
            }
        }
        
        /**
         * Reads the three fields from the record's full image rather than from the supply
         * argument, marks the record supplied on its first update, and passes the record name's
         * third token as the chain source. Example: record "A.B.SRC1.C" with SourceName FEED, mask
         * 6 and Enabled 1 stores FEED with chain source SRC1.
         */
        public void onFullUpdate(final MkvRecord record, final MkvSupply supply, final boolean isSnapshot)
        {
            synchronized(mkv.getPublishManager()) {
                synchronized(mkv.getSubscribeManager()) {
                    synchronized(DataEntitlementManager_Impl.this) {
                        final MkvSupply image = record.getSupply();

                        try {
                            final int[] indexes = record.getMkvType().getFieldIndexes(new String[] {
                                "SourceName", "ServiceMask", "Enabled"});
                            final String sourceName = image.getString(indexes[0]);
                            final int serviceMask = image.getInt(indexes[1]);
                            final int enabled = image.getInt(indexes[2]);
                            
                            final String recordName = record.getName();
                            final Integer recStatus = subscribedRecords.get(recordName);
                            // Only the first full update turns SUBSCRIBED into SUPPLIED and lowers
                            // the counter; later updates find SUPPLIED. A failing field lookup
                            // throws before this step, so that record keeps the counter above
                            // zero.
                            if (null != recStatus && ES_REC_SUBSCRIBED == recStatus.intValue()) {
                                subscribedRecords.put(recordName, new Integer(ES_REC_SUPPLIED));
                                --subscribedAndNotSuppliedRecordCounter;
                            }
                            final String entSrc = recordName.split("\\.")[2];
                            
                            updateList(sourceName, serviceMask, enabled, entSrc);
                        } catch (MkvException e) {
                        }
                    }
                }
            }
        }
		
        /**
         * Partial updates are ignored; only full images change the source map.
         */
        public void onPartialUpdate(final MkvRecord record, 
                final MkvSupply supply, 
                final boolean isSnapshot) {}
		
        /**
         * Counts and tags the record before subscribing, so a full update reaching onFullUpdate
         * finds the SUBSCRIBED tag; a record this helper already holds is skipped, which avoids
         * counting it twice. On failure the tag and count are rolled back.
         */
        private void addRecordSubscription(final String recordName)
        {
            try {
                final MkvRecord rec = mkv.getPublishManager().getMkvRecord(recordName);
                if (null != rec && !rec.isSubscribed(this)) {
                    ++subscribedAndNotSuppliedRecordCounter;
                    subscribedRecords.put(recordName, new Integer(ES_REC_SUBSCRIBED));
                    rec.subscribe_int_noentcheck(this);
                }	
            } catch(MkvException e) {
                final Integer recStatus = subscribedRecords.remove(recordName);
                if (null != recStatus && ES_REC_SUBSCRIBED == recStatus.intValue()) {
                    --subscribedAndNotSuppliedRecordCounter;
                }
            }
        }
        
        /**
         * DELETE forgets a still-unsupplied record and unsubscribes it; INSERT and APPEND
         * subscribe one record; IDLE subscribes every record in the chain, skipping those already
         * held, and tags the chain SUPPLIED. Other actions and any MkvException are ignored.
         */
        public void onSupply(final MkvChain chain, 
                final String record, 
                final int pos, 
                final MkvChainAction action)
        {
            synchronized(mkv.getPublishManager()) {
                synchronized(mkv.getSubscribeManager()) {
                    synchronized(DataEntitlementManager_Impl.this) {
                        try {
                            switch(action.intValue()) {
                                case MkvChainAction.DELETE_code:
                                    final Integer recStatus = subscribedRecords.get(record);
                                    // A SUPPLIED record keeps its tag, and only an unsupplied one
                                    // leaves the counter, so the counter tracks unsupplied records
                                    // alone.
                                    if (null != recStatus && ES_REC_SUBSCRIBED == recStatus.intValue()) {
                                        subscribedRecords.remove(record);
                                        --subscribedAndNotSuppliedRecordCounter;
                                    }
                                    mkv.getPublishManager().getMkvRecord(record).unsubscribe_int_noentcheck(this);
                                    break;
                                    
                                case MkvChainAction.INSERT_code:
                                case MkvChainAction.APPEND_code:
                                    addRecordSubscription(record);
                                    break;
                                    
                                case MkvChainAction.IDLE_code:
                                    final Object[] records = chain.toArray();
                                    
                                    for(int i = 0; i < records.length; i++) {
                                        addRecordSubscription((String)records[i]);
                                    }
                                    // SUPPLIED still counts as subscribed in the completion sum;
                                    // the tag only changes how the chain is later handled on
                                    // unpublish.
                                    subscribedChains.put(chain.getName(), new Integer(ES_CHAIN_SUPPLIED));
                                    break;
                            }
                        } catch(MkvException e) {
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Until this runs no policy is read, so the status stays UNDEF and subscribe holds every
     * remote request in the queue.
     */
    public void start() {
        mkv.getPublishManager().addPublishListener(this.listener);
        mkv.getPlatform().addPlatformListener(this.listener);
    }
    
    /**
     * Told whether the new status is transient each time a change crosses between the transient
     * and settled groups.
     */
    interface DataEntitlementTransientStatusChangeListener {
        void onDataEntitlementTransientStatusChange(boolean isTransient);
    }
    
    /**
     * Returns whether the current status is transient, so the caller knows the state it starts
     * from.
     */
    boolean setDataEntitlementTransientStatusChangeListener(final DataEntitlementTransientStatusChangeListener lner) {
        return listener.setDataEntitlementTransientStatusChangeListener(lner);
    }
    
    
    
    
    /**
     * Main listener of data entitlement. Watches publish events for the entitled
     * sources chains, subscribes the policy record once the CS component has
     * published, and drives the data entitlement state machine from the policy
     * record updates. Pending subscriptions are evaluated or released on the
     * state transitions.
     */
    private class Listener implements MkvPublishListener, MkvRecordListener, MkvPlatformListener {
        
        //
        // Saved SourceName list.
        //
        private HashSet<String> entitlementSources = new HashSet<String>();
        
        //
        // Saved policy status.
        //
        private int _savedPolicy = 0;
        
        //
        // Saved entitlement sources list.
        //
        private String _savedServiceList = "";
        
        //
        // If we've got the policy during session.
        //
        private boolean _isEntPolicyAlreadyAcquired = false;
        
        //
        // datentitlement state related to UNREGISTER event propagation.
        //
        private int _unreg_dataent_status = DATAENT_UNDEF;
        
        //
        // datentitlement state machine.
        //
        private int _dataent_status = DATAENT_UNDEF;

        private HashSet<DataEntitlementTransientStatusChangeListener> lners = new HashSet<DataEntitlementTransientStatusChangeListener>();
        
        /**
         * Adding the listener and reading the status under the same monitor that changeStatus uses
         * means a change either shows in the returned value or reaches this listener.
         */
        boolean setDataEntitlementTransientStatusChangeListener(final DataEntitlementTransientStatusChangeListener lner) {
            synchronized(DataEntitlementManager_Impl.this) {
                lners.add(lner);
                return isTransientStatus(_dataent_status);
            }
        }

        /*
         * Service mask bits: which name tokens go into the entitlement request.
         */

        private static final int ES_ENTSERVICEMASK_CONTAINER = (0x00000001 << 1);

        /**
         * Example: a mask of 6 sets both bits and puts the instrument and record tokens into the
         * request, while 2 puts in the instrument only and 0 leaves both as "*".
         */
        private static final int ES_SERVICEMASK_OBJECT = (0x00000001 << 2);
        
        /**
         * Nothing to do on subscribe events.
         */
        public void onSubscribe(MkvObject obj)
        {
        }     
        
        /**
         * An unpublish of any object drops its handles from the bookkeeping. While LOADING or ON,
         * a published entitled sources chain whose source is in the policy list is subscribed and
         * the status goes back to LOADING so completion is checked again; an unpublish, or a
         * source outside the list, marks the chain lost if it is tracked.
         */
        public void onPublish(final MkvObject object, final boolean start, final boolean dwl)
        {
            if (!start) {
                updateAliveSubscriptionsOnUnpublish(object.getName());
            }
            
            if (object.ObjType.intValue() == MkvObjectType.CHAIN_code &&
                (DATAENT_LOADING == getDataEntitlementStatus() || DATAENT_ON == getDataEntitlementStatus())) {
                final String chainName = object.getName();
                final String splitId[] = object.getName().split("\\.");
                
                // Exactly four tokens with the fixed currency and instrument in both places; the
                // third token is then the source.
                if (splitId.length == 4 &&
                    splitId[0].equals(ENTD_SOURCE_CURRENCY) &&
                    splitId[1].equals(ENTD_SOURCE_INSTRUMENT) &&
                    splitId[3].equals(ENTD_SOURCE_INSTRUMENT)) {
                    if(mkv.checkLog(40))
                        mkv.log.add(40, "PSH::DataEntitlement, "+(start?"PUB":"UNPUB")+",entitled sources chain {"+chainName+"}");
                    if (start && entitlementSources.contains(extractSrcToken(chainName))) {
                        entdSources.subscribeEntitledSourcesChain(chainName);
                        // From ON this moves back to a transient status, so the transient status
                        // listeners are notified.
                        changeStatus(DATAENT_LOADING);
                    } else {
                        entdSources.manageEntitledSourcesChainUnpublish(chainName);
                    }
                }
            }
        }

        /**
         * Delivers a not-entitled error to the handle as a normal callback: a chain gets onSupply
         * with action ERROR, an empty record and position -1, and a record gets onFullUpdate with
         * an empty supply marked as a snapshot. A null object or another object type gets nothing.
         */
        private void manageSubscriptionError(final MkvObject obj, final Object hndl) {
            if (obj != null) {
                switch (obj.getMkvObjectType().intValue()) {
                case MkvObjectType.CHAIN_code:
                    final MkvChain chain = (MkvChain)obj;
                    chain.setErrorCode(PSH_SUPPLY_ERR_NOT_ENTITLED);
                    ((MkvChainListener)hndl).onSupply(chain, "", -1, MkvChainAction.ERROR);
                    break;
                case MkvObjectType.RECORD_code:
                    final MkvRecord rec = (MkvRecord)obj;
                    rec.setErrorCode(PSH_SUPPLY_ERR_NOT_ENTITLED);
                    ((MkvRecordListener)hndl).onFullUpdate(rec, MkvSupplyFactory.create(new Object[] {}), true);
                    break;
                }
            }
        }
        
        /**
         * A denied request or a missing object is reported as an error; otherwise the subscription
         * is made without another entitlement check, chains without a mask and patterns and
         * records with the stored mask. A connection failure is also reported as an error.
         */
        private void manageSubscription(final String objectName, final Object hndl, final int[] mask, final boolean err) {
            final MkvObject obj = mkv.getPublishManager().getMkvObject(objectName);

            if (obj != null && !err) {
                try {
                    switch(obj.getMkvObjectType().intValue()) {
                        case MkvObjectType.CHAIN_code:
                            ((MkvChain)obj).subscribe_int_noentcheck((MkvChainListener)hndl);
                            break;
                        case MkvObjectType.PATTERN_code:
                            ((MkvPattern)obj).subscribe_int_noentcheck((MkvRecordListener)hndl, mask);
                            break;
                        case MkvObjectType.RECORD_code:
                            ((MkvRecord)obj).subscribe_int_noentcheck((MkvRecordListener)hndl, mask);
                            break;
                    }
                } catch (MkvConnectionException e) {
                    manageSubscriptionError(obj, hndl);
                }
            } else {
                manageSubscriptionError(obj, hndl);
            }
        }

        /**
         * Ties one object name and handle to the result of one entitlement evaluation.
         */
        private class DataEntitlementRequestListener implements MkvEntitlementRequestEvalListener 
        {
            final String objectName; 
            final Object hndl;
            
            DataEntitlementRequestListener(final String objectName, final Object hndl) {
                this.objectName = objectName;
                this.hndl = hndl;
            }
           
            /**
             * Removes the handle from both bookkeeping maps first, and subscribes it or reports
             * the error only if it was still recorded with a usable mask. A handle that
             * unsubscribed before the answer arrives gets no callback.
             */
            public void onRequestEvaluated(
                    final MkvEntitlementRequest request,
                    final MkvEntitlementPermission permission) {
                // Any permission other than ALLOW counts as a denial.
                final boolean err = permission.intValue() != MkvEntitlementPermission.ALLOW_code;

                synchronized(mkv.getPublishManager()) {
                    synchronized(mkv.getSubscribeManager()) {
                        synchronized(DataEntitlementManager_Impl.this) {
                            removeSubscriptionFromlistenerToSubscription(hndl, objectName);
                            
                            final HashMap <Object, int[]> lnerToBitmask = aliveSubscriptions.get(objectName);
                            
                            if(null != lnerToBitmask) {
                                final int[] bitmask = lnerToBitmask.remove(hndl);
                                // The identity test lets the null-mask sentinel through whatever
                                // Bits.isEmpty says about a zero-length array; a real mask must
                                // not be empty.
                                if (null != bitmask && (bitmask == dummyMask || !Bits.isEmpty(bitmask))) {
                                    manageSubscription(objectName, hndl, bitmask, err);
                                }
                                
                                if(lnerToBitmask.isEmpty()) {
                                    aliveSubscriptions.remove(objectName);
                                }
                            }
                        }
                    }
                }
            }
        }        
        
        /**
         * Builds a "Subscribe" request for the object's source, with type "*" and the container
         * and object tokens chosen by the source mask, sent through the chosen chain source.
         * Example: "EUR.BOND.SRC1.R1" with mask 2 gives (*, SRC1, BOND, *), and with mask 4 gives
         * (*, SRC1, *, R1).
         */
        void eval(final String objectName, final EntdSources.EntitledSource entdSource, final Object hndl)
        {
            final String serviceType = "*";
            final String serviceName = extractSrcToken(objectName);
            final String serviceContainer = (0 != (entdSource.serviceMask & ES_ENTSERVICEMASK_CONTAINER)) ?
                    extractInstrumentToken(objectName) :
                    "*";
            final String serviceObject = (0 != (entdSource.serviceMask & ES_SERVICEMASK_OBJECT)) ?
                    extractRecordToken(objectName) :
                    "*";

            final MkvEntitlementRequest req = new MkvEntitlementRequest(new MkvEntitlementRequest.Service(
                    serviceType,
                    serviceName,
                    serviceContainer,
                    serviceObject),
                    "Subscribe",
                    entdSource.serviceSource);
            if (mkv.checkLog(1))
                mkv.log.add(1, "PSH::DataEntitlement, entitlement request " + req.toString());
            mkv.getEntitlementManager().eval(req, new DataEntitlementRequestListener(objectName, hndl));
        }        
        
        /**
         * Evaluates every handle of each queued name whose source now resolves and that matches
         * src, or all such names when src is null, then removes the name from the queue. Names
         * whose source is still unknown stay queued, and handles stay in aliveSubscriptions until
         * their evaluation callback removes them.
         */
        private void refreshDataEntSub(final String src)
        {
            synchronized(mkv.getPublishManager()) {
                synchronized(mkv.getSubscribeManager()) {
                    synchronized(DataEntitlementManager_Impl.this) {
                        for(final Iterator <String> it = pendingSubscriptionsQueue.iterator(); it.hasNext();) {
                        
                        	final String objName = it.next();
                            final String objSrc = extractSrcToken(objName);
                            final EntdSources.EntitledSource entdSource = entdSources.findSource(objSrc);
                            
                            if (entdSource != null && (src == null || src.equals(objSrc))) {
								final HashMap <Object, int[]> lnerToBitmask = aliveSubscriptions.get(objName);
                                
                                if (lnerToBitmask != null) {
                                    for(final Iterator <Object> jt = lnerToBitmask.keySet().iterator(); jt.hasNext();) {
                                        eval(objName, entdSource, jt.next());
                                    }
                                }
                                // The name leaves the queue even when it has no handle map left.
                                it.remove();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Empties the queue once the source list is complete: handles whose source resolves are
         * evaluated and left for the callback, while the others are passed to manageSubscription
         * without the error flag and removed from the bookkeeping.
         */
        private void cleanupDataEntSub_ON()
        {
            synchronized(mkv.getPublishManager()) {
                synchronized(mkv.getSubscribeManager()) {
                    synchronized(DataEntitlementManager_Impl.this) {
                        for(final Iterator <String> it = pendingSubscriptionsQueue.iterator(); it.hasNext();) {
                            final String objName = it.next();
                            final String objSrc = extractSrcToken(objName);
							final HashMap <Object, int[]> lnerToBitmask = aliveSubscriptions.get(objName);
							
                            if(lnerToBitmask != null) {
                                for(final Iterator <Map.Entry<Object,int[]>> jt = lnerToBitmask.entrySet().iterator(); jt.hasNext();) {
                                    final Map.Entry<Object,int[]> e = jt.next();
                                    final Object hndl = e.getKey();
                                    final EntdSources.EntitledSource entdSource = entdSources.findSource(objSrc);
                                    
                                    if (null != entdSource) {
                                        eval(objName, entdSource, hndl);
                                        // The evaluated handle stays in the map, where its
                                        // callback finds its mask.
                                        continue; // we want to evaluate all the subcription on this objName
                                    }
                                    
                                    final int[] mask = e.getValue();
                                    
                                    if ((mask == dummyMask)  || !Bits.isEmpty(mask)) {
                                        manageSubscription(objName, hndl, mask, false);
                                    }
                                    
                                    jt.remove();
                                    removeSubscriptionFromlistenerToSubscription(hndl, objName);
                                    
                                    // The inner map is dropped from the outer map once empty; the
                                    // iterator is over the inner map, so the loop simply ends.
                                    if (lnerToBitmask.isEmpty()) {
                                        aliveSubscriptions.remove(objName);
                                    }
                                }
                            }
                            
                            it.remove();
                        }
                    }
                }
            }
        }

        /**
         * Takes a copy of the queue and clears it before any handle is touched, then subscribes
         * every queued handle that has a usable mask directly and removes all bookkeeping for
         * those names. Queued names without a handle map are skipped.
         */
        private void cleanupDataEntSub_OFF()
        {
            synchronized(mkv.getPublishManager()) {
                synchronized(mkv.getSubscribeManager()) {
                    synchronized(DataEntitlementManager_Impl.this) {
                        final String[] pendingObjNames = pendingSubscriptionsQueue.toArray(new String[pendingSubscriptionsQueue.size()]);
                        pendingSubscriptionsQueue.clear();
                       
                        for(int i = 0; i < pendingObjNames.length; ++i) {
                            final String objName = pendingObjNames[i];
							final HashMap <Object, int[]> lnerToBitmask = aliveSubscriptions.get(objName);
                        
                            if(lnerToBitmask != null) {
                                for(final Iterator <Map.Entry<Object,int[]>> jt = lnerToBitmask.entrySet().iterator(); jt.hasNext();) {
                                    final Map.Entry<Object, int[]> e = jt.next();
                                    final Object hndl = e.getKey();
                                    final int[] mask = e.getValue();
                                   
                                    if (!Bits.isEmpty(mask) || (mask == dummyMask)) {
                                        manageSubscription(objName, hndl, mask, false);
                                    }
                                    
                                    jt.remove();
                                    removeSubscriptionFromlistenerToSubscription(hndl, objName);
                                    
                                    if(lnerToBitmask.isEmpty()) {
                                        aliveSubscriptions.remove(objName);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        
        /**
         * Only ADD during LOADING does work of its own, evaluating queued names for that source.
         * Then the status becomes ON when it is LOADING, the subscribed plus lost chains equal the
         * policy source count, and no subscribed record is unsupplied. Example: sources SRC1 and
         * SRC2 with both chains subscribed give 2+0=2, and the last record's first full update
         * brings the counter to zero.
         */
        void entitledSourcesEventHndl(final int action, final String entitledSrc, final boolean listIsComplete) {
            switch (action) {
                case ENTD_SRC_DEL:
                    break;
                    
                case ENTD_SRC_RWT:
                    break;
                    
                case ENTD_SRC_ADD:
                    if (DATAENT_LOADING == getDataEntitlementStatus()) {
                        refreshDataEntSub(entitledSrc);
                        if (mkv.checkLog(1)) {
                            mkv.log.add(1, "PSH::DataEntitlement, refresh pending subscriptions");
                        }
                    }
                    break;
                    
                default:
                    break;
            }
            
            if(mkv.checkLog(40)) {
                mkv.log.add(40, "PSH::DataEntitlement, servicesNum {" + entitlementSources.size() + "}"+
                        ", subscribedChains {"+entdSources.getSubscribedChainsNum()+"}" +
                        ", lostChains {"+entdSources.getLostChainsNum()+"}");
            }

            if (DATAENT_LOADING == getDataEntitlementStatus() &&
                    (entitlementSources.size() == (entdSources.getSubscribedChainsNum() + entdSources.getLostChainsNum()) && listIsComplete)) {
                if (mkv.checkLog(1))
                    mkv.log.add(1, "PSH::DataEntitlement, entitled sources download completed " + entdSources.toString()); 
                
                synchronized(mkv.getPublishManager()) {
                    synchronized(mkv.getSubscribeManager()) {
                        synchronized(DataEntitlementManager_Impl.this) {
                            changeStatus(DATAENT_ON);
                            cleanupDataEntSub_ON();
                        }
                    }
                }
            }
        }

        /**
         * Read under the outer monitor, which is also held while the status is written.
         */
        public int getDataEntitlementStatus()
        {
            synchronized(DataEntitlementManager_Impl.this) {
                return _dataent_status;
            }
        }
        
        /**
         * Logs the change, decides on notification by comparing the transient group of the old and
         * new status, sets the status and copies the listener set under the monitor, then notifies
         * from the copy. Example: POLICYWAIT to LOADING notifies nobody, and LOADING to ON
         * notifies with false.
         */
        private void changeStatus(final int status)
        {
            if (mkv.checkLog(1)) {
                mkv.log.add(1, "PSH::DataEntitlement, change status {" + _dataent_status + ":" + DATAENT_STATUS_STRINGS[_dataent_status] +
                        "} -> {" + status + ":" + DATAENT_STATUS_STRINGS[status] +"}");
            }
            
            final boolean toNotify = (isTransientStatus(_dataent_status) != isTransientStatus(status));
            Object[] lnersToNotify = null;
            
            synchronized(DataEntitlementManager_Impl.this) {
                _dataent_status = status;
                
                if (toNotify) {
                    lnersToNotify = lners.toArray();
                }
            }
            
            if (null != lnersToNotify) {
                for(int i = 0; i < lnersToNotify.length; ++i) {
                    ((DataEntitlementTransientStatusChangeListener)lnersToNotify[i]).onDataEntitlementTransientStatusChange(isTransientStatus(status));
                }
            }
        }

        /**
         * Acts only when the component on the CS connection finishes its start idle. The service
         * name comes from that connection's trimmed remote services, or "CS" when they are empty,
         * giving e.g. "EUR.CONFIGURATION.CS.ENTITLEMENT". A missing or non-record object means
         * UNSUPPORTED and the queue is released directly; otherwise the record is subscribed once
         * and the status becomes POLICYWAIT.
         */
        public void onPublishIdle(final String component, final boolean start) {
            final MkvConnection csConn = mkv.getPlatform().getConnectionManager().getCSConnection();
            
            if (start && csConn != null && component.equals(csConn.getRemoteComponent())) {
                
                final String csRemoteServices = csConn.getRemoteServices().trim();
                
                final String regServiceName = csRemoteServices.length() != 0 ? csRemoteServices : "CS";
                
                final String policyRecName = POLICY_RECORD_CURRENCY + "." + 
                                             POLICY_RECORD_INSTRUMENT + "." + regServiceName + 
                                             "." + POLICY_RECORD_NAME;
                
                if(mkv.checkLog(40)) {
                    mkv.log.add(40, "PSH::DataEntitlement, search for policy record {" + policyRecName + "}");
                }
                
                final MkvObject obj = mkv.getPublishManager().getMkvObject(policyRecName);
                
                if (obj == null || obj.ObjType.intValue() != MkvObjectType.RECORD_code) {
                    if(mkv.checkLog(40))
                        mkv.log.add(40, "PSH::DataEntitlement, not supported");
                    
                    // Clearing the source map before the status changes means later finds no
                    // longer see old sources.
                    entdSources.reset();
                    
                    synchronized(mkv.getPublishManager()) {
                        synchronized(mkv.getSubscribeManager()) {
                            synchronized(DataEntitlementManager_Impl.this) {
                                changeStatus(DATAENT_UNSUPPORTED);
                                cleanupDataEntSub_OFF();
                            }
                        }
                    }
                } else {
                    if(mkv.checkLog(40))
                        mkv.log.add(40, "PSH::Entitlement, policy record found {" + policyRecName + "}");
                    
                    final MkvRecord policyRecord = (MkvRecord)obj;
                    
                    // A repeated idle with the record already subscribed changes nothing; a failed
                    // subscribe only prints the stack trace and leaves the status as it was.
                    if (!policyRecord.isSubscribed(this)) { 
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
                    }
                }
            }
        }
        
        /**
         * Restores the status saved at UNREGISTER and handles the queue to match: LOADING
         * evaluates every name whose source resolves, OFF and ON release the queue. Any other
         * saved value does nothing.
         */
        private void pshentd_src_resumeFromUnregister(final int unregStatus) {
            synchronized(mkv.getPublishManager()) {
                synchronized(mkv.getSubscribeManager()) {
                    synchronized(DataEntitlementManager_Impl.this) {
                        switch (unregStatus) {
                        case DATAENT_LOADING:
                            changeStatus(DATAENT_LOADING);
                            refreshDataEntSub(null);
                            break;
                        case DATAENT_OFF:
                            changeStatus(DATAENT_OFF);
                            cleanupDataEntSub_OFF();
                            break;
                        case DATAENT_ON:
                            changeStatus(DATAENT_ON);
                            cleanupDataEntSub_ON();
                            break;
                        }
                    }
                }
            }
        }
        
        /**
         * OFF clears the source map and releases the queue directly. LOADING rebuilds the source
         * set, subscribes each source's chain when it already exists, and sets LOADING; chains
         * published later are caught by onPublish. UNDEF, from an unknown policy value, changes
         * nothing here.
         */
        private void updatePolicy(final int status, final String[] sourceList) {
            if (DATAENT_OFF == status) {
                entdSources.reset();
                
                synchronized(mkv.getPublishManager()) {
                    synchronized(mkv.getSubscribeManager()) {
                        synchronized(DataEntitlementManager_Impl.this) {
                            changeStatus(DATAENT_OFF);
                            cleanupDataEntSub_OFF();
                        }
                    }
                }
            } else if (DATAENT_LOADING == status) {
                entdSources.reset();
                
                final HashSet<String> entitlementSources = new HashSet<String>();
                for(int i = 0; i < sourceList.length; ++i) {
                    // Splitting on blanks leaves an empty first token for leading blanks and a
                    // single empty token for an empty string; e.g. " SRC1 SRC2" gives "", SRC1,
                    // SRC2, and only the two names are kept.
                    if (sourceList[i].length() != 0) {
                        entitlementSources.add(sourceList[i]);
                    }
                }
                // Replaced as a whole set, so onPublish and the completion check see the new list.
                this.entitlementSources = entitlementSources;
                for (final String src : entitlementSources) {
                    entdSources.subscribeEntitledSourcesChain(entdSources.srcToChainName(src));
                }
                changeStatus(DATAENT_LOADING);
                // No source, so no chain event will run the completion check.
                if (entitlementSources.isEmpty()) {
                    // With no sources, 0 equals 0 plus 0 and the record counter was zeroed by
                    // reset, so this call moves the status straight to ON; RWT runs no refresh of
                    // its own.
                    entitledSourcesEventHndl(ENTD_SRC_RWT, null, true);
                }
            }
        }
        
        /**
         * Field names read from the policy record's type.
         */
        private static final String ENTITLEMENT_FIELD = "ENTITLEMENT";
        private static final String ENTITLEMENT_SOURCES_FIELD = "ENTITLEMENT_SOURCES";
        
        /**
         * Maps entitlement 0 to OFF, 1 to LOADING and any other value to UNDEF, and compares that
         * and the source text with the last applied policy. A changed policy is applied; an
         * unchanged one after an UNREGISTER resumes the saved status. Example: first update 1 with
         * "SRC1 SRC2" is applied as LOADING; the same update after an UNREGISTER taken while ON
         * resumes ON.
         */
        public void onFullUpdate(final MkvRecord record, final MkvSupply supply, final boolean isSnapshot)
        {
            final MkvSupply image = record.getSupply();

            try {
                final int[] indexes = record.getMkvType().getFieldIndexes(new String[] {
                    ENTITLEMENT_FIELD,
                    ENTITLEMENT_SOURCES_FIELD});
                final int entitlement = image.getInt(indexes[0]);
                String serviceString = image.getString(indexes[1]);
                
                if(mkv.checkLog(40)) {
                    mkv.log.add(40, "PSH::DataEntitlement, service sources {" + 
                            serviceString +
                            (((entitlement == 0 && !"".equals(serviceString))) ? "} (IGNORING)" : "}"));
                    mkv.log.add(40, "PSH::DataEntitlement, entitlement policy {" + entitlement + "}");
                }
                
                // NOTICE: if ENTD off, serviceString must be empty.
                
                if (entitlement == 0) {
                    // Blanking the text when off makes "off with SRC1" and "off with nothing"
                    // compare equal, so only the off state matters.
                    serviceString = "";
                }

                // _savedPolicy starts at 0, the UNDEF code, so a first update with an unknown
                // value does not count as changed; it is still applied because no policy has been
                // acquired yet.
                final int policyStatus = (entitlement == 0) ? DATAENT_OFF : entitlement == 1 ? DATAENT_LOADING : DATAENT_UNDEF;
                final boolean isEntPolicyChanged = _savedPolicy != policyStatus ||
                                                  (!_savedServiceList.equals(serviceString));
                
                if (isEntPolicyChanged) {
                    if (mkv.checkLog(40))
                        mkv.log.add(40, "PSH::DataEntitlement, Policy updating in progress");
                } else if (DATAENT_LOADING == _unreg_dataent_status || DATAENT_ON == _unreg_dataent_status || DATAENT_OFF == _unreg_dataent_status) {
                    if (mkv.checkLog(40))
                        mkv.log.add(40, "PSH::DataEntitlement, resuming from UNREGISTER");
                    pshentd_src_resumeFromUnregister(_unreg_dataent_status);
                }

                // Cleared after every full update, so a resume happens at most once per
                // UNREGISTER.
                _unreg_dataent_status = DATAENT_UNDEF;
                
                // The first update is always applied; later ones only when something changed.
                if (!_isEntPolicyAlreadyAcquired || isEntPolicyChanged) {
                    updatePolicy(policyStatus, serviceString.split("[\\t ]+"));
                    _isEntPolicyAlreadyAcquired = true;
                    _savedPolicy = policyStatus;
                    _savedServiceList = serviceString;
                } 
            } catch (MkvException e) {
            }
        }
		
        /**
         * Partial updates of the policy record are ignored.
         */
        public void onPartialUpdate(final MkvRecord record, 
                final MkvSupply supply, 
                final boolean isSnapshot)
        {
        }
		
        /**
         * Component and connection events are not used.
         */
        public void onComponent(MkvComponent component, boolean registered) {}

        public void onConnect(String component, boolean connected) {}

        /**
         * Remembers the status at UNREGISTER; the next full policy update either resumes it or
         * applies the changed policy.
         */
        public void onMain(MkvPlatformEvent event)
        {
            synchronized(DataEntitlementManager_Impl.this) {
                if (event.equals(MkvPlatformEvent.UNREGISTER)) {
                    _unreg_dataent_status = _dataent_status;
                }
            }
        }
        
    }
}
