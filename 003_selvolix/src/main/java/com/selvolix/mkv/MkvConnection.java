/*
 * Runs one link to a peer component. Incoming frames are decoded by the MessageDecoder into
 * ObjectBuilder callbacks, which apply publications, subscriptions, supplies, transactions,
 * function calls, chain actions, login, registration and authentication results. The send methods
 * write control, publication, subscription and supply messages through the MessageEncoder and
 * register the connection as a flush candidate with the platform. The encoder exists only after
 * ConnectionTask.run has negotiated the transport, and login or registration then builds the
 * record filter through initHandler and adds the connection to the client manager. A broken link
 * is cleaned up once by onConnectionBroken, and delayed-flow-control updates wait in a throttled
 * pool that sendUnsuspended drains.
 */
package com.selvolix.mkv;

import com.selvolix.connection.PshConnection;
import com.selvolix.decoder.MessageDecoder;
import com.selvolix.decoder.MessageListener;
import com.selvolix.decoder.RecordBuffer;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.enums.MkvMQStatus;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.enums.MkvPlatformEventUtils;
import com.selvolix.mkv.enums.MkvRegistrationStatus;
import com.selvolix.mkv.events.MkvAuthenticatedLicenseListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.onbehalfof.CallerInfoFactory;
import com.selvolix.mkv.onbehalfof.MkvCallerInfoImpl;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.net.SocketInputStream;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.registry.ConnectionStats;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.ChainedHashMap;
import com.selvolix.utils.CharSequenceWindow;
import com.selvolix.utils.ConnectionDirs;
import com.selvolix.utils.MaskUtils;
import com.selvolix.utils.MkvConstants;
import com.selvolix.utils.MkvDataOutput;
import com.selvolix.utils.MkvSupplyTimeStamp;
import com.selvolix.utils.MkvUnicodeBuffer;
import com.selvolix.utils.PasswordCipher;
import com.selvolix.utils.StringCodec;
import com.selvolix.utils.gcmonitor.DeadlockMonitor;
import com.selvolix.utils.stats.SystemInfo;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * The class MkvConnection maintains the connection with a remote component.
 */
public class MkvConnection
{
    // --------------------------------------------------------------------------------------------
    // Filter
    // ------

    /**
     * A filter for notifications
     */
    interface RecordFilter {
        /**
         * Decides for one record notification whether it goes out. The filter built by initHandler
         * is stored in the filter field and passed to the encoder's sendRecord and
         * sendRecordUpdate calls for record supplies.
         */
        boolean accept(MkvDataOutput stream, MkvRecord r, int[] recFullMask, boolean snap) throws IOException;
    }

    /**
     * A sink for notifications
     */
    interface ConnectionListener
    {
        /**
         * Builds the per-connection filter. initHandler passes whether the link is a registration,
         * whether the peer address is a local interface with local low latency enabled, and the
         * local and remote ports.
         */
        RecordFilter createFilter(boolean isRegister, boolean isLocal, int localAddr, int remoteAddress);
        void onResult(int subjectHandle, int supplyHandle);
        void reset();
    }

    // --------------------------------------------------------------------------------------------
    // Inner classes
    // -------------

    static class TimestampHolder
    {
        /**
         * Gives each thread its own TimestampHolder, so acquire always returns the same instance
         * on a given thread. A holder is good for one logical event only, because the next acquire
         * on that thread resets its start time.
         */
        private static          ThreadLocal pool = new ThreadLocal()
        {
            @Override
            protected synchronized Object initialValue()
            {
                return new TimestampHolder();
            }
        };

        /**
         * Resetting startTime to zero makes the next getStartTime sample the clock again. All
         * supplies of one event then share a time, and the following event gets a fresh one.
         */
        public static TimestampHolder acquire()
        {
            TimestampHolder res = (TimestampHolder) pool.get();
            res.startTime = 0;
            return res;
        }
        private long startTime = 0;
        private TimestampHolder()
        {
        }
        long getStartTime()
        {
            // The first call fixes the time and later calls return it unchanged. supplyChain
            // acquires one holder and passes it to every record it prefetches, so all of them
            // report the same start time.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
            return startTime;
        }
    }

    /**
     * Mutable value kept in recordTimes so that a writer can update an entry in place. It is
     * volatile because getRecordTime reads value after the map's lock has been released.
     */
    static class VolatileLong {
        volatile long value;
        VolatileLong(long initial)
        {
            value = initial;
        }
    }

    // --------------------------------------------------------------------------------------------
    // Fields
    // ------

    // Managers
    // --------

    private final Mkv mkv;
    /**
     * the SubscribeManager
     */
    private final MkvSubscribeManager subscribeManager;
    private final MkvPublishManager publishManager; // the PublishManager
    private final MkvPlatform platform;

    // Log
    // ---

    private final MkvLog log;
    /**
     * the quality of service
     */
    private final MkvConnectionQoS connectionQoS;

    // Connection
    // ----------

    /**
     * the connection
     */
    private final PshConnection connectionInfo;

    /**
     * Decodes incoming frames and calls the ObjectBuilder callbacks. It is null on connections
     * built without a channel.
     */
    private final MessageDecoder codec;
    /**
     * Encoder for all outgoing messages. It is assigned in ConnectionTask.run only after transport
     * negotiation succeeds, so every send method depends on that step having completed.
     */
    protected MessageEncoder    connection;
    /**
     * Statistics time slice, taken from the "statime" property at construction and read again
     * after each getSummary. A changed property therefore shows in the next summary.
     */
    private int statTime;
    private int protocolVersion;
    private String              cipherSuite = "none";
    /**
     * the local component name
     */
    private final String localComponent;

    /**
     * Throttle value handed to routeRecord on every delayed-flow supply. Login reads it from the
     * component property and falls back to the component type property when the first lookup
     * yields zero.
     */
    private volatile int throttleTick = 0;

    /**
     * Chain idle limit in whole seconds. checkChainTimeouts compares the elapsed milliseconds,
     * divided by 1000, against it.
     */
    private final int idleTimeout;

    /**
     * the remote component name
     */
    private String              remoteComponent;
    /**
     * Filled on successful registration with the services string and returned by getLocalHost.
     */
    private String extraInfo = "";
    /**
     * Filled on successful registration with the interned name of the registering component and
     * returned by getLocalAddress.
     */
    private String              kind = "";
    private String loginName;
    /**
     * indicates the connection was accepted from a remote peer
     */
    private boolean             inbound;
    /**
     * indicates if it was a registration
     */
    private boolean autoRegister;
    boolean active;
    private boolean             enabled = true;
    /**
     * Becomes true once any incoming publish, subscribe, transaction or function call carries a
     * nonzero object id. From then on, record supplies carry the record's local id, and chain
     * messages and function results send the local id instead of the name.
     */
    private boolean hasLookupIds = false;
    /**
     * Set by the first recordset subscription received. Afterwards sendRecord also sends a Not
     * Available supply to this peer whenever a record is unpublished.
     */
    private boolean notifyUnavailable = false;

    /**
     * the connection direction
     */
    MkvConnectionDir      direction;

    /**
     * Stays true until downloadAll has been started for this connection. notifyComponents skips
     * every connection that still holds true.
     */
    boolean             dataReady = true;

    private final Thread readerThread;


    // --------------------------------------------------------------------------------------------
    // Fields: record subscriptions
    // -----------------------------

    private HashMap recordMap = new HashMap();

    /**
     * Caches E2E delay samplers by originator for getSampler.
     */
    private HashMap chainCache = new HashMap();
    /**
     * Delayed-flow control flag from the connection QoS. When it is false, supplies go out
     * directly and sendUnsuspended returns 0 at once.
     */
    private final boolean dtFlowControl;

    /**
     * Holds record updates kept back by delayed-flow control. routeRecord enqueues into it, and
     * sendUnsuspended drains the entries whose delivery time has come.
     */
    private final ThrottledQueue pool = new ThrottledQueue();

    /**
     * All-ones mask, filled by the static block below.
     */
    private static final int[] emptyMask = new int[32];

    /**
     * Objects learned from the peer, indexed by remote id. storeObject grows the array on demand.
     */
    private MkvObject[]         objectsById;
    /**
     * Objects that arrived without a remote id, keyed by name.
     */
    private ChainedHashMap objectsByName = new ChainedHashMap();

    /**
     * Last time per record. Weak keys let an entry disappear once its record is no longer strongly
     * referenced.
     */
    private WeakHashMap recordTimes = new WeakHashMap();

    /**
     * Listener handle used when this connection subscribes upstream on behalf of its peer in
     * routing mode. onConnectionBroken unsubscribes everything held under it.
     */
    final NoOpRecordListener             buffer             =
        new NoOpRecordListener();

    /**
     * Same role as buffer, for chain subscriptions forwarded upstream.
     */
    final NoOpChainListener             chainSubscriptions =
        new NoOpChainListener();

    private SuspensionFlusher sender;
    private Thread flusherThread;
    /**
     * indicates if the remote component is a local component
     */
    private boolean             isLocalRoute = false;
    /**
     * Set when bit 1 is present in the login result mask or in the elaboration flags of an inbound
     * login.
     */
    private boolean             exclusive = false;
    /**
     * Tracks whether ultra-low-latency delivery is on. initHandler copies it into the statistics,
     * and onPermanentFailure turns it off once.
     */
    private boolean outbound = false;

    /**
     * indicates the connection is congested
     */
    private boolean congested = false;

    /**
     * Channel kept so that initHandler can read the peer address and both ports after login.
     */
    private SocketChannel socket;

    static final byte FLAG_BIT0 = 1;
    static final byte FLAG_BIT1 = 2;
    static final byte FLAG_BIT2 = 4;

    /**
     * Protocol option bits taken from login. Every record supply tests BIT_TWO here and passes the
     * result to the encoder.
     */
    private int flags;

    /**
     * Subscribers by record name, each keyed by subscriber
     */
    TreeMap<String, HashMap<String, SubscriptionEntry>> subscriptionsByRecord = new TreeMap<String, HashMap<String, SubscriptionEntry>>();

    /**
     * (record, subscriber) pairs by originator
     */
    HashMap<String, HashSet<Pair<String, String>>> originRecords = new HashMap<String, HashSet<Pair<String, String>>>();

    /**
     * Reusable buffer for lookups by name. Each findObject and removeObject call overwrites its
     * content.
     */
    private final AsciiBuffer nameBuffer = new AsciiBuffer(128);

    /**
     * Per-connection statistics. onLogin replaces them once the peer name and direction are known,
     * and they must exist before initHandler runs.
     */
    ConnectionStats dispatcher = null;

    private LinkedList pendingItems = new LinkedList();

   /**
    * FIFO of the encoder's pending byte count taken whenever a round-trip probe is sent.
    * onRoundTripDelay removes the oldest entry when a reply comes back.
    */
   private LinkedList pendingRequests = new LinkedList();

    /**
     * Time at which each chain went active
     */
    private HashMap<MkvChain, Long> chainTimes = new HashMap<MkvChain, Long>();

    /**
     * Time of the last chain timeout scan, used to limit scans to one every 500 ms.
     */
    long lastTimeoutCheck = 0L;
   
   /**
    * Queue whose pending supplies are dispatched on every transport data event and again at the
    * start of onSupply.
    */
   NotificationQueue pendingQueue = new NotificationQueue();

    // --------------------------------------------------------------------------------------------
    // Statics
    // -------

    static
    {
        // Sets all 32 words to -1, which gives 1024 set bits. sendSubscribe sends this as the
        // field mask of every chain subscription.
        for (int j = 0; j < emptyMask.length; j++) {
            emptyMask[j] = -1;  // all bits set
        }
    }

    /**
     * Sets the throttle tick
     *
     * @param throttleTick
     */
    final void setThrottle(int throttleTick)
    {
        // Volatile write, picked up by the next supplyRecordImpl call that goes through
        // routeRecord.
        this.throttleTick = throttleTick;
    }

	/**
	 * Records the subscriber's interest in the record under its originator. removeOriginators can
	 * then find every record that originator touched.
	 */
	synchronized void addOriginSubscriber(String orig, String recordName, String subscriber) {
		HashSet<Pair<String, String>> set = originRecords.get(orig);
		if (set == null) {
			set = new HashSet<Pair<String,String>> ();
			originRecords.put(orig, set);
		}
		// The HashSet keeps a repeated pair only once. Removal builds a fresh Pair and so matches
		// stored entries through Pair's equals and hashCode.
		set.add(new Pair(recordName, subscriber));
	}
	
	synchronized void removeOriginSubscriber(String orig, String recordName, String subscriber) {
		HashSet<Pair<String, String>> set = originRecords.get(orig);
		if (set != null)
			set.remove(new Pair(recordName, subscriber));
	}
    /**
     * Method removeOriginators.
     * @param origs the originators whose subscriptions are dropped
     */
    synchronized void removeOriginators(ArrayList<String> origs)
    {
    	// For each originator, drops the whole subscriber map of every record it touched, which
    	// removes all subscribers of that record and not only those added through it; then it
    	// forgets the originator. Example: pairs (R1,S1) and (R1,S2) both remove the single entry
    	// R1.
    	for (int i = 0; i < origs.size(); i ++) {
    		String orig = (String) origs.get(i);
    		HashSet<Pair<String, String>> recordsInfo = originRecords.get(orig);
    		if (recordsInfo != null) {
    			for (Pair<String, String> record : recordsInfo) {
    				subscriptionsByRecord.remove(record.first);
    			}
    		}
    		originRecords.remove(orig);
    	}
    }

    synchronized void removeRecordForOrigin(String orig, String recordName) {

    	// The record's subscriber map is removed first. Its subscriber names are then used to drop
    	// this originator's matching (record, subscriber) pairs.
    	HashMap<String, SubscriptionEntry> subs = subscriptionsByRecord.get(recordName);
    	subscriptionsByRecord.remove(recordName);
    	HashSet<Pair<String, String>> infos = originRecords.get(orig);

		if (infos != null) {
	    	for (String subscriber : subs.keySet()) {
				infos.remove(new Pair(recordName, subscriber));
	    	}
		}
    }

    final synchronized Set<String> getKeysForRecordset(String fullRecordOrRecordsetName)
    {
    	HashSet<String> allKeys = new HashSet<String>();
    	// The recordset prefix of the given name becomes the search pattern. Because the map is
    	// sorted, tailMap starts at the first key not below it.
    	String pattern = MkvRecordset.getRecorsetPrefix(fullRecordOrRecordsetName).toString();
    	SortedMap<String, HashMap<String, SubscriptionEntry>> map = subscriptionsByRecord.tailMap(pattern);

    	// Keeps only keys that start with the pattern. Example: pattern "RS." with keys "RS.a",
    	// "RS.b" and "RT.x" yields the first two.
    	for (String key: map.keySet()) {
    		if (key.startsWith(pattern)) {
    			allKeys.add(key);
    		}
    	}

    	return allKeys;
    }

    final synchronized Set<String> getSubscriberKeys(String fullRecordOrRecordsetName, String recordName)
    {
        // Looks up by recordName only. A missing record gives null; otherwise the result is the
        // map's live key set, not a copy.
        HashMap<String, SubscriptionEntry> map = getSubscribers(recordName);

        if (map == null) return null;

        return map.keySet();
    }

    final synchronized HashMap<String, SubscriptionEntry> findSubscribers(String recordName, boolean create)
    {
    	// With create false, an absent record returns null. With create true, an empty map is
    	// stored and returned.
    	HashMap<String, SubscriptionEntry> result = subscriptionsByRecord.get(recordName);

    	if (result == null && create) {
        	result = new HashMap();

        	subscriptionsByRecord.put(recordName, result);
    	}

    	return result;
    }

    final synchronized HashMap<String, SubscriptionEntry> getSubscribers(String recordName)
    {
    	return findSubscribers(recordName, false);
    }

    final synchronized HashMap<String, SubscriptionEntry> getOrCreateSubscribers(String recordName)
    {
    	return findSubscribers(recordName, true);
    }

    /**
     * Method addSubscription.
     * @param orig the subscription originator
     * @param recordName
     * @param subscriber
     * @param mask the message mask
     * @return true if it's a new subscription
     */
    final synchronized boolean addSubscription(String orig, String recordName, String subscriber, int[] mask)
    {
    	// Uses this connection as the handle stored in a new SubscriptionEntry.
    	return addSubscription(orig, recordName, subscriber, mask, this);
    }

    final synchronized boolean addSubscription(String orig, String recordName, String subscriber, int[] mask, Object hndl) {
        boolean res;

        // Pooled scratch array of the mask's length, returned to the pool in the finally block
        // even when an exception occurs.
        int[] tmp = IntArrayPool.getCopy(mask.length);

        try {

        	HashMap<String, SubscriptionEntry> map = getOrCreateSubscribers(recordName);
        	SubscriptionEntry sub = (SubscriptionEntry) map.get(subscriber);

            // For an existing subscriber, tmp collects the old bits ORed with the new ones. That
            // value is not stored, because the later OR updates the entry's own mask directly.
            if (sub != null) {
                BitMaskUtil.orAssign(sub.getMask(), /* with */ tmp);
            }

            BitMaskUtil.orAssign(mask, /* with */ tmp);

            // For a new subscriber, ORing in mask and then ANDing with mask leaves tmp equal to
            // mask whatever the pooled array held. The entry keeps a clone because tmp goes back
            // to the pool. Example: a new request 0b0100 stores 0b0100 and returns true; an
            // existing 0b0011 with request 0b0100 becomes 0b0111 and returns false.
            if (sub == null) {
                BitMaskUtil.andAssign(mask, /* with */ tmp);
                sub = new SubscriptionEntry(hndl, (int[])tmp.clone());

                // Re-entrant, since the method already holds this lock.
                synchronized (this)
                {

                    map.put(subscriber, sub);

                    res = true;
                }
            } else {
                BitMaskUtil.orAssign (mask, sub.getMask ());
                res = false;
            }
        } finally {
            IntArrayPool.release(tmp);
        }
        // The originator link is recorded on every call, whether or not the subscription is new.
        addOriginSubscriber(orig, recordName, subscriber);

        return res;
    }

    final synchronized SubscriptionEntry getSubscription(String recordName, String subscriber)
    {
    	// Uses getOrCreateSubscribers, so asking about an unknown record leaves an empty map for
    	// it in subscriptionsByRecord.
    	HashMap<String, SubscriptionEntry> map = getOrCreateSubscribers(recordName);
        return (SubscriptionEntry) map.get(subscriber);
    }

    final synchronized void updateSubscriptionMask(String recordName, String subscriber, int[] mask)
    {
        // A null or empty mask, or an unknown subscriber, leaves everything unchanged.
        if (mask == null || BitMaskUtil.isEmpty(mask)) return;

        SubscriptionEntry sub = getSubscription(recordName, subscriber);

        if (sub == null) return;

        // Combines the given mask and the subscriber's stored mask through BitMaskUtil.andAssign.
        BitMaskUtil.andAssign(sub.getMask(), mask);
    }

    /**
     * Method removeSubscription.
     * @return true if the subscription is gone
     */
    final synchronized boolean removeSubscription(String orig, String recordName, String subscriber, int[] mask)
    {
    	// Same handle rule as the five-argument addSubscription.
    	return removeSubscription(orig, recordName, subscriber, mask, this);
    }

    final synchronized boolean removeSubscription(String orig, String recordName, String subscriber, int[] mask, Object hndl) {
        boolean res = false;

        HashMap<String, SubscriptionEntry> map = getOrCreateSubscribers(recordName);
        SubscriptionEntry sub = (SubscriptionEntry) map.get(subscriber);

        if (sub != null) {
            // A mask clears only its bits from the stored mask; null clears all of them. Example:
            // stored 0b0111 minus 0b0011 leaves 0b0100 and returns false. Removing 0b0100
            // afterwards empties it, deletes the entry and returns true.
            if (mask != null) {
                BitMaskUtil.andNotAssign(mask, sub.getMask());
            } else {
                BitMaskUtil.clearAllFrom(sub.getMask(), /* start */ 0);
            }

            if (BitMaskUtil.isEmpty(sub.getMask())) {
                res = true;

                synchronized (this) {
                    map.remove(subscriber);

                    // The record entry is removed when its last subscriber leaves, so
                    // getKeysForRecordset no longer lists it.
                    if (map.size() == 0) {
                    	subscriptionsByRecord.remove(recordName);
                    }
                }
            }
        }

        // The originator pair is dropped only when the subscription is fully gone, while
        // addSubscription adds it on every call.
        if (res) {
        	removeOriginSubscriber(orig, recordName, subscriber);
        }

        return res;
    }

    /**
     * Method removeRecordsetForOriginator.
     * @param originator
     * @param recordsetName
     */
    final void removeRecordsetForOriginator(String originator, String recordsetName)
    {
    	// Works on a clone of the connection array, so connections added or removed meanwhile do
    	// not affect this pass.
    	MkvConnection[] conns = (MkvConnection []) mkv.getPlatform().getClientManager().getAllConnections().clone();

    	for (MkvConnection conn: conns) {
    		// Keys are collected through the synchronized getKeysForRecordset and then removed
    		// record by record while holding that connection's monitor.
    		Set<String> keys = conn.getKeysForRecordset(recordsetName);

    		synchronized (conn) {
    			for (String key: keys) {
    				conn.removeRecordForOrigin(originator, key);
    			}
    		}
    	}
    }

    private final void storeObject(MkvObject obj)
    {
        // Remote id 0 means the peer sent no lookup id, so the object is kept by name instead.
        int objId = obj.getRemoteId();

        if (objId == 0) {
            objectsByName.put(obj.getName(), obj);

            return;
        }

        if (objectsById == null) {
            // The first allocation is at least 1000 slots, or twice the id; later growth is twice
            // the id. Example: a first id of 1500 allocates 3000 slots, and a later id of 3000
            // grows the array to 6000 and copies the old entries.
            objectsById = new MkvObject[Math.max(1000, objId * 2)];
        } else
        if (objId >= objectsById.length) {
            MkvObject[] grown = new MkvObject[objId * 2];

            System.arraycopy(objectsById, 0, grown, 0, objectsById.length);
            objectsById = grown;
        }

        objectsById[objId] = obj;
    }

