/*
 * Runs one link to a peer component. The constructors build an OspStream whose ConnectionReader
 * thread does the handshake, creates the NetOutputStream, sends a register or login request on the
 * client side, and then reads blocks until the link is closed. NetInputStream parses each inbound
 * packet and dispatches it to MkvNetListener, whose handlers publish, subscribe, supply, route
 * function and transaction calls, and finish login, registration, round-trip-delay and
 * authentication exchanges. Outbound methods queue bytes in out and add the connection to the
 * platform flush block; flow-controlled record supplies go through a ThrottleScheduler that the
 * MkvSuspensionFlushTask thread drains. Objects the peer publishes are indexed by remote id or by
 * name, chains waiting for an idle signal are tracked in waiting_chains, and removeConnection
 * tears the state down once when the link fails.
 */
package com.selvolix.mkv;

import com.selvolix.OSP.OspStream;
import com.selvolix.OSP.OspStreamListener;
import com.selvolix.mempools.SIntArrayPool;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.enums.MkvRegistrationStatus;
import com.selvolix.mkv.events.MkvAuthenticatedLicenseListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.net.MkvMsgPacketFields;
import com.selvolix.net.NetInputStream;
import com.selvolix.net.NetInputStreamListener;
import com.selvolix.table.CT_CONNECTION_Record;
import com.selvolix.table.ST_PROBE_Record;
import com.selvolix.utils.Bits;
import com.selvolix.utils.CharSequenceView;
import com.selvolix.utils.Dea;
import com.selvolix.utils.InputByteBuffer;
import com.selvolix.utils.MkvConnectionDirHelp;
import com.selvolix.utils.MkvConstants;
import com.selvolix.utils.MkvFunctionTypes;
import com.selvolix.utils.MkvStringBuffer;
import com.selvolix.utils.MkvSupplyTimeStamp;
import com.selvolix.utils.OutputByteBuffer;
import com.selvolix.utils.StringHashMap;
import com.selvolix.utils.stat.MkvStatisticsFactory;

import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Class representing a direct connection to another component.
 * 
 * Through this connection messages such as publications, subscriptions,
 * supplies, function calls and P2P messages are exchanged with the other
 * component.
 * 
 */
public class MkvConnection {
	
	/**
	 * Overrides the throttle tick that supply() passes to supplyqueue.enqueue. The field is
	 * volatile, so supplier threads pick up a value set here or by the login handlers without
	 * further locking.
	 */
	final void setThrottleTick(int throttleTick)
	{
		this.throttleTick = throttleTick;
	}

	/**
     * A reference to the Mkv object
     */
    private final Mkv mkv;
    
    /**
     * A reference to the MkvSubscribeManager
     */
    private final MkvSubscribeManager sm;
    
    /**
     * A reference to the MkvPublishManager
     */
    private final MkvPublishManager pm;
    
    /**
     * A reference to the MkvPlatform
     */
    private final MkvPlatform plat;
    
    /**
     * A reference to the log
     */
    private final MkvLog log;

    /**
     * Quality of service
     */
    private final MkvConnectionQoS qos;

    /**
     * Underlying OSP object
     */
    private final OspStream osp;

    /**
     * Input stream
     */
    private final NetInputStream in;
    
    /**
     * Output stream
     */
    private NetOutputStream out;
    /**
     * Monitor Slice
     */  
    private int TSlice;
    
    /**
     * Protocol version used by the registration client
     */
    private int registerClientProtocolVersion;
    
    /**
     * Cipher suite name printed in the registration success log. It stays "none" until
     * setActualCipherSuiteString is called.
     */
    private String actualCipherSuiteString = "none";
    
    /**
     * Name of this component
     */
    private final String this_component;

    /**
     * Throttle tick applied to record supplies on this connection
     */
    private volatile int throttleTick = 0;
    /**
     * Name of the remote component
     */
    private String remote_component;

    /**
     * Name of the remote services
     */
    private String remote_services = "";

    /**
     * Name of the daemon
     */
    private String daemon_name = "";

    /**
     * Remote user
     */
    private String remote_user;

    /**
     * True if component is acting as server
     */
    private boolean isserver;

    /**
     * True if this is the registration connection
     */
    private boolean isRegistration;
    
    /**
     * False on server-side connections and on the registration link; true for client connections
     * that this component opened for data exchange.
     */
    boolean isMine;

    /**
     * True if the connection is alive
     */
    private boolean on = true;

    /**
     * Becomes true the first time the peer sends a nonzero object id. From then on, outgoing
     * supplies, chain updates and function results address objects by local id (the name is sent
     * as null); before that they send name with id 0.
     */
    private boolean sendIds = false;
    
    /**
     * Connection direction as reported by component
     */
    MkvConnectionDir direction;

    /**
     * If true records published by this component must be published to the
     * other.
     */
    boolean toDownload = true;

    /**
     * Connection thread
     */
    private final Thread conn_thread;

    /**
     * Per-originator ST_PROBE_Record samplers, created lazily by updateProbe from the timestamps
     * of incoming record supplies and serialized by getProbes.
     */
    private HashMap probes = new HashMap();
    /* fntProbes key is downloadable object's originator, the value is
     * the sampler keeping track of function and transaction round trip delay
     * for that given originator.
     */
    private HashMap fntProbes = new HashMap();
    
    /**
     * if true flow control is active
     */
    private final boolean flowcontrol;

    /**
     * Supply suspension queue
     */
    private final ThrottleScheduler supplyqueue = new ThrottleScheduler();

    /**
     * Subscription mask with all bits set, used for chains
     */
    private static final int[] chainSubMask = new int[32];

    static {
        // Sets every bit of the 32-int mask (1024 bits), so a chain subscription always asks for
        // every position.
        for( int j = 0; j < chainSubMask.length; j++ )
            chainSubMask[j] = 0xffffffff;
    }

    /**
     * Map of MkvObjects indexed by remote id
     */
    private final HashMap<Integer,MkvObject> remote_objs = new HashMap<Integer,MkvObject>();
    
    /**
     * Objects the peer published with remote id 0. They are found by name, while positive ids use
     * remote_objs.
     */
    private StringHashMap remote_objs_bystring = new StringHashMap();
    
    /**
     * Last delivery time per record, held in a LongWrapper. Weak keys let an unreferenced record
     * drop out. Every access locks on the map itself, because WeakHashMap is not synchronized.
     */
    private WeakHashMap last_record_delivery_time = new WeakHashMap();

    /**
     * Listener used when routing to subscribe to upstream records and patterns on this peer's
     * behalf; unsubscribeAll on it in removeConnection drops all of them at once.
     */
    private final NoOpRecordListener record_lner = new NoOpRecordListener();
    
    /**
     * Chain counterpart of record_lner: holds upstream chain subscriptions made for this peer
     * while routing, released in removeConnection.
     */
    private final RouterChainListener chain_lner = new RouterChainListener();
    
    /**
     * Scratch name buffer shared by getRemote and removeRemote for by-name lookups; its content is
     * valid only until the next such call.
     */
    private final MkvStringBuffer rr_tmp = new MkvStringBuffer(128);

    /**
     * Mutable holder for a delivery time. Callers that keep the reference from
     * get_last_record_delivery_time_ref see later updates without another map lookup; volatile
     * makes writes from one thread visible to readers on another.
     */
    static class LongWrapper {
    	volatile long l;
    	LongWrapper(long l) {
    		this.l = l;
    	}
    }
    
    /**
     * Indexes an object the peer published. Id 0 means the peer addresses objects by name, so the
     * object goes into the by-name map. Negative ids are never indexed, and positive ids key
     * remote_objs. A second object under the same key replaces the first.
     */
    private final void addRemote(MkvObject obj) {
        int obj_id = obj.getRemote_id();
        if( obj_id == 0 ) {
            remote_objs_bystring.put(obj.getName(),obj);
            return;
        }
        if( obj_id < 0 ) {
            return;
        }
        remote_objs.put(Integer.valueOf(obj_id), obj);
    }

    /**
     * Drops entries whose object is null or no longer valid from both indexes. onDBReset calls it
     * right after pm.resetOriginator, so lookups by remote id stop resolving to stale objects.
     */
    private final void resetRemoteInvalids() {
        Iterator<MkvObject> rit = remote_objs.values().iterator();
        while( rit.hasNext() ) {
            MkvObject robj = rit.next();
            if( robj == null || !robj.isValid() ) {
                rit.remove();
            }
        }
        // The by-name map is usually empty once the peer uses ids, so the scan is skipped when
        // there is nothing to check.
        if( remote_objs_bystring != null && !remote_objs_bystring.isEmpty() ) {
        	Iterator it = remote_objs_bystring.entriesIterator();
        	while( it.hasNext() ) {
        		Map.Entry e = (Map.Entry) it.next();
        		MkvObject obj = (MkvObject) e.getValue();
        		if( !obj.isValid() ) {
        			it.remove();
        		}
        	}
        }
    }
    
    /**
     * Mirrors addRemote's keying. Id 0 removes by name, going through rr_tmp so the key has the
     * same buffer type used for lookups. Positive ids remove by id, and negative ids have nothing
     * to remove.
     */
    private final void removeRemote(MkvObject obj) {
        int remote_id = obj.getRemote_id();
        if( remote_id == 0 ) {
            rr_tmp.set(obj.getName());
            remote_objs_bystring.remove(rr_tmp);
            return;
        }
        if( remote_id > 0 ) {
            remote_objs.remove(Integer.valueOf(remote_id));
        }
    }

    /**
     * Updates the existing holder in place, so any reference obtained earlier from
     * get_last_record_delivery_time_ref sees the new time. A holder is created only on the first
     * delivery of the record.
     */
    final void set_last_record_delivery_time(MkvRecord rec, long time) {
    	synchronized(last_record_delivery_time) {
	    	LongWrapper l = (LongWrapper) last_record_delivery_time.get(rec);
	    	if( l != null ) {
	    		l.l = time;
	    	} else {
	    		last_record_delivery_time.put(rec,new LongWrapper(time));
	    	}
    	}
    	return;
    }
    
    /**
     * Returns the record's holder and inserts one holding 0 on first use, so a record never
     * delivered on this connection reads as time 0.
     */
    final LongWrapper get_last_record_delivery_time_ref(MkvRecord rec) {
    	LongWrapper l;
    	synchronized(last_record_delivery_time) {
	    	l = (LongWrapper) last_record_delivery_time.get(rec);
	    	if( l == null ) {
	    		l = new LongWrapper(0);
	    		last_record_delivery_time.put(rec,l);
	    	} 
    	}
    	return l;
    }
    
    /**
     * Convenience read of the current value; it also creates the holder if none exists.
     */
    final long get_last_record_delivery_time(MkvRecord rec) {
    	return get_last_record_delivery_time_ref(rec).l;
    }
    
    /**
     * Forgets a record's delivery time under the map lock.
     */
    private final void remove_last_record_delivery_time(MkvRecord rec) {
    	synchronized(last_record_delivery_time) {
        	last_record_delivery_time.remove(rec);
    	}
    }
    
    /**
     * Purges entries for records that have become invalid. It iterates under the map lock because
     * WeakHashMap iterators fail on concurrent changes.
     */
    private final void remove_invalid_last_record_delivery_times() {
    	synchronized(last_record_delivery_time) {
    		Iterator it = last_record_delivery_time.entrySet().iterator();
    		while( it.hasNext() ) {
    			MkvRecord rec = (MkvRecord) ((Map.Entry)it.next()).getKey();
    			if( !rec.isValid() ) {
    				it.remove();
    			}
    		}
    	}
    }
    
    /**
     * Copies name into rr_tmp only for a by-name lookup (id 0). For positive ids the name is
     * ignored and rr_tmp is passed on unchanged, so the id decides the result.
     */
    private final MkvObject getRemote(CharSequence name, int remote_id) {
        if( remote_id == 0 ) {
            rr_tmp.set(name);
        }
        return getRemote(rr_tmp,remote_id);
    }
    
    /**
     * Id 0 looks up by name and a positive id looks up by id. A negative id returns null, which
     * matches addRemote never indexing such ids.
     */
    private final MkvObject getRemote(MkvStringBuffer name, int remote_id) {
        if( remote_id == 0 ) {
            return (MkvObject) remote_objs_bystring.get(name);
        } 
        if( remote_id > 0 ) {
            return remote_objs.get(Integer.valueOf(remote_id));
        }
        return null;
    }
    
    /**
     * Union of the field masks this peer has subscribed for each pattern, kept up to date by
     * addPatternMask and removePatternMask under the map's lock.
     */
    private HashMap patternMasks = new HashMap();    
    /**
     * Records when a chain began waiting for idle and what started the wait: sub=true for an
     * outgoing subscription, sub=false for an incoming snapshot. check_activities(chain,false)
     * marks a chain idle only for waits with sub=false.
     */
    private static class waiting_chains_item {
    	public final long ts;
    	public final boolean sub;
		public waiting_chains_item(long ts, boolean sub) {
			this.ts = ts;
			this.sub = sub;
		}
    }
    /**
     * Chains currently waiting to become idle. An entry leaves on timeout in check_activities(),
     * on an event in check_activities(chain,force), or on disconnect in close_activities.
     */
    private HashMap waiting_chains = new HashMap();
    /**
     * Hand-off set filled by insert_activity_safe from any thread. load_into_waiting_chains moves
     * its contents into waiting_chains under this set's lock.
     */
    private HashSet to_load_into_waiting_chains = new HashSet();
    /**
     * Time of the last timeout scan; check_activities() scans waiting_chains at most once per
     * second.
     */
    private long last_check = System.currentTimeMillis();
    /**
     * Registers chain as waiting and marks it not idle. Putting the same chain again replaces its
     * entry and restarts its timer.
     */
    private final void insert_activities(MkvChain chain, boolean sub) {
    	waiting_chains.put(chain,new waiting_chains_item(System.currentTimeMillis(),sub));
    	chain.setIdle(false);
    	if( mkv.checkLog(10) )
			log.add(10,"PSH::Chain IDLE "+chain.getName()+" [false,waiting]");
    }
    /**
     * Copies and clears the pending set under its lock, then inserts outside the lock, so
     * producers calling insert_activity_safe are not blocked during insertion. Each queued chain
     * is registered as subscribe-started.
     */
    private final void load_into_waiting_chains() {
    	Object to_load[];
    	int i;
    	synchronized(to_load_into_waiting_chains) {
    		if( to_load_into_waiting_chains.isEmpty() ) 
    			return;
    		to_load = to_load_into_waiting_chains.toArray();
    		to_load_into_waiting_chains.clear();
    		i = 0;
    	}
    	for(; i < to_load.length; i++ )
    		insert_activities((MkvChain)to_load[i],true);
    }
    /**
     * Called at the start of most inbound handlers. After loading queued chains it scans at most
     * once per second and marks idle, and notifies with IDLE, every chain whose wait has reached
     * cidletimeout seconds. Example: cidletimeout 30 and a chain inserted at t=1000 ms; scans
     * before t=31000 leave it alone, and the first scan at or after 31000 marks it idle and
     * removes it.
     */
    private final void check_activities() {
    	load_into_waiting_chains();
    	if( waiting_chains.isEmpty() ) return;
    	long now = System.currentTimeMillis();
    	if( (now - last_check) < 1000 ) return;
    	last_check = now;
    	Iterator it = waiting_chains.entrySet().iterator();
    	while( it.hasNext() ) {
    		Map.Entry e = (Map.Entry) it.next();
    		MkvChain chain = (MkvChain) e.getKey();
    		long ts = ((waiting_chains_item) e.getValue()).ts;
			// The timeout is in seconds and the timestamps in milliseconds, hence the factor of
			// 1000.
			if( ((now - ts) >= (1000 * cidletimeout)) ) {
				chain.setIdle(true);
		    	if( mkv.checkLog(10) )
					log.add(10,"PSH::Chain IDLE "+chain.getName()+" [true,timeout]");
				mkv.getSubscribeManager().notify(
					chain,null,-1,MkvChainAction.IDLE);
				it.remove();
			}
    	}
    }
    /**
     * Ends one chain's wait because of an event. The chain is removed from both the pending set
     * and the waiting map. It is marked idle and notified only if the wait was started by a
     * snapshot or forceIfWaiting is true; a subscribe-started wait removed without force ends
     * quietly and leaves the chain not idle.
     */
    private final void check_activities(MkvChain c, boolean forceIfWaiting) {
    	synchronized(to_load_into_waiting_chains) {
    		to_load_into_waiting_chains.remove(c);
    	}
    	if( waiting_chains.isEmpty() ) return;
    	waiting_chains_item item = (waiting_chains_item) waiting_chains.remove(c);
		if( item != null && (!item.sub || forceIfWaiting) ) {
			c.setIdle(true);
	    	if( mkv.checkLog(10) )
				log.add(10,"PSH::Chain IDLE "+c.getName()+" [true,event]");
	    	mkv.getSubscribeManager().notify(
					c,null,-1,MkvChainAction.IDLE);
		}
    }
    /**
     * On disconnect, marks every waiting chain idle and notifies it, so subscribers are not left
     * waiting for a timeout that would no longer be checked.
     */
    private final void close_activities() {
    	if( waiting_chains.isEmpty() ) return;
    	Iterator it = waiting_chains.entrySet().iterator();
    	while( it.hasNext() ) {
    		Map.Entry e = (Map.Entry) it.next();
    		MkvChain chain = (MkvChain) e.getKey();
    		chain.setIdle(true);
	    	if( mkv.checkLog(10) )
				log.add(10,"PSH::Chain IDLE "+chain.getName()+" [true,close]");
			mkv.getSubscribeManager().notify(
				chain,null,-1,MkvChainAction.IDLE);
    	}
    	waiting_chains.clear();
    }
    /**
     * Seconds a chain may wait for its idle signal before check_activities() forces it idle; read
     * once from the component properties.
     */
    private final int cidletimeout;
    
    /**
     * Constructs a new <code>MkvConnection</code> object using given socket channel
     * 
     * @param m the Mkv
     * @param sc the SocketChannel
     * @param header the initial header bytes
     * @param conn_qos the connection quality of service
     * @param dummy unused
     * @throws IOException
     */
    MkvConnection(Mkv m, SocketChannel sc, byte[] header, MkvConnectionQoS conn_qos, boolean dummy) throws IOException {
        // Setup shared by both constructors. It reads properties, builds the OSP stream, and
        // creates the reader and suspension-flusher threads without starting them: the calling
        // constructor starts conn_thread once its own fields are set, and the reader starts
        // susp_thread after the handshake.
        mkv = m;
        sm = mkv.getSubscribeManager();
        pm = mkv.getPublishManager();
        plat = mkv.getPlatform();
        qos = conn_qos;
        flowcontrol = conn_qos.isDtflowcontrol();
        TSlice=mkv.getProperties().getIntProperty("statime");
        setRegisterClientProtocolVersion(conn_qos.getRegisterClientProtocolVersion());
        this_component = mkv.getProperties().component_name;
        cidletimeout = mkv.getProperties().cidletimeout;
        log = conn_qos.getLog();
        // The same ConnectionReader is both the OSP packet listener and the thread body, so
        // packets are parsed on the thread that runs readBlock.
        ConnectionReader reader_thread = new ConnectionReader();
        osp = new OspStream(sc,header,mkv.proactor,conn_qos,reader_thread);
        in = new NetInputStream(new MkvNetListener());
        conn_thread = mkv.getMkvThread(MkvQoS.ThreadCategory.CONNECTIVITY, reader_thread);
        // remote_component is still null here in both constructors, so the thread name holds only
        // the OSP id.
        conn_thread.setName("MkvConnection("+getId()+")");
        susp_task = new MkvSuspensionFlushTask();
        susp_thread = mkv.getMkvThread(MkvQoS.ThreadCategory.CONNECTIVITY, susp_task);
        susp_thread.setName("SuspensionFlusher("+getId()+")");
    }

    /**
     * Server side: the peer dialed us, so its name is unknown until its login or register request.
     * stat starts with placeholder values and is replaced in onLoginReq once the name and
     * direction are known.
     */
    MkvConnection(Mkv m, SocketChannel sc, byte[] header, MkvConnectionQoS qos) throws IOException {
        this(m,sc,header,qos,false);
        isserver = true;
        isRegistration = false;
        isMine = false;
        direction = null;
        
        // direction is null at this point; onLoginReq sets it from the peer's request before any
        // code calls direction.isOut().
        stat = new CT_CONNECTION_Record(mkv,"Unknown",false,false,direction,"Unknown","Unknown",false,TSlice);       
        
        if( log != null && m.checkLogLevel(100) ) {
            log.add(100, "PSH::=========== STARTING on "+
                    osp.getId()+" [Owner "+(!isserver)+"] ===========");
        }
        conn_thread.start();
    }

