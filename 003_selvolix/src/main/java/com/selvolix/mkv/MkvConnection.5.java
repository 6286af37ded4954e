package com.selvolix.mkv;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.protocol.MessageListener;
import com.selvolix.decoder.RecordBuffer;
import com.selvolix.registry.ConnectionStats;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.CharSequenceWindow;
import com.selvolix.utils.MaskUtils;
import com.selvolix.utils.MkvDataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * The MkvConnection class represents a connection to an mkvserver. Incoming
 * publish and subscribe messages are handled by its {@link ObjectBuilder}.
 */
public class MkvConnection {

    // Subscription manager of this connection
    private final MkvSubscribeManager subscribeManager;
    // Publish manager of this connection
    private final MkvPublishManager publishManager;
    // Local reference to Mkv object
    private final Mkv mkv;
    // Local reference to platform object
    private final MkvPlatform platform;
    // Local reference to log object
    private final MkvLog log;
    // Connection-specific QoS
    private final MkvConnectionQoS connectionQoS;
    // Remote component name
    private String remoteComponent;
    // True if we want to receive notifications for remote publishings
    private boolean autoRegister;

    // Set as soon as an incoming publication carries a lookup id
    private boolean hasLookupIds = false;

    boolean active;

    static final byte BIT_ONE = 2;
    static final byte BIT_TWO = 4;

    // Listener used for the direct subscriptions forwarded upstream
    final NoOpRecordListener buffer = new NoOpRecordListener();

    // Subscriptions at the record level: the key holds the record name, the
    // value holds another Map which in turn is keyed by the subscriber name.
    TreeMap<String, HashMap<String, SubscriptionEntry>> subscriptionsByRecord = new TreeMap<String, HashMap<String, SubscriptionEntry>>();

    /**
     * Must be set before recordset subscriptions are handled, since the counters are updated
     * through it without a null check.
     */
    ConnectionStats dispatcher = null;

    boolean initialized = false;

    interface RecordFilter {
        boolean accept(MkvDataOutput output, MkvRecord record, int[] mask, boolean snapshot) throws IOException;
    }

    interface FilterFactory {
        RecordFilter createFilter(boolean records, boolean rsrecords, int numRecords, int numRs);

        void updateCounts(int numRecords, int numRs);

        void reset();
    }

    /**
     * ObjectBuilder
     * <p>
     * This class receives the decoded publish messages and builds or removes
     * the corresponding Mkv objects.
     */
    public class ObjectBuilder implements MessageListener {

        // The message decoder
        private final RecordBuffer decoder = new RecordBuffer();

        private final MkvDataOutput addMask = new MkvDataOutput(mkv);
        private final MkvDataOutput deleteMask = new MkvDataOutput(mkv);
        private final MkvDataOutput pendingBuf = new MkvDataOutput(mkv);

        // Registers a newly built object, reusing an already known object with
        // the same name if there is one.
        void publishObject(MkvObject res, int obj_id, int dwl) throws MkvException {
            if (res != null) {
                try {
                    if (!mkv.isRouting()) {
                        res.setLookupId(obj_id);
                        MkvObject old = publishManager.addObject(res, false);
                        // When an object with the same name is already known, the existing
                        // instance is kept and takes the new lookup id, so holders of the old
                        // reference keep a live object. The freshly built one is dropped.
                        if (old != null) {
                            removeObject(old);
                            old.setLookupId(obj_id);
                            res = old;
                        }
                        registerObject(res);
                        mkv.getPublishNotifier().notifyPublish(res, true, dwl != 0);
                    } else {
                        res.setLookupId(obj_id);
                        MkvObject old;
                        // Only the routing path locks publishManager and passes the dwl flag on to
                        // addObject.
                        synchronized (publishManager) {
                            old = publishManager.addObject(res, dwl != 0);
                        }
                        if (old != null) {
                            removeObject(old);
                            old.setLookupId(obj_id);
                            res = old;
                        }
                        registerObject(res);
                        for (GlobalEventListener g : mkv.getGlobalEventListners()) {
                            g.onPublish(res, true, dwl != 0);
                        }
                    }
                } catch (MkvException e) {
                    // res cannot be null here, since the try sits inside the null check.
                    if (log != null && mkv.isLevelEnabled(100)) {
                        log.add(100, "PSH::Publish   IN  [ADD ERR] <-- " + remoteComponent + " " + res.getName(), e);
                    }
                }
            }
        }

