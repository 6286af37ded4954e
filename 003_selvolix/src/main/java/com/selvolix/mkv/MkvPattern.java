package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.BitMaskUtil;

import java.util.ArrayList;

/**
 * An Mkv Pattern object represents a Pattern of Records. A Pattern is
 * characterized by a String, and any Record that starts in the same way ends
 * with a dot belonging to pattern The Pattern represents a tree of records,
 * which means that will be available all records in the Mkv set, for which a
 * pattern is published, all the records for all its children are available
 * themselves
 */
@Keep
@KeepPublicClassMemberNames
public class MkvPattern extends MkvObject {
    /**
     * This is null while the type is not yet known to the publish manager. In that case typeName
     * holds the requested name and setMkvType fills it in later.
     */
    private MkvType mkvType;
    private String typeName;

    SubscriptionEntry[] subscriptionSlots;
    int[] fieldMasks;

    SubscriptionEntry[] pendingSlots;

    /**
     * Constructs a Pattern object published from a MkvComponent and owned by
     * itself
     * 
     * @param name
     *            The name of the Pattern
     * @param type
     *            the name of the MkvType
     * @throws MkvException
     *             if an error occurred
     */
    public MkvPattern(String name, String type) throws MkvException {
        // from and orig are both this component, so the pattern is local and its name is validated
        // in the superclass.
        this(Mkv.getStartedInstance(), name, type);
    }

    MkvPattern(Mkv mkv, String name, String type) throws MkvException {
        this(mkv, name, mkv.getProperties().componentName, mkv
                .getProperties().componentName, type, nextTimeStamp());
    }

    MkvPattern(Mkv mkv, String name, String from, String orig, String type,
            int ts) throws MkvException {
        super(mkv, name, from, orig, MkvObjectType.PATTERN, ts);
        if (type == null)
            throw new NullPointerException();
        // For example, "A.B." is accepted and "A.B" is rejected. The superclass has already
        // rejected a null name.
        if (!name.endsWith(".")) {
            throw new MkvException("'" + name
                    + "' does not end with a '.'");
        }
        mkvType = mkv.getPublishManager().getMkvType(type);
        if (mkvType == null) {
            typeName = type;
        } else {
            typeName = mkvType.getName();
        }
    }

    /**
     * Subscribe to the record the given array of fields, the callback handler
     * will be notified upon initialization and each update
     * 
     * @param fields
     *            array of fields of interest
     * @param lner
     *            the callback handler
     * @throws MkvObjectNotAvailableException
     *             if the record was not known at subscription time
     * @throws MkvTypeNotFoundException
     *             if the pattern type is not yet published
     * @throws MkvConnectionException
     *             if the connection to the publisher component is not available
     *             at moment
     */
    public void subscribe(String fields[], MkvRecordListener lner)
            throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
            MkvConnectionException {

        if (fields == null || lner == null)
            throw new NullPointerException();

        // This check must come before building the mask, because mkvType may still be null.
        ensureSubscribable();

        // The mask comes from IntArrayPool and is returned in finally on every path. It must not
        // be kept past subscribeWithMask.
        final int[] mask = mkvType.getFieldMask(fields);
        try {
            subscribeWithMask(lner, mask);
        } finally {
            IntArrayPool.release(mask);
        }
    }

    /**
     * Subscribe to the record the given array of indexes
     * 
     * @param fields
     *            array of indexes of interest
     * @param lner
     *            the callback handler
     * @throws MkvObjectNotAvailableException
     *             if the record was not known at subscription time
     * @throws MkvTypeNotFoundException
     *             if the pattern type is not yet published
     * @throws MkvConnectionException
     *             if the connection to the publisher component is not available
     *             at moment
     * 
     * @throws IndexOutOfBoundsException
     *             if an index is out of range
     * 
     */
    public void subscribe(int[] fields, MkvRecordListener lner)
            throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
            MkvConnectionException, IndexOutOfBoundsException {
        if (fields == null || lner == null) {
            throw new NullPointerException();
        }
        ensureSubscribable();

        // getIndexMask throws IndexOutOfBoundsException before any subscription state changes.
        int[] mask = mkvType.getIndexMask(fields);
        try {
            subscribeWithMask(lner, mask);
        } finally {
            IntArrayPool.release(mask);
        }
    }

    /**
     * Subscribe to the pattern all fields, the callback handler will be
     * notified upon initialization and each update
     * 
     * @param lner
     *            the callback handler
     * @throws MkvObjectNotAvailableException
     *             if the record was not known at subscription time
     * @throws MkvTypeNotFoundException
     *             if the pattern type is not yet published
     * @throws MkvConnectionException
     *             if the connection to the publisher component is not available
     *             at moment
     */
    public void subscribe(MkvRecordListener lner)
            throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
            MkvConnectionException {
        if (lner == null)
            throw new NullPointerException();

        ensureSubscribable();
        final int[] mask = mkvType.getAllFieldsMask();
        try {
            subscribeWithMask(lner, mask);
        } finally {
            IntArrayPool.release(mask);
        }
    }