    /**
     * Client side: we dialed the component named in conn_info. Name, user, cluster flag and
     * direction are set before conn_thread starts, so the reader's login or register request sees
     * them.
     */
    MkvConnection(Mkv m, SocketChannel sc, MkvClientRequest conn_info, MkvConnectionQoS qos)
            throws IOException {
        this(m,sc,null,qos,false);
        remote_component = plat.getFlyweightName(conn_info.component);
        remote_user = m.getProperties().p_user;
        // Cluster membership is decided by the publish manager from the peer name, so it is
        // computed wherever the name is first learned.
        cluster = pm.isCluster(remote_component);
        isserver = false;
        isRegistration = conn_info.isRegistration();
        isMine = !isRegistration;
        direction = conn_info.ctype;
        
        stat = new CT_CONNECTION_Record(mkv,remote_component,!isRegistration,conn_info.isLocal(),direction,"ON","Local",cluster,TSlice);
        
        if( log != null && m.checkLogLevel(100) ) {
            log.add(100, "PSH::=========== STARTING on "+
                    getId()+" [Owner "+(!isserver)+"] ===========");
        }
        conn_thread.start();
    }

    public final int getRegisterClientProtocolVersion()
    {
    	return registerClientProtocolVersion;
    }
    
    public void setRegisterClientProtocolVersion(int registerClientProtocolVersion)
    {
    	this.registerClientProtocolVersion = registerClientProtocolVersion;
    }

    /**
     * Whether pm counts remote_component as a cluster peer. It is recomputed in each place that
     * first learns the peer name.
     */
    private boolean cluster = false;
    
    final boolean isCluster() {
        return cluster;
    }
    
    /**
     * Set from bit 0 of the mask in the peer's login request or login answer; it is never cleared.
     */
    private boolean hasDownloadOnRequest = false;

    final boolean hasDownloadOnRequest() {
        return hasDownloadOnRequest;
    }

    /**
     * Gets connection identifier
     * @return a <code>String</code> containing connection identifier
     */
    public String getId() {
        // Once the peer name is known the id reads "name@ospid"; before login only the OSP id is
        // returned.
        if( remote_component != null )
            return remote_component+"@"+osp.getId();
        return osp.getId();
    }

    /**
     * Gets remote component's name
     * @return a <code>String</code> containing remote component name
     */
    public String getRemoteComponent() {
        return (remote_component==null ? "" : remote_component);
    }

    /**
     * @return true if this is the registration connection */
    public boolean isRegistration() {
        return isRegistration;
    }

    /**
     * Guards removeConnection so its teardown runs at most once. packetMessage also checks it to
     * stop parsing after teardown has started.
     */
    boolean stopped = false;
    
    /**
     * Removes connection from connection manager and publish manager;
     * 
     * This method also handles logging into the Log Console 
     * 
     */
    void removeConnection(Throwable e) {
        // Test-and-set under this object's lock, so only the first of several failing threads
        // (reader, flusher, supplier) performs the teardown.
        synchronized(this) {
            if( stopped ) return;
            stopped = true;
        }
        close();
        // During shutdown the managers are left as they are; only the socket and streams are
        // closed.
        if( !mkv.isRunning() ) return;
        MkvConnectionManager connm = plat.getConnectionManager();
        // Teardown of published objects and subscriptions applies only when the connection manager
        // maps remote_component to this very connection; a connection that was refused or replaced
        // stops after closing.
        if( connm.find(remote_component) != this ) return;
        if( log != null && mkv.checkLogLevel(100) ) {
            log.add(100, "PSH::Connection broken Comp["
                    + getId() + "]", e);
        }
        close_activities();
        // When routing, each originator learned through this link that passes the originator
        // filter is reset, idle is pushed to the other out connections, and the upstream
        // subscriptions held for this peer are released. Without routing, every object pm ties to
        // this connection is reported deleted and unpublished.
        if( mkv.isRouting() ) {        
        	ArrayList origs = pm.getOriginators(this);
        	MkvStringBuffer origsb = new MkvStringBuffer();
        	for(int i=0;i<origs.size();i++) {
        		String orig = (String) origs.get(i);
            	origsb.set(orig);
            	// A true result means the originator is filtered out, so none of its objects were
            	// imported and there is nothing to reset.
            	if( pm.getFilter().filterByOriginator(origsb) ) {
            		continue;
            	}
            	pm.resetOriginator(remote_component,orig);
        	}
        	sendAllIdle(remote_component);
        	sm.unsubscribeAll(chain_lner);
        	sm.unsubscribeAll(record_lner);
        } else {
        	// Objects pm associates with this connection. Each one gets a delete event before it
        	// is unpublished.
        	ArrayList todelete = pm.getDisconnect(this);
        	int len = todelete.size();
        	for(int i=0;i<len;i++) {
        		MkvObject obj = (MkvObject) todelete.get(i);
	            if( log != null && mkv.checkLogLevel(30) ) {
	                log.add(30, "PSH::Publish   IN  [DEL] <-- " + remote_component
	                        + " " + obj.getName());
	            }
	            mkv.getEventDispatcher().evPublish(obj, false, true);
	            // A failure to unpublish one object is ignored so the rest are still removed.
	            try {
	                pm.unpublishObject_int(obj, false);
	            } catch (MkvException mkverr) {
	            }
        	}
        	todelete.clear();
        	todelete = null;
        }
        
        // Raises publish-idle with false for the peer, signalling that its publications are gone.
        mkv.getEventDispatcher().evPublishIdle(getRemoteComponent(), false);
        
        // Deregisters from both managers before the registration or login events are raised below.
        connm.removeConnection(this);
        sm.removeConnection(this);
        
        // Losing the registration link sets status TRYING and raises UNREGISTER unless shutdown is
        // in progress; losing any other link raises a disconnect event for the peer.
        if( isRegistration ) {
            if( log != null && mkv.checkLogLevel(100) ) {
                log.add(100, "PSH::Register down for '"
                        + remote_component + "'");
            }
            plat.setRegistrationStatus(MkvRegistrationStatus.TRYING);
            if( !mkv.isShutdownInProgress() ) {
                mkv.getEventDispatcher().evMain(MkvPlatformEvent.UNREGISTER);
            }
        } else {
            if( log != null && mkv.checkLogLevel(100) ) {
                log.add(100, "PSH::Logout for '" + remote_user
                        + "' (" + remote_component + ")");
            }
            mkv.getEventDispatcher().evConnect(getRemoteComponent(), false);
        }
    }

    /**
     * Flush a suspension queue
     * @throws IOException 
     */
    final int flushSuspension() throws IOException {
    	// Sends the throttled records that are due. It returns 0 when flow control is off or
    	// nothing is queued, and 1 when output is congested so the flusher retries shortly.
    	// Otherwise it returns the next wake time minus now, in milliseconds. It throws
    	// EOFException once on is false, which ends the flusher thread.
    	if( !on ) 
    		throw new EOFException();
        if( !flowcontrol ) return 0;
        // A congested output is not fed more data; the return value 1 makes the flusher sleep
        // about one millisecond and try again.
        if( out.isCongested() ) return 1;
        int numsent = 0;
        long now = System.currentTimeMillis();
        try {
            // drain returns the entries of supplyqueue that are due at now, each pairing a record
            // with its accumulated mask and snapshot flag.
            ArrayList unsuspended = supplyqueue.drain(this,now);
            for( int i = 0; i < unsuspended.size(); i++ ) {
                Map.Entry item = (Map.Entry) unsuspended.get(i); 
                MkvRecord 				      tosnap = (MkvRecord) item.getKey();
                ThrottleScheduler.PendingEntry jtem = (ThrottleScheduler.PendingEntry) item.getValue();
                int[]			              snapmask = jtem.mask;
                
                // A record that became invalid or lost its subscription while queued is dropped
                // without being sent.
                if (tosnap.isValid() && sm.isSubscribed(this,tosnap)) {
                    stat.incrMsgRecSnpSent();
                    try
                    {
                    	// The accumulated mask is passed as both the subscription and the change
                    	// mask, so every field gathered while suspended goes out. The snapshot
                    	// flag recorded at enqueue is kept, and a write error skips only this
                    	// record.
                    	out.writeSupply(tosnap,snapmask,snapmask,(byte)(jtem.snapshot ? 1 : 0),
		            	    sendIds ? tosnap.getLocal_id() : 0,remote_component);
                    	set_last_record_delivery_time(tosnap, now);
                    	numsent++;
                    }
                    catch( MkvException e ) {
                    }
                    
                    if( log != null && mkv.checkLogLevel(10) ) {
                    	log.add(10,"PSH::Supply    [UNS] --> "+remote_component+" "+
                    			tosnap.getName()+" [local_id="+tosnap.getLocal_id()+"]");
                    }
                    // Suspended sends are counted in the local statistics with the snapshot flag
                    // set to true.
                    mkv.getLocalStat().addSentRecUpd(Bits.cntbitset(snapmask),true);
                    snapmask = null;
                }
            }
            unsuspended.clear();
        } finally {
        	// Flushes in finally, so records already written leave the buffer even if a later step
        	// throws.
        	if( numsent > 0 ) {
        		flush(false);
        	}
        }
        // Example: a next wake time 1500 ms after now returns 1500, and the flusher sleeps that
        // long unless woken. A wake time of 0 means the queue is empty and 0 is returned.
        long nextDeliveryTime = supplyqueue.getNextWakeTime();
        return nextDeliveryTime == 0 ? 0 : (int)(nextDeliveryTime-now);
    }
    /**
     * Closes connection
     */
    final void close(Throwable e) {
        if( log != null && mkv.checkLogLevel(100) ) {
            log.add(100, "PSH::Connection closed Comp["
                    + getId() + "]", e);
        }
        close();
    }

    /**
     * Clears on so the reader loop and flushSuspension stop, closes the socket and output, then
     * closes and wakes the flusher so it leaves any wait. The managers are not touched here;
     * removeConnection does that.
     */
    final void close() {
        on = false;
        osp.closeSocket();
        out.close();
        susp_task.close();
        susp_task.wakeup();
    }

    /**
     * Waits up to 2 s for the reader thread to finish, except when called on that thread, where
     * joining would wait on itself until the timeout.
     */
    final void close_sync() {
        close();
        try {
            if( conn_thread != Thread.currentThread() ) {
                conn_thread.join(2000);
            }
        } catch( InterruptedException e ) {
        }
    }

    /**
     * Flushes output to the socket channel to send all waiting message blocks
     * 
     * @param tcpsynch if true the method returns only when all outgoing bytes
     *            have been consumed
     * @throws IOException
     */
    final void flush(boolean tcpsynch) throws IOException {
        out.flush(tcpsynch);
    }

    /**
     * A timestamp of 0 carries no timing information, so no probe is touched. Otherwise the
     * originator's probe is created on first sight and added to the probe table, then fed the
     * timestamp; discardDelay tells it not to count this sample's delay.
     */
    private final void updateProbe(MkvRecord rec, int tstamp, boolean discardDelay) {
        if (tstamp == 0) {
            return;
        }
        String originator = rec.getOrig();
        ST_PROBE_Record probe = (ST_PROBE_Record) probes.get(originator);
        if (probe == null) {
            probe = new ST_PROBE_Record(originator, mkv);
            probes.put(originator, probe);
            plat.getTableManager().st_probe.addProbe(probe.toByteArray());
        }
        probe.addUpdate(tstamp, discardDelay);
    }

    /**
     * Serializes only the probes that changed. The array has one slot per probe, so slots for
     * unchanged probes stay null at the end. A concurrent change to the map ends the scan early
     * and returns what was gathered.
     */
    final byte[][] getProbes() {
        byte[][] res = new byte[probes.size()][];
        Iterator it = probes.values().iterator();
        int i = 0;
        try {
            while (it.hasNext()) {
                ST_PROBE_Record probe = (ST_PROBE_Record) it.next();
                if (probe.changed()) {
                    res[i++]=probe.toByteArray();
                }
            }

        } catch (ConcurrentModificationException cme) {
            //Deliberately ignore
        }
        return res;
    }

    /**
     * FIFO of output byte counts pending at each outgoing RTD request. onRoundTripDelay takes the
     * oldest entry for each reply.
     */
    private final LinkedList rtcontext = new LinkedList();
    
    
    /**
     * Per-connection statistics. The server side replaces it in onLoginReq once the peer's name
     * and direction are known.
     */
    CT_CONNECTION_Record stat=null;
    
    /**
     * Adds the stream counters accumulated since the previous call into both the last-interval and
     * total figures of stat, then zeroes the stream counters so the same traffic is not counted
     * twice. It also copies the byte totals from the OSP streams.
     */
    final CT_CONNECTION_Record getStat() {
    	stat.getStatLast().add(in.getStat());
    	stat.getStatLast().add(out.getStat());
    	stat.getStatTotal().add(in.getStat());
    	stat.getStatTotal().add(out.getStat());
        in.getStat().reset();
        out.getStat().reset();
        stat.setBin(osp.getInput().getByteIn());    
        stat.setBout(osp.getOutput().getByteOut());     
        return stat;
    }

    /**
     * Writes one level-100 line. Queue sizes are divided by 32768 to give block counts, so 65536
     * pending bytes prints as 2.
     */
    public final void traceStats(MkvLog log){
        
        log.add(100,"Cinfo TSlice {"+TSlice+"} From {"+this_component+"} To {"+remote_component+"} "+
                "RTDAvg {"+stat.getRtDelay()+"} "+
                "RTDMsg {"+stat.getRtDelayMsg()+"} "+
                "RTDPeak {"+stat.getRtDelayPeak()+"} "+
                "RTDPeakTime {"+stat.getRtDelayPeakTime()+"} "+
                "RTDPeakQueueSize {"+(stat.getRtDelayPeakQueueSize()/32768)+"} "+
                "CurrentQueueSize {"+(out.getPending()/32768)+"} "+
                "QueuePoolSize {"+out.getQueuePoolSize()+"} "+
                "SubRecIn {"+stat.getSubRecIn()+"} "+
                "SubRecOut {"+stat.getSubRecOut()+"} "+
                "MsgRecRecv {"+stat.getStatTotal().getSUPin()+"} "+
                "MsgRecSnpRecv {"+stat.getMsgRecSnpRecv()+"} "+
                "MsgRecSent {"+stat.getStatTotal().getSUPout()+"} "+
                "MsgRecSnpSent {"+stat.getMsgRecSnpSent()+"} "+
                "MsgRecDisc {"+stat.getMsgRecDisc()+"} "+
                "MsgRecSus {"+stat.getMsgRecSus()+"} "+
                "PeakMsgRecQueued {"+stat.getPeakMsgRecQueued()+"} "+
                "PubMsgIn {"+stat.getStatTotal().getPUBin()+"} "+
                "PubMsgOut {"+stat.getStatTotal().getPUBout()+"} "+
                "SubMsgIn {"+stat.getStatTotal().getSUBin()+"} "+
                "SubMsgOut {"+stat.getStatTotal().getSUBout()+"} "+
                "FcMsgIn {"+stat.getStatTotal().getFCin()+"} "+
                "FcMsgOut {"+stat.getStatTotal().getFCout()+"} "+ 
                "TrMsgIn {"+stat.getStatTotal().getTRin()+"} "+
                "TrMsgOut {"+stat.getStatTotal().getTRout()+"} "+
                "BytesIn {"+stat.getBin()+"} "+
                "BytesOut {"+stat.getBout()+"}");
                
        // Rereads statime so a changed property applies to the slice reported by the next trace.
        TSlice=mkv.getProperties().getIntProperty("statime");
    }
    
    /**
     * Returns the live union array, not a copy, or null when p is null or this peer has no
     * subscription for it.
     */
    final int[] getPatternMask(MkvPattern p) {
        if( p != null ) {
            synchronized( patternMasks ) {
                return (int[]) patternMasks.get(p);
            }
        }
        return null;
    }
    
    /**
     * The first subscription stores a clone, so later changes to the caller's mask do not alias
     * the stored union. Bits.or then adds mask into the union, which is a no-op for a fresh clone
     * and a union for later calls.
     */
    final void addPatternMask(MkvPattern pat, int[] mask) {
        synchronized( patternMasks ) {
            int[] subscribed = (int[]) patternMasks.get(pat);
            if( subscribed == null ) {
                subscribed = mask.clone();
                patternMasks.put(pat,subscribed);
            }
            Bits.or(mask,subscribed);
        }
    }

    /**
     * Removes mask's bits from the stored union with Bits.notAnd and drops the entry once no bit
     * remains, so getPatternMask then returns null.
     */
    final void removePatternMask(MkvPattern pat, int[] mask) {
        synchronized( patternMasks ) {
            int[] subscribed = (int[]) patternMasks.get(pat);
            if( subscribed != null ) {
                Bits.notAnd(mask,subscribed);
                if( Bits.isEmpty(subscribed) ) {patternMasks.remove(pat);subscribed = null;}
            }
        }
    }

    /**
     * Forwards another component's registration request over this link with the trailing flag set
     * true; the API and application versions are split into 4-int arrays. A malformed version
     * (NumberFormatException) drops the request without notice, while an I/O error tears this
     * connection down.
     */
    final void routeRegReq(MkvComponent comp) {
        try {
            out.writeRegReq(
                    comp.getUserName(),
                    comp.getPasswd(),
                    comp.getName(),
                    comp.getHostName(),
                    comp.getPort(),
                    comp.getType(),
                    MkvConstants.getSplittedVersion(comp.getAPIVersion(),new int[4]),
                    MkvConstants.getComponentVersion(comp.getApplicationVersion(),new int[4]),
                    comp.getRouting() != 0,
                    comp.getConfig(),
                    comp.getPubKey(),
                    comp.getHWInfo(),
                    comp.getPID(),
                    comp.getServices(),
                    comp.getRegMask(),true);
            // Like most writers here, this only queues bytes in out and adds the connection to the
            // platform flush block instead of flushing per message.
            plat.addConnection2FlushBlock(this);
        } catch( NumberFormatException nfe ) {
        } catch (IOException e) {
            removeConnection(e);
        }
    }
    
    final void routeUnRegReq(String comp) {
        try {
            out.writeUnRegReq(comp);
            plat.addConnection2FlushBlock(this);
        } catch (IOException e) {
            removeConnection(e);
        }
    }

    /**
     * Table messages always name this component as the sender; write errors go to the caller.
     */
    final void writeTableUpdate(String receiver, int action, int isDwl, String tab, byte[] record) throws IOException  {
        out.writeTableUpdate(this_component,receiver,action,isDwl,tab,record);
        plat.addConnection2FlushBlock(this);
    }
    
    final void writeTableSubscribe(String receiver, String tab) throws IOException  {
        out.writeTableSubscribe(this_component,receiver,tab);
        plat.addConnection2FlushBlock(this);
    }

    /**
     * Sends a system message to the component
     * 
     * @param message the message to send
     * 
     * @throws IOException
     */
    public final void writeSysMsg(int errLevel, int tStamp, String message) throws IOException {
        if (log != null && mkv.checkLogLevel(10)) {
            log.add(10, "PSH::SysMsg: "+errLevel+","+message);
        }
        // The error level and timestamp are passed through unchanged; this component is the
        // sender.
        out.writeSysMsg(this_component,errLevel,tStamp,message);
        plat.addConnection2FlushBlock(this);
    }

    /**
     * Publishes view
     * @param v view
     * @param start true if publish, otherwise unpublish
     * @param dwl true if item must be notified to connected components
     * @throws IOException
     */
    final void publishView(MkvView v, boolean start, boolean dwl) throws IOException {
        // Builds the description: a 3-char header, then for each field a 2-char code, the name and
        // a comma. Fields a and b give "uuuuua,uub,", the layout that onPublish parses from index
        // 3. The flush is queued only when writePublish returns true.
        StringBuffer descr = new StringBuffer("uuu");
        for( int i = 0; i < v.size(); i++ ) {
            descr.append("uu");
            descr.append(v.getFieldName(i));
            descr.append(",");
        }
        if (out.writePublish(v.getName(),this_component,v.getOrig(),descr.toString(), MkvObjectType.VIEW,start,dwl,"","",0,
                v.getPublishTimeStamp(), MkvObjectType.VIEW, v.getLocal_id()))
            plat.addConnection2FlushBlock(this);
    }

    /**
     * Publishes type
     * @param t type
     * @param start true if publish, otherwise unpublish
     * @param dwl true if item must be notified to connected components
     * @throws IOException
     */
    final void publishType(MkvType t, boolean start, boolean dwl) throws IOException {
        // Header "SS0"; each field contributes its type's 2-char code, its name and a comma. A
        // false return from writePublish is logged as exceeding the connection's maximum size, and
        // nothing is flushed.
        StringBuffer descr = new StringBuffer("SS0");
        for( int i = 0; i < t.size(); i++ ) {
            descr.append(MkvFunctionTypes.ftype2Str(t.getFieldType(i).intValue()));
            descr.append(t.getFieldName(i));
            descr.append(",");
        }
        if (out.writePublish(t.getName(),this_component,t.getOrig(),descr.toString(), MkvObjectType.TYPE,start,dwl,"","",t.getChecksum(),
                t.getPublishTimeStamp(),MkvObjectType.TYPE, t.getLocal_id()))
            plat.addConnection2FlushBlock(this);
        else{
            if( log != null && mkv.checkLogLevel(100) ) {
                log.add(100,"PSH::ERROR Type {"+t.getName()+"} exceeds max size for connection to component {"+remote_component+"}");
            }
        }
    }