        @Override
        public void onPublish(AsciiBuffer objname_buf, AsciiBuffer compname_buf, AsciiBuffer origname_buf, AsciiBuffer descr_buf, byte type, byte start,
                byte dwl, AsciiBuffer help_buf, AsciiBuffer pkg_buf, int checksum, int tstamp, byte tunneledType, int obj_id, byte optimizedCall,
                byte allowRouterToAcceptAllSubscriptions, AsciiBuffer mqSubscriber_buff) {

            try {

                // Once any publication carries a non-zero lookup id, hasLookupIds stays set;
                // nothing here clears it. The filter below never applies with autoRegister. Type 3
                // is filtered by originator alone and only when routing; other types by originator
                // and object name.
                if (obj_id != 0) {
                    hasLookupIds = true;
                }

                // Checks if this originator must be filtered or not
                boolean filtered = !autoRegister && (

                type == 3 ?

                (mkv.isRouting() && publishManager.getOriginatorFilter().isFiltered(origname_buf)) :

                publishManager.getOriginatorFilter().isFiltered(origname_buf, objname_buf));

                // NOTE: start != 0 for an ADD

                if (start != 0) {

                    String objname = objname_buf.toString();
                    String compname = platform.intern(compname_buf);
                    String origname = platform.intern(origname_buf);
                    String descr = descr_buf.toString();

                    if (log != null && mkv.isLevelEnabled(30)) {
                        log.add(30, "PSH::Publish   IN  [ADD] <-- " + remoteComponent + " " + objname + " [CHKSUM=" + checksum + "] [TSTAMP="
                                + tstamp + "] [FILTER=" + filtered + "]");
                    }

                    // Filtered adds are still logged, with FILTER=true, before being dropped.
                    if (filtered) {

                        return;

                    }

                    // Create the skeleton of the object to be published
                    // according to the type of object.

                    MkvObject res = null;

                    // Types other than 0, 1, 2, 3 and 5 leave res null, and publishObject then
                    // does nothing.
                    switch (type) {

                    case 0:
                        res = new MkvChain(mkv, objname, compname, origname, descr, tstamp);
                        break;

                    case 1:

                        res = buildObject(objname_buf, compname_buf, origname_buf, descr_buf, type, start, dwl, help_buf, pkg_buf, checksum, tstamp,
                                tunneledType, obj_id, objname, compname, origname, descr, allowRouterToAcceptAllSubscriptions, mqSubscriber_buff);
                        break;

                    case 2:
                    case 3:
                    case 5:

                        res = buildObject(objname_buf, compname_buf, origname_buf, descr_buf, type, start, dwl, help_buf, pkg_buf, checksum, tstamp,
                                tunneledType, obj_id, objname, compname, origname, descr, optimizedCall);

                        break;
                    }

                    publishObject(res, obj_id, dwl);

                } else {

                    if (filtered) {

                        return;

                    }

                    MkvObject obj = findObject(objname_buf, obj_id);

                    // A delete is ignored unless the object exists, is remote and has the
                    // announced type. For type 1 the stored type must equal the tunnelled type
                    // when that is 10 or 11, and 1 otherwise.
                    if (obj == null || obj.isLocal()
                            || (type != 1 && obj.getMkvObjectType().intValue() != type)
                            || (type == 1 && tunneledType == 10 && obj.getMkvObjectType().intValue() != 10)
                            || (type == 1 && tunneledType == 11 && obj.getMkvObjectType().intValue() != 11)
                            || (type == 1 && tunneledType != 10 && tunneledType != 11 && obj.getMkvObjectType().intValue() != 1)) {

                        if (log != null && mkv.isLevelEnabled(100)) {
                            log.add(100, "PSH::Publish   IN  [DEL ERR] <-- " + remoteComponent + " " + objname_buf);
                        }

                        return;
                    }

                    if (log != null && mkv.isLevelEnabled(30)) {
                        log.add(30, "PSH::Publish   IN  [DEL] <-- " + remoteComponent + " " + obj.getName());
                    }

                    // Records published through the recordset are removed before the recordset
                    // itself is unpublished.
                    if (isRecordsetTunnel(type, tunneledType)) {
                        // The recordset goes away together with the records
                        // published through it

                        removeRecordsetForOriginator(obj.getOrig(), objname_buf.toString());
                        publishManager.removeRecordsetRecordsFrom(getComponentName(), obj.getOrig(), obj.getName());

                    }

                    // In both modes listeners hear of the removal before the object is
                    // unpublished.
                    if (!mkv.isRouting()) {

                        mkv.getPublishNotifier().notifyPublish(obj, false, dwl != 0);
                        publishManager.unpublishObject(obj, false);

                    } else {

                        for (GlobalEventListener g : mkv.getGlobalEventListners()) {
                            g.onPublish(obj, false, dwl != 0);
                        }

                        publishManager.unpublishObject(obj, dwl != 0);

                    }

                    // Chains are unmarked before the object is removed.
                    if (obj.getMkvObjectType() == MkvObjectType.CHAIN) {
                        unmarkChain((MkvChain) obj);
                    }

                    removeObject(obj);
                }

            } catch (MkvException e) {
                if (log != null && mkv.isLevelEnabled(100)) {
                    log.add(100, "PSH::ERROR Failed to react to publish", e);
                }
                // The error also goes to standard error, whatever the log level.
                e.printStackTrace();
            }

        }