    private final void purgeInvalidObjects()
    {
        // Scans both stores and drops every object whose isValid is false. onReset calls it after
        // cleaning up an originator.
        if (objectsById != null) {
            for (int i = objectsById.length - 1; i >= 0; i--) {
                if(objectsById[i] != null && !objectsById[i].isValid()) {
                    objectsById[i] = null;
                }
            }
        }
        if (objectsByName != null && !objectsByName.isEmpty()) {
            Iterator it = objectsByName.entryIterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                MkvObject obj = (MkvObject) entry.getValue();
                if (!obj.isValid())
                    it.remove();
            }
        }
    }

    private final void removeObject(MkvObject obj)
    {
        // A positive id clears its slot only when it lies inside the array; negative ids are
        // ignored.
        int remoteId = obj.getRemoteId();

        if (remoteId == 0) {
            // Objects without a remote id are kept by name
            nameBuffer.setChars(obj.getName());
            objectsByName.remove(nameBuffer);
            return;
        } else
        if (remoteId > 0) {
            if( objectsById != null) {
                if( remoteId < objectsById.length ) {
                    objectsById[remoteId] = null;
                }
            }
        }
    }

    final void setRecordTime(MkvRecord rec, long time)
    {
        // Updates the existing holder in place when one exists, so anyone already holding that
        // entry sees the new value.
        synchronized (recordTimes)
        {
            VolatileLong timeEntry = (VolatileLong) recordTimes.get (rec);
            if (timeEntry != null) {
                timeEntry.value = time;
            } else {
                recordTimes.put (rec, new VolatileLong(time));
            }
        }
    }

    final VolatileLong getRecordTimeEntry(MkvRecord rec)
    {
        synchronized (recordTimes)
        {
            // A missing record gets a zero entry that is stored, so later setRecordTime calls
            // update this same holder.
            VolatileLong time = (VolatileLong) recordTimes.get (rec);
            if (time == null) {
                time = new VolatileLong (0L);
                recordTimes.put (rec, time);
            }
            return time;
        }
    }

    final long getRecordTime(MkvRecord rec)
    {
        return getRecordTimeEntry(rec).value;
    }

    private final MkvObject findObject(CharSequence name, int remoteId)
    {
    	// Only remote id 0 needs the name, and nameBuffer carries it into findObjectByName.
    	if( remoteId == 0 ) {
    		nameBuffer.setChars(name);
    	}
        return findObjectByName(nameBuffer, remoteId);
    }

    private final MkvObject findObjectByName(AsciiBuffer name, int remoteId)
    {
        // Id 0 looks up by name first, then asks the publish manager. Positive ids index
        // objectsById and give null when the array is absent or too short. Negative ids give null.
        if (remoteId == 0) {
            MkvObject res = (MkvObject) objectsByName.get(name);
            if (res == null) {
                return publishManager.findMkvObject(name, false, false);
            }
            return res;
        } else
        if ( remoteId > 0 ) {
            if( objectsById == null) {
                return null;
            }
            if( remoteId >= objectsById.length ) {
                return null;
            }
            return objectsById[remoteId];
        } else {
            return null;
        }
    }

    /**
     * Clears the chain's idle state and stamps the moment it became active. checkChainTimeouts
     * expires it once it stays active longer than idleTimeout.
     */
    private void markChainActive(MkvChain c)
    {
        // Wakeup chain:
        c.setIdle(false);
        // Remember when chain goes active:
        synchronized (chainTimes) {
            chainTimes.put(c, System.currentTimeMillis());
        }
    }

    /**
     * Forgets the chain's active time, so no timeout fires for it.
     */
    private void unmarkChain(MkvChain c)
    {
        // Clear chain activity entry:
        synchronized (chainTimes) {
            chainTimes.remove(c);
        }
    }

    /**
     * Called from a transport data listener registered in the common constructor, so it runs on
     * each data event.
     */
    private void checkChainTimeouts()
    {
        // Check chain timeouts
        long now = System.currentTimeMillis();
        // Runs at most one scan per 500 ms, however often data arrives.
        if (now - lastTimeoutCheck > 500)
        {
            lastTimeoutCheck = now;
            HashSet<MkvChain> timedOutChains = new HashSet();
            synchronized (chainTimes)
            {
                Iterator<Map.Entry<MkvChain, Long>> it = chainTimes.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<MkvChain, Long> entry = it.next();
                    // Compares integer seconds against idleTimeout. Example: with idleTimeout 5, a
                    // chain active for 6200 ms gives 6 and expires; one active for 5900 ms gives 5
                    // and stays.
                    if ((now - entry.getValue())/1000 > idleTimeout)
                    {
                        timedOutChains.add(entry.getKey());
                        it.remove();
                    }
                }
            }

            // Expiry runs after chainTimes' lock has been released. Each chain was removed from
            // the map during the scan, so it expires only once.
            for (MkvChain c : timedOutChains)
                expireChain(c, "timeout");
        }
    }

    private void expireChain(MkvChain c, String blurb)
    {
        // Marks the chain idle. Outside routing mode, local subscribers also receive an IDLE chain
        // action.
        c.setIdle(true);

        if( mkv.isLogEnabled(30) )
            log.add(30, "PSH::Chain IDLE " + c.getName() + " [" + blurb +"]");

        if (!mkv.isRouting())
            mkv.getSubscribeManager().dispatchChainSupply(c, null, -1, MkvChainAction.IDLE);
    }

    private void onChainEvent(MkvChain c)
    {
        // Removes the activity entry before expiring, so a later timeout scan does not expire the
        // same chain again.
        unmarkChain(c);
        expireChain(c, "event");

    }

    void flushPending() {
    	connectionInfo.getTransport().wakeup();
    }

    private HashMap<CharSequence, NoOpRecordListener>   pathCache              =
        new HashMap();

    NoOpRecordListener getPathTracker(CharSequence path)
    {
    	// Keys by the string form, so a mutable buffer such as componentBuf is never stored as a
    	// key. A null path maps to one shared tracker. Each distinct path gets its own
    	// NoOpRecordListener, which serves as the subscriber handle for prefetch subscriptions.
    	CharSequence key = (path == null) ? null : path.toString();
    	NoOpRecordListener res = (NoOpRecordListener) pathCache.get(key);

    	if( res == null ) {
    		pathCache.put(key, res = new NoOpRecordListener());
    	}

    	return res;
    }

    boolean broken = false;

    /**
     * Constructor with no transport: codec, connection info, log and QoS stay null. Methods that
     * need the transport, codec or log cannot be used on such an instance.
     */
    MkvConnection(Mkv mkv, MkvPublishManager publishManager,
            MkvPlatform platform, String thisComponent, String remoteComponent, MkvConnectionDir dir)
    {
        this.mkv = mkv;
        this.subscribeManager = null;
        this.publishManager =publishManager;
        this.platform = platform;
        this.log = null;
        this.connectionQoS = null;
        this.connectionInfo = null;
        this.codec = null;
        this.localComponent = thisComponent;
        this.remoteComponent = remoteComponent;
        this.idleTimeout = 0;
        this.readerThread = null;
        this.dtFlowControl = false;
        this.direction = dir;
    }

    private StringBuffer infoBuffer = new StringBuffer(1024);

    /**
     * One buffer per thread, so sendSysMessage can fill it without sharing it across threads.
     */
    public final ThreadLocal<MkvUnicodeBuffer> unicodeBuffer = new ThreadLocal()
    {
        protected synchronized MkvUnicodeBuffer create()
        {
            return new MkvUnicodeBuffer(MkvConnection.this.mkv);
        }

        @Override
        protected Object initialValue()
        {
            return create();
        }
    };

    public final ThreadLocal<MkvUnicodeBuffer> auxUnicodeBuffer = new ThreadLocal()
    {
        protected synchronized MkvUnicodeBuffer create()
        {
            return new MkvUnicodeBuffer(MkvConnection.this.mkv);
        }

        @Override
        protected Object initialValue()
        {
            return create();
        }
    };

    boolean flushRequested = false;
    boolean suspended = false;

    /**
     * Filter built by initHandler and passed to record supplies. It stays null until login or
     * registration completes.
     */
    private RecordFilter filter;

    /**
     * The common constructor.
     */
    MkvConnection(Mkv mkv, SocketChannel channel, byte theFirst[], MkvConnectionQoS qos, ConnectionBase connInfo, boolean isRegistration, boolean registration)
    throws IOException
    {
		// Shared setup for inbound and owner connections. Managers come from mkv, flow control and
		// protocol version from the QoS, and the component name and idle timeout from the
		// properties.
		this.mkv  = mkv;
		this.socket = channel;
        this.subscribeManager = mkv.getSubscribeManager();
        this.publishManager   = mkv.getPublishManager();
        this.platform         = mkv.getPlatform();
        this.connectionQoS    = qos;
        this.dtFlowControl    = qos.isDtflowcontrol();
        this.statTime         = mkv.getProperties().getIntProperty("statime");

        // Only the owner side knows the peer name in advance. Inbound connections learn it at
        // login.
        if (connInfo != null) {
            this.remoteComponent = platform.intern(connInfo.component);
        }
        setProtocolVersion(qos.getRegisterClientProtocolVersion());
        this.localComponent = mkv.getProperties().componentName;
        this.idleTimeout = mkv.getProperties().chainIdleTimeout;
        this.log              = qos.getLog();
        if (channel != null) {
            ConnectionReader reader;
            // Wraps the channel and the first bytes already read in a transport that feeds the
            // reader runnable.
            this.connectionInfo = new PshConnection (channel, theFirst,
                    mkv.proactor, qos, reader = new ConnectionReader(), 
                    mkv.getAddressFormatter(), mkv.getPlatform(),  mkv.getProperties());

            // Every data event triggers a rate-limited chain timeout scan and the dispatch of
            // pending supplies, through the two listeners added here.
            connectionInfo.getTransport().addListener(new SocketInputStream.Listener() {
				@Override
				public void onData() {
					checkChainTimeouts();
				}

            });
            connectionInfo.getTransport().addListener(new SocketInputStream.Listener() {
				@Override
				public void onData() {
					pendingQueue.dispatchPendingSupplies();
				}

            });
            // Decoded messages go to a new ObjectBuilder, whose constructor allocates its reusable
            // buffers.
            this.codec = new MessageDecoder(new ObjectBuilder());

            // The thread is created and named here but started by the inbound or owner
            // constructor, once the remaining fields are set.
            this.readerThread = mkv.getMkvThread(MkvQoS.ThreadCategory.CONNECTIVITY, reader);
            readerThread.setName("MkvConnection(" + getDisplayName() + ")");
			// The flusher thread is started in ConnectionTask.run only after the handshake has
			// been flushed.
			this.sender   = new SuspensionFlusher();
			this.flusherThread = mkv.getMkvThread(MkvQoS.ThreadCategory.CONNECTIVITY, sender);
			flusherThread.setName("SuspensionFlusher(" + getDisplayName() + ")");
            
		} else {
		    this.connectionInfo = null;
		    this.codec = null;
            // Without a channel there is no transport, and the reader thread runs nothing.
            this.readerThread = mkv.getMkvThread(MkvQoS.ThreadCategory.CONNECTIVITY, new Runnable() { public void run() { }});
		}

    }

    private void initHandler(Mkv mkv, SocketChannel channel, boolean isRegistration) {
        // Chooses the channel flavour from the JVM version. Example: version 1.8 has major 1 and
        // middle 8 and takes the LowLatencyChannel branch.
        boolean ffi = mkv.getJvmVersion().getMajor()>=1 && mkv.getJvmVersion().getMiddle()>=8;
        if (ffi)  {
            LowLatencyChannel llch = new LowLatencyChannel (mkv, log, this);
            // The filter's local flag requires both a local peer address and the local low latency
            // property.
            filter = llch.createFilter(isRegistration, isLocalInterface(channel.socket().getInetAddress()) && mkv.getProperties().isLocalLowLatency(),
                channel.socket().getLocalPort(), channel.socket().getPort());
        } else {
            NoLowLatencyChannel llch = new NoLowLatencyChannel (mkv, log, this);
            filter = llch.createFilter(isRegistration, isLocalInterface(channel.socket().getInetAddress()) && mkv.getProperties().isLocalLowLatency(),
                channel.socket().getLocalPort(), channel.socket().getPort());
        }
        // Requires dispatcher to exist. onLogin creates it just before calling here, and the owner
        // constructor creates it earlier.
        dispatcher.setUltraLowLatency(outbound);
    }

    /**
     * Inbound connection constructor.
     * @param mkv
     * @param channel
     * @param theFirst the first bytes already read
     * @param qos
     * @throws IOException 
     */
    MkvConnection(Mkv mkv, SocketChannel channel, byte theFirst[], MkvConnectionQoS qos) throws IOException
    {
		// Inbound connection: the peer name, direction and real statistics come later from
		// onLogin.
		this(mkv, channel, theFirst, qos, null, false, false);

        inbound           = true;
        autoRegister      = false;
		active            = false;
        direction         = null;
        // Placeholder statistics with "Unknown" names, replaced in onLogin.
        this.dispatcher = new ConnectionStats(mkv, "Unknown", false, false, direction, "Unknown", "Unknown", false, statTime);

        if ((this.log != null) && mkv.isLevelEnabled(100)) {
            this.log.add(100, "PSH::=========== STARTING on " + connectionInfo.getName() + " [Owner false] ===========");
        }


        // The reader starts only after all fields above are set.
        readerThread.start();
    }

    /**
     * Owner-side constructor, built from the connection info.
     */
    MkvConnection(Mkv mkv, 
            SocketChannel channel,  
            ConnectionBase connInfo, 
            MkvConnectionQoS qos) throws IOException
    {
		// Passes connInfo.isConnected() as the registration flag; the same value becomes
		// autoRegister below.
		this(mkv, channel, null, qos, connInfo, connInfo.isConnected(), false);

        this.loginName      = mkv.getProperties().userName;
        this.isLocalRoute    = publishManager.isComponent(remoteComponent);
        this.inbound         = false;
        // A registration link starts inactive, while a plain connection starts active.
        this.autoRegister    = connInfo.isConnected();
        this.active          = !autoRegister;
        this.direction       = connInfo.connType;
        dispatcher = new ConnectionStats(mkv, remoteComponent, !autoRegister, connInfo.isLocal(), direction, "ON", "Local", isLocalRoute, statTime);

        if ((log != null) && mkv.isLevelEnabled(100)) {
            log.add(100, "PSH::=========== STARTING on " + getDisplayName() + " [Owner true] ===========");
        }
        readerThread.start();

	}

    public final int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int registerClientProtocolVersion) {
        this.protocolVersion = registerClientProtocolVersion;
    }

    final boolean isLocalRoute() {
        return isLocalRoute;
    }

    final boolean isExclusive() {
        return exclusive;
    }

    public String getDisplayName()
    {
        // Example: component "C" over a transport named N gives "C@N". Before the peer is known,
        // only N is returned.
        return (remoteComponent != null) ? remoteComponent + "@" + connectionInfo.getName() : connectionInfo.getName();
    }

    public String getRemoteComponent()
    {
        // Returns an empty string instead of null before the peer is known, so callers can compare
        // it or use it as a key.
        return (remoteComponent == null) ? "" : remoteComponent;
    }

    public boolean isRegistration()
    {
        return autoRegister;
    }

    void onConnectionBroken(Throwable cause) {
    	// The broken flag makes cleanup run only once, even when the reader, flusher and send
    	// paths all report failures.
    	synchronized (this) {
	    	if (broken)
	    		return;
	    	broken = true;
    	}
    	// Runs the deadlock check before the link is shut down.
    	DeadlockMonitor.check();

    	// The transport is closed before any bookkeeping, so the read loop ends and the sender is
    	// stopped during cleanup.
    	shutdown();

     	// During engine shutdown, no cleanup follows.
     	if (mkv.isRunning() == false) {
    		return;
    	}
        ConnectionManager connm = platform.getClientManager();
        // Stops when the client manager maps the peer name to a different connection, so the
        // objects and subscriptions of that other connection are not removed.
        if (connm.findConnectionByName(remoteComponent) != this) {
        	return;
        }

        if (log!=null && mkv.isLevelEnabled(100)) {
            log.add (100, "PSH::Connection broken Comp[" + getDisplayName() + "]", cause);
        }

		// Routing mode: the originators reached through this connection are forwarded, then each
		// is cleaned up unless the publish filter accepts it. A failed cleanup is logged and the
		// loop continues.
		if (mkv.isRouting()) {
        	//
        	// We are in case of connection broken in routing
        	//
            ArrayList  origs = publishManager.getObjectsOfConn(this);
            AsciiBuffer origsb = new AsciiBuffer ();
            platform.getClientManager().forwardOrigins(origs);
            for (int i=0; i < origs.size(); i++) {
            	String orig = (String)origs.get(i);
        		origsb.setChars(orig);
        		if (!publishManager.getFilter().accept(origsb)) {
	            	try {
	            		publishManager.cleanupOriginator(remoteComponent, orig);
	            	}catch(Exception exc) {
			            if (log!=null && mkv.isLevelEnabled(100)) {
		            		log.add(100, "PSH::Remove connection failing in originator reset, remove_component:" + remoteComponent + " originator:" + orig);
		            	}
	            	}
        		}
            }
            //
            // Send delete to all components
            //
            notifyComponents(remoteComponent);
			// Drops every upstream subscription held under this connection's two listener handles.
			subscribeManager.unsubscribeAll(chainSubscriptions);
			subscribeManager.unsubscribeAll(buffer);
        } else {
        	//
        	// In case of bridge we have to remove objects which are local
        	//
	        if (mkv.isBridging()) {
	        	// Bridging: each originator reached through this connection is removed from event
	        	// dispatch and cleaned up.
	        	AsciiBuffer origsb = new AsciiBuffer();
                ArrayList origs = publishManager.getObjectsOfConn(this);
                for (int i=0; i < origs.size(); i ++) {
                	String orig = (String)origs.get(i);
                	origsb.setChars(orig);
	                mkv.getEventDispatcher().removeOriginator(orig);
    	            publishManager.cleanupOriginator(remoteComponent, orig);
            	}
    	    }

	        try {
    	        // Collects this connection's objects, tells listeners each one was removed, and
    	        // unpublishes it locally without sending. A failure on one object is logged and
    	        // the rest continue.
    	        ArrayList origs = publishManager.getObjectsOfConn(this);
        	    platform.getClientManager().forwardOrigins(origs);
        	    ArrayList todelete = publishManager.collectConnObjects(this);
            	int len = todelete.size();
            	for(int i=0;i<len;i++) {
            		try {
                        MkvObject obj = (MkvObject)todelete.get(i);
    		            	if ((log!=null) && mkv.isLevelEnabled(30))
	    		                log.add(30, "PSH::Publish   IN  [DEL] <-- "
			    		            + remoteComponent + " " + obj.getName ());
		                mkv.getEventDispatcher().dispatchObjectRemoved(obj, false, true);
		                // Call internal (without send)
		                try {
                            publishManager.unpublishObject(obj, false);
		                } catch (MkvException ExMKV) {
		                }
	                } catch (Exception exc) {
    		            	log.add(100, "PSH::Remove connection failing in originator reset, remove_component:" + remoteComponent);
        	        }
            	}
	        	todelete.clear();
	        	todelete = null;
            } catch (Exception exc) {
        			log.add(100, "PSH::Remove connection failing in originator reset, remove_component:" + remoteComponent);
        	}
        }

        // Final steps for every mode: report the component as down, unregister the connection, and
        // drop its subscriptions.
        mkv.getEventDispatcher().dispatchComponentStatus(getRemoteComponent(), false);
        connm.removeConnection(this);
        subscribeManager.removeConnectionSubscriptions(this);

        // A registration link puts the platform back to TRYING and fires UNREGISTER unless
        // shutdown was requested. A login link reports a logout instead.
        if (autoRegister) {
            if( (log!=null) && mkv.isLevelEnabled(100))
                log.add (100, "PSH::Register down for '" + remoteComponent + "'");

            platform.setRegistrationStatus(MkvRegistrationStatus.TRYING);

            if (mkv.isShutdownRequested() == false) {
                mkv.getEventDispatcher().dispatchPlatformEvent(MkvPlatformEvent.UNREGISTER);
            }
        } else {
            if( (log!=null) && mkv.isLevelEnabled(100))
                log.add (100, "PSH::Logout for '" + loginName + "' (" + remoteComponent +")");

            mkv.getEventDispatcher().dispatchLoginStatus(getRemoteComponent(), false);

        }
    }
	
    /**
     * Delay probes by originator, created lazily by recordLatency and listed by getProbes.
     */
    private HashMap probes = new HashMap();
    
    static final byte BIT_TWO = 0x00000002;  
    static final byte BIT_FOUR = 0x00000004;

	/**
	 * Union of subscribed field bits per pattern.
	 */
	private HashMap patternMasks = new HashMap();
    
    /**
     * Secondary unicode buffer per-thread
     */
    public final ThreadLocal<MkvUnicodeBuffer> secondaryUnicodeBuffer = new ThreadLocal<MkvUnicodeBuffer>() {
        protected synchronized MkvUnicodeBuffer createBuffer() {
            return new MkvUnicodeBuffer(mkv);
        }
        @Override
        protected MkvUnicodeBuffer initialValue() {
            return createBuffer();
        }
    };
	

	/**
	 * Sends the delayed record updates whose delivery time has come.
	 * 
	 * @return 0 if flow control is off or nothing is left to deliver, 1 if the
	 * 		encoder reports it is writable, otherwise the milliseconds left until
	 * 		the next delayed delivery.
	 * @throws IOException
	 */
	final int sendUnsuspended() throws IOException {
		// Throwing when disabled lets a caller that loops on this method, such as Flusher.run, see
		// an IOException and stop.
		if (!enabled) {
			throw new EOFException();
		}
		if (!dtFlowControl) {
			return 0;
		}
		// While the encoder reports writable, the method sends nothing and returns 1, so a looping
		// caller waits about 1 ms and retries.
		if (connection.isWritable()) {
			return 1;
		}
		int numsent = 0;	
		long now = System.currentTimeMillis();
		try {
			// Takes from the throttled pool the entries whose delivery time is at or before now.
			ArrayList unsuspended = pool.drain(this, now);
			for(int i = 0; i < unsuspended.size(); i++) {
				Map.Entry item = (Map.Entry) unsuspended.get(i);
				MkvRecord tosnap = (MkvRecord) item.getKey();
				SupplyDelayQueue.PendingEntry jtem = 
					(SupplyDelayQueue.PendingEntry) item.getValue();
				int[] snapmask = jtem.mask; 
				// A held update is sent only when its record is still valid and this connection
				// still subscribes to it. Otherwise it is dropped with a trace line.
				if (tosnap.isValid() && subscribeManager.hasRecordSubscription(this, tosnap)) {
					dispatcher.incMsgRecSnpSent();
					try {
						// The pending mask serves as both the merged and the changed mask. The
						// snapshot flag and the lookup id follow the same rules as a direct
						// supply.
						connection.sendRecord(tosnap, snapmask, 
								snapmask, (byte)(jtem.snapshot ? 1 : 0), (hasLookupIds ? tosnap.getLocalId() : 0), 
								remoteComponent, null, null, filter, (BIT_TWO == (flags & BIT_TWO)));
						numsent++;
					} catch (MkvException e) {
						if (mkv.isLogEnabled(100)) {
							log.add(100, "PSH::ERROR     [UNS] --> " + remoteComponent + " " + tosnap.getName(), e);
						}
					}
					if (mkv.isLogLevelOrTraced(10, tosnap)) {
						log.add(100, "PSH::Supply    [UNS] --> " + remoteComponent + " " + tosnap.getName() 
							+ " [local_id=" + tosnap.getLocalId() + "][" + tosnap.getLastTStamp() + "] [" + tosnap.getLastMUTStamp() + "]");
					}
					mkv.getCopyFromPool().addSentFields(com.selvolix.utils.BitMaskUtil.cardinality(snapmask), true);
					snapmask = null;
				} else {
					if (mkv.isLogLevelOrTraced(10, tosnap)) {
						log.add(100, "PSH::Supply    [UNS SKIPPED] --> " + remoteComponent + " " + tosnap.getName() 
								+ " [no longer subscribed]");
					}
				}
			}
			unsuspended.clear();
		} finally {
			// Flushes once after the batch when anything was sent, even if an exception ended the
			// loop early.
			if (numsent > 0) {
				flushConnection(false);	
			}
		}
		// Example: a next wake time 250 ms after now returns 250. A next wake time of 0 means
		// nothing is queued and returns 0.
		long nextDeliveryTime = pool.getNextWakeTime();
		return (nextDeliveryTime == 0 ? 0 : (int)(nextDeliveryTime - now));
	}
	
	
	
	
	/**
	 * Stops the thread responsible to send data via this connection.
	 */
	final void shutdown() {
		// Setting enabled to false also ends the read loop in ConnectionTask.run and makes
		// sendUnsuspended throw. The sender is stopped and then woken so that its wait returns.
		enabled = false;
		connectionInfo.close2();
		connection.flush();
		sender.stop();
		sender.wakeUp();
	}
	
	/**
	 * Calls the stop() method for this connection thread then wait for the
	 * thread to die.
	 */
	final void stopAndWait() {
		shutdown();
		try {
			// Joining from the reader thread itself would only wait out the timeout, so that case
			// skips the join. Otherwise the method waits at most 2000 ms.
			if (readerThread != Thread.currentThread()) {
				readerThread.join(2000L);
			}
		} catch (InterruptedException e) {
		}		
	}
	
	final void flushConnection(boolean tcpsynch) throws IOException {
		connection.flushSync(tcpsynch);
	}
	
	private final void recordLatency(MkvRecord rec, int tstamp, double tstampext, double now, boolean discardDelay) {
		// A zero timestamp carries no timing and is skipped. Otherwise the sample goes to the
		// originator's probe, which is created on first use.
		if (tstamp == 0) {
			return;
		}
		String originator = rec.getOrig();
		com.selvolix.registry.DelayMonitor probe = (com.selvolix.registry.DelayMonitor) probes.get(originator);
		if (probe == null) {
			probe = new com.selvolix.registry.DelayMonitor(originator, mkv);
			probes.put(originator, probe);
		}
		probe.recordSample(originator, tstamp, tstampext, now, discardDelay);
	}
	
	private final void recordLatency(FunctionCall freq) {
		String originator = freq.function.getOrig();
		com.selvolix.registry.DelayMonitor probe = (com.selvolix.registry.DelayMonitor) probes.get(originator);
		if (probe == null) {
			probe = new com.selvolix.registry.DelayMonitor(originator, mkv);
			probes.put(originator, probe);
		}
		// The round trip is now minus the call's mutsTime, and now also serves as the sample time.
		double now = Mkv.milliTime(); 
		probe.recordRoundTrip(originator, now - freq.mutsTime, now);
	}
 	
	final com.selvolix.registry.DelayMonitor[] getProbes() {
		// The array is sized before iteration. If the map changes during the walk, the array
		// returned can end with null slots.
		com.selvolix.registry.DelayMonitor[] res = new com.selvolix.registry.DelayMonitor[probes.size()];
		Iterator it = probes.values().iterator();
		int i = 0;
		try {
			while (it.hasNext()) {
				com.selvolix.registry.DelayMonitor probe = (com.selvolix.registry.DelayMonitor) it.next();
				res[i++] = probe;
			}
		} catch (ConcurrentModificationException e) {
			// changed concurrently: return the probes collected so far
		}
		return res;
	}
	
	final com.selvolix.registry.ConnectionStats collectStatistics() {
		
	    // Get information about decoding activities
	    dispatcher.getLastStats().add(codec.getHandler());
		// Adds the decoder and encoder counters into both the last and the total statistics, then
		// resets them, so each call covers the interval since the previous one. Byte counts come
		// from the transport.
		dispatcher.getLastStats().add(connection.getCounters());
		dispatcher.getTotalStats().add(codec.getHandler());
		dispatcher.getTotalStats().add(connection.getCounters());
		codec.getHandler().reset();
		connection.getCounters().reset();
		// Get information about connection statistics
		dispatcher.setBytesIn(connectionInfo.getTransport().getBytesReceived());
		dispatcher.setBytesOut(connectionInfo.getDataChannel().getBytesSent());
		return dispatcher;
	}
	
	public final String getSummary() {
		// Rebuilds the shared buffer from scratch on every call. Queue sizes appear in 32768-byte
		// blocks: for example, 98304 pending bytes show as 3.
		infoBuffer.delete(0, infoBuffer.length());	
		infoBuffer.append("Cinfo TSlice {").append(statTime)
                .append("} From {").append(localComponent)
                .append("} To {").append(remoteComponent)
                .append("} RTDAvg {").append(mkv.timeStamp.toMUTS((int)dispatcher.getRtDelay()))
                .append("} RTDMsg {").append(dispatcher.getRtDelayMsg())
                .append("} RTDPeak {").append(mkv.timeStamp.toMUTS((int)dispatcher.getRtDelayPeek()))
                .append("} RTDPeakTime {").append(dispatcher.getRtDelayPeekTimeString())
                .append("} RTDPeakQueueSize {").append(dispatcher.getNBlocks() / 32768)
                .append("} CurrentQueueSize {").append(connection.getPendingBytes() / 32768)
                .append("} QueuePoolSize {").append(connection.getPendingCount())
                .append("} SubRecIn {").append(dispatcher.getSubRecIn())
                .append("} SubRecOut {").append(dispatcher.getSubRecOut())
                .append("} MsgRecRecv {").append(dispatcher.getTotalStats().getMsgRecRecv())
                .append("} MsgRecSnpRecv {").append(dispatcher.getMsgRecSnpRecv())
                .append("} MsgRecSent {").append(dispatcher.getTotalStats().getMsgRecSent())
                .append("} MsgRecSnpSent {").append(dispatcher.getMsgRecSnpSent())
                .append("} MsgRecDisc {").append(dispatcher.getMsgRecDisc())
                .append("} MsgRecSus {").append(dispatcher.getMsgRecSus())
                .append("} PeakMsgRecQueued {").append(dispatcher.getPeakMsgRecQueued())
                .append("} PubMsgIn {").append(dispatcher.getTotalStats().getPubMsgIn())
                .append("} PubMsgOut {").append(dispatcher.getTotalStats().getPubMsgOut())
                .append("} SubMsgIn {").append(dispatcher.getTotalStats().getSubMsgIn())
                .append("} SubMsgOut {").append(dispatcher.getTotalStats().getSubMsgOut())
                .append("} FcMsgIn {").append(dispatcher.getTotalStats().getFcMsgIn())
                .append("} FcMsgOut {").append(dispatcher.getTotalStats().getFcMsgOut())
                .append("} TrMsgIn {").append(dispatcher.getTotalStats().getTrMsgIn())
                .append("} TrMsgOut {").append(dispatcher.getTotalStats().getTrMsgOut())
                .append("} BytesIn {").append(dispatcher.getBytesIn())
                .append("} BytesOut {").append(dispatcher.getBytesOut())
				.append("} UltraLowLatency {").append(dispatcher.isUltraLowLatency())
				.append("} NotifyTime {").append(dispatcher.getClientDelay())
                .append("} SSLEnabled {").append((connectionInfo.isSecure() ? 1 : 0))
                .append("} TLSVersion {").append(connectionInfo.getCipherSuite2())
                .append("}");

		statTime = mkv.getProperties().getIntProperty("statime");
		
		return infoBuffer.toString();
	}	

	final int[] getPatternMask(MkvPattern p) {
		// A null pattern gives null. Reads synchronize on the same map as the updates below.
		if (p != null) {
		   	synchronized (patternMasks) {
		   		return (int[]) patternMasks.get(p);
		   	}
		}
		return null;
	}
	
	final void addPatternMask(MkvPattern pat, int[] mask) {
		synchronized (patternMasks) {
			int[] subscribed = (int[]) patternMasks.get(pat);
			// The first subscription stores a clone, so later OR operations never write into the
			// caller's array.
			if (subscribed == null) {
				subscribed = (int[]) mask.clone();
				patternMasks.put(pat, subscribed);
			}
			com.selvolix.utils.BitMaskUtil.orAssign(mask, subscribed);
		}
	}
	
	final void removePatternMask(MkvPattern pat, int[] mask) {
		synchronized(patternMasks) {
			int[] subscribed = (int[]) patternMasks.get(pat);
			// Clears the given bits and removes the pattern entry once no bit remains. Example:
			// stored 0b0110 minus 0b0010 leaves 0b0100, and a later removal of 0b0100 deletes the
			// entry.
			if (subscribed != null) {
				com.selvolix.utils.BitMaskUtil.andNotAssign(mask, subscribed);
				if (com.selvolix.utils.BitMaskUtil.isEmpty(subscribed)) {
					patternMasks.remove(pat);
					subscribed = null;
				}
			}
		}	      
	}
	
    // methods for sending control messages
    // =================================================================

    /**
    *   Login Request (SPL->SPL)
    *
    */
	final void sendComponent(MkvComponent comp, String newName){
		// Version strings are split into four-part arrays before sending. A NumberFormatException
		// from that step is swallowed and nothing is sent, while an IOException tears the
		// connection down.
		try {
			connection.sendLogin(comp.getUserName(),
					comp.getOwnerUserName(),
					newName, // Component name of the connecting peer
					comp.getHostName(),
					comp.getPort(),
					comp.getType(),
					MkvConstants.getSplittedVersion(comp.getAPIVersion(), new int[4]),
					MkvConstants.splitApplicationVersion(comp.getApplicationVersion(), new int[4]),
					(comp.getMaxSessions() != 0),
					comp.getRegion(),
					comp.getSerial(),
					comp.getHWInfo(), 
					comp.getMaxQueue(),
					comp.getBuild(),
					comp.getSessionLimit(), true, null);
			// The send methods below end the same way: the message sits in the encoder, and the
			// connection is registered with the platform as a flush candidate.
			platform.recordFlushCandidate(this);
		} catch (NumberFormatException ne) {
			
		} catch (IOException e) {
			onConnectionBroken (e);
		}
	}

    /**
    * < User Name Request (SPL->SPL)
    *
    */
	final void sendComponentRequest(String comp){
		try {
			connection.sendComponentName(comp);
			platform.recordFlushCandidate(this);
		} catch (IOException e) {
			onConnectionBroken (e);
		}
	}

    /**
    *   Request/Response with a remote component
    *
    */ 	
    final void sendTableUpdate(String receiver, int action, int  isDwl, String table, byte[] record)  throws IOException
    {
        // Sent with this component as the sender.
        connection.sendTableUpdate(localComponent, receiver, action, isDwl, table, record); 
        platform.recordFlushCandidate(this);
    }

    /**
    *   Request Table To Publisher (SPL->SPL)
    *
    */ 	
    final void sendTableRequest(String receiver, String tab)  throws IOException 
	{
    	connection.sendTableRequest(localComponent, receiver, tab);
        platform.recordFlushCandidate(this);
    }	

    /**
    * System error message 
    *
    */
    public final void sendSysMessage(int errLevel, int tStamp, String message) throws IOException
    {
        // The message text is copied into the thread's unicode buffer before encoding.
        if (log != null && mkv.isLevelEnabled(10)) {
        	log.add(10, "PSH::SysMsg: " + errLevel + "," + message);
        }
        MkvUnicodeBuffer buffer = unicodeBuffer.get();
		buffer.set(message);
    	connection.sendSysError(localComponent, errLevel, tStamp, buffer);
        platform.recordFlushCandidate(this);
    }
	
    /**
    * Service reply message 
    *
    */
    public final void sendReply( int requestId, 
					  String replyURL, 
					  String context, 
					  String serviceId, 
					  String compType, 
					  String host, 
					  String hwInfo, 
					  String extraParameters ) throws IOException
    {
    	connection.sendServiceRequest( requestId, 
						replyURL, 
						context, 
						serviceId, 
						compType, 
						host, 
						hwInfo, 
						extraParameters );
        platform.recordFlushCandidate(this);
    }

	void sendView(MkvView v, boolean start, boolean dwl) throws IOException {
        // View descriptor: the header "uuu", then for each field "uu", its name and ','.
        // buildObject reads this by skipping three header characters and two characters per field.
        final StringBuffer descr = new StringBuffer("uuu");
        for (int i = 0; i < v.size(); i++) {
    		descr.append("uu");
    		descr.append(v.getFieldName(i));
    		descr.append(",");
        }
        // Only a true result from publishObject leads to the flush registration. sendType logs a
        // false result as exceeding the maximum size for the connection.
        if (connection.publishObject(v.getName(), localComponent, v.getOrig(), descr.toString(), 
        		com.selvolix.mkv.enums.MkvObjectType.VIEW, start, dwl, "", "", 0, v.getPublishTimeStamp(),
        		com.selvolix.mkv.enums.MkvObjectType.VIEW, v.getLocalId(), (byte) 0)) {
        	platform.recordFlushCandidate(this);
        }
	}
        
	/**
	* Object Published (SPL->SPL)
	*
	*/ 
    void sendType(MkvType t, boolean start, boolean dwl) throws IOException {
        // Type descriptor: the header "SS0", then for each field its upper type code, its name and
        // ','.
        final StringBuffer descr = new StringBuffer("SS0");
    	for (int i = 0; i < t.size(); i++) {
    		descr.append(com.selvolix.utils.FieldTypeCodes.toUpperCode(t.getFieldType(i).intValue()));
    		descr.append(t.getFieldName(i));
    		descr.append(",");
    	}
        if (connection.publishObject(t.getName(), localComponent, t.getOrig(), descr.toString(), 
        		com.selvolix.mkv.enums.MkvObjectType.TYPE, start, dwl, "", "", t.getDescriptorHash(), t.getPublishTimeStamp(),
        		com.selvolix.mkv.enums.MkvObjectType.TYPE, t.getLocalId(), (byte) 0)) {
        	platform.recordFlushCandidate(this);
        } else if (log != null && mkv.isLevelEnabled(100)) {
        	log.add(100, "PSH::ERROR Type {" + t.getName() + "} exceeds max size for connection to component {" + remoteComponent + "}");
        }
    }
	
    void sendFunction(MkvFunction f, boolean start, boolean dwl) throws IOException {
        // Function descriptor: return-type code, one flag character, then arguments as upper code,
        // name and ',', and return arguments as lower code, name and ';'. The flag is '0', or '1'
        // for var-args, with 0x40 ORed in for var-return args, so '0' becomes 'p' and '1' becomes
        // 'q'.
        final StringBuffer ldescr = new StringBuffer( com.selvolix.utils.FieldTypeCodes.toUpperCode(f.getRetType().intValue()) );
        final int RVARG_MASK = 0x40;
    	char c = '0'; 
        if (f.isVarArg() ) {
        	c = '1';
        }
        if (f.isVarRetArg()) {
        	c |= RVARG_MASK;
        }
        ldescr.append( c );            
       
        //arguments
        for (int i = 0; i < f.getArgNum(); i++) {
        	ldescr.append( com.selvolix.utils.FieldTypeCodes.toUpperCode(f.getArgType(i).intValue()) );
        	ldescr.append( f.getArgName(i) );  
        	ldescr.append( ',' );
        }
            
        // return arguments
        for (int i = 0; i < f.getRetArgNum(); i++) {
        	ldescr.append( com.selvolix.utils.FieldTypeCodes.toLowerCode(f.getRetArgType(i).intValue()) );
        	ldescr.append( f.getRetArgName(i) );  
        	ldescr.append( ';' );
        }

        if (connection.publishObject(f.getName(), localComponent, f.getOrig(), ldescr.toString(), 
        		com.selvolix.mkv.enums.MkvObjectType.FUNCTION, start, dwl, f.getHelp(), f.getPackage(), 0, f.getPublishTimeStamp(),
        		com.selvolix.mkv.enums.MkvObjectType.FUNCTION, f.getLocalId(), f.getAttributes(), (byte) 0, null)) {
        	platform.recordFlushCandidate(this);
        }
    }
    
	void sendRecord(MkvRecord r, boolean start, boolean dwl) throws IOException {
		sendRecord(r, start, dwl, true);
	}

    void sendRecord(MkvRecord r, boolean start, boolean dwl, boolean allowPublish) throws IOException {
    	// When publishing is not allowed, only an unpublish has an effect, and it sends a Not
    	// Available supply.
    	if (!allowPublish) {
    		if (!start) {
                sendNotAvailable(r);
    		}
    		return;
    	}
        // Records go out with their field count and field mask in the descriptor slots.
        if (connection.publishObject(r.getName(), localComponent, r.getOrig(), r.getType(),
        		com.selvolix.mkv.enums.MkvObjectType.RECORD, start, dwl, "", "", r.getFieldCount(), r.getPublishTimeStamp(),
        		com.selvolix.mkv.enums.MkvObjectType.RECORD, r.getLocalId(), (byte) 0, r.getFieldMask())) {
            //send Not Available only when enabled on this connection
            if (!start && notifyUnavailable) {
                sendNotAvailable(r);
            }
        	platform.recordFlushCandidate(this);
        }
        // After an unpublish, every subscription of this connection to the record is dropped,
        // whether or not the message fit.
        if (!start) {
        	subscribeManager.removeRecordSubscriptionAll(this, r);
        }
    }
    /**
     * Sends directly a Record Not Available notification to the subscriber
     * of given record.
     *
     */
    void sendNotAvailable(MkvRecord r) {
        // Error code 2 with a fixed text is set on the record itself. A supply with an empty mask
        // and the error-changed flag then carries it to this peer as a recordset-style update.
        r.setError((byte) 2, "Record Not Available");
    	try {
            supplyRecordImpl(r, new int[0], false, TimestampHolder.acquire(), true, true, null, false);
            if (mkv.isLogLevelOrTraced(10, r)) {
    	        mkv.log.add(100, "PSH::Supply    OUT [ADD][RECORDSET] --> " + remoteComponent + "\t" + r.getName() + " [" + r.getErrorCode() + "][" + r.getErrorMessage() + "]");
            }
    		
    	} catch (Exception e) {
            if (mkv.isLogLevelOrTraced(100, r)) {
    	        mkv.log.add(100, "PSH::Supply    OUT [ERR][RECORDSET] --> " + remoteComponent + "\t" + r.getName() + " [" + r.getErrorCode() + "][" + r.getErrorMessage() + "]", e);
            }
    	}
	}
    	    
	void sendRecordset(MkvRecordset r, boolean start, boolean dwl) throws IOException {
        if (!start) {
        	subscribeManager.isRecordsetSubscribed(this, r);
        }
        // Published as a RECORD whose tunneled type is RECORDSET. The last byte is 1 when the
        // router accepts all subscriptions itself, and 0 when the publisher handles them.
        if (connection.publishObject(r.getFullName(), localComponent, r.getOrig(), r.getType(),
        	com.selvolix.mkv.enums.MkvObjectType.RECORD, start, dwl, "", "", r.getTypeChecksum(), r.getPublishTimeStamp(),
        	com.selvolix.mkv.enums.MkvObjectType.RECORDSET, r.getLocalId(), (byte) (r.isRouterAcceptingAllSubscriptions() ? 1 : 0))) {
        	platform.recordFlushCandidate(this);
        }
    }

    void sendPattern(MkvPattern p, boolean start, boolean dwl) throws IOException {
        // A pattern goes out as a RECORD with tunneled type PATTERN.
        if (connection.publishObject(p.getName(), localComponent, p.getOrig(), p.getType(), 
        		com.selvolix.mkv.enums.MkvObjectType.RECORD, start, dwl, "", "", 0, p.getPublishTimeStamp(),
        		com.selvolix.mkv.enums.MkvObjectType.PATTERN, p.getLocalId(), (byte) 0)) {
        	platform.recordFlushCandidate(this);
        }
    }

    void sendChain(MkvChain c, boolean start, boolean dwl) throws IOException {
        if (connection.publishObject(c.getName(), localComponent, c.getOrig(), c.getType(), 
        		com.selvolix.mkv.enums.MkvObjectType.CHAIN, start, dwl, "", "", 0, c.getPublishTimeStamp(),
        		com.selvolix.mkv.enums.MkvObjectType.CHAIN, c.getLocalId(), (byte) 0)) {
        	platform.recordFlushCandidate(this);
        }
    } 
    
    public final void sendBatch(int avg, int num, com.selvolix.utils.MkvDataOutput objs, String comp, String orig,
    		String descr, com.selvolix.mkv.enums.MkvObjectType objType, byte sep, 
    		byte start, byte pri, int[] ids) throws IOException {
    	// Batch publication of several objects of one type in a single message.
    	connection.sendBatch(avg, num, objs, comp, orig, descr, objType, sep, start, pri, ids);
    	platform.recordFlushCandidate(this);
    }

    void sendOriginatorRequest(String originator) throws IOException {
        connection.sendOriginatorRequest(originator);
        platform.recordFlushCandidate(this);
    }

    void sendOriginatorUpdate(String originator) throws IOException {
        connection.sendUnregister(originator);
        platform.recordFlushCandidate(this);
    }
    
    /**
     * Sends a subscription request for given record on this connection,
     * unless the subscribe manager leaves no field of the mask to send.
     * 
     * @param rec the data record
     * @param mask the bitmask of fields under interest
     * @param start <code>true</code> if it should register interest,
     * 		<code>false</code> to cancel interest
     * @param isExtension if set, the subscription counters are not updated
     * @param useRecordSet if given record is a field of a recordset
     * @param actualSubscriber the subscriber passed on with the request
     */
    final void subscribeRecord(MkvRecord rec, int[] mask, 
    		boolean start, boolean isExtension, boolean useRecordset,
    		String actualSubscriber) throws IOException {
    	// Counters move before the mask is filtered (unless isExtension), so a request that is
    	// skipped below still counts.
    	String name = rec.getName();
       	if (log != null && mkv.isLevelEnabled(90)) {
       		log.add(90, "PSH::Subscribe OUT [" + (start ? "ADD" : "DEL") + "]" + (useRecordset ? "[RECORDSET]" : "") 
       				+ " --> " + remoteComponent + " " + name + " [local_id=" + rec.getLocalId() + "] [remote_id=" + rec.getRemoteId() + "] [mask=" + com.selvolix.utils.BitMaskUtil.toBinaryString(mask) + "]");
       	}
       	
       	//update request since we are going to send
   		if (!isExtension) {
   			if (start)
   				dispatcher.incSubRecOut();
   			else
   				dispatcher.decSubRecOut();
   		}
   		
       	// Mask adjustment and send happen under the subscribe manager's lock: collectRecordMask
       	// for adds, filterRecordMask for removals. Both may change mask in place, which is why it
       	// is tested afterwards.
       	synchronized (subscribeManager) {
       		if (start) {
        		subscribeManager.collectRecordMask(rec, mask);
        	} else {
        		subscribeManager.filterRecordMask(rec, mask);
        	}
        
        	// An empty mask after adjustment sends nothing and skips the flush registration.
        	if(com.selvolix.utils.BitMaskUtil.isEmpty(mask)) {
        	 	if (log != null && mkv.isLevelEnabled(90)) 
                     log.add(90, "PSH::Subscribe OUT [" + (start ? "ADD" : "DEL") + "]" + (useRecordset ? "[RECORDSET]" : "") 
                    		 + " [SKIPPED] --> " + remoteComponent + " " + name + " [local_id=" + rec.getLocalId() + "] [remote_id=" + rec.getRemoteId() + "] [mask=" + com.selvolix.utils.BitMaskUtil.toBinaryString(mask) + "]");
                return;
        	}
        	// Id addressing applies to plain records; recordset members and extensions go by name.
        	// The name is omitted only when addressing by a known remote id. The type byte is 11
        	// for a recordset and 1 otherwise.
        	boolean viaId = (!useRecordset && !rec.isExtension());
        	connection.sendSubscribeRequest((viaId && (rec.getRemoteId() != 0) ? null : name),
        			(viaId ? rec.getRemoteId() : 0),
                    mask, (byte) 1, (start ? (byte) 1 : (byte) 0), 
                    (byte) 0, rec.getFieldCount(), 0, 
                    (byte) (useRecordset ? 11 : 1), 
                    null, null, null, actualSubscriber );
            if (log != null && mkv.isLevelEnabled(-1)) {
                log.add(-1, "PSH::Subscribe OUT LOC [" + (start ? "ADD" : "DEL") + "]" + (useRecordset ? "[RECORDSET]" : "") 
                		+ "--> " + remoteComponent + " " + name + " [local_id=" + rec.getLocalId() + "] [remote_id=" + rec.getRemoteId() + "] [mask=" + com.selvolix.utils.BitMaskUtil.toBinaryString(mask) + "] [viaId=" + viaId +"] [useRecordSet=" + useRecordset + "]");
            }
    	}
        platform.recordFlushCandidate(this);
    }
    
    final void subscribeRecordset(MkvRecordset rec, String recordName, int[] mask, boolean start, 
    		com.selvolix.utils.AsciiBuffer path, String actualSubscriber) throws IOException {
        // In routing mode, this component's name is appended to the path. Example: path "A/B" on
        // component R becomes "A/B/R", which replies later split again with splitPath.
        String fullPath = path.toString();
    	if (mkv.isRouting()) {
            fullPath = fullPath + '/' + mkv.getProperties().getComponentName();
        }
		if (log != null && mkv.isLevelEnabled(90)) {
	    	log.add(90, "PSH::Subscribe OUT [" + (start ? "ADD" : "DEL") + "][RECORDSET] --> " + remoteComponent + " " + recordName 
	    			+ " [local_id=" + rec.getLocalId() + "] [remote_id=" + rec.getRemoteId() +  "] [path=" + fullPath + "] [mask=" + com.selvolix.utils.BitMaskUtil.toBinaryString(mask) + "]");
		}
		
		//update subscription request counts
		if (start)
			dispatcher.incSubRecOut();
		else
			dispatcher.decSubRecOut();
		
        // Here an empty mask returns without sending, after the counters have already moved. The
        // checksum slot carries the recordset type checksum, and the type byte is 11.
        synchronized (subscribeManager) {
            if (com.selvolix.utils.BitMaskUtil.isEmpty(mask)) {
                return;
            }
            connection.sendSubscribeRequest(recordName,  
                    0, mask, (byte) 1, (start ? (byte) 1 : (byte) 0), 
                    (byte) 0, rec.getTypeChecksum(), 0, (byte) 11, 
                    fullPath, null, null, actualSubscriber );
        }
        platform.recordFlushCandidate(this);
    }    
    	    
    /**
     * Sends a subscription request for given pattern on this connection.
     * 
     * @param pat the pattern
     * @param mask the bitmask of fields under interest
     * @param start <code>true</code> if it should register interest,
     * 		<code>false</code> to cancel interest
     */
    final void subscribePattern(MkvPattern pat, int[] mask, boolean start) throws IOException {
        String name = pat.getName();
        if (log != null && mkv.isLevelEnabled(90)) {
            log.add(90, "PSH::Subscribe OUT [" + (start ? "ADD" : "DEL") + "]"
                    + " --> " + remoteComponent 
                    + " " + name + " [local_id=" + pat.getLocalId() + "] [remote_id=" + pat.getRemoteId() + "]");
        }
        // Only removals filter the mask against the remaining pattern subscribers; additions are
        // always sent. Type byte 10 marks a pattern.
        synchronized (subscribeManager) {
            if (!start) {
                subscribeManager.filterPatternMask(pat, mask);
                if (com.selvolix.utils.BitMaskUtil.isEmpty(mask)) {
                    return;
                }
            }
            connection.sendSubscribeRequest(
                    pat.getRemoteId() == 0 ? name : null, 
                    pat.getRemoteId(),
                    mask, 
                    (byte) 1, 
                    start ? (byte) 1 : (byte) 0, 
                    (byte) 0, 
                    pat.getFieldCount(), 
                    0, 
                    (byte) 10, 
                    null, null, null, null);
        }
        platform.recordFlushCandidate(this);
    }

	/* package */boolean componentChecked = false;

	final void sendSubscribe(final MkvChain chain, final boolean start,
			final CharSequence path, final int[] mask,
			final int[] dtPrefetchMask) throws IOException {

		final String name = chain.getName();
		if (log != null && mkv.isLevelEnabled(90)) {
			log.add(90, "PSH::Subscribe OUT "
					+ "[" + (start ? "ADD" : "DEL") +"] --> "
					+ this.remoteComponent
					+ " " + name
					+ " [local_id=" + chain.getLocalId() + "]"
					+ " [remote_id=" + chain.getRemoteId()+ "]"
					+ ( dtPrefetchMask != null ? "  [prefetchMask="+BitMaskUtil.toBinaryString(dtPrefetchMask)+"] " : "")
					+ (path != null ? " [path=" + path + "]":"" ));
		}
		// Starting a subscription marks the chain active before sending, so its idle timeout
		// counts from this moment.
		if (start)
			markChainActive(chain);
		// A removal is not sent while local chain listeners remain.
		synchronized (subscribeManager) {
			if (!start && subscribeManager.hasChainListeners(chain))
				return;
			// Chains send the all-ones emptyMask as field mask and carry the requested mask and
			// the prefetch mask separately.
			this.connection.sendSubscribeRequest(
					chain.getRemoteId() == 0 ? name : null,
					chain.getRemoteId(),
					emptyMask,
					(byte) 0,
					(start ? (byte) 1 : (byte) 0),
					(byte) 0,
					0,
					0,
					(byte) 0,
					path, mask,dtPrefetchMask,null);
		}
		platform.recordFlushCandidate(this);
		// After a removal, the activity entry is dropped.
		if (!start)
			unmarkChain(chain);

	}

	final boolean supplyRecord(final MkvRecord rec, final int[] mask,
			boolean snapshot, TimestampHolder _stampholder, boolean errchanged)
			throws IOException, MkvException {
		// A plain supply uses the record's own recordset flag, with no path and no prefetch.
		return supplyRecordImpl(rec, mask, snapshot, _stampholder, errchanged,
				rec.isViaRecordset(), null, false);
	}

	final boolean supplyRecordWithPath(final MkvRecord rec,
			final CharSequence path, final int[] mask,
			TimestampHolder _stampholder) throws IOException, MkvException {
		// A prefetch supply is always a snapshot and carries a path.
		return supplyRecordImpl(rec, mask, true, _stampholder, false, rec.isViaRecordset(),
				path, true);
	}

	final void supplyRecordError(final MkvRecord rec, boolean snapshot,
			TimestampHolder _stampholder, byte error, String errorMessage)
			throws IOException, MkvException {

		// Error code 0 sends nothing. Otherwise empty masks carry only the error code and text.
		if (error == 0)
			return;

		try {
			connection.sendRecord(rec, BitMaskUtil.EMPTY_MASK,
					BitMaskUtil.EMPTY_MASK, (byte) (snapshot ? 1 : 0),
						!this.hasLookupIds ? 0 : rec.getLocalId(), remoteComponent, null, null,
						true, error, errorMessage, false, filter,
						2 == (flags & BIT_TWO));
			platform.recordFlushCandidate(this);
		} catch (MkvException e) {
			if (this.mkv.isLogLevelOrTraced(100, rec))
				this.log.add(100,
					"PSH::Supply    ERR" + " --> " + this.remoteComponent
				+ " " + rec.getName()
				+ " [local_id=" + rec.getLocalId() + "]"
				+ " [remote_id=" + rec.getRemoteId()+ "]", e);
			throw e;
		}
	}

	final boolean supplyRecordImpl(final MkvRecord rec, final int[] mask,
			boolean snapshot, TimestampHolder _stampholder, boolean errchanged,
			final boolean viaRecordset, final CharSequence path,
			final boolean prefetch) throws IOException, MkvException {

			// Merged mask of all of this connection's subscriptions to the record. Null means
			// there are none and the record is skipped. The mask is released to the pool in the
			// finally block.
			final int[] tmask = subscribeManager.getRecordMergedMask(this, rec);
			if (tmask == null) {
				if (this.mkv.isLogLevelOrTraced(10, rec))
					this.log.add(100, "PSH::Supply    [SKIPPED]" + " --> "
							+ this.remoteComponent + " " + rec.getName()
							+ " no subscription mask");
				return false;
			}
			try {
		// A changed nonzero error is sent at once with both masks and returns true, bypassing the
		// delta check and flow control.
		if (errchanged) {
			if (rec.getErrorCode() != 0) {
				try {
					connection.sendRecord(rec, tmask, mask,
							(byte) (snapshot ? 1 : 0), this.hasLookupIds && !viaRecordset ? rec
									.getLocalId() : 0, remoteComponent, null,
							null, errchanged, false, filter,
							2 == (flags & BIT_TWO));
					platform.recordFlushCandidate(this);
					return true;
				} catch (MkvException e) {
					if (this.mkv.isLogLevelOrTraced(100, rec))
						this.log.add(100,
							"PSH::Supply    ERR" + " --> "
							+ this.remoteComponent + " " + rec.getName()
							+ " [local_id=" + rec.getLocalId() + "]"
							+ " [remote_id=" + rec.getRemoteId()+ "]", e);
					throw e;
				}
			}
		}

		// andAssignChanged combines the changed mask with the merged mask. When it reports no
		// change and the error did not change, there is nothing to send.
		if (! BitMaskUtil.andAssignChanged(mask, tmask) && !errchanged) {
			if (this.mkv.isLogLevelOrTraced(10, rec))
				this.log.add(100, "PSH::Supply    [SKIPPED]" + " --> "
						+ this.remoteComponent + " " + rec.getName()
						+ " no delta to send");
			return false; // no values to send
		}

		// Delayed-flow control (not for prefetch): routeRecord queues the update and returns a
		// packed result. Low byte 0 means suspended and 1 means discarded; other values fall
		// through to a direct send. Bit 0x200 asks the sender for a flush, and bit 0x100
		// suppresses the discard count. Example: 0x201 is a counted discard with a flush request.
		if (this.dtFlowControl && !prefetch) {
			final int r = routeRecord(rec, this, tmask,
					(this.connection.isWritable() || this.congested),
					throttleTick, snapshot, _stampholder);
			final int res = r & 0xFF;
			switch (res) {
				case 0:
					if (this.mkv
							.isLogLevelOrTraced(10, rec))
						this.log.add(100, "PSH::Supply "
								+ "   OUT [SUS]"
								+ " --> " + this.remoteComponent
								+ " " + rec.getName()
								+ " [local_id=" + rec.getLocalId() + "]"
								+ " [remote_id=" + rec.getRemoteId()+ "]"
								+ "[" + rec.getLastTStamp() + "]"
								+ " [" + rec.getLastMUTStamp() + "]");
					dispatcher.incMsgRecSus();
					if ((r & 0x200) != 0)
						this.sender.requestFlush();
					return true;
				case 1:
					if ((r & 0x100) == 0) {
						if (this.mkv.isLogLevelOrTraced(10,
								rec))
							this.log.add(100,
									"PSH::Supply    OUT [DSC]" + " --> "
											+ this.remoteComponent + " "
											+ rec.getName() + " [local_id="
											+ rec.getLocalId() + "]"
											+ " [remote_id="
											+ rec.getRemoteId() + "]" + "["
											+ rec.getLastTStamp() + "]"
											+ " [" + rec.getLastMUTStamp() + "]");
						this.dispatcher.incMsgRecDisc();
					}
					if ((r & 0x200) != 0)
						this.sender.requestFlush();
					return true;
				default:
					break;
			} // end switch
		}

				if (this.mkv.isLogLevelOrTraced(10, rec)) {
					if (snapshot)
						this.log.add(100, "PSH::Supply    SNP "+ (prefetch ? "  [PREFETCH]" : "")+"      --> "
								+ this.remoteComponent
								+ " " + rec.getName()
								+ " [local_id=" + rec.getLocalId() + "]"
								+ " [remote_id=" + rec.getRemoteId()+ "]"
								+ "[" + rec.getLastTStamp() + "]"
								+ " [" + rec.getLastMUTStamp() + "]");
					else
						this.log.add(100, "PSH::Supply    OUT "+ (prefetch ? "  [PREFETCH]" : "")+"      --> "
								+ this.remoteComponent
								+ " " + rec.getName()
								+ " [local_id=" + rec.getLocalId() + "]"
								+ " [remote_id=" + rec.getRemoteId()+ "]"
								+ "[" + rec.getLastTStamp() + "]"
								+ " [" + rec.getLastMUTStamp() + "]");

					// For message-queue records, the trace also extracts the queue control fields
					// from the current supply.
					if (rec.isQueueRecord()) {
						MkvType t = rec.getMkvType();
						MkvSupply supply = rec.getSupply();
						if (supply != null) {
							String recName = "<null>";
							int action = 0;
							int status = 0;
							int seqNo = 0;
							int ackFlag = 0;
							String changedMask = null;

							// _Id holds the record name up to the first character with code 29.
							// When a second such character follows, the text from that character
							// on is taken as the changed mask.
							int idx = t.getFieldIndex("_Id");
							if (supply.isSet(idx)) {
								String id = supply.getString(idx);
								int ch = id.indexOf(29);
								if (ch != -1) {
									recName = id.substring(0, ch);
	
									ch = id.indexOf(29,
											ch + 1);
									if (ch != -1) {
										changedMask = id.substring(ch);
									}
								} else {
									recName = id;
								}
							}
	
							idx = t.getFieldIndex("_Action");
							if (supply.isSet(idx)) {
								action = supply.getInt(idx);
							}
	
							idx = t.getFieldIndex("_Status");
							if (supply.isSet(idx)) {
								status = supply.getInt(idx);
							}
	
							idx = t.getFieldIndex("_SeqNo");
							if (supply.isSet(idx)) {
								seqNo = supply.getInt(idx);
							}
	
							idx = t.getFieldIndex("_AckFlag");
							if (supply.isSet(idx)) {
								ackFlag = supply.getInt(idx);
							}
	
							if (this.mkv.isLogEnabled(10)) {
								String changedMaskString = null;
	
								if (changedMask != null) {
	
									byte[] decoded = StringCodec
											.decode(changedMask);
	
									changedMaskString = BitMaskUtil.bytesToBinaryString(decoded);
	
								}
	
								this.log.add(10,
										"PSH::Supply    OUT  [MQ:" + rec.getName()
												+ "] [" + recName + "]["
												+ MkvMQAction.get(action) + "]["
												+ MkvMQStatus.get(status) + "]["
												+ seqNo + "][" + ackFlag + "]["
												+ changedMaskString + "]");
							}
						}
					}
				}

				// Snapshot supplies also increase the snapshot counter. Lookup ids are used only
				// when the peer sends them and the supply does not come through a recordset.
				byte snap = (byte) 0;
				this.mkv.getCopyFromPool().recordSupply(
						BitMaskUtil.cardinality(tmask), snapshot);
				if (snapshot) {
					snap = (byte) 1;
					this.dispatcher.incMsgRecSnpSent();
				}
				try {
					connection.sendRecord(rec, tmask, mask, snap, this.hasLookupIds && !viaRecordset ? rec
							.getLocalId() : 0, remoteComponent, path, null,
							errchanged, prefetch, filter,
							2 == (flags & BIT_TWO));
					platform.recordFlushCandidate(this);
				} catch (MkvException e) {
					if (this.mkv.isLogLevelOrTraced(100, rec))
						this.log.add(100,
							"PSH::Supply    ERR" + " --> "
							+ this.remoteComponent + " " + rec.getName()
							+ " [local_id=" + rec.getLocalId() + "]"
							+ " [remote_id=" + rec.getRemoteId()+ "]", e);
					throw e;
				}
			} finally {
				IntArrayPool.release(tmask);
			}
		return true;
	}

	final boolean supplyRecordset(final AsciiBuffer obj,
			final BinaryReader message, final int[] mask, final byte objtype,
			final byte snapshot, final int tstamp, final byte errcode,
			final AsciiBuffer errstr, final int checksum,
			final byte tunneledtype, final int obj_id, final double muts,
			final String path, final int[] acceptedMask, MkvRecord rec) throws IOException, MkvException {
		if (this.mkv.isLogLevelOrTraced(10, rec))
			this.log.add(100, "PSH::Supply    SNP [RECORDSET]"
					+ "      --> " + this.remoteComponent + " "
					+ obj.toString() + " [local_id=" + obj_id + "]"
					+ " [remote_id=" + obj_id + "]" + "[" + tstamp + "]"
					+ " [" + muts + "]");

		// A recordset supply is always flagged as a snapshot (byte 1), whatever the snapshot
		// argument says.
		this.mkv.getCopyFromPool().recordSupply(
				BitMaskUtil.cardinality(mask), true);
		this.dispatcher.incMsgRecSnpSent();
		this.connection.sendRecordUpdate(obj.toString(), new MkvDataOutput(
				message, mkv.supportsUnicode()), mask, objtype, (byte) 1, errcode, errstr,
				tunneledtype, obj_id, path, acceptedMask, rec, false, filter,
				2 == (flags & BIT_TWO));
		platform.recordFlushCandidate(this);
		return true;
	}

	final boolean supplyRecordsetBuffered(final AsciiBuffer obj,
			final SupplyCache supply, final int[] mask, final byte objtype,
			final byte snapshot, final int tstamp, final byte errcode,
			final AsciiBuffer errstr, final int checksum,
			final byte tunneledtype, final int obj_id, final double muts,
			final String path, final int[] acceptedMask, MkvRecord rec)
			throws IOException, MkvException {
		String name = obj.toString();
		if (this.mkv.isLogLevelOrTraced(10, rec))
			this.log.add(100, "PSH::Supply    SNP [RECORDSET]"
					+ "      --> " + this.remoteComponent + " " + name
					+ " [local_id=" + obj_id + "]" + " [remote_id=" + obj_id
					+ "]" + "[" + tstamp + "]" + " [" + muts + "]");

		this.mkv.getCopyFromPool().recordSupply(
				BitMaskUtil.cardinality(mask), true);
		this.dispatcher.incMsgRecSnpSent();
		// Borrowed output buffer, filled with at most the space the encoder reports for this name,
		// mask and error text, and returned in the finally block.
		final MkvDataOutput obuf = this.mkv.getConnectionManager().acquireBuffer();
		try {
			supply.readFrom(obuf, mask, this.connection.availableSpace(name,
					mask, errstr.toString()));
			connection.sendRecordUpdate(obj.toString(), obuf, mask, objtype,
					(byte) 1, errcode, errstr, tunneledtype, obj_id, path, acceptedMask, rec, false, filter,
					2 == (flags & BIT_TWO));
		} finally {
			this.mkv.getConnectionManager().releaseBuffer(obuf);
		}
		platform.recordFlushCandidate(this);
		return true;
	}

	final void supplyChainUpdate(final MkvChain chain,
			final MkvDataOutput supply_message, final int[] mask,
			final byte snap, final byte errcode, final AsciiBuffer errstr,
			final String path, final int[] acceptedMask) throws IOException {
		// Nothing is sent unless this connection subscribes to the chain. Chain updates bypass the
		// record filter and use the encoder's direct sender.
		if (!subscribeManager.hasChainSubscription(this, chain))
			return;
		if (this.mkv.isLogLevelOrTraced(10, chain))
			this.log.add(100, "PSH::Supply    "
					+ (snap != 0 ? "SNP" : "OUT") + "       --> "
					+ this.remoteComponent + " " + chain.getName()
					+ " [local_id=" + chain.getLocalId() + "]"
					+ " [remote_id=" + chain.getRemoteId()+ "]");

		connection.sendRecordUpdate(this.hasLookupIds ? null : chain.getName(),
				supply_message, mask, (byte) 0, snap, errcode, errstr, (byte) 0, this.hasLookupIds ? chain
						.getLocalId() : 0, path, acceptedMask, null, false, connection.directSender,
				2 == (flags & BIT_TWO));
		platform.recordFlushCandidate(this);
	}

	final void supplyChain(final MkvChain chain, final boolean snapshot,
		final CharSequence path, int[] dtPrefetchMask, final MkvRecordListener dummyChainRecordPrefetchListener) throws IOException {
		if (!subscribeManager.hasChainSubscription(this, chain))
			return;
		final String pathStr = path != null ? path.toString() : null;
		
		// Snapshot marker: 1 on the first batch, 2 on middle batches, and 255 on a last batch that
		// is not also the first.
		int snap = 1;

		final MkvDataOutput supply_message = new MkvDataOutput(this.mkv);
		final TimestampHolder now = TimestampHolder.acquire();

		// Locks the publish manager, then the subscribe manager, then the chain. onChainPrefetch
		// takes them in the same order.
		synchronized (this.publishManager) {
			synchronized (this.subscribeManager) {
				synchronized (chain) {
					int sz = chain.size(), i = 0;
					while (i < sz) { // there are still records to send
						supply_message.reset();
						// Each batch takes up to 1024 slots and a 30000-byte budget, each name
						// costing its length plus 16. Example: names of 84 characters cost 100
						// each, so the 300th brings the budget to 0 and the batch stops at 299
						// names. Null slots use no budget but count toward the 1024.
						int max_supply_len = 30000;
						int top = i;
						for (int k = i; k < i
								+ 1024
								&& k < sz; k++) {
							String rec = (String) chain.get(k);
							if (rec != null) {
								// leave some spare space for data overhead
								max_supply_len -= rec.length() + 4 * 4;
								if (max_supply_len <= 0)
									break;
							}
							top++;
						}
						// One mask bit per slot in the batch. Null slots leave their bit clear and
						// write no data.
						final int[] mask = BitMaskUtil
								.createMask(top - i);
						StringBuilder listOfRecords = new StringBuilder();
						for (int k = i; k < top; k++) {
							String rec = (String) chain.get(k);
							if (rec != null) {
								// With a prefetch mask, each named record is also subscribed for
								// this connection and supplied with the path before its name joins
								// the batch. If a dummy listener is given, its prefetch
								// subscription is released.
								if (dtPrefetchMask != null){
								final MkvRecord recObj = mkv.getPublishManager().getMkvRecord(rec);
									if (recObj != null) {
										if (this.log != null && this.mkv.isLevelEnabled(90))
										this.log.add(90, "PSH::Subscribe IN "
												+ " [PREFETCH]"
												+ " <-- "
												+ this.remoteComponent
												+ " " + rec
												+ " [local_id=" + recObj.getLocalId() + "]"
												+ " [remote_id=" + recObj.getRemoteId()+ "] "
												+ " [prefetchMask="+BitMaskUtil.toBinaryString(dtPrefetchMask)+"] "
												+ (path != null ? " [path=" + path + "]":"" )
												+ " [mask="+BitMaskUtil.toBinaryString(mask)+"]");
										subscribeManager.addRecordSubscription(this, recObj, dtPrefetchMask);
										int[] fMaskOriginal =
											IntArrayPool.getCopy(dtPrefetchMask.length);
										BitMaskUtil
											.orAssign(dtPrefetchMask, fMaskOriginal);
										subscribeManager.subscribeRecord(recObj, fMaskOriginal, this.buffer, false);
										IntArrayPool.release(fMaskOriginal);

										if (dummyChainRecordPrefetchListener != null){
											fMaskOriginal =
												IntArrayPool.getCopy(dtPrefetchMask.length);
											BitMaskUtil
												.orAssign(dtPrefetchMask, fMaskOriginal);
											subscribeManager.unsubscribeRecordFields(recObj, fMaskOriginal, dummyChainRecordPrefetchListener, false);
											IntArrayPool.release(fMaskOriginal);
										}
										try {
											this.supplyRecordWithPath(recObj, path, dtPrefetchMask, now);
										} catch (IOException e) {
											onConnectionBroken(e);
										} catch (MkvException e) {
											e.printStackTrace(System.err);
										}
									}
								}
								if (this.mkv.isLogLevelOrTraced(-1, chain))
									listOfRecords.append(rec).append(",");
								BitMaskUtil.setBit(mask, k - i);
								// Each name is written as its length including the terminator,
								// then as a C string. applyChainUpdate on the receiving side reads
								// it back the same way.
								supply_message.writeInt(rec.length() + 1);
								supply_message.writeCString(rec);
							}
						}
						if (this.mkv.isLogLevelOrTraced(10, chain))
							this.log.add(100, "PSH::Supply "
										+ "   "
										+ (snapshot ? "SNP" : "OUT")
										+ "       --> "
										+ this.remoteComponent
										+ " " + chain.getName()
										+ " [local_id=" + chain.getLocalId() + "]"
										+ " [remote_id=" + chain.getRemoteId()+ "]"
										+ (dtPrefetchMask != null ? "  [prefetchMask="+BitMaskUtil.toBinaryString(dtPrefetchMask)+"]":""));
						// Example: 2500 short names go out in batches of 1024, 1024 and 452, with
						// markers 1, 2 and 255.
						if (top >= sz && snap > 1
								&& (!this.mkv.isRouting() || chain
										.isIdle()))
							snap = 255;
						connection.sendRecordUpdate(
								this.hasLookupIds ? null : chain.getName(),
								supply_message, mask, (byte) 0, (byte) snap,
								chain.getErrorCode(), chain.getErrorText(),
								(byte) 0, this.hasLookupIds ? chain
										.getLocalId() : 0, pathStr, null,
								null, (dtPrefetchMask != null)/*isPrefetch*/, connection.directSender, false);
						
						if (this.mkv.isLogLevelOrTraced(-1, chain))
							this.log.add(
									"PSH::SUP " + chain.getName()
									+ " --> " + this.remoteComponent
									+ " snap[" + snap
									+ "] listObjs[" + listOfRecords
									+ "]");
						i = top;

						// After the first batch, the marker moves to 2.
						if (snap == 1)
							snap++;
						IntArrayPool.release(mask);
					}

					// When no batch ended with 255 (and the component is not routing, or the chain
					// is idle), a separate end message with a zero count follows. Its snapshot
					// value is -1 for a non-empty chain and 0 for an empty one, so a single-batch
					// chain sends 1 and then -1.
					if (snap != 255
							&& (!this.mkv.isRouting() || chain.isIdle())) {
						supply_message.reset();
						supply_message.writeInt(0);
						// supply the Idle
						final int[] mask = BitMaskUtil
								.createMask(1);
						final byte snapshotFlag = (sz != 0 ? (byte) -1 : (byte) 0);
						if (this.mkv.isLogLevelOrTraced(10,
								chain))
							this.log.add(100,
									"PSH::Supply "
											+ "   IDL"
											+ "       --> "
											+ this.remoteComponent
											+ " " + chain.getName()
											+ " [local_id=" + chain.getLocalId() + "]"
											+ " [remote_id=" + chain.getRemoteId()+ "]"
											+ (dtPrefetchMask != null ? "  [prefetchMask="+BitMaskUtil.toBinaryString(dtPrefetchMask)+"]":"")
											+ "[snapshot=" + snapshotFlag
											+ "]");
						connection.sendRecordUpdate(
								this.hasLookupIds ? null : chain.getName(),
								supply_message, mask, (byte) 0, snapshotFlag,
								(byte) 0, "", (byte) 0, this.hasLookupIds ? chain
										.getLocalId() : 0,
										pathStr, null, null, (dtPrefetchMask != null), filter, false);
						IntArrayPool.release(mask);
					}
				}
			}
		}
		platform.recordFlushCandidate(this);
	}

	final void supplyChainAction(final MkvChain chain, final String record,
			final int pos, final int action) throws IOException {

		if (!subscribeManager.hasChainSubscription(this, chain))
			return;

		if (this.log != null && this.mkv.isLevelEnabled(10)) {
			// Action codes 0 to 3 mean remove, insert, append and reset, matching how
			// onChainUpdate reads them.
			switch (action) {
			case 0:
				this.log.add(10, "CHAIN::Remove [" + chain + "]"
						+ " [local_id=" + chain.getLocalId() + "]"
						+ " [remote_id=" + chain.getRemoteId()+ "]"
						+ " ["+record+"]" + "\t[" + pos + "] --> " + this.remoteComponent);
				break;
			case 1:
				this.log.add(10, "CHAIN::Insert [" + chain + "]"
						+ " [local_id=" + chain.getLocalId() + "]"
						+ " [remote_id=" + chain.getRemoteId()+ "]"
						+ " ["+record+"]" + "\t[" + pos + "] --> " + this.remoteComponent);
				break;
			case 2:
				this.log.add(10, "CHAIN::Append [" + chain + "]"
						+ " [local_id=" + chain.getLocalId() + "]"
						+ " [remote_id=" + chain.getRemoteId()+ "]"
						+ " ["+record+"]" + "\t[" + pos + "] --> " + this.remoteComponent);
				break;
			case 3:
				this.log.add(10, "CHAIN::Reset [" + chain + "]"
						+ " [local_id=" + chain.getLocalId() + "]"
						+ " [remote_id=" + chain.getRemoteId()+ "]"
						+ " ["+record+"] --> " + this.remoteComponent);
				break;
			default:
				this.log.add(10, "CHAIN::ERROR [UNKNOWN ACTION] [" + chain + "]"
						+ " [local_id=" + chain.getLocalId() + "]"
						+ " [remote_id=" + chain.getRemoteId()+ "]"
						+ " ["+record+"] --> " + this.remoteComponent);
				break;
			}

		}
		// Peers that use lookup ids get the chain's local id instead of its name.
		connection.sendChainRequest(this.hasLookupIds ? null : chain.getName(),
				record, pos, (byte) action, this.hasLookupIds ? chain
						.getLocalId() : 0);
		platform.recordFlushCandidate(this);
	}

	final void supplyFunctionRequest(final FunctionCall fcreq,
			final MkvSupply sup) throws IOException, MkvException {
		final MkvFunction function = fcreq.getFunction();
		final String originator = function.getOrig();
		final String extendedInfo = fcreq.callerInfo != null ? fcreq.callerInfo
				.toString() : "";
		if (this.log != null && this.mkv.isLevelEnabled(50))
			this.log.add(50,
					"PSH::Func      OUT"
					+ " [REQ]"
					+ " --> " + this.remoteComponent
					+ " fcID [-1]" + " fcName ["
					+ function.getName()+ "]"
					+ " fcobj_local_id [" + fcreq.getFunction().getLocalId() + "]"
					+ " fcobj_remote_id [" + fcreq.getFunction().getRemoteId()+ "]"
					+ " fcOwner [" + originator+ "]" 
					+ " fcSender [" + fcreq.getPath()+ "]"
					+ " fcSenderID [" + fcreq.getId()+ "]"
					+ " fcCallerInfo [" + extendedInfo + "]");

		connection.sendFunction(fcreq, sup);
		platform.recordFlushCandidate(this);
	}
   static final byte FLAG_1 = 1;
   boolean initialized = false;

   final synchronized MkvE2EDelaySampler getSampler(String originator) {			
		// Samplers are cached per originator. The platform keys them as the originator, '|' and
		// this component: originator "O" on component "C" uses "O|C".
		MkvE2EDelaySampler sampler = (MkvE2EDelaySampler) chainCache.get(originator);
		if (sampler == null) {
			
			/*
			 * The platform sampler is keyed by the originator followed by this component.
			 */
			String fntOriginator = new StringBuffer(originator).append("|").append(this.localComponent).toString();
			sampler = platform.getE2EDelaySampler(fntOriginator);
			if (sampler == null) {
				platform.createE2EDelaySampler(fntOriginator);
			}
			if (sampler != null) {                        
				chainCache.put(originator, sampler);
			}
		}
		return sampler;
	}
   
   final void sendRequest(MkvRecord record,
			 String caller,
			 int id,
			 MkvSupply sup,
			 int[] slist,
			 MkvCallerInfoImpl info) throws IOException, MkvException
	{
	   String supdet;
	   
		  // Debug level -1 adds a full dump of the supply.
		  if (log != null && mkv.isLevelEnabled(50))
		  {
		  String extendedInfo = info != null ? 
				  info.toString() : "";
				  
		    log.add(50, "PSH::Trans     OUT   [REQ] --> [" + id + "] " + remoteComponent + " [" + record.getName() + "] [local_id=" + record.getLocalId() + "] [remote_id=" + record.getRemoteId() + "] [callInfo=" + extendedInfo + "]");
		  }
		  
	      if (log != null && mkv.isLevelEnabled(-1))
	      {
	         MkvType type = record.getMkvType();
	         if (type != null)
	         {
	            supdet = MkvRecordImpl.describe(type, sup, 
						    false, false, slist, slist);
	         }
	         else
	         {
	            supdet = "<missing type>";
	         }
		    log.add(-1, "PSH::Trans     OUT   [REQ] --> [" + id + "] " + remoteComponent + " [" + record.getName() + "] " + supdet);
		  }

			  connection.sendRecordSupply(record, caller, id, sup, slist, info);
			  platform.recordFlushCandidate(this);
	}

   final void sendResponse(FunctionCall freq,
			   byte errcode,
			   String err,
			   MkvSupply res) throws MkvException,
	      IOException
	{
		  // The result carries the function's local id when the peer uses lookup ids.
		  connection.sendFunctionResult(freq, errcode, err, res, hasLookupIds ? freq.function.getLocalId() : 0);
		  platform.recordFlushCandidate(this);
	}

	final void sendStatus(int id,
				String path,
				String rem,
				byte code,
				String msg) throws IOException, MkvException
	{
	      // The message is copied into the per-thread secondary buffer before encoding.
	      MkvUnicodeBuffer buffer = secondaryUnicodeBuffer.get();

	      buffer.set(msg);
			  connection.sendFunctionError(id, path, rem, code, 
						       buffer);

			  platform.recordFlushCandidate(this);
	}

	final void sendTimed(byte req, int time) throws IOException
	{
	   // Stores the encoder's pending byte count at send time, and onRoundTripDelay pairs the
	   // oldest stored value with the next reply. The probe is flushed at once after being queued.
	   synchronized(pendingRequests)
	   {
	      pendingRequests.add(new Integer(connection.getPendingBytes()));
	   }
	   
	   connection.sendTimeRequest(req, time);
	   connection.flushDefault();
	}
	

	final void sendAuthKey(String key) throws IOException
	{
	      if (log != null && mkv.isLevelEnabled(100))
	      {
		    log.add(100, "PSH::AuthenticationRequest1 OUT key {" + key + "}");
	      }
	   
	      connection.sendKey(key);
	}
	
	final void sendAuthenticationRequest(String key, 
										 String tempToken,
										 String host,
										 String license, 
										 int isRemote, 
										 String otp) throws IOException 
	{
        // Logs only whether a one-time password is present, never its value.
        if (log != null && mkv.isLevelEnabled(100))
        {
            log.add(100, "PSH::AuthenticationRequest2 OUT key {" + key + "} host {" + host + "} license {" + license + "} isRemote {" + isRemote + "} otp {" + (otp != null ? "yes" : "no") + "}");
        }
    	
        connection.sendLoginWithToken(key,tempToken,host,license,isRemote,otp);
	}
	
	/** 
	 * Log in using username and password
	 *  
	 * @param requestId - identifies the current message
	 * @param username
	 * @param password
	 * @param newPassword - is not null when the user wants to change password
	 * @param otp - one time password
	 * @param compType - the component type
	 * @param host - the host of the component
	 * @param hwInfo - a value which identifies the component instance
	 * 
	 * @throws IOException
	 */
    public void sendPasswordAuthentication(int requestId, 
			    							String username,
			    							String password,
			    							String newPassword,
			    							String otp, 
			    							String compType,
			    							String host,
			    							String hwInfo) throws IOException {
    	
    	// Logs only whether a password change or OTP is present. Parameters go as a name-value
    	// map, IsRemote is always "0", and optional entries are left out when null.
    	if (log != null && mkv.isLevelEnabled(100))	{
    		log.add(100, "PSH::AuthenticationUsingPasswordRequest OUT requestId {" + requestId + "} username {" + username + "} changingPassword {"  + (newPassword != null ? "yes" : "no") + "} otp {" + (otp != null ? "yes" : "no") + "} compType {" + compType + "} host {" + host + "} hardwareInfo {" + hwInfo + "}");
    	}
    	
    	Map<String, String> requestParameters = new HashMap<String,String>();
   	
    	requestParameters.put("Username", username);
    	requestParameters.put("Password", password);
    	requestParameters.put("CompType", compType);
    	requestParameters.put("Host", host);
    	requestParameters.put("IsRemote", "0");
    	if ( hwInfo != null) {
	   		requestParameters.put("HWInfo", hwInfo);
	   	}
	   	if (newPassword != null) {
	   		requestParameters.put("NewPassword", newPassword);
	   	}
	   	if (otp != null) {
	   		requestParameters.put("OTP", otp);
	   	}
    	
    	connection.sendRequestParams(requestId, requestParameters);
    }
    
    /**
     * 
     * @param requestId - identifies the current message
     * @param serviceId - the service identifier
     * @param tokenEncoding - the encoding of the token string
     * @param tokenValue - the encoded token
     * @param otp - one time password
     * @param compType - the component type
     * @param host - the host of the component
     * @param hwInfo - a value which identifies the component instance
     * 
     * @throws IOException
     */
    public void sendTokenAuthentication(int requestId, 
    									String serviceId,
    									String tokenEncoding,
    									String tokenValue,
    									String otp, 
    									String compType,
    									String host,
    									String hwInfo) throws IOException {

    	// The token value is logged only as present or absent.
    	if (log != null && mkv.isLevelEnabled(100)) {
    		log.add(100, "PSH::AuthenticationWithTokenRequest OUT requestId {" + requestId + "} serviceId {" + serviceId + "} tokenEncoding {" + tokenEncoding + "} tokenValue {" + (tokenValue != null ? "yes" : "no") + "} otp {" + (otp != null? "yes" : "no") + "} compType {" + compType + "} host {" + host + "} hardwareInfo {" + hwInfo + "}");
    	}
    	
    	Map<String, String> requestParameters = new HashMap<String,String>();
    	
    	requestParameters.put("ServiceId", serviceId);
    	requestParameters.put("Encoding", tokenEncoding);
    	requestParameters.put("Token", tokenValue);
    	requestParameters.put("CompType", compType);
    	requestParameters.put("Host", host);
    	requestParameters.put("IsRemote", "0");
    	if ( hwInfo != null) {
    		requestParameters.put("HWInfo", hwInfo);
    	}
    	if (otp != null) {
    		requestParameters.put("OTP", otp);
    	}
    	
    	connection.sendReplyParams(requestId, requestParameters);
    }


    void sendLicenseRequest(String token, 
							String license, 
							int nlicense) throws IOException {

        if (log != null && mkv.isLevelEnabled(100))
        {
            log.add(100, "PSH::AuthenticatedLicenseRequest OUT token {" + (token != null ? "yes" : "no") + "} license {" + license + "} nlicense {" + nlicense + "}");
        }
    	
    	connection.sendLicenseRequest(token,license,nlicense);
    }

    final void sendUnlicenseRequest(String token, 
									String license, 
									int nlicense) throws IOException
									{
   if (log != null && mkv.isLevelEnabled(100))
   {
       log.add(100, "PSH::AuthenticatedUnLicenseRequest OUT token {" + (token != null ? "yes" : "no") + "} license {" + license + "} nlicense {" + nlicense + "}");
   }

		connection.sendLicenseRelease(token,license,nlicense);}

    final void sendAuthenticatedRegistration(String User,
											 String Comp,
											 String Host,
											 int port,
											 String Type,
											 int vers,
											 int applVers,
											 boolean routing,
											 String config,
											 String pubkey,
											 String hwinfo,
											 int pid,
											 String services,
											 int regmask,
											 boolean bridge,
											 boolean onBehalfOf,
											 String token) throws IOException
	{
	      if (log != null && mkv.isLevelEnabled(100))
	      {
	          log.add(100, "PSH::AuthenticatedRegistrationReq OUT token {" + (token != null ? "yes" : "no") + "} Comp {" + Comp + "}");
	      }
	   
	   connection.sendSessionLogin(User, Comp, Host, port, Type, vers, applVers, routing, config,
					   pubkey, hwinfo, pid, services, regmask, bridge,
					   onBehalfOf, token);
	}

    /** 
     * Registers the component using an authentication token.
     *  
     * @param requestId - identifies the current message
     * @param authenticationToken - the result of the authentication request
     * @param compName - the component name
     * @param appVersion - component version
     * @param apiVersion - the version of the MKV API
     * @param hwInfo - a value which identifies the component instance
     * 
     * @throws IOException
     */
	public void sendRegistrationRequest(
			int requestId, 
			String authenticationToken,
			String compName,
			String appVersion,
			String apiVersion,
			String hwInfo) throws IOException {
		
	      if (log != null && mkv.isLevelEnabled(100)){
	    	  log.add(100, "PSH::RegistrationRequest OUT requestId {" + requestId + "} authenticationToken {" + (authenticationToken != null ? "yes" : "no") + "} compName {" + compName + "} appVersion {" + appVersion + "} apiVersion {" + apiVersion + "} hwInfo {" + hwInfo + "}");
	      }
	      
	      // Registration request with fixed Config "DEF" and empty Services and RegMask values.
	      Map<String, String> requestParameters = new HashMap<String,String>();

    	requestParameters.put("AuthToken", authenticationToken);
    	requestParameters.put("CompName", compName);
    	requestParameters.put("AppVersion", appVersion);
    	requestParameters.put("ApiVersion", apiVersion);
    	requestParameters.put("HwInfo", hwInfo);
    	requestParameters.put("Config", "DEF");
    	requestParameters.put("Services", "");
    	requestParameters.put("RegMask", "");

    	connection.sendRequestStatusParams(requestId, requestParameters);
	}