    /**
     * Publishes function
     * @param f function
     * @param start true if publish, otherwise unpublish
     * @param dwl true if item must be notified to connected components
     * @throws IOException
     */
    final void publishFunction(MkvFunction f, boolean start, boolean dwl) throws IOException {
        // The header is the 2-char return-type code plus a flags char: '0' or '1' for variable
        // arguments, with bit 64 added for variable return arguments. With both set, '1'|64 gives
        // 'q'. Arguments end with ',' and return arguments with ';', matching the two counting
        // loops in onPublish.
        StringBuffer ldescr = new StringBuffer(MkvFunctionTypes.ftype2Str(f.getRetType().intValue()));
        final int RVARG_MASK=64;
        char c=f.isVarArg()?'1':'0';
		// char |= int works because compound assignment narrows the result back to char.
		if (f.isVarRetArg()) c |=RVARG_MASK;
		ldescr.append(c);
		for( int i = 0;
                     i < f.getArgNum(); i++ ) {
            ldescr.append(MkvFunctionTypes.ftype2Str(
                    f.getArgType(i).intValue()));
            ldescr.append(f.getArgName(i));
            ldescr.append(',');
        }
        for( int i = 0; i < f.getRetArgNum(); i++ ) {
            ldescr.append(MkvFunctionTypes.ftype2OStr(
                    f.getRetArgType(i).intValue()));
            ldescr.append(f.getRetArgName(i));
            ldescr.append(';');
        }
        if (out.writePublish(
                f.getName(),
                this_component,
                f.getOrig(),
                ldescr.toString(),
                MkvObjectType.FUNCTION,
                start,
                dwl,
                f.getHelp(),
                f.getPackage(),
                0,
                f.getPublishTimeStamp(),
                MkvObjectType.FUNCTION, f.getLocal_id()))
            plat.addConnection2FlushBlock(this);
    }
    
    /**
     * Publishes record
     * @param r record
     * @param start true if publish, otherwise unpublish
     * @param dwl true if item must be notified to connected components
     * @throws IOException
     */
    final void publishRecord(MkvRecord r, boolean start, boolean dwl) throws IOException {
        // Before an unpublish, this peer's subscription to the record is disconnected so supplies
        // stop targeting it.
        if( !start ) sm.disconnectSubscription(this,r);
        if (out.writePublish(r.getName(),this_component,r.getOrig(),
                r.getType(),MkvObjectType.RECORD,start,dwl,"","",r.getChecksum(),
                r.getPublishTimeStamp(), MkvObjectType.RECORD, r.getLocal_id()))
            plat.addConnection2FlushBlock(this);
    }
    
    /**
     * A pattern goes on the wire as a RECORD with PATTERN as the tunneled type; the receiving
     * onPublish uses that tunneled type to build an MkvPattern.
     */
    final void publishPattern(MkvPattern p, boolean start, boolean dwl) throws IOException {
        if (out.writePublish(p.getName(),this_component,p.getOrig(),
                p.getType(),MkvObjectType.RECORD,start,dwl,"","",0,
                p.getPublishTimeStamp(), MkvObjectType.PATTERN, p.getLocal_id()))
            plat.addConnection2FlushBlock(this);
    }


    /**
     * Publishes chain
     * @param c chain
     * @param start true if publish, otherwise unpublish
     * @param dwl true if item must be notified to connected components
     * @throws IOException
     */
    final void publishChain(MkvChain c, boolean start, boolean dwl) throws IOException {
        if (out.writePublish(c.getName(),this_component,c.getOrig(),
                c.getType(),MkvObjectType.CHAIN,start,dwl,"","",0,
                c.getPublishTimeStamp(), MkvObjectType.CHAIN, c.getLocal_id()))
            plat.addConnection2FlushBlock(this);
    }

    /**
     * Sends a download message containing a block of objects
     * @throws IOException 
     */
    public final void writePublishDwl(int avg,int num,OutputByteBuffer objs,String comp,String orig,String descr,
            MkvObjectType type,byte sep,byte start,byte pri,int []pubmask) throws IOException {
        // Block publish of several objects in one message; the objects are already encoded in objs
        // by the caller.
        out.writePublishDwl(avg,num,objs,comp,orig,descr,type,sep,start,pri,pubmask);
        plat.addConnection2FlushBlock(this);
    }
    
    /**
     * Sends an idle message
     * @param originator the entry's originator
     * @throws IOException 
     */
    final void publishIdle(String originator) throws IOException {
        // Tells the peer that the originator has finished publishing.
        out.writePublishIdle(originator);
        plat.addConnection2FlushBlock(this);
    }
    /**
     * Sends a DB Reset message. 
     * @param originator the entry's originator
     * @throws IOException 
     */
    final void DBReset(String originator) throws IOException {
        // Asks the peer to reset what it holds for the originator; the receiving side is
        // onDBReset.
        out.DBReset(originator);
        plat.addConnection2FlushBlock(this);
    }

    /**
     * Sends a record subscription change for the fields in mask. Under sm's lock the subscribe
     * manager filters the mask, and if no bit is left nothing is sent. The name goes only when the
     * peer addresses the record by name (remote id 0). Extension requests do not change the
     * subscribed-record count.
     */
    final void subscribe(MkvRecord rec, int[] mask, boolean start, boolean isExtension) throws IOException {
        final String name = rec.getName();
        if (log != null && mkv.checkLogLevel(90)) {
            log.add(90,"PSH::Subscribe OUT ["+(start ? "ADD" : "DEL") + "] --> "
                    + remote_component + " " + name +
                    " [local_id=" + rec.getLocal_id() +
                    "] [remote_id=" + rec.getRemote_id() + "]"
                    );
        }
        // Only non-extension requests count as adding or removing a subscribed record in the
        // statistics.
        if( !isExtension ) {
            if( start ) stat.incrSubRecOut(); else stat.decrSubRecOut();
        }
        synchronized( sm ) {
            if( start ) {
                sm.filterSubscribe(rec, mask);
            } else {
                sm.filterUnsubscribe(rec, mask);
            }
            // The filter works on the caller's mask; an emptied mask means the request changes
            // nothing remotely, and the flush registration is skipped as well.
            if( Bits.isEmpty(mask) ) return;
            out.writeSubscribe(
                    rec.getRemote_id() == 0 ? name : null,
                    rec.getRemote_id(),
                    mask,
                    (byte)1,
                    (byte)(start?1:0),
                    (byte)0,
                    rec.getChecksum(),0,
                    (byte)1);
        }
        plat.addConnection2FlushBlock(this);
    }

    /**
     * Unlike the record form, adds are sent without filtering and only removals pass
     * filterUnsubscribe. The last byte is 10 instead of 1.
     */
    final void subscribe(MkvPattern pat, int[] mask, boolean start) throws IOException {
        final String name = pat.getName();
        if (log != null && mkv.checkLogLevel(90)) {
            log.add(90,"PSH::Subscribe OUT ["+(start ? "ADD" : "DEL") + "] --> "
                    + remote_component + " " + name +
                    " [local_id=" + pat.getLocal_id() +
                    "] [remote_id=" + pat.getRemote_id() + "]"
                    );
        }
        synchronized( sm ) {
            // A removal whose filtered mask is empty is not sent.
            if( !start ) {
                sm.filterUnsubscribe(pat, mask);
                if( Bits.isEmpty(mask) ) return;
            }
            out.writeSubscribe(
                    pat.getRemote_id() == 0 ? name : null,
                    pat.getRemote_id(),
                    mask,
                    (byte)1,
                    (byte)(start?1:0),
                    (byte)0,
                    pat.getChecksum(),0,
                    (byte)10);
        }
        plat.addConnection2FlushBlock(this);
    }

    /**
     * Starts a chain's idle wait from any thread. The chain moves into waiting_chains at the next
     * check_activities() on the listener side.
     */
    final void insert_activity_safe(MkvChain chain) {
    	synchronized(to_load_into_waiting_chains) {
    		to_load_into_waiting_chains.add(chain);
    	}
    }
    
    /**
     * Subscribing first starts the chain's idle wait, then sends. The all-ones chainSubMask is
     * always used, and an id of 0 means the name is sent.
     */
    final void subscribe(MkvChain chain, boolean start) throws IOException {
        final String name = chain.getName();
        if (log != null && mkv.checkLogLevel(90)) {
            log.add(90,"PSH::Subscribe OUT ["+(start ? "ADD" : "DEL") + "] --> "
                    + remote_component + " " + name +
                    " [local_id=" + chain.getLocal_id() +
                    "] [remote_id=" + chain.getRemote_id() + "]"
                    );
        }
        if( start ) insert_activity_safe(chain);
        synchronized( sm ) {
            // If sm still reports the chain subscribed, another local user still needs it, so the
            // remote unsubscribe is not sent.
            if( !start && sm.isSubscribed(chain) ) return;
            out.writeSubscribe(
                    chain.getRemote_id() == 0 ? name : null,
                    chain.getRemote_id(),
                    chainSubMask,
                    (byte)0,
                    (byte)(start?1:0),
                    (byte)0,
                    0,0,
                    (byte)0);
        }
        plat.addConnection2FlushBlock(this);
    }
    
    /**
     * Flusher thread and its task, created in the shared constructor and started by
     * ConnectionReader after the handshake.
     */
    private Thread susp_thread;
    private MkvSuspensionFlushTask susp_task;
    
    /**
     * Loops until closed: sleeps up to 1 s, then calls flushSuspension repeatedly, sleeping the
     * returned interval between calls until it returns 0. An IOException, which flushSuspension
     * throws once the connection is off, ends the thread.
     */
    class MkvSuspensionFlushTask implements Runnable {
    	/**
    	 * waiter is the monitor for all state below. wait is true while sleep holds the lock,
    	 * dowait decides whether the next sleep actually blocks, and closed stops both sleep and
    	 * run.
    	 */
    	private Object waiter = new Object();
    	private boolean wait = true;
    	private boolean dowait = false;
    	private boolean closed = false;
    	/**
    	 * Sets closed and notifies, so a blocked sleep returns at once and run's loop ends at its
    	 * next check.
    	 */
    	public void close() {
    		synchronized(waiter) {
    			dowait = false;
    			closed = true;
    			waiter.notify();
    		}
    	}
    	/**
    	 * Clearing dowait makes the next sleep return at once even if the flusher is not waiting
    	 * yet, so a wakeup that arrives just before sleep is not lost.
    	 */
    	public void wakeup() {
    		synchronized(waiter) {
    			dowait = false;
    			if( wait ) {
    				waiter.notify();
    			}
    		}
    	}
    	/**
    	 * A timeout of 0 means wait without limit until notified.
    	 */
    	void sleep() {
    		sleep(0);
    	}
    	/**
    	 * Blocks only when dowait is set, then sets dowait again so the next sleep blocks unless a
    	 * wakeup comes first. The first sleep after construction does not block because dowait
    	 * starts false. Interruption is treated like a normal return.
    	 */
    	void sleep(long timeout) {
    		try {
				synchronized(waiter) {
					if( closed ) return;
					wait = true;
					// A wakeup or close since the last sleep has cleared dowait, so this call
					// returns without waiting.
					if( dowait ) {
						if( timeout > 0 ) {
							waiter.wait(timeout);
						} else {
							waiter.wait();
						}
					}
					wait = false;
					dowait = true;
				}
			} catch (InterruptedException e) {
			}
    	}
		/**
		 * The 1 s sleep is the idle poll when nothing has woken the flusher.
		 */
		public void run() {
			while( !closed ) {
				sleep(1000);
				int nextSleepInterval;
				try
				{
					// Example: flushSuspension returns 250, the thread sleeps up to 250 ms and
					// calls again; a return of 0 means the queue is empty and the loop goes back
					// to the 1 s poll.
					while( 0 != (nextSleepInterval = flushSuspension()) )
					{
						sleep(nextSleepInterval);
					}
				} 
				catch (IOException e) {
					return;
				}
			}
		}
    }
    
    /**
     * Sends or throttles one record update. It returns false when this peer has no subscription or
     * the changed fields miss it, and true when the update was written, suspended or discarded by
     * the scheduler. The subscription mask comes from a pool and goes back to it in finally.
     */
    final boolean supply(MkvRecord rec, int[] mask, boolean snapshot, StopWatch now, boolean errchanged)
            throws IOException, MkvException {
        int[] tmask = sm.getSubscription(this,rec);
        if( tmask == null ) return false;
        try {
	        // A change of error state is sent at once with the full subscription mask, bypassing
	        // the overlap test and throttling.
	        if(errchanged){
	            try {
	                out.writeSupply(rec,tmask,mask,(byte)(snapshot ? 1 : 0),
	                    sendIds ? rec.getLocal_id() : 0,remote_component);
	                plat.addConnection2FlushBlock(this);
	                return true;
	            } catch (MkvException e) {
	                if (log != null && mkv.checkLogLevel(10)) {
	                    log.add(10,"PSH::Supply    ERR --> "+remote_component+" "+
	                            rec.getName()+" [local_id="+rec.getLocal_id()+"] [remote_id="+
	                            rec.getRemote_id()+"]",e);
	                }
	                throw e;
	            } 
	        }
	        // Only updates that touch a subscribed field go further. With subscription 0b0110 and
	        // changed fields 0b1000 nothing is sent and false is returned.
	        if( !Bits.and_test(mask, tmask) ) return false;
	        if( flowcontrol ) {
	            // The scheduler's low byte decides: 0 means queued for later (counted as
	            // suspended), and 1 means discarded, counted unless flag 0x100 is set. Flag 0x200
	            // asks for the flusher to be woken. Any other low byte falls through to an
	            // immediate send.
	            int r = supplyqueue.enqueue(rec,this,tmask,out.isCongested(),throttleTick,snapshot, now);
	            switch( r & 0xff ) {
	                case 0:
	                    if (log != null && mkv.checkLogLevel(10)) {
	                        log.add(10,"PSH::Supply    OUT [SUS] --> "+remote_component+" "+
	                                rec.getName()+" [local_id="+rec.getLocal_id()+"] [remote_id="+
	                                rec.getRemote_id()+"]");
	                    }
	                    stat.incrMsgRecSus();
	                    // Waking the flusher lets a newly queued record go out at its due time
	                    // instead of after the 1 s poll.
	                    if( (r & 0x200) != 0 ) susp_task.wakeup();
	                    return true;
	                case 1:
	                    if( (r & 0x100) == 0 ) {
	                        if( log != null && mkv.checkLogLevel(10) ) {
	                            log.add(10,"PSH::Supply    OUT [DSC] --> "+remote_component+" "+
	                                    rec.getName()+" [local_id="+rec.getLocal_id()+"] [remote_id="+
	                                    rec.getRemote_id()+"]");
	                        }
	                        stat.incrMsgRecDisc();
	                    }
	                    if( (r & 0x200) != 0 ) susp_task.wakeup();
	                    return true;
	            }
	        }
	        if( log != null && mkv.checkLogLevel(10) ) {
	            if( snapshot ) {
	                log.add(10,"PSH::Supply    SNP       --> "+remote_component+" "
	                        +rec.getName()+" [local_id="+rec.getLocal_id()+"] [remote_id="+
	                        rec.getRemote_id()+"]");
	            } else {
	                log.add(10,"PSH::Supply    OUT       --> "+remote_component+" "
	                        +rec.getName()+" [local_id="+rec.getLocal_id()+"] [remote_id="+
	                        rec.getRemote_id()+"]");
	            }
	        }
	        // Immediate send: the wire snapshot flag is 1 for snapshots and 0 for updates.
	        byte snap = 0;
	        mkv.getLocalStat().addSentRecUpd(Bits.cntbitset(tmask),snapshot);
	        if( snapshot ) {
	            snap = 1;
	            stat.incrMsgRecSnpSent();
	        }
	        try {
	            out.writeSupply(rec,tmask,mask,snap,
	                    sendIds ? rec.getLocal_id() : 0,remote_component);
	            plat.addConnection2FlushBlock(this);
	        } catch (MkvException e) {
	            if (log != null && mkv.checkLogLevel(10)) {
	                log.add(10,"PSH::Supply    ERR --> "+remote_component+" "+
	                        rec.getName()+" [local_id="+rec.getLocal_id()+"] [remote_id="+
	                        rec.getRemote_id()+"]",e);
	            }
	            throw e;
	        }
        } finally {
            // The pooled mask is returned even when a write throws; tmask must not be used after
            // this point.
            SIntArrayPool.push(tmask);
            tmask = null;
        }
        return true;
    }
    
    /**
     * Forwards a chain supply already encoded upstream, without re-encoding it, to this peer if it
     * subscribes to the chain.
     */
    final void routeSupply(MkvChain chain,OutputByteBuffer supply_message,int[] mask,
            byte snap, byte errcode, MkvStringBuffer errstr) throws IOException {
        // For chains the subscribe manager reports a plain yes or no; there is no field mask.
        if( !sm.getSubscription(this,chain) ) return;
        if (log != null && mkv.checkLogLevel(10)) {
            log.add(10,"PSH::Supply    "+(snap != 0 ? "SNP" : "OUT")+"       --> "+remote_component+" "
                    +chain.getName()+" [local_id="+chain.getLocal_id()+"] [remote_id="+
                    chain.getRemote_id()+"]");
        }
        out.writeSupply(
                sendIds ? null : chain.getName(),
                supply_message,mask,(byte)0,snap,
                errcode,errstr,(byte)0,
                sendIds ? chain.getLocal_id() : 0);
        plat.addConnection2FlushBlock(this);
    }
    
    /**
     * Sends a subscribed chain's entries in pieces of up to 1024 entries and about 30000 bytes,
     * counting name length plus 16 per entry. Entry i sets bit i-startpos and is written as an int
     * length (name length plus 1) followed by the C string. Example: 2500 short names go as pieces
     * of 1024, 1024 and 452 entries with snap 1, 2 and 255.
     */
    final void supply(MkvChain chain, boolean snapshot) throws IOException {
        if( !sm.getSubscription(this,chain) ) return;
        int snap = 1;
        // One buffer is reused for every piece and reset before each.
        OutputByteBuffer supply_message = new OutputByteBuffer(mkv);
        // Holding the chain's lock keeps its size and entries stable across all the pieces.
        synchronized( chain ) {
            int sz = chain.size();
            int startpos = 0;
            while( startpos < sz ) {
                supply_message.reset();
                int max_supply_len = 30000;
                int top = startpos;
                // The entry that brings the budget to 0 or below is not counted and starts the
                // next piece.
                for( int i = startpos; i < startpos+1024 && i < sz; i++ ) {
                    String rec = (String) chain.get(i);
                    if( rec != null ) {
                        max_supply_len -= rec.length() + 16;
                    }
                    if( max_supply_len <= 0 ) 
                        break;
                    top++;
                }
                // The mask covers only this piece's positions, with bits counted from startpos.
                int[] mask = Bits.alloc(top - startpos);
                StringBuilder listOfRecords = new StringBuilder();
                for( int i = startpos; i < top; i++ ) {
                    String rec = (String) chain.get(i);
                    if( rec != null ) {
                        if( log != null && mkv.checkLogLevel(-1) )
                            listOfRecords.append(rec).append(",");
                        // Null entries keep their slot in the count but are neither marked nor
                        // written.
                        Bits.setbit(mask,i - startpos);
                        supply_message.writeInt(rec.length()+1);
                        supply_message.writeCString(rec);
                    }
                }
                if (log != null && mkv.checkLogLevel(10)) {
                    log.add(10,"PSH::Supply    "+(snapshot ? "SNP" : "OUT")+"       --> "+remote_component+" "
                            +chain.getName()+" [local_id="+chain.getLocal_id()+"] [remote_id="+
                            chain.getRemote_id()+"]");
                }
                // 255 marks the final piece only when it is not also the first, and only when not
                // routing or the chain is idle; otherwise later pieces stay at 2 and the receiver
                // keeps waiting.
                if( top >= sz && snap > 1 ){
                	if( !mkv.isRouting() || chain.isIdle() )
                		snap = 255;
                }
                out.writeSupply(
                        sendIds ? null : chain.getName(),
                        supply_message,
                        mask,
                        (byte)0,
                        (byte)snap,
                        chain.getErrorCode(),
                        chain.getErrorMessage(),
                        (byte)0,
                        sendIds ? chain.getLocal_id() : 0);
                if( log != null && mkv.checkLogLevel(-1) ) {
                    log.add("PSH::SUP "+chain.getName()+" --> "+remote_component+" snap["+snap+"] listObjs["+listOfRecords+"]");
                }
                startpos = top;
                // Only the first piece starts a snapshot (1); every later piece continues with 2.
                if( snap == 1 ) snap++;
                SIntArrayPool.push(mask);
                mask = null;
            }
            // Mark chain snapshot completed when not routing or when the chain is idle
            if (snap != 255 && (!mkv.isRouting() || chain.isIdle()) ) {
                // The terminator has an empty body, a one-bit mask and snap byte -1, which is
                // 0xff: the end value the receiving onSupply tests with (snapshot & 0xff) == 0xff.
                // A one-piece chain therefore goes as snap 1 followed by this marker.
                supply_message.reset();
                supply_message.writeInt(0);
                int[] mask = Bits.alloc(1);
                out.writeSupply(
                        sendIds ? null : chain.getName(),
                        supply_message,
                        mask,
                        (byte)0,
                        (byte)-1,
                        (byte)0,
                        "",
                        (byte)0,
                        sendIds ? chain.getLocal_id() : 0);
                SIntArrayPool.push(mask);
                mask = null;
            }
        }
        plat.addConnection2FlushBlock(this);
    }