    /**
     * Unsubscribe from the pattern the given array of the fields
     * 
     * @param fields
     *            array of fields of interest
     * @param lner
     *            the callback handler
     * @throws MkvObjectNotAvailableException
     *             if the record was not known at subscription time
     * @throws MkvTypeNotFoundException
     *             if the pattern type is not yet published
     * @throws MkvConnectionException
     *             if the connection to the publisher component is not available
     *             at moment
     */
    public void unsubscribe(String fields[], MkvRecordListener lner)
            throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
            MkvConnectionException {

        if (fields == null || lner == null)
            throw new NullPointerException();

        ensureSubscribable();

        final int[] mask = mkvType.getFieldMask(fields);
        try {
            unsubscribeWithMask(lner, mask);
        } finally {
            IntArrayPool.release(mask);
        }
    }

    /**
     * Unsubscribe from the record the given array of indexes
     * 
     * @param fields
     *            array of indexes of interest
     * @param lner
     *            the callback handler
     * @throws MkvObjectNotAvailableException
     *             if the record was not known at subscription time
     * @throws MkvTypeNotFoundException
     *             if the pattern type is not yet published
     * @throws MkvConnectionException
     *             if the connection to the publisher component is not available
     *             at moment
     */
    public void unsubscribe(int[] fields, MkvRecordListener lner)
            throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
            MkvConnectionException {

        if (fields == null || lner == null)
            throw new NullPointerException();

        ensureSubscribable();

        int[] mask = mkvType.getIndexMask(fields);
        try {
            unsubscribeWithMask(lner, mask);
        } finally {
            IntArrayPool.release(mask);
        }
    }

    /**
     * Unsubscribe the Pattern from all the fields
     * 
     * @param lner
     *            the callback listener
     * @throws MkvObjectNotAvailableException
     *             if the record was not known at subscription time
     * @throws MkvTypeNotFoundException
     *             if the pattern type is not yet published
     * @throws MkvConnectionException
     *             if the connection to the publisher component is not available
     *             at moment
     */
    public void unsubscribe(MkvRecordListener lner)
            throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
            MkvConnectionException {

        if (lner == null)
            throw new NullPointerException();

        ensureSubscribable();

        final int[] mask = mkvType.getAllFieldsMask();
        try {
            unsubscribeWithMask(lner, mask);
        } finally {
            IntArrayPool.release(mask);
        }
    }

    /**
     * Validity is checked first, then the type, then that Mkv is not stopped. The first failure
     * decides the exception.
     */
    void ensureSubscribable() throws MkvTypeNotFoundException,
            MkvObjectNotAvailableException {
        if (!isValid())
            throw new MkvObjectNotAvailableException(getName());
        if (mkvType == null)
            throw new MkvTypeNotFoundException("Pattern type [" + typeName
                    + "] not yet published");
        mkv.checkNotStopped();
    }

    final void refreshSubscriptions() {
        // The counts this pattern already contributed to the stats are removed here, but only when
        // subscriptionSlots is set and Mkv is not routing.
        if (!mkv.isRouting() && subscriptionSlots != null) {
            mkv.getSubscriptionStats().decrSubscriptions(true);
            mkv.getSubscriptionStats().decrSubscribedFields(
                    true, mkv.getSubscribeManager().countPatternSubscribedFields(this)); 
        }
    }
    
    void subscribeWithMask(MkvRecordListener hndl, int mask[])
            throws MkvConnectionException {
        EntitlementChecker dem = mkv.getEntitlementManager().getEntitlementChecker();
        // When the entitlement checker takes over the request, no direct subscription is made
        // here.
        if (dem.handleSubscribe(getName(), hndl, mask)) {
            return;
        }
        subscribeDirect(hndl, mask);
    }

    void subscribeDirect(MkvRecordListener hndl, int mask[]) throws MkvConnectionException {

        // The mask must be non-empty. This is checked only when assertions are enabled.
        assert mask != null && !BitMaskUtil.isEmpty(mask);
        
        int sub_type = mkv.getSubscribeManager().subscribePattern(this,mask,hndl);
        
        // 0: nothing to send, 2: extension of an existing subscription
        if (sub_type != 0) {
            try {
                // If the remote request fails, the registration just made in the subscribe manager
                // is undone before rethrowing. This keeps local and remote state matching.
                setConnectionSubscription(mask, true, sub_type == 2);
            } catch (MkvConnectionException e) {
                mkv.getSubscribeManager().unsubscribePatternFields(this, mask, hndl);
                throw e;
            }
        }
    }