        @Override
        public void onBlockPublish(int avg, int num, AsciiBuffer objs_buf, AsciiBuffer comp_buf, AsciiBuffer orig_buf, AsciiBuffer desc_buf, byte type,
                byte sep, byte start, byte pri, BinaryReader ids) {

            // Except for type 3, a whole block from a filtered originator is dropped unless
            // autoRegister is set.
            if (type != 3 && !autoRegister && publishManager.getOriginatorFilter().isFiltered(orig_buf)) {
                return;
            }

            String comp = platform.intern(comp_buf);
            String orig = platform.intern(orig_buf);

            MkvType mkvType = publishManager.getMkvType(desc_buf);
            String descr = null;

            if (mkvType != null) {
                descr = mkvType.getName();
            } else {
                descr = desc_buf.toString();
            }

            switch (type) {

            case 0:
            case 1: {

                int nf = objs_buf.countOf(',');

                if (log != null && mkv.isLevelEnabled(30)) {
                    if (start != 0) {
                        log.add(30, "PSH::Publish   IN [BLKADD] <-- " + remoteComponent + " Type[" + descr + "],Originator[" + orig
                                + "],numObjs[" + nf + "],listObjs[" + objs_buf + "]");
                    }
                    else {
                        log.add(30, "PSH::Publish   IN [BLKDEL] <-- " + remoteComponent + " Type[" + descr + "],Originator[" + orig
                                + "],numObjs[" + nf + "],listObjs[" + objs_buf + "]");
                    }
                }

                // Create one object per field in the string.

                int first = 0;

                CharSequenceWindow tmp_sub = new CharSequenceWindow();

                ArrayList objects = null;

                if (mkv.isRouting()) {
                    objects = new ArrayList(nf);
                }

                // The count comes from the commas, so every name, the last one included, must be
                // followed by a comma. With "A,B," nf is 2 and both names are read; with "A,B" nf
                // is 1 and "B" is never read.
                for (int i = 0; i < nf; i++) {

                    int obj_id = 0;
                    int first_tmp = first;
                    int last = objs_buf.indexOf(',', first);

                    tmp_sub.wrap(objs_buf, first, last);

                    first = last + 1;

                    /* Lookup Id must be gathered separately !!! */
                    if (ids != null && ids.remaining() > 0) {
                        try {
                            obj_id = ids.readInt();
                        } catch (IOException e) {
                            // IGNORE
                        }
                    }

                    if (obj_id != 0) {
                        hasLookupIds = true;
                    }

                    // Each name is filtered on its own here; autoRegister turns filtering off.
                    if (autoRegister || !publishManager.getOriginatorFilter().isFiltered(tmp_sub)) {

                        if (start != 0) {

                            String objname = objs_buf.substring(first_tmp, last);

                            try {

                                MkvObject obj = null;

                                if (type == 1) {

                                    boolean allowPublish = true;

                                    // With recordsets enabled, a record whose prefix already names
                                    // a known recordset is not published and is only logged as
                                    // discarded.
                                    if (mkv.useRecordSet) {

                                        CharSequence recordsetName = MkvRecordset.getRecorsetPrefixCharSequence(objname);
                                        MkvRecordset recordset = publishManager.getMkvRecordset(recordsetName);

                                        // do not publish records if there
                                        // is already a recordset with the
                                        // given name
                                        allowPublish = (recordset == null);
                                    }

                                    if (allowPublish) {

                                        if (mkvType != null) {
                                            obj = new MkvRecord(mkv, objname, comp, orig, mkvType, 0);
                                        } else {
                                            obj = new MkvRecord(mkv, objname, comp, orig, descr, 0);
                                        }
                                    } else {

                                        if (log != null && mkv.isLevelEnabled(100)) {
                                            log.add(100, "PSH::Publish   IN  [ADD][DSC] <-- " + remoteComponent + " " + objname);
                                        }
                                    }
                                } else {

                                    obj = new MkvChain(mkv, objname, comp, orig, descr, 0);
                                }

                                if (obj != null) {

                                    try {

                                        if (!mkv.isRouting()) {

                                            obj.setLookupId(obj_id);

                                            // Unlike publishObject, an already known object with
                                            // the same name is not reused here; the return value
                                            // is ignored.
                                            publishManager.addObject(obj, false);

                                            registerObject(obj);

                                            mkv.getPublishNotifier().notifyPublish(obj, true, true);

                                        } else {

                                            obj.setLookupId(obj_id);

                                            objects.add(obj);

                                            for (GlobalEventListener g : mkv.getGlobalEventListners()) {
                                                g.onPublish(obj, true, true);
                                            }

                                        }

                                    } catch (MkvException e) {
                                        if (log != null && mkv.isLevelEnabled(100)) {
                                            log.add(100, "PSH::Publish   IN  ERROR", e);
                                        }
                                    }

                                }

                            } catch (MkvException mkv_err) {
                                if (log != null && mkv.isLevelEnabled(100)) {
                                    log.add(100, "PSH::Publish ERROR " + mkv_err.getMessage(), mkv_err);
                                }
                            }
                        } else {

                            // This is a del case

                            MkvObject obj = findObject(tmp_sub, obj_id);

                            // Block deletes compare the stored type with the block type directly;
                            // tunnelled types play no part.
                            if (obj == null || obj.isLocal() || obj.getMkvObjectType().intValue() != type) {
                                if (log != null && mkv.isLevelEnabled(100)) {
                                    log.add(100, "PSH::Publish   IN  ERROR object does not exist");
                                }
                                return;
                            }

                            try {

                                if (!mkv.isRouting()) {

                                    mkv.getPublishNotifier().notifyPublish(obj, false, true);

                                    publishManager.unpublishObject(obj, false);

                                    removeObject(obj);
                                } else {

                                    for (GlobalEventListener g : mkv.getGlobalEventListners()) {
                                        g.onPublish(obj, false, true);
                                    }

                                    objects.add(obj);
                                }

                            } catch (MkvException e) {
                                if (log != null && mkv.isLevelEnabled(100)) {
                                    log.add(100, "PSH::Publish   IN  ERROR", e);
                                }
                            }
                        }

                    }
                }

                // In routing mode the whole block is forwarded in one sendObjects call. Only
                // afterwards are objects registered (adds) or removed (deletes), and only those
                // whose validity matches the operation.
                if (mkv.isRouting()) {

                    boolean s = start != 0;

                    publishManager.sendObjects(objects, orig, s, false, MkvConnection.this);

                    for (int j = objects.size() - 1; j >= 0; j--) {

                        MkvObject obj = (MkvObject) objects.get(j);

                        if (s) {
                            if (obj.isValid()) {
                                registerObject(obj);
                            }
                        } else {
                            if (!obj.isValid()) {
                                removeObject(obj);
                            }
                        }
                    }
                }

                break;
            }
            default:
                break;
            }
        }