    /**
     * Forwards one chain edit (delete, insert, append or reset) with its position to a subscribed
     * peer. The switch only picks the log label, so an unknown action is still sent.
     */
    final void chainAction(MkvChain chain, String record, int pos, int action)
            throws IOException {
        if( !sm.getSubscription(this,chain) ) return;
        if( log != null && mkv.checkLogLevel(10) ) {
                switch( action ) {
                    case MkvChainAction.DELETE_code:
                        log.add(10, "CHAIN::Remove ["+chain+"] [local_id="+
                                chain.getLocal_id()+"] [remote_id="+chain.getRemote_id()+"] [" 
                                +record+"]\t["+pos+"] --> " + remote_component);
                    break;
                    case MkvChainAction.INSERT_code:
                        log.add(10, "CHAIN::Insert ["+chain+"] [local_id="+
                                chain.getLocal_id()+"] [remote_id="+chain.getRemote_id()+"] [" 
                                +record+"]\t["+pos+"] --> " + remote_component);
                    break;
                    case MkvChainAction.APPEND_code:
                        log.add(10, "CHAIN::Append ["+chain+"] [local_id="+
                                chain.getLocal_id()+"] [remote_id="+chain.getRemote_id()+"] [" 
                                +record+"]\t["+pos+"] --> " + remote_component);
                    break;
                    case MkvChainAction.RESET_code:
                        log.add(10, "CHAIN::Reset ["+chain+"] [local_id="+
                                chain.getLocal_id()+"] [remote_id="+chain.getRemote_id()+"] [" 
                                +record+"] --> " + remote_component);
                    break;
                default:
                    log.add(10, "CHAIN::ERROR [UNKNOWN ACTION] ["+chain+"] [local_id="+
                            chain.getLocal_id()+"] [remote_id="+chain.getRemote_id()+"] [" 
                            +record+"] --> " + remote_component);
                    break;
                }
        }
        // With ids in use the chain name is sent as null and the local id identifies it.
        out.writeChainUpdate(
                sendIds ? null : chain.getName(),
                record,
                pos,(byte)action,
                sendIds ? chain.getLocal_id() : 0);
        plat.addConnection2FlushBlock(this);
    }

    /**
     * Logs the outgoing call with the function's ids, then queues the request encoded by
     * writeFunCallReq.
     */
    final void functionCall(MkvFunctionCallEvent_Impl fcreq, MkvSupply sup)
            throws IOException, MkvException {
            MkvFunction function = fcreq.getFunction();
            final String originator = function.getOrig();
            if (log != null && mkv.checkLogLevel(50)) {
                log.add(50,"PSH::Func      OUT [REQ] --> "+remote_component+
                        " fcID [-1]"+
                        " fcName ["+function.getName()+"] fcobj_local_id ["+fcreq.getFunction().getLocal_id()+"] fcobj_remote_id ["+fcreq.getFunction().getRemote_id()+"] fcOwner ["+originator+
                        "] fcSender ["+fcreq.getPath()+"] fcSenderID ["+fcreq.getId()+"]");
            }
            out.writeFunCallReq(fcreq, sup); 
            plat.addConnection2FlushBlock(this);
    }
    
    /**
     * Caches, per originator, the platform's delay sampler keyed "originator|this_component". When
     * the platform has none it asks for one to be created. A null result is not cached, so a later
     * call looks it up again.
     */
    final synchronized MkvE2EDelaySampler getFnTSampler(String originator) {
    	MkvE2EDelaySampler sampler = (MkvE2EDelaySampler )fntProbes.get(originator);
    	if (sampler == null) {
    		String fntOriginator = new StringBuffer(originator).append("|").append(this_component).toString();
    		sampler = plat.getE2EDelaySampler(fntOriginator);
    		if(sampler==null){
    			plat.createE2EDelaySampler(fntOriginator);
    		}
    		if(sampler!=null){
	    		fntProbes.put(originator, sampler);
    		}
    	}
    	return sampler;
    }
    
    /**
     * Logging at level -1 also formats the supplied field values, so that work is done only when
     * the level is enabled.
     */
    final void transaction(MkvRecord record, String caller, int id,
            MkvSupply sup, int[] mask) throws IOException, MkvException {
        String supdet = "";
        if (log != null && mkv.checkLogLevel(50)) {
            log.add(50,"PSH::Trans     OUT   [REQ] --> ["+id+"] "+remote_component+" ["+
            	record.getName()+"] [local_id="+record.getLocal_id()+"] [remote_id="+record.getRemote_id()+"]");
        }
        if (log != null && mkv.checkLogLevel(-1)) {
            supdet = MkvSupply_Impl.RTDBSupplyFieldsToString(record.getMkvType(),sup, false, false, mask, mask);
            log.add(-1,"PSH::Trans     OUT   [REQ] --> ["+id+"] "+remote_component+" ["+
                record.getName()+"] "+supdet);
        }
        out.writeTransactionReq(record,caller, id, sup,mask); 
        plat.addConnection2FlushBlock(this);
    }
    
    /**
     * Identifies the function by local id once the peer uses ids, otherwise by 0 with the name
     * carried in freq.
     */
    final void writeFunCallRes(MkvFunctionCallEvent_Impl freq,
            byte errcode, String err, MkvSupply res)
            throws MkvException, IOException {
        out.writeFunCallRes(
                freq,errcode,err,
                res,
                sendIds ? freq.function.getLocal_id() : 0);
        plat.addConnection2FlushBlock(this);
    }
    
    /**
     * Carries the result code and message back toward the transaction's sender path.
     */
    final void writeTransactionRes(int id, String path, String rem,
            byte code, String msg) throws IOException, MkvException {        
            out.writeTransactionRes(id, path, rem, code, msg); 
            plat.addConnection2FlushBlock(this);
    }

    /**
     * Records the bytes pending before the request, so onRoundTripDelay can relate the delay to
     * the queue that was ahead of it. The flush sends the request at once instead of leaving it in
     * the buffer.
     */
    final void roundTripDelay(byte req, int time) throws IOException {
        synchronized(rtcontext) {
            rtcontext.add(new Integer(out.getPending()));
        }
        out.writeRoundTripDelay(req, time);
        out.flush();
    }

    /**
     * Unlike most writers here, the authentication and license sends below neither flush nor join
     * the flush block.
     */
    final void sendAuthenticationRequest1(String key) throws IOException {
        if (log != null && mkv.checkLogLevel(100))
            log.add(100,"PSH::AuthenticationRequest1 OUT key {"+key+"}");
        out.writeAuthenticationRequest1(key);
    }

    final void sendAuthenticationRequest2(String key, String tempToken) throws IOException {
        if (log != null && mkv.checkLogLevel(100))
            log.add(100,"PSH::AuthenticationRequest2 OUT key {"+key+"}");
        out.writeAuthenticationRequest2(key, tempToken);
    }
    
    /**
     * Tokens are masked in the log; only the license name and count are shown.
     */
    final void sendAuthenticatedLicenseRequest(String token, String license, int nlicense) throws IOException {
        if (log != null && mkv.checkLogLevel(100))
            log.add(100,"PSH::AuthenticatedLicenseRequest OUT token {***} license {"+license+"} nlicense {"+nlicense+"}");
        out.writeAuthenticatedLicenseRequest(token, license, nlicense);
    }

    final void sendAuthenticatedUnLicenseRequest(String token, String license, int nlicense) throws IOException {
        if (log != null && mkv.checkLogLevel(100))
            log.add(100,"PSH::AuthenticatedUnLicenseRequest OUT token {***} license {"+license+"} nlicense {"+nlicense+"}");
        out.writeAuthenticatedUnLicenseRequest(token, license, nlicense);
    }

    /**
     * Authenticated registration carries the same component details as writeRegReq plus a token
     * and the bridge and renewal flags.
     */
    final void sendAuthenticatedRegistrationReq(
            String User,String Comp, String Host, int port,
            String Type, int APIversion, int Applversion,
            boolean tobepublished, String conf, String pubkey,
            String HWInfo, int pid ,String services, int netreg_mask, boolean bridge, 
            boolean renew_for_on_behalf_of, String token) throws IOException {
        if (log != null && mkv.checkLogLevel(100))
            log.add(100,"PSH::AuthenticatedRegistrationReq OUT token {***} Comp {"+Comp+"}");
    	out.writeAuthenticatedRegistrationReq(User,Comp,Host,port,Type,APIversion,Applversion,
    			tobepublished,conf,pubkey,HWInfo,pid,services,netreg_mask,bridge,
    			renew_for_on_behalf_of,token);
    }    

    final void sendAuthenticatedUnRegistrationReq(String token, String Comp) throws IOException {
        if (log != null && mkv.checkLogLevel(100))
            log.add(100,"PSH::AuthenticatedUnRegistrationReq OUT token {***} Comp {"+Comp+"}");
    	out.writeAuthenticatedUnRegistrationReq(token,Comp);
    }

    /**
     * Sends publish-idle for originator "ALL" to out connections that have finished their initial
     * download, skipping this connection, the one to notify_comp, and any that pm's routing filter
     * excludes. Skipped slots are set to null in the cloned array, so pm.publishIdle gets only the
     * targets.
     */
    final void sendAllIdle(String notify_comp) {
        MkvConnection[] conns =
            mkv.getPlatform().getConnectionManager().getOutConnections().clone();
        boolean doDownload = false;
        synchronized(pm) {
            for( int i = 0; i < conns.length; i++ ) {
                MkvConnection conn = conns[i];
                if( conn == this || 
                    conn.toDownload || 
                    conn.getRemoteComponent().equals(notify_comp) ||
                    pm.filterRouting(conn,remote_component,notify_comp) ) {
                    conns[i] = null;
                    continue;
                }
                doDownload = true;
            }
        }
        if( doDownload ) {
            pm.publishIdle(conns,"ALL",notify_comp,remote_component);
        }
    }
    
    public String getDaemonName() {
        return daemon_name;
    }

    public String getRemoteServices() {
        return remote_services;
    }
    
    /**
     * Largest block the output stream accepts; writePublish reports larger items through its
     * return value.
     */
    public int getMaxBlockSize() {
        return out.getMaxBlockSize();
    }
    
    /**
     * True when the output queue has reached its limit; supply and flushSuspension hold back while
     * it is.
     */
    boolean isCongested() {
    	return out.isCongested();
    }

    /**
     * Only used in the registration success log.
     */
    public void setActualCipherSuiteString(String cipherSuite)
    {
    	actualCipherSuiteString = cipherSuite;
    }
    
    /**
     * Serves two roles: OSP packet listener feeding NetInputStream, and body of the connection
     * thread.
     */
    class ConnectionReader implements OspStreamListener, Runnable {
        /**
         * I/O errors and out-of-memory tear the connection down. A missing field or any other
         * error is only logged, so one bad message does not close the link.
         */
        public void packetMessage(InputByteBuffer buffer) {
            try {
            	// After teardown has started, the EOFException sends the packet to
            	// removeConnection, which returns at once because stopped is already set.
            	if( stopped ) throw new EOFException();
                in.parsePacketMessage(buffer);
            } catch( IOException e ) {
                removeConnection(e);
            } catch( OutOfMemoryError e ) {
                removeConnection(e);
            } catch( MkvFieldNotFoundException fnfe ) {
                if (log != null && mkv.checkLogLevel(100)) {
                    log.add(100, "PSH::ERROR failed to react to OSP message - "+fnfe.getMessage(),fnfe);
                }
            } catch( Throwable t ) {
                if (log != null && mkv.checkLogLevel(100)) {
                    log.add(100, "PSH::ERROR failed to react to OSP message",t);
                }
            }
        }

        /**
         * Performs the handshake, creates out, and on the client side sends a register or login
         * request and waits for it to drain. It then starts the flusher and reads blocks while on
         * is true. Leaving the loop normally is turned into an IOException so removeConnection
         * runs.
         */
        public void run() {
            // A failed handshake ends the thread without teardown; out is never created in that
            // case.
            if (!osp.handShake(mkv,MkvConnection.this,isserver,mkv.proactor)) return;
            out = new NetOutputStream(mkv,osp.getOutput());
            try {
                if( !isserver ) {
                    String www_host = qos.getWww();

                    // The component type text comes from Dea.dea_comptype applied to the stored
                    // constant.
                    String comptype =
                        new String(Dea.dea_comptype(
                                MkvConstants.component_type.toByteArray(),false),0);
                    if ( isRegistration ) {
                        int port = qos.getWwwport();
                        // Advertised port: the QoS web port, else the listen port, else -1.
                        if( port <= 0 ) port = mkv.getProperties().listenport;
                        if( port <= 0 ) port = -1;
                        // Bit 0 is always set; value 4 is added for a remote registration.
                        int netreg_mask = 0;
                        netreg_mask|=1;
						if (qos.isRemote()) netreg_mask|=4;						
                        out.writeRegReq(
                            mkv.getProperties().p_user,
                            mkv.getProperties().p_pwd,
                            MkvConnection.this.this_component,
                            www_host,
                            port,
                            comptype,
                            MkvConstants.api_version,
                            mkv.getProperties().getComponentVersion(),
                            mkv.isRouting(),
                            null,
                            null,
                            MkvStatisticsFactory.getHWInfo() + " JVMVersion {" + System.getProperty("java.version") +","+System.getProperty("java.vm.name")+"}",
                            mkv.getStat(false).getPID(),
                            null,netreg_mask,false);
                    } else {
                        out.writeLoginReq(
                            mkv.getProperties().p_user,
                            mkv.getProperties().p_pwd,
                            MkvConnection.this.this_component,
                            MkvConnection.this.direction,
                            comptype,
                            www_host,
                            mkv.getQoS().isRoutingOnRequest() ? 1 : 0);
                    }
                    // Waits until the request has fully left the buffer, checking every 200 ms.
                    long start = System.currentTimeMillis();
                    // elapsed/1000 is integer seconds. With negtimeout 5 the check passes up to
                    // 5999 ms, and the negotiation fails at the first check from 6000 ms.
                    while( out.getPending() != 0 ) {
                        out.flush();
                        long elapsed = (System.currentTimeMillis() - start);
                        if( (elapsed/1000L) > qos.getNegtimeout() )
                            throw new IOException("Negotiation timeout");
                        Thread.sleep(200);
                    }
                }
                // The flusher starts only now, because flushSuspension uses out, which exists only
                // after the handshake.
                susp_thread.start();
                while( on ) {
                	try {
                		// Every block is read inside a platform flush block, and endFlushBlock
                		// runs in finally even when readBlock throws.
                		plat.startFlushBlock();
                		osp.readBlock();
                	} finally {
                		plat.endFlushBlock();
                	}
                } 
                // Reached when close() has cleared on; the exception makes the catch below call
                // removeConnection.
                throw new IOException("Connection closed by SysAdmin");
            } catch( Exception e ) {
                // During shutdown, errors end the thread without teardown.
                if( !mkv.isRunning() ) return;
                removeConnection(e);
            }
        }
    }
    
        /**
         * Per-thread lazy clock. getTLS clears the sample, and the first get reads the clock once,
         * so all supplies triggered by one subscribe event share one time.
         */
        static class StopWatch {
        	private static ThreadLocal pool = new ThreadLocal() {
        		protected synchronized Object initialValue() {
        			return new StopWatch();
        		}
        	};
        	private long sample;
        	/**
        	 * Reuses the calling thread's instance and resets its sample, so the next get reads
        	 * the clock fresh.
        	 */
        	public static StopWatch getTLS() {
        		StopWatch res = (StopWatch) pool.get();
        		res.sample = 0;
        		return res;
        	}
        	private StopWatch() {
        		sample = 0;
        	}
        	/**
        	 * A sample of 0 means the clock has not been read since the last getTLS.
        	 */
        	long get() {
        		// Avoid calling System.currentTimeMillis() unless needed
        		if( sample == 0 )
        			sample = System.currentTimeMillis();
        		return sample;
        	}
        }

    /**
     * Receives the messages decoded from packets on this connection. Most handlers first call
     * check_activities() to time out waiting chains and set sendIds when the peer sends ids.
     */
    class MkvNetListener implements NetInputStreamListener {

        /**
         * Adds the lookup key to the prefix: name and id when no object was found, only the id
         * otherwise. It then delegates to the form below.
         */
        void objectErrorLogHelper(int level, MkvObject obj,
        		MkvStringBuffer name,int lookup_id,String prefix) {
            if (obj == null) 
            	prefix += "[not-found name="+name+",lookup_id="+lookup_id+"] ";
            else 
            	prefix += "[lookup_id="+lookup_id+"] ";
            objectErrorLogHelper(level,obj,prefix);            
        }

        /**
         * Appends the object's name, a not-valid marker when needed, and its local id; nothing is
         * built unless the level is enabled.
         */
        void objectErrorLogHelper(int level, MkvObject obj,
                String prefix) {
            StringBuilder sb;
	        if( log != null && mkv.checkLogLevel(level) ) {
		        sb = new StringBuilder().append(prefix)
		                    .append((obj == null) ? 
		                        "" : 
		                        	obj.getName() + 
		                        (obj.isValid() ? 
		                        	" " : " [not valid] ")+
		                        "[local_id=" + obj.getLocal_id() + "]");
		            log.add(level, sb.toString());
	        }
        }
        
