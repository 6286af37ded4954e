package com.selvolix.mkv;

import com.selvolix.connection.PshConnection;
import com.selvolix.decoder.MessageDecoder;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.enums.MkvRegistrationStatus;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.net.SocketInputStream;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.registry.ConnectionStats;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.ChainedHashMap;
import com.selvolix.utils.MkvDataOutput;
import com.selvolix.utils.MkvUnicodeBuffer;
import com.selvolix.utils.gcmonitor.DeadlockMonitor;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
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
        boolean accept(MkvDataOutput stream, MkvRecord r, int[] recFullMask, boolean snap) throws IOException;
    }

    /**
     * A sink for notifications
     */
    interface ConnectionListener
    {
        RecordFilter createFilter(boolean isRegister, boolean isLocal, int localAddr, int remoteAddress);
        void onResult(int subjectHandle, int supplyHandle);
        void reset();
    }

    // --------------------------------------------------------------------------------------------
    // Inner classes
    // -------------

    static class TimestampHolder
    {
        private static          ThreadLocal pool = new ThreadLocal()
        {
            @Override
            protected synchronized Object initialValue()
            {
                return new TimestampHolder();
            }
        };

        public static TimestampHolder acquire()
        {
            // Each thread reuses one holder. acquire resets it, so the first getStartTime
            // afterwards takes the current time and later calls return the same value.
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
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
            return startTime;
        }
    }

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

    private final MessageDecoder codec;
    protected MessageEncoder    connection;
    private int statTime;
    private int protocolVersion;
    private String              cipherSuite = "none";
    /**
     * the local component name
     */
    private final String localComponent;

    /**
     * Written by setThrottle and kept volatile so that other threads see the latest tick.
     */
    private volatile int throttleTick = 0;

    private final int idleTimeout;

    /**
     * the remote component name
     */
    private String              remoteComponent;
    private String extraInfo = "";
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
    private boolean hasLookupIds = false;
    private boolean notifyUnavailable = false;

    /**
     * the connection direction
     */
    MkvConnectionDir      direction;

    boolean             dataReady = true;

    private final Thread readerThread;


    // --------------------------------------------------------------------------------------------
    // Fields: record subscriptions
    // -----------------------------

    private HashMap recordMap = new HashMap();

    private HashMap chainCache = new HashMap();
    private final boolean dtFlowControl;

    private final ThrottledQueue pool = new ThrottledQueue();

    private static final int[] emptyMask = new int[32];

    private MkvObject[]         objectsById;
    private ChainedHashMap objectsByName = new ChainedHashMap();

    /**
     * Entries vanish once a record is no longer strongly reachable elsewhere. Access is serialised
     * on the map itself because WeakHashMap is not thread-safe.
     */
    private WeakHashMap recordTimes = new WeakHashMap();

    final NoOpRecordListener             buffer             =
        new NoOpRecordListener();

    final NoOpChainListener             chainSubscriptions =
        new NoOpChainListener();

    private SuspensionFlusher sender;
    private Thread flusherThread;
    /**
     * indicates if the remote component is a local component
     */
    private boolean             isLocalRoute = false;
    private boolean             exclusive = false;
    private boolean outbound = false;

    /**
     * indicates the connection is congested
     */
    private boolean congested = false;

    private SocketChannel socket;

    static final byte FLAG_BIT0 = 1;
    static final byte FLAG_BIT1 = 2;
    static final byte FLAG_BIT2 = 4;

    private int flags;

    /**
     * Subscribers by record name, each keyed by subscriber
     */
    TreeMap<String, HashMap<String, SubscriptionEntry>> subscriptionsByRecord = new TreeMap<String, HashMap<String, SubscriptionEntry>>();

    /**
     * (record, subscriber) pairs by originator
     */
    HashMap<String, HashSet<Pair<String, String>>> originRecords = new HashMap<String, HashSet<Pair<String, String>>>();

    private final AsciiBuffer nameBuffer = new AsciiBuffer(128);

    ConnectionStats dispatcher = null;

    private LinkedList pendingItems = new LinkedList();

    private HashMap pendingRequests = new HashMap();

    /**
     * Time at which each chain went active
     */
    private HashMap<MkvChain, Long> chainTimes = new HashMap<MkvChain, Long>();

    long lastTimeoutCheck = 0L;

    PendingSupplyQueue pendingQueue = new PendingSupplyQueue();

    // --------------------------------------------------------------------------------------------
    // Statics
    // -------

    static
    {
        // All 32 words are set to -1, so this mask has all 1024 bits set.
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
        this.throttleTick = throttleTick;
    }

	synchronized void addOriginSubscriber(String orig, String recordName, String subscriber) {
		HashSet<Pair<String, String>> set = originRecords.get(orig);
		if (set == null) {
			set = new HashSet<Pair<String,String>> ();
			originRecords.put(orig, set);
		}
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
    	for (int i = 0; i < origs.size(); i ++) {
    		String orig = (String) origs.get(i);
    		HashSet<Pair<String, String>> recordsInfo = originRecords.get(orig);
    		if (recordsInfo != null) {
    			for (Pair<String, String> record : recordsInfo) {
    				// The whole record entry is dropped, including subscribers that came from
    				// other originators.
    				subscriptionsByRecord.remove(record.first);
    			}
    		}
    		originRecords.remove(orig);
    	}
    }

    /**
     * The subscriber map is read before the record is removed, so its subscriber names can still
     * clear this originator's pairs. The whole record entry goes, for every subscriber, not just
     * this originator's.
     */
    synchronized void removeRecordForOrigin(String orig, String recordName) {

    	HashMap<String, SubscriptionEntry> subs = subscriptionsByRecord.get(recordName);
    	subscriptionsByRecord.remove(recordName);
    	HashSet<Pair<String, String>> infos = originRecords.get(orig);

		if (infos != null) {
	    	for (String subscriber : subs.keySet()) {
				infos.remove(new Pair(recordName, subscriber));
	    	}
		}
    }

    /**
     * Keys are sorted, so every key with the prefix lies in the tail from the prefix onward. The
     * startsWith test keeps only those, for example "A.B.x" but not "A.C" for prefix "A.B.". A new
     * set is returned, so callers can iterate it while entries are being removed.
     */
    final synchronized Set<String> getKeysForRecordset(String fullRecordOrRecordsetName)
    {
    	HashSet<String> allKeys = new HashSet<String>();
    	String pattern = MkvRecordset.getRecorsetPrefix(fullRecordOrRecordsetName).toString();
    	SortedMap<String, HashMap<String, SubscriptionEntry>> map = subscriptionsByRecord.tailMap(pattern);

    	for (String key: map.keySet()) {
    		if (key.startsWith(pattern)) {
    			allKeys.add(key);
    		}
    	}

    	return allKeys;
    }

    final synchronized Set<String> getSubscriberKeys(String fullRecordOrRecordsetName, String recordName)
    {
        // The result is the map's live key view, or null when the record has no subscribers. Later
        // changes to the map show through it.
        HashMap<String, SubscriptionEntry> map = getSubscribers(recordName);

        if (map == null) return null;

        return map.keySet();
    }

    final synchronized HashMap<String, SubscriptionEntry> findSubscribers(String recordName, boolean create)
    {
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
    	return addSubscription(orig, recordName, subscriber, mask, this);
    }

    final synchronized boolean addSubscription(String orig, String recordName, String subscriber, int[] mask, Object hndl) {
        boolean res;

        // The scratch array comes from a pool and goes back in the finally block, even when an
        // exception is thrown. A new entry stores a clone, so the pooled array is never kept.
        int[] tmp = IntArrayPool.getCopy(mask.length);

        try {

        	HashMap<String, SubscriptionEntry> map = getOrCreateSubscribers(recordName);
        	SubscriptionEntry sub = (SubscriptionEntry) map.get(subscriber);

            if (sub != null) {
                BitMaskUtil.orAssign(sub.getMask(), /* with */ tmp);
            }

            BitMaskUtil.orAssign(mask, /* with */ tmp);

            if (sub == null) {
                BitMaskUtil.andAssign(mask, /* with */ tmp);
                sub = new SubscriptionEntry(hndl, (int[])tmp.clone());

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
        // The originator pair is recorded for both new and existing subscriptions. The return
        // value is true only when the subscriber is new for this record.
        addOriginSubscriber(orig, recordName, subscriber);

        return res;
    }

    final synchronized SubscriptionEntry getSubscription(String recordName, String subscriber)
    {
    	// A lookup for an unknown record leaves an empty subscriber map stored under that name.
    	HashMap<String, SubscriptionEntry> map = getOrCreateSubscribers(recordName);
        return (SubscriptionEntry) map.get(subscriber);
    }

    final synchronized void updateSubscriptionMask(String recordName, String subscriber, int[] mask)
    {
        // A null or empty mask returns early without touching the entry.
        if (mask == null || BitMaskUtil.isEmpty(mask)) return;

        SubscriptionEntry sub = getSubscription(recordName, subscriber);

        if (sub == null) return;

        BitMaskUtil.andAssign(sub.getMask(), mask);
    }

    /**
     * Method removeSubscription.
     * @return true if the subscription is gone
     */
    final synchronized boolean removeSubscription(String orig, String recordName, String subscriber, int[] mask)
    {
    	return removeSubscription(orig, recordName, subscriber, mask, this);
    }

    final synchronized boolean removeSubscription(String orig, String recordName, String subscriber, int[] mask, Object hndl) {
        boolean res = false;

        HashMap<String, SubscriptionEntry> map = getOrCreateSubscribers(recordName);
        SubscriptionEntry sub = (SubscriptionEntry) map.get(subscriber);

        if (sub != null) {
            // A null mask clears every bit, which always removes the subscriber.
            if (mask != null) {
                BitMaskUtil.andNotAssign(mask, sub.getMask());
            } else {
                BitMaskUtil.clearAllFrom(sub.getMask(), /* start */ 0);
            }

            // The entry is dropped only once its mask has no bits left. The record's map goes with
            // its last subscriber.
            if (BitMaskUtil.isEmpty(sub.getMask())) {
                res = true;

                synchronized (this) {
                    map.remove(subscriber);

                    if (map.size() == 0) {
                    	subscriptionsByRecord.remove(recordName);
                    }
                }
            }
        }

        // A partial removal keeps the originator pair. It is dropped only when the subscription is
        // fully gone.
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
    	// The connection array is cloned, so connections added or removed meanwhile do not disturb
    	// this loop.
    	MkvConnection[] conns = (MkvConnection []) mkv.getPlatform().getClientManager().getAllConnections().clone();

    	for (MkvConnection conn: conns) {
    		Set<String> keys = conn.getKeysForRecordset(recordsetName);

    		// The connection's lock is held across all removals for the recordset, so other
    		// threads see them as one step.
    		synchronized (conn) {
    			for (String key: keys) {
    				conn.removeRecordForOrigin(originator, key);
    			}
    		}
    	}
    }

    private final void storeObject(MkvObject obj)
    {
        int objId = obj.getRemoteId();

        // Objects with remote id 0 are kept by name; all others go in the array indexed by id.
        if (objId == 0) {
            objectsByName.put(obj.getName(), obj);

            return;
        }

        if (objectsById == null) {
            // The array starts at 1000 slots or twice the id, and grows to twice the id when
            // needed. For example, id 1500 in a 1000-slot array grows it to 3000.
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
        if (objectsById != null) {
            // Invalid entries are nulled in place; the array is never shrunk.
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
        int remoteId = obj.getRemoteId();

        if (remoteId == 0) {
            // Objects without a remote id are kept by name
            nameBuffer.setChars(obj.getName());
            objectsByName.remove(nameBuffer);
            return;
        } else
        if (remoteId > 0) {
            // Ids beyond the array or below zero are ignored.
            if( objectsById != null) {
                if( remoteId < objectsById.length ) {
                    objectsById[remoteId] = null;
                }
            }
        }
    }

    final void setRecordTime(MkvRecord rec, long time)
    {
        synchronized (recordTimes)
        {
            VolatileLong timeEntry = (VolatileLong) recordTimes.get (rec);
            if (timeEntry != null) {
                // The existing entry is updated in place, so holders of a VolatileLong see the new
                // time without taking the lock.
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
            VolatileLong time = (VolatileLong) recordTimes.get (rec);
            // A record never timed gets a new entry at 0 and reads as 0.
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
    	// The name matters only for id 0; for other ids the lookup goes by index alone.
    	if( remoteId == 0 ) {
    		nameBuffer.setChars(name);
    	}
        return findObjectByName(nameBuffer, remoteId);
    }

    private final MkvObject findObjectByName(AsciiBuffer name, int remoteId)
    {
        if (remoteId == 0) {
            MkvObject res = (MkvObject) objectsByName.get(name);
            if (res == null) {
                // Names not found on this connection fall back to the publish manager.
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

    private void markChainActive(MkvChain c)
    {
        // Wakeup chain:
        c.setIdle(false);
        // Remember when chain goes active:
        synchronized (chainTimes) {
            chainTimes.put(c, System.currentTimeMillis());
        }
    }

    private void unmarkChain(MkvChain c)
    {
        // Clear chain activity entry:
        synchronized (chainTimes) {
            chainTimes.remove(c);
        }
    }

    private void checkChainTimeouts()
    {
        // Check chain timeouts
        long now = System.currentTimeMillis();
        // The scan runs at most once per 500 ms, however often data arrives, because both
        // transport listeners call in on every read.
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
                    // Idle time is measured in whole seconds by integer division, so a chain
                    // expires only once (now - start) / 1000 exceeds idleTimeout. With idleTimeout
                    // 2, 2999 ms gives 2 and is kept, while 3000 ms gives 3 and expires. With
                    // idleTimeout 0 a chain expires after one full second.
                    if ((now - entry.getValue())/1000 > idleTimeout)
                    {
                        timedOutChains.add(entry.getKey());
                        it.remove();
                    }
                }
            }

            // Expired chains are collected under the chainTimes lock and expired after it is
            // released, so logging and dispatch never run while holding it.
            for (MkvChain c : timedOutChains)
                expireChain(c, "timeout");
        }
    }

    private void expireChain(MkvChain c, String blurb)
    {
        c.setIdle(true);

        if( mkv.isLogEnabled(30) )
            log.add(30, "PSH::Chain IDLE " + c.getName() + " [" + blurb +"]");

        // In routing mode the chain is only flagged idle and logged; no IDLE supply is dispatched.
        if (!mkv.isRouting())
            mkv.getSubscribeManager().dispatchChainSupply(c, null, -1, MkvChainAction.IDLE);
    }

    private void onChainEvent(MkvChain c)
    {
        // The chain is unmarked first, so a later timeout scan does not expire it a second time.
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
    	NoOpRecordListener res = (NoOpRecordListener) pathCache.get(path);

    	if( res == null ) {
    		// A tracker is created on first request for a path, and the same instance is returned
    		// after that.
    		pathCache.put(path, res = new NoOpRecordListener());
    	}

    	return res;
    }

    boolean broken = false;

    /**
     * Builds a connection with no transport, codec, log, QoS or reader thread. Members that use
     * these, such as getDisplayName, do not work on an instance made this way.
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
     * Each thread gets its own buffer per connection; auxUnicodeBuffer is a second, independent
     * one.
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

    private RecordFilter filter;

    /**
     * The common constructor.
     */
    MkvConnection(Mkv mkv, SocketChannel channel, byte theFirst[], MkvConnectionQoS qos, ConnectionBase connInfo, boolean isRegistration, boolean registration)
    throws IOException
    {
		this.mkv  = mkv;
		this.socket = channel;
        this.subscribeManager = mkv.getSubscribeManager();
        this.publishManager   = mkv.getPublishManager();
        this.platform         = mkv.getPlatform();
        this.connectionQoS    = qos;
        this.dtFlowControl    = qos.isDtflowcontrol();
        this.statTime         = mkv.getProperties().getIntProperty("statime");

        if (connInfo != null) {
            this.remoteComponent = platform.intern(connInfo.component);
        }
        setProtocolVersion(qos.getRegisterClientProtocolVersion());
        this.localComponent = mkv.getProperties().componentName;
        this.idleTimeout = mkv.getProperties().chainIdleTimeout;
        this.log              = qos.getLog();
        // The reader thread is created but not started here. The two constructors below start it
        // last, after direction and dispatcher are set.
        if (channel != null) {
            ConnectionReader reader;
            this.connectionInfo = new PshConnection (channel, theFirst,
                    mkv.proactor, qos, reader = new ConnectionReader(), 
                    mkv.getAddressFormatter(), mkv.getPlatform(),  mkv.getProperties());

            // Each read on the transport first checks chain timeouts and then dispatches pending
            // supplies, in registration order.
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
            this.codec = new MessageDecoder(new ObjectBuilder());

            this.readerThread = mkv.getMkvThread(MkvQoS.ThreadCategory.CONNECTIVITY, reader);
            readerThread.setName("MkvConnection(" + getDisplayName() + ")");
			this.sender   = new SuspensionFlusher();
			this.flusherThread = mkv.getMkvThread(MkvQoS.ThreadCategory.CONNECTIVITY, sender);
			flusherThread.setName("SuspensionFlusher(" + getDisplayName() + ")");
            
		} else {
		    this.connectionInfo = null;
		    this.codec = null;
            // Without a channel there is no transport or codec; the reader thread runs an empty
            // task.
            this.readerThread = mkv.getMkvThread(MkvQoS.ThreadCategory.CONNECTIVITY, new Runnable() { public void run() { }});
		}

    }

    private void initHandler(Mkv mkv, SocketChannel channel, boolean isRegistration) {
        // The test needs major at least 1 and middle at least 8. For example, 1 and 8 passes, but
        // any middle below 8 fails whatever the major.
        boolean ffi = mkv.getJvmVersion().getMajor()>=1 && mkv.getJvmVersion().getMiddle()>=8;
        if (ffi)  {
            LowLatencyChannel llch = new LowLatencyChannel (mkv, log, this);
            filter = llch.createFilter(isRegistration, isLocalInterface(channel.socket().getInetAddress()) && mkv.getProperties().isLocalLowLatency(),
                channel.socket().getLocalPort(), channel.socket().getPort());
        } else {
            NoLowLatencyChannel llch = new NoLowLatencyChannel (mkv, log, this);
            filter = llch.createFilter(isRegistration, isLocalInterface(channel.socket().getInetAddress()) && mkv.getProperties().isLocalLowLatency(),
                channel.socket().getLocalPort(), channel.socket().getPort());
        }
        // dispatcher must already be set, as the inbound and owner constructors do before this can
        // run.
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
		this(mkv, channel, theFirst, qos, null, false, false);

        inbound           = true;
        autoRegister      = false;
		active            = false;
        // An inbound peer is unknown until it identifies itself, so direction stays null and stats
        // are opened as "Unknown".
        direction         = null;
        this.dispatcher = new ConnectionStats(mkv, "Unknown", false, false, direction, "Unknown", "Unknown", false, statTime);

        if ((this.log != null) && mkv.isLevelEnabled(100)) {
            this.log.add(100, "PSH::=========== STARTING on " + connectionInfo.getName() + " [Owner false] ===========");
        }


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
		this(mkv, channel, null, qos, connInfo, connInfo.isConnected(), false);

        this.loginName      = mkv.getProperties().userName;
        this.isLocalRoute    = publishManager.isComponent(remoteComponent);
        this.inbound         = false;
        // A connected registration starts inactive; any other outbound connection starts active.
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
        // For an inbound connection, remoteComponent is still null at start, so only the transport
        // name is shown.
        return (remoteComponent != null) ? remoteComponent + "@" + connectionInfo.getName() : connectionInfo.getName();
    }

    public String getRemoteComponent()
    {
        return (remoteComponent == null) ? "" : remoteComponent;
    }

    public boolean isRegistration()
    {
        return autoRegister;
    }

    /**
     * Only the first caller proceeds, since the broken flag is tested and set under the same lock.
     * Later calls return at once, even while the first one is still cleaning up.
     */
    void onConnectionBroken(Throwable cause) {
    	synchronized (this) {
	    	if (broken)
	    		return;
	    	broken = true;
    	}
    	DeadlockMonitor.check();

    	shutdown();

     	// Shutdown of this connection still happens when the process is stopping. Only the
     	// platform-wide cleanup below is skipped.
     	if (mkv.isRunning() == false) {
    		return;
    	}
        ConnectionManager connm = platform.getClientManager();
        // If the registry now holds another connection under this component name, cleanup stops
        // here. Otherwise the newer connection's objects and subscriptions would be torn down.
        if (connm.findConnectionByName(remoteComponent) != this) {
        	return;
        }

        if (log!=null && mkv.isLevelEnabled(100)) {
            log.add (100, "PSH::Connection broken Comp[" + getDisplayName() + "]", cause);
        }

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
	            	// A failure for one originator is logged and the loop moves on to the rest.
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
			subscribeManager.unsubscribeAll(chainSubscriptions);
			subscribeManager.unsubscribeAll(buffer);
        } else {
        	//
        	// In case of bridge we have to remove objects which are local
        	//
	        if (mkv.isBridging()) {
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
    	        ArrayList origs = publishManager.getObjectsOfConn(this);
        	    platform.getClientManager().forwardOrigins(origs);
        	    ArrayList todelete = publishManager.collectConnObjects(this);
            	int len = todelete.size();
            	for(int i=0;i<len;i++) {
            		// Each object is reported removed and then unpublished locally without
            		// sending. A failure on one object is logged and does not stop the others.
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

        mkv.getEventDispatcher().dispatchComponentStatus(getRemoteComponent(), false);
        connm.removeConnection(this);
        subscribeManager.removeConnectionSubscriptions(this);

        // A registration link going down sets the status back to TRYING. It fires UNREGISTER only
        // when no shutdown was requested, so a deliberate stop raises no event.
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

}