        // Tells whether a type 1 publication tunnels an object of type 11
        private final boolean isRecordsetTunnel(byte type, byte tunnelledtype) {
            return type == 1 && tunnelledtype == 11;
        }

        private final void handlePatternSubscription(AsciiBuffer objname, int[] mask, byte type, byte start, byte snapshot, int checksum, int tstamp,
                byte tunnelledtype, int obj_id, AsciiBuffer path, TimestampHolder now, boolean toadd, MkvObject obj, boolean isViaRecordset,
                String recordName) {

            MkvPattern pat;

            // An object that is not a pattern is logged and ignored.
            try {
                pat = (MkvPattern) obj;
            } catch (ClassCastException cce) {
                logObjectPrefix(100, obj, "PSH::Subscribe IN ERR [" + (toadd ? "ADD" : "DEL") + "] <-- " + remoteComponent + " [class cast exception] " + MkvObjectType.get(type)
                        + " [lookup_id=" + obj_id + "] ");
                return;
            }

            // The subscription is recorded first. Then every matching record is supplied as a
            // snapshot, and for a remote pattern in routing mode the pattern is subscribed
            // upstream last.
            if (toadd) {

                addPatternMask(pat, mask);

                subscribeManager.addPatternSubscription(MkvConnection.this, pat, mask);

                ArrayList snapshots = publishManager.getPatternRecords(pat);

                int[] tmpMask = IntArrayPool.getCopy(mask.length);

                try {
                    for (int i = snapshots.size() - 1; i >= 0; i--) {
                        MkvRecord rec = (MkvRecord) snapshots.get(i);

                        MaskUtils.orAssign(mask, tmpMask);

                        if (toadd) {
                            try {
                                // A write failure is treated as a broken connection. An
                                // MkvException skips only that record, so the others still get
                                // their snapshot.
                                supplyRecord(rec, tmpMask, true, now, false);
                            } catch (IOException e) {
                                onConnectionBroken(e);
                            } catch (MkvException me) {
                            }
                        }
                    }

                    if (!pat.isLocal() && mkv.isRouting()) {
                        try {
                            pat.subscribeDirect(buffer, mask);
                        } catch (MkvConnectionException me) {
                        }
                    }
                } finally {

                    // The pooled array must go back to the pool on every path, hence finally.
                    IntArrayPool.release(tmpMask);

                    snapshots.clear();
                    snapshots = null;

                }
            } else {
                removePatternMask(pat, mask);
                subscribeManager.removePatternSubscription(MkvConnection.this, pat, mask);

                if (!pat.isLocal() && mkv.isRouting()) {
                    try {
                        pat.unsubscribeDirect(buffer, mask);
                    } catch (MkvConnectionException me) {
                    }
                }
            }
        }