        /**
         * Handles a single publish or unpublish. Nothing from the registration link is filtered;
         * types are filtered by originator, but only when routing; other objects go through the
         * full filter. Adds build the object, publish it via pm, reuse an existing object if pm
         * returns one, and index it by remote id. Deletes require a remote object of the matching
         * kind.
         */
        public void onPublish(MkvStringBuffer objname_buf, MkvStringBuffer compname_buf, 
                MkvStringBuffer origname_buf, MkvStringBuffer descr_buf, byte type, 
                byte start, byte dwl, MkvStringBuffer help_buf, MkvStringBuffer pkg_buf, int checksum, int tstamp, byte tunneledType, int obj_id) {
            try {
                check_activities();
                // Any nonzero id means the peer addresses objects by id, and outgoing messages
                // switch to ids too.
                if( obj_id != 0 ) {
                    sendIds = true;
                }
                // filtered is computed before the add or delete branch so that both skip filtered
                // objects; adds still log it first.
                boolean filtered = 
                    !isRegistration &&
                    ( type == MkvObjectType.TYPE_code ? 
                       mkv.isRouting() && pm.getFilter().filterByOriginator(origname_buf) :
                       pm.getFilter().filter(origname_buf,objname_buf) );
                if( start != 0 ) {
                    String objname = objname_buf.toString();
                    String compname = plat.getFlyweightName(compname_buf);
                    String origname = plat.getFlyweightName(origname_buf);
                    String descr    = descr_buf.toString();
                    if( log != null && mkv.checkLogLevel(30)) {
                        log.add(30, "PSH::Publish   IN  [ADD] <-- "+remote_component
                            + " " + objname+
                            " [CHKSUM="+checksum+"] "+
                            "[TSTAMP="+tstamp+"] [FILTER="+filtered+"]");
                    }

                    if( filtered ) return;

                    MkvObject res = null;

                    // An unknown type code leaves res null, so nothing is published.
                    switch( type ) {
                        case MkvObjectType.CHAIN_code:
                            res = new MkvChain(
                                    mkv,
                                    objname,
                                    compname,
                                    origname,
                                    descr, tstamp);
                        break;
                        // Patterns arrive as RECORD with PATTERN as the tunneled type, as sent by
                        // publishPattern.
                        case MkvObjectType.RECORD_code:
                        	if( tunneledType == MkvObjectType.PATTERN_code) {
        						res = new MkvPattern(
                                        mkv,
                                        objname,
                                        compname,
                                        origname,
                                        descr, tstamp);
        					} else
	                            res = new MkvRecord(
	                                    mkv,
	                                    objname,
	                                    compname,
	                                    origname,
	                                    descr, tstamp);
                        break;
                        case MkvObjectType.FUNCTION_code:
                        case MkvObjectType.VIEW_code:
                        case MkvObjectType.TYPE_code:
                        {
                            // Counts argument fields as commas from index 3 and return fields as
                            // semicolons from index 3, then reads each field as a 2-char code and
                            // a name. Example: "uuuuua,uub," gives nf 2: code "uu" and name "a"
                            // from indexes 3 to 5, then code "uu" and name "b" from 7 to 9.
                            int nf = 0, nrf=0, i=3, si;
                            for( int sl = descr.length(); i < sl && (si = descr.indexOf(',',i)) >= 0; i = si + 1 )
                                nf++;
                            for(i=3 ;i< descr.length(); i=si+1){
                            	si = descr.indexOf(';',i);
                                if(si>=0 ) nrf++;
                                else break;
                            }
                            MkvFieldType[] types = new MkvFieldType[nf];
                            String[] fields = new String[nf];
                            MkvFieldType[] rtypes = new MkvFieldType[nrf];
                            String[] rfields = new String[nrf];
                            int first = 3, last = 0;
                            // The return-type code occupies characters 0 and 1. For views and
                            // types those characters are just the header.
                            MkvFieldType rettype = MkvFunctionTypes.fstr2Type(descr.substring(0,2));
                            for( i = 0; i < nf; i++ ) {
                                last = descr.indexOf(',',first);
                                types[i] = MkvFunctionTypes.fstr2Type(descr.substring(first,first+2));
                                fields[i] = descr.substring(first+2,last);
                                first = last + 1;                    
                            }
                            for( i = 0; i < nrf; i++ ) {
                                last = descr.indexOf(';',first);
                                rtypes[i] = MkvFunctionTypes.fstr2Type(descr.substring(first,first+2));
                                rfields[i] = descr.substring(first+2,last);
                                first = last + 1;
                            }
                            // Character 2 holds the flags written by publishFunction: variable
                            // arguments, and bit 64 for variable return arguments.
                            boolean isVarArg = MkvFunctionTypes.fstr2VarArg(descr.charAt(2)),
                            		isRVarArg = MkvFunctionTypes.fstr2RetVarArg(descr.charAt(2));
                            if( (type == MkvObjectType.VIEW_code) ) {
                                res = new MkvView(
                                        mkv,
                                        objname,
                                        compname,
                                        origname,
                                        fields, tstamp);
                            } else if( type == MkvObjectType.TYPE_code ) {
                                res = new MkvType(
                                        mkv,
                                        objname,
                                        compname,
                                        origname,
                                        fields,
                                        types, tstamp);
                                ((MkvType)res).setChecksum(checksum);
                            } else {
                                res = new MkvFunction(
                                        mkv,
                                        objname,
                                        compname,
                                        origname,
                                        rettype, 
                                        isVarArg,
                                        fields,
                                        types,
                                        isRVarArg,
                                        rfields,
                                        rtypes,
                                        help_buf.toString(),
                                        pkg_buf.toString(),
                                        null, tstamp);
                            } 
                        }
                        break;
                    }
                    if( res != null ) {
                        try {                            
                            // Without routing, the object is published locally without download.
                            // If pm already held an equal object, that one is kept, its index
                            // moved to the new id, and a local publish event raised. When routing,
                            // it is published with the peer's download flag under pm's lock, and
                            // global listeners are told instead.
                            if( !mkv.isRouting() ) {
                                res.setRemote_id(obj_id);
                                MkvObject old =
                                    pm.publishObject_int(res,false);
                                // pm returned the object it already had, so the old index entry is
                                // removed and re-added under the new id, keeping one object per
                                // identity.
                                if( old != null ) {
                                    removeRemote(old);
                                    old.setRemote_id(obj_id);
                                    res = old;
                                }
                                addRemote(res);
                                mkv.getEventDispatcher().evPublish(res, true, dwl != 0);
                            } else {
                                res.setRemote_id(obj_id);
                                MkvObject old;
                                synchronized(pm) {
                                    old = pm.publishObject_int(res,dwl != 0);
                                }
                                if( old != null ) {
                                    removeRemote(old);
                                    old.setRemote_id(obj_id);
                                    res = old;
                                }
                                addRemote(res);
                                for (GlobalEventListener g : mkv.getGlobalEventListners())
                                    g.onPublish(res, true, dwl != 0);
                            }
                        } catch( MkvException mkverr ) {
                            if (log != null && mkv.checkLogLevel(100)) {
                                log.add(100, "PSH::Publish   IN  [ADD ERR] <-- "+remote_component
                                    + " " + res.getName(),mkverr);
                            }
                        }
                    }
                    res = null;
                }
                else {
                    if (filtered) return;
                    // Deletes are looked up in this connection's own index, so only objects this
                    // peer published can be removed.
                    MkvObject obj =
                        getRemote(objname_buf,obj_id);
                    // Rejects the delete when the object is unknown, was published locally, or is
                    // a different kind. Non-record kinds must match exactly, and for RECORD the
                    // tunneled type decides whether a pattern or a plain record is expected.
                    if( obj == null || obj.isLocal()
                    		|| (type!=MkvObjectType.RECORD_code && obj.getMkvObjectType().intValue()!=type)
                    		|| (type==MkvObjectType.RECORD_code && tunneledType == MkvObjectType.PATTERN_code &&
	                				obj.getMkvObjectType().intValue()!=MkvObjectType.PATTERN_code) 
	                		|| (type==MkvObjectType.RECORD_code && tunneledType!=MkvObjectType.PATTERN_code &&
	                				obj.getMkvObjectType().intValue()!=MkvObjectType.RECORD_code) 
                    		) {
                        if (log != null && mkv.checkLogLevel(100)) {
                            log.add(100, "PSH::Publish   IN  [DEL ERR] <-- "+remote_component
                                + " " + objname_buf);
                        }
                    } else {
                        if( log != null && mkv.checkLogLevel(30)) {
                            log.add(30, "PSH::Publish   IN  [DEL] <-- "+remote_component
                                + " " + obj.getName());
                        }
	    	            // A removed chain's idle wait is ended before the chain goes away.
	    	            if( obj.getMkvObjectType() == MkvObjectType.CHAIN ) {
                            check_activities((MkvChain)obj,false);
		    	        }
                        // Without routing, the local delete event comes before unpublishing. When
                        // routing, global listeners are told and the peer's download flag is
                        // passed on.
                        if( !mkv.isRouting() ) {
                            mkv.getEventDispatcher().evPublish(obj, false, dwl != 0);
                            pm.unpublishObject_int(obj, false);
                        } else {
                            for (GlobalEventListener g : mkv.getGlobalEventListners())
                                g.onPublish(obj, false, dwl != 0);
                            pm.unpublishObject_int(obj, dwl != 0);
                        }
                        removeRemote(obj);
                    }
                }
            } catch (MkvException e) {
                if (log != null && mkv.checkLogLevel(100)) {
                    log.add(100, "PSH::ERROR Failed to react to publish",e);
                }
            }
        }