    final void setConnectionSubscription(int[] mask, boolean start, boolean isExtension)
            throws MkvConnectionException {
        // Local patterns need no remote request. Returning before the try also skips the stats
        // updates in finally.
        if (isLocal()) {
            return;
        }
        PlatformConnection conn = mkv.getPlatform().getConnectionManager()
                .getConnection(getFrom());
        try {
            // A connection must exist and carry inbound traffic. Any failure, including this one,
            // is caught below, so the caller always gets the "closed" message.
            if (conn == null || !conn.direction.isIn())
                throw new MkvConnectionException("Not longer connected to ["
                        + getFrom() + "] publisher of [" + getName() + "]");
            conn.subscribePattern(this, mask, start);
            mkv.getSubscriptionTracer().traceSubscription(null, this, mask, start);
        } catch (Throwable thw) {
            // The broken connection is reported only when one was found.
            if (conn != null)
                conn.onConnectionBroken(thw);
            throw new MkvConnectionException("Connection to [" + getFrom()
                    + "] closed");
        } finally { 
            // This block runs whether or not the request succeeded. An extension changes only the
            // field count, not the subscription count. For example, a new 3-field subscription
            // adds 1 subscription and 3 fields, while extending it by 2 fields adds 0
            // subscriptions and 2 fields.
            if (start) {
                if (!mkv.isRouting()) {
                    if (!isExtension) {
                        mkv.getSubscriptionStats().incrSubscriptions(true);
                    }
                    mkv.getSubscriptionStats().incrSubscribedFields(true, BitMaskUtil.cardinality(mask));
                }
            } else {
                if (!mkv.isRouting()) {
                    if (!isExtension) {
                        mkv.getSubscriptionStats().decrSubscriptions(true);
                    }
                    mkv.getSubscriptionStats().decrSubscribedFields(true, BitMaskUtil.cardinality(mask));
                }
                MkvSubscribeManager sm = mkv.getSubscribeManager();
                // Atomicity is required here too.
                synchronized (mkv.getPublishManager()) {
                    synchronized (sm) {
                        sm.filterPatternMask(this, mask);
                        refreshRecords(mask);
                    }
                }
            }
        }
    }

    void unsubscribeWithMask(MkvRecordListener hndl, int mask[])
            throws MkvConnectionException {
        EntitlementChecker dem = mkv.getEntitlementManager().getEntitlementChecker();
        // Unlike subscribe, the direct unsubscribe always follows, whatever the entitlement
        // checker does.
        dem.handleUnsubscribe(getName(), hndl, mask);
        unsubscribeDirect(hndl, mask);
    }

    void unsubscribeDirect(MkvRecordListener hndl, int mask[]) throws MkvConnectionException {

        assert mask != null && !BitMaskUtil.isEmpty(mask);

        int unsub_type = mkv.getSubscribeManager().unsubscribePatternFields(this, mask, hndl);
        
        if (unsub_type != 0) {
            // A result of 2 is passed as an extension, so only the field count is decremented.
            setConnectionSubscription(mask, false, unsub_type == 2);
        }
    }

    /**
     * For each record under this pattern, the requested fields are combined with the record's own
     * filter and the result is applied to the record. The only caller shown runs this with both
     * manager locks held.
     */
    final void refreshRecords(int[] fields) {
        MkvSubscribeManager sm = mkv.getSubscribeManager();

        ArrayList recs = mkv.getPublishManager().getPatternRecords(this);

        // The scratch mask comes from the pool and is returned in finally, even if a record update
        // throws.
        int tmpMask[] = IntArrayPool.getCopy(fields.length);     
        try {
            for (int i = recs.size() - 1; i >= 0; --i) {
                MkvRecord rec = (MkvRecord) recs.get(i);
                BitMaskUtil.orAssign(fields, tmpMask);
                sm.filterRecordMask(rec, tmpMask);
                rec.applySubscriptionMask(tmpMask);
            }
        } finally {
            IntArrayPool.release(tmpMask);
            recs.clear();
        }
    }

    /**
     * Checks if the pattern has subscribers
     * 
     * @return true if the pattern has a subscription , false otherwise
     */
    public boolean isSubscribed() {
        return mkv.getSubscribeManager().hasPatternListeners(this);
    }