        // Helper for the recordset subscription case.
        // Returns the record to be supplied, or null when there is none.

        private MkvRecord handleRecordsetSubscription(AsciiBuffer objname, int[] mask, byte type, byte start, byte snapshot, int checksum, int tstamp,
                byte tunnelledtype, int obj_id, AsciiBuffer path, TimestampHolder now, boolean toadd, MkvObject obj, boolean isViaRecordset,
                String recordName) {

            MkvRecordset recset = null;
            MkvRecord rec = null;

            try {
                recset = (MkvRecordset) obj;
            } catch (ClassCastException cce) {
                logObjectPrefix(100, obj, "PSH::Subscribe IN ERR [" + (toadd ? "ADD" : "DEL") + "] <-- " + remoteComponent + " [class cast exception] " + MkvObjectType.get(type)
                        + " [lookup_id=" + obj_id + "] ");
                return null;
            }

            // Only a null path takes the error exit below; any non-null path has length >= 0.
            if (path != null && path.length() >= 0) {
                // The subscriber is everything up to the first '/'

                int idx = path.indexOf('/', 0);

                // Example: "comp/a/b" gives "comp". A path with no '/', or one starting with '/'
                // (idx 0), is used whole, so "/a" gives "/a".
                String subscriber = path.substring(0, idx > 0 ? idx : path.length());

                if (toadd) {

                    // A subscription to the recordset name itself gets a snapshot with status 2
                    // and "Record Not Available". No subscription is recorded and no record is
                    // returned.
                    if (MkvRecordset.isRecordsetName(objname)) {

                        MkvSubscriptionRequest request = new SubscriptionRequestImpl(MkvConnection.this, subscriber, recordName, null, mask, path.toString());

                        recset.consolidateSnapshot(request, null, (byte) 2, "Record Not Available");
                        return null;
                    }
                    // The counter rises only for a new record and subscriber entry.
                    boolean isNew = addSubscription(obj.getOrig(), recordName, subscriber, mask);

                    if (isNew) {
                        dispatcher.incSubRecIn();
                    }

                    // A remote recordset in routing mode forwards the subscription upstream
                    // instead of answering locally.
                    if (!recset.isLocal() && mkv.isRouting()) {
                        try {
                            recset.subscribe(recordName, null, mask, path);
                        } catch (MkvConnectionException me) {
                        }
                    } else {

                        try {

                            rec = publishManager.getMkvRecord(recordName);

                            MkvType rsType = recset.getMkvType();

                            // trimMask changes the caller's mask in place, so the field names and
                            // the request below cover only bits the recordset type defines.
                            // Example: with bits 0 and 3 left, fieldNames has two entries, the
                            // names of fields 0 and 3, in bit order.
                            rsType.trimMask(mask);

                            String[] fieldNames = new String[MaskUtils.cardinality(mask)];
                            int findex = 0;

                            for (int mindex = MaskUtils.firstSetBit(mask); mindex >= 0; mindex = MaskUtils.nextSetBit(mask, mindex)) {
                                fieldNames[findex++] = rsType.getFieldName(mindex);
                            }

                            MkvSubscriptionRequest request = new SubscriptionRequestImpl(MkvConnection.this, subscriber, recordName, fieldNames, mask, path.toString());

                            // Without a listener, a missing record is answered with status 2;
                            // otherwise the subscription is accepted with the record's supply.
                            // With a listener the decision is left to it.
                            if (recset.getMkvSubscriptionRequestListener() == null) {
                                // Use default behavior

                                if (rec == null) {
                                    recset.consolidateSnapshot(request, null, (byte) 2, "Record Not Available");
                                } else {
                                    recset.acceptSubscription(request, rec.getSupply());
                                }
                            } else {
                                recset.dispatchSubscriptionRequest(request);
                            }

                        } catch (Throwable t) {
                            if (mkv.isLogEnabled(100)) {
                                mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                            }
                        }
                    }

                } else { // not to be added

                    // first the actual record

                    rec = (MkvRecord) publishManager.findMkvObject(objname, false, false);

                    // The record is looked up by object first, then by name.
                    if (rec == null) {
                        rec = publishManager.getRecordByName((CharSequence) objname);
                    }

                    int[] consolidatedMask = null;

                    try {
                        if (rec != null) {
                            // Need to allocate mask as we may change it.

                            consolidatedMask = IntArrayPool.get(mask.length);
                            System.arraycopy(mask, 0, consolidatedMask, 0, mask.length);

                            boolean isRemoved = subscribeManager.removeRecordSubscription(MkvConnection.this, rec, consolidatedMask);

                            if (!rec.isLocal() && mkv.isRouting()) {
                                try {
                                    rec.removeDirectSubscription(buffer, consolidatedMask, true);
                                } catch (MkvConnectionException me) {
                                }
                            }

                            if (isRemoved) {
                                dispatcher.decSubRecIn();
                            }

                        }

                    } catch (ClassCastException e) {

                    } finally {
                        if (consolidatedMask != null) {
                            IntArrayPool.release(consolidatedMask);
                        }
                    }

                    // then the array mask

                    SubscriptionEntry sub = getSubscription(recordName, subscriber);

                    boolean isRemoved = false;

                    if (sub != null) {

                        int[] newMask = null;

                        try {
                            newMask = IntArrayPool.get(mask.length);
                            System.arraycopy(sub.getMask(), 0, newMask, 0, sub.getMask().length);
                            // newMask is the subscriber's stored mask limited to the bits being
                            // removed, and is what gets unsubscribed upstream.
                            MaskUtils.andAssign(mask, newMask);

                            isRemoved = removeSubscription(obj.getOrig(), recordName, subscriber, mask);

                            // Check if local subscriptions require to handle
                            // the removal

                            if (getComponentName().equals(subscriber) && rec != null) {

                                int[] tmp = null;

                                synchronized (rec) {
                                    try {
                                        tmp = IntArrayPool.getCopy(mask.length);

                                        // Retrieve the mask used by the other
                                        // subscribers

                                        RecordArrays.orMasksExcept(rec.subscribers, MkvConnection.this, tmp);

                                        // Clear in newMask the bits in common
                                        // with tmp

                                        MaskUtils.andNotAssign(tmp, newMask);
                                    } finally {
                                        if (tmp != null) {
                                            IntArrayPool.release(tmp);
                                        }
                                    }
                                }
                            }

                            if (!recset.isLocal() && mkv.isRouting()) {
                                try {
                                    recset.unsubscribe(recordName, null, newMask, path);
                                } catch (MkvConnectionException me) {
                                }
                            }

                        } finally {
                            if (newMask != null) {
                                IntArrayPool.release(newMask);
                            }
                        }
                    }

                    // For one request the counter can drop twice, once for the record subscription
                    // and once here for the array entry.
                    if (isRemoved) {
                        dispatcher.decSubRecIn();
                    }
                }

                return rec;
            }

            logObjectPrefix(100, obj, "PSH::Subscribe IN ERR [" + (toadd ? "ADD" : "DEL") + "] <-- " + remoteComponent + " [invalid subscription path] " + path.toString()
                    + " [lookup_id=" + obj_id + "] ");
            return null;
        }

    }

    // Per-thread holder of a lazily taken timestamp
    static class TimestampHolder {
        /**
         * One holder per thread. acquire always hands back the same instance reset to 0, so a
         * second acquire on the same thread also resets the time the first caller sees.
         */
        private static ThreadLocal pool = new ThreadLocal() {
            @Override
            protected synchronized Object initialValue() {
                return new TimestampHolder();
            }
        };

        private long startTime = 0L;

        private TimestampHolder() {
        }

        public static TimestampHolder acquire() {
            TimestampHolder res = (TimestampHolder) pool.get();
            res.startTime = 0L;
            return res;
        }

        long getStartTime() {
            // 0 marks a time not yet taken; the clock is read at most once per acquire.
            if (startTime == 0L) {
                startTime = System.currentTimeMillis();
            }
            return startTime;
        }
    }

    static class LongHolder {
        /**
         * volatile so a value written on one thread is seen by readers on others.
         */
        volatile long value;

        LongHolder(long l) {
            value = l;
        }
    }
}
