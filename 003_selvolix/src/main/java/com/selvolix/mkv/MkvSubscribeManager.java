/*
 * Keeps the subscription bookkeeping for records, patterns and chains on two sides: local
 * listeners, indexed by four listener-to-object multimaps and held in each object's listener
 * arrays, and remote connections, held in each object's slot arrays and indexed by connection in
 * connSubscriptions. Subscribe and unsubscribe calls merge or subtract per-listener field bit
 * masks and return codes that tell the caller whether anything must be requested from or dropped
 * upstream. Incoming data goes through dispatchSupply and dispatchChainSupply to data-supply
 * listeners, pattern subscribers and record or chain listeners, using thread-local pooled
 * SupplyView buffers. The manager monitor guards the indexes and listener arrays, and each
 * object's monitor guards its field mask and connection slots; where this class nests both, the
 * manager lock is outer.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.events.MkvDataSupplyListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.events.MkvRecordListenerExt;
import com.selvolix.mkv.events.MkvSubscribeListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.SetMultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@Keep
@KeepPublicClassMemberNames
public class MkvSubscribeManager {

    /********************* Internal Code ***********************/

    final Mkv mkv;

    /**
     * Listener to the set of records it is subscribed to; filled by subscribeRecord and read by
     * unsubscribeAll(MkvRecordListener) to find every record to detach from.
     */
    private final SetMultiMap recordHandlers = new SetMultiMap();

    /**
     * Keyed not by the lifecycle wrapper itself but by the listener it wraps (getListener()), so a
     * query on the plain listener also matches records reached through a persistent record set.
     */
    private final SetMultiMap recordSetHandlers = new SetMultiMap();

    /**
     * Listener to the chains it is subscribed to; subscribeChain uses the add result to refuse a
     * second registration of the same pair.
     */
    private final SetMultiMap chainHandlers = new SetMultiMap();

    /**
     * Listener to the patterns it is subscribed to, kept in step with each pattern's
     * subscriptionSlots.
     */
    private final SetMultiMap patternHandlers = new SetMultiMap();

    MkvSubscribeManager(Mkv mkv) {
        this.mkv = mkv;
    }

    /**
     * Empties only the four listener indexes; the listener arrays and masks held on each record,
     * pattern and chain, and the connection index, are left as they are.
     */
    synchronized void clearAll() {
        recordHandlers.clearAll();
        recordSetHandlers.clearAll();
        chainHandlers.clearAll();
        patternHandlers.clearAll();
    }

    // ////////////////////////// Public Code //////////////////////////
 
    void addSubscribeListener(MkvSubscribeListener lner) {
        // Registration is delegated to the event dispatcher; the manager only raises events
        // through it and replays current state via replaySubscriptions.
        this.mkv.getEventDispatcher().addSubscribeListener(lner);
    }

    void removeSubscribeListener(MkvSubscribeListener lner) {
        this.mkv.getEventDispatcher().removeSubscribeListener(lner);
    }

    /**
     * unsubscribeAll() a ChainListener is used to unsubscribe a Listener from
     * all the Chains to which he was previously attached. This method has no
     * affect if the passed Listener does not belong to any Chain.
     * 
     * @param lner
     */
    public void unsubscribeAll(MkvChainListener lner) {
        // The tracker entry goes first, then the index entries are taken out in one locked step so
        // a concurrent subscribe cannot see a half-removed listener.
        mkv.getEntitlementManager().getListenerTracker().removeListener(lner);
        Object[] chains = null;
        synchronized (this) {
            // The returned array is a snapshot of the chains; the manager lock is then released
            // and retaken per chain, so publisher calls run without holding it.
            chains = chainHandlers.removeAllValues(lner);
        }
        if (chains != null) {
            for (int i = 0; i < chains.length; i++) {
                MkvChain chain = (MkvChain) chains[i];
                synchronized (this) {
                    // A chain whose listener array was already cleared elsewhere is skipped rather
                    // than handled twice.
                    if (chain.listeners == null)
                        continue;
                    chain.listeners = ChainListenerArrays.remove(chain.listeners, lner);
                }
                // A null array after the removal means this was the last listener, and only then
                // is the publisher request made with false; chains that keep other listeners stay
                // requested.
                if (chain.listeners == null) {
                    try {
                        chain.requestFromPublisher(false, null, null, null);
                    } catch (MkvException e1) {
                    }
                }
            }
        }
    }

    /**
     * unsubscribeAll() a RecordListener is used to unsubscribe a Listener from
     * all the Record and PatternSubscription to which he was previously
     * attached. This method has no affect if the passed Listener does not
     * belong to any Record.
     * 
     * @param lner
     *            the lner to unsubscribe
     */
    public void unsubscribeAll(MkvRecordListener lner) {
        mkv.getEntitlementManager().getListenerTracker().removeListener(lner);
        Object[] records = null;
        synchronized (this) {
            // The wrapped listener of a persistent record set is also removed from
            // recordSetHandlers, matching the extra entry that subscribeRecord adds for such
            // listeners.
            records = recordHandlers.removeAllValues(lner);
            if (lner instanceof MkvPersistentRecordSet.LifeCycleRecordListener) {
                recordSetHandlers
                        .removeAllValues(((MkvPersistentRecordSet.LifeCycleRecordListener) lner).getListener());
            }
        }
        if (records != null) {
            for (int i = 0; i < records.length; i++) {
                MkvRecord record = (MkvRecord) records[i];
                SubscriptionEntry rhndl = null;
                synchronized (this) {
                    // A record whose array no longer holds this listener was detached meanwhile
                    // and is skipped.
                    if ((rhndl = RecordArrays.findEntry(record.listeners, lner)) == null) {
                        continue;
                    }
                    record.listeners = RecordArrays.removeEntry(record.listeners, rhndl);
                    // The same entry object may sit in both arrays, so it is removed from the
                    // recordset list too when present there.
                    record.recordsetListeners = RecordArrays.removeEntry(record.recordsetListeners, rhndl);
                }
                // The removed entry's own mask is reused as scratch: after filterRecordMask it
                // keeps only fields no remaining listener wants. Example: the listener had {1,2},
                // another listener has {2}; the mask ends as {1} and only field 1 is dropped
                // upstream.
                int[] mask = rhndl.getMask();
                filterRecordMask(record, mask);
                // An empty remainder means every field is still wanted by someone, so no
                // connection call is made.
                if (!BitMaskUtil.isEmpty(mask)) {
                    try {
                        record.setConnectionSubscription(mask, false, false, false,null);
                    } catch (MkvConnectionException e1) {
                    }
                }
            }
        }
        
        Object[] patterns = null;
        synchronized (this) {
            patterns = patternHandlers.removeAllValues(lner);
        }
        if (patterns != null) {
            for (int i = 0; i < patterns.length; i++) {
                MkvPattern pattern = (MkvPattern) patterns[i];
                SubscriptionEntry rhndl = null;
                synchronized (this) {
                    // Patterns follow the same steps as records, using subscriptionSlots and the
                    // pattern mask filter.
                    if ((rhndl = RecordArrays.findEntry(pattern.subscriptionSlots, lner)) == null) {
                        continue;
                    }
                    pattern.subscriptionSlots = RecordArrays.removeEntry(pattern.subscriptionSlots, rhndl);
                }
                int[] mask = rhndl.getMask();
                filterPatternMask(pattern, mask);
                if (!BitMaskUtil.isEmpty(mask)) {
                    try {
                        pattern.setConnectionSubscription(mask, false, false);
                    } catch (MkvConnectionException e1) {
                    }
                }
            }
        }
    }

    /**
     * unsubscribeAll() removes from all the mkv elements all the subscriptions' 
     * Listeners to which he was previously attached. This method has no affect if 
     * there are no Listeners to the Mkv object.
     */
    public synchronized void unsubscribeAll() {
        // The whole method runs under the manager lock, so no subscribe can interleave between
        // clearing objects and clearing the indexes.
        mkv.getEntitlementManager().getListenerTracker().removeAllListeners();
        
        // Sets of distinct objects are taken from the indexes first because the indexes are
        // cleared only at the end.
        HashSet records = recordHandlers.allValues();
        HashSet chains = chainHandlers.allValues();
        HashSet patterns = patternHandlers.allValues();

        /**
         * Delete all listeners
         */
        Iterator it = records.iterator();
        while (it.hasNext())
        {
            MkvRecord record = (MkvRecord)it.next();
            // A pooled mask of every field of the record's type, so the connection unsubscribe
            // covers all fields regardless of which were subscribed; the finally block returns it
            // to the pool.
            int[] unsubMask = record.getMkvType().getAllFieldsMask();
            record.listeners = null;
            record.recordsetListeners = null;
            // The merged field mask is dropped together with the listeners so a later subscribe
            // starts from a fresh clone in addRecordMask.
            record.fieldMask = null;
            try {
                record.setConnectionSubscription(unsubMask, false, false, false,null);
            } catch (MkvConnectionException e1) {
            } finally {
                IntArrayPool.release(unsubMask);
            }
        }

        it = chains.iterator();
        while (it.hasNext())
        {
            MkvChain chain = (MkvChain)it.next();
            chain.listeners = null;
            try {
                // Chains have no field masks, so stopping the publisher request is the only
                // upstream step.
                chain.requestFromPublisher(false, null, null, null);
            } catch (MkvException e1) {
            }
        }

        it = patterns.iterator();
        while (it.hasNext())
        {
            MkvPattern pattern = (MkvPattern)it.next();
            int[] unsubMask = pattern.getMkvType().getAllFieldsMask();
            pattern.subscriptionSlots = null;

            try {
                pattern.setConnectionSubscription(unsubMask, false, false);
            } catch (MkvConnectionException e1) {
            } finally {
                IntArrayPool.release(unsubMask);
            }
        }
        
        /**
         * Clear all handle maps
         */
        recordHandlers.clearAll();
        recordSetHandlers.clearAll();
        chainHandlers.clearAll();
        patternHandlers.clearAll();
    }
    
    /**
     * persistentSubscribe() is used to 'subscribe' to a persistent Chain.
     * 
     * @param chainName
     *            the name of the Chain
     * @param clner
     *            a ChainListener invoked upon Chain's updates
     * @param rlner
     *            a RecordListener invoked upon updates on Record's contained in
     *            the Chain
     * @return a {@link MkvPersistentChain} instance
     */
    public MkvPersistentChain persistentSubscribe(String chainName, MkvChainListener clner, MkvRecordListener rlner) {
        // Every overload builds a new persistent object per call; this manager keeps no reference
        // to it, and registration happens through that object.
        return new MkvPersistentChain(mkv, chainName, clner, rlner);
    }

    public MkvPersistentChain persistentSubscribe(String chainName, MkvChainListener clner, MkvRecordListener rlner,
            MkvLifeCycleListener lflner) {
        return new MkvPersistentChain(mkv, chainName, clner, rlner, lflner);
    }

    public MkvPersistentChain persistentSubscribe(String chainName, MkvChainListener clner, MkvRecordListener rlner,
            String[] fields) {
        return new MkvPersistentChain(mkv, chainName, clner, rlner, fields);
    }

    public MkvPersistentChain persistentSubscribe(String chainName, MkvChainListener clner, MkvRecordListener rlner,
            String[] fields, MkvLifeCycleListener lflner) {
        return new MkvPersistentChain(mkv, chainName, clner, rlner, fields, lflner);
    }

    public MkvPersistentRecordSet persistentSubscribe(MkvRecordListener lner) {
        return new MkvPersistentRecordSet(mkv, lner);
    }

    public MkvPersistentRecordSet persistentSubscribe(MkvRecordListener lner, MkvLifeCycleListener lfLner) {
    	return new MkvPersistentRecordSet(mkv, lner, lfLner);
    }

    public MkvPersistentRecordSet persistentSubscribe(MkvRecordListener lner, String[] fields) {
    	return new MkvPersistentRecordSet(mkv, lner, fields);
    }

    public MkvPersistentRecordSet persistentSubscribe(MkvRecordListener lner, String[] fields,
    		MkvLifeCycleListener lfLner) {
        return new MkvPersistentRecordSet(mkv, lner, fields, lfLner);
    }

    /**
     * hasChainListeners() check if the Chain object has some Listeners
     * attached.
     * 
     * @param c
     * @return boolean true if exist Listeners for the Chain object
     */
    synchronized boolean hasChainListeners(MkvChain c) {
        // True only for a non-null array with at least one entry; chain arrays are set to null
        // once the last listener goes.
        return c.listeners != null && c.listeners.length > 0;
    }

    /**
     * removeChainHandler() checks whether the Listener is registered on the
     * Chain object
     * 
     * @param c
     * @param lner
     */
    synchronized boolean removeChainHandler(MkvChain c, MkvChainListener lner) {
        // Only tests the index pair and changes nothing, despite the method name; the caller
        // decides what to remove.
        return chainHandlers.containsPair(lner, c);
    }

    /**
     * hasRecordListeners() check if the Record object has some Listeners
     * attached.
     * 
     * @param r
     * @return boolean true if exist Listeners for the Record object
     */
    synchronized boolean hasRecordListeners(MkvRecord r) {
        return r.listeners != null && r.listeners.length > 0;
    }

    /**
     * hasPatternListeners() check if the Pattern object has some Listeners
     * attached.
     * 
     * @param p
     * @return boolean true if exist Listeners for the Pattern object
     */
    synchronized boolean hasPatternListeners(MkvPattern p) {
        // Pattern subscribers live in subscriptionSlots, not in a listeners array.
        return p.subscriptionSlots != null && p.subscriptionSlots.length > 0;
    }

    /**
     * isRecordMaskFull() check if the Record object is subscribed to all the
     * passed fields.
     * 
     * @param r
     * @param mask
     * @return boolean true if Record object is subscribed to all the passed fields
     */
    synchronized boolean isRecordMaskFull(MkvRecord r, int[] mask) {
        // The caller's mask is changed in place: on return it holds only the fields no listener
        // covers, so pass a copy if the original is still needed.
        filterRecordMask(r, mask);
        return BitMaskUtil.isEmpty(mask);
    }

    /**
     * isPatternMaskFull() check if the Pattern object is subscribed to all the
     * passed fields.
     * 
     * @param p
     * @param mask
     * @return boolean true if Pattern object is subscribed to all the passed fields
     */
    synchronized boolean isPatternMaskFull(MkvPattern p, int[] mask) {
        // Same in-place filtering as isRecordMaskFull, against the pattern's subscribers.
        filterPatternMask(p, mask);
        return BitMaskUtil.isEmpty(mask);
    }

    /**
     * countRecordSubscribedFields() returns the number of fields to which the
     * Record is currently subscribed
     * 
     * @param r
     * @return int number of subscribed fields to this Record
     */
    synchronized int countRecordSubscribedFields(MkvRecord r) {
        // Counts by subtraction: a mask of all fields is reduced to the uncovered ones and its bit
        // count is taken from the type size. Example: a type of 8 fields with listeners covering
        // {0,3,5} leaves 5 bits, giving 8 - 5 = 3.
        int[] mask = r.getMkvType().getAllFieldsMask();
        try {
            filterRecordMask(r, mask);
            return r.getMkvType().size() - BitMaskUtil.cardinality(mask);
        }
        finally
        {
            // The all-fields mask comes from the pool, so it is released even if filtering throws.
            IntArrayPool.release(mask);
        }
    }

    /**
     * countPatternSubscribedFields() returns the number of fields to which the
     * Pattern is currently subscribed
     * 
     * @param p
     * @return int number of subscribed fields to this Pattern
     */
    synchronized int countPatternSubscribedFields(MkvPattern p) {
        MkvType ptype = p.getMkvType();
        // A pattern whose type is not yet known counts as having no subscribed fields.
        if (ptype == null) {
            return 0;
        }
        int[] mask = ptype.getAllFieldsMask();
        try {
            filterPatternMask(p, mask);
            return ptype.size() - BitMaskUtil.cardinality(mask);
        }
        finally
        {
            IntArrayPool.release(mask);
        }
    }

    /**
     * removeRecordHandler()
     * 
     * @param r
     * @param lner
     * @return boolean
     */
    synchronized boolean removeRecordHandler(MkvRecord r, MkvRecordListener lner) {
        // True when the pair is in either index; the recordSetHandlers test matches only when the
        // listener passed is the wrapped listener keyed there. Nothing is removed.
        return recordHandlers.containsPair(lner, r) || recordSetHandlers.containsPair(lner, r);
    }

    /**
     * removePatternHandler()
     * 
     * @param p
     * @param lner
     * @return boolean
     */
    synchronized boolean removePatternHandler(MkvPattern p, MkvRecordListener lner) {
        // A containment test on the pattern index only; no state changes.
        return patternHandlers.containsPair(lner, p);
    }

    /**
     * isSubscribedToIndexes() check if Record is subscribed to all the passed
     * index's fields
     * 
     * @param r
     * @param lner
     * @param indexes
     * @return boolean
     * @throws IndexOutOfBoundsException
     */
    synchronized boolean isSubscribedToIndexes(MkvRecord r, MkvRecordListener lner, int[] indexes)
            throws IndexOutOfBoundsException {
        // Only the given listener's own mask is checked, not the merge over all listeners; a
        // listener with no entry returns false before any index is range-checked.
        SubscriptionEntry rhndl = RecordArrays.findEntry(r.listeners, lner);
        if (rhndl == null) {
            return false;
        }
        int[] mask = rhndl.getMask();
        for (int i = 0; i < indexes.length; i++) {
            int idx = indexes[i];
            // Indexes are checked in order, so an out-of-range index throws only if every earlier
            // index was subscribed; an empty index array returns true.
            if (idx < 0 || idx >= r.getMkvType().size()) {
                throw new IndexOutOfBoundsException();
            }
            if (!BitMaskUtil.isSet(mask, idx)) {
                return false;
            }
        }
        return true;
    }

    /**
     * isPatternSubscribedToIndexes() check if Pattern is subscribed to all the
     * passed index's fields
     * 
     * @param p
     * @param lner
     * @param indexes
     * @return boolean
     * @throws IndexOutOfBoundsException
     */
    synchronized boolean isPatternSubscribedToIndexes(MkvPattern p, MkvRecordListener lner, int[] indexes)
            throws IndexOutOfBoundsException {
        SubscriptionEntry rhndl = RecordArrays.findEntry(p.subscriptionSlots, lner);
        if (rhndl == null) {
            return false;
        }
        int[] mask = rhndl.getMask();
        for (int i = 0; i < indexes.length; i++) {
            int idx = indexes[i];
            // Same order of checks as isSubscribedToIndexes, against the listener's pattern entry.
            if (idx < 0 || idx >= p.getMkvType().size()) {
                throw new IndexOutOfBoundsException();
            }
            if (!BitMaskUtil.isSet(mask, idx)) {
                return false;
            }
        }
        return true;
    }

    // Record level methods

    final void addRecordMask(MkvRecord rec, int[] fMask) {
        // Guarded by the record monitor rather than the manager lock, so subscribePattern can call
        // it outside the manager lock for each matching record.
        synchronized (rec) {
            if (rec.fieldMask == null) {
                // The first mask is cloned so later in-place changes to the caller's array do not
                // alter the record's merged mask.
                rec.fieldMask = (int[])fMask.clone();
            } else {
                BitMaskUtil.orAssign(fMask, rec.fieldMask);
            }
        }
    }

    private final void removeRecordMask(MkvRecord rec, int[] fMask) {
        synchronized (rec) {
            if (rec.fieldMask != null) {
                // When the clear reports false the merged mask is set to null instead of being
                // kept as an array, so the next addRecordMask clones afresh.
                if (!BitMaskUtil.andNotAssignChanged(fMask, rec.fieldMask)) {
                    rec.fieldMask = null;
                }
            }
        }
    }

    /**
     * Unlike addRecordMask, pattern masks are guarded by the manager lock.
     */
    private final synchronized void addPatternMask(MkvPattern pat, int[] fMask) {
        if (pat.fieldMasks == null) {
            pat.fieldMasks = (int[])fMask.clone();
        } else {
            BitMaskUtil.orAssign(fMask, pat.fieldMasks);
        }
    }

    private final synchronized void removePatternMask(MkvPattern pat, int[] fMask) {
        if (pat.fieldMasks != null) {
            if (!BitMaskUtil.andNotAssignChanged(fMask, pat.fieldMasks)) {
                pat.fieldMasks = null;
            }
        }
    }

    /**
     * dispatchDelayedSupply()
     * 
     * @param record
     * @param rhndl
     */
    final void dispatchDelayedSupply(MkvRecord record, SubscriptionEntry rhndl) {
        // The -1 level gates this diagnostic; the mask is rendered as a binary string only when
        // logging is on.
        if (mkv.isLogEnabled(-1)) {
            mkv.log.add(-1, "PSH:OUT-OF-STACK INFO "
                    + "Delayed supply notification for record: " + record.getName() + " handler: " + rhndl + " Mask: "
                    + BitMaskUtil.toBinaryString(rhndl.getMask()));
        }
        // Remote records are notified through their source connection's pending queue; local ones
        // go to the scheduler, so the notification never runs inside the current call stack.
        if (!record.local) {
            // The connection is looked up by the record's from value; if none matches, the supply
            // is logged and not delivered.
            MkvConnection conn = mkv.getPlatform().getConnectionTable().findConnection(record.from);
            if (conn != null) {
                conn.pendingQueue.enqueue(this, record, rhndl);
                // Flushing right after the enqueue starts delivery without waiting for other
                // traffic on that connection.
                conn.flushPending();
            } else if (mkv.isLogEnabled(-1)) {
                mkv.log.add(-1, "PSH:OUT-OF-STACK ERROR " + "Can't retrieve connection for RecordName: "
                        + record.getName() + " From: " + record.from);
            }
        } else {
            mkv.scheduler.schedule(this, record, rhndl);
        }
    }
    
    /**
     * subscribeRecord()
     * 
     * @param record
     * @param fMask
     * @param hndl
     * @param viaRecordset
     * @return int
     */
    int subscribeRecord(MkvRecord record, int[] fMask, MkvRecordListener hndl, boolean viaRecordset) {
        // Set when the listener already had every requested field; then no delayed supply is sent,
        // since nothing new was asked for.
        boolean skipInStackNotification = false;

        // Returns 0 for a null or empty mask: nothing to subscribe and no state is changed.
        // Otherwise the result is 0 when no field needs requesting upstream, 1 when this is the
        // record's first listener, or 2 when some fields are new to the record.
        if (fMask == null || BitMaskUtil.isEmpty(fMask)) {
            return 0;
        }
        SubscriptionEntry rhndl = null;
        int res = 2;
        // A copy of the request taken before fMask is narrowed below, handed later to
        // applyRecordsetMask; it is not returned to the pool in this method.
        int[] fMaskOriginal = IntArrayPool.getCopy(fMask.length);
        boolean resetFull = false;
        BitMaskUtil.orAssign(fMask, fMaskOriginal);
        // The record's merged field mask gets the full request before the listener arrays change,
        // outside the manager lock.
        addRecordMask(record, fMask);
        synchronized (this) {
            if ((rhndl = RecordArrays.findEntry(record.listeners, hndl)) == null) {
                // A new listener is indexed both under itself and, when it wraps another listener,
                // under the wrapped one.
                recordHandlers.add(hndl, record);
                if (hndl instanceof MkvPersistentRecordSet.LifeCycleRecordListener) {
                    recordSetHandlers.add(((MkvPersistentRecordSet.LifeCycleRecordListener) hndl).getListener(), record);
                }
                rhndl = new SubscriptionEntry(hndl, (int[])fMask.clone());
                if (record.listeners != null) {
                    // fMask is narrowed in place to fields no existing listener covers, which
                    // tells the caller what to request. Example: listener A holds {0,1} and a new
                    // listener asks for {1,2}; fMask becomes {2} and the result is 2.
                    filterRecordMask(record, fMask);
                    if (BitMaskUtil.isEmpty(fMask)) {
                        res = 0;
                    } else {
                        res = 2;
                    }
                } else {
                    // No earlier listeners means the caller must set up the record subscription
                    // from scratch.
                    res = 1;
                }
                record.listeners = RecordArrays.addEntry(record.listeners, rhndl);
                if (viaRecordset) {
                    record.recordsetListeners = RecordArrays.addEntry(record.recordsetListeners, rhndl);
                }
            } else { // (rhndl != null)
                // Example: the listener holds {0,1}; asking for {1} returns 0 and skips the
                // in-stack notification, while asking for {1,2} narrows fMask to {2}, returns 2
                // and merges to give {0,1,2}.
                if (BitMaskUtil.containsAll(rhndl.getMask(), fMask)) {
                    res = 0;
                    skipInStackNotification = true;
                }
                // The full request is saved in tmpMask because fMask is about to be narrowed, and
                // the entry must get the full request merged in.
                int[] tmpMask = IntArrayPool.getCopy(fMask.length);
                try {
                    BitMaskUtil.orAssign(fMask, tmpMask);
                    filterRecordMask(record, fMask);
                    if (BitMaskUtil.isEmpty(fMask)) {
                        res = 0;
                    } else {
                        res = 2;
                    }
                    // A listener whose field set grows loses its full-update state, so it receives
                    // a fresh full snapshot once all its fields are present.
                    resetFull = true;
                    BitMaskUtil.orAssign(tmpMask, rhndl.getMask());
                } finally {
                    IntArrayPool.release(tmpMask);
                }
            }
        }
        // A directly subscribed record that belongs to a record set lets the record adjust fMask
        // from the original request; a result of 0 becomes 2 if fields remain to request after
        // that.
        if (!viaRecordset && record.isRecordsetMember()) {
            record.applyRecordsetMask(fMaskOriginal, fMask);
            if (res == 0) {
                if (!BitMaskUtil.isEmpty(fMask)) {
                    res = 2;
                }
            }
        }

        if (resetFull) {
            rhndl.setFull(record, false);
        }
        // Stack based in-stack notification
        if ((record.hasSuppliedFields(rhndl.getMask())) && (!skipInStackNotification) && (!record.isDispatching())) {
            dispatchDelayedSupply(record, rhndl);
        }
        return res;
    }
    
    /**
     * subscribePattern()
     * 
     * @param pattern
     * @param fMask
     * @param hndl
     * @return int
     */
    int subscribePattern(MkvPattern pattern, int[] fMask, MkvRecordListener hndl) {
        if (fMask == null || BitMaskUtil.isEmpty(fMask)) {
            return 0;
        }
        SubscriptionEntry rhndl;
        int res = 2;
        boolean resetFull = false;
        synchronized (this) {
            // The pattern's merged mask is widened under the manager lock before the slot lookup,
            // so it covers the request even on the early return below.
            addPatternMask(pattern, fMask);
            if ((rhndl = RecordArrays.findEntry(pattern.subscriptionSlots, hndl)) == null) {
                patternHandlers.add(hndl, pattern);
                // Pattern entries are made as RecordSetHandler objects, whereas record entries are
                // plain SubscriptionEntry objects.
                rhndl = new RecordSetHandler(hndl, (int[])fMask.clone());
                if (pattern.subscriptionSlots != null) {
                    filterPatternMask(pattern, fMask);
                    if (BitMaskUtil.isEmpty(fMask)) {
                        res = 0;
                    } else {
                        res = 2;
                    }
                } else {
                    res = 1;
                }
                pattern.subscriptionSlots = RecordArrays.addEntry(pattern.subscriptionSlots, rhndl);
            } else { // (rhndl != null)
                if (BitMaskUtil.containsAll(rhndl.getMask(), fMask)) {
                    // A listener that already has every requested field gets 0 at once, with no
                    // record walk and no delayed supply.
                    return 0;
                }
                int[] tmpMask = IntArrayPool.getCopy(fMask.length);
                try {
                    BitMaskUtil.orAssign(fMask, tmpMask);
                    // respond only to missing subscriptions.
                    filterPatternMask(pattern, fMask);
                    if (BitMaskUtil.isEmpty(fMask)) {
                        res = 0;
                    } else {
                        res = 2;
                    }
                    // merge with the original mask
                    BitMaskUtil.orAssign(tmpMask, rhndl.getMask());
                    resetFull = true;
                } finally {
                    IntArrayPool.release(tmpMask);
                }
            }
        }
        // We need to collect all records matching this pattern
        ArrayList snapshots = mkv.getPublishManager().getPatternRecords(pattern);
        for (int i = snapshots.size() - 1; i >= 0; i--) {
            MkvRecord rec = (MkvRecord) snapshots.get(i);
            // Apply masks
            addRecordMask(rec, rhndl.getMask());
            // Reset the full-update state if needed
            if (resetFull) {
                // Only after a merge into an existing entry is the per-record full state reset,
                // forcing a fresh full update per record.
                rhndl.setFull(rec, false);
            }
            // Stack based in-stack notification
            if (rec.hasSuppliedFields(rhndl.getMask())) {
                dispatchDelayedSupply(rec, rhndl);
            }
        }
        snapshots.clear();
        snapshots = null;
        return res;
    }
    
    /**
     * collectRecordMask()
     * 
     * @param record
     * @param iMask
     */
    synchronized void collectRecordMask(MkvRecord record, int[] iMask) {
        // With no listeners nothing is wanted, so the whole input mask is cleared.
        if (record.listeners == null) {
            BitMaskUtil.clearAllFrom(iMask, 0);
            return;
        }
        SubscriptionEntry[] lners = record.listeners;
        int[] mergeMask = IntArrayPool.getCopy(iMask.length);
        for (int i = lners.length - 1; i >= 0; i--) {
            SubscriptionEntry chndl = lners[i];
            BitMaskUtil.orAssign(chndl.getMask(), mergeMask);
        }
        // iMask keeps only fields at least one listener wants. Example: listeners want {0} and
        // {2}, iMask {0,1,2} becomes {0,2}.
        BitMaskUtil.andAssign(mergeMask, iMask);
        // The scratch merge mask is released without a finally, so an exception while merging
        // leaves it out of the pool.
        IntArrayPool.release(mergeMask);
    }
    
    /**
     * filterRecordMask()
     * 
     * @param record
     * @param iMask
     */
    synchronized void filterRecordMask(MkvRecord record, int[] iMask) {
        if (record.listeners == null) {
            return;
        }
        SubscriptionEntry[] lners = record.listeners;
        // Each listener's mask is cleared from iMask, leaving the fields no listener covers; the
        // merge in collectRecordMask keeps the opposite set.
        for (int i = lners.length - 1; i >= 0; i--) {
            SubscriptionEntry chndl = lners[i];
            BitMaskUtil.andNotAssign(chndl.getMask(), iMask);
        }
    }
    
    /**
     * mergePatternMasks()
     * 
     * @param pattern
     * @param iMask
     */
    void mergePatternMasks(MkvPattern pattern, int[] iMask) {
        // Not synchronized, unlike the other mask helpers; callers needing a consistent view of
        // the slots must hold the manager lock.
        if (pattern.subscriptionSlots == null) {
            return;
        }
        SubscriptionEntry[] lners = pattern.subscriptionSlots;
        for (int i = lners.length - 1; i >= 0; i--) {
            SubscriptionEntry chndl = lners[i];
            BitMaskUtil.orAssign(chndl.getMask(), iMask);
        }
    }

    /**
     * filterPatternMask()
     * 
     * @param pattern
     * @param iMask
     */
    synchronized void filterPatternMask(MkvPattern pattern, int[] iMask) {
        // A null pattern is accepted so records outside any pattern can pass getPattern() straight
        // in.
        if (pattern == null || pattern.subscriptionSlots == null) {
            return;
        }
        SubscriptionEntry[] lners = pattern.subscriptionSlots;
        for (int i = lners.length - 1; i >= 0; i--) {
            SubscriptionEntry chndl = lners[i];
            BitMaskUtil.andNotAssign(chndl.getMask(), iMask);
        }
    }

    private void unlinkRecordHandler(MkvRecord record, Object hndl) {
        // Removes the index pairs only; the caller handles the record's listener arrays.
        recordHandlers.remove(hndl, record);
        if (hndl instanceof MkvPersistentRecordSet.LifeCycleRecordListener) {
            recordSetHandlers.remove(((MkvPersistentRecordSet.LifeCycleRecordListener) hndl).getListener(), record);
        }
    }

    /**
     * unsubscribeRecordFields()
     * 
     * @param record
     * @param iMask
     * @param hndl
     * @param viaRecordset
     * @return int
     */
    int unsubscribeRecordFields(MkvRecord record, int[] iMask, MkvRecordListener hndl, boolean viaRecordset) {
        // Result: 0 when no field should be dropped upstream, 1 when the record has no listeners
        // left, 2 when others remain but some fields are no longer wanted.
        int[] subfiltermask = IntArrayPool.getCopy(iMask.length);
        try {
            synchronized (this) {
                SubscriptionEntry rhndl = RecordArrays.findEntry(record.listeners, hndl);
                if (rhndl == null) {
                    return 0;
                }
                // iMask is first narrowed to the fields this listener actually had, then those are
                // cleared from its entry. Example: entry {0,1,2}, request {2,3} gives iMask {2}
                // and entry {0,1}.
                BitMaskUtil.andAssign(rhndl.getMask(), iMask);
                BitMaskUtil.andNotAssign(iMask, rhndl.getMask());
                // An entry left empty is removed from the arrays and indexes entirely.
                if (BitMaskUtil.isEmpty(rhndl.getMask())) {
                    record.listeners = RecordArrays.removeEntry(record.listeners, rhndl);
                    if (viaRecordset) {
                        record.recordsetListeners = RecordArrays.removeEntry(record.recordsetListeners, rhndl);
                    }
                    unlinkRecordHandler(record, hndl);
                    rhndl = null;
                }
                // Fields still wanted by other record listeners are then removed from iMask, so
                // only fields nobody on the record wants remain for upstream.
                filterRecordMask(record, iMask);
                BitMaskUtil.orAssign(iMask, subfiltermask); // copy the mask
                // A second copy is further filtered by the record's pattern subscribers, because
                // the record's merged mask must keep fields those subscribers need even if
                // upstream is not told.
                filterPatternMask(record.getPattern(), subfiltermask);
                if (BitMaskUtil.isEmpty(iMask)) {
                    return 0;
                }
                return (record.listeners == null) ? 1 : 2;
            }
        } finally {
            // Runs after the manager lock is released, since removeRecordMask takes the record
            // monitor.
            removeRecordMask(record, subfiltermask);
            IntArrayPool.release(subfiltermask);
        }
    }

    /**
     * unlinkRecord()
     * 
     * @param record
     * @param hndl
     */
    void unlinkRecord(MkvRecord record, Object hndl) {
        synchronized (this) {
            // Drops only the index pairs and leaves the record's listener arrays alone.
            unlinkRecordHandler(record, hndl);
        }
    }

    /**
     * unsubscribePatternFields()
     * 
     * @param pattern
     * @param iMask
     * @param hndl
     * @return int
     */
    int unsubscribePatternFields(MkvPattern pattern, int[] iMask, MkvRecordListener hndl) {
        SubscriptionEntry rhndl = null;
        try {
            synchronized (this) {
                rhndl = RecordArrays.findEntry(pattern.subscriptionSlots, hndl);
                if (rhndl == null) {
                    return 0;
                }
                // Same narrowing as unsubscribeRecordFields: iMask keeps only the listener's own
                // fields, which are then cleared from its entry.
                BitMaskUtil.andAssign(rhndl.getMask(), iMask);
                BitMaskUtil.andNotAssign(iMask, rhndl.getMask());
                if (BitMaskUtil.isEmpty(rhndl.getMask())) {
                    pattern.subscriptionSlots = RecordArrays.removeEntry(pattern.subscriptionSlots, rhndl);
                    patternHandlers.remove(hndl, pattern);
                    rhndl = null;
                }

                filterPatternMask(pattern, iMask);
                // The pattern's merged mask loses only fields no remaining subscriber wants.
                removePatternMask(pattern, iMask);
                if (!BitMaskUtil.isEmpty(iMask)) {
                    return pattern.subscriptionSlots == null ? 1 : 2;
                }
            }
        } finally { // Recalculate
            // Runs on every exit, returns included, but only when the listener still holds some
            // fields; then each matching record's merged mask loses the removed fields no listener
            // of that record still wants.
            if (rhndl != null) {
                ArrayList snapshots = mkv.getPublishManager().getPatternRecords(pattern);
                int[] subfiltermask = IntArrayPool.getCopy(iMask.length);
                synchronized (this) {
                    try {
                        for (int i = snapshots.size() - 1; i >= 0; i--) {
                            // iMask is re-ORed into the scratch mask for each record because the
                            // filter below clears bits that belong to the previous record's
                            // listeners.
                            BitMaskUtil.orAssign(iMask, subfiltermask);
                            MkvRecord rec = (MkvRecord) snapshots.get(i);
                            synchronized (rec) {
                                filterRecordMask(rec, subfiltermask);
                                removeRecordMask(rec, subfiltermask);
                            }
                        } // for
                    } finally {
                        IntArrayPool.release(subfiltermask);
                    }
                } // sync
            } // if
        } // finally
        // Reached when nothing is left to drop upstream.
        return 0;
    }

    /**
     * removeAllRecordSubscriptions()
     * 
     * @param record
     */
    synchronized void removeAllRecordSubscriptions(MkvRecord record) {
        // Listener indexes are cleared under the manager lock before the record monitor is taken,
        // giving the manager-then-record order.
        if (record.listeners != null) {
            SubscriptionEntry[] lners = record.listeners;
            for (int i = lners.length - 1; i >= 0; i--) {
                Object hndl = lners[i].getHandle();
                recordHandlers.remove(hndl, record);
                if (hndl instanceof MkvPersistentRecordSet.LifeCycleRecordListener) {
                    recordSetHandlers.remove(((MkvPersistentRecordSet.LifeCycleRecordListener) hndl).getListener(), record);
                }
            }
            record.listeners = null;
            record.recordsetListeners = null;
        }
        synchronized (record) {
            record.fieldMask = null;
            if (record.slots != null) {
                SubscriptionEntry[] lners = record.slots;
                for (int i = lners.length - 1; i >= 0; i--) {
                    // Each connection slot is dropped through removeRecordSubscriptionAll, which
                    // updates the pool counters and fires one unsubscribe event per connection.
                    removeRecordSubscriptionAll((MkvConnection) lners[i].getHandle(), record);
                }
                record.slots = null;
            }
        }
    }

    /**
     * refreshRecordsetRecords() <br>
     * Forces a refresh on all the records of the passed Recordset
     * 
     * @param recordset
     */
    void refreshRecordsetRecords(MkvRecordset recordset) {
        MkvPublishManager pm = mkv.getPublishManager();
        // The publish manager lock is taken before the manager lock, so the record-name set and
        // lookups do not change during the refresh.
        synchronized (pm) {
            synchronized (this) {
                Set<String> recordNames = mkv.getPublishManager().getRecordNamesInRecordset(recordset.getName());
                for (String recordName : recordNames) {
                    // Names that no longer resolve to a record are skipped.
                    MkvRecord record = (MkvRecord) mkv.getPublishManager().findMkvObject(recordName, false, false);
                    if (record != null) {
                        record.forceRefresh();
                    }
                }
            }
        }
    }

    /**
     * removeAllPatternSubscriptions()
     * 
     * @param pattern
     */
    void removeAllPatternSubscriptions(MkvPattern pattern) {
        // The manager lock is held throughout, and the pattern lock is taken inside it.
        synchronized (this) {
            if (pattern.subscriptionSlots != null) {
                SubscriptionEntry[] lners = pattern.subscriptionSlots;
                for (int i = lners.length - 1; i >= 0; i--) {
                    // Index pairs are removed per subscriber before the slot array is cleared.
                    patternHandlers.remove(lners[i].getHandle(), pattern);
                }
                pattern.subscriptionSlots = null;
            }
            synchronized (pattern) {
                pattern.fieldMasks = null;
                if (pattern.pendingSlots != null) {
                    SubscriptionEntry[] lners = pattern.pendingSlots;
                    for (int i = lners.length - 1; i >= 0; i--) {
                        // Every connection with pending slots on the pattern is removed through
                        // removePatternSubscriptionAll, which also fires the unsubscribe events.
                        removePatternSubscriptionAll((MkvConnection) lners[i].getHandle(), pattern);
                    }
                    pattern.pendingSlots = null;
                }
            }
        }
    }

    // Chain level methods

    final void addChainMask(MkvChain chain, int[] fMask) {
        synchronized (chain) {
            if (chain.fieldMask == null) {
                chain.fieldMask = (int[])fMask.clone();
            } else { // update subscriptions
                // After the xor, fMask holds the bits that differ between the two masks, and ORing
                // it back leaves the chain mask as the union; the caller's array is left holding
                // those differing bits.
                BitMaskUtil.xorAssign(chain.fieldMask, fMask);
                BitMaskUtil.orAssign(fMask, chain.fieldMask);
            }
        }
    }

    final void removeChainMask(MkvChain chain, int[] fMask) {
        synchronized (chain) {
            if (chain.fieldMask != null) {
                // As with records, a false result from the clear drops the chain mask to null.
                if (!BitMaskUtil.andNotAssignChanged(fMask, chain.fieldMask)) {
                    chain.fieldMask = null;
                }
            }
        }
    }

    final void clearChainMask(MkvChain chain) {
        synchronized (chain) {
            chain.fieldMask = null;
        }
    }

    synchronized boolean subscribeChain(MkvChain chain, MkvChainListener hndl, int[] prefetchMask) {
        // When the index add reports no change for this pair, the call ends with false and neither
        // the mask nor the listener array is touched.
        if (!chainHandlers.add(hndl, chain)) {
            return false;
        }
        if (prefetchMask != null) {
            addChainMask(chain, prefetchMask);
        }
        // True only when this is the chain's first listener, telling the caller to request the
        // chain from the publisher.
        boolean res = (chain.listeners == null);
        chain.listeners = ChainListenerArrays.add(chain.listeners, hndl);
        return res;
    }

    synchronized boolean unsubscribeChain(MkvChain chain, MkvChainListener hndl) {
        if (chainHandlers.remove(hndl, chain)) {
            chain.listeners = ChainListenerArrays.remove(chain.listeners, hndl);
            // The whole prefetch mask is cleared on every removal, even when other listeners
            // remain.
            clearChainMask(chain);
            // True when the last listener has gone, so the caller can stop the publisher request.
            return !hasChainListeners(chain);
        }
        return false;
    }

    synchronized void removeAllChainSubscriptions(MkvChain chain) {
        if (chain.listeners != null) {
            MkvChainListener[] lners = chain.listeners;
            for (int i = lners.length - 1; i >= 0; i--) {
                MkvChainListener hndl = lners[i];
                // Null slots in the listener array are skipped.
                if (hndl != null) {
                    chainHandlers.remove(hndl, chain);
                }
            }
            chain.listeners = null;
        }
        synchronized (chain) {
            if (chain.slots != null) {
                SubscriptionEntry[] lners = chain.slots;
                for (int i = lners.length - 1; i >= 0; i--) {
                    // Each connection entry is removed through removeChainSubscription, which
                    // fires an unsubscribe event per connection.
                    removeChainSubscription((MkvConnection) lners[i].getHandle(), chain);
                }
                chain.slots = null;
            }
        }
    }

    // Events notification

    private static final ThreadLocal bufferPool = new ThreadLocal() {
        @Override
        protected synchronized Object initialValue() {
        	ArrayList res = new ArrayList();
            return res;
        }
    };

    /**
     * acquireNotifyBuffer()
     * 
     * @return SupplyView
     */
    static final SupplyView acquireNotifyBuffer() {
        // Pops the most recent view, or makes a new one when the thread's stack is empty; nesting
        // dispatches on one thread therefore get distinct views.
        ArrayList stack = (ArrayList) bufferPool.get();
        if (stack.isEmpty()) {
            return new SupplyView();
        }
        return (SupplyView) stack.remove(stack.size() - 1);
    }

    /**
     * releaseNotifyBuffer()
     * 
     * @param s
     */
    static final void releaseNotifyBuffer(SupplyView s) {
        ArrayList stack = (ArrayList) bufferPool.get();
        // At most ten views are pooled per thread; extra views are simply not kept. A view is
        // reset by release() before it goes back on the stack.
        if (stack.size() < 0x0a) {
            s.release();
            stack.add(s);
        }
    }

    /**
     * notifyUnpublishListeners()
     * 
     * @param rec
     * @param lners
     */
    final void notifyUnpublishListeners(MkvRecord rec, SubscriptionEntry[] lners)  {
        if (lners != null) {
            for (int i = 0; i < lners.length; i++) {
                // Only handles implementing MkvRecordListenerExt get the unpublish callback;
                // others are skipped.
                if (lners[i].getHandle() instanceof MkvRecordListenerExt) {
                    try {
                        ((MkvRecordListenerExt) lners[i].getHandle()).onUnpublish(rec);
                    } catch (Throwable t) {
                        if (mkv.isLogEnabled(100)) {
                            mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                        }
                    }
                }
            }
        }
    }

    /**
     * notifyRecordUnpublish()
     * 
     * @param rec
     */
    final void notifyRecordUnpublish(MkvRecord rec) {
        MkvPattern pat = rec.getPattern();
        if (pat != null) {
            // Pattern subscribers are told before the record's own listeners.
            notifyUnpublishListeners(rec, pat.subscriptionSlots);
        }
        notifyUnpublishListeners(rec, rec.listeners);
    }

    /**
     * notifySupply()
     * 
     * @param rec
     * @param supplyMask
     * @param snapshot
     */
    final void notifySupply(MkvRecord rec, int[] supplyMask, boolean snapshot) {
        // Both wrappers pass no reject, not-available or error-changed flags and differ only in
        // copyCache.
        dispatchSupply(rec, supplyMask, snapshot, false, false, false,false);
    }

    /**
     * notifySupplyCopy()
     * 
     * @param rec
     * @param supplyMask
     * @param snapshot
     */
    final void notifySupplyCopy(MkvRecord rec, int[] supplyMask, boolean snapshot) {
        dispatchSupply(rec, supplyMask, snapshot, false, false, false,true);
    }

    /**
     * dispatchSupply()
     * 
     * @param rec
     * @param supplyMask
     * @param snapshot
     * @param isReject
     * @param isNotAvailable
     * @param errchanged
     * @param copyCache
     */
    final void dispatchSupply(MkvRecord rec, int[] supplyMask, boolean snapshot, boolean isReject,
            boolean isNotAvailable, boolean errchanged, boolean copyCache) {
        // A null mask is allowed only for a reject; anything else without a mask has nothing to
        // deliver.
        if (supplyMask == null && !isReject) {
            return;
        }
        // Pooled view, acquired only once per dispatch
        SupplyView tonotify = null;
        // Order of delivery: global data-supply listeners, then pattern subscribers, then the
        // record's listeners. One view is filled anew for each listener.
        try {
            Object[] datasupply = mkv.getEventDispatcher().getDataSupplyListeners();
            if (datasupply != null && datasupply.length > 0) {
                if (tonotify == null) {
                    tonotify = acquireNotifyBuffer();
                }
                // Data-supply listeners are called only when filling the view with the supplied
                // fields reports something to deliver.
                if (rec.fillSupply(tonotify, supplyMask, supplyMask, snapshot, copyCache)) {
                    for (int i = 0; i < datasupply.length; i++) {
                        try {
                            ((MkvDataSupplyListener) datasupply[i]).onRecordSupply(rec, tonotify);
                        } catch (Throwable t) {
                            if (mkv.isLogEnabled(100)) {
                                mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                            }
                        }
                    }
                }
            }
            MkvPattern pat = rec.getPattern();
            if (pat != null) {
                SubscriptionEntry[] lners = pat.subscriptionSlots;
                if (lners != null) {
                    if (tonotify == null) {
                        tonotify = acquireNotifyBuffer();
                    }
                    for (int i = 0; i < lners.length; i++) {
                        notifyRecordListener(rec, tonotify, lners[i], supplyMask, snapshot, copyCache);
                    }
                }
            }
            SubscriptionEntry[] lners = rec.listeners;
            if (lners != null) {
                // Reject and not-available stop here after lifecycle wrappers update their state;
                // plain listeners get no callback, and the finally still returns the view.
                if (isReject || isNotAvailable) {
                    for (int i = 0; i < lners.length; i++) {
                        MkvRecordListener hndl = (MkvRecordListener) lners[i].getHandle();
                        if (hndl instanceof MkvPersistentRecordSet.LifeCycleRecordListener) {
                            ((MkvPersistentRecordSet.LifeCycleRecordListener) hndl).updateLifeCycle(rec);
                        }
                    }
                    return;
                }
                if (tonotify == null) {
                    tonotify = acquireNotifyBuffer();
                }
                for (int i = 0; i < lners.length; i++) {
                    notifyRecordListenerFull(rec, tonotify, lners[i], supplyMask, snapshot, errchanged, copyCache);
                }
            }
        } finally {
            if (tonotify != null) {
                // The view goes back to the thread pool on every path, including listener
                // exceptions and the early return.
                releaseNotifyBuffer(tonotify);
            }
        }
    }

    /**
     * notifyRecordListener()
     * 
     * @param rec
     * @param tonotify
     * @param chndl
     * @param supplyMask
     * @param snapshot
     * @param copyCache
     */
    final void notifyRecordListener(MkvRecord rec, SupplyView tonotify, SubscriptionEntry chndl, int[] supplyMask,
            boolean snapshot, boolean copyCache) {
        notifyRecordListenerFull(rec, tonotify, chndl, supplyMask, snapshot, false, copyCache);
    }

    /**
     * notifyRecordListenerFull()
     * 
     * @param rec
     * @param tonotify
     * @param chndl
     * @param supplyMask
     * @param snapshot
     * @param errchanged
     * @param copyCache
     */
    final void notifyRecordListenerFull(MkvRecord rec, SupplyView tonotify, SubscriptionEntry chndl, int[] supplyMask,
            boolean snapshot, boolean errchanged, boolean copyCache) {
        MkvRecordListener hndl = (MkvRecordListener) chndl.getHandle();
        int[] subscribeMask = chndl.getMask();
        // The listener is called only when the view, filled against its own subscribe mask, has
        // something to deliver, or when the error state changed.
        if (hndl != null && (rec.fillSupply(tonotify, supplyMask, subscribeMask, snapshot, copyCache) || errchanged)) {
            try {
                // Once the record holds every subscribed field, the first such update, or any
                // error change, marks the entry full and refills the view as a snapshot of all
                // subscribed fields; later updates pass through as full updates as they are.
                if (rec.hasAllFields(subscribeMask)) {
                    if (!chndl.isFull(rec) || errchanged) {
                        chndl.setFull(rec, true);
                        snapshot = true;
                        rec.fillSupply(tonotify, subscribeMask, subscribeMask, snapshot, copyCache);
                    }
                    hndl.onFullUpdate(rec, tonotify, snapshot);
                } else {
                    if (errchanged) {
                        // For a partial update after an error change, the supplied fields are
                        // marked set on the record's supply and the view is refilled as a
                        // snapshot.
                        BitMaskUtil.orAssign(((MkvRecordImpl) rec.getSupply()).getSetMask(), supplyMask);
                        rec.fillSupply(tonotify, supplyMask, subscribeMask, true, copyCache);
                    }
                    hndl.onPartialUpdate(rec, tonotify, snapshot);
                }
            } catch (Throwable t) {
                // Listener exceptions are logged at level 100 and not rethrown, so one failing
                // listener does not block the others.
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }
    }

    /**
     * dispatchChainSupply()
     * 
     * @param chain
     * @param record
     * @param pos
     * @param action
     */
    void dispatchChainSupply(MkvChain chain, String record, int pos, MkvChainAction action) {
        // Global event listeners are called first, then data-supply listeners, then the chain's
        // own listeners.
        for (GlobalEventListener g : mkv.getGlobalEventListners()) {
            g.onSupply(chain, record, pos, action);
        }
        Object[] datasupply = mkv.getEventDispatcher().getDataSupplyListeners();
        if (datasupply != null && datasupply.length > 0) {
            for (int i = 0; i < datasupply.length; i++) {
                try {
                    ((MkvDataSupplyListener) datasupply[i]).onChainSupply(chain, record, pos, action);
                } catch (Throwable t) {
                    if (mkv.isLogEnabled(100)) {
                        mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                    }
                }
            }
        }
        MkvChainListener[] lners = chain.listeners;
        // A chain without listeners ends after the global and data-supply calls.
        if (lners == null) {
            return;
        }
        for (int i = 0; i < lners.length; i++) {
            MkvChainListener hndl = lners[i];
            if (hndl != null) {
                try {
                    hndl.onSupply(chain, record, pos, action);
                } catch (Throwable t) {
                    if (mkv.isLogEnabled(100)) {
                        mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                    }
                }
            }
        }
    }

    //----------------------------------
	// Classes
	//----------------------------------
	static final class SubscribedObject {
		/**
		 * Pairs a subscribed object with the time it was wrapped; equality and hash use only the
		 * object, so a fresh wrapper finds the stored one in connSubscriptions.
		 */
		final MkvObject object;
		final long time;

		SubscribedObject(MkvObject object) {
			this.object = object;
			// The time is taken when the wrapper is built, so the value stored by an add call is
			// the subscription time reported in events and replays.
			this.time = System.currentTimeMillis();
		}

		public long getSubscribeTime() {
			return this.time;
		}

		public MkvObject getObject() {
			return this.object;
		}

		@Override
		public boolean equals(Object o) {
			return object.equals(((SubscribedObject) o).object);
		}

		@Override
		public int hashCode() {
			return object.hashCode();
		}
	}
		
//----------------------------------
// Life-cycle management
//----------------------------------

//----------------------------------
//Attributes
//----------------------------------
    private final SubscribeEventImpl subscribeEvent = new SubscribeEventImpl();
    /**
     * Connection to the SubscribedObject wrappers of everything that connection subscribes to; the
     * single shared subscribeEvent is filled and fired only under the manager lock.
     */
    private final SetMultiMap       connSubscriptions = new SetMultiMap();

    /**
     * Runs under the manager lock, so the shared event cannot be overwritten between update and
     * onSubscribe; it is cleared in finally even if the listener throws.
     */
    synchronized void replaySubscriptions(MkvSubscribeListener lner) {
    	Iterator kit = connSubscriptions.keys().iterator();
    	try {
        	while (kit.hasNext()) {
        		MkvConnection conn = (MkvConnection) kit.next();
        		Iterator vit = connSubscriptions.valuesSet(conn).iterator();
        		while (vit.hasNext()) {
        			SubscribedObject csub = (SubscribedObject)vit.next();
	    	    	subscribeEvent.update(conn, csub.getObject(), csub.getSubscribeTime());
	    	    	lner.onSubscribe(subscribeEvent);
		    	}
    	    }
    	} finally {
    		subscribeEvent.clear();
    	}
    }

    //----------------------------------------------------------------------
    // Private interface
    //----------------------------------------------------------------------

    final void removeConnectionSubscriptions(MkvConnection c) {
    	Collection objs = null;
    	synchronized (this) {
			// All the connection's entries are taken out in one locked step; the removals below
			// run outside the manager lock.
			objs = connSubscriptions.removeKey(c);
    	}
    	if (objs != null) {
    		Iterator it = objs.iterator();
    		while (it.hasNext()) {
    			SubscribedObject csub = (SubscribedObject)it.next();
    			MkvObject o = csub.getObject();
    			// Going by the casts, type code 0 is handled as a chain, 1 as a record and 10 as a
    			// pattern; objects with other codes get only the two notifications below.
    			switch (o.getMkvObjectType().intValue()) {
    			case 0:
    				removeChainSubscription(c, (MkvChain)o);
    				break;
    				
    			case 1:
    				removeRecordSubscriptionAll(c, (MkvRecord)o);
    				break;
    				
    			case 10:
    				removePatternSubscriptionAll(c, (MkvPattern)o);
    				break;
    			}
    	    	// Both notifications are sent for every object, besides any unsubscribe events the
    	    	// removal helpers fire.
    	    	mkv.getEventDispatcher().notifyObjectSubscription(o, false);
    	    	mkv.getEventDispatcher().notifyConnectionSubscription(c, o, null, false);
    		}
    		objs.clear();
    		objs = null;
    	}
    }

    //----------------------------------------------------------------------
	// Inter-connection object management
	//----------------------------------------------------------------------

	final void updateRecordsetMask(MkvRecord r, int[] mask) {
		synchronized(r) {
			// Adds into mask the fields every connection has on this record, under the record
			// monitor.
			RecordArrays.orMasks(r.slots, mask);
		}
	}

	final synchronized void updatePatternMask(MkvPattern p, int[] mask) {
		synchronized(p) {
			// Same as updateRecordsetMask for a pattern's pending slots, taking the manager lock
			// first.
			RecordArrays.orMasks(p.pendingSlots, mask);
		}
	}
	
	final boolean addPatternSubscription(MkvConnection c, MkvPattern p, int[] mask) {
		boolean res;
		int[] tmp = IntArrayPool.getCopy(mask.length);
		int before;
		int after;
		try {
			synchronized (p) {
				// tmp starts as the union of all connections' masks, so the cardinality difference
				// counts fields that no connection had before. Example: connections cover {0,1}
				// and the request is {1,2,3}; before is 2, after is 4, and fieldsAdded gets 2.
				SubscriptionEntry sub = RecordArrays.findEntry(p.pendingSlots, c);
				RecordArrays.orMasks(p.pendingSlots, tmp);
				before = BitMaskUtil.cardinality(tmp);
				BitMaskUtil.orAssign(mask, tmp);
				after = BitMaskUtil.cardinality(tmp);
				if (sub == null) {
					// For a new connection tmp is narrowed to the request, so the new entry holds
					// a copy of exactly the requested fields.
					BitMaskUtil.andAssign(mask, tmp);
					sub = new RecordSetHandler(c, (int[])tmp.clone());
					if (p.pendingSlots == null) {
						// The counter gets a new subscription only when the pattern goes from no
						// connections to one.
						mkv.getCopyFromPool().subscriptionAdded(false);
					}
					p.pendingSlots = RecordArrays.addEntry(p.pendingSlots, sub);
					res = true;
				} else {
					// An existing connection's entry just gains the requested fields, and no
					// subscribe event is raised.
					BitMaskUtil.orAssign(mask, sub.getMask());
					res = false;
				}
			}
		} finally {
			IntArrayPool.release(tmp);
		}
		mkv.getCopyFromPool().fieldsAdded(false, (after - before));
		// Only a connection new to this pattern is indexed and raises a subscribe event.
		if (res) {
			synchronized(this) {
				SubscribedObject csub = new SubscribedObject(p);
				connSubscriptions.add(c, csub);
				try {
	    	    	subscribeEvent.update(c, csub.getObject(), csub.getSubscribeTime());
	    	    	mkv.getEventDispatcher().fireSubscribeEvent(subscribeEvent, true);
				} finally {
					subscribeEvent.clear();
				}
			}
		}
		return res;
	}
	
	final int[] getRecordSubscriptionMask(MkvConnection c, MkvRecord r) {
		synchronized(r) {
			SubscriptionEntry sub = RecordArrays.findEntry(r.slots, c);
			if (sub != null) {
				// Returns a pooled copy, not the live slot mask, so the caller can change it
				// without touching the subscription; null when the connection has no entry.
				int[] result = IntArrayPool.getCopy(sub.getMask().length);
				BitMaskUtil.orAssign(sub.getMask(), result);
				return result;
			} else {
				return null;
			}
		}
	}
	
	final boolean addRecordSubscription(MkvConnection c, MkvRecord r, int[] mask) {
		// A direct subscription, with the entry's ready flag set to false.
		return addRecordSubscriptionEx(c, r, mask, false);
	}
	
	final boolean addRecordSubscriptionEx(MkvConnection c, MkvRecord r, int[] mask, boolean setViaRecordset) {
		boolean res;
		int[] tmp = IntArrayPool.getCopy(mask.length);
		int before;
		int after;
		try {
			synchronized(r) {
				SubscriptionEntry sub = RecordArrays.findEntry(r.slots, c);
				RecordArrays.orMasks(r.slots, tmp);
				before = BitMaskUtil.cardinality(tmp);
				BitMaskUtil.orAssign(mask, tmp);
				after = BitMaskUtil.cardinality(tmp);
				if (sub == null) {
					BitMaskUtil.andAssign(mask, tmp);
					sub = new SubscriptionEntry(c, (int[])tmp.clone());
					if (r.slots == null) {
						mkv.getCopyFromPool().subscriptionAdded(false);
					}
					r.slots = RecordArrays.addEntry(r.slots, sub);
					res = true;
				} else {
					BitMaskUtil.orAssign(mask, sub.getMask());
					res = false;
				}
	    	    // Applies to new and existing entries alike, so the last call decides the entry's
	    	    // ready state.
	    	    sub.setReady(setViaRecordset);
			}
		} finally {
			IntArrayPool.release(tmp);
		}
		// Counts only fields new to the record across all connections, worked as in
		// addPatternSubscription.
		mkv.getCopyFromPool().fieldsAdded(false, (after - before));
		if (res) {
			synchronized(this) {
				SubscribedObject csub = new SubscribedObject(r);
				connSubscriptions.add(c, csub);
				try {
	    	    	subscribeEvent.update(c, csub.getObject(), csub.getSubscribeTime());
	    	    	mkv.getEventDispatcher().fireSubscribeEvent(subscribeEvent, true);
				} finally {
					subscribeEvent.clear();
				}
			}
    	}
		return res;
	}
	
	final boolean addChainSubscription(MkvConnection conn, MkvChain ch) {
		boolean res = false;
		synchronized(ch) {
			SubscriptionEntry sub = RecordArrays.findEntry(ch.slots, conn);
			if (sub == null) {
				// Chain entries carry no field mask; only the presence of the connection matters.
				sub  = new SubscriptionEntry(conn, null);
				ch.slots = RecordArrays.addEntry(ch.slots, sub);
				res = true;
			}
		}
		if (res) {
			synchronized(this) {
				SubscribedObject csub = new SubscribedObject(ch);
				connSubscriptions.add(conn, csub);
				try {
	    	    	subscribeEvent.update(conn, csub.getObject(), csub.getSubscribeTime());
	    	    	mkv.getEventDispatcher().fireSubscribeEvent(subscribeEvent, true);
				} finally {
					subscribeEvent.clear();
				}
			}
    	}
		return res;
	}
	
	final boolean removePatternSubscription(MkvConnection c, MkvPattern p, int[] mask) {
		boolean res = false;
		synchronized (p) {
			// Nothing happens for a connection without an entry, and no event is raised.
			SubscriptionEntry sub = RecordArrays.findEntry(p.pendingSlots, c);
			if (sub != null) {
				int[] tmp = IntArrayPool.getCopy(mask.length);
				try {
					RecordArrays.orMasks(p.pendingSlots, tmp);
					int before = BitMaskUtil.cardinality(tmp);
					// The mask is cleared from the connection's entry; an entry left empty is
					// removed. Example: A holds {0,1}, B holds {1,2}, A removes {0,1}; the union
					// shrinks from 3 fields to 2 and fieldsRemoved gets 1.
					BitMaskUtil.andNotAssign(mask, sub.getMask());
					if (BitMaskUtil.isEmpty(sub.getMask())) {
						res = true;
						p.pendingSlots = RecordArrays.removeEntry(p.pendingSlots, sub);
						if (p.pendingSlots == null) {
							mkv.getCopyFromPool().subscriptionRemoved(false);
						}
					}
					BitMaskUtil.clearAllFrom(tmp, 0);
					RecordArrays.orMasks(p.pendingSlots, tmp);
					int after = BitMaskUtil.cardinality(tmp);
					mkv.getCopyFromPool().fieldsRemoved(false, (before - after));
				} finally {
					IntArrayPool.release(tmp);
				}
			}
		}
		// The unsubscribe event is raised only when the entry was removed entirely.
		if (res) {
			synchronized(this) {
				SubscribedObject csub = new SubscribedObject(p);
				connSubscriptions.remove(c, csub);
				try {
	    	    	subscribeEvent.update(c, csub.getObject(), csub.getSubscribeTime());
	    	    	mkv.getEventDispatcher().fireSubscribeEvent(subscribeEvent, false);
				} finally {
					subscribeEvent.clear();
				}
			}
    	}
		return res;
	}
	
	/**
	 * Same steps as removePatternSubscription, on the record's slots.
	 */
	final boolean removeRecordSubscription(MkvConnection c, MkvRecord r, int[] mask) {
		boolean res = false;
		synchronized(r) {
			SubscriptionEntry sub = RecordArrays.findEntry(r.slots, c);
			if (sub != null) {
				int[] tmp = IntArrayPool.getCopy(mask.length);
				try {
					RecordArrays.orMasks(r.slots, tmp);
					int before = BitMaskUtil.cardinality(tmp);
					BitMaskUtil.andNotAssign(mask, sub.getMask());
					if (BitMaskUtil.isEmpty(sub.getMask())) {
						res = true;
						r.slots = RecordArrays.removeEntry(r.slots, sub);
						if (r.slots == null) {
							mkv.getCopyFromPool().subscriptionRemoved(false);
						}
					}
					BitMaskUtil.clearAllFrom(tmp, 0);
					RecordArrays.orMasks(r.slots, tmp);
					int after = BitMaskUtil.cardinality(tmp);
					mkv.getCopyFromPool().fieldsRemoved(false, (before - after));
				} finally {
					IntArrayPool.release(tmp);
				}
			}
		}
		if (res) {
			synchronized(this) {
				SubscribedObject csub = new SubscribedObject(r);
				connSubscriptions.remove(c, csub);
				try {
	    	    	subscribeEvent.update(c, csub.getObject(), csub.getSubscribeTime());
	    	    	mkv.getEventDispatcher().fireSubscribeEvent(subscribeEvent, false);
				} finally {
					subscribeEvent.clear();
				}
			}
    	}
		return res;
	}
	
	/**
	 * Drops the connection index entry and fires the unsubscribe event without touching the
	 * record's slots.
	 */
	final void unlinkRecordSubscription(MkvConnection c, MkvRecord r) {
		synchronized(this) {
			SubscribedObject csub = new SubscribedObject(r);
			connSubscriptions.remove(c, csub);
			try {
    	    	subscribeEvent.update(c, csub.getObject(), csub.getSubscribeTime());
    	    	mkv.getEventDispatcher().fireSubscribeEvent(subscribeEvent, false);
			} finally {
				subscribeEvent.clear();
			}
		}
	}
	
	/**
	 * Removes the connection's entry whatever its mask; returns true if there was one.
	 */
	final boolean removeRecordSubscriptionAll(MkvConnection c, MkvRecord r) {
		try {
			synchronized(r) {
				SubscriptionEntry sub = RecordArrays.findEntry(r.slots, c);
				if (sub != null) {
					int before;
					int[] tmp = IntArrayPool.getCopy(sub.getMask().length);
					try {
					    RecordArrays.orMasks(r.slots, tmp);
						before = BitMaskUtil.cardinality(tmp);
						r.slots = RecordArrays.removeEntry(r.slots, sub);
						if (r.slots == null) {
							mkv.getCopyFromPool().subscriptionRemoved(false);
							// When the last connection goes, every field it covered is counted as
							// removed.
							mkv.getCopyFromPool().fieldsRemoved(false, before);
						} else {
							BitMaskUtil.clearAllFrom(tmp, 0);
							RecordArrays.orMasks(r.slots, tmp);
							int after = BitMaskUtil.cardinality(tmp);
							mkv.getCopyFromPool().fieldsRemoved(false, (before - after));
						}
					} finally {
						IntArrayPool.release(tmp);
					}
					return true;
				}
			}
		} finally {
			// The finally runs whether or not an entry was found, so the index entry is removed
			// and an unsubscribe event fired on every call.
			synchronized(this) {
				SubscribedObject csub = new SubscribedObject(r);
				connSubscriptions.remove(c, csub);
				try {
	    	    	subscribeEvent.update(c, csub.getObject(), csub.getSubscribeTime());
	    	    	mkv.getEventDispatcher().fireSubscribeEvent(subscribeEvent, false);
				} finally {
					subscribeEvent.clear();
				}
			}
    	}
		return false;
	}
	
	final boolean isRecordsetSubscribed(MkvConnection c, MkvRecordset r) {
		return true;
	}
	
	/**
	 * Same steps as removeRecordSubscriptionAll, on the pattern's pending slots.
	 */
	final boolean removePatternSubscriptionAll(MkvConnection c, MkvPattern p) {
		try {
			synchronized(p) {
				SubscriptionEntry sub = RecordArrays.findEntry(p.pendingSlots, c);
				if (sub != null) {
					int before;
					int[] tmp = IntArrayPool.getCopy(sub.getMask().length);
					try {
					    RecordArrays.orMasks(p.pendingSlots, tmp);
						before = BitMaskUtil.cardinality(tmp);
			    		p.pendingSlots = RecordArrays.removeEntry(p.pendingSlots, sub);
						if (p.pendingSlots == null) {
							mkv.getCopyFromPool().subscriptionRemoved(false);
							mkv.getCopyFromPool().fieldsRemoved(false, before);
						} else {
							BitMaskUtil.clearAllFrom(tmp, 0);
							RecordArrays.orMasks(p.pendingSlots, tmp);
							int after = BitMaskUtil.cardinality(tmp);
							mkv.getCopyFromPool().fieldsRemoved(false, (before - after));
						}
					} finally {
						IntArrayPool.release(tmp);
					}
					return true;
				}
			}
		} finally {
			synchronized(this) {
				SubscribedObject csub = new SubscribedObject(p);
				connSubscriptions.remove(c, csub);
				try {
	    	    	subscribeEvent.update(c, csub.getObject(), csub.getSubscribeTime());
	    	    	mkv.getEventDispatcher().fireSubscribeEvent(subscribeEvent, false);
				} finally {
					subscribeEvent.clear();
				}
			}
    	}
		return false;
	}

	/**
	 * The manager lock is taken before the chain monitor; the finally retakes the manager lock,
	 * which the method already holds.
	 */
	final synchronized boolean removeChainSubscription(MkvConnection c, MkvChain ch) {
		try {
			synchronized(ch) {
				SubscriptionEntry sub = RecordArrays.findEntry(ch.slots, c);
				if (sub != null) {
		    	    ch.slots = RecordArrays.removeEntry(ch.slots, sub);
		    	    return true;
				}
			}
		} finally {
			synchronized(this) {
				SubscribedObject csub = new SubscribedObject(ch);
				connSubscriptions.remove(c, csub);
				try {
	    	    	subscribeEvent.update(c, csub.getObject(), csub.getSubscribeTime());
	    	    	mkv.getEventDispatcher().fireSubscribeEvent(subscribeEvent, false);
				} finally {
					subscribeEvent.clear();
				}
			}
    	}
		return false;
	}
	
	final int[] getRecordMergedMask(MkvConnection c, MkvRecord r) {
		// A broken connection yields null.
		if (c.broken) return null;
		int[] tmask = null;
		int[] sub_mask = null;
		synchronized (r) {
			SubscriptionEntry sub = RecordArrays.findEntry(r.slots, c);
			if (sub != null && (sub_mask = sub.getMask()) != null) {
		       	tmask = IntArrayPool.getCopy(sub_mask.length);
				BitMaskUtil.orAssign(sub_mask, tmask);
			}
		}
		// The connection's pattern mask for the record's pattern is ORed in, so a record reached
		// both directly and through a pattern reports the union. Example: slot {0} and pattern {2}
		// give {0,2}; null when neither exists.
		int[] pat_mask = c.getPatternMask(r.getPattern());
		if (pat_mask != null) {
			if (tmask == null) {
				tmask = IntArrayPool.getCopy(pat_mask.length);
			}
			BitMaskUtil.orAssign(pat_mask, tmask);
		}
		return tmask;
	}
	
	final Set<String> lookupRecordNames(MkvConnection c, String fullRecordOrRecordsetName) {
		// Both lookups delegate to the connection.
		return c.getKeysForRecordset(fullRecordOrRecordsetName);
	}

	final Set<String> lookupRecordNamesWithin(MkvConnection c, String fullRecordOrRecordsetName, String recordName) {
		return c.getSubscriberKeys(fullRecordOrRecordsetName, recordName);
	}
	
	final int[] getPatternSubscriptionMask(MkvConnection c, MkvPattern p) {
		// Like getRecordMergedMask but from pending slots only, with no pattern merge; the copy
		// comes from the pool.
		if (c.broken) return null;
		int[] tmask = null;
		int[] sub_mask = null;
		synchronized (p) {
			SubscriptionEntry sub = RecordArrays.findEntry(p.pendingSlots, c);
			if (sub != null && (sub_mask = sub.getMask()) != null) {
		       	tmask = IntArrayPool.getCopy(sub_mask.length);
				BitMaskUtil.orAssign(sub_mask, tmask);
			}
		}
		return tmask;
	}
    
	final boolean hasRecordSubscription(MkvConnection c, MkvRecord r) {
		if (c.broken) {
			return false;
		}
		synchronized(r) {
		    // A record counts as subscribed by a direct slot entry or by a pattern mask on the
		    // connection; a broken connection never counts.
		    return RecordArrays.findEntry(r.slots, c) != null || c.getPatternMask(r.getPattern()) != null;
		}
	}
	
    final boolean hasChainSubscription(MkvConnection c, MkvChain ch) {
		synchronized(ch) {
			return RecordArrays.findEntry(ch.slots, c) != null;
	    }
	}
    
	
    final boolean hasChainMask(MkvChain ch) {
    	synchronized(ch) {
    		// True when at least one connection entry exists in the chain's slots.
    		return ch.slots != null && ch.slots.length > 0;
    	}
    }
}
