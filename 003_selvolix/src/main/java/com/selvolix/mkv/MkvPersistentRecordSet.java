package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvPersistentLifeCycleStatus;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.events.MkvRecordListenerExt;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.AsciiBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class allows to subscribe to records using the specified fields. It
 * issues a persistent subscription: if the record to be subscribed does not
 * exist, it will be subscribed as soon as it is published. If a record is
 * unpublished it will be resubscribed if it is published again. <BR>
 * The subscribe() and unsubscribe() calls are synchronized on the publish and subscribe managers
 * to prevent that a subscription and an unsubscription could be scheduled
 * in wrong order.
 */
@Keep 
@KeepPublicClassMemberNames
public class MkvPersistentRecordSet {

    private final Set<String> activeRecords = new HashSet<>();
    private Set<String> pendingRecords = new HashSet<>();
    private Set<String> requestedRecords = new HashSet<>();
    /**
     * Null when empty, created on demand. It maps a type name to the record names waiting for that
     * type to be published.
     */
    private Map<String, Set<String>> pendingByType = null;
    /**
     * Null when empty, created on demand. It maps a publishing component to the records waiting
     * for that component's download to finish.
     */
    private Map<String, List<String>> pendingDownloads = null;
    /**
     * Field masks keyed by type name and field list text. The cached arrays are never given out
     * directly.
     */
    private final Map<String, int[]> fieldMaskCache = new HashMap<>();
    private final Map<MkvObject, int[]> typeMaskCache = new IdentityHashMap<>();

    private String[] fieldNames;
    private String fieldsKey;
    private boolean active;
    private final AsciiBuffer componentName;

    private final MkvRecordListener listener;
    private final MkvLifeCycleListener lifeCycleListener;
    private final MkvPublishListener publishListener = new PublishStatusListener();
    private final Mkv mkv;
    private final MkvPublishManager publishManager;
    private final MkvSubscribeManager subscribeManager;
    private final MkvLog log;
    
    private final HashMap<String, MkvPersistentLifeCycleStatus> recordStatuses = new HashMap<>();
    
    private static final MkvPersistentLifeCycleStatus notAvailableStatus = 
        new MkvPersistentLifeCycleStatus(MkvPersistentLifeCycleStatus.NOT_AVAILABLE, "Record Not Available");

    /**
     * Volatile, so the unlocked checks in add and remove see a close made on another thread.
     */
    private volatile boolean closed = false;

    /**
     * Creates a new PersistentRecordSet listening to all fields
     * 
     * @param mkv the mkv-api instance
     * @param lner the listener for the records
     * @throws NullPointerException if either @p mkv or @p lner are null
     */
    MkvPersistentRecordSet(Mkv mkv, MkvRecordListener lner) {
        if (lner == null) {
            throw new NullPointerException();
        }

        this.componentName = new AsciiBuffer();
        this.componentName.setChars(mkv.getProperties().getComponentName());
        this.listener = lner;
        this.lifeCycleListener = null;
        this.mkv = mkv;
        this.publishManager = mkv.getPublishManager();
        this.subscribeManager = mkv.getSubscribeManager();
        this.log = mkv.getLogManager().getLogFile("PSH");
        // A null field list means the set subscribes all fields of each record.
        this.applyFields(null, false);
        this.publishManager.addPublishListener(this.publishListener);
    }