    /**
     * Checks if the pattern has remote subscribers
     * 
     * @return true if the pattern has a remote subscription , false otherwise
     */
    public boolean isRemotelySubscribed() {
        // With no type known, the answer is false without asking the subscribe manager.
        if (getMkvType() == null) {
            return false;
        }
        // The mask is sized to the type's field count, and the subscribe manager fills it with the
        // remotely subscribed fields.
        int[] subfields = BitMaskUtil.allocateMask(getMkvType().size());
    
        try {
            mkv.getSubscribeManager().updatePatternMask(this, subfields);
            return !BitMaskUtil.isEmpty(subfields);
        } finally {
            IntArrayPool.release(subfields);
        }
       
    }
    
    /**
     * Checks if the pattern has subscribers for given indexes
     * 
     * @return true if the pattern has a subscription for given indexes, false
     *         otherwise
     */
    public boolean isSubscribed(int[] indexes) throws IndexOutOfBoundsException {
        if (mkvType == null) {
            return false;
        }

        int[] mask = mkvType.getIndexMask(indexes);
        try {
            return mkv.getSubscribeManager().isPatternMaskFull(this, mask);
        } finally {
            IntArrayPool.release(mask);
        }
        
    }

    /**
     * Checks if the pattern has remote subscribers for given indexes
     * 
     * @return true if the pattern has a remote subscription for given indexes,
     *         false otherwise
     */
    public boolean isRemotelySubscribed(int[] indexes)
            throws IndexOutOfBoundsException {
        if (mkvType == null) {
            return false;
        }
        // Both pooled masks are returned in finally, including when the containment check throws.
        int mask[] = mkvType.getIndexMask(indexes);

        int[] subfields = BitMaskUtil.allocateMask(getMkvType().size());
        try {
            mkv.getSubscribeManager().updatePatternMask(this, subfields);
            return BitMaskUtil.containsAll(subfields, mask);
        } finally {
            IntArrayPool.release(subfields);
            IntArrayPool.release(mask);
        }
 
    }

    /**
     * Checks if the pattern has subscribers for given fields
     * 
     * @return true if the pattern has a subscription for given array of fields,
     *         false otherwise
     */
    public boolean isSubscribed(String[] fields)
            throws MkvFieldNotFoundException {
        if (mkvType == null) {
            return false;
        }

        int mask[] = mkvType.getFieldMask(fields);

        try {
            return mkv.getSubscribeManager().isPatternMaskFull(this, mask);
        } finally {
            IntArrayPool.release(mask);
        }

    }

    /**
     * Checks if the pattern has remote subscribers for given fields
     * 
     * @return true if the pattern has a remote subscription for given array of
     *         fields, false otherwise
     */
    public boolean isRemotelySubscribed(String[] fields)
            throws MkvFieldNotFoundException {
        if (mkvType == null) {
            return false;
        }

        // Field names are resolved to indexes and the index overload answers. The index array is
        // returned to the pool afterwards.
        int[] indexes = mkvType.resolveFieldIndexes(fields);

        try {
            return isRemotelySubscribed(indexes);
        } finally {
            IntArrayPool.release(indexes);
        }
    }

    /**
     * Checks if the given callback handler is already subscribed to the
     * Pattern,
     * 
     * @return true if the listener is already subscribed, false otherwise
     */
    public boolean isSubscribed(MkvRecordListener lner) {
        return mkv.getSubscribeManager().removePatternHandler(this, lner);
    }

    /**
     * Checks if the given callback listener is already subscribed to this
     * Record for given indexes.
     * 
     * @return true if the listener is already subscribed, false otherwise
     */
    public boolean isSubscribed(MkvRecordListener lner, int[] indexes)
            throws IndexOutOfBoundsException {
        return mkv.getSubscribeManager().isPatternSubscribedToIndexes(this,
                lner, indexes);
    }

    /**
     * Checks if the given callback listener is already subscribed to this
     * Record for given field.
     * 
     * @return true if the listener is already subscribed, false otherwise
     */
    public boolean isSubscribed(MkvRecordListener lner, String fields[])
            throws MkvFieldNotFoundException {
        if (mkvType == null) {
            return false;
        }
        int[] indexes = mkvType.resolveFieldIndexes(fields);

        try {
            return mkv.getSubscribeManager().isPatternSubscribedToIndexes(this,
                    lner, indexes);
        } finally {
            IntArrayPool.release(indexes);
        }
    }

    /**
     * Returns the name of the MkvType of the Pattern
     * 
     * @return the name of the MkvType of the Pattern
     */
    public String getType() {
        return typeName;
    }

    public MkvType getMkvType() {
        return mkvType;
    }

    final void setMkvType(MkvType t) {
        mkvType = t;
        // A null type leaves typeName unchanged, so getType keeps reporting the last known name.
        if (t != null) {
            typeName = t.getName();
        }
    }

    final int getFieldCount() {
        if (mkvType != null) {
            return mkvType.getDescriptorHash();
        }
        return 0;
    }


}