        /**
         * Handles a block publish: objs_buf lists names, each ending with ',', and ids, when
         * present, give one int per name in order. Without routing, each object is published and
         * indexed one by one. When routing, they are collected and handed to pm.publishBlock
         * together, then indexed if still valid (adds) or unindexed if invalid (deletes).
         */
        public void onPublishDwl(int avg, int num, 
                MkvStringBuffer objs_buf, 
                MkvStringBuffer comp_buf,
                MkvStringBuffer orig_buf,
                MkvStringBuffer desc_buf,
                byte type, byte sep, byte start, byte pri,
                InputByteBuffer ids) {
            check_activities();
            // Types are exempt from the originator filter, as is everything from the registration
            // link.
            if( type!=MkvObjectType.TYPE_code && 
                !isRegistration &&
                pm.getFilter().filterByOriginator(orig_buf) ) return;
            String comp = plat.getFlyweightName(comp_buf);
            String orig = plat.getFlyweightName(orig_buf);
            // If the description names a known type, records are built with that MkvType and descr
            // becomes the type's name; otherwise the raw description is used.
            MkvType mkvType = pm.getMkvType(desc_buf);
            String descr = null;
            if( mkvType != null ) 
                descr = mkvType.getName();
            else
                descr =desc_buf.toString();
            switch(type) {
                case MkvObjectType.RECORD_code:
                case MkvObjectType.CHAIN_code: {
                    // Each name ends with a comma, so the comma count is the object count:
                    // "a,b,c," gives 3.
                    int nf = objs_buf.occurrences(',');
                    if (log != null && mkv.checkLogLevel(30)) {
                        if( start != 0 ) {
                            log.add(30,
                                    "PSH::Publish   IN [BLKADD] <-- "+remote_component+" Type["+descr+
                                    "],Originator["+orig+"],numObjs["+nf+"],listObjs["+objs_buf+"]");
                        } else {
                            log.add(30,
                                    "PSH::Publish   IN [BLKDEL] <-- "+remote_component+" Type["+descr+
                                    "],Originator["+orig+"],numObjs["+nf+"],listObjs["+objs_buf+"]");
                        }
                    }
                    int first_tmp, first = 0, obj_id, last;
                    CharSequenceView tmp_sub = new CharSequenceView();
                    ArrayList objects = null;
                    // objects is created only when routing; the non-routing paths below never
                    // touch it.
                    if( mkv.isRouting() ) {
                        objects = new ArrayList(nf);
                    }
                    for( int i = 0 ; i < nf; i++ ) {
                        obj_id = 0;
                        first_tmp = first;
                        last  = objs_buf.indexOf(',',first);
                        tmp_sub.reset(objs_buf,first,last);
                        first = last + 1;
                        // Ids pair with names by position. When the id buffer runs out, the
                        // remaining names keep id 0 and are addressed by name; a read error also
                        // leaves 0.
                        if( ids != null && ids.available() > 0 ) {
                            try {
                                obj_id = ids.readInt();
                            } catch (IOException ioe) {}
                        }
                        if( obj_id != 0 ) {
                            sendIds = true;
                        }
                        // The id is read before filtering, so a skipped name still consumes its id
                        // and later names keep their pairing.
                        if( isRegistration ) {
                            // Objects from the registration connection are not filtered
                        } else if( pm.getFilter().filterByName(tmp_sub) ) {
                            continue;
                        }
                        if( start != 0 ) {
                            String objname = objs_buf.substring(first_tmp,last);
                            try {
                                MkvObject obj = null;
                                if( type == MkvObjectType.RECORD_code ) {
                                    if( mkvType != null ) {
                                        obj = new MkvRecord(
                                                mkv,objname,comp,orig,
                                                mkvType,
                                                0);
                                    } else {
                                        obj = new MkvRecord(
                                                mkv,objname,comp,
                                                orig,descr, 0);
                                    }                            
                                } else {
                                    obj = new MkvChain(mkv,objname,comp,
                                            orig,descr, 0);
                                }
                                if( obj != null ) {
                                	try {
                                        // Without routing, the object is published, indexed and
                                        // announced at once. When routing, it waits for
                                        // publishBlock and is indexed after it.
                                        if( !mkv.isRouting() ) {
                                            obj.setRemote_id(obj_id);
                                            pm.publishObject_int(obj,false);
                                            addRemote(obj);
                                            mkv.getEventDispatcher().evPublish(obj, true, true);
                                        } else {
                                            obj.setRemote_id(obj_id);
                                            objects.add(obj);
                                            for (GlobalEventListener g : mkv.getGlobalEventListners())
                                                g.onPublish(obj, true, true);
                                        }
                                    } catch (MkvException e) {
                                        if (log != null && mkv.checkLogLevel(100)) {
                                            log.add(100, "PSH::Publish   IN  " + "ERROR", e);
                                        }
                                    }
                                }
                            } catch( MkvException mkv_err ) {
                                if (log != null && mkv.checkLogLevel(100)) {
                                    log.add(100, "PSH::Publish ERROR "+mkv_err.getMessage(), mkv_err);
                                }
                            }
                        } else {
                                // Deletes resolve through this connection's index, using the name
                                // view when the id is 0.
                                MkvObject obj = getRemote(tmp_sub,obj_id);
                            if( obj == null || obj.isLocal() || obj.getMkvObjectType().intValue()!=type) {
                                if (log != null && mkv.checkLogLevel(100)) {
                                    log.add(100, "PSH::Publish   IN  " + "ERROR object does not exist");
                                }
                                // An unknown or mismatched object on a block delete is skipped;
                                // the rest of the block is still processed.
                                continue;
                            }
                            try {
                                if( !mkv.isRouting() ) {
                                    mkv.getEventDispatcher().evPublish(obj, false, true);
                                    pm.unpublishObject_int(obj,false);
                                    removeRemote(obj);
                                } else {
                                    for (GlobalEventListener g : mkv.getGlobalEventListners())
                                        g.onPublish(obj, false, true);
                                    objects.add(obj);
                                }
                            } catch( MkvException me ) {
                                if (log != null && mkv.checkLogLevel(100)) {
                                    log.add(100, "PSH::Publish   IN  " + "ERROR", me);
                                }
                            }
                        }
                    }
                    // Publishes the whole batch in one call. Afterwards, adds that pm accepted
                    // (still valid) are indexed, and deletes that took effect (now invalid) are
                    // unindexed.
                    if( mkv.isRouting() ) {
                        boolean s = start != 0;
                        pm.publishBlock(objects,orig,s,false,MkvConnection.this);
                        for( int j = objects.size() - 1; j >= 0; j-- ) {
                            MkvObject obj = (MkvObject) objects.get(j); 
                            if( s ) {
                                if( obj.isValid() ) addRemote(obj);
                            } else {
                                if( !obj.isValid() ) removeRemote(obj);
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * Handles the peer subscribing to, or unsubscribing from, one of our objects. For records
         * it updates sm and statistics, sends a snapshot on add, and, when routing a remote
         * record, subscribes upstream through record_lner with the same mask. For patterns it also
         * keeps patternMasks and snapshots each matching record. For chains it snapshots a
         * non-empty chain on add and mirrors the subscription upstream through chain_lner.
         */
        public void onSubscribe(MkvStringBuffer objname, int[] mask, byte type,
                byte start, byte snapshot, int checksum,int tstamp,byte tunnelledtype, int obj_id) {
            check_activities();
            if( obj_id != 0 ) {
                sendIds = true;
            }
            final boolean toadd = (start != 0);
            final MkvObject obj = pm.getMkvObject(objname,obj_id);
            if (obj == null) {
                objectErrorLogHelper(100, null, objname, obj_id,
                        "PSH::Subscribe IN ERR ["+(toadd ? "ADD" : "DEL") +"] <-- "
                        + remote_component +
                        " " + MkvObjectType.get(type)+" ");
                return;
            }
            if (log != null && mkv.checkLogLevel(90)) {
                log.add(90,"PSH::Subscribe IN  ["+(toadd ? "ADD" : "DEL") + "] <-- "
                        + remote_component + " " + obj.getName() +
                        " [local_id=" + obj.getLocal_id() +
                        "] [remote_id=" + obj.getRemote_id() +
                        "] [CHKSUM="+checksum+"] [TSTAMP="+tstamp+"]"
                        );
            }

            // Patterns arrive as RECORD with PATTERN as the tunneled type, so the tunneled type
            // selects the branch.
            if( type == MkvObjectType.RECORD_code ) {
                int[] tmpMask;
                boolean isNew;
                MkvRecord rec; MkvPattern pat;
                // One clock sample is shared by all snapshots this event triggers.
                StopWatch now = StopWatch.getTLS();
                if( tunnelledtype == MkvObjectType.PATTERN_code ) {
                    try {
                    pat = ((MkvPattern) obj);
                    } catch (ClassCastException cce) {
                        objectErrorLogHelper(100, obj, 
                                "PSH::Subscribe IN ERR ["+(toadd ? "ADD" : "DEL") +"] <-- "
                                + remote_component + 
                                " [class cast exception] " + MkvObjectType.get(type)+" [lookup_id="+obj_id+"] ");
                        return;
                    }
                    // Records the mask both in patternMasks and in sm before snapshotting, so
                    // matching records are already subscribed when supply checks them.
                    if( toadd ) {
                        addPatternMask(pat,mask);
                        sm.addSubscription(MkvConnection.this,pat,mask);
                        ArrayList snapshots = pm.getPattern(pat);
                        // tmpMask starts zeroed. mask is OR-ed in before each supply, so every
                        // matching record is offered all the requested fields.
                        tmpMask = SIntArrayPool.popz(mask.length);
                        try {
	                        for( int i = snapshots.size() - 1; i >= 0; i-- ) {
	                            rec = (MkvRecord)snapshots.get(i);
	                            Bits.or(mask,tmpMask);
	                            if( toadd ) {
	                                try {
	                                    supply(rec, tmpMask, true, now,false);
	                                } catch ( IOException e ) {
	                                    removeConnection(e);
	                                } catch( MkvException mkverr ) {
	                                }
	                            }
	                        }
	                        // A router also subscribes upstream for a remote pattern; connection
	                        // errors from that are ignored.
	                        if( !pat.isLocal() && mkv.isRouting() ) {
	                            try {
	                                pat.subscribe_int_noentcheck(record_lner,mask);
	                            } catch( MkvConnectionException mkverrb ) {
	                            }
	                        }
                        } finally {
                        	SIntArrayPool.push(tmpMask);
                        	snapshots.clear();
                            snapshots = null;
                        }
                    } else {
                        // Removes the bits from patternMasks and sm, and when routing also from
                        // the upstream subscription.
                        removePatternMask(pat,mask);
                        sm.removeSubscription(MkvConnection.this, pat, mask);
                        if( !pat.isLocal() && mkv.isRouting() ) {
                            try {
                                pat.unsubscribe_int_noentcheck(record_lner,mask);
                            } catch( MkvConnectionException mkverrb ) {
                            }
                        }
                    }
                } else {
                    try {
                        rec = ((MkvRecord) obj);
                    } catch (ClassCastException cce) {
                        objectErrorLogHelper(100, obj, 
                                "PSH::Subscribe IN ERR ["+(toadd ? "ADD" : "DEL") +"] <-- "
                                + remote_component + 
                                " [class cast exception] " + MkvObjectType.get(type)+" [lookup_id="+obj_id+"] ");
                        return;
                    }
                    if( toadd ) {                    
                        // isNew is true only for a record not yet subscribed by this peer, so the
                        // subscribed-record count changes once per record.
                        isNew = sm.addSubscription(MkvConnection.this, rec, mask);
                        if( isNew ) stat.incrSubRecIn();
                        try {
                            // The snapshot uses the requested mask as the change mask; with flow
                            // control it may be queued or discarded like any update.
                            supply(rec,mask,true,now,false);
                        } catch( IOException e ) {
                            removeConnection(e);
                        } catch( MkvException mkverr ) {
                        }
                        // A router forwards the subscription to the record's owner, because it
                        // holds no values of its own for a remote record.
                        if( !rec.isLocal() && mkv.isRouting() ) {
                            try {
                                rec.subscribe_int_noentcheck(record_lner,mask);
                            } catch( MkvConnectionException mkverrb ) {
                            }
                        }
                    } else {
                        // The count is decreased only when sm reports that this removal ended the
                        // record's subscription.
                        isNew = sm.removeSubscription(MkvConnection.this, rec, mask);
                        if( !rec.isLocal() && mkv.isRouting() ) {
                            try {
                                rec.unsubscribe_int_noentcheck(record_lner,mask);
                            } catch( MkvConnectionException mkverrb ) {
                            }
                        }
                        if( isNew ) stat.decrSubRecIn();
                    }
                }
                mkv.getEventDispatcher().evSubscribe(obj, toadd);
            } else if( type == MkvObjectType.CHAIN_code ) {
                MkvChain chain;
                try {
                    chain = ((MkvChain) obj);
                } catch (ClassCastException cce) {
                    objectErrorLogHelper(100, obj, 
                            "PSH::Subscribe IN ERR ["+(toadd ? "ADD" : "DEL") +"] <-- "
                            + remote_component + 
                            " [class cast exception] " + MkvObjectType.get(type)+" [lookup_id="+obj_id+"] ");
                    return;
                }
                // Adds register the chain for this peer; removals disconnect it entirely, since
                // chains have no field mask.
                if( toadd ) {
                    sm.addSubscription(MkvConnection.this, chain);
                } else {
                    sm.disconnectSubscription(MkvConnection.this, chain);
                }
                // An empty chain gets no initial snapshot here.
                if( toadd && chain.size() > 0 ) {
                    try {
                        supply(chain,true);
                    } catch( IOException e ) {
                        removeConnection(e);
                    }
                }
                // A router mirrors chain subscriptions upstream through chain_lner, which
                // removeConnection releases in one call.
                if( !chain.isLocal() && mkv.isRouting() ) {
                    try {
                        if( toadd )
                            chain.subscribe_int_noentcheck(chain_lner);
                        else 
                            chain.unsubscribe_int_noentcheck(chain_lner);
                    } catch( MkvException mkverr ) {
                    }
                }
                mkv.getEventDispatcher().evSubscribe(obj, toadd);
            }

        }
        
        /**
         * Reused holder for the fields decoded from a transaction body; it is reset to nine slots
         * for each request.
         */
        private final MkvMsgPacketFields tmptrnfields = new MkvMsgPacketFields();
        
        /**
         * When routing a remote record, forwards the transaction toward its owner with "/" and
         * this component's name appended to the path, so the response can walk back hop by hop.
         * Otherwise it decodes the body, registers an incoming transaction, and dispatches it to
         * listeners.
         */
        public void onTransactionReq(MkvStringBuffer obj,        byte        objtype, int id, 
                                       MkvStringBuffer path,       MkvStringBuffer remote,
                                       InputByteBuffer supply,        byte tunneled_type, int obj_id) {
            check_activities();
            if( obj_id != 0 ) {
                sendIds = true;
            }
            try {                
                MkvObject mkvobj = pm.getMkvObject(obj,obj_id);
                if (mkvobj == null || obj == null || supply == null) {
                    objectErrorLogHelper(100, mkvobj,obj,obj_id,
                            "PSH::Trans IN ERR <-- "+remote_component+" "+
                            ((obj==null) ? "[obj==null] " : "") +
                            ((supply==null) ? "[supply==null] " : ""));
                    return;
                }
                if (log != null && mkv.checkLogLevel(50)) {
                    log.add(50,"PSH::Trans      IN  [REQ] <-- ["+id+"] "+remote_component+
                    		" "+mkvobj.getName()+ 
                    		" [obj_local_id="+mkvobj.getLocal_id()+
                    		"] [obj_remote_id="+mkvobj.getRemote_id()+"]"
                    		);
                }
                // A remote record on a router is not applied here; the request goes to the
                // connection of the component it came from, and the handler returns if that
                // connection is gone.
                if( !mkvobj.isLocal() && mkv.isRouting() ) {
                    final MkvConnection cout = plat.getConnectionManager().find(mkvobj.getFrom());
                    if( cout == null ) return;
                    f_types.reset();
                    f_types.writeBytes(path); 
                    f_types.writeByte((byte) '/');
                    f_types.writeBytes(mkv.getProperties().getComponentName());
                    // Example: path "a/b" arriving at component "c" is forwarded as "a/b/c".
                    new_path.set(f_types.getByteArray(),0,f_types.size());
                    f_values.reset();
                    // The body is copied unchanged into a reusable output buffer for the forwarded
                    // request.
                    f_values.write(supply);    
                    if (log != null && mkv.checkLogLevel(50)) {
                        log.add(50,"PSH::Trans     OUT   [REQ] --> ["+id+"] "+cout.getRemoteComponent()+
                                " "+mkvobj.getName()+
                                " [obj_local_id="+mkvobj.getLocal_id()+"] [obj_remote_id="+
                                mkvobj.getRemote_id()+"]"
                        	);
                    }
                    
                    try {
                        // Forwarding uses the object's remote id as known on that connection, and
                        // errors are attributed to the outgoing connection, not this one.
                        cout.out.writeTransactionReq(
                        		mkvobj.getName(),
                        		objtype,new_path,remote,id,f_values,
                        		tunneled_type,
                                mkvobj.getRemote_id());
                        plat.addConnection2FlushBlock(cout);
                    } catch( IOException e ) {
                        cout.removeConnection(e);
                    } catch( MkvInvalidSupplyException iase ) {
                        if( log != null && mkv.checkLogLevel(100) ) {
                            log.add(100,"PSH::PSH::ERROR transaction request on {"+obj+
                                    "} exceeds max size for connection to component {"+cout.getRemoteComponent()+"}");
                        }
                    } catch (MkvException mkve) {
                    }
                       
                } else {
                    // Only bodies whose first byte is 14 are handled; any other value is ignored.
                    byte st = supply.readByte();
                    if( st != 14 ) {
                        return;
                    }
                    // Slot 1 of the decoded fields holds the values and slot 2 the field mask.
                    tmptrnfields.reset(9);
                    NetInputStream.readFields(supply,14,tmptrnfields);
                    InputByteBuffer message = tmptrnfields.bb[1];
                    int[] mask = tmptrnfields.ip[2];
                    if (objtype==MkvObjectType.RECORD_code) {
                        MkvRecord rec=null;
                        try {
                            rec = (MkvRecord) mkvobj;
                        } catch (ClassCastException cce) {
                            objectErrorLogHelper(100, mkvobj, 
                                    "PSH::Trans IN ERR <-- "+remote_component+
                                    " [class cast exception] [lookup_id="+obj_id+"] ");
                            return;
                        }
                        // A record without a type cannot decode the values, so the request is
                        // dropped.
                        MkvType type = rec.getMkvType();
                        if (type != null) {
                            int num = 0;
                            for (int i = 0; i < type.size(); i++) {
                                if (Bits.isbitset(mask, i))
                                    num++;
                            }
                            // Builds a cache of the record's type and fills the masked fields from
                            // the message.
                            MkvSupplyCache sup = type.createCache();
                            sup.setValues_subscriber(mask, null, message);
                            MkvTransactionCallEvent_Impl trreq = mkv.getTransactionManager().addIn(rec, path.toString(),
                                    id, remote.toString(), sup);
                            if (log != null && mkv.checkLogLevel(-1)) {
	                    		String supdet = MkvSupply_Impl.RTDBSupplyFieldsToString(rec.getMkvType(), sup, false, false,mask, mask);
	                    		log.add(-1,"PSH::Trans      IN  [REQ] <-- [" + id +
	                			"] " + remote_component + " [" + mkvobj.getName() + "] " + supdet);
                    		}
                            // addIn may return null, and then no listener is called.
                            if (trreq != null) {
                                for (GlobalEventListener g : mkv.getGlobalEventListners())
                                    g.onCall(trreq,remote_component);
                                mkv.getEventDispatcher().evTransaction(trreq);
                            }
                        }
                    }
                    
                }
            } catch (Exception e) {
                if (log != null && mkv.checkLogLevel(100)) {
                    log.add(100, "PSH::ERROR Failed to react to transaction",e);
                }
            }
        }
        
        /**
         * When routing with a non-empty path, removes the last hop from the path and forwards the
         * result to that component. Otherwise it completes the pending outgoing request: it
         * samples the delay and notifies global and request listeners, and listener exceptions are
         * only logged.
         */
        public void onTransactionRes(int trid,MkvStringBuffer path,MkvStringBuffer remote,byte err, MkvStringBuffer errstr) {
            check_activities();
            if (log != null && mkv.checkLogLevel(50)) {
                log.add(50,"PSH::Trans      IN  [RES] <-- ["+trid+"] ["+
                        path+"] result ["+err+","+errstr+"]");
            }
            // An empty path, or no routing, means this component sent the request itself.
            if( path.length() > 0  && mkv.isRouting() ) {
                // Example: path "a/b/c" goes to component "c" with new path "a/b"; path "a" goes
                // to "a" with an empty path.
                int i = path.lastIndexOf('/',path.length()-1);
                if( i >= 0 ) {
                    new_path.set(path.getByteArray(),0,i);
                    new_dest.set(path.getByteArray(),i+1,path.length() - i - 1);
                } else {
                    new_path.reset();
                    new_dest.set(path);
                }
                MkvConnection cout = plat.getConnectionManager().find(new_dest);
                if( cout == null ) return;
                if (log != null && mkv.checkLogLevel(50)) {
                    log.add(50,"PSH::Trans     OUT [RES] --> ["+trid+"] result  ["+err+","+errstr+"]");
                }
                try {
                    cout.out.writeTransactionRes(trid,new_path,remote,err,errstr);
                    plat.addConnection2FlushBlock(cout);
                } catch( MkvInvalidSupplyException iase ) {
                    if( log != null && mkv.checkLogLevel(100) ) {
                        log.add(100,"PSH::PSH::ERROR transaction response ["+trid+
                                "] exceeds max size for connection to component {"+cout.getRemoteComponent()+"}");
                    }
                } catch( IOException e ) {
                    cout.removeConnection(e);
                }                        
            } else {
                // An id with no pending request is logged and dropped.
                MkvTransactionCallEvent_Impl trreq = mkv.getTransactionManager().removeOut(trid);
                if( trreq == null ) { 
                    if (log != null && mkv.checkLogLevel(50)) {
                        log.add(50,"PSH::Trans      IN  [RES] <-- ["+trid+"] [id not found]");
                    }
                    return;
                }
		    	// The sampler is keyed by the record's originator, so delays are tracked per
		    	// owning component.
		    	MkvE2EDelaySampler tcSampler = getFnTSampler(trreq.getRecord().getOrig());
		    	if( tcSampler != null ) {
			    	tcSampler.sampleUsemsecsUnitsDelay(
			        		MkvSupplyTimeStamp.diffSupplyTimeStamp(trreq.getTS(),
			    			mkv.supplyTimeStamp.get()));
			    }
                // Global listeners are called before the request's own listener, inside one try,
                // so an exception stops the rest.
                try {
                    for (GlobalEventListener g : mkv.getGlobalEventListners())
                        g.onResult(trreq,getRemoteComponent(),err,errstr.toString());
                    trreq.lner.onResult(trreq,err,errstr.toString());
                } catch(Throwable t) {
                    if( log != null && mkv.checkLogLevel(100) ) {
                        log.add(100,"PSH:ERROR Exception in user-defined listener",t);
                    }
                }
            }
        }
        
        /**
         * Applies a supply to an object this peer published, found by remote id or by name. For
         * chains, snapshot values 0 and 1 clear the chain and restart its idle wait, and other
         * values append. For records it checks validity and checksum, then routes the update
         * onward or stores it and notifies locally.
         */
        public void onSupply(
                MkvStringBuffer obj, 
                InputByteBuffer message, 
                int[] mask, byte objtype, byte snapshot, 
                int tstamp,
                byte errcode, MkvStringBuffer errmsg,int checksum, byte tunneledtype, int obj_id) {

            // The lookup uses this connection's index, so objects published through another
            // connection are not found.
            MkvObject mkvObject = getRemote(obj,obj_id);
            if( mkvObject == null ) {
                objectErrorLogHelper(100, null, 
                        obj,obj_id,"PSH::Supply IN ERR <-- "+remote_component+
                        " "+MkvObjectType.get(tunneledtype)+" ");
                return;
            }

            try {
                switch (objtype) {
                    case MkvObjectType.CHAIN_code: {
                        MkvChain chain = null;
                        boolean changed = false;
                        try {
                            chain = ((MkvChain)mkvObject);
                        } catch (ClassCastException cce) {
                            objectErrorLogHelper(100,mkvObject,
                                    "PSH::Supply IN ERR <-- " + remote_component + 
                                    " [class cast exception] "+MkvObjectType.get(tunneledtype) +
                                    " [lookup_id=" + obj_id + "] ");
                            return;
                        }
                        // Entries for chains that are invalid or no longer subscribed here are
                        // logged and dropped.
                        boolean isSub = chain.isSubscribed();
                        if (!(chain.isValid() && isSub)) {
                            objectErrorLogHelper(100,mkvObject, 
                                    "PSH::Supply IN ERR <-- " + remote_component+
                                    (!isSub ? " [not subscribed] " : " ")+ 
                                    MkvObjectType.get(tunneledtype)+" [lookup_id="+obj_id+"] ");
                            return;
                        }

                        int start;
                        // Values 0 and 1 both start fresh content: the old wait ends, the elements
                        // are cleared, and a snapshot-started wait begins, which a later end
                        // marker marks idle.
                        if (snapshot == 0) {
                    		check_activities(chain,false);
                            chain.resetElements();
                            start = 0;
                            insert_activities(chain,false);
                            changed=true;
                        } else if (snapshot == 1) {
                    		check_activities(chain,false);
                            chain.resetElements();
                            start = 0;
                            insert_activities(chain,false);
                            changed=true;
                        } else {
                            // Other values, such as the 2 and 255 pieces sent by
                            // supply(chain,...), append after the existing entries.
                            start = chain.size();
                        }
                        
                        final InputByteBuffer din = message;
                        // The start position is saved so a router can rewind and forward the same
                        // bytes.
                        int dinPos =din.getPos(); 
                        ArrayList recs = new ArrayList();
                        StringBuilder listOfRecords=new StringBuilder();
                        // 32 bits per int. Each set bit is one entry encoded as an int length
                        // (name length plus 1), the name bytes and a terminator byte, matching
                        // supply(chain,...).
                        for (int i = 0, sz = mask.length << 5; i < sz; i++) {
                            if (Bits.isbitset(mask, i)) {
                                int l = din.readInt();
                                String s = din.readCStringBytes(l-1);
                                din.readByte();
                                recs.add(s);
                                if (log != null && mkv.checkLogLevel(10)) {
                                    listOfRecords.append(s).append(",");
                                }
                            }
                        }
                        // A non-resetting piece counts as a change only when it brings entries.
                        if( !changed ) changed = !recs.isEmpty();
                        // The insert and the routing step run under the chain's lock, so readers
                        // see complete pieces.
                        synchronized(chain) {
                        	int prevlen = chain.size();
                            chain.insertElements(recs, start);
                            recs.clear();
                            recs = null;
                            int newlen = chain.size();
                            if (log != null) {
                                if (mkv.checkLogLevel(10)) {
                                    String slog;
                                    // SNP labels pieces other than 0 and 0xff; both of those log
                                    // as IDL.
                                    if ((snapshot & 0xff) != 0xff && (snapshot != 0)) {
                                        slog = "PSH::Supply    IN  [SNP] <-- " +
                                                remote_component + " " + chain.getName() +
                                                " [local_id=" + chain.getLocal_id() +
                                                "][remote_id=" + chain.getRemote_id() +
                                                "][" + errmsg + "][" + checksum + "][" + tstamp + "]["+prevlen+","+newlen+"]";
                                    } else {
                                        slog = "PSH::Supply    IN  [IDL] <-- " +
                                                remote_component + " " + chain.getName() +
                                                " [local_id=" + chain.getLocal_id() +
                                                "][remote_id=" + chain.getRemote_id() +
                                                "][" + errmsg + "][" + checksum + "][" + tstamp + "]["+prevlen+","+newlen+"]";
                                    }
                                    log.add(10, slog);                                
                                }
                                if (mkv.checkLogLevel(-1)) {
                                    log.add("PSH::SUP "+chain.getName()+" <-- "+remote_component+" snap["+snapshot+"] listObjs["+listOfRecords+"]");
                                }
                            }
                            // A router ends the wait on an end marker (0xff) or on value 0, then
                            // forwards the original bytes from the saved position.
                            if( mkv.isRouting() ) {
                                if( (snapshot & 0xff) == 0xff || snapshot == 0 )
                                	check_activities(chain,false);
                                // The rewind is needed because the decoding loop above consumed
                                // the buffer.
                                din.setPos(dinPos);
                                OutputByteBuffer dout = new OutputByteBuffer(din,mkv);
                                chain.route_supply(dout,mask,snapshot,errcode,errmsg);
                            } 
                        }
                        // Local subscribers get SET when anything changed. Pieces other than 0 and
                        // 0xff keep the wait open, and those two end it and mark the chain idle.
                        if( !mkv.isRouting() ) {
                            if( changed ) 
                                mkv.getSubscribeManager().notify(chain, null, -1, MkvChainAction.SET);
                            if( (snapshot & 0xff) != 0xff && (snapshot != 0) )
                                return;
                    		check_activities(chain,false);
                        }
                    }
                    break;
                    
                    case MkvObjectType.RECORD_code: {
                    	// Records run the timeout scan here; the chain branch ends waits itself.
                    	check_activities();
                        MkvRecord rec = null;
                        try {
                            rec = (MkvRecord) mkvObject;
                        } catch (ClassCastException cce) {
                            objectErrorLogHelper(100,mkvObject,
                                    "PSH::Supply IN ERR <-- " + remote_component + 
                                    " [class cast exception] "+MkvObjectType.get(tunneledtype) +
                                    " [lookup_id=" + obj_id + "] ");
                            return;
                        }
                        if (!rec.isValid()) {
                            objectErrorLogHelper(100,mkvObject, "PSH::Supply IN ERR <-- "+remote_component+" "+MkvObjectType.get(tunneledtype)+" [lookup_id="+obj_id+"] ");
                            return;
                        }
                        // A nonzero checksum that differs from the record's own drops the update;
                        // a checksum of 0 skips the check.
                        if (checksum != 0 && checksum != rec.getChecksum()) {
                            if (log != null && mkv.checkLogLevel(100)) {
                                log.add(100, "PSH::Supply    IN  [CHK FAILED] <-- "
                                        + remote_component + " " + rec.getName() + 
                                        " [local="+rec.getChecksum()+" , in="+checksum+"]");
                            }
                            return;
                        }
                        if (log != null && mkv.checkLogLevel(10)) {
                            String slog;
                            if (snapshot == 0) {
                                slog = "PSH::Supply    IN  [ADD] <-- "+remote_component + " " +
                                    rec.getName()+
                                    " [local_id=" + rec.getLocal_id() + 
                                    "][remote_id=" + rec.getRemote_id() + 
                                    "][" + errmsg + "][" + checksum + "]["+tstamp+"]";                        
                            } else {
                                slog = "PSH::Supply    IN  [SNP] <-- "+remote_component + " " +
                                rec.getName()+
                                " [local_id=" + rec.getLocal_id() + 
                                "][remote_id=" + rec.getRemote_id() + 
                                "][" + errmsg + "][" + checksum + "]["+tstamp+"]";                        
                            }
                            log.add(10, slog);
                        }
                        if (snapshot!=0) {
                            stat.incrMsgRecSnpRecv();
                        }
                        MkvType type = rec.getMkvType();
                        // Without a type the values cannot be decoded, so the update is ignored.
                        if (type == null )
                            return;
 
                        // A snapshot's delay is not counted when it repeats the last timestamp or
                        // arrives before the record has a cache.
                        updateProbe(rec,tstamp,
                                snapshot!=0 && ( tstamp == rec.getLastTStamp() || rec.getCache() == null ));
                        // The timestamp is stored for the next comparison even when no field
                        // changes.
                        rec.setLastTimestamp(tstamp);
                        int count = 0;
                        boolean errchanged = false;
                        // A router passes a remote record's update on through route_supply.
                        // Otherwise the values and error state are stored under the record's lock.
                        if( !rec.isLocal() && mkv.isRouting() ) {
                            count = rec.route_supply(mask,message,snapshot!=0, errcode, errmsg);
                        } else {
                            String supdet = null;
                            synchronized( rec ) {                            
                                count = rec.setValues_subscriber(
                                    mask,message);
                                errchanged = rec.setError(errcode,errmsg);
                                if (log != null && mkv.checkLogLevel(-1)) {
                                    supdet = MkvSupply_Impl.RTDBSupplyFieldsToString(type, rec.getSupply(), false, 
                                    		snapshot!=0, mask, mask);
                                }
                            }
                            if (log != null && mkv.checkLogLevel(-1)) {
                                log.add(-1,"PSH::SUP "+rec.getName()+" <-- "+remote_component+" "+
                                		((supdet != null) ? supdet : ""));
                            }
                        }
                        // With no changed field and no error change, no statistics or
                        // notifications follow.
                        if( count <= 0 && !errchanged ) 
                            return;
                        
                        mkv.getLocalStat().addRecvRecUpdate(count,snapshot!=0);
                        if( !mkv.isRouting() ) {
                            // Global listeners get a pooled notification built from the update; it
                            // goes back to the pool in finally.
                            if( !mkv.getGlobalEventListners().isEmpty() ) {
                                MkvSupplyNotify tonotify = null;
                                try {
                                    tonotify = MkvSubscribeManager.popTmpSupply();
                                    if (rec.prepare_notify(tonotify, mask, mask, snapshot!=0)) {
                                        for (GlobalEventListener g : mkv.getGlobalEventListners())
                                            g.onUpdate(rec, tonotify,snapshot!=0);
                                    }
                                } finally {
                                    if( tonotify != null )
                                        MkvSubscribeManager.pushTmpSupply(tonotify);
                                    tonotify = null;
                                }
                            }
                            // Local subscribers are notified only when not routing.
                            sm.notify(rec,mask,snapshot!=0);
                        }
                    }
                    break;
                       
                    
                }
            } catch( IOException ioe ) {
                if (log != null && mkv.checkLogLevel(100)) {
                    log.add(100, "PSH::IOERROR Failed to react to supply: "+ioe.getMessage(),ioe);
                }
            } catch (Exception e) {
                if (log != null && mkv.checkLogLevel(100)) {
                    log.add(100, "PSH::ERROR Failed to react to supply: "+e.getMessage(),e);
                }
            }
        }

        /**
         * Resolves the function by remote id, or by name through pm when the peer uses names. When
         * routing a remote function, it removes the last hop from the path, as onTransactionRes
         * does, and forwards the result. Otherwise it decodes the return value and return
         * arguments and completes the pending call.
         */
        public void onFunctionRes(MkvStringBuffer obj, 
                                    MkvStringBuffer path,
                                    MkvStringBuffer rem,
                                    int id,
                                    byte errcode,
                                    MkvStringBuffer err,
                                    InputByteBuffer resvalue,
                                    int argc,
                                    InputByteBuffer types,
                                    InputByteBuffer lenghts,
                                    InputByteBuffer values, int obj_id) {
            check_activities();
            MkvFunction function = null;
            // A by-name miss in this connection's index falls back to pm below.
            MkvObject fobj = getRemote(obj,obj_id);
            try {
                function = (MkvFunction) fobj;
                // The fallback applies only when the peer addresses by name; an id miss stays a
                // miss.
                if( function == null && obj_id == 0 )
                    function = pm.getMkvFunction(obj);
            } catch (ClassCastException cce) {
                objectErrorLogHelper(100, fobj, 
                        obj,obj_id,"PSH::Func RES IN ERR <-- " + remote_component + 
                        " [class cast exception] ");
            }
            if( function == null ) {
                objectErrorLogHelper(100,fobj, obj,obj_id,
                    "PSH::Func RES IN ERR <-- "+remote_component+" ");
                return;
            }

            if (log != null && mkv.checkLogLevel(50)) {
                log.add(50,"PSH::Func      IN  [RES] <-- "+remote_component+
                        " fcID [-1]"+
                        " fcName ["+function.getName()+"] fcobj_local_id [" +function.getLocal_id()+ "] fcobj_remote_id [" +function.getRemote_id()+ "] fcOwner ["+function.getOrig()+
                        "] fcSender ["+path+"] fcSenderID ["+id+"]");
            }
            // A router forwards results for remote functions back along the path instead of
            // completing a call here.
            if( !function.isLocal() && mkv.isRouting() ) {
                int i = path.lastIndexOf('/',path.length()-1);
                if( i >= 0 ) {
                    new_path.set(path.getByteArray(),0,i);
                    new_dest.set(path.getByteArray(),i+1,path.length() - i - 1);
                } else {
                    new_path.reset();
                    new_dest.set(path);
                }
                MkvConnection cout = plat.getConnectionManager().find(new_dest);
                if( cout == null ) return;
                // Each inbound buffer is copied into a reusable output buffer for writeFunCallRes.
                f_value.reset();f_value.write(resvalue);
                f_types.reset();f_types.write(types);
                f_lens.reset();f_lens.write(lenghts);
                f_values.reset();f_values.write(values);
                if (log != null && mkv.checkLogLevel(50)) {
                    log.add(50,"PSH::Func      OUT [RES] --> "+cout.getRemoteComponent()+
                            " fcID [-1] fcName ["+function.getName()+
                            "] fcobj_local_id [" +function.getLocal_id()+ "] fcobj_remote_id [" +function.getRemote_id()+
                            "] fcOwner ["+function.getOrig()+
                            "] fcSender ["+new_path+"] fcSenderID ["+id+"]");
                }
                try {
                    // The forwarded result uses the outgoing connection's id mode, not this
                    // connection's.
                    cout.out.writeFunCallRes(
                            cout.sendIds ? null : function.getName(),
                            new_path,
                            rem,
                            id,
                            errcode,
                            err,
                            f_value,argc,f_types,f_lens,f_values,
                            cout.sendIds ? function.getLocal_id() : 0);
                    plat.addConnection2FlushBlock(cout);
                } catch( MkvInvalidSupplyException iase ) {
                    if( log != null && mkv.checkLogLevel(100) ) {
                        log.add(100,"PSH::PSH::ERROR function result for {"+function.getName()+
                                "} exceeds max size for connection to component {"+cout.getRemoteComponent()+"}");
                    }
                } catch( IOException e ) {
                    cout.removeConnection(e);
                }
                return;
            }

            // An id with no pending call ends handling without a log entry.
            MkvFunctionCallEvent_Impl freq = mkv.getFunctionCallManager().removeOut(id);
            if( freq == null ) {
                return;
            }
            MkvSupply resval = null;
            // Slot 0 holds the return value, read from resvalue with the function's declared
            // return type. Slots 1 to argc come from values, each with its own type byte, so argc
            // 2 gives 3 slots.
            Object[] res = new Object[argc + 1];
            try {
                for( int i = 0; i < argc+1; i++ ) {
                    // Unknown type codes leave their slot null. A read error stops decoding and
                    // leaves the remaining slots null.
                    switch ( (i == 0) ? function.getRetType().intValue() : types.readByte() ) {
                        case MkvFieldType.STR_code:
                            res[i] = (i==0)?resvalue.readCString():values.readCString(); 
                        break;
                        
                        case MkvFieldType.REAL_code:
                            res[i] =new Double((i==0)?resvalue.readDouble():values.readDouble());
                        break;
                        
                        case MkvFieldType.INT_code:
                        case MkvFieldType.DATE_code:
                        case MkvFieldType.TIME_code:
                            res[i] = new Integer((i==0)?resvalue.readInt():values.readInt());
                        break;
                    }
                }                
            } catch( IOException ioe ) {
            }
            // An empty supply replaces a null result, so listeners get an object in both cases.
            resval = MkvSupplyFactory.create(res);
            if( resval == null ) resval = MkvSupplyFactory.empty();
	    	// Samples the round trip since the call's timestamp against the function's originator.
	    	MkvE2EDelaySampler fcSampler = getFnTSampler(function.getOrig());
	    	if( fcSampler != null ) {
		    	fcSampler.sampleUsemsecsUnitsDelay(
		        MkvSupplyTimeStamp.diffSupplyTimeStamp(freq.getTS(),
		    			mkv.supplyTimeStamp.get()));
		    }
            try {
                // errcode 0 delivers the result; any other code delivers the error text to
                // onError.
                if( errcode == 0 ) {
                    for (GlobalEventListener g : mkv.getGlobalEventListners())
                        g.onResult(freq,remote_component,resval);
                    freq.lner.onResult(freq, resval);
                } else {
                    for (GlobalEventListener g : mkv.getGlobalEventListners())
                        g.onError(freq,remote_component,errcode,err.toString());
                    freq.lner.onError(freq, errcode, err.toString());
                }
            } catch(Throwable t) {
                if( log != null && mkv.checkLogLevel(100) ) {
                    log.add(100,"PSH:ERROR Exception in user-defined listener",t);
                }
            }
        }
        /**
         * Reusable paths and buffers for routed function and transaction messages; their contents
         * are valid only within one handler call.
         */
        private final MkvStringBuffer new_path = new MkvStringBuffer(64);
        private final MkvStringBuffer new_dest = new MkvStringBuffer(64);
        /**
         * f_types is also used to build new_path before it is reloaded with the argument types.
         */
        private final OutputByteBuffer f_value = new OutputByteBuffer(mkv); 
        private final OutputByteBuffer f_types = new OutputByteBuffer(mkv);
        private final OutputByteBuffer f_lens = new OutputByteBuffer(mkv);
        private final OutputByteBuffer f_values = new OutputByteBuffer(mkv); 
         
        /**
         * When routing a remote function, appends this component to the path and forwards the call
         * to the component the function came from. Otherwise it decodes the arguments and
         * registers the call, and invokes the function here only if it was published locally.
         */
        public void onFunctionCall(MkvStringBuffer obj, 
                                MkvStringBuffer rem, 
                                MkvStringBuffer path, 
                                int id, int numarg, 
                                InputByteBuffer types, 
                                InputByteBuffer lens, 
                                InputByteBuffer values,int obj_id) {
            check_activities();
            if( obj_id != 0 ) {
                sendIds = true;
            }
            MkvObject fobj = pm.getMkvObject(obj,obj_id);
            MkvFunction function = null;
            try {
                function = (MkvFunction) fobj;
            } catch (ClassCastException cce) {
                objectErrorLogHelper(100, fobj, 
                		obj,obj_id,"PSH::Func IN ERR <-- "+remote_component+" [class cast exception] ");
                return;
            }
            // A missing path or an unknown function is logged and dropped.
            if( path == null || (function == null) ) {
                objectErrorLogHelper(100,fobj, 
                        obj,obj_id,"PSH::Func IN ERR <-- "+remote_component+
                        (path == null ? " [null path] " : " "));
                return;
            }
            if (log != null && mkv.checkLogLevel(50)) {
                log.add(50,"PSH::Func      IN  [REQ] <-- "+remote_component+
                        " fcID [-1]"+
                        " fcName ["+function.getName()+"] fcOwner ["+function.getOrig()+
                        "] fcSender ["+path+"] fcSenderID ["+id+"]");
            }
            // Example: path "a" at component "b" is forwarded as "a/b", so the result can return
            // through b.
            if( !function.isLocal() && mkv.isRouting() ) {
                MkvConnection cout = plat.getConnectionManager().find(function.getFrom());
                if( cout == null ) return;
                // The path is assembled in f_types, copied into new_path, and then f_types is
                // reused for the argument types.
                f_types.reset();f_types.writeBytes(path);f_types.writeByte((byte)'/');f_types.writeBytes(mkv.getProperties().getComponentName());
                new_path.set(f_types.getByteArray(),0,f_types.size());
                f_types.reset();f_types.write(types);
                f_lens.reset();f_lens.write(lens);
                f_values.reset();f_values.write(values);
                if (log != null && mkv.checkLogLevel(50)) {
                    log.add(50,"PSH::Func      OUT [REQ] --> "+function.getFrom()+
                            " fcID [-1]"+
                            " fcName ["+function.getName()+"] fcOwner ["+function.getOrig()+
                            "] fcSender ["+new_path+"] fcSenderID ["+id+"]");
                }
                try {
                    cout.out.writeFunCallReq(
                            function.getName(),
                            rem,
                            new_path,
                            id,numarg,
                            f_types,f_lens,f_values,
                            function.getRemote_id()
                            );
                    plat.addConnection2FlushBlock(cout);
                } catch( IOException e ) {
                    cout.removeConnection(e);
                } catch( MkvInvalidSupplyException iase ) {
                    if( log != null && mkv.checkLogLevel(100) ) {
                        log.add(100,"PSH::ERROR function arguments for {"+function.getName()+
                                "} exceed max size for connection to component {"+cout.getRemoteComponent()+"}");
                    }
                } catch( MkvException mkverr ) {
                }
                return;
            }
            // Each argument has a type byte and a length int; a read error abandons the call.
            Object[] args = new Object[numarg];
            try {
                for( int i = 0; i < numarg; i++ ) {
                    int t   = types.readByte();
                    int l   = lens.readInt();
                    switch(t) {
                        case MkvFieldType.STR_code:
                            // A string of length l carries l-1 bytes plus a terminator, so "ab"
                            // arrives with length 3; a length of 0 gives "".
                            if( l > 0 ) {
                                args[i] = values.readStringBytes(l-1);
                                values.readByte();
                            } else {
                                args[i] = "";
                            }
                        break;
                        case MkvFieldType.REAL_code:
                            args[i] = new Double(values.readDouble());
                        break;
                        case MkvFieldType.INT_code:
                        case MkvFieldType.DATE_code:
                        case MkvFieldType.TIME_code:
                            args[i] = new Integer(values.readInt());
                        break;
                    }
                }
            } catch( IOException ioexc ) {
                return;
            }
            // Unknown type codes leave null slots in args.
            MkvSupply sup     = MkvSupplyFactory.create(args);
            MkvFunctionCallEvent_Impl fcreq = mkv.getFunctionCallManager().addIn(
                    function,path.toString(),id,rem.toString(),sup);
            // The call is registered even when the function is not local, but only a local
            // function is invoked.
            if( function.isLocal() ) {
                for (GlobalEventListener g : mkv.getGlobalEventListners())
                    g.onFunCall(fcreq,remote_component);
                
                function.onCall(fcreq);
            }
        }
        
        /**
         * Applies one edit to a valid, subscribed chain. The edit also ends any idle wait and
         * marks the chain idle, forced by the true flag. Delete reads the removed name first so it
         * can be reported. On a router a remote chain passes the edit on; otherwise local
         * subscribers are notified.
         */
        public void onChainUpdate(MkvStringBuffer chain, MkvStringBuffer record_buf, 
                int pos, byte action,  
                int obj_id) {
            MkvObject mkvObject = getRemote(chain,obj_id);
            if( mkvObject == null ) {
                objectErrorLogHelper(100, null, 
                        chain,obj_id,"PSH::CHAIN UPD ERR <-- "+remote_component+" CHAIN ");
                return;
            }
            
            MkvChain c = null;
            try {
                c = (MkvChain) mkvObject;
            } catch (ClassCastException cce) {
                objectErrorLogHelper(100, mkvObject, 
                        "PSH::CHAIN UPD ERR <-- "+remote_component+" [class cast exception] CHAIN [lookup_id="+obj_id+"] ");
                return;
            }
            // Edits for chains that are invalid or no longer subscribed are ignored.
            if ((c != null) && c.isValid() && c.isSubscribed()) {
            	check_activities(c,true);
                String record = record_buf.toString();
                MkvChainAction act=null;
                switch (action) {
                    case MkvChainAction.DELETE_code:
                        if (log != null && mkv.checkLogLevel(10)) {
                            log.add(10, "CHAIN::Remove ["+c.getName()+"] [local_id="+
                                    c.getLocal_id()+"] [remote_id="+c.getRemote_id()+"] [" +
                                    record+"] ["+pos+"] <-- " + remote_component);
                        }
                        try {
                            // A bad position abandons the edit without notifying.
                            record = (String) c.get(pos);
                            c.removeElement(pos);
                        } catch (Throwable t) {
                            return;
                        }
                        act=MkvChainAction.DELETE;
                    break;
                    case MkvChainAction.INSERT_code:
                        if (log != null && mkv.checkLogLevel(10)) {
                            log.add(10, "CHAIN::Insert ["+c.getName()+"] [local_id="+
                                    c.getLocal_id()+"] [remote_id="+c.getRemote_id()+"] [" +
                                    record+"] ["+pos+"] <-- " + remote_component);
                        }
                        // Insert and append need a record name; without one the edit is rejected.
                        if (record==null) {
                            if (log != null && mkv.checkLogLevel(100)) {
                                log.add(100, "CHAIN::ERROR [INSERT] ["+c.getName()+"] [local_id="+
                                    c.getLocal_id()+"] [remote_id="+c.getRemote_id()+"] <-- " +
                                    remote_component+" Msg[Record not specified]");
                            }
                            return;
                        }
                        try {
                            c.insertElement(record,pos);
                        } catch (Throwable t) {
                            return;
                        }
                        act=MkvChainAction.INSERT;
                        
                    break;
                    case MkvChainAction.APPEND_code:
                        if (log != null && mkv.checkLogLevel(10)) {
                            log.add(10, "CHAIN::Append ["+c.getName()+"] [local_id="+
                                    c.getLocal_id()+"] [remote_id="+c.getRemote_id()+"] [" +
                                    record+"] <-- " + remote_component);
                        }
                        if (record==null) {
                            if (log != null && mkv.checkLogLevel(100)) {
                                log.add(100, "CHAIN::ERROR [APPEND] ["+c.getName()+"] [local_id="+
                                    c.getLocal_id()+"] [remote_id="+c.getRemote_id()+"] <-- " +
                                    remote_component+" Msg[Record not specified]");
                            }
                            return;
                        }
                        c.appendElement(record);
                        act=MkvChainAction.APPEND;
                    break;
                    case MkvChainAction.RESET_code:
                        if (log != null && mkv.checkLogLevel(10)) {
                            log.add(10, "CHAIN::Reset ["+c.getName()+"] [local_id="+
                                    c.getLocal_id()+"] [remote_id="+c.getRemote_id()+"] <-- " +
                                    remote_component);
                        }
                        // Reset reports a null record to subscribers.
                        c.resetElements();
                        record=null;
                        act=MkvChainAction.RESET;
                    break;
                    default:
                        if (log != null && mkv.checkLogLevel(100)) {
                            log.add(100, "CHAIN::ERROR Supply    IN  [UNKNOWN ACTION] "+
                                c.getName()+"] [local_id="+
                                c.getLocal_id()+"] [remote_id="+c.getRemote_id()+"] <-- "+
                                remote_component);
                        }
                    return;
                }
                // A router forwards a remote chain's edit downstream; local chains and non-routers
                // notify subscribers.
                if( !c.isLocal() && mkv.isRouting() ) {
                    c.supplyChainAction(record,pos,act);
                } else {
                    mkv.getSubscribeManager().notify(c, record,pos,act);
                }
            }
        }
        
        /**
         * Client-side answer to our login. Any result other than 1 closes. It learns or checks the
         * peer name, picks the throttle tick, joins the connection manager (refusing a duplicate),
         * raises connect, and downloads published objects when the direction is out.
         */
        public void onLoginRes(MkvStringBuffer comp, byte res, int mask) {
            check_activities();
            if (res != (byte) 1) {
                if (log != null && mkv.checkLogLevel(100)) {
                    log.add(100, "PSH::Login refused '"
                            + MkvConnection.this.this_component + "' -> "
                            + MkvConnection.this.remote_component + "["
                            + MkvConnection.this.osp.getId() + "] ("
                            + mkv.getProperties().p_user + ")");
                }
                MkvConnection.this.close();
                return;
            }
            try {
                // remote_component was set at construction for client links, so normally the name
                // is checked, not learned.
                if( remote_component == null ) {
                    remote_component = plat.getFlyweightName(comp);
                    cluster = pm.isCluster(remote_component);
                } else if( !comp.equals(remote_component) ) {
                    if( log != null && mkv.checkLogLevel(100) ) {
                        log.add(100, "PSH::Login res refused '"
                            + MkvConnection.this.this_component + "' -> "
                            + getId() + " BAD CREDENTIALS ("+comp+")");
                    }
                    close();
                    return;
                }
                
				// The component-specific tick is tried first; 0 means none is configured and the
				// component-type setting is used.
				throttleTick = ComponentThrottlingPropertyGroup.
						getConfiguredThrottleTick(mkv, MkvConnection.this);
				
				if (0 == throttleTick)
				{
					throttleTick = ComponentTypeThrottlingPropertyGroup.
								getConfiguredThrottleTick(mkv, MkvConnection.this);
				}
				
                // The manager refuses a second connection for the same peer, and this one then
                // closes.
                if( !plat.getConnectionManager().addConnection(MkvConnection.this) ) {
                    if( log != null && mkv.checkLogLevel(100) ) {
                        log.add(100, "PSH::Login res refused '"
                            + MkvConnection.this.this_component + "' -> "
                            + MkvConnection.this.remote_component + 
                            " ALREADY LOGGED");
                    }
                    close();
                    return;
                }
                if( log != null && mkv.checkLogLevel(100) ) {
                    log.add(100, "PSH::Login accepted '"
                            + MkvConnection.this.this_component + "' -> "
                            + MkvConnection.this.remote_component + "["
                            + MkvConnection.this.osp.getId() + "] ("
                            + mkv.getProperties().p_user + "), throttle tick ["
                    		+ throttleTick + "]");
                }
                
                // Bit 0 of the answer's mask turns on download-on-request.
                if( (mask & 1) != 0 ) hasDownloadOnRequest = true;
                    
                mkv.getEventDispatcher().evConnect(getRemoteComponent(), true);
                
                synchronized(pm) {
                    if( direction.isOut() ) {
                        pm.downloadOut(MkvConnection.this);
                        toDownload = false;
                    }
                }
            } catch (Exception e) {
                if( log != null && mkv.checkLogLevel(100) ) {
                    log.add(100, "PSH::ERROR Failed to react to login res: "+comp,e);
                }
            }
        }

        /**
         * Server side of a login. It names the peer, converts the reported direction to this
         * side's view, and replaces stat now that the name is known. It then checks credentials
         * and uniqueness, answers with the result code (1 on success, 5 when already connected,
         * otherwise the authentication code), and finishes like onLoginRes.
         */
        public void onLoginReq(MkvStringBuffer user_buf, byte[] pwd, 
        		MkvStringBuffer comp_buf, 
                byte cdf, byte crypt, byte compr, int comprlimit, MkvStringBuffer comptype, 
                MkvStringBuffer host, int mask) {
            check_activities();
            // The throttle tick is chosen only when the name is learned here.
            if (remote_component == null) {
                remote_component = plat.getFlyweightName(comp_buf);
                cluster = pm.isCluster(remote_component);
                
				throttleTick = ComponentThrottlingPropertyGroup.
						getConfiguredThrottleTick(mkv, MkvConnection.this);
				
				if (0 == throttleTick)
				{
					throttleTick = ComponentTypeThrottlingPropertyGroup.
								getConfiguredThrottleTick(mkv, MkvConnection.this);
				}
                
            } else if (!comp_buf.equals(remote_component)) {
                if (log != null && mkv.checkLogLevel(100)) {
                    log.add(100, "PSH::Login res refused '"
                            + MkvConnection.this.this_component + "' -> "
                            + getId() + " BAD CREDENTIALS (" + comp_buf + ")");
                }
                close();
                return;
            }
            remote_user = user_buf.toString();
            // The peer reports direction from its own side; swap converts it so direction.isOut()
            // refers to this side.
            direction = MkvConnectionDirHelp.swap(MkvConnectionDirHelp.create(cdf));
            // Replaces the placeholder record created by the server constructor.
            stat= new CT_CONNECTION_Record(mkv,remote_component,false,false,direction,"ON","Local",cluster,TSlice);
            try {
                // The password bytes are turned into a String for the connection manager's check.
                byte res = plat.getConnectionManager().checkLoginAuth(
                        remote_component, remote_user, new String(pwd));
                if (res != (byte) 1) {
                    if (log != null && mkv.checkLogLevel(100)) {
                        log.add(100, "PSH::Login req refused '"
                                + MkvConnection.this.this_component + "' -> "
                                + MkvConnection.this.remote_component + 
                                " ERR {"+res+"}");
                    }
                    // The refusal is sent before closing, so the peer learns the code.
                    out.writeLoginRes(MkvConnection.this.this_component, res,0);
                    close();
                    return;
                }
                if (!plat.getConnectionManager().addConnection(MkvConnection.this)) {
                    if (log != null && mkv.checkLogLevel(100)) {
                        log.add(100, "PSH::Login req refused '"+MkvConnection.this.this_component + "' -> "
                        		+ MkvConnection.this.remote_component + " ALREADY LOGGED");
                    }
                    // Code 5 tells the peer a connection with that name already exists.
                    out.writeLoginRes(MkvConnection.this.this_component, (byte)5,0);
                    close();
                    return;
                }
                if( (mask & 1) != 0 ) hasDownloadOnRequest = true;
                    
                // The third argument tells the peer whether this component routes on request.
                out.writeLoginRes(MkvConnection.this.this_component, (byte)1,mkv.getQoS().isRoutingOnRequest() ? 1 : 0);
                
                if (log != null && mkv.checkLogLevel(100)) {
                    log.add(100, "PSH::Login accepted for '"
                            + MkvConnection.this.remote_component + "', throttle tick ["
                    		+ throttleTick + "]");
                }
				
                mkv.getEventDispatcher().evConnect(getRemoteComponent(), true);
                
                synchronized(pm) {
                    if( direction.isOut() ) {
                        pm.downloadOut(MkvConnection.this);
                        toDownload = false;
                    }
                }
            } catch (Exception e) {
                if (log != null && mkv.checkLogLevel(100)) {
                    log.add(100, "PSH::ERROR Failed to react to login req: "+MkvConnection.this.remote_component +
                    		" Msg["+e.getMessage()+"]",e);
                }
                close();
                return;
            }
        }

        /**
         * Registration answers meant for another component are only logged. On OK it records the
         * daemon and services, adds the connection, sets status OK, raises REGISTER, sends any
         * statistics warning as a system message, and for system components downloads outward. On
         * error it closes and, if no other connection to the daemon remains, publishes the status
         * and UNREGISTER.
         */
        public void onRegisterRes(MkvStringBuffer comp, byte res, int ptime, int pstarttime, 
        		int pcstime, int pcsstarttime, MkvStringBuffer regserv, MkvStringBuffer dest,
        		MkvStringBuffer version, int regmask, MkvStringBuffer services) {
            check_activities();
            MkvRegistrationStatus regres = MkvRegistrationStatus.get(res);
            
            // dest names the component being registered; anything not for this component is routed
            // traffic.
            if (dest.compareTo(this_component) != 0) {
                if (log != null) {
                    log.add(100, "PSH::Routed Register  IN  [CODE: "
                            + regres.toString() + "] {" + dest + "} <--> {"
                            + remote_component + "}");
                }
                return;
            }

            if (res == MkvRegistrationStatus.OK_code) {
                remote_services = services.toString();
                daemon_name = plat.getFlyweightName(comp);
                mkv.setLastRegistrationDaemon(daemon_name);
                // If the manager refuses the connection, nothing more happens here.
                if (plat.getConnectionManager().addConnection(MkvConnection.this)) {
                    if (log != null && mkv.checkLogLevel(100)) {
                        log.add(100, "PSH::Register  IN  [SUCCESS] Protocol {"+registerClientProtocolVersion+"} CipherSuite {"+actualCipherSuiteString+"} {"
                                + this_component + "} <--> {" + remote_component
                                + "}");
                    }
                    plat.setRegistrationStatus(MkvRegistrationStatus.OK);
                    mkv.getEventDispatcher().evMain(MkvPlatformEvent.REGISTER);
                    // A warning from the statistics factory is sent on as a system message; a
                    // failure to send tears the link down.
                    if( MkvStatisticsFactory.getWarningMessage() != null ) {
                        try {
                            plat.sysMessage(MkvPlatform.SYS_MESSAGE_code,
                                    MkvStatisticsFactory.getWarningMessage());
                        } catch (MkvException e) {
                            removeConnection(e);
                        }
                    }
                    // Only system components download their published objects over the
                    // registration link.
                    if( mkv.isSysComponent() ) synchronized( pm ) {
                        if( direction.isOut() ) {
                            pm.downloadOut(MkvConnection.this);
                            toDownload = false;
                        }
                        
                    }
                    return;
                }
            } else {
                // The error code is logged in readable form before closing.
                if (log != null && mkv.checkLogLevel(100)) {
                    log.add(100, "PSH::Register  IN  [ERROR:"+ regres.toString() + "] {" + this_component
                            + "} <-/_ {" + remote_component + "}");
                }
                close();
                // Status and UNREGISTER are raised only when no registration connection for the
                // daemon remains.
                if( plat.getConnectionManager().find(remote_component) == null ) {
                	plat.setRegistrationStatus(MkvRegistrationStatus.get(res));
                	if( !mkv.isShutdownInProgress() ) {
	                    mkv.getEventDispatcher().evMain(MkvPlatformEvent.UNREGISTER);
	                }
                }
            }
        }

        /**
         * A request (req != 0) is echoed at once with the same time. A reply turns the echoed time
         * into a delay in microseconds and adjusts the output queue limit: doubled, up to 8388608
         * bytes, when the bytes pending at request time reached the limit and the delay is within
         * a quarter of maxdelay; halved, but not below the QoS queue size, when the delay exceeds
         * maxdelay.
         */
        public void onRoundTripDelay(byte req, int time) {
            check_activities();
            // The echo is flushed at once so queueing does not inflate the peer's measurement.
            if( req != 0 ) {
                try {
                    out.writeRoundTripDelay((byte)0, time);
                    out.flush();
                } catch( IOException e ) {
                    if( log != null && mkv.checkLogLevel(100) ) {
                        log.add(100, "PSH::ERROR RTDELAY: FAILED TO REACT TO RTD", e);
                    }
                    removeConnection(e);
                }
            } else {
                // Elapsed microseconds since the request was sent
                int rtd = (int)((System.nanoTime() / 1000L) & 0xffffffffL) - time;
                // The microsecond clock is cut to 32 bits, so wraparound can make the difference
                // negative; such values are clamped to 0.
                if( rtd < 0 ) rtd = 0;
                int minqueuesize = qos.getMaxqueuesize();
                int maxqueuesize = 8388608;
                // Scaled by 1000 to compare with rtd in microseconds.
                int maxdelay = qos.getMaxDelay() * 1000;
                int queuesize = out.getMaxqueuesize();
                int newqueuesize = queuesize;
                int nBytesSent = 0;
                int nBytesNow = out.getPending();
                synchronized(rtcontext) {
                    if( !rtcontext.isEmpty() ) {
                        // Takes the oldest count recorded by roundTripDelay, pairing replies with
                        // requests in order; with no entry, 0 is used and the limit cannot grow.
                        nBytesSent = (Integer) rtcontext.removeFirst();
                    }
                }
                // If stat declines the sample, the queue limit is left alone.
                if( !stat.updateRTD(rtd / mkv.supplyTimeStamp.precisionDivisor(), nBytesNow) ) {
                    return;
                }
                // Grow the output queue when the delay is low, shrink it when the delay is too high
                if( nBytesSent >= queuesize && rtd >= 0 && rtd <= maxdelay / 4 && queuesize <= maxqueuesize ) {
                    // Example: limit 1048576, 1200000 bytes pending at request time, maxdelay 100
                    // ms and rtd 20000 µs, which is within 25000, so the limit becomes 2097152.
                    newqueuesize = Math.min(maxqueuesize, queuesize * 2);
                    if( queuesize != newqueuesize ) {
                        out.setMaxqueuesize(newqueuesize);
                    }
                } else if( rtd > maxdelay && queuesize >= minqueuesize ) {
                    // Example: limit 2097152 and rtd 150000 µs against 100000 give 1048576, unless
                    // the QoS minimum is higher.
                    newqueuesize = Math.max(minqueuesize, queuesize / 2);
                    if( queuesize != newqueuesize ) {
                        out.setMaxqueuesize(newqueuesize);
                    }
                }
                if( newqueuesize != queuesize ) {
                    // Sizes are logged as 32768-byte blocks.
                    int nBlocksNow = nBytesNow / 32768;
                    int nBlocksSent = nBytesSent / 32768;
                    if( log != null && mkv.checkLogLevel(100) ) {
                        log.add(100, "PSH::RTDELAY: QSize from {" + this_component + "} to {"
                                + remote_component + "} maxblocks {" + queuesize / 32768 + "->"
                                + newqueuesize / 32768 + "} Delay {" + rtd + "} pshAvgDelay {"
                                + stat.getRtDelay() + "} pshNumRTDSent {"
                                + stat.getRtDelayMsg() + "} pshPeakDelay {"
                                + stat.getRtDelayPeak() + "} pending {" + nBlocksNow + "} nBlocks {"
                                + nBlocksSent + "} LastTraceTime {" + stat.getLastTStamp()
                                + "} pshPeakDelayTime {" + stat.getRtDelayPeakTime() + "}");
                    }
                }
            }
        }

        /**
         * Server side of a registration request: learns or checks the peer name and records the
         * user; the remaining details are only logged here.
         */
        public void onRegisterReq(MkvStringBuffer user, byte[] pwd, MkvStringBuffer comp, 
                        MkvStringBuffer host, int port, MkvStringBuffer type, 
                        int version, int applvers) {
            check_activities();
            if( remote_component == null ) {
                remote_component = plat.getFlyweightName(comp);
                cluster = pm.isCluster(remote_component);
            } else if (!comp.equals(remote_component)) {
                if( log != null && mkv.checkLogLevel(100) ) {
                    log.add(100, "PSH::Login res refused '"
                        + MkvConnection.this.this_component + "' -> "
                        + getId() + " BAD CREDENTIALS ("+comp+")");
                }
                close();
                return;
            }
            remote_user = user.toString();
            if( log != null && mkv.checkLogLevel(100) ) {
                log.add(100, "PSH::Register  IN  <-- Comp {" + comp +
                        "} CompType {" + type + "} User {" + user +
                        "} Host {" + host + "} Port {" + port +
                        "} EngineVersion {" + version + "} ApplVersion {"+applvers+"}");
            }
        }
        
        /**
         * P2P answers only trigger the idle-timeout scan here.
         */
        public void onP2PRes(MkvStringBuffer sender, MkvStringBuffer receiver, 
                MkvStringBuffer msgtype, InputByteBuffer message, int progr, 
                byte errcode, MkvStringBuffer dest) {
            check_activities();
        }

        /**
         * Handles control messages addressed to this component. Five message types are accepted
         * and any other is answered as not implemented. MKV_STOP raises SHUTDOWN_REQUEST with
         * notification allowed and stops unless a shutdown is already in progress. The table
         * commands go to the table manager after the reply is sent.
         */
        public void onP2PReq(MkvStringBuffer sender_buf, MkvStringBuffer receiver, 
                MkvStringBuffer msgtype, InputByteBuffer message, int progr, MkvStringBuffer remote_buf) {
            check_activities();
            String sender = sender_buf.toString();
            // Messages for another receiver are ignored.
            if( receiver.equals(this_component) ) {
                boolean err = false;
                if( msgtype.equals("MKV_STOP") ) {
                    err = false;
                } else if( msgtype.equals("MKV_UPDATE") ) {
                    err = false;
                } else if( msgtype.equals("MKV_UPDATEREQ") ) {
                    err = false;
                } else if( msgtype.equals("MKV_REQUEST") ) {
                    err = false;
                } else if( msgtype.equals("MKV_FLUSH") ) {
                    err = false;
                } else {
                    err = true;
                }
                String p2pReplyStr = err ? "Not implemented on this version" : "";
                
                // Shutdown notification is allowed only around this event, so listeners can tell a
                // requested shutdown apart.
                if( msgtype.equals("MKV_STOP") && !mkv.ignoreStop() ) {                    
                    mkv.setShutdownNotificationAllowed(true);
                    mkv.getEventDispatcher().evMain(MkvPlatformEvent.SHUTDOWN_REQUEST);
                    mkv.setShutdownNotificationAllowed(false);
                    if( !mkv.isShutdownInProgress() ) {
                        Mkv.stop();
                    } else {
                        p2pReplyStr = mkv.getStopReplyMessage();
                        try {
                            plat.sysMessage(MkvPlatform.SYS_MESSAGE_code,
                                    "Shutdown in progress Info: Message="+p2pReplyStr);
                        } 
                        catch (MkvException mkve) {
                            if( log != null && mkv.checkLogLevel(100) ) {
                                log.add(100,"PSH::ERROR Failed to send a system message to the configuration server.",mkve);
                            }
                        }
                    }
                } 
                try {
                    String reqReceiver = sender;
                    // The reply goes to the sender name after its first '/': "x/y/z" gives "y/z".
                    if( reqReceiver.indexOf('/') >= 0) 
                        reqReceiver = reqReceiver.substring(reqReceiver.indexOf('/')+1);
                    String errStr;
                    // DELAYED_SHUTDOWN tells the sender that the stop will take effect later.
                    if( mkv.isShutdownInProgress() )
                        errStr = "DELAYED_SHUTDOWN";
                    else 
                        errStr = "";
                    out.writeP2PRes(this_component,sender,msgtype,progr,
                            err ? (byte)1 : (byte)0,
                            err ? "Not implemented on this version" : errStr,reqReceiver);
                    if( err ) return;
                } catch (Exception e) {
                    if( log != null && mkv.checkLogLevel(100) ) {
                        log.add(100, "PSH::ERROR Failed to react to p2p req.",e);
                    }
                }
                // Check cmds
                if( msgtype.equals("MKV_STOP") ) {
                    if( !mkv.ignoreStop() ) 
                        if( !mkv.isShutdownInProgress() )
                            Mkv.stop();
                } else if( msgtype.equals("MKV_UPDATE") ) {
                    // The table manager handles the message body for the MKV_UPDATE,
                    // MKV_UPDATEREQ, MKV_REQUEST and MKV_FLUSH types.
                    plat.getTableManager().update(sender,message);
                } else if( msgtype.equals("MKV_UPDATEREQ") ) {
                    plat.getTableManager().updatereq(sender,message);
                } else if( msgtype.equals("MKV_REQUEST") ) {
                    plat.getTableManager().request(sender,message);
                } else if( msgtype.equals("MKV_FLUSH") ) {
                    plat.getTableManager().flush(sender,message);
                }
            }
        }

        /**
         * Marks the end of a publication burst. Without routing or bridging it is credited to the
         * peer; otherwise to the originator named in the message. A router also passes it to the
         * out connections that have finished their download.
         */
        public void onPublishIdle(MkvStringBuffer comp_buf,int tstamp) {
            check_activities();
            String comp = comp_buf.toString();
            String notify_comp = remote_component;
            if (log != null && mkv.checkLogLevel(30)) {
                log.add(30, "PSH::Publish IDLE  ["+comp+","+tstamp+"] <-- "+remote_component);
            }
            // notify_comp already holds the peer name, so this branch only matters for the else
            // case.
            if( !mkv.isBridging() && !mkv.isRouting() ) {
                notify_comp = remote_component;
            } else {
                notify_comp = comp;
            }
            // Only routers relay idle to the other connections.
            if( mkv.isRouting() ) {
                sendAllIdle(notify_comp);
            }
            mkv.getEventDispatcher().evPublishIdle(notify_comp,true);
        }
        
        /**
         * Only flags with a nonzero low 16 bits cause a reset. Filtered originators and daemon
         * components are discarded. Otherwise pm resets the originator for this peer, stale index
         * entries are cleared, and an idle event with false is raised for the peer, or for the
         * originator when routing or bridging.
         */
        public void onDBReset(MkvStringBuffer originator,int flags) {
            check_activities();
            String orig = originator.toString();
            if (log != null && mkv.checkLogLevel(30)) {
                log.add(30, "PSH::Publish RESET  IN <-- "+remote_component+"     ["+orig+","+flags+"]");
            }
            // Flags whose low 16 bits are zero are only logged.
            if( (flags & 0xffff) != 0 ) {
	            if( pm.getFilter().filterByOriginator(originator) || 
	            	plat.isComponentDaemon(orig)) {
	                log.add(100,"PSH::Discarded RESET <-- "+remote_component+"     [" +orig+","+flags+"]");
	                return;
	            }
                pm.resetOriginator(remote_component,orig);   
                // Clears index entries that the reset left invalid, so later lookups by remote id
                // miss.
                resetRemoteInvalids();
	            if( !mkv.isRouting() && !mkv.isBridging() ) {
	        	    mkv.getEventDispatcher().evPublishIdle(remote_component,false);
				} else {
				    mkv.getEventDispatcher().
							evPublishIdle(orig,false);
				}
            }
            
        }        

        /**
         * Finds the pending request by key. It stays registered for the second step unless
         * notifyAuthenticationResponse1 returns false, in which case it is deleted.
         */
        public void onAuthRes1(MkvStringBuffer key, MkvStringBuffer tempToken, byte error) {
            String ks = key.toString();
            if( log != null && mkv.checkLogLevel(100) ) {
                log.add(100,"PSH::AuthRes1 IN key {"+ks+"}");
            }
            MkvConnectionManager connm = plat.getConnectionManager();
            AuthenticationRequest req = connm.findAuthenticationRequest(ks);
            if( req != null ) {
                boolean res = req.notifyAuthenticationResponse1(
                		MkvConnection.this, ks, tempToken.toString(), error);
                // A false result ends the exchange after the first step.
                if( !res  )
                    connm.del(req);
            }    
        }

        /**
         * Second and final step: the request is removed before its listener is called.
         */
        public void onAuthRes2(MkvStringBuffer key, MkvStringBuffer token, byte error) {
            String ks = key.toString();
            if( log != null && mkv.checkLogLevel(100) ) {
                log.add(100,"PSH::AuthRes2 IN key {"+ks+"} token {***} error {"+error+"}");
            }
            MkvConnectionManager connm = plat.getConnectionManager();
            AuthenticationRequest req = connm.findAuthenticationRequest(ks);
            if( req != null ) {
                connm.del(req);
                req.notifyAuthenticationResponse2(token.toString(), error);
            }    
        }
        
        /**
         * Removes the pending license request and collects any licenses lost with it. It reports
         * those first, then calls the request's own listener if one exists, then the completion
         * listeners.
         */
        public void onAuthLicenseRes(MkvStringBuffer token, MkvStringBuffer license, int nlicense, byte error) {
            String ts = token.toString();
            String ls = license.toString();
            if( log != null && mkv.checkLogLevel(100) ) {
                log.add(100,"PSH::onAuthLicenseRes IN token {***} license {"+ls+"} nlicense {"+nlicense+"} error {"+error+"}");
            }
            MkvLicenseManager lm = mkv.getLicenseManager();
            List<Map.Entry<String, CacheValue>> remLicenses = 
            		new ArrayList<Map.Entry<String, CacheValue>>(10);
            // false marks this as a license, not an unlicense, response.
            MkvAuthenticatedLicenseListener lner = lm.removeAuthenticatedLicenseRequest(ts, ls, Byte.valueOf(error), false, remLicenses);
            lm.notifyOnBehalfOfByFeatureLicenseLost(remLicenses);
            if( lner != null ) {
                lner.onCall(ts,ls,nlicense,MkvLicenseError.get(error));
            }
            lm.notifyAuthenticatedLicenseRequestCompletion(ts, ls, nlicense, MkvLicenseError.get(error));
        }

        /**
         * Same order as onAuthLicenseRes, except that the completion listeners run before the
         * request's own listener.
         */
        public void onAuthUnLicenseRes(MkvStringBuffer token, MkvStringBuffer license, int nlicense, byte error) {
            String ts = token.toString();
            String ls = license.toString();
            if( log != null && mkv.checkLogLevel(100) ) {
                log.add(100,"PSH::onAuthUnLicenseRes IN token {***} license {"+ls+"} nlicense {"+nlicense+"} error {"+error+"}");
            }
            MkvLicenseManager lm = mkv.getLicenseManager();
            List<Map.Entry<String, CacheValue>> remLicenses = 
            		new ArrayList<Map.Entry<String, CacheValue>>(10);
            MkvAuthenticatedLicenseListener internalLner = lm.removeAuthenticatedLicenseRequest(ts, ls, Byte.valueOf(error), true, remLicenses);
            lm.notifyOnBehalfOfByFeatureLicenseLost(remLicenses);
            MkvLicenseError res = MkvLicenseError.get(error);
            lm.notifyAuthenticatedUnLicenseRequestCompletion(ts, ls, nlicense, res);
            internalLner.onCall(ts,ls,nlicense,res);
        }
        
        /**
         * The listener is looked up and removed by token; an unknown token is ignored.
         */
        public void onAuthRegisterRes(MkvStringBuffer token, MkvStringBuffer component, byte res) {
            String ts = token.toString();
            String cs = component.toString();
            if( log != null && mkv.checkLogLevel(100) ) {
                log.add(100,"PSH::onAuthRegisterRes IN token {***} component {"+cs+"} res {"+res+"}");
            }
            MkvPlatform.MkvAuthenticatedRegistrationListener lner = plat.removeAuthenticatedRegistrationRequest(ts);
            if( lner != null ) {
                lner.onCall(ts,cs,res);
            }
        }
        
        /**
         * Same as the registration answer: the listener is removed by token and called once.
         */
        public void onAuthUnRegisterRes(MkvStringBuffer token, MkvStringBuffer component, byte res) {
            String ts = token.toString();
            String cs = component.toString();
            if( log != null && mkv.checkLogLevel(100) ) {
                log.add(100,"PSH::onAuthUnRegisterRes IN token {***} component {"+cs+"} res {"+res+"}");
            }
            MkvPlatform.MkvAuthenticatedUnRegistrationListener lner = plat.removeAuthenticatedUnRegistrationRequest(ts);
            if( lner != null ) {
                lner.onCall(ts,cs,res);
            }
        }
    }
}