    /**
     * Creates a new PersistentRecordSet listening to the specified fields
     * 
     * @param mkv the mkv-api instance
     * @param lner the listener for the records
     * @param fields the watched fields
     * @throws NullPointerException if either @p mkv, @p lner, @p fields or one of the field names 
     * in @p fields is null
     */
    MkvPersistentRecordSet(Mkv mkv, MkvRecordListener lner, String[] fields) {
        if(fields == null || lner == null) {
            throw new NullPointerException();
        }
        
        //Ensure that for every element fields[i]!=null (=>Iterable)
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == null) {
                throw new NullPointerException();
            }
        }

        this.componentName = new AsciiBuffer();
        this.componentName.setChars(mkv.getProperties().getComponentName());
        this.listener = lner;
        this.lifeCycleListener = null;
        this.mkv = mkv;
        this.subscribeManager = mkv.getSubscribeManager();
        this.publishManager = mkv.getPublishManager();
        this.log = mkv.getLogManager().getLogFile("PSH");
        
        // Duplicate field names collapse to one. The array order follows HashSet iteration, not
        // the caller's order.
        HashSet<String> hs = new HashSet<>();

        for (int i = 0; i < fields.length; i++) {
            hs.add(fields[i]);
        }
        
        this.applyFields(hs.toArray(new String[hs.size()]), false);
        // The publish listener is registered last, after the fields are set.
        this.publishManager.addPublishListener(this.publishListener);
    }

    /**
     * Creates a new PersistentRecordSet listening to all fields with listener
     * for lifeCycle status
     * 
     * @param mkv the mkv-api instance
     * @param lner the listener for the records
     * @param lfLner the listener for the life-cycle status notifications
     * @throws NullPointerException if either @p mkv or @p lner are null
     */
    MkvPersistentRecordSet(Mkv mkv, MkvRecordListener lner, MkvLifeCycleListener lfLner) {
        if (lner == null) {
            throw new NullPointerException();
        }

        this.componentName = new AsciiBuffer();
        this.componentName.setChars(mkv.getProperties().getComponentName());
        // Wraps the user listener so each update also refreshes the record's lifecycle status.
        this.listener = new LifeCycleRecordListener(lner);
        this.lifeCycleListener = lfLner;
        this.mkv = mkv;
        this.publishManager = mkv.getPublishManager();
        this.subscribeManager = mkv.getSubscribeManager();
        this.log = mkv.getLogManager().getLogFile("PSH");
        this.applyFields(null, false);
        this.publishManager.addPublishListener(this.publishListener);
    }

    /**
     * Creates a new PersistentRecordSet listening to the specified fields with listener
     * for lifeCycle status
     * 
     * @param mkv the mkv-api instance
     * @param lner the listener for the records
     * @param fields the watched fields
     * @param lfLner the listener for the life-cycle status notifications
     * @throws NullPointerException if either @p mkv or @p lner are null
     */
    MkvPersistentRecordSet(Mkv mkv, MkvRecordListener lner, String[] fields, MkvLifeCycleListener lfLner) {
        if (lner == null) {
            throw new NullPointerException();
        }

        this.componentName = new AsciiBuffer();
        this.componentName.setChars(mkv.getProperties().getComponentName());
        this.listener = new LifeCycleRecordListener(lner);
        this.lifeCycleListener = lfLner;
        this.mkv = mkv;
        this.publishManager = mkv.getPublishManager();
        this.subscribeManager = mkv.getSubscribeManager();
        this.log = mkv.getLogManager().getLogFile("PSH");
        
        HashSet<String> hs = new HashSet<>();

        for (int i = 0; i < fields.length; i++) {
            hs.add(fields[i]);
        }
        
        this.applyFields(hs.toArray(new String[hs.size()]), false);
        this.publishManager.addPublishListener(this.publishListener);
    }

    /**
     * Applies the specified field settings.
     * @param fields the field settings.
     * @param active the subscription status
     */
    private void applyFields(String[] fields, boolean active) {
        this.fieldNames = fields;
        // The cache key text comes from Arrays.toString, for example {"A","B"} gives "[A, B]". For
        // the all-fields case (null) it gives "null", but doSubscribe and doUnsubscribe skip field
        // masks then.
        this.fieldsKey = Arrays.toString(fields);
        this.active = active;
    }

    /**
     * Subscribes the specified record. If the record does not exist or does not
     * match the watched field list, then the subscription will be fulfilled as
     * soon as the record exists and matches the field list.
     * @param record the record to be subscribed.
     * @return true if the subscription was successful, false if the subscription
     * could not be completed now but it will be automatically requested as soon as
     * the record exists and matches the field list.
     * @throws NullPointerException if @p record is null
     */
    public boolean add(String record) {
        if (record == null) {
            throw new NullPointerException();
        }
        
        if (this.closed) {
            if (this.log != null && this.mkv.isLevelEnabled(90)) {
                this.log.add(90, "PSH::Subscribe LOC [ADD ERROR] Record " + record + " subscription is closed");
            }
            return false;
        }
        
        boolean notAvailable = false;
        MkvRecordset recset;
        synchronized (this.publishManager) {
            synchronized (this) {
                MkvRecord rec = this.publishManager.getMkvRecord(record);
                recset = this.publishManager.getMkvRecordset(record);
                
                notAvailable = (rec == null && recset == null);
                
                if (this.activeRecords.contains(record)) {
                    if (this.log != null && this.mkv.isLevelEnabled(90)) {
                        this.log.add(90, "PSH::Subscribe LOC [ADD] Record " + record + " already subscribed");
                    }
                    return true;
                }

                if (this.pendingRecords.contains(record)) {
                    if (this.log != null && this.mkv.isLevelEnabled(90)) {
                        this.log.add(90, "PSH::Subscribe LOC [ADD] Record " + record + " is pending for subscribe");
                    }
                    return false;
                }
                // Marks the add as in flight, so the second phase can tell whether a remove or
                // clear happened while the set was unlocked.
                this.requestedRecords.add(record); // requested
            }
        }

        if (this.log != null && this.mkv.isLevelEnabled(90)) {
            this.log.add(90, "PSH::Subscribe LOC [ADD]" + (recset != null ? "[RECORDSET]" : "[RECORD]") + " " + record + " [" + (this.fieldNames == null ? "ALL" : this.fieldsKey) + "]");
        }
        // Statuses are published outside every monitor, so the user lifecycle listener never runs
        // while the managers or this set are locked.
        this.publishStatus(record, MkvPersistentLifeCycleStatus.PENDING);
        if (notAvailable) {
            this.publishStatus(record, notAvailableStatus);
        }

        // Second phase, taken in the fixed lock order publish manager, subscribe manager, this
        // set. Between the phases the set was unlocked while lifecycle statuses went out, so
        // closed and requestedRecords are checked again: a remove, clear or close in that window
        // drops the request, and the add then returns false.
        synchronized (this.publishManager) {
            synchronized (this.subscribeManager) {
                synchronized (this) {
                    if (this.closed) {
                        return false;
                    }
                    
                    if (!this.requestedRecords.contains(record)) {
                        return false;
                    }
                    
                    MkvRecord rec = this.publishManager.getMkvRecord(record);
                    recset = this.publishManager.getMkvRecordset(record);
                    notAvailable = (rec == null && recset == null);

                    // Not published yet: the name stays pending, and onPublish subscribes it once
                    // a record or recordset with that name appears.
                    if (rec == null && recset == null) {
                        this.pendingRecords.add(record);
                        return false;
                    }
                    
                    this.requestedRecords.remove(record);
                    return this.trySubscribe(rec, record, recset);
                }
            }
        }
    }
    
    /**
     * Return true is the record is subscribed
     * @param recordName the name of the record
     * @return true is the record is subscribed
     */
    public boolean isSubscribed(String recordName) {
        // Pending records count as subscribed. Names whose add is still in flight do not.
        return this.pendingRecords.contains(recordName) || this.activeRecords.contains(recordName);
    }
    
    /**
     * Removes the specified record, preventing it from being automatically
     * resubscribed if it matches the watched field list.
     * @param record the name of the record to be removed.
     */
    public void remove(String record) {
        if (record == null) {
            throw new NullPointerException();
        }
        if (this.closed) {
            return;
        }
        
        final MkvRecord rec = this.publishManager.getMkvRecord(record);
        final MkvRecordset recset = this.publishManager.getMkvRecordset(record);
        
        synchronized (this.publishManager) {
            synchronized (this.subscribeManager) {
                synchronized (this) {
                    if (this.closed) {
                        return;
                    }
                    if(rec != null || recset != null) {
                        // removeRecord returns false when the record was not active. It may then
                        // still be parked in pendingByType or pendingDownloads, and clearPending
                        // drops those entries.
                        if (!this.removeRecord(rec, record, recset)) {
                           this.clearPending(rec, record, recset);
                        }
                    }
                    this.pendingRecords.remove(record);
                    this.requestedRecords.remove(record);
                    // The set counts as active while any record is either subscribed or waiting to
                    // be.
                    this.active = (this.activeRecords.size() > 0 || this.pendingRecords.size() > 0);                    
                }
            }
        }
        if (this.log != null && this.mkv.isLevelEnabled(90)) {
            this.log.add(90, "PSH::Subscribe LOC [DEL]" + (recset != null ? "[RECORDSET]" : "[RECORD]") + " " + record + "[" + (this.fieldNames == null ? "ALL" : this.fieldsKey) + "]");
        }
        
        // The record's last known status is dropped, so a later add reports from scratch.
        synchronized (this.recordStatuses) {
            this.recordStatuses.remove(record);
        }
    }

    /**
     * Removes all of the records subscriptions from this set's subscription list.
     */
    public void clear() {
        synchronized (this.publishManager) {
            synchronized (this.subscribeManager) {
                synchronized (this) {
                    if (this.closed) {
                        return;
                    }
                    // unsubscribe active records
                    Iterator<String> it = this.activeRecords.iterator();
                    while (it.hasNext()) {
                        String recordName = it.next();
                        // Errors from single records are ignored so that every active record gets
                        // an unsubscribe attempt. activeRecords is emptied afterwards by clearAll.
                        try {
                            unsubscribeRecord(recordName);
                        } catch (MkvException e1) {
                            // ignore
                        }
                        if (this.log != null && this.mkv.isLevelEnabled(90)) {
                            this.log.add(90, "PSH::Subscribe LOC [CLEAR] " + recordName + "[" + (this.fieldNames == null ? "ALL" : this.fieldsKey) + "]");
                        }
                    }
                    // Cleanup structures
                    this.clearAll();
                }
            }
        }
    }

    /**
     * Closes this record set, and removes all the subscriptions.
     * After a record set is closed, its subscription cannot be activated
     * anymore
     */
    public void close() {
        // The publish listener is removed before any monitor is taken.
        this.publishManager.removePublishListener(this.publishListener);
        synchronized (this.publishManager) {
            synchronized (this.subscribeManager) {
                synchronized (this) {
                    // unsubscribe active records
                    this.clear();
                    // Mark as closed -> not reusable anymore
                    this.closed = true;
                }
            }
        }
    }

    /**
     * Unsubscribes all the records except those contained in the specified set.
     * The specified set is not modified.
     * @param c the set of the records which should not be unsubscribed.
     * @throws NullPointerException if @p c is null
     */
    public void retainAll(Collection c) {
        synchronized (this.publishManager) {
            synchronized (this.subscribeManager) {
                synchronized (this) {
                    if(c == null) {
                        throw new NullPointerException();
                    }
                    if (this.closed) {
                        return;
                    }
                    Iterator<String> it = this.activeRecords.iterator();

                    while (it.hasNext()) {
                        String recordName = it.next();
                        if(!c.contains(recordName)) {
                            // A failed unsubscribe is ignored, so the remaining records are still
                            // processed and the name is still dropped.
                            try {
                                unsubscribeRecord(recordName);
                            } catch (MkvException e1) {
                                // ignore
                            }
                            // Removal goes through the iterator. Removing directly from
                            // activeRecords inside this loop would throw
                            // ConcurrentModificationException.
                            it.remove();
                            if (this.log != null && this.mkv.isLevelEnabled(90)) {
                                this.log.add(90, "PSH::Subscribe LOC [DEL] " + recordName + "[" + (this.fieldNames == null ? "ALL" : this.fieldsKey) + "]");
                            }
                            synchronized (this.recordStatuses) {
                                this.recordStatuses.remove(recordName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the specified fields to the subscription, if the subscription was
     * created using field settings, and resubscribes the active records that
     * have not failed. If the subscription was created using all fields, then
     * subscribe() has no effect.
     * 
     * @param fields the additional fields to be subscribed.
     * @throws NullPointerException if @p fields is null or empty, or any of the field names in @p fields is null.
     */
    public void subscribe(String[] fields) {
        if((fields == null) || (fields.length == 0)) {
            throw new NullPointerException();
        }
        synchronized (this.publishManager) {
            synchronized (this.subscribeManager) {
                synchronized (this) {
                    if (this.closed) {
                        return;
                    }

                    // all fields already subscribed
                    if (this.fieldNames == null) {
                        return;
                    }

                    HashSet<String> hs = new HashSet<>();
                    // current fields
                    for (int i = 0; i < this.fieldNames.length; i++) {                        
                        hs.add(this.fieldNames[i]);
                    }

                    // Ensure that for every element fields[i]!=null (=>Iterable)
                    for (int i = 0; i < fields.length; i++) {
                        if (fields[i] == null) {
                            throw new NullPointerException();
                        }
                        hs.add(fields[i]);
                    }

                    // Nothing to do -> already subscribed
                    if (hs.size() == this.fieldNames.length) {
                        return;
                    }

                    this.applyFields(hs.toArray(new String[hs.size()]), hs.size() != 0);
                    // The field list changed, so masks cached under earlier field lists are
                    // discarded.
                    synchronized (this.fieldMaskCache) {
                        this.fieldMaskCache.clear();
                    }

                    // Resubscribe the active records with the extended field list
                    Iterator<String> it = this.activeRecords.iterator();
                    while (it.hasNext()) {
                        String recordName = it.next();
                        // Skip failed
                        if (this.hasFailed(recordName)) {
                            continue;
                        }
                        // Subscribes with the whole new field list. The caller's field array is
                        // not passed on.
                        this.subscribeRecord(recordName);
                    }
                }
            }
        }
    }

    /**
     * Makes the record set unsubscribe the fields specified on the active
     * records, if the subscription was created using field settings. If no
     * field is left, the record set is cleared.
     * @param fields the fields to be unsubscribed
     * @throws IllegalArgumentException if the subscription was not created using field settings
     * or a field in the set was not subscribed.
     * @throws NullPointerException if either @p fields or any of the field names in @p fields is null.
     * @throws IllegalStateException if no record has been added to the set.
     */
    public void unsubscribe(String[] fields) {
        // Subscription created for all fields -> Exception !
        if(this.fieldNames == null) {
            throw new IllegalArgumentException("Cannot call unsubscribe with a field list, since the subscription was not created using a specific field list");
        }
        
        synchronized (this.publishManager) {
            synchronized (this.subscribeManager) {
                synchronized (this) {
                    if (this.closed) {
                        return;
                    }

                    // No records added
                    if(this.pendingRecords.size() == 0 && this.activeRecords.size() == 0 && this.requestedRecords.size() == 0) {
                        throw new IllegalStateException("MkvPersistentRecordSet is not subscribed yet, cannot unsubscribe!");
                    }
                    
                    HashSet<String> hs = new HashSet<>();
                    // current fields
                    for (int i = 0; i < this.fieldNames.length; i++) {
                        hs.add(this.fieldNames[i]);
                    }

                    // Ensure that for every element fields[i]!=null and is subscribed
                    for (int i = 0; i < fields.length; i++) {
                        if (fields[i] == null) {
                            throw new NullPointerException();
                        }
                        if(!hs.contains(fields[i])) {
                            throw new IllegalArgumentException("Field " + fields[i] + " is not subscribed!");
                        }
                        hs.remove(fields[i]);
                    }
                    // active becomes false only when no field is left, and that case clears the
                    // whole set below.
                    this.applyFields(hs.toArray(new String[hs.size()]), hs.size() != 0);

                    // The key and mask are built from the removed fields only, so just those
                    // fields are unsubscribed on each active record.
                    final String fieldsKey = Arrays.toString(fields);

                    Iterator<String> it = this.activeRecords.iterator();
                    while (it.hasNext()) {
                        String recordName = it.next();
                        try {
                            unsubscribeRecordFields(recordName, fieldsKey, fields);
                        } catch (MkvException e1) {
                            // ignore
                        }
                    }
                    if(!this.active) { // no fields left
                        this.clear();
                        // Cleanup structures
                        this.clearAll();
                    }
                }
            }
        }
    }

    /**
     * Makes the record set unsubscribe all the active records and clears
     * the set.
     * @throws IllegalStateException if no record has been added to the set.
     */
    public void unsubscribe() {
        synchronized (this.publishManager) {
            synchronized (this.subscribeManager) {
                synchronized (this) {
                    if (this.closed) {
                        return;
                    }
                    // No records added
                    if(this.pendingRecords.size() == 0 && this.activeRecords.size() == 0 && this.requestedRecords.size() == 0) {
                        throw new IllegalStateException("MkvPersistentRecordSet is not subscribed yet, cannot unsubscribe!");
                    }
                    Iterator<String> it = this.activeRecords.iterator();
                    while (it.hasNext()) {
                        String recordName = it.next();
                        try {
                            unsubscribeRecord(recordName);
                        } catch (MkvException e1) {
                            // ignore
                        }
                    }
                    // Unlike unsubscribe(String[]), the field list is kept, so records added later
                    // use the same fields.
                    this.active = false;

                    // Cleanup structures
                    this.clearAll();
                }
            }
        }
    }
    
    /**
     * Returns true if the subscription is active or records are requested,
     * and the record set is not closed and has at least one subscribed field.
     * It indicates only the status of the subscription, and not the status
     * of the subscribed records.
     * @return true if the subscription is active
     */
    public boolean isSubscriptionActive() {
        // Requested records keep the subscription reported as active even before any record was
        // subscribed.
        if (!this.active && this.requestedRecords.size() == 0) {
            return false;
        }
        // getFields returns null on a closed set and {"ALL"} for an all-fields set, so closed
        // gives false and an empty field list gives false.
        String[] fields = getFields();
        if ((fields != null) && (fields.length > 0)) {
            return true;
        }

        return false;
    }

    // ------------------------------------------------------------------------------------------------------
    // Helper
    // ------------------------------------------------------------------------------------------------------

    private boolean subscribeRecord(String name) {
        MkvRecord rec = this.publishManager.getMkvRecord(name);
        MkvRecordset recset = this.publishManager.getMkvRecordset(name);
        
        return this.trySubscribe(rec, name, recset);
    }

    private boolean trySubscribe(MkvRecord rec, String name, MkvRecordset recset) {
        MkvType type = (recset == null ? rec.getMkvType() : recset.getMkvType());
        
        // The record's type is not known yet. The name is parked under its type name until
        // onPublish sees that type published, and it is also kept in pendingRecords.
        if (type == null) {
            String type_name = rec.getType();

            if (this.pendingByType == null) {
                this.pendingByType = new HashMap<>();
            }

            Set<String> typepending_recs = this.pendingByType.get(type_name);

            if (typepending_recs == null) {
                typepending_recs = new HashSet<>();
                this.pendingByType.put(type_name, typepending_recs);
            }
            
            typepending_recs.add(name);

            // Flag as pending
            this.pendingRecords.add(name);
        } else {
            try {
                // subscribe
                doSubscribe(rec, name, recset,  this.fieldsKey, this.fieldNames);

                // Success
                this.pendingRecords.remove(name);
                this.activeRecords.add(name);
                
                return true;
            } catch (MkvException e) {
                // Subscription failed - keep it pending
                this.pendingRecords.add(name);
            }
        }
        return false;
    }
    
    /**
     * With a field list, only the masked fields are subscribed. Without one, a plain record takes
     * every field and a recordset gets the type's all-fields mask. The pooled mask is released
     * even when the subscribe throws.
     */
    private void doSubscribe(MkvRecord rec, String name, MkvRecordset recset, String fieldsKey, String[] fields) throws MkvException {
        MkvType type = (recset == null ? rec.getMkvType() : recset.getMkvType());

        if (fields != null) {
            int[] mask = fieldMask(type, fieldsKey, fields);

            if (mask != null) {
                try {
                    if (recset == null) {
                        rec.subscribeWithMask(null, this.listener, mask);
                    } else {
                    	recset.subscribe(name, this.listener, mask, this.componentName);
                    }
                } finally {
                    IntArrayPool.release(mask);
                }
            }
        } else {
            if (recset == null) {
                rec.subscribe(this.listener);
            } else {
                int[] mask = typeMask(type);
                try {
                	recset.subscribe(name, this.listener, mask, this.componentName);
                } finally {
                    IntArrayPool.release(mask);
                }
            }
        }
        // Reached only when no exception was thrown, including when no field mask was found.
        this.active = true;
    }
    
    private void unsubscribeRecord(String name) throws MkvException {
        MkvRecord rec = this.publishManager.getMkvRecord(name);
        MkvRecordset recset = this.publishManager.getMkvRecordset(name);
        
        doUnsubscribe(rec, name, recset, this.fieldsKey, this.fieldNames);
    }

    private void unsubscribeRecordFields(String name, String fieldsKey, String[] fields) throws MkvException {
        MkvRecord rec = this.publishManager.getMkvRecord(name);
        MkvRecordset recset = this.publishManager.getMkvRecordset(name);
        
        doUnsubscribe(rec, name, recset, fieldsKey, fields);
    }
    
    /**
     * Unsubscribes the record if it is active.
     * @param record the record
     * @param name the record name
     * @param recset the recordset of the record, if any
     * @return false if the record was not active
     */
    private boolean removeRecord(MkvRecord record, String name, MkvRecordset recset) {
        if(this.activeRecords.remove(name)) {
            try {
                doUnsubscribe(record, name, recset,  this.fieldsKey, this.fieldNames);
            } catch (MkvException e1) {
                // ignore
            }
            return true;
        }
        return false;
    }

    private void doUnsubscribe(MkvRecord rec, String name, MkvRecordset recset, String fieldsKey, String[] fields) throws MkvException {
        // no 'real' record
        if ((rec == null && recset == null) || (rec != null && !rec.isValid()) || (recset != null && !recset.isValid())) {
            return;
        }

        MkvType type = (recset == null ? rec.getMkvType() : recset.getMkvType());

        if (fields != null) { // specific fields
            int[] mask = fieldMask(type, fieldsKey, fields);
            if (mask != null) {
                try {
                    if (recset == null) {
                        rec.unsubscribeWithMask(this.listener, mask);
                    } else {
                    	recset.unsubscribe(name, this.listener, mask, this.componentName);
                    }
                } finally {
                    IntArrayPool.release(mask);
                }
            }
        } else {
            if (recset == null) {
                rec.unsubscribe(this.listener);
            } else {
                int[] mask = typeMask(type);
                try {
                	recset.unsubscribe(name, this.listener, mask, this.componentName);
                } finally {
                    IntArrayPool.release(mask);
                }
            }
        }
    }

    private int[] fieldMask(MkvType type, String fieldsKey, String[] fields) {
        // The key combines the type name and the field list text, for example type "T" with
        // fieldsKey "[A, B]" gives "T_[A, B]". The same fields in another order give a different
        // key and a separate cache entry.
        String lookupKey = type.getName() + "_" + fieldsKey;

        int[] field_mask = null; 
        // Lookup mask for cache based on type and fields
        synchronized (this.fieldMaskCache) {
            field_mask = this.fieldMaskCache.get(lookupKey);
            if (field_mask == null) {
                // When findFieldMask returns null nothing is cached and null is returned, so the
                // next call asks the type again, and the caller does no subscribe or unsubscribe.
                field_mask = type.findFieldMask(fields);
                if (field_mask == null) {
                    return null;
                }
                this.fieldMaskCache.put(lookupKey, field_mask);
            }
        }
        // Hand out a pooled copy of the cached mask
        int[] mask = IntArrayPool.get(field_mask.length);
        System.arraycopy(field_mask, 0, mask, 0, field_mask.length);
        return mask;        
    }
    
    /**
     * Keyed by type object identity, so a new type object published under the same name gets its
     * own entry.
     */
    private int[] typeMask(MkvType type) {
        int[] field_mask = null;
        synchronized (this.typeMaskCache) {
            field_mask = this.typeMaskCache.get(type);
            if (field_mask == null) {
                field_mask = type.getAllFieldsMask();
                this.typeMaskCache.put(type, field_mask);
            }
        }
        // Hand out a pooled copy of the cached mask
        int[] mask = IntArrayPool.get(field_mask.length);
        System.arraycopy(field_mask, 0, mask, 0, field_mask.length);
        return mask;        
    }

    private void clearPending(MkvRecord rec, String name, MkvRecordset recset) {
        if(rec == null && recset == null) {
            return;
        }
        
        // A plain record's type is looked up by its name. A recordset gives its type object's
        // name.
        String typeName = (recset == null ? rec.getType() : recset.getMkvType().getName());

        Set<String> typepending_recs;

        // remove from types pending
        if ((this.pendingByType != null) && ((typepending_recs = this.pendingByType.get(typeName)) != null)) {
            // Remove from type set
            if (typepending_recs.remove((name))) {
                if (typepending_recs.isEmpty()) {
                    // Remove entry
                    this.pendingByType.remove(typeName);
                    // Remove reference to the map entry if empty (same behavior as for pendingDownloads
                    if (this.pendingByType.isEmpty()) {
                        this.pendingByType = null;
                    }
                }
            }
        }

        List<String> download_recs;
        String fromName = (recset == null ? rec.getFrom() : recset.getFrom());

        if ((this.pendingDownloads != null) && ((download_recs = this.pendingDownloads.get(fromName)) != null)) {
            // Remove from downloads list
            download_recs.remove(name);
            if (download_recs.isEmpty()) {
                // Remove entry
                this.pendingDownloads.remove(fromName);
                // Remove reference of the list if empty
                if (this.pendingDownloads.isEmpty()) {
                    this.pendingDownloads = null;
                }
            }
        }
    }

    private String[] getFields() {
        if (this.closed) {
            return null;
        }
        if (this.fieldNames == null) {
            return new String[] { "ALL" };
        }
        // Returns a copy, so callers cannot change the watched field list.
        return (String[]) this.fieldNames.clone();
    }

    /**
     * Resets every bookkeeping structure and the stored statuses. The field list and the masks
     * cached for it are kept.
     */
    private void clearAll() {
        this.activeRecords.clear();
        this.pendingRecords.clear();
        this.requestedRecords.clear();
        this.pendingByType = null;
        this.pendingDownloads = null;
        synchronized (this.recordStatuses) {
            this.recordStatuses.clear();
        }
    }
    
    /**
     * Does nothing without a lifecycle listener. Otherwise the listener is called only when the
     * status differs from the stored one, by equals. Its exceptions are logged and never reach the
     * caller.
     */
    void publishStatus(String recordName, MkvPersistentLifeCycleStatus newStatus) {    
        if (this.lifeCycleListener != null) {
            boolean changed = false;

            // Same status as previous one ?
            synchronized (this.recordStatuses) {
                MkvPersistentLifeCycleStatus oldStatus = this.recordStatuses.get(recordName);
                changed = ((oldStatus == null) || !oldStatus.equals(newStatus));
                if (changed) {
                    this.recordStatuses.put(recordName, newStatus);
                }
            }
            if (changed) {
                try {
                    this.lifeCycleListener.onLifeCycle(recordName, newStatus);
                } catch (Throwable t) {
                    if (this.mkv.isLogEnabled(100)) {
                        this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                    }
                }
            }
        }
    }
    
    /**
     * Reads the last stored status. Only FAILED counts as failed.
     */
    boolean hasFailed(String recordName) {
        MkvPersistentLifeCycleStatus status;
        synchronized (this.recordStatuses) {
            status = this.recordStatuses.get(recordName);
        }
        
        return ((status != null) && status.equals(MkvPersistentLifeCycleStatus.FAILED));
    }
    
    /**
     * Listener notifying record updates and publication/unpublication
     * 
     */
    class LifeCycleRecordListener implements MkvRecordListenerExt {
        private final MkvRecordListener listener;
        private final MkvRecordListenerExt extListener; 
                
        LifeCycleRecordListener(MkvRecordListener lstnr) {
            this.listener = lstnr;
            // A listener that is not an MkvRecordListenerExt gets no unpublish callbacks.
            if (lstnr instanceof MkvRecordListenerExt) {
                this.extListener =(MkvRecordListenerExt) lstnr;
            } else {
                this.extListener = null;
            }
        }
        
        /**
         * Any error code other than the three checked below maps to AVAILABLE, so an update with
         * no error marks the record available again.
         */
        void updateLifeCycle(MkvRecord record) {
            MkvPersistentLifeCycleStatus status = MkvPersistentLifeCycleStatus.AVAILABLE;
            
            if (record.getErrorCode() == 24) {
                // Publish the error with the provided message if any
                status = new MkvPersistentLifeCycleStatus(record.getErrorMessage());
            } else if (record.getErrorCode() == 22) {
                // Publish the failed status
                status = MkvPersistentLifeCycleStatus.FAILED;
            } else if (record.getErrorCode() == 2) {
                // if message present then not available with message, otherwise default not available message
                String message = record.getErrorMessage();
                status = ((message != null && !message.isEmpty()) ? 
                        new MkvPersistentLifeCycleStatus(MkvPersistentLifeCycleStatus.NOT_AVAILABLE,message) : notAvailableStatus);
            }
            MkvPersistentRecordSet.this.publishStatus(record.getName(), status);
        }
        
        MkvRecordListener getListener() {
            return this.listener;
        }
        
        /* (non-Javadoc)
         * @see com.selvolix.mkv.events.MkvRecordListener#onPartialUpdate(com.selvolix.mkv.MkvRecord, com.selvolix.mkv.MkvSupply, boolean)
         */
        @Override
        public void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
            // The lifecycle status is updated before the user listener sees the update.
            this.updateLifeCycle(record);
            this.listener.onPartialUpdate(record,supply, isSnapshot);
        }
        
        /* (non-Javadoc)
         * @see com.selvolix.mkv.events.MkvRecordListener#onFullUpdate(com.selvolix.mkv.MkvRecord, com.selvolix.mkv.MkvSupply, boolean)
         */
        @Override
        public void onFullUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
            this.updateLifeCycle(record);
            this.listener.onFullUpdate(record,supply, isSnapshot);
        }

        /* (non-Javadoc)
         * @see com.selvolix.mkv.events.MkvRecordListenerExt#onUnpublish(com.selvolix.mkv.MkvRecord)
         */
        @Override
        public void onUnpublish(MkvRecord record) {
            if (this.extListener!=null) {
                this.extListener.onUnpublish(record);
            }
        }
    };
    
    private class PublishStatusListener implements MkvPublishListener {
        
        /*
         * (non-Javadoc)
         * 
         * @see com.selvolix.mkv.events.MkvPublishListener#onPublish(com.selvolix.mkv.MkvObject,
         *      boolean, boolean)
         */
        @Override
        public void onPublish(MkvObject object, boolean start, boolean dwl) {
            String name = object.getName();
            MkvPersistentLifeCycleStatus newStatus = null;
            
            switch (object.getMkvObjectType().intValue()) {
            case 1: // record
                synchronized (publishManager) {
                    synchronized (subscribeManager) {
                        synchronized (MkvPersistentRecordSet.this) {
                            if (closed) {
                                return;
                            }
                            if (start) {
                                // Publications of records this set is not waiting for are ignored.
                                if (!pendingRecords.contains(name)) {
                                    return;
                                }
                                
                                newStatus = MkvPersistentLifeCycleStatus.PENDING;
                                
                                // A record published during a download is not subscribed yet. It
                                // is queued under its publishing component until onPublishIdle
                                // reports that component idle.
                                if (dwl) { // from download
                                    if (pendingDownloads == null) {
                                        pendingDownloads = new HashMap<>();
                                    }

                                    String component = object.getFrom();

                                    List<String> download_recs = pendingDownloads.get(component);

                                    if (download_recs == null) {
                                        download_recs = new ArrayList<>();
                                        pendingDownloads.put(component, download_recs);
                                    }

                                    download_recs.add(name);
                                } else {
                                    trySubscribe((MkvRecord) object, name, (object != null) ? null : publishManager.getMkvRecordset(name));
                                }
                            } else {
                                // Previously subscribed ?
                                if(activeRecords.remove(name)) {
                                    pendingRecords.add(name);
                                    newStatus = notAvailableStatus;
                                } else {
                                    clearPending((MkvRecord) object, name, (object != null) ? null : publishManager.getMkvRecordset(name));
                                }
                            }
                        }
                    }
                }
                if (newStatus != null) {
                    publishStatus(name, newStatus);
                }
                break;

            case 11: // recordset
                Set<String> notifyRecs = new HashSet<>();
                
                synchronized (publishManager) {
                    synchronized (subscribeManager) {
                        synchronized (MkvPersistentRecordSet.this) {
                            if (closed) {
                                return;
                            }
                            CharSequence prefix = MkvRecordset.getRecorsetPrefixCharSequence(name);
                            if (start) {
                                // Iterates a snapshot, because trySubscribe adds names to and
                                // removes names from pendingRecords during the loop.
                                Set<String> iterable = new HashSet<>(pendingRecords);
                                for (String recName : iterable) {
                                    // Only pending names under this recordset's prefix are
                                    // affected. Other names are left as they are.
                                    if(!MkvRecordset.startsWithRecordsetPrefix(recName, prefix)) {
                                        continue;
                                    }
                                    // Mark for notification
                                    notifyRecs.add(recName);
                                    
                                    newStatus = MkvPersistentLifeCycleStatus.PENDING;
                                    
                                    if (dwl) { // from download
                                        if (pendingDownloads == null){
                                            pendingDownloads = new HashMap<>();
                                        }

                                        String component = object.getFrom();

                                        List<String> download_recs = pendingDownloads.get(component);

                                        if (download_recs == null){
                                            download_recs = new ArrayList<>();
                                            pendingDownloads.put(component, download_recs);
                                        }

                                        download_recs.add(recName);
                                    } else {
                                        MkvRecord rec = publishManager.getMkvRecord(recName);
                                        trySubscribe(rec, recName, (MkvRecordset)object);
                                    }
                                }
                            } else {
                                // Drop type and download entries of the pending records of this recordset
                                List<String> toRemove = new ArrayList<>(activeRecords.size());
                                for (String recName : pendingRecords) {
                                    if(!MkvRecordset.startsWithRecordsetPrefix(recName, prefix)) {
                                        continue;
                                    }
                                    MkvRecord rec = publishManager.getMkvRecord(recName);
                                    clearPending(rec, recName, (rec != null) ? null : publishManager.getMkvRecordset(recName));
                                }
                                
                                // Remove from Active - active to pending and mark as notify unavailable !
                                for (String recName : activeRecords) {
                                    if(!MkvRecordset.startsWithRecordsetPrefix(recName, prefix)) {
                                        continue;
                                    }
                                    toRemove.add(recName);
                                    // Recordset gone: its active records go back to pending, so
                                    // they are subscribed again if the recordset is published
                                    // again.
                                    pendingRecords.add(recName);
                                    notifyRecs.add(recName);
                                    newStatus = notAvailableStatus;
                                }
                                activeRecords.removeAll(toRemove);
                            }
                        }
                    }
                }
                // Notifications are sent only after all monitors are released, one per affected
                // record, all with the last status set in the loop.
                if (newStatus != null) {
                    for (String recName : notifyRecs) {
                        publishStatus(recName, newStatus);
                    }
                }
                break;

            case 3: // type
                synchronized (publishManager) {
                    synchronized (subscribeManager) {
                        synchronized (MkvPersistentRecordSet.this) {
                            if (closed) {
                                return;
                            }
                            Set<String> typepending_recs;

                            // Type arrived - subscribe previously pending records to this type
                            if (start) {                                
                                // All we need is already prepared in pendingByType map
                                if (pendingByType != null) {
                                    // The parked names are removed from the map before they are
                                    // subscribed. A record whose type is still missing is parked
                                    // again under a new entry.
                                    if ((typepending_recs = pendingByType.remove(name)) != null) {
                                        // Subscribe pending records
                                        for (String rec : typepending_recs) {
                                            subscribeRecord(rec);
                                        }
                                        // Remove reference of the map if empty
                                        if (pendingByType.isEmpty()) {
                                            pendingByType = null;
                                        }
                                    }
                                }
                            } else {
                                // Type unpublished: drops every cached field mask whose key starts
                                // with the type name, and the all-fields mask kept for that type
                                // object.
                                synchronized(fieldMaskCache) {
                                    final Set<String> deleting = new HashSet<>();
                                    for (String key : fieldMaskCache.keySet()) {
                                        if (key.startsWith(name)) {
                                            deleting.add(key);
                                        }
                                    }
                                    for (String delete : deleting) {
                                        fieldMaskCache.remove(delete);
                                    }
                                }
                                synchronized(typeMaskCache) {
                                    typeMaskCache.remove(object);
                                }
                            }
                        }
                    }
                }
                break;
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.selvolix.mkv.events.MkvPublishListener#onPublishIdle(java.lang.String,
         *      boolean)
         */
        @Override
        public void onPublishIdle(String component, boolean start) {
            // Only the start of an idle period releases queued downloads.
            if (!start) {
                return;
            }
            synchronized (publishManager) {
                synchronized (subscribeManager) {
                    synchronized (MkvPersistentRecordSet.this) {
                        if (closed) {
                            return;
                        }
                        if (pendingDownloads == null) {
                            return;
                        }
                        // The component's list is removed before subscribing, so each queued
                        // record is tried once per idle notification.
                        List<String> recs = pendingDownloads.remove(component);
                        
                        if (recs == null) {
                            return;
                        }
                        // Subscribes the queued records last-queued first.
                        for (int i = recs.size() - 1; i >= 0; i--) {
                            subscribeRecord(recs.get(i));
                        }
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.selvolix.mkv.events.MkvPublishListener#onSubscribe(com.selvolix.mkv.MkvObject)
         */
        @Override
        public void onSubscribe(MkvObject object) {
        }
    }
}