public void sendUnregistrationRequest(
		int requestId, 
		String authenticationToken,
		String component) throws IOException {
	
		if (log != null && mkv.isLevelEnabled(100)){
			log.add(100, "PSH::UnregistrationRequest OUT requestId {" + requestId + "} authToken {"  + (authenticationToken != null ? "yes" : "no") + "} compName {" + component + "}");
    }
    
    Map<String, String> requestParameters = new HashMap<String,String>();
   	
    requestParameters.put("AuthToken", authenticationToken);
    requestParameters.put("CompName", component);
   	
   	connection.sendReplyStatusParams(requestId, requestParameters);
}

    final void sendAuthenticatedUnregistration(String token, String Comp) throws IOException
{
        if (log != null && mkv.isLevelEnabled(100)){
            log.add(100, "PSH::AuthenticatedUnRegistrationReq OUT token {" + (token != null ? "yes" : "no") + "} Comp {" + Comp + "}");
        }
        connection.sendTokenRequest(token, Comp);
    }
    
	
	final void notifyComponents(String notify_comp)
	{
	   // Works on a clone of the connection array and clears the slots of connections that must
	   // not be notified. These are this connection, those whose dataReady is still true, the
	   // notified component itself, and those the publish manager reports as the route's source.
	   // sendIdle with "ALL" is called only when at least one slot remains.
	   MkvConnection[] conns = 
	      (MkvConnection[])((MkvConnection[])mkv.getPlatform().
	      getClientManager().getConnections().clone());
	   
	   boolean doDownload = false;
	   
	   /*
	    * Keep only the connections that should receive the notification.
	    */
	   synchronized (publishManager)
	   {
		   for (int i = 0; i < conns.length; i ++)
		   {
		      MkvConnection conn = conns[i];
		      if (conn == this || 
		            conn.dataReady || 
		            conn.getRemoteComponent().equals(notify_comp) || 
		               publishManager.isRoutedFrom(conn, remoteComponent, notify_comp))
		      {
		         conns[i] = null;
		         continue;
		      }
		      doDownload = true;
		   }
	   }
	   	   
	   if (doDownload)
	   {
	      publishManager.sendIdle(conns, "ALL", notify_comp, remoteComponent);
	   }
	}
	
	boolean isRouter()
	{
		// The type check runs once, after the platform knows the component. Until then the method
		// returns the previous value, which starts as false.
		if (!componentChecked && null != remoteComponent)
		{
			MkvComponent component = mkv.getPlatform().getComponent(remoteComponent);
			if (null != component)
			{
				// Three component types count as routers, which lets them subscribe to private
				// message queues in isSubscriptionAllowed.
				initialized = "ROUTER_M".equals(component.getType()) || "ION_WEB_SERVER".equals(component.getType())  || "ION_WEB_STREAMING".equals(component.getType());	
				componentChecked = true;
			}
		}
		return initialized;
	}
	
   public String getLocalAddress()
   {
      return kind;
   }
   
   public String getLocalHost()
   {
       return extraInfo;
   }

   public int getQueuedCount()
   {
      return connection.getMaxSize();
   }
   
   boolean isProtocolReady()
   {
      return connection.isWritable();
   }
   
   public void setCipherSuite(String cipherSuite)
   {
      this.cipherSuite = cipherSuite;
   }
   
   public boolean isLocalInterface(InetAddress address)
   {
      // Loopback and wildcard addresses count as local, and so does any address owned by a local
      // network interface. Lookup errors count as not local.
      if (address.isLoopbackAddress() || address.isAnyLocalAddress())
         return true;
      
      try
      {
         return NetworkInterface.getByInetAddress(address) != null;
      }
      catch (Exception e)
      {
         return false;
      }
   }
   
   int getConnectionState()
   {
      return throttleTick;
   }
   
   boolean isReady()
   {
      return enabled;
   }
   
   boolean isUltraLowLatency()
   {
      return outbound;
   }
   
   void setUltraLowLatency(boolean lowLatency)
   {  
	   outbound = lowLatency;
   }

   void setCongested(boolean congested)
   {
      this.congested = congested;
   }
   
   void onPermanentFailure(long error, Throwable t)
   {
      // Runs only while ultra-low-latency delivery is on, so the fallback is reported once. A
      // failure to send the system message is logged.
      if (!outbound) return;
      outbound = false;
      if (dispatcher != null)
      {
         dispatcher.setUltraLowLatency(false);
      }
      if (t != null)
         t.printStackTrace();
      String errorString = "Packet permanent failure RemoteComponent " + "{" + remoteComponent + "} Code {" + error + "}, fallback to TCP/IP";
      if (log != null && mkv.isLevelEnabled(100)){
         log.add(100, "PSH::UltraLowLatency " + errorString, t);
      }

      try
      {
         mkv
          .getPlatform()
          .sysMessage(
                  200,
                  "UltraLowLatency " + errorString);
      }
      catch (Exception e)
      {
         if (log != null && mkv.isLevelEnabled(100)){
            log.add(100, "PSH::UltraLowLatency Failed to send SysMessage",
                  e);
         }
      }
   }

   int routeRecord(MkvRecord rec, MkvConnection conn, int[] mask, boolean congested, int throttleTick,
		   boolean snapshot, TimestampHolder eventTime) throws MkvTypeNotFoundException {
	   // Flow-control entry point used by supplyRecordImpl, which reads the packed result.
	   return pool.enqueue(rec, conn, mask, congested, throttleTick, snapshot, eventTime);
   }
   
   void wakeSender()
   {
      // Counts a discard, then wakes the sender.
      dispatcher.incMsgRecDisc();

      sender.wakeUp();
   }

   /**
    * Receives every decoded message from the MessageDecoder and applies it: publications,
    * subscriptions, supplies, transactions, function calls, chain actions, login, registration and
    * authentication results. Its path and output buffers are reused from one call to the next.
    */
   public class ObjectBuilder implements com.selvolix.decoder.MessageListener
   {
        private final RecordBuffer decoder;
	  private final com.selvolix.utils.MkvDataOutput lengthArgs = 
		 new com.selvolix.utils.MkvDataOutput(MkvConnection.this.mkv);
	  
	  void logObject(int level,
					  MkvObject obj,
					  com.selvolix.utils.AsciiBuffer name,
					  int lookup_id,
					  String prefix)
	  {
		 // A missing object is logged with the searched name and id; a found one is logged with
		 // its id only.
		 if (obj == null)
		 {
			prefix = prefix + "[not-found name=" + name + 
			   ",lookup_id=" + lookup_id + "] ";
		 }
		 else
		 {
			prefix = prefix + "[lookup_id=" + lookup_id + "] ";  
		 }
		 logObjectPrefix(level, obj, prefix);
	   }
	   
	   void logObjectPrefix(int level,
							 MkvObject obj, 
							 String prefix)
	   {
		  // The message text is built only when the level is enabled.
		  if (log  == null || !mkv.isLevelEnabled(level))
		  {
			 return;
		  }
		  String s = prefix + (obj == null ? "" :
			 obj.name + (obj.valid ? " " : " [not valid] ") + 
			 "[local_id=" + obj.getLocalId() + "]");
		  log.add(level, s);
	   }
	  
	MkvObject buildObject(
								com.selvolix.utils.AsciiBuffer objname_buf,
								com.selvolix.utils.AsciiBuffer compname_buf,
								com.selvolix.utils.AsciiBuffer origname_buf,
								com.selvolix.utils.AsciiBuffer descr_buf,
								byte type, 
								byte start,
								byte dwl,
								com.selvolix.utils.AsciiBuffer help_buf,
								com.selvolix.utils.AsciiBuffer pkg_buf,
								int checksum, 
								int tstamp,
								byte tunneledType,
								int obj_id, 
								String objname, 
								String compname, 
								String origname, 
								String descr, 
								byte optimizedCall) throws MkvException {
		MkvObject res = null;
		
		/*
		 * Descriptor: two-char return type, a flag char, then the fields
		 * (two-char type and name) ended by ',' and the return fields ended by ';'.
		 */
		int nf = 0;
		int nrf = 0;
		int sl = descr.length();
		// nf counts the ',' after the three header characters, and nrf counts the ';'. Example: a
		// header followed by "TTa,TTbb,TTr;" gives nf 2 and nrf 1, fields a and bb, and return
		// field r.
		for (int i = 3; i < sl; nf++)
		{
			int si = descr.indexOf(',', i);
			if (si < 0)
				break;
			i = si + 1;
		}
		for (int rc = 3; rc < sl; nrf++)
		{
			int si = descr.indexOf(';', rc);
			if (si < 0)
				break;
			rc = si + 1;
		}
		MkvFieldType[] types = new MkvFieldType[nf];
		String[] fields = new String[nf];
		MkvFieldType[] rtypes = new MkvFieldType[nrf];
		String[] rfields = new String[nrf];
		
		// Parsing continues from where the previous field ended, so return fields are read after
		// the last ','.
		int first = 3;
		int last = 0;
		MkvFieldType rettype = com.selvolix.utils.FieldTypeCodes.fromCode(descr.substring(0, 2));
		for (int idx = 0; idx < nf; idx++)
		{
			last = descr.indexOf(',', first);
			types[idx] = com.selvolix.utils.FieldTypeCodes.fromCode(descr.substring(first, first + 2));
			fields[idx] = descr.substring(first + 2, last);
			first = last + 1;
		}
		for (int idx = 0; idx < nrf; idx++)
		{
			last = descr.indexOf(';', first);
			rtypes[idx] = com.selvolix.utils.FieldTypeCodes.fromCode(descr.substring(first, first + 2));
			rfields[idx] = descr.substring(first + 2, last);
			first = last + 1;
		}
		
		// Character 2 carries the var-arg and var-return flags, written by sendFunction's flag
		// character.
		boolean isVarArg = com.selvolix.utils.FieldTypeCodes.isTypeMarker(descr.charAt(2));
		boolean isRVarArg = com.selvolix.utils.FieldTypeCodes.hasVectorFlag(descr.charAt(2));	
		// Type 2 is a view, 3 a type and 5 a function. Any other type gives null, which
		// publishObject ignores.
		switch (type)
		{
		case 2:
			res = new MkvView(mkv, objname, compname, origname, fields, tstamp);
			break;
		case 3:
			res = new MkvType(mkv, objname, compname, origname, fields, types,  tstamp, true);
			((MkvType)res).setDescriptorHash(checksum);
			break;
		case 5:
			res = new MkvFunction(mkv, objname, compname, origname, rettype, isVarArg,
										fields, types, isRVarArg, rfields, rtypes, help_buf.toString(),
										pkg_buf.toString(), null, tstamp, (optimizedCall != 0 ? true : false)) ;
			break;
    	}
		return res;
	}

	private boolean isPublishAllowed(String objname) {
		// Applies only when recordsets are enabled: a record or pattern is refused when its
		// recordset prefix names a published recordset.
		boolean allowPublish = true;
		
		if(mkv.useRecordSet) {
			CharSequence recordsetName = MkvRecordset.getRecorsetPrefixCharSequence(objname);
			MkvRecordset recordset = publishManager.getMkvRecordset(recordsetName);
			allowPublish = (recordset == null ? true : false);
		}
		return allowPublish;
	}

	MkvObject createObject(
			com.selvolix.utils.AsciiBuffer objname_buf,
			com.selvolix.utils.AsciiBuffer compname_buf,
			com.selvolix.utils.AsciiBuffer origname_buf,
			com.selvolix.utils.AsciiBuffer descr_buf,
			byte type, 
			byte start,
			byte dwl,
			com.selvolix.utils.AsciiBuffer help_buf,
			com.selvolix.utils.AsciiBuffer pkg_buf,
			int checksum, 
			int tstamp,
			byte tunneledType,
			int obj_id, 
			String objname, 
			String compname,
			String origname, 
			String descr, 
			byte allowRouterToAcceptAllSubscriptions,
			com.selvolix.utils.AsciiBuffer mqSubscriber_buf 
			) throws MkvException 
	{
		MkvObject res = null;
		// Tunneled type 10 builds a pattern, 11 a recordset, and any other value a record.
		if (tunneledType == 10)
		{
			boolean allowPublish = isPublishAllowed(objname);
			
			if(allowPublish) {
				res = new MkvPattern(mkv, objname, compname, origname, descr, tstamp);
			} else {
				//recordset: pattern not allowed
				if (log != null && mkv.isLevelEnabled(100)){
					log.add(100, "PSH::Publish   IN  [ADD][DSC] <-- " + remoteComponent + " " + objname);
				}
			}
		}
		else if (tunneledType == 11)
		{
			boolean allowRSPublish = true;
			
			// A recordset is accepted only when recordsets are enabled and no records are
			// published under its prefix.
			if(mkv.useRecordSet) {
				CharSequence recordsetName = MkvRecordset.getRecorsetPrefixCharSequence(objname);
				allowRSPublish = !publishManager.hasRecordsInRecordset(recordsetName);
			} else {
				allowRSPublish = false;
			}
			
			if(allowRSPublish) {
				res = new MkvRecordset(mkv, objname, compname, origname, descr, tstamp, allowRouterToAcceptAllSubscriptions != 0);
				if (log != null && mkv.isLevelEnabled(100)){
					log.add(100, "PSH::Publish   IN  [ADD][RECORDSET] <-- " + remoteComponent + " " + objname + " subHandling: " + (allowRouterToAcceptAllSubscriptions != 0 ? "router" : "publisher"));
				}
			} else {
				//recordset: recordset not allowed
				if (log != null && mkv.isLevelEnabled(100)){
					log.add(100, "PSH::Publish   IN  [ADD][DSC] <-- " + remoteComponent + " " + objname);
				}
			}
		}
		else
		{
			boolean allowRecPublish = isPublishAllowed(objname);
			if(allowRecPublish) {
				res = new MkvRecord(mkv, objname, compname, origname, descr, tstamp);
				/*
				 * recordset: look up the record created through a recordset
				 */
				MkvRecord viaRecordset = publishManager.removeRecord((CharSequence) objname);
				if (viaRecordset != null) {
					((MkvRecord)res).updateFrom(viaRecordset);
				}

				if (mqSubscriber_buf.length() > 0) {
					((MkvRecord)res).setMqSubscriber(mqSubscriber_buf.toString());
				}				
			} else {
				/*
				 * Object contained in a recordset. Check if there are subscription and update the
				 * recordset
				 */
				MkvRecord record = publishManager.getRecordByName((CharSequence) objname);
				// When the record already lives inside a published recordset, its subscribers are
				// moved to the recordset subscription, with this component as the path.
				if(record != null && record.subscribers != null) {
					CharSequence recordsetName = MkvRecordset.getRecorsetPrefixCharSequence(objname);
					MkvRecordset recordset = publishManager.getMkvRecordset(recordsetName);
					
					if(recordset != null) {
						com.selvolix.utils.AsciiBuffer path = new com.selvolix.utils.AsciiBuffer();
						path.setChars(mkv.getProperties().getComponentName());
						for(SubscriberEntry sub: record.subscribers) recordset.updateSubscription(objname, sub.copyMask(), true, path, (MkvRecordListener) sub.getHandle());
					}
				}

				if (log != null && mkv.isLevelEnabled(100)){
					log.add(100, "PSH::Publish   IN  [ADD][DSC] <-- " + remoteComponent + " " + objname);
				}
			}
		}
		return res;
	}   

        /**
         * Reusable output buffers for forwarding function results, calls and transaction supplies,
         * and for building forward paths.
         */
        private final MkvDataOutput addMask = new MkvDataOutput(mkv);
        private final MkvDataOutput deleteMask;
        private final MkvDataOutput pendingBuf;

        // Registers a newly built object, reusing an already known object with
        // the same name if there is one.
        void publishObject(MkvObject res, int obj_id, int dwl) throws MkvException {
            // The lookup id is set first. If the publish manager already holds an object of that
            // name, that object is kept: its old id mapping is removed and the new id applied.
            // Routing adds it under the publish manager's lock with the download flag and informs
            // global listeners; otherwise the publish notifier is told.
            if (res != null) {
                try {
                    if (!mkv.isRouting()) {
                        res.setLookupId(obj_id);
                        MkvObject old = publishManager.addObject(res, false);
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

            // Registration links never filter. Otherwise types (type 3) are filtered by originator
            // in routing mode only, and other objects by originator and name. A filtered add or
            // remove is dropped after logging.
            try {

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

                    if (filtered) {

                        return;

                    }

                    // Create the skeleton of the object to be published
                    // according to the type of object.

                    MkvObject res = null;

                    // Type 0 builds a chain, type 1 the record family through createObject, and
                    // types 2, 3 and 5 go through buildObject. Any other type leaves res null.
                    switch (type) {

                    case 0:
                        res = new MkvChain(mkv, objname, compname, origname, descr, tstamp);
                        break;

                    case 1:

                        res = createObject(objname_buf, compname_buf, origname_buf, descr_buf, type, start, dwl, help_buf, pkg_buf, checksum, tstamp,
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

                    // A removal needs an object known on this link, not local and of the same
                    // kind, including the tunneled kind for records. Otherwise the removal is
                    // logged and ignored.
                    MkvObject obj = findObject(objname_buf, obj_id);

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

                    // Removing a recordset also removes its subscriptions on every connection and
                    // the records published through it.
                    if (isRecordsetTunnel(type, tunneledType)) {
                        // The recordset goes away together with the records
                        // published through it

                        removeRecordsetForOriginator(obj.getOrig(), objname_buf.toString());
                        publishManager.removeRecordsetRecordsFrom(getComponentName(), obj.getOrig(), obj.getName());

                    }

                    // Listeners are told before the object is unpublished.
                    if (!mkv.isRouting()) {

                        mkv.getPublishNotifier().notifyPublish(obj, false, dwl != 0);
                        publishManager.unpublishObject(obj, false);

                    } else {

                        for (GlobalEventListener g : mkv.getGlobalEventListners()) {
                            g.onPublish(obj, false, dwl != 0);
                        }

                        publishManager.unpublishObject(obj, dwl != 0);

                    }

                    // A removed chain loses its activity entry, so no timeout fires for it.
                    if (obj.getMkvObjectType() == MkvObjectType.CHAIN) {
                        unmarkChain((MkvChain) obj);
                    }

                    removeObject(obj);
                }

            } catch (MkvException e) {
                if (log != null && mkv.isLevelEnabled(100)) {
                    log.add(100, "PSH::ERROR Failed to react to publish", e);
                }
                e.printStackTrace();
            }

        }

        @Override
        public void onBlockPublish(int avg, int num, AsciiBuffer objs_buf, AsciiBuffer comp_buf, AsciiBuffer orig_buf, AsciiBuffer desc_buf, byte type,
                byte sep, byte start, byte pri, BinaryReader ids) {

            // The whole block is dropped when its originator is filtered, except for types and for
            // registration links.
            if (type != 3 && !autoRegister && publishManager.getOriginatorFilter().isFiltered(orig_buf)) {
                return;
            }

            String comp = platform.intern(comp_buf);
            String orig = platform.intern(orig_buf);

            // The description names a known type when the publish manager has one; otherwise the
            // raw text is used.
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

                // Names end with ',', so the count of ',' is the object count. Example: "a,b,c,"
                // gives 3.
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

                for (int i = 0; i < nf; i++) {

                    int obj_id = 0;
                    int first_tmp = first;
                    int last = objs_buf.indexOf(',', first);

                    tmp_sub.wrap(objs_buf, first, last);

                    first = last + 1;

                    /* Lookup Id must be gathered separately !!! */
                    if (ids != null && ids.remaining() > 0) {
                        // Lookup ids come in the same order as the names. A read failure leaves id
                        // 0.
                        try {
                            obj_id = ids.readInt();
                        } catch (IOException e) {
                            // IGNORE
                        }
                    }

                    if (obj_id != 0) {
                        hasLookupIds = true;
                    }

                    // Each name is filtered on its own unless this link is a registration.
                    if (autoRegister || !publishManager.getOriginatorFilter().isFiltered(tmp_sub)) {

                        if (start != 0) {

                            String objname = objs_buf.substring(first_tmp, last);

                            try {

                                MkvObject obj = null;

                                // Type 1 records follow the same recordset rule as
                                // isPublishAllowed; other types in this branch are chains.
                                if (type == 1) {

                                    boolean allowPublish = true;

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

                                        // Outside routing, each object is added and registered at
                                        // once. In routing mode, objects are collected and sent
                                        // together after the loop.
                                        if (!mkv.isRouting()) {

                                            obj.setLookupId(obj_id);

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

                            // Removal checks mirror onPublish: missing, local or different-type
                            // objects are skipped.
                            if (obj == null || obj.isLocal() || obj.getMkvObjectType().intValue() != type) {
                                if (log != null && mkv.isLevelEnabled(100)) {
                                    log.add(100, "PSH::Publish   IN  ERROR object does not exist");
                                }
                                continue;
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

                // After the collected objects are sent, valid ones are registered on an add and
                // invalid ones removed on a delete, walking the list from the end.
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

            try {
                // A wrong object kind is logged and ignored.
                pat = (MkvPattern) obj;
            } catch (ClassCastException cce) {
                logObjectPrefix(100, obj, "PSH::Subscribe IN ERR [" + (toadd ? "ADD" : "DEL") + "] <-- " + remoteComponent + " [class cast exception] " + MkvObjectType.get(type)
                        + " [lookup_id=" + obj_id + "] ");
                return;
            }

            // Add: record the union mask, register the subscription, then send a snapshot of every
            // matching record.
            if (toadd) {

                addPatternMask(pat, mask);

                subscribeManager.addPatternSubscription(MkvConnection.this, pat, mask);

                ArrayList snapshots = publishManager.getPatternRecords(pat);

                int[] tmpMask = IntArrayPool.getCopy(mask.length);

                try {
                    for (int i = snapshots.size() - 1; i >= 0; i--) {
                        MkvRecord rec = (MkvRecord) snapshots.get(i);

                        // The requested bits are ORed into the pooled copy before each record's
                        // supply.
                        MaskUtils.orAssign(mask, tmpMask);

                        if (toadd) {
                            try {
                                supplyRecord(rec, tmpMask, true, now, false);
                            } catch (IOException e) {
                                onConnectionBroken(e);
                            } catch (MkvException me) {
                            }
                        }
                    }

                    // In routing mode, a remote pattern's subscription is forwarded upstream under
                    // the buffer listener. Connection errors are ignored.
                    if (!pat.isLocal() && mkv.isRouting()) {
                        try {
                            pat.subscribeDirect(buffer, mask);
                        } catch (MkvConnectionException me) {
                        }
                    }
                } finally {

                    // The pooled mask is returned and the snapshot list cleared even if a supply
                    // threw.
                    IntArrayPool.release(tmpMask);

                    snapshots.clear();
                    snapshots = null;

                }
            } else {
                // Removal undoes the mask and the subscription and, in routing mode, the upstream
                // subscription.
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

            // The subscriber is the path up to the first '/', or the whole path when it has none.
            // Example: "C1/R1" gives "C1".
            if (path != null && path.length() >= 0) {
                // The subscriber is everything up to the first '/'

                int idx = path.indexOf('/', 0);

                String subscriber = path.substring(0, idx > 0 ? idx : path.length());

                if (toadd) {

                    // A request naming the recordset itself is answered as Not Available with code
                    // 2.
                    if (MkvRecordset.isRecordsetName(objname)) {

                        MkvSubscriptionRequest request = new SubscriptionRequestImpl(MkvConnection.this, subscriber, recordName, null, mask, path.toString());

                        recset.consolidateSnapshot(request, null, (byte) 2, "Record Not Available");
                        return null;
                    }
                    // Counted only when a new subscriber entry was created.
                    boolean isNew = addSubscription(obj.getOrig(), recordName, subscriber, mask);

                    if (isNew) {
                        dispatcher.incSubRecIn();
                    }

                    // A remote recordset in routing mode forwards the request upstream; otherwise
                    // the request is answered here.
                    if (!recset.isLocal() && mkv.isRouting()) {
                        try {
                            recset.subscribe(recordName, null, mask, path);
                        } catch (MkvConnectionException me) {
                        }
                    } else {

                        try {

                            rec = publishManager.getMkvRecord(recordName);

                            MkvType rsType = recset.getMkvType();

                            // Trims the mask to the recordset type, then lists the names of the
                            // remaining fields in bit order.
                            rsType.trimMask(mask);

                            String[] fieldNames = new String[MaskUtils.cardinality(mask)];
                            int findex = 0;

                            for (int mindex = MaskUtils.firstSetBit(mask); mindex >= 0; mindex = MaskUtils.nextSetBit(mask, mindex)) {
                                fieldNames[findex++] = rsType.getFieldName(mindex);
                            }

                            MkvSubscriptionRequest request = new SubscriptionRequestImpl(MkvConnection.this, subscriber, recordName, fieldNames, mask, path.toString());

                            // Without a user listener, a missing record is answered as Not
                            // Available and an existing one is accepted with its current supply.
                            // With a listener, the request goes to it. Listener exceptions are
                            // logged.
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

                    // Looks the record up as a published object first, then by name.
                    if (rec == null) {
                        rec = publishManager.getRecordByName((CharSequence) objname);
                    }

                    int[] consolidatedMask = null;

                    try {
                        // Removes this connection's record subscription using a pooled copy,
                        // because removal may change the mask. In routing mode, the direct
                        // upstream subscription is also dropped.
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

                    // Then removes the requested bits from the subscriber's entry in this
                    // connection's table.
                    boolean isRemoved = false;

                    if (sub != null) {

                        // newMask starts as the subscriber's stored mask combined with the
                        // request.
                        int[] newMask = null;

                        try {
                            newMask = IntArrayPool.get(mask.length);
                            System.arraycopy(sub.getMask(), 0, newMask, 0, sub.getMask().length);
                            MaskUtils.andAssign(mask, newMask);

                            isRemoved = removeSubscription(obj.getOrig(), recordName, subscriber, mask);

                            // Check if local subscriptions require to handle
                            // the removal

                            if (getComponentName().equals(subscriber) && rec != null) {

                                // When the subscriber is this component, bits still wanted by the
                                // record's other subscribers are cleared from newMask. The
                                // upstream unsubscribe then drops only fields nobody else needs.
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

                            // Upstream unsubscribe with the reduced mask, in routing mode only.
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

                    if (isRemoved) {
                        dispatcher.decSubRecIn();
                    }
                }

                return rec;
            }

            // A null path is logged as an invalid subscription path.
            logObjectPrefix(100, obj, "PSH::Subscribe IN ERR [" + (toadd ? "ADD" : "DEL") + "] <-- " + remoteComponent + " [invalid subscription path] " + path
                    + " [lookup_id=" + obj_id + "] ");
            return null;
        }
        /**
         * Hold the last split or built forward path; the next message that builds or splits a path
         * overwrites them.
         */
        private final AsciiBuffer componentBuf;
        private final AsciiBuffer destBuf;

		private boolean isSubscriptionAllowed(MkvRecord rec, AsciiBuffer actualSubscriber) {
			// A message-queue record takes its first subscriber as its only allowed one. Later
			// requests pass when the link's component or the actual subscriber named in the
			// request matches, or when the peer is a router.
			if (rec.isQueueRecord()) {
				String expSub = rec.getAllowedSubscriber();
				if (expSub == null || expSub.isEmpty()) {
					if (remoteComponent != null && !remoteComponent.isEmpty()) {
						rec.setAllowedSubscriber(remoteComponent);
					}
				} else {
					final String actSub = (actualSubscriber != null) ? actualSubscriber.toString() : "";
					if (!expSub.equals(remoteComponent) && !expSub.equals(actSub) && !isRouter()) {
						return false;
					}
				}
			}
			return true;
		}

		private boolean handleRecordSubscribe(AsciiBuffer objname, int[] mask,
				byte type, byte start, byte snapshot, int checksum, int tstamp,
				byte tunnelledtype, int obj_id, AsciiBuffer path, TimestampHolder now, boolean toadd, MkvObject obj, boolean isViaRecordset,
				String recordName, AsciiBuffer actualSubscriber) {
			
			MkvRecord rec;
			try {
				rec = (MkvRecord) obj;
			} catch (ClassCastException cce) {
				
				logObjectPrefix(100, obj, "PSH::Subscribe IN ERR ["+((toadd)?"ADD":"DEL")+"]" +
			 			" <-- "+remoteComponent+" [class cast exception] "+MkvObjectType.get(type)+ " [lookup_id=" + obj_id +"] ");
					
				return false;
			}

			if (toadd) {
				
				// See if subscription is allowed
				if (!isSubscriptionAllowed(rec, actualSubscriber)) {
					if(mkv.isLogEnabled(100)) mkv.log.add(100, 
							"PSH:ERROR Subscription of MQ ["+rec.name+"] <-- "+remoteComponent + 
							(actualSubscriber != null ? " (actual: "+actualSubscriber+")" : "") +
							" refused. Allowed subscriber [" + rec.getAllowedSubscriber() + "]");
					try {
						// A refusal is answered with error 22 as a snapshot.
						supplyRecordError(rec, true, now, 
								(byte)22, 
								"The MessageQueue is private and only the legitimate consumer can subscribe to it");
					} catch (IOException e) {
						onConnectionBroken(e);
					} catch (MkvException e) {
					}
					return false;
				}
				
				// Adds and counts new subscriptions, sends a snapshot, and in routing mode routes
				// the subscription upstream. A send failure breaks the link; other errors are
				// ignored.
				boolean isNew = subscribeManager.addRecordSubscription(
						MkvConnection.this, rec, mask);
				
				if (isNew) dispatcher.incSubRecIn();
				
				try {
					supplyRecord(rec, mask, true, now, false);
				} catch (IOException e) {
					onConnectionBroken(e);
				} catch (MkvException e) {}
				
				if (!rec.isLocal() && mkv.isRouting()) {
					try {
						rec.routeSubscription(null, buffer, mask);
					} catch (MkvException e) {}
				}
				
			} else {
				
				// Removal mirrors this, and the counter drops only when the subscription actually
				// went away.
				boolean isRemoved = subscribeManager.removeRecordSubscription(
						MkvConnection.this, rec, mask);
				
				if (!rec.isLocal() && mkv.isRouting()) {
					try {
						rec.routeUnsubscription(buffer, mask);
					} catch (MkvConnectionException e) {}
				}
				
				if (isRemoved) dispatcher.decSubRecIn();
				
			}

			return true;
		}

		private MkvChain handleChainSubscribe(AsciiBuffer objname, int[] mask,
				byte type, byte start, byte snapshot, int checksum, int tstamp,
				byte tunnelledtype, int obj_id, AsciiBuffer path, boolean toadd, MkvObject obj, boolean isViaRecordset,
				String recordName, int[] requestedMask, int[] prefetchMask) {
	
			MkvChain chain;
			try {
				chain = (MkvChain) obj;
			} catch (ClassCastException cce) {
				
				logObjectPrefix(100, obj, "PSH::Subscribe IN ERR ["+((toadd)?"ADD":"DEL")+"]" +
			 			" <-- "+remoteComponent+" [class cast exception] "+MkvObjectType.get(type)+ " [lookup_id=" + obj_id +"] ");
					
				return null;
			}
			
			// Adds or removes this connection's chain subscription before anything is sent.
			if (toadd) {
				subscribeManager.addChainSubscription(MkvConnection.this, chain);
			} else {
				subscribeManager.removeChainSubscription(MkvConnection.this, chain);
			}
			
			// Prefetch is requested when the request mask has any bit set. A chain counts as
			// available when adding and it is local or non-empty; in routing mode its prefetch
			// data must also be present.
			boolean prefetchRequested = requestedMask != null && !BitMaskUtil.isEmpty(requestedMask);
			boolean chainAvailable = toadd && (chain.isLocal() || chain.size() > 0);
			boolean prefetchChainDataAvailable = 
					toadd && 
					mkv.isRouting() && 
					chain.hasPrefetchData(prefetchMask);
			
			// An available chain is sent at once, followed by a prefetch-completed message when
			// prefetch was asked for. Otherwise a prefetch request registers this connection as a
			// pending snapshot on the chain.
			if (chainAvailable && (!mkv.isRouting() || prefetchChainDataAvailable)) {
				try {
					getPathTracker(path);
					supplyChain(chain, true, prefetchRequested ? componentBuf : null, prefetchMask, (MkvRecordListener) null);
					
					// sends prefetch completed event after chain supply
					if (prefetchRequested) {
						if (mkv.isLogLevelOrTraced(30, chain)) {
							log.add(
									100, 
									"PSH::Supply    OUT       --> " + remoteComponent + " " + 
											chain.getName() + " " + 
											"[local_id="+chain.getLocalId()+"] " +
											"[remote_id="+chain.getRemoteId()+"] " +
											" [PREFETCH COMPLETED]" +
											"  [path=" + path + "]");
						}
						connection.sendObjectPrefetch(chain.getLocalId(), componentBuf, requestedMask);
					}
				} catch (IOException e) {
					onConnectionBroken(e);
				}
			} else if (prefetchRequested) {
				chain.addPendingSnapshot(MkvConnection.this);
			}

			// In routing mode, the subscription is forwarded with the path extended by this
			// component's name. Prefetch is requested upstream only when the data is not already
			// available here.
			if (!chain.isLocal() && mkv.isRouting()) {
				try {
					if (toadd) {
						deleteMask.reset();
						deleteMask.writeRaw(path);
						deleteMask.writeByte('/');
						deleteMask
								.writeBytes(mkv.getProperties().getComponentName());
						componentBuf.assign(deleteMask.getBuffer(), 0, deleteMask.size());
						chain.forwardSubscribe(chainSubscriptions, componentBuf, prefetchMask, !prefetchChainDataAvailable);
					} else {
						chain.unsubscribeInternal(chainSubscriptions);
					}
				} catch (MkvException e1) {}
			}
			return chain;
		}

		@Override
		public void onSubscribe(AsciiBuffer objname, int[] mask, byte type,
				byte start, byte snapshot, int checksum, int tstamp, byte tunnelledtype, 
				int obj_id, AsciiBuffer path, int[] requestedMask, int[] prefetchMask, AsciiBuffer actualSubscriber) {

			if (obj_id != 0) {
				hasLookupIds = true;
			}
			
			boolean toadd = start != 0;
			
			// Looks the target up by local id and name.
			MkvObject obj = publishManager.findMkvObjectByLocId(objname, obj_id);
			
			boolean isViaRecordset = isRecordsetTunnel(type, tunnelledtype);
			String recordName = null;
			// Recordset members are subscribed through their recordset object. Once this happens,
			// the connection also sends Not Available supplies on unpublish.
			if (isViaRecordset) {
				recordName = objname.toString();
				obj = publishManager.findMkvObject(
						MkvRecordset.getRecorsetName(recordName), 
						false, 
						false);
				notifyUnavailable = true;
			}
			// Falls back to a lookup by name; an object that is still missing is logged and the
			// request dropped.
			if (obj == null) {
				obj = publishManager.getRecordByName(objname);
				if (obj == null) {
					logObject(100, null, objname, obj_id,
							"PSH::Subscribe IN ERR [" + ((toadd) ? "ADD" : "DEL") + "]"
									+ " <-- " + remoteComponent + " "
									+ MkvObjectType.get(type) + " ");
					return;
				}
			}
			
			if(log != null && mkv.isLevelEnabled (90)) {
				log.add(
						90, 
						"PSH::Subscribe IN  [" + ((toadd) ? "ADD" : "DEL") + "]" 
								+ ((isViaRecordset) ? "[RECORDSET]" : "")
						+ " <-- " + remoteComponent + " "
						+ ((isViaRecordset)?recordName:obj.getName()) + " " + 
						"[local_id="+obj.getLocalId()+"] " +
						"[remote_id="+obj.getRemoteId()+"]" +
						((requestedMask != null) ? "  [requestedMask=" + BitMaskUtil.toBinaryString(requestedMask) + "] "  : "") + "]" +
						((prefetchMask != null) ? "  [prefetchMask=" + BitMaskUtil.toBinaryString(prefetchMask) + "] "  : "") +
						((path != null) ? " [path=" + path + "]" : "") + 
						((actualSubscriber != null) ? " [subscriber=" + actualSubscriber + "]" : "") +
						" " +
						"[CHKSUM=" +checksum+ "] " +
						"[TSTAMP=" +tstamp+ "] " + 
						"[mask=" + BitMaskUtil.toBinaryString(mask) + "]");
			}
			
			// Record family: tunneled 10 is a pattern, 11 a recordset member, anything else a
			// plain record. Events fire for patterns always, for recordset members only on removal
			// of a found record, and for records when the handler accepted the request.
			if (type == 1) {
				// record subscription: dispatch the events only if the subscription was handled
				boolean notify = true;
				TimestampHolder now = TimestampHolder.acquire();
				if (tunnelledtype == 10) {
					handlePatternSubscription(objname, mask, type, start,
							snapshot, checksum, tstamp, tunnelledtype, obj_id,
							path, now, toadd, obj, isViaRecordset,
							recordName);
				} else if (tunnelledtype == 11) {
					obj = handleRecordsetSubscription(objname, mask, type, start,
							snapshot, checksum, tstamp, tunnelledtype, obj_id,
							path, now, toadd, obj, isViaRecordset,
							recordName);
					notify = obj != null && !toadd;
				} else {
					notify = handleRecordSubscribe(objname, mask, type, start,
							snapshot, checksum, tstamp, tunnelledtype, obj_id,
							path, now,
							toadd, obj, isViaRecordset, recordName, actualSubscriber);
				}
				if (notify) {
					mkv.getEventDispatcher().dispatchObjectEvent(obj, toadd);
					mkv.getEventDispatcher().dispatchSubscriptionEvent(
							MkvConnection.this, obj, mask, toadd);
				}

			} else if (type == 0) {
				// Chains fire events whenever the cast succeeded.
				MkvChain chain = handleChainSubscribe(objname, mask, type, start,
						snapshot, checksum, tstamp, tunnelledtype, obj_id,
						path, toadd, obj, isViaRecordset, recordName, requestedMask, prefetchMask);
				if (chain != null) {
					mkv.getEventDispatcher().dispatchObjectEvent(chain, toadd);
					mkv.getEventDispatcher().dispatchSubscriptionEvent(MkvConnection.this,
							chain, null, toadd);
				}
			}
		}

		@Override
		public void onTransactionRequest(AsciiBuffer obj, byte objtype, int id,
				AsciiBuffer path, AsciiBuffer remote, BinaryReader supply, byte tunneled_type, int obj_id,
				AsciiBuffer callerName, AsciiBuffer registrationToken,
				AsciiBuffer inetAddress) {
			
			if (obj_id != 0) {
				hasLookupIds = true;
			}
			
			try {
	
				MkvObject mkvobj = publishManager.findMkvObjectByLocId(obj, obj_id);

				// No id and no match means the target is a recordset member found by name.
				boolean isViaRecordset = obj_id == 0 && mkvobj == null;
				if (isViaRecordset) {
					mkvobj = publishManager.getRecordByName(obj.toString());
				}
				
				if (mkvobj == null || obj == null || supply == null) {
					logObject(100, mkvobj, obj, obj_id,
							"PSH::Trans IN ERR <-- " + remoteComponent + " "
							+ ((obj == null) ? "[obj==null] " : "")
							+ ((supply == null) ? "[supply==null] " : "")
							);
					return;
				}
				
				// Caller info is created only when at least one of its three parts is non-empty.
				MkvCallerInfoImpl callerInfo = null;
				if (callerName.length() != 0 || registrationToken.length() != 0 || inetAddress.length() != 0) {
					callerInfo = CallerInfoFactory.createCallerInfo(callerName.toString(), registrationToken.toString(), inetAddress.toString());
				}
		
				if(log != null && mkv.isLevelEnabled (50)) {
					String extendedInfo = (callerInfo != null) ? callerInfo.toString() : "";
					log.add(
							50,
							"PSH::Trans      IN  [REQ] <-- "
									+ "[" + id + "] " + remoteComponent + " "
									+ mkvobj.getName()+ " " +
									"[obj_local_id="+mkvobj.getLocalId()+"] " +
									"[obj_remote_id="+mkvobj.getRemoteId()+"]" +
									" [callerInfo=" + extendedInfo + "]");
				}
	
				// A remote object in routing mode is forwarded to the connection it came from,
				// with this component appended to the path and the supply copied into pendingBuf.
				// A missing connection drops the request.
				if (!mkvobj.isLocal() && mkv.isRouting()) {
					// Forward the request to the connection the object comes from
					MkvConnection cout = platform.getClientManager().findConnection(mkvobj.getFrom());
					if (cout == null) return;
					
					deleteMask.reset();
					deleteMask.writeRaw(path);
					deleteMask.writeByte('/');
					deleteMask
							.writeBytes(mkv.getProperties().getComponentName());
					componentBuf.assign(deleteMask.getBuffer(), 0, deleteMask.size());
					
					pendingBuf.reset();
					pendingBuf.writeFrom(supply);
					
					
					if(log != null && mkv.isLevelEnabled (50)) {
						String extendedInfo = (callerInfo != null) ? callerInfo.toString() : "";
						log.add(
								50,
								"PSH::Trans     OUT   [REQ] --> "
										+ "[" + id + "] " + cout.getRemoteComponent() + " "
										+ mkvobj.getName() + " " +
										"[obj_local_id="+mkvobj.getLocalId()+"] " +
										"[obj_remote_id="+mkvobj.getRemoteId()+"]" +
										" [callerInfo=" + extendedInfo + "]");
					}
					
					try {
						cout.connection.sendTransactionRequest(mkvobj.getName(),
								objtype, componentBuf, remote, id, pendingBuf, tunneled_type, mkvobj.getRemoteId(), callerInfo);
						platform.recordFlushCandidate(cout);
					} catch (IOException e) {
						cout.onConnectionBroken(e);
					} catch (MkvInvalidSupplyException e) {
						if(log != null && mkv.isLevelEnabled (100)) {
							log.add(
									100, 
									"PSH::PSH::ERROR transaction request on {"+obj+"} exceeds max size " +
									"for connection to component {"+cout.getRemoteComponent()+"}");
						}
					} catch (MkvException e) {}
					
				} else {
	
	
					// Locally, only a supply whose first byte is 14 is decoded; any other value
					// returns silently.
					byte st = supply.readByte();
					if (st != 14) {
						return;
					}
	
					// The decoder is reset to nine slots: reader 1 holds the field data and int
					// array 2 the mask.
					decoder.reset(9);
					MessageDecoder.decodeFields(supply, st, decoder);
	
					BinaryReader message = decoder.readers[1];
					final int mask[] = decoder.intArrays[2];
	
					if (objtype == 1) {
						MkvRecord rec = null;
						try {
							rec = (MkvRecord) mkvobj;
						} catch (ClassCastException cce) {
							logObjectPrefix(100, mkvobj,
									"PSH::Trans IN ERR <-- " + remoteComponent
											+" [class cast exception] "+"[lookup_id=" + obj_id +"] ");
							return;
						}
						
						
			        	MkvType type = rec.getMkvType();
			        	if(type != null) {
			        		int num = 0;
			        		for(int i = 0; i < type.size(); i++) {
								if (BitMaskUtil.isSet(mask, i)) {
									++num;
								}
							}
				           	// The mask and data are written as a delta into a fresh cursor of the
				           	// record's type. Records without a type are ignored.
				           	SupplyCache sup = type.createCursor();
				           	sup.writeDelta (mask, null, message);
	
				           	TransactionRequest trreq = 
								mkv.getFetchManager().createTransactionRequest(rec,	path.toString(),
											id, remote.toString(), sup, callerInfo);
				           	
							if(log != null && mkv.isLevelEnabled (-1)) {
								final String supdet = MkvRecordImpl.describe(rec.getMkvType(), sup, false, false, mask, mask);
								log.add(-1,
										"PSH::Trans      IN  [REQ] <-- "
												+ "[" + id + "] " + remoteComponent + " ["
												+ mkvobj.getName() + "] "+
												supdet);
							}
				           	
							// Global listeners see the call before the event dispatcher does.
							if (trreq != null) {
								for(GlobalEventListener g : mkv.getGlobalEventListners()) {
									g.onCall(trreq, remoteComponent);
								}
	
								mkv.getEventDispatcher().dispatchTransactionRequest(
										trreq);
							}
			        	}
					}
				}
			} catch (Exception e) {
				if(log != null && mkv.isLevelEnabled (100)) {
					log.add(
							100, 
							"PSH::ERROR Failed to react to transaction", e);
				}
				e.printStackTrace();
			}
		}

		@Override
		public void onTransactionResponse(int trid, AsciiBuffer path,
				AsciiBuffer remote, byte err, AsciiBuffer errstr) {

			if(log != null && mkv.isLevelEnabled (50)) {
				log.add(
						50,
						"PSH::Trans      IN  [RES] <-- " + "[" + trid + "] ["
								+ path + "]" + " result [" + err + "," + errstr
								+ "]");
			}

			// Routing with a non-empty path: the last path segment names the next hop, and the
			// rest of the path travels on with the response.
			if (path.length() > 0 && mkv.isRouting()) {
				// forward to originator
				splitPath(path);
				MkvConnection cout = platform.getClientManager().findConnection(destBuf);
				if (cout == null) return;
				
				if(log != null && mkv.isLevelEnabled (50)) {
					log.add(
							50,
							"PSH::Trans     OUT [RES] --> " + "[" + trid + "] "
									+ "result  [" + err + "," + errstr + "]");
				}

				try {
					cout.connection.sendTransactionResponse(trid, componentBuf, remote, err, errstr);
					platform.recordFlushCandidate(cout);
				} catch (MkvInvalidSupplyException e) {
					if(log != null && mkv.isLevelEnabled (100)) {
						log.add(
								100, 
								"PSH::PSH::ERROR transaction response [" + trid + "] exceeds max size " +
								"for connection to component {"+cout.getRemoteComponent()+"}");
					}
				} catch (IOException e) {
					cout.onConnectionBroken(e);
				}
	
			} else {
				// Otherwise the request is found by id, and unknown ids are logged. The delay is
				// sampled, then global listeners and the request's own listener get the result;
				// listener exceptions are logged.
				TransactionRequest trreq = mkv.getFetchManager().findTransactionRequest(trid);
				if (trreq == null) {
					if(log != null && mkv.isLevelEnabled (50)) {
						log.add(
								50,
								"PSH::Trans      IN  [RES] <-- " + "[" + trid
										+ "] [id not found]");
					}
					return;
				}
				
				MkvE2EDelaySampler tcSampler = getSampler(trreq.getRecord().getOrig());
				if(tcSampler != null) {
					tcSampler.sampleUsemsecsUnitsDelay(MkvSupplyTimeStamp.diffSupplyTimeStamp(trreq.getTimestamp(), mkv.timeStamp.get()));
				}
				
				try {
					for(GlobalEventListener g : mkv.getGlobalEventListners()) {
						g.onResult(trreq, getRemoteComponent(), err, errstr.toString());
					}
					trreq.listener.onResult(trreq, err, errstr.toString());
				} catch (Throwable t) {
					if(log != null && mkv.isLevelEnabled (100)) {
						log.add(
								100, 
								"PSH:ERROR Exception in user-defined listener", t);
					}
				}
				
				
			}
		}

		/**
		 * Applies a chain supply: reads the record names selected by the mask,
		 * inserts them into the local chain and then forwards (routing) or
		 * notifies the subscribers.
		 */
		private void applyChainUpdate(AsciiBuffer obj, BinaryReader message, int[] mask, byte objtype, byte snapshot, int tstamp, byte errcode, AsciiBuffer errmsg, int checksum, byte tunneledtype, int obj_id,
				double muts, com.selvolix.utils.AsciiBuffer path, int[] acceptedMask, MkvObject mkvObject, byte prefetch) throws Exception {
			MkvChain chain = null;
			boolean changed = false;
			try {
				chain = (MkvChain) mkvObject;
			} catch (ClassCastException cce) {
				logObjectPrefix(100, mkvObject, "PSH::Supply IN ERR <-- " + remoteComponent + " [class cast exception] " + MkvObjectType.get(tunneledtype) + " [lookup_id=" + obj_id + "] ");
				return;
			}
			// The chain must be valid and subscribed; otherwise the update is logged and dropped.
			boolean isSub = chain.isSubscribed();
			if (chain.isValid() && isSub) {
				int start;
				// Snapshot values 0 and 1 replace the content from position 0. Other values append
				// at the current end.
				if (snapshot == 0) {
					chain.clearRecords();
					start = 0;
					changed = true;
				} else if (snapshot == 1) {
					chain.clearRecords();
					start = 0;
					changed = true;
				} else {
					start = chain.size();
				}
				// Each supply renews the chain's activity timestamp.
				markChainActive(chain);

				BinaryReader din = message;
				int dinPos = din.getPosition();

				// deserialize record names
				java.util.ArrayList recs = new java.util.ArrayList();
				StringBuilder listOfRecords = new StringBuilder();
				// Checks 32 bits per mask word; for example, 2 words check 64 slots. Each set bit
				// has one name: its length including the terminator, the characters, then the
				// terminator byte.
				int sz = mask.length << 5;
				for (int i = 0; i < sz; i++) {
					if (BitMaskUtil.isSet(mask, i)) {
						int l1 = din.readInt();
						String s = din.readString(l1 - 1);
						din.readByte();
						recs.add(s);
						if (mkv.isLogLevelOrTraced(10, chain))
							listOfRecords.append(s).append(",");
					}
				}
				if (!changed) {
					changed = !recs.isEmpty();
				}

				// Inserts the names and measures the size change under the chain's lock.
				synchronized (chain) {
					int prevlen = chain.size();
					chain.insertRecords(recs, start);
					recs.clear();
					recs = null;

					int newlen = chain.size();

					if (log != null) {

						if (mkv.isLogLevelOrTraced(10, chain)) {
							String slog;
							if (((snapshot & 0xff) == 255) || ((snapshot == 0))) {
								slog = "PSH::Supply    IN  [IDL] <-- " + remoteComponent + " " + chain.getName() + " [local_id=" + chain.getLocalId() + "][remote_id=" + chain.getRemoteId() + "]" + (prefetch != 0 ? "  [PREFETCH]  " : "") + "[" + errmsg + "][" + checksum + "][" + tstamp + "][" + prevlen
										+ "," + newlen + "]";
							} else {
								slog = "PSH::Supply    IN  [SNP] <-- " + remoteComponent + " " + chain.getName() + " [local_id=" + chain.getLocalId() + "][remote_id=" + chain.getRemoteId() + "]" + (prefetch != 0 ? "  [PREFETCH]  " : "") + "[" + errmsg + "][" + checksum + "][" + tstamp + "][" + prevlen
										+ "," + newlen + "]";
							}
							log.add(100, slog);
						}
						if (mkv.isLogLevelOrTraced(-1, chain))
							log.add("PSH::SUP " + chain.getName() + " <-- " + remoteComponent + " snap[" + snapshot + "] listObjs[" + listOfRecords + "]");
					}

					// In routing mode, 255 or 0 ends the snapshot. The reader is rewound to its
					// start so the original bytes can be republished to downstream subscribers.
					if (mkv.isRouting()) {
						if (((snapshot & 0xff) == 255) || ((snapshot == 0))) {
							onChainEvent(chain);
						}

						din.setPosition(dinPos);
						MkvDataOutput dout = new MkvDataOutput(din, mkv.supportsUnicode());
						chain.publishSupply(dout, mask, snapshot, errcode, errmsg, prefetch != 0);
					}
				}

				// Locally, subscribers get a SET action when anything changed, and the chain turns
				// idle on 255 or 0.
				if (!mkv.isRouting()) {
					if (changed)
						mkv.getSubscribeManager().dispatchChainSupply(chain, null, -1, MkvChainAction.SET);
					if (((snapshot & 0xff) == 255) || ((snapshot == 0))) {
						onChainEvent(chain);
					}
				}
			} else {

				// Invalid or unsubscribed chains are logged.
				logObjectPrefix(100, mkvObject, "PSH::Supply IN ERR <-- " + remoteComponent + (!isSub ? " [not subscribed] " : " ") + MkvObjectType.get(tunneledtype) + " [lookup_id=" + obj_id + "] ");
				return;

			}

		}

		private void applyRecordsetUpdate(AsciiBuffer obj, BinaryReader message, int[] mask, byte objtype, byte snapshot, int tstamp, byte errcode, AsciiBuffer errmsg, int checksum, byte tunneledtype, int obj_id,
				double muts, com.selvolix.utils.AsciiBuffer path, int[] acceptedMask, MkvObject mkvObject, String recordName, byte prefetch) throws Exception {
			MkvRecordset recset = null;
			try {
				recset = (MkvRecordset) mkvObject;
			} catch (ClassCastException cce) {
				logObjectPrefix(100, mkvObject, "PSH::Supply IN ERR <-- " + remoteComponent + " [class cast exception] " + MkvObjectType.get(tunneledtype) + " [lookup_id=" + obj_id + "] ");
				return;
			}
			if (!recset.isValid()) {
				logObjectPrefix(100, mkvObject, "PSH::Supply IN ERR <-- " + remoteComponent + " " + MkvObjectType.get(tunneledtype) + " [lookup_id=" + obj_id + "] ");
				return;
			}

			// Every recordset supply counts as a received snapshot.
			dispatcher.incMsgRecSnpRecv();
			// The path must resolve to a route; otherwise the update is dropped.
			Pair<MkvConnection, Pair<String, String>> info = recset.resolveRoute(path.toString(), false);
			if (info == null)
				return;

			if (mkv.isLogLevelOrTraced(10, mkvObject))
				log.add(100, "PSH::Supply    IN  [ADD][RECORDSET] <-- " + remoteComponent + " " + recordName + " [local_id=" + mkvObject.getLocalId() + "][remote_id=" + mkvObject.getRemoteId() + "][" + errcode + "][" + errmsg + "][0][" + tstamp + "] [" + muts + "] [mask=" + (mask != null ? BitMaskUtil.toBinaryString(mask) : "<empty>") + "] [acceptedMask=" + (acceptedMask != null ? BitMaskUtil.toBinaryString(acceptedMask) : "<empty>") + "]");

			// Consolidates the subscription for the record and returns a pooled mask, released in
			// the finally block. The record is created when missing, and its timing is updated.
			int[] accMask = recset.consolidateSubscription(recordName, mask, acceptedMask, errcode, errmsg.toString(), info, MkvConnection.this, true);
			MkvRecord rec = recset.getOrCreateRecord(recordName);
			stampRecord(rec, tstamp, muts, snapshot);
			boolean toNotify = false;
			boolean errchanged = rec.getErrorCode() != errcode;

			try {
				// A remote recordset in routing mode forwards the update along the resolved route.
				// Otherwise the fields are applied and listeners told, with error 24 treated as a
				// reject and error 2 as Not Available.
				if (!mkvObject.isLocal() && mkv.isRouting()) {
					((MkvRecordset) mkvObject).forwardSupply(obj, message, mask, objtype, snapshot, tstamp, errcode, errmsg, checksum, tunneledtype, obj_id, muts, info.second.first, accMask, rec, info.first);
				} else {
					toNotify = updateRecordFields(rec, mask, message, snapshot, errcode, errmsg, prefetch != 0);
					if (toNotify) {
						notifyListeners(rec, mask, snapshot, errcode == 24, errcode == 2, errchanged);
						if (rec.getErrorCode() == 2)
							rec.onNotAvailable();
					}
				}
				// Outside routing, errors other than 0 and 2 also trigger the record's supply
				// error handling.
				if (!mkv.isRouting())
					if (errcode != 0 && errcode != 2)
						rec.onSupplyError();
			} finally {
				if (accMask != null)
					com.selvolix.pool.IntArrayPool.release(accMask);
			}
		}

		private void applyRecordUpdate(AsciiBuffer obj, BinaryReader message, int[] mask, byte objtype, byte snapshot, int tstamp, byte errcode, AsciiBuffer errmsg, int checksum, byte tunneledtype, int obj_id,
				double muts, com.selvolix.utils.AsciiBuffer path, int[] acceptedMask, MkvObject mkvObject, String recordName, boolean isViaRecordset, byte prefetch) throws Exception {
			MkvRecord rec = null;
			try {
				rec = (MkvRecord) mkvObject;
			} catch (ClassCastException cce) {
				logObjectPrefix(100, mkvObject, "PSH::Supply IN ERR <-- " + remoteComponent + " [class cast exception] " + MkvObjectType.get(tunneledtype) + " [lookup_id=" + obj_id + "] ");
				return;
			}

			if (!rec.isValid()) {
				logObjectPrefix(100, mkvObject, "PSH::Supply IN ERR <-- " + remoteComponent + " " + MkvObjectType.get(tunneledtype) + " [lookup_id=" + obj_id + "] ");
				return;
			}

			// A checksum of 0 skips the check. Any other value that differs from the record's
			// drops the update.
			if (checksum != 0 && checksum != rec.getChecksum()) {
				if (mkv.isLogLevelOrTraced(100, rec))
					log.add(100, "PSH::Supply    IN  [CHK FAILED] <-- " + remoteComponent + " " + rec.getName() + " [local=" + rec.getChecksum() + " , in=" + checksum + "]");
				return;
			}

			if (mkv.isLogLevelOrTraced(10, rec)) {
				String slog;
				if ((snapshot == 0)) {
					slog = "PSH::Supply    IN  [ADD]" + (isViaRecordset ? "[RECORDSET]" : "") + " <-- " + remoteComponent + " " + rec.getName() + " [local_id=" + rec.getLocalId() + "][remote_id=" + rec.getRemoteId() + "]" + (prefetch != 0 ? "  [PREFETCH] " : "") + " [" + errcode + "][" + errmsg + "][" + checksum+"][" + tstamp + "] [" + muts + "]";
				} else {
					slog = "PSH::Supply    IN  [SNP]" + (isViaRecordset ? "[RECORDSET]" : "") + " <-- " + remoteComponent + " " + rec.getName() + " [local_id=" + rec.getLocalId() + "][remote_id=" + rec.getRemoteId() + "]" + (prefetch != 0 ? "  [PREFETCH] " : "") + " [" + errcode + "][" + errmsg + "][" + checksum+"][" + tstamp + "] [" + muts + "]";
				}
				log.add(100, slog);
			}

			if (snapshot != 0) {
				dispatcher.incMsgRecSnpRecv();
			}

			MkvType type = rec.getMkvType();

			if (type == null) {
				if (mkv.isLogLevelOrTraced(100, rec))
					log.add(100, "PSH::Supply    IN  [TYPE NOT FOUND] <-- " + remoteComponent + " " + rec.getName() + " [local=" + rec.getChecksum() + " , in=" + checksum + "]");
				return;
			}

			stampRecord(rec, tstamp, muts, snapshot);

			// Prefetched supply: subscribe the record with a copy of the mask.
			if (prefetch != 0) {
				getPathTracker(path);
				int[] copy = com.selvolix.pool.IntArrayPool.get(mask.length);
				System.arraycopy(mask, 0, copy, 0, mask.length);
				subscribeManager.subscribeRecord(rec, copy, getPathTracker(componentBuf), false);
				com.selvolix.pool.IntArrayPool.release(copy);
			}

			boolean toNotify = false;
			boolean errchanged = rec.getErrorCode() != errcode;
			// Remote records in routing mode: pass-through records are routed as a whole, and
			// others apply only their subscribed fields. In both cases listeners are told when
			// something was applied.
			if (!rec.isLocal() && mkv.isRouting()) {
				if (!rec.isPassThrough()) {
					if (mkv.isLogLevelOrTraced(90, rec)) {
						StringBuilder sb = new StringBuilder();
						if (!rec.hasSubscribedFields(mask, sb))
							log.add(100, "PSH::Supply    IN  [WARN] <-- " + remoteComponent + " " + rec.getName() + " [local_id=" + rec.getLocalId() + "][remote_id=" + rec.getRemoteId() + "][mask=" + BitMaskUtil.toBinaryString(mask) + "][submask=" + sb.toString() + "] no fields subscribed");
					}
					toNotify = rec.applyRoutedFields(mask, message, snapshot != 0, errcode, errmsg, prefetch != 0) > 0;
				} else {
					toNotify = rec.routeSupply(obj, message, mask, objtype, snapshot, tstamp, errcode, errmsg, checksum, tunneledtype, obj_id, muts) > 0;
				}
			} else {
				// Local records, or any record outside routing mode, read the fields directly.
				toNotify = updateRecordFields(rec, mask, message, snapshot, errcode, errmsg, prefetch != 0);
			}

			if (toNotify) {
				// Not Available records also run onNotAvailable after the listeners.
				boolean notAvailable = rec.getErrorCode() == 2;
				notifyListeners(rec, mask, snapshot, false, notAvailable, errchanged);
				if (notAvailable) {
					rec.onNotAvailable();
				}
			}

		}

		private void stampRecord(MkvRecord rec, int tstamp, double muts, int snapshot) {
			double currentTime = Mkv.currentTimeMillis();
			// The delay sample is discarded for a snapshot that repeats the last timestamp or that
			// arrives before any supply.
			recordLatency(rec, tstamp, muts, currentTime, snapshot != 0 && (tstamp == rec.getLastTStamp() || rec.getLastSupply() == null));
			rec.setLastTStamp(tstamp);

			rec.setMuts(muts);

		}

		private boolean updateRecordFields(MkvRecord rec, int[] mask, BinaryReader message, int snapshot, byte errcode, CharSequence errmsg, boolean prefetch) throws Exception {
			int count = 0;
			boolean errchanged = false;
			String supdet = null;
			// Fields and error are set together under the record's lock; the trace dump is built
			// inside the lock and logged outside it.
			synchronized (rec) {
				count = rec.readFields(mask, message, prefetch);
				errchanged = rec.setError(errcode, errmsg);
				if (mkv.isLogLevelOrTraced(-1, rec))
					supdet = MkvRecordImpl.describe(rec.getMkvType(), rec.getSupply(), false, snapshot != 0, mask, mask);
			}
			if (mkv.isLogLevelOrTraced(-1, rec))
				log.add("PSH::SUP " + rec.getName() + " <-- " + remoteComponent + " " + (supdet == null ? "" : supdet));
			if (count > 0 || errchanged) {
				mkv.getCopyFromPool().countSupply(count, snapshot != 0);
			}
			// True when a field or the error changed.
			return count > 0 || errchanged;
		}

		private void notifyListeners(MkvRecord rec, int[] mask, int snapshot, boolean isReject, boolean isNotAvailable, boolean errchanged) {
			// Routing components notify no local listeners here. Global listeners get a filled
			// notify buffer, which is always returned to its pool.
			if (!mkv.isRouting()) {
				if (!mkv.getGlobalEventListners().isEmpty()) {
					SupplyTarget tonotify = null;
					try {
						tonotify = MkvSubscribeManager.acquireNotifyBuffer();
						if (rec.fillSupply(tonotify, mask, mask, snapshot != 0, false)) {
							for (GlobalEventListener g : mkv.getGlobalEventListners()) {
								g.onUpdate(rec, tonotify, snapshot != 0);
							}
						}
					} finally {
						if (tonotify != null)
							MkvSubscribeManager.releaseNotifyBuffer(tonotify);
					}
				}
				subscribeManager.dispatchSupply(rec, mask, snapshot != 0, isReject, isNotAvailable, errchanged, false);
			}
		}

		// True when the record has to be looked up by name: nothing was found
		// by id, the object found is not a record, or its name differs.
		private boolean needsRecordLookup(com.selvolix.utils.AsciiBuffer obj, MkvObject mkvObject) {
			return mkvObject == null
					|| mkvObject.getMkvObjectType() != MkvObjectType.RECORD
					|| (obj.length() > 0 && !obj.equalsString(mkvObject.getName()));
		}

		/**
		 * Routes an incoming supply to the chain, record or recordset it names.
		 */
		@Override
		public void onSupply(AsciiBuffer obj, BinaryReader message, int[] mask, byte objtype, byte snapshot, int tstamp, byte errcode, AsciiBuffer errmsg, int checksum, byte tunneledtype, int obj_id, double muts,
				com.selvolix.utils.AsciiBuffer path, int[] acceptedMask, byte prefetch) {
			// Pending supplies are dispatched before this one is handled.
			pendingQueue.dispatchPendingSupplies();

			MkvObject mkvObject = findObjectByName(obj, obj_id);
			// check if it is a message for a recordset sub-record.
			// In case it is we retrieve its name and retrieve the recordset
			// like it was a normal obj
			boolean isRecordsetSnapshot = objtype == 1 && prefetch == 0 && path != null && path.length() != 0;
			// Without an id, the record counts as reached through a recordset.
			boolean isViaRecordset = obj_id == 0;
			String recordName = null;
			// Recordset snapshots address the recordset named by the record's prefix. Other record
			// supplies whose lookup fails are retried by name.
			if (isRecordsetSnapshot) {
				recordName = obj.toString();
				mkvObject = publishManager.findMkvObject(MkvRecordset.getRecorsetName(recordName), false, false);
				isViaRecordset = true;
			} else if (objtype == 1 && needsRecordLookup(obj, mkvObject)) {
				mkvObject = publishManager.getRecordByName((CharSequence) obj.toString());
				isViaRecordset = true;
			}
			if (mkvObject == null) {
				// Error 2 for an unknown object is a Not Available answer and is only traced.
				if (errcode != 2) {
					logObject(100, null, obj, obj_id, "PSH::Supply IN ERR <-- " + remoteComponent + " " + MkvObjectType.get(tunneledtype) + " ");
				} else {
					if (mkv.isLogEnabled(10) || mkv.getProperties().isObjectSupplyFilter(recordName))
						log.add(100, "PSH::Supply    IN  [ADD][RECORDSET] <-- " + remoteComponent + " " + recordName + " [local_id=" + obj_id + "][remote_id=" + obj_id + "][" + errcode + "][" + errmsg + "][0]["
								+ tstamp + "] [" + muts + "]");
				}
				return;
			}

			try {
				// Type 0 goes to chains, and type 1 to records or recordset snapshots; other types
				// are ignored. Exceptions are logged and never leave the callback.
				switch (objtype) {
					case 0 :
						applyChainUpdate(obj, message, mask, objtype, snapshot, tstamp, errcode, errmsg, checksum, tunneledtype, obj_id, muts, path, acceptedMask, mkvObject, prefetch);
						break;
					case 1 :
						if (isRecordsetSnapshot) {
							applyRecordsetUpdate(obj, message, mask, objtype, snapshot, tstamp, errcode, errmsg, checksum, tunneledtype, obj_id, muts, path, acceptedMask, mkvObject, recordName, prefetch);
						} else {
							applyRecordUpdate(obj, message, mask, objtype, snapshot, tstamp, errcode, errmsg, checksum, tunneledtype, obj_id, muts, path, acceptedMask, mkvObject, recordName, isViaRecordset, prefetch);
						}
						break;
					default :
						break;
				}
			} catch (IOException ioe) {
				if (log != null && mkv.isLevelEnabled(100))
					log.add(100, "PSH::IOERROR Failed to react to supply: " + ioe.getMessage(), ioe);
				ioe.printStackTrace();
			} catch (Exception e) {
				if (log != null && mkv.isLevelEnabled(100))
					log.add(100, "PSH::ERROR Failed to react to supply: " + e.getMessage(), e);
				e.printStackTrace();
			}
		}

        /**
         * Decodes a function result and delivers it to the listeners of the
         * pending request.
         * 
         * @param function
         *        The MkvFunction object
         */
        void deliverFunctionResult(MkvFunction function, int id,
                byte errcode, AsciiBuffer err, BinaryReader resvalue,
                int argc, BinaryReader types, BinaryReader values) {

            // A result for an unknown request id is ignored.
            FunctionCall freq = mkv.getTimerManager().getRequest(
                    id);

            if (null == freq) {
                return;
            }
            MkvSupply resval = null;

            // Slot 0 holds the return value from resvalue, and slots 1 to argc the return
            // arguments, whose type bytes come from types. Codes are 0 for string, 1 for double
            // and 2 to 4 for int; unknown codes leave null, and a read error leaves the rest null.
            Object[] res = new Object[argc + 1];
            try {
                int index = 0;
                for (/* no init */; index < argc + 1; index++) {

                    switch (index == 0 ? function.getRetType().intValue()
                            : (int) types.readByte()) {

                        case 0: {
                            res[index] = ((index == 0) ? resvalue
                                    : values).readCString();
                            break;
                        }
                        case 1: {

                            double d1 = ((index == 0) ? resvalue : values).readDouble();
                            res[index] = new Double(d1);
                            break;
                        }
                        case 2:
                        case 3:
                        case 4:
                            res[index] = new Integer(((index == 0) ? resvalue
                                    : values).readInt());
                            break;
                        default:
                            break;
                    }

                }

            } catch (IOException e1) {
            }

            resval = MkvSupplyFactory.create(res);
            if (resval == null) {
                // An empty supply is used when create yields null.
                resval = MkvSupplyFactory.empty();
            }

            // deliver the result to the user
            recordLatency(freq);

            try {
                // Error code 0 delivers a result, and anything else an error. Listener exceptions
                // are logged.
                if (errcode == 0) {
                    for (GlobalEventListener g : mkv
                            .getGlobalEventListners()) {
                        g.onResult(freq, remoteComponent, resval);
                    }
                    freq.listener.onResult(freq, resval);
                } else {
                    for (GlobalEventListener g : mkv
                            .getGlobalEventListners()) {
                        g.onError(freq, remoteComponent, errcode, err
                                .toString());
                    }
                    freq.listener.onError(freq, errcode, err.toString());
                }
            } catch (Throwable t) {

                if (log != null && mkv.isLevelEnabled(100)) {
                    log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }

        /**
         * Handles a function result message
         */
        @Override
        public void onFunctionResult(AsciiBuffer fun, AsciiBuffer path,
                AsciiBuffer rem, int id, byte errcode, AsciiBuffer err,
                BinaryReader resvalue, int argc, BinaryReader types,
                BinaryReader lenghts, BinaryReader values, int obj_id) {

            MkvFunction function = null;

            // Looked up by id, falling back to the function name only when no id was sent.
            MkvObject fobj = findObjectByName(fun, obj_id);
            try {
                function = (MkvFunction) fobj;

                if (function == null && obj_id == 0) {
                    function = publishManager.getMkvFunction(fun);
                }

            } catch (ClassCastException cce) {

                logObject(100, fobj, fun, obj_id,
                        "PSH::Func RES IN ERR <-- "
                        + remoteComponent + " [class cast exception] ");
            }

            if (function == null) {
                logObject(100, fobj, fun, obj_id,
                        "PSH::Func RES IN ERR <-- "
                        + remoteComponent + " ");
                return;
            } else {
                if (log != null && mkv.isLevelEnabled(50)) {
                    log.add(50,
                            "PSH::Func      IN"
                            + "  [RES] <-- "
                            + remoteComponent
                            + " fcID [-1"
                            + "] fcName [" + function.getName() + "]"
                            + " fcobj_local_id ["
                            + function.getLocalId() + "]"
                            + " fcobj_remote_id ["
                            + function.getRemoteId() + "]"
                            + " fcOwner [" + function.getOrig() + "]"
                            + " fcSender [" + path + "]" + " fcSenderID ["
                            + id + "]");

                }
                //check if foreign component call
                if (!function.isLocal()
                && mkv.isRouting()) {

                    // A remote function in routing mode: the path's last segment names where the
                    // result goes.
                    splitPath(path);

                    // destBuf and componentBuf are read after splitPath(path). When the
                    // destination is this component, the result is delivered here.
                    if (destBuf.equals(mkv.getProperties()
                    .getComponentName())) {
                        deliverFunctionResult(function,
                                id, errcode,
                                err, resvalue, argc,
                                types, values);
                        return;
                    }

                    // Otherwise copies of all four readers go to that hop, with the remaining
                    // path. A peer using lookup ids receives the function's local id.
                    MkvConnection cout = platform.getClientManager()
                    .findConnection(destBuf);
                    if (cout == null) {

                        if (log != null
                                && mkv.isLevelEnabled(50)) {
                            log.add(50,
                                    "PSH::Func      IN"
                                    + "  [ERR] <-- "
                                    + remoteComponent
                                    + " fcID [-1"
                                    + "] fcName ["
                                    + function.getName() + "]"
                                    + " new_dest ["
                                    + destBuf
                                    + "] not found!"

                            );

                        }
                        return;
                    }
                    addMask.reset();
                    addMask.writeFrom(resvalue);
                    deleteMask.reset();
                    deleteMask.writeFrom(types);
                    lengthArgs.reset();
                    lengthArgs.writeFrom(lenghts);
                    pendingBuf.reset();
                    pendingBuf.writeFrom(values);

                    if (log != null
                            && mkv.isLevelEnabled(50)) {
                        log.add(50,
                                "PSH::Func      OUT"
                                + " [RES] --> "
                                + cout.getRemoteComponent()
                                + " fcID [-1"
                                + "] fcName ["
                                + function.getName() + "]"
                                + " fcobj_local_id ["
                                + function.getLocalId()
                                + "]"
                                + " fcobj_remote_id ["
                                + function.getRemoteId()
                                + "]"
                                + " fcOwner ["
                                + function.getOrig()
                                + "]"
                                + " fcSender ["
                                + componentBuf + "]"
                                + " fcSenderID [" + id + "]");

                    }

                    try {
                        cout.connection
                        .sendFunctionResult(
                                cout.hasLookupIds ? null
                                        : function.getName(),
                                        componentBuf, rem, id, errcode,
                                        err, addMask, argc,
                                        deleteMask, lengthArgs,
                                        pendingBuf,
                                        cout.hasLookupIds ? function
                                                .getLocalId()
                                                : 0);

                        platform.recordFlushCandidate(cout);
                    } catch (MkvInvalidSupplyException e1) {
                        if (log != null
                                && mkv
                                .isLevelEnabled(100)) {
                            log.add(100,
                                    "PSH::PSH::ERROR function result for {"
                                    + function.getName()
                                    + "} exceeds max size"
                                    + " for connection to component {"
                                    + cout.getRemoteComponent()
                                    + "}");
                        }

                    } catch (IOException e1) {
                        cout.onConnectionBroken(e1);
                    }
                    return;
                }

                deliverFunctionResult(function, id,
                        errcode, err, resvalue, argc,
                        types, values);
            }
        }

        private final Object[] decodeTypedArgs(int numArgs,
                BinaryReader types, BinaryReader lens, BinaryReader values) {

            Object[] args = new Object[numArgs];
            try {

                for (int i = 0; i < numArgs; i++) {

                    // One type byte and one length per argument. Strings with a positive length
                    // are read without the terminator, which is then skipped; zero or negative
                    // length gives "". Dates and times are wrapped as MkvValue, and a read error
                    // returns null.
                    int t = types.readByte();
                    int l1 = lens.readInt();
                    switch (t) {

                        case 0: {
                            if (l1 > 0) {
                                args[i] = values.readUtf8(l1 - 1);
                                values.readByte();
                            } else {
                                args[i] = "";
                            }

                            break;
                        }
                        case 1: {
                            args[i] = new Double(values.readDouble());
                            break;
                        }
                        case 2: {
                            args[i] = new Integer(values.readInt());
                            break;
                        }
                        case 3: {
                            args[i] = (MkvValue.createAsDate(values
                                    .readInt()));
                            break;
                        }
                        case 4: {
                            args[i] = (MkvValue.createAsTime(values
                                    .readInt()));
                            break;
                        }

                    }
                }
            } catch (IOException e1) {
                return null;
            }

            return args;
        }

        private final Object[] decodeArgsFromBlob(int numArgs,
                BinaryReader blob) {

            Object[] args = new Object[numArgs];
            try {

                for (int i = 0; i < numArgs; i++) {

                    // Same codes, but every item, including each string's length, comes from the
                    // single blob.
                    int t = blob.readByte();
                    switch (t) {

                        case 0: {
                            int l1 = blob.readInt();
                            if (l1 > 0) {
                                args[i] = blob.readUtf8(l1 - 1);
                                blob.readByte();
                            } else {
                                args[i] = "";
                            }

                            break;
                        }
                        case 1: {
                            args[i] = new Double(blob.readDouble());
                            break;
                        }
                        case 2: {
                            args[i] = new Integer(blob.readInt());
                            break;
                        }
                        case 3: {
                            args[i] = (MkvValue.createAsDate(blob
                                    .readInt()));
                            break;
                        }
                        case 4: {
                            args[i] = (MkvValue.createAsTime(blob
                                    .readInt()));
                            break;
                        }

                    }
                }
            } catch (IOException e1) {

                return null;
            }

            return args;
        }

        private final Object[] decodeArguments(int numArgs,
                BinaryReader types, BinaryReader lens, BinaryReader values) {

            final Object[] ret;

            // without lengths, all arguments are packed into a single blob
            if (numArgs != 0
                    && lens.remaining() == 0) {
                // The types reader is passed as the blob because it carries everything.
                ret = decodeArgsFromBlob(numArgs, types);
            } else {
                ret = decodeTypedArgs(numArgs, types, lens, values);
            }

            return ret;
        }

        /**
         * create function request from network message and dispatch it to the
         * corresponding adapter
         */
        @Override
        public void onFunctionCall(AsciiBuffer fun, AsciiBuffer rem, AsciiBuffer path,
                int id, int numarg, BinaryReader types, BinaryReader lens,
                BinaryReader values, int obj_id, AsciiBuffer callerName, AsciiBuffer registrationToken, AsciiBuffer inetAddress) {

            if (obj_id != 0) {
                hasLookupIds = true;
            }

            MkvObject fobj = publishManager.findMkvObjectByLocId(fun, obj_id);
            MkvFunction function = null;

            try {
                function = (MkvFunction) fobj;
            } catch (ClassCastException cce) {

                logObject(100, fobj, fun, obj_id,
                        "PSH::Func IN ERR <-- "
                        + remoteComponent + " [class cast exception] ");
                return;
            }

            // Requires both a path and a function; otherwise the call is logged.
            if (path != null && function != null) {
                MkvCallerInfoImpl info = null;

                if (callerName.length() != 0 || registrationToken.length() != 0 || inetAddress.length() != 0) {
                    info = CallerInfoFactory.createCallerInfo(callerName.toString(), registrationToken.toString(), inetAddress.toString());
                }

                if (log != null && mkv.isLevelEnabled(50)) {
                    String extendedInfo = info != null ? info.toString() : "";
                    log.add(50,
                            "PSH::Func      IN"
                            + "  [REQ] <-- "
                            + remoteComponent + " fcID [-1"
                            + "] fcName [" + function.getName() + "]"
                            + " fcOwner [" + function.getOrig() + "]"
                            + " fcSender [" + path + "] fcSenderID [" + id + "]"
                            + " fcCallerInfo [" + extendedInfo + "]");
                }

                // A remote function in routing mode is forwarded to its source with the path
                // extended by this component's name. The argument readers are copied into reusable
                // buffers first.
                if (!function.isLocal() && mkv.isRouting()) {
                    final MkvConnection cout = platform
                    .getClientManager().getConnection(
                            function.getFrom());
                    if (cout == null) {
                        return;
                    }
                    deleteMask.reset();
                    deleteMask.writeByteSource(path);
                    deleteMask.writeByte('/');
                    deleteMask.writeBytes(mkv.getProperties()
                            .getComponentName());
                    componentBuf.assign(deleteMask.getBuffer(), 0,
                            deleteMask.size());

                    deleteMask.reset();
                    deleteMask.writeFrom(types);
                    lengthArgs.reset();
                    lengthArgs.writeFrom(lens);
                    pendingBuf.reset();
                    pendingBuf.writeFrom(values);

                    if (log != null
                            && mkv.isLevelEnabled(50)) {
                        String extendedInfo = info != null ? info.toString() : "";
                        log.add(50,
                                "PSH::Func      OUT"
                                + " [REQ] --> "
                                + function.getFrom()
                                + " fcID [-1"
                                + "] fcName ["
                                + function.getName() + "]"
                                + " fcOwner ["
                                + function.getOrig() + "]"
                                + " fcSender ["
                                + componentBuf + "]"
                                + " fcSenderID [" + id + "]"
                                + " fcCallerInfo [" + extendedInfo + "]");
                    }

                    try {
                        cout.connection.sendFunctionCall(function.getName(), rem,
                                componentBuf, id, numarg, deleteMask,
                                lengthArgs, pendingBuf, function
                                .getRemoteId(), info);

                        platform.recordFlushCandidate(cout);
                    } catch (IOException e1) {
                        cout.onConnectionBroken(e1);
                    } catch (MkvInvalidSupplyException e1) {
                        if (log != null
                                && mkv
                                .isLevelEnabled(100)) {
                            log.add(100,
                                    "PSH::ERROR function arguments for {"
                                    + function.getName()
                                    + "} exceed max size for connection to component {"
                                    + cout.getRemoteComponent()
                                    + "}");
                        }
                    } catch (MkvException e1) {
                    }

                    return;
                }

                // Locally, the arguments are decoded and a decoding failure drops the call. The
                // request is created through the timer manager and dispatched only when the
                // function is local.
                Object[] args = decodeArguments(numarg, types, lens, values);
                if (null == args) {
                    if (log != null
                            && mkv.isLevelEnabled(100)) {
                        log.add(100,
                                "PSH::ERROR function arguments for {"
                                + function.getName() + "} error deserializing");
                    }
                    return;
                }
                // Whether dates and times become objects follows the QoS publisher setting.
                MkvSupply sup = MkvSupplyFactory.create(args, mkv.getQoS().getPublisherUsesDateTimeObjects());

                FunctionCall fcreq = mkv.getTimerManager().createRequest(
                        function, path.toString(), id, rem.toString(),
                        sup, info);
                if (function.isLocal()) {
                    for (GlobalEventListener g : mkv
                            .getGlobalEventListners()) {
                        g.onFunCall(fcreq, remoteComponent);
                    }
                    function.dispatchCall(fcreq);
                }
            } else {
                logObject(100, fobj, fun, obj_id,
                        "PSH::Func IN ERR <-- "
                        + remoteComponent
                        + (path == null ? " [null path] " : " "));
            }

        }

        @Override
        public void onChainUpdate(AsciiBuffer chain,
                AsciiBuffer record_buf, int pos, byte action, int obj_id) {

            MkvObject mkvObject = findObjectByName(chain, obj_id);
            if (mkvObject == null) {
                logObject(100, null, chain, obj_id,
                        "PSH::CHAIN UPD ERR <-- "
                        + remoteComponent + " CHAIN ");
                return;
            }

            MkvChain c = null;

            try {
                c = (MkvChain) mkvObject;
            } catch (ClassCastException cce) {
                logObjectPrefix(100, mkvObject,
                        "PSH::CHAIN UPD ERR <-- "
                        + remoteComponent
                        + " [class cast exception] CHAIN [lookup_id="
                        + obj_id + "] ");
                return;
            }

            // Invalid or unsubscribed chains ignore updates.
            if (c == null || !c.isValid() || !c.isSubscribed()) {
                return;
            }

            // An incremental update ends a non-idle chain's active phase: its activity entry is
            // removed and it is marked idle.
            if (!c.isIdle()) {
                onChainEvent(c);
            }
            String record = record_buf.toString();

            // take action depending on the request type
            MkvChainAction act = null;
            switch (action) {

                case 0x00:// Remove
                    if (log != null && mkv.isLevelEnabled(30)) {
                        log.add(30,
                                "CHAIN::Remove [" + c.getName() + "] [local_id="
                                + c.getLocalId() + "] [remote_id="
                                + c.getRemoteId() + "] [" + record + "] [" + pos
                                + "] <-- " + remoteComponent);

                    }
                    try {
                        // Removal takes the record name from the chain at pos, not from the
                        // message. Errors abandon the update.
                        record = (String) c.get(pos);

                        c.removeRecordAt(pos);
                    } catch (Throwable e1) {
                        // error, do nothing for now
                        return;
                    }

                    act = MkvChainAction.DELETE;

                    break;
                case 0x01:// Insert

                    if (log != null && mkv.isLevelEnabled(30)) {
                        log.add(30,
                                "CHAIN::Insert [" + c.getName() + "] [local_id="
                                + c.getLocalId() + "] [remote_id="
                                + c.getRemoteId() + "] [" + record + "] ["
                                + pos + "] <-- " + remoteComponent);
                    }
                    if (record == null) {
                        if (log != null
                                && mkv
                                .isLevelEnabled(100)) {
                            log.add(100,
                                    "CHAIN::ERROR [INSERT] [" + c.getName()
                                    + "] [local_id=" + c.getLocalId()
                                    + "] [remote_id=" + c.getRemoteId()
                                    + "] <-- " + remoteComponent
                                    + " Msg[Record not specified]");
                        }
                        return;
                    }
                    try {
                        c.insertRecord(record, pos);
                    } catch (Throwable e1) {
                        // error, do nothing for now
                        return;
                    }
                    act = MkvChainAction.INSERT;

                    break;

                case 0x02:

                    if (log != null && mkv.isLevelEnabled(30)) {
                        log.add(30,
                                "CHAIN::Append [" + c.getName() + "] [local_id="
                                + c.getLocalId() + "] [remote_id="
                                + c.getRemoteId() + "] [" + record + "] <-- "
                                + remoteComponent);
                    }
                    if (record == null) {

                        if (log != null
                                && mkv
                                .isLevelEnabled(100)) {
                            log.add(100,
                                    "CHAIN::ERROR [APPEND] [" + c.getName()
                                    + "] [local_id=" + c.getLocalId()
                                    + "] [remote_id=" + c.getRemoteId()
                                    + "] <-- " + remoteComponent
                                    + " Msg[Record not specified]");
                        }
                        return;
                    }
                    c.appendRecord(record);

                    act = MkvChainAction.APPEND;
                    break;

                case 0x03:
                    if (log != null && mkv.isLevelEnabled(30)) {
                        log.add(30,
                                "CHAIN::Reset [" + c.getName() + "] [local_id="
                                + c.getLocalId() + "] [remote_id="
                                + c.getRemoteId() + "] <-- "
                                + remoteComponent);
                    }
                    c.clearRecords();
                    record = null;
                    act = MkvChainAction.RESET;

                    break;

                default:
                    if (log != null
                            && mkv.isLevelEnabled(100)) {

                        // should never happen
                        log.add(100,
                                "CHAIN::ERROR Supply    IN  [UNKNOWN ACTION] "
                                + c.getName() + "]" + " [local_id="
                                + c.getLocalId() + "]" + " [remote_id="
                                + c.getRemoteId() + "] <-- "
                                + remoteComponent);
                    }

                    return;

            }

            // Local chains, or any chain outside routing mode, notify through the subscribe
            // manager. Remote chains in routing mode fire to their downstream subscribers.
            if (c.isLocal() || !mkv.isRouting()) {
                mkv.getSubscribeManager().notifyChainAction(c, record, pos, act);
            } else {
                c.fireRecordAction(record, pos, act);
            }
        }

        @Override
        public void onLoginResult(AsciiBuffer comp, byte res,
                int mask, int optimizedProtocolMask) {
            // Result 1 means accepted; anything else shuts the link down.
            if (res != 0x01) {
                // login refused

                if (log != null && mkv.isLevelEnabled(100)) {
                    log.add(100,
                            "PSH::Login refused '" + localComponent
                            + "' -> " + remoteComponent + "["
                            + connectionInfo.getName()
                            + "] (" + mkv.getProperties().endpoint + ")"
                    );
                }

                shutdown();
                return;
            }

            // Check if not allowed due to having backup components
            if (mkv.getPlatform().getClientManager().isBackupActive(comp.toString())) {

                // Login is also refused when the client manager reports an active backup of that
                // component.
                if (log != null
                        && mkv.isLevelEnabled(100)) {
                    log.add(
                            100,
                            "PSH::Login refused '" + localComponent + "' -> "
                            + remoteComponent + "["
                            + connectionInfo.getName() + "] ("
                            + mkv.getProperties().endpoint + ") duplicate backup");
                }
                shutdown();
                return;
            }

            // Allow login.
            try {
                // The first login fills in the peer name. A name different from the one expected
                // is refused.
                if (remoteComponent == null) { 
                    remoteComponent = platform.internValue(comp);
                    isLocalRoute = publishManager.isComponent(
                            remoteComponent);
                } else if (!comp.equals(remoteComponent)) {
                    if (log != null && mkv.isLevelEnabled(100)) {
                        log.add(100,
                                "PSH::Login res refused '" + localComponent
                                + "' -> " + getDisplayName() + " BAD CREDENTIALS ("
                                + comp + ")");
                    }
                    shutdown();
                    return;
                }
                // Protocol option bits that every record supply reads afterwards.
                flags = optimizedProtocolMask;

                // Initialize handler

                initHandler(mkv, socket, autoRegister);

                // Throttle from the component property, falling back to the component type when
                // that gives 0.
                throttleTick = ComponentThrottleProperty.readThrottle(mkv, MkvConnection.this);

                if (0 == throttleTick) {
                    throttleTick = ComponentTypeThrottleProperty.readTypeThrottle(mkv, MkvConnection.this);
                }

                // A duplicate component name is refused, shut down and reported as a system
                // message.
                if (!platform.getClientManager().addConnection(MkvConnection.this)) {
                    if (log != null && mkv.isLevelEnabled(100)) {
                        log.add(100, "PSH::Login res refused '" + localComponent
                                + "' -> " + remoteComponent + " ALREADY LOGGED");
                    }
                    shutdown();
                    platform.sysMessage(200, "Login res refused '" + localComponent
                            + "' -> " + remoteComponent + " ALREADY LOGGED");
                    return;
                }
                if (log != null && mkv.isLevelEnabled(100)) {
                    log.add(100, "PSH::Login accepted '" + localComponent
                            + "' -> " + remoteComponent + "["
                            + connectionInfo.getName() + "] ("
                            + mkv.getProperties().endpoint + "), throttle tick ["
                            + throttleTick + "] optimizedProtocolMask ["
                            + BitMaskUtil.toBinaryString(optimizedProtocolMask) + "]");
                }

                // Bit 1 of the mask makes the connection exclusive.
                if ((mask & 1) != 0) {
                    exclusive = true;
                }

                mkv.getEventDispatcher().setComponentConnected(getRemoteComponent(), true);

                // Start publishing if necessary
                synchronized (publishManager) {
                    // For an outgoing direction, downloads all published objects to the peer and
                    // then clears dataReady, under the publish manager's lock.
                    if (direction.isOut()) {
                        publishManager.downloadAll(MkvConnection.this);
                        dataReady = false;
                    }
                }
            } catch (Exception e1) {
                if (log != null && mkv.isLevelEnabled(100)) {
                    log.add(100,
                            "PSH::ERROR Failed to react to login res: " + comp, e1);
                }
                e1.printStackTrace();
            }
        }
		private final AsciiBuffer protocolBuf = new AsciiBuffer(64);

		@Override
		public void onLogin(AsciiBuffer user, byte[] pwd, AsciiBuffer comp, byte compType, byte protocol, byte codec, int compr, AsciiBuffer identification, AsciiBuffer myComp, int elabFlags, int flags){
			// Inbound login: learns the peer and its throttle, reverses the peer's direction code,
			// and builds the statistics before initHandler, which needs them.
			if (remoteComponent == null) {
				remoteComponent = platform.internValue(comp);
				isLocalRoute = publishManager.isComponent(remoteComponent);
				throttleTick = ComponentThrottleProperty.readThrottle(mkv, MkvConnection.this);
				if (0 == throttleTick) {
					throttleTick = ComponentTypeThrottleProperty.readTypeThrottle(mkv, MkvConnection.this);
				}
			} else if (!comp.equals(remoteComponent)) {
				if (log != null && mkv.isLevelEnabled(100)) {
					log.add(100, "PSH::Login res refused '" + localComponent + "' -> " + getDisplayName() + " BAD CREDENTIALS (" + comp + ")");
				}
				shutdown();
				return;
			}
			loginName = user.toString();
			direction = ConnectionDirs.reverse(ConnectionDirs.fromCode(compType));
			dispatcher = new ConnectionStats(mkv, remoteComponent, false, false, direction, "ON", "Local", isLocalRoute, statTime);
			dispatcher.setSslEnabled(connectionInfo.isSecure());
			dispatcher.setTlsVersion(connectionInfo.getCipherSuite2());
			MkvConnection.this.flags = flags;
			initHandler(mkv, socket, autoRegister);
			try {
				// The password bytes become a String in the platform default charset.
				byte res = platform.getClientManager().authenticate(remoteComponent, loginName, new String(pwd));
				// A result other than 1 is sent back as the status and closes the link. A
				// duplicate name is answered with 5, and success with 1 plus the
				// routing-on-request flag.
				if (res != 1) {
					if (log != null && mkv.isLevelEnabled(100)) {
						log.add(100, "PSH::Login req refused '" + localComponent + "' -> " + remoteComponent + " ERR {" + res + "}");
					}
					connection.sendStatus(localComponent, res, 0);
					shutdown();
				} else {
					if (!platform.getClientManager().addConnection(MkvConnection.this)) {
						if (log != null && mkv.isLevelEnabled(100)) {
							log.add(100, "PSH::Login req refused '" + localComponent + "' -> " + remoteComponent + " ALREADY LOGGED");
						}
						connection.sendStatus(localComponent, (byte) 5, 0);
						shutdown();
						platform.sysMessage(200, "Login req refused '" + localComponent + "' -> " + remoteComponent + " ALREADY LOGGED");
						return;
					}
					if ((elabFlags & 1) != 0) {
						exclusive = true;
					}
					connection.sendStatus(localComponent, (byte) 1, mkv.getQoS().isRoutingOnRequest() ? 1 : 0);
					if (log != null && mkv.isLevelEnabled(100)) {
						log.add(100, "PSH::Login accepted for '" + remoteComponent + "'" + ", throttle tick [" + throttleTick + "] optimizedProtocolMask [" + BitMaskUtil.toBinaryString(flags) + "]");
					}
					mkv.getEventDispatcher().fireConnectionState(getRemoteComponent(), true);
					synchronized (publishManager) {
						if (direction.isOut()) {
							publishManager.downloadAll(MkvConnection.this);
							dataReady = false;
						}
					}
				}
			} catch (Exception ex) {
				if (log != null && mkv.isLevelEnabled(100)) {
					log.add(100, "PSH::ERROR Failed to react to login req: " + remoteComponent + " Msg[" + ex.getMessage() + "]", ex);
				}
				ex.printStackTrace();
				shutdown();
			}
		}

		@Override
		public void onRegister(AsciiBuffer comp, byte res, int ptime, int pstarttime, int pcstime, int pcsstarttime, AsciiBuffer regserv, AsciiBuffer dest, AsciiBuffer version, int regmask, AsciiBuffer services, AsciiBuffer daemonName, AsciiBuffer userId, AsciiBuffer platformId, AsciiBuffer customErrMsg) {
			MkvRegistrationStatus regres = MkvRegistrationStatus.get(res);
			// Register replies addressed to another component are only logged.
			if (dest.compareTo(localComponent) != 0) {
				if (log != null) {
					log.add(100, "PSH::Routed Register  IN  [CODE: " + regres.toString() + "] {" + dest + "} <--> {" + remoteComponent + "}");
				}
				return;
			}
			// Success stores the services in extraInfo and the registering name in kind, and
			// records the daemon and identifiers. The rest runs only when the connection can be
			// added.
			if (res == 1) {
				extraInfo = services.toString();
				kind = platform.internValue(comp);
				mkv.setLastRegistrationDaemon(kind);
				mkv.getPlatform().setRegistrationDaemonName(daemonName);
				mkv.getPlatform().setIdentifiers(userId, platformId);
				if (platform.getClientManager().addConnection(MkvConnection.this)) {
					if (log != null && mkv.isLevelEnabled(100)) {
						log.add(100, "PSH::Register  IN  [SUCCESS] Protocol {" + protocolVersion + "} CipherSuite {" + cipherSuite + "} {" + localComponent + "} <--> {" + remoteComponent + "}");
					}
					initHandler(mkv, socket, true);
					platform.setRegistrationStatus(MkvRegistrationStatus.OK);
					mkv.getEventDispatcher().firePlatformEvent(MkvPlatformEvent.REGISTER);
					// A pending system warning is reported, and a failure to send it breaks the
					// link.
					if (SystemInfo.getWarning() != null) {
						try {
							platform.sysMessage(300, SystemInfo.getWarning());
						} catch (MkvException ex) {
							onConnectionBroken(ex);
						}
					}
					// A system component also starts the download for an outgoing direction.
					if (mkv.isSysComponent()) {
						synchronized (publishManager) {
							if (direction.isOut()) {
								publishManager.downloadAll(MkvConnection.this);
								dataReady = false;
							}
						}
					}
				}
			} else {
				if (log != null && mkv.isLevelEnabled(100)) {
					log.add(100, "PSH::Register  IN  [ERROR:" + regres.toString() + "] {" + localComponent + "} <-/_ {" + remoteComponent + "} CustomErrMsg {" + customErrMsg + "}");
				}
				// Failure closes the link. The platform status and the UNREGISTER event follow
				// only when no other connection serves that component, and the custom error text
				// is attached for that one event and then cleared.
				shutdown();
				if (platform.getClientManager().getConnection(remoteComponent) == null) {
					platform.setRegistrationStatus(MkvRegistrationStatus.get(res));
					if (!mkv.isShutdownRequested()) {
						MkvPlatformEventUtils.setCustomErrMsg(MkvPlatformEvent.UNREGISTER, customErrMsg.toString());
						mkv.getEventDispatcher().firePlatformEvent(MkvPlatformEvent.UNREGISTER);
						MkvPlatformEventUtils.setCustomErrMsg(MkvPlatformEvent.UNREGISTER, null);
					}
				}
			}
		}

		@Override
		public void onRoundTripDelay(byte dir, int clockval) {
			// A peer's probe (dir nonzero) is echoed back and flushed at once.
			if (dir != 0) {
				try {
					connection.sendTimed((byte) 0, clockval);
					connection.flushDefault();
				} catch (IOException ex) {
					if (log != null && mkv.isLevelEnabled(100)) {
						log.add(100, "PSH::ERROR RTDELAY: FAILED TO REACT TO RTD", ex);
					}
					onConnectionBroken(ex);
					ex.printStackTrace();
				}
			} else {
				// When this side's probe returns, the delay is the current microsecond clock
				// truncated to 32 bits minus the value sent. Negative results become 0.
				int rtd = (int) (System.nanoTime() / 1000 & 0xffffffffL) - clockval;
				if (rtd < 0) {
					rtd = 0;
				}
				int minqueuesize = connectionQoS.getMaxqueuesize();
				int maxqueuesize = 8388608;
				int maxdelay = connectionQoS.getMaxDelay() * 1000;
				int queuesize = connection.getBufferSize();
				int newqueuesize = queuesize;
				int nBytesSent = 0;

				int nBytesNow = connection.getPendingBytes();
				// Bytes that were queued when the matching probe was sent.
				synchronized (pendingRequests) {
					if (!pendingRequests.isEmpty()) {
						nBytesSent = (Integer) pendingRequests.removeFirst();
					}
				}

				// The statistics decide whether queue sizing continues for this sample.
				if(!dispatcher.recordDelay(rtd/mkv.timeStamp.precisionDivisor(), nBytesNow)){
                                return;
				}
				// Grow the send queue while the delay stays low, shrink it when the delay is too high.
				if (nBytesSent >= queuesize && rtd >= 0 && rtd <= maxdelay / 4 && queuesize <= maxqueuesize) {
					// Example: queue 1048576, 1200000 bytes queued at the probe, delay 400 with
					// maxdelay 2000. Since 400 ≤ 500, the queue grows to 2097152, never beyond
					// 8388608. A delay of 2500 halves it instead, but not below the QoS minimum.
					newqueuesize = Math.min(maxqueuesize, queuesize * 2);
					if (queuesize != newqueuesize) {
						connection.setBufferSize(newqueuesize);
					}
				} else if (rtd > maxdelay && queuesize >= minqueuesize) {
					newqueuesize = Math.max(minqueuesize, queuesize / 2);
					if (queuesize != newqueuesize) {
						connection.setBufferSize(newqueuesize);
					}
				}
				// Logged only when the size changed, in 32768-byte blocks.
				if (newqueuesize != queuesize) {
					int nBlocksNow = nBytesNow / 32768;
					int nBlocksSent = nBytesSent / 32768;
					if (log != null && mkv.isLevelEnabled(100)) {
						log.add(100, "PSH::RTDELAY: QSize from {" + localComponent + "} to {" + remoteComponent + "} maxblocks {" + queuesize / 32768 + "->" + newqueuesize / 32768 + "} Delay {" + rtd + "} pshAvgDelay {" + dispatcher.getRtDelay() + "} pshNumRTDSent {" + dispatcher.getRtDelayMsg()+ "} pshPeakDelay {"
								+ dispatcher.getRtDelayPeek() + "} pending {" + nBlocksNow + "} nBlocks {" + nBlocksSent + "} LastTraceTime {" + dispatcher.getStatTimeString() + "} pshPeakDelayTime {" + dispatcher.getRtDelayPeekTimeString() + "}");}
				}
			}
		}

		@Override
		public void onP2pMessage(AsciiBuffer comp, AsciiBuffer receiver, AsciiBuffer msgType, BinaryReader message, int uid, AsciiBuffer targetComp) {
			boolean err;
			String sender = comp.toString();
			// Messages addressed to another receiver are ignored.
			if (!receiver.equals(localComponent)) {
				return;
			}
			// Five message types are handled; any other is answered with "Not implemented on this
			// version".
			err = !(msgType.equals("MKV_STOP") || msgType.equals("MKV_UPDATE") || msgType.equals("MKV_UPDATEREQ") || msgType.equals("MKV_REQUEST") || msgType.equals("MKV_FLUSH"));
			String p2pReplyStr = err ? "Not implemented on this version" : "";
			// MKV_STOP fires SHUTDOWN_REQUEST. If no handler asked for a delayed shutdown, the
			// engine stops at once; otherwise the shutdown message is reported as a system message
			// and used as the reply.
			if (msgType.equals("MKV_STOP") && !mkv.isDeferred()) {
				mkv.setInEventHandler(true);
				mkv.getEventDispatcher().firePlatformEvent(MkvPlatformEvent.SHUTDOWN_REQUEST);
				mkv.setInEventHandler(false);
				if (!mkv.isShutdownRequested()) {
					Mkv.stop();
				} else {
					p2pReplyStr = mkv.getShutdownMessage();
					try {
						platform.sysMessage(300, "Shutdown in progress Info: Message=" + p2pReplyStr);
					} catch (MkvException e) {
						if (log != null && mkv.isLevelEnabled(100)) {
							log.add(100, "PSH::ERROR Failed to send a system message to the configuration server.", e);
						}
					}
				}
			}
			try {
				// The reply receiver is the sender's text after its first character with code 47,
				// when it has one.
				String reqReceiver = sender;
				if (reqReceiver.indexOf(47) >= 0) {
					reqReceiver = reqReceiver.substring(reqReceiver.indexOf(47) + 1);
				}
				String errStr;
				if (mkv.isShutdownRequested()) {
					errStr = "DELAYED_SHUTDOWN";
				} else {
					errStr = "";
				}
				// A reply is sent only while the engine runs. Unsupported types stop here.
				if (mkv.isRunning()) {
					connection.sendReply(localComponent, sender, msgType, uid, err ? (byte) 1 : 0, err ? "Not implemented on this version" : errStr, reqReceiver);
				}
				if (err) {
					return;
				}
			} catch (Exception ex) {
				if (log != null && mkv.isLevelEnabled(100)) {
					log.add(100, "PSH::ERROR Failed to react to p2p req.", ex);
				}
				ex.printStackTrace();
			}
			// The four reference-data types go to the platform's reference data handler with the
			// sender name.
			if (msgType.equals("MKV_STOP")) {
				if (!mkv.isDeferred() && !mkv.isShutdownRequested()) {
					Mkv.stop();
				}
			} else if (msgType.equals("MKV_UPDATE")) {
				platform.getReferenceData().handleUpdate(sender, message);
			} else if (msgType.equals("MKV_UPDATEREQ")) {
				platform.getReferenceData().handleUpdateRequest(sender, message);
			} else if (msgType.equals("MKV_REQUEST")) {
				platform.getReferenceData().handleRequest(sender, message);
			} else if (msgType.equals("MKV_FLUSH")) {
				platform.getReferenceData().handleFlush(sender, message);
			}
		}

		@Override
		public void onPublishIdle(AsciiBuffer compBuf, int timestamp) {
			String comp = compBuf.toString();
			String notifyComp = remoteComponent;
			if (log != null && mkv.isLevelEnabled(30)) {
				log.add(30, "PSH::Publish IDLE  [" + comp + "," + timestamp + "] <-- " + remoteComponent);
			}
			// A plain component reports the link's peer; bridging and routing report the named
			// component. Routing also notifies the other connections.
			if (!mkv.isBridging() && !mkv.isRouting()) {
				notifyComp = remoteComponent;
			} else {
				notifyComp = comp;
			}
			if (mkv.isRouting()) {
				notifyComponents(notifyComp);
			}
			mkv.getEventDispatcher().firePublishState(notifyComp, true);
		}

		@Override
		public void onRegisterRequest(AsciiBuffer user, byte[] pwd, AsciiBuffer comp, AsciiBuffer host, int port, AsciiBuffer type, int version, int applvers) {
			// The first request fills in the peer name; a different name from the one expected is
			// refused.
			if (remoteComponent == null) {
				remoteComponent = platform.internValue(comp);
				isLocalRoute = publishManager.isComponent(remoteComponent);
			} else if (!comp.equals(remoteComponent)) {
				if (log != null && mkv.isLevelEnabled(100)) {
					log.add(100, "PSH::Login res refused '" + localComponent + "' -> " + getDisplayName() + " BAD CREDENTIALS (" + comp + ")");
				}
				shutdown();
				return;
			}
			loginName = user.toString();
			if (log != null && mkv.isLevelEnabled(100)) {
				log.add(100, "PSH::Register  IN  <-- Comp {" + comp + "} CompType {" + type + "} User {" + user + "} Host {" + host + "} Port {" + port + "} EngineVersion {" + version + "} ApplVersion {" + applvers + "}");
			}
		}

		@Override
		public void onP2pReply(AsciiBuffer comp, AsciiBuffer receiver, AsciiBuffer protocol, BinaryReader message, int uid, byte errcode, AsciiBuffer errstr) {
		}

		@Override
		public void onReset(AsciiBuffer originator, int flags) {
			String orig = originator.toString();
			if (log != null && mkv.isLevelEnabled(30)) {
				log.add(30, "PSH::Publish RESET  IN <-- " + remoteComponent + "     [" + orig + "," + flags + "]");
			}
			// Only resets with any of the low 16 flag bits set are handled. Originators that match
			// the filter or live on this platform are not reset.
			if ((flags & 0xFFFF) != 0) {
				if (!publishManager.getFilter().matches(originator) && !platform.hasComponent(orig)) {
					if (mkv.isBridgedOrRouted()) {
						mkv.getEventDispatcher().fireOriginatorReset(orig);
					}
					// Cleanup is followed by a purge of invalid objects and a publish-state-down
					// event.
					publishManager.cleanupOriginator(remoteComponent, orig);
					purgeInvalidObjects();
					if (!mkv.isRouting() && !mkv.isBridging()) {
						mkv.getEventDispatcher().firePublishState(remoteComponent, false);
					} else {
						mkv.getEventDispatcher().firePublishState(orig, false);
					}
				} else if (log != null && mkv.isLevelEnabled(100)) {
					log.add(100, "PSH::Discarded RESET <-- " + remoteComponent + "     [" + orig + "," + flags + "]");
				}
			}
		}

		@Override
		public void onAuthPasswordResult(int requestId, Map<String, String> responseParameters) {
			String authenticationToken = responseParameters.get("AuthToken");
			// ErrCode is parsed with Integer.parseInt, so a missing or non-numeric value throws
			// NumberFormatException out of this callback.
			int pshNetResultCode = Integer.parseInt(responseParameters.get("ErrCode"));
			String customErrorMessage = responseParameters.get("CustomErrMsg");
			String overriddenUsername = responseParameters.get("Username");
			Set<String> groupList = parseGroupList(responseParameters);
			if (log != null && mkv.isLevelEnabled(100)) {
				log.add(100, "PSH::OnBehalfOfAuthenticationWithPasswordResult IN requestId {" + requestId + "} PshNetResultCode {" + pshNetResultCode + "} CustomErrorMessage {" + customErrorMessage + "} Username {" + overriddenUsername + "}");
			}
			platform.getOnBehalfOfService().onPasswordAuthenticationResult(requestId, pshNetResultCode, customErrorMessage, authenticationToken, overriddenUsername, groupList);
		}

		@Override
		public void onAuthTokenResult(int requestId, Map<String, String> responseParameters) {
			String username = responseParameters.get("Username");
			String authenticationToken = responseParameters.get("AuthToken");
			String tokenAttributeMap = responseParameters.get("TokenAttributeMap");
			int pshNetResultCode = Integer.parseInt(responseParameters.get("ErrCode"));
			String customErrorMessage = responseParameters.get("CustomErrMsg");
			Set<String> groupList = parseGroupList(responseParameters);
			if (log != null && mkv.isLevelEnabled(100)) {
				log.add(100, "PSH::OnBehalfOfAuthenticationWithTokenResult IN requestId {" + requestId + "} PshNetResultCode {" + pshNetResultCode + "} CustomErrorMessage {" + customErrorMessage + "}");
			}
			platform.getOnBehalfOfService().onTokenAuthenticationResult(requestId, username, tokenAttributeMap, pshNetResultCode, customErrorMessage, authenticationToken, groupList);
		}

		private Set<String> parseGroupList(Map<String, String> responseParameters) {
			// Example: "a|b|a" gives {a, b} and one warning. Null or empty input gives an
			// immutable empty set.
			String groupListString = responseParameters.get("GroupList");
			if (groupListString == null || "".equals(groupListString)) {
				return Collections.emptySet();
			}
			String[] groupListArray = groupListString.split("\\|");
			Set<String> groupList = new HashSet<String>();
			for (int i = 0; i < groupListArray.length; i++) {
				boolean added = groupList.add(groupListArray[i]);
				if (!added) {
					if (log != null && mkv.isLevelEnabled(100)) {
						log.add(100, "PSH::onOnBehalfOfAuthenticationResult Warning: duplicates in GroupList {" + groupListString + "}");
					}
				}
			}
			return groupList;
		}

        public ObjectBuilder() {
            // Allocates the reusable path and output buffers used by forwarding.
            this.decoder = new RecordBuffer();
            this.componentBuf = new AsciiBuffer(64);
            this.destBuf = new AsciiBuffer(64);
            this.deleteMask = new MkvDataOutput(mkv);
            this.pendingBuf = new MkvDataOutput(mkv);
        }

        @Override
        public void onOnBehalfOfRegistration(int requestId, Map<String, String> responseParameters) {
            int pshNetResultCode = Integer.parseInt(responseParameters.get("ErrCode"));
            String acquiredMainLicense = responseParameters.get("MainLicense");
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100,
                        "PSH::OnBehalfOfRegistrationResult IN requestId {" + requestId + "} PshNetResultCode {" + pshNetResultCode + "} MainLicense {" + acquiredMainLicense + "}");
            }
            platform.getOnBehalfOfService().onRegistrationResult(requestId, pshNetResultCode, acquiredMainLicense);
        }

        @Override
        public void onOnBehalfOfUnregistration(int requestId, Map<String, String> responseParameters) {
            int pshNetResultCode = Integer.parseInt(responseParameters.get("ErrCode"));
            String lostMainLicense = responseParameters.get("MainLicense");
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100,
                        "PSH::OnBehalfOfUnregistrationResult IN requestId {" + requestId + "} PshNetResultCode {" + pshNetResultCode + "} MainLicense {" + lostMainLicense + "}");
            }
            platform.getOnBehalfOfService().onUnregistrationResult(requestId, pshNetResultCode, lostMainLicense);
        }

        @Override
        public void onAuthResult(AsciiBuffer key, AsciiBuffer tempToken, byte error) {
            String ks = key.toString();
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100, "PSH::AuthRes1 IN key {" + ks + "}");
            }
            ConnectionManager connm = platform.getConnectionManager();
            MkvAuthenticator req = connm.getAuthRequest(ks);
            if (req != null) {
                // The request stays registered unless authenticate returns false.
                boolean res = req.authenticate(MkvConnection.this, ks, tempToken.toString(), error);
                if (!res) {
                    connm.removeAuthRequest(req);
                }
            }
        }

        @Override
        public void onAuthResultWithMessage(AsciiBuffer key, AsciiBuffer token, byte error, AsciiBuffer customErrMsg) {
            String ks = key.toString();
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100, "PSH::AuthRes2 IN key {" + ks + "} token {***} error {" + error + "} customErrMsg {" + customErrMsg + "}");
            }
            ConnectionManager connm = platform.getConnectionManager();
            MkvAuthenticator req = connm.getAuthRequest(ks);
            if (req != null) {
                // The request is removed before its listener is notified.
                connm.removeAuthRequest(req);
                req.notifyAuthResult(token.toString(), error, customErrMsg.toString());
            }
        }

        @Override
        public void onAuthLicenseResult(AsciiBuffer token, AsciiBuffer license, int nlicense, byte error) {
            String ts = token.toString();
            String ls = license.toString();

            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100, "PSH::onAuthLicenseRes IN token {" + ts + "} license {" + ls + "} nlicense {" + nlicense + "} error {" + error + "}");
            }

            MkvLicenseManager lm = mkv.getLicenseManager();
            // For a license result, the internal listener runs first and the completion
            // notification second. The unlicense result below uses the reverse order.
            MkvAuthenticatedLicenseListener lner = lm.removeAuthenticatedLicenseRequest(ts, ls);
            if (lner != null) {
                lner.onCall(ts, ls, nlicense, MkvLicenseError.get(error));
            }

            lm.notifyAuthenticatedLicenseRequestCompletion(ts, ls, nlicense, MkvLicenseError.get(error));
        }

        @Override
        public void onAuthUnLicenseResult(AsciiBuffer token, AsciiBuffer license, int nlicense, byte error) {
            String ts = token.toString();
            String ls = license.toString();
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100, "PSH::onAuthUnLicenseRes IN token {" + ts + "} license {" + ls + "} nlicense {" + nlicense + "} error {" + error + "}");
            }

            MkvLicenseManager lm = mkv.getLicenseManager();
            MkvAuthenticatedLicenseListener internalLner = lm.removeAuthenticatedLicenseRequest(ts, ls);

            MkvLicenseError res = MkvLicenseError.get(error);
            lm.notifyAuthenticatedUnLicenseRequestCompletion(ts, ls, nlicense, res);

            if (internalLner != null) {
                internalLner.onCall(ts, ls, nlicense, res);
            }
        }

        @Override
        public void onAuthRegisterResult(AsciiBuffer token, AsciiBuffer component, byte res) {
            String ts = token.toString();
            String cs = component.toString();
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100, "PSH::onAuthRegisterRes IN token {" + ts + "} component {" + cs + "} res {" + res + "}");
            }

            // The pending registration callback is removed by token before it is called.
            MkvPlatform.RegistrationCallback lner = platform.removePendingRegistration(ts);
            if (lner != null) {
                lner.onRegistrationResult(ts, cs, res);
            }
        }

        @Override
        public void onAuthUnRegisterResult(AsciiBuffer token, AsciiBuffer component, byte res) {
            String ts = token.toString();
            String cs = component.toString();
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100, "PSH::onAuthUnRegisterRes IN token {" + ts + "} component {" + cs + "} res {" + res + "}");
            }

            MkvPlatform.UnregistrationCallback lner = platform.removePendingUnregistration(ts);
            if (lner != null) {
                lner.onUnregistrationResult(ts, cs, res);
            }
        }

        @Override
        public void onChainPrefetch(int obj_id, AsciiBuffer path, int[] prefetchMask) {
            // Looked up by id only, and accepted only when it is a chain.
            MkvObject mkvObject = findObjectByName(null, obj_id);
            if ((mkvObject == null) || (mkvObject.getMkvObjectType() != MkvObjectType.CHAIN)) {
                logObject(100, null, null, obj_id,
                  "PSH::Supply IN ERR <-- " + remoteComponent + " " + MkvObjectType.CHAIN + " ");
                return;
            }
            MkvChain chain = (MkvChain) mkvObject;

            if (mkv.isLogLevelOrTraced(30, chain)) {
                log.add(100,
                        "PSH::Supply    IN       <-- " + remoteComponent + " " + chain.getName() + " [local_id=" + chain.getLocalId() + "] [remote_id=" + chain.getRemoteId() + "]  [PREFETCH COMPLETED]  [path=" + path + "]");
            }

            // Removes the prefetch mask from the chain's subscription before the completion is
            // handled.
            subscribeManager.removeChainMask(chain, prefetchMask);

            splitPath(path);

            // In routing mode, the destination hop receives the chain snapshot with the prefetch
            // mask and then a prefetch-completed message, and its pending snapshot is cleared.
            if (mkv.isRouting()) {
                MkvConnection cout = platform.getConnectionManager().findConnectionByName(destBuf);
                if (cout == null) {
                    if (mkv.isLogLevelOrTraced(30, chain)) {
                        log.add(100,
                                "PSH::Supply    IN  [ERR] <-- " + remoteComponent + chain.getName() + " [local_id=" + chain.getLocalId() + "] [remote_id=" + chain.getRemoteId() + "]  [PREFETCH COMPLETED]  new_dest [" + destBuf + "] not found!");
                    }
                    return;
                }
                try {
                    MkvRecordListener hndl = getPathTracker(componentBuf);
                    cout.supplyChain(chain, true, componentBuf, prefetchMask, hndl);
                    if (mkv.isLogLevelOrTraced(30, chain)) {
                        log.add(100,
                                "PSH::Supply    OUT       --> " + destBuf + " " + chain.getName() + " [local_id=" + chain.getLocalId() + "] [remote_id=" + chain.getRemoteId() + "]  [PREFETCH COMPLETED]  [path=" + componentBuf + "]");
                    }

                    cout.connection.sendObjectPrefetch(chain.getLocalId(), componentBuf, prefetchMask);

                    chain.removePendingSnapshot(cout);
                } catch (IOException e1) {
                    onConnectionBroken(e1);
                }

            } else {
                // Otherwise, for each chain record, the prefetch subscriptions held by the path
                // tracker are released, with the same lock order as supplyChain.
                MkvRecordListener dummyChainRecordPrefetchListener = getPathTracker(componentBuf);
                if (dummyChainRecordPrefetchListener != null) {
                    synchronized (publishManager) {
                        synchronized (subscribeManager) {
                            synchronized (chain) {
                                int sz = chain.size();

                                for (int i = 0; i < sz; i++) {
                                    String rec = (String) chain.get(i);

                                    if (rec != null) {
                                        MkvRecord recObj = mkv.getPublishManager().getMkvRecord(rec);

                                        if (recObj != null) {

                                            int[] fMaskOriginal = IntArrayPool.getCopy(prefetchMask.length);

                                            BitMaskUtil.orAssign(prefetchMask, fMaskOriginal);

                                            subscribeManager.unsubscribeRecordFields(recObj,
                                                                                     fMaskOriginal, dummyChainRecordPrefetchListener, false);

                                            IntArrayPool.release(fMaskOriginal);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Splits the path at its last '/' into the component part and the destination part.
        private void splitPath(AsciiBuffer path) {
            // Example: "A/B/C" gives componentBuf "A/B" and destBuf "C"; "C" gives an empty
            // componentBuf and destBuf "C". This undoes one step of the path building done when
            // requests are forwarded.
            int i = path.lastIndexOf('/', path.length() - 1);
            if (i >= 0) {
                componentBuf.assign(path.getBytes(), 0, i);
                destBuf.assign(path.getBytes(), i + 1, path.length() - i - 1);
            } else {
                componentBuf.clear();
                destBuf.setChars(path);
            }
        }

        @Override
        public void onAuthenticationRequest(int requestId, int errCode, AsciiBuffer customErrorMessage, AsciiBuffer targetURL, AsciiBuffer method, AsciiBuffer contentType, AsciiBuffer body, AsciiBuffer tokenAttributeMap) {
            mkv.getPlatform().onAuthenticationRequestCompleted(requestId, errCode, customErrorMessage.toString(), new MkvAuthenticationRequestInfo(targetURL.toString(), method.toString(), contentType.toString(), body.toString(), tokenAttributeMap.toString()));
        }

        @Override
        public void onBootstrapConfig(int error, AsciiBuffer message, Map<String, String> configuration) {
            MkvQoS mkvQoS = mkv.getQoS();
            // Ignored when no bootstrap listener is configured.
            if ((mkvQoS == null) || (mkvQoS.bootstrapConfigurationListener == null)) {
                return;
            }
            String msg = message.toString();
            log.add(100, "PSH::BootstrapConfigRes ErrCode{" + error + "} Message {" + msg + "}");
            if (error == 0) {
                mkvQoS.bootstrapConfigurationListener.onConfiguration(configuration);
            } else {
                mkvQoS.bootstrapConfigurationListener.onConfigurationError(error, msg);
            }
        }
	
   }

    static final byte BIT_ONE = 2;
	private boolean flagL;

	boolean marked = false;
    private boolean skipHandshake;
    static final byte STATUS_BIT_1 = 2;
    static final byte STATUS_BIT_2 = 4;

    /**
     * Reader side: onMessage decodes one frame, and run negotiates, sends the handshake and then
     * loops reading until the connection is disabled.
     */
    class ConnectionTask implements MessageListener, Runnable {
        @Override
        public void onMessage(BinaryReader buffer) {
            try {
                // Once the link has broken, further frames raise EOFException; onConnectionBroken
                // ignores it because it already ran.
                if (broken) {
                    throw new EOFException();
                }
                codec.decode(buffer);
            } catch (IOException e) {
                // Running out of memory is treated as a broken link. Other errors are logged and
                // the link stays up.
                onConnectionBroken(e);
            } catch (OutOfMemoryError e) {
                onConnectionBroken(e);
            } catch (MkvFieldNotFoundException e) {
                if ((log != null) && (mkv.isLevelEnabled(100))) {
                    log.add(100, "PSH::ERROR failed to react to OSP message - " + e.getMessage(), e);
                }
                e.printStackTrace();
            } catch (Throwable e) {
                if ((log != null) && (mkv.isLevelEnabled(100))) {
                    log.add(100, "PSH::ERROR failed to react to OSP message", e);
                }
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // A failed negotiation counts a failure and disables the connection without further
            // cleanup.
            if (!connectionInfo.negotiate(mkv, MkvConnection.this, skipHandshake, mkv.proactor)) {
                ConnectionManager.connectionFailures.incrementAndGet();
                enabled = false;
                return;
            }

            // The encoder is created only now, after negotiation.
            connection = new MessageEncoder(mkv, connectionInfo.getDataChannel());

            dispatcher.setSslEnabled(connectionInfo.isSecure());
            dispatcher.setTlsVersion(connectionInfo.getCipherSuite2());
            try {
                if (!skipHandshake) {
                    String www_host = connectionQoS.getWww();

                    // The component type is decoded from the stored constant and kept in
                    // MkvConstants.compType. The license type is decoded only when present.
                    String comptype = new String(PasswordCipher.decode(MkvConstants.encodedCompType, false), 0);
                    MkvConstants.compType = comptype;

                    String lictype = null;
                    if (MkvConstants.encodedLicType != null) {
                        lictype = new String(PasswordCipher.decode(MkvConstants.encodedLicType, false), 0);
                    }

                    if (autoRegister) {
                        // The port comes from the QoS, then the default property, and is -1 when
                        // neither is positive.
                        int port = connectionQoS.getWwwport();
                        if (port <= 0) {
                            port = mkv.getProperties().defaultWwwPort;
                        }
                        if (port <= 0) {
                            port = -1;
                        }

                        // Bit 1 is always set and bit 4 is added for a remote connection, so the
                        // mask is 1 or 5.
                        int netreg_mask = 0;
                        netreg_mask |= 1;
                        if (connectionQoS.isRemote()) {
                            netreg_mask |= 4;
                        }

                        MkvQoS mkvQoS = mkv.getQoS();
                        // Bootstrap mode sends cluster information instead of a login.
                        if ((mkvQoS != null) && (mkvQoS.bootstrapConfigurationListener != null)) {
                            if ((log != null) && (mkv.isLevelEnabled(100))) {
                                log.add(100,
                                        "PSH::BootstrapConfigReq ClusterName {" + mkvQoS.clusterName + "} EnvironmentName {" + mkvQoS.containerId + "}");
                            }

                            connection.sendClusterInfo(mkvQoS.clusterName, mkvQoS.containerId);
                        } else {
                            connection.sendLogin(mkv.getProperties().user, mkv.getProperties().password, localComponent,
                                                 www_host, port, comptype, MkvConstants.apiVersion, mkv.getProperties().getLoginFlags(), mkv.isRouting(), null, null, SystemInfo.getInfo() + " JVMVersion {" + System.getProperty("java.version") + "," + System.getProperty("java.vm.name") + "}", mkv.takeCopy(false).getDescription(), null, netreg_mask, false, lictype);
                        }
                    } else {
                        // A non-registration link sends a connect message with its direction.
                        connection.sendConnect(mkv.getProperties().user, mkv.getProperties().password, localComponent, direction, comptype, www_host, mkv.getQoS().isRoutingOnRequest() ? 1 : 0);
                    }
                    // Flushes the handshake until nothing is pending, sleeping 200 ms between
                    // tries, and fails once the negotiation timeout in seconds is exceeded.
                    // Example: a timeout of 10 fails after 11 whole seconds.
                    long start = System.currentTimeMillis();
                    while (connection.getPendingBytes() != 0) {
                        connection.flushDefault();
                        long elapsed = System.currentTimeMillis() - start;
                        if (elapsed / 1000L > connectionQoS.getNegtimeout()) {
                            throw new IOException("Negotiation timeout");
                        }
                        Thread.sleep(200L);
                    }
                }
                // The flusher starts only after the handshake has been flushed.
                flusherThread.start();
                long start = System.currentTimeMillis();
                while (enabled) {
                    long now = System.currentTimeMillis();
                    // Marks the thread active for the deadlock monitor at most once a minute.
                    if (now - start > 60000L) {
                        DeadlockMonitor.markActive();
                        start = now;
                    }
                    int spinTime = 0;
                    try {
                        // Reads inside a platform flush block; the spin time returned is added to
                        // the client delay statistic.
                        platform.startFlushBlock();
                        spinTime = connectionInfo.readMessages();
                    } finally {
                        platform.endFlushBlock();
                    }
                    dispatcher.addClientDelay(spinTime);
                }
                DeadlockMonitor.markInactive();
                // Leaving the loop because enabled went false becomes an IOException, so the catch
                // runs the broken-link cleanup. During engine shutdown, no cleanup happens.
                throw new IOException("Connection closed by SysAdmin");
            } catch (Exception e) {
                if (!mkv.isRunning()) {
                    return;
                }
                try {
                    onConnectionBroken(e);
                } catch (IllegalStateException e2) {
                    if ((log != null) && (mkv.isLevelEnabled(100))) {
                        log.add(100, "PSH::WARN Engine is shutting down while removing connection.");
                    }
                }
            }
        }
    }

    /**
     * Waits and drains: run loops calling sendUnsuspended and waits for the interval it returns.
     */
    class Flusher implements Runnable {
        private Object lock = new Object();
        private boolean waiting = true;
        private boolean shouldWait = false;
        private boolean stopped = false;

        /**
         * Ends the current wait and makes every later await return at once.
         */
        public void stop() {
            synchronized (lock) {
                shouldWait = false;
                stopped = true;
                lock.notify();
            }
        }

        /**
         * Clears shouldWait so the next await returns without blocking. It notifies only while a
         * thread is marked as waiting.
         */
        public void wakeUp() {
            synchronized (lock) {
                shouldWait = false;
                if (waiting) {
                    lock.notify();
                }
            }
        }

        void await() {
            await(0);
        }

        /**
         * Waits only when shouldWait is set, then sets it again on return, so each wakeUp lets one
         * await pass without blocking. A timeout of 0 waits until notified, and an interrupt
         * simply ends the wait.
         */
        void await(long timeout) {
            try {
                synchronized (lock) {
                    if (stopped) {
                        return;
                    }
                    waiting = true;
                    if (shouldWait) {
                        if (timeout > 0) {
                            lock.wait(timeout);
                        } else {
                            lock.wait();
                        }
                    }
                    waiting = false;
                    shouldWait = true;
                }
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void run() {
            // Each round waits up to 1 s, then drains while sendUnsuspended returns a nonzero
            // interval. An IOException, as thrown once the connection is disabled, ends the
            // thread.
            while (!stopped) {
                await(1000);

                int nextSleepInterval;
                try {
                    while (0 != (nextSleepInterval = sendUnsuspended())) {
                        await(nextSleepInterval);
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }
    }

}
