package com.selvolix.mkv;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.utils.MkvConstants;
import com.selvolix.utils.MkvUnicodeBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class defines a connection to a single remote component.
 * It is responsible for sending and receiving requests for the currently 
 * connected component. 
 */            	

public class MkvConnection {
	
	private final Mkv mkv;
	
	private final MkvSubscribeManager subscribeManager;
        
    private final MkvPlatform platform;
	
	private final MkvLog log;
	
	private final com.selvolix.connection.PshConnection connectionInfo;
    
    private final com.selvolix.decoder.MessageDecoder codec;	
    
    /**
     * The connection used to send message for this connection.
     */
    protected MessageEncoder connection;
	
	private int statTime; //statistics time slice, refreshed from the "statime" property
	
	private final String localComponent;
	private String remoteComponent;

	boolean active = false;

	private boolean enabled = true;
	
	private boolean hasLookupIds = false;

	private boolean notifyUnavailable = false;
    
    private final Thread readerThread;
	
    private HashMap probes = new HashMap();
    
    private final boolean dtFlowControl;
    
    private final SupplyDelayQueue pool = new SupplyDelayQueue();
    
    private ThreadTask sender; //the writer thread
    
    static final byte BIT_TWO = 0x00000002;  
    static final byte BIT_FOUR = 0x00000004;
    /**
     * Bit vector for setting attributes of this connection. 
     */
    private int flags;
    /**
     * Container that maps records subscribed on this connection with
     * the records name.
     */
    TreeMap<String, HashMap<String, SubscriptionEntry>> subscriptionsByRecord = new TreeMap<String, HashMap<String, SubscriptionEntry>>();
    /**
     * Container that maps originator name with the record it requested.
     */
    HashMap<String, HashSet<Pair<String, String>>> originRecords = new HashMap<String, HashSet<Pair<String, String>>>();
	
	/** The traffic metrics for this connection */
	com.selvolix.registry.ConnectionStats dispatcher = null;

	private HashMap patternMasks = new HashMap();
	
	private StringBuffer infoBuffer = new StringBuffer(1024);
    
    /**
     * Thread specific buffer used to contain data for the
     * outgoing messages on this connection. Use this buffer
     * when calling publish functions on this connection.
     */
    public final ThreadLocal<MkvUnicodeBuffer> unicodeBuffer = new ThreadLocal<MkvUnicodeBuffer>() {
    	protected synchronized MkvUnicodeBuffer createBuffer() {
    		return new MkvUnicodeBuffer(mkv);
    	}
    	@Override
    	protected MkvUnicodeBuffer initialValue() {
    		return createBuffer();
    	}
    };
    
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
	
    /* The content filter */
	private RecordFilter filter;

	interface RecordFilter {
		
		public boolean accept(com.selvolix.utils.MkvDataOutput out, MkvRecord rec, int[] mask, boolean snapshot) throws IOException;
		
	}
	
	interface ConnectionListener {
		
		public void onResult(int code, int seqNum);
		
		public RecordFilter createFilter(boolean newfilter, boolean compileAll, int expVersion, int codelen);
		
		public void reset();
		
	}

	static class TimestampHolder {
		
		private static ThreadLocal pool = new ThreadLocal() {
			protected synchronized Object initialValue() {
				return new TimestampHolder();
			}
		};
		
		private long startTime = 0;
	
		private TimestampHolder() {
		}
		
		/**
		 * Each thread reuses one holder. acquire resets it, so a second acquire on the same thread
		 * discards the earlier start time.
		 */
		public static TimestampHolder acquire() {
			TimestampHolder res = (TimestampHolder) pool.get();
			res.startTime = 0;
			return res;
		}
		
		/**
		 * The time is captured on the first call after acquire, and later calls return that same
		 * value.
		 */
		long getStartTime() {
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
			}
			return startTime;
		}
	
	}
	
	/**
	 * 
	 * Atomic container for long values.
	 *
	 */
	static class VolatileLong {
		/**
		 * Single reads and writes of a volatile long are atomic and visible across threads.
		 * Compound updates such as increments are not.
		 */
		volatile long value;
		
		VolatileLong(long initial) {
			value = initial;
		}
		
	}
	

	/**
	 * Sends the delayed record updates whose delivery time has come.
	 * 
	 * @return 0 if flow control is off or nothing is left to deliver, 1 if the
	 * 		encoder reports it is writable, otherwise the milliseconds left until
	 * 		the next delayed delivery.
	 * @throws IOException
	 */
	final int sendUnsuspended() throws IOException {
		// shutdown() clears enabled, so any later call throws EOFException instead of sending.
		if (!enabled) {
			throw new EOFException();
		}
		if (!dtFlowControl) {
			return 0;
		}
		// This returns 1 before draining, so delayed entries stay queued for as long as the
		// encoder reports it is writable.
		if (connection.isWritable()) {
			return 1;
		}
		int numsent = 0;	
		long now = System.currentTimeMillis();
		try {
			ArrayList unsuspended = pool.drain(this, now);
			for(int i = 0; i < unsuspended.size(); i++) {
				Map.Entry item = (Map.Entry) unsuspended.get(i);
				MkvRecord tosnap = (MkvRecord) item.getKey();
				SupplyDelayQueue.PendingEntry jtem = 
					(SupplyDelayQueue.PendingEntry) item.getValue();
				int[] snapmask = jtem.mask; 
				// A record that became invalid or lost its last subscription while it was queued
				// is dropped and only logged. Its entry has already been drained, so it is not
				// retried.
				if (tosnap.isValid() && subscribeManager.hasRecordSubscription(this, tosnap)) {
					dispatcher.incMsgRecSnpSent();
					try {
						// The same mask is passed for both mask arguments. The local id is sent
						// only when lookup ids are on, otherwise 0. The last argument is true only
						// when BIT_TWO is set in flags.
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
			// The flush is in the finally block, so records already written still go out if a
			// later send throws IOException. It runs only when at least one record was sent.
			if (numsent > 0) {
				flushConnection(false);	
			}
		}
		// A zero wake time means the delay queue is empty, so 0 is returned. Otherwise the result
		// is measured from the time taken before draining: a next wake 1500 ms after that time
		// returns 1500. The long difference is narrowed to int.
		long nextDeliveryTime = pool.getNextWakeTime();
		return (nextDeliveryTime == 0 ? 0 : (int)(nextDeliveryTime - now));
	}
	
	
	
	
	/**
	 * Stops the thread responsible to send data via this connection.
	 */
	final void shutdown() {
		// enabled is cleared first so that sendUnsuspended refuses work during teardown. The
		// sender is stopped before wakeUp so that a sleeping sender sees the stop when it wakes.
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
			// Joining the current thread would never return, so the reader thread skips the join
			// when it shuts itself down. Other callers wait at most 2000 ms.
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
		// A zero timestamp carries no sample and is ignored.
		if (tstamp == 0) {
			return;
		}
		// One monitor is kept per originator. It is created on the first sample and never removed
		// here.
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
		double now = Mkv.milliTime(); 
		// The round trip is measured from the call's recorded time to now.
		probe.recordRoundTrip(originator, now - freq.mutsTime, now);
	}
 	
	final com.selvolix.registry.DelayMonitor[] getProbes() {
		com.selvolix.registry.DelayMonitor[] res = new com.selvolix.registry.DelayMonitor[probes.size()];
		Iterator it = probes.values().iterator();
		int i = 0;
		// The array is sized before iterating. If the map changes concurrently, the probes
		// gathered so far are returned and the remaining slots stay null.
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
	
	/**
	 * Decoder and encoder counts are added to both the last and the total stats before they are
	 * reset, so each call adds only the activity since the previous call. Byte totals are set, not
	 * added.
	 */
	final com.selvolix.registry.ConnectionStats collectStatistics() {
		
	    // Get information about decoding activities
	    dispatcher.getLastStats().add(codec.getHandler());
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

		// statTime is reread after the summary is built, so each summary reports the value read by
		// the previous call.
		statTime = mkv.getProperties().getIntProperty("statime");
		
		return infoBuffer.toString();
	}	

	final int[] getPatternMask(MkvPattern p) {
		// A null pattern returns null without taking the lock.
		if (p != null) {
		   	synchronized (patternMasks) {
		   		return (int[]) patternMasks.get(p);
		   	}
		}
		return null;
	}
	
	/**
	 * The first mask stored for a pattern is a clone, so the caller's array is never kept. Later
	 * masks are OR-ed into the stored one.
	 */
	final void addPatternMask(MkvPattern pat, int[] mask) {
		synchronized (patternMasks) {
			int[] subscribed = (int[]) patternMasks.get(pat);
			if (subscribed == null) {
				subscribed = (int[]) mask.clone();
				patternMasks.put(pat, subscribed);
			}
			com.selvolix.utils.BitMaskUtil.orAssign(mask, subscribed);
		}
	}
	
	/**
	 * Removing clears bits from the stored mask. Once no bit is left, the entry is deleted and
	 * getPatternMask returns null for that pattern. Unknown patterns are ignored.
	 */
	final void removePatternMask(MkvPattern pat, int[] mask) {
		synchronized(patternMasks) {
			int[] subscribed = (int[]) patternMasks.get(pat);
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
		// If a NumberFormatException is thrown, nothing is marked for flush and the connection
		// stays open. An IOException is handled as a broken connection instead of being
		// propagated.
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
			// Send methods only mark the connection as a flush candidate and leave flushing to the
			// platform.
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
        if (log != null && mkv.isLevelEnabled(10)) {
        	log.add(10, "PSH::SysMsg: " + errLevel + "," + message);
        }
        // This buffer is reused per thread, and set overwrites its previous content.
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
        // Each field adds "uu" plus its name and a comma. For example, fields a and b give
        // "uuuuua,uub,".
        final StringBuffer descr = new StringBuffer("uuu");
        for (int i = 0; i < v.size(); i++) {
    		descr.append("uu");
    		descr.append(v.getFieldName(i));
    		descr.append(",");
        }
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
        // Each field adds its upper-case type code, its name and a comma after the "SS0" prefix.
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
        // The flag character is '0', or '1' for varargs. OR-ing in 0x40 for variable return
        // arguments turns these into 'p' or 'q'. Arguments use upper-case type codes ending in
        // ',', and return arguments use lower-case codes ending in ';'.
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

    /**
     * Without publish permission, a withdrawal sends only Not Available and keeps subscriptions. A
     * start sends nothing.
     */
    void sendRecord(MkvRecord r, boolean start, boolean dwl, boolean allowPublish) throws IOException {
    	if (!allowPublish) {
    		if (!start) {
                sendNotAvailable(r);
    		}
    		return;
    	}
        if (connection.publishObject(r.getName(), localComponent, r.getOrig(), r.getType(),
        		com.selvolix.mkv.enums.MkvObjectType.RECORD, start, dwl, "", "", r.getFieldCount(), r.getPublishTimeStamp(),
        		com.selvolix.mkv.enums.MkvObjectType.RECORD, r.getLocalId(), (byte) 0, r.getFieldMask())) {
            //send Not Available only when enabled on this connection
            if (!start && notifyUnavailable) {
                sendNotAvailable(r);
            }
        	platform.recordFlushCandidate(this);
        }
        // Subscriptions are dropped on every withdrawal, whether or not the publish was accepted.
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
        // The error is set on the shared record before the supply. The supply uses an empty mask,
        // and any failure is logged rather than thrown.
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
        if (connection.publishObject(r.getFullName(), localComponent, r.getOrig(), r.getType(),
        	com.selvolix.mkv.enums.MkvObjectType.RECORD, start, dwl, "", "", r.getTypeChecksum(), r.getPublishTimeStamp(),
        	com.selvolix.mkv.enums.MkvObjectType.RECORDSET, r.getLocalId(), (byte) (r.isRouterAcceptingAllSubscriptions() ? 1 : 0))) {
        	platform.recordFlushCandidate(this);
        }
    }

    void sendPattern(MkvPattern p, boolean start, boolean dwl) throws IOException {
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
    	String name = rec.getName();
       	if (log != null && mkv.isLevelEnabled(90)) {
       		log.add(90, "PSH::Subscribe OUT [" + (start ? "ADD" : "DEL") + "]" + (useRecordset ? "[RECORDSET]" : "") 
       				+ " --> " + remoteComponent + " " + name + " [local_id=" + rec.getLocalId() + "] [remote_id=" + rec.getRemoteId() + "] [mask=" + com.selvolix.utils.BitMaskUtil.toBinaryString(mask) + "]");
       	}
       	
       	//update request since we are going to send
   		if (!isExtension) {
   			// Counters change before the mask is filtered, so a request later skipped for an empty
   			// mask is still counted. Extensions never touch the counters.
   			if (start)
   				dispatcher.incSubRecOut();
   			else
   				dispatcher.decSubRecOut();
   		}
   		
       	// The lock is held across filtering and sending, so two subscribe calls cannot interleave
       	// between the mask check and the request.
       	synchronized (subscribeManager) {
       		if (start) {
        		// The manager rewrites the caller's mask in place. What is sent, and what the
        		// caller holds afterwards, is the filtered mask.
        		subscribeManager.collectRecordMask(rec, mask);
        	} else {
        		subscribeManager.filterRecordMask(rec, mask);
        	}
        
        	// An empty mask returns before recordFlushCandidate, so the connection is not marked
        	// for flush.
        	if(com.selvolix.utils.BitMaskUtil.isEmpty(mask)) {
        	 	if (log != null && mkv.isLevelEnabled(90)) 
                     log.add(90, "PSH::Subscribe OUT [" + (start ? "ADD" : "DEL") + "]" + (useRecordset ? "[RECORDSET]" : "") 
                    		 + " [SKIPPED] --> " + remoteComponent + " " + name + " [local_id=" + rec.getLocalId() + "] [remote_id=" + rec.getRemoteId() + "] [mask=" + com.selvolix.utils.BitMaskUtil.toBinaryString(mask) + "]");
                return;
        	}
        	// A plain record outside a recordset is addressed by remote id. The name is sent only
        	// when the id is not used or is still 0. For example, a remote id of 0 sends the name
        	// together with id 0.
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
        String fullPath = path.toString();
    	// When routing, the local component name is appended to the path. For example, a path
    	// "a/b" becomes "a/b/" plus the component name.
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
        synchronized (subscribeManager) {
            // Only an unsubscribe is filtered against other interest. A subscribe sends the mask
            // exactly as given.
            if (!start) {
                subscribeManager.filterPatternMask(pat, mask);
                if (com.selvolix.utils.BitMaskUtil.isEmpty(mask)) {
                    return;
                }
            }
            // The name is sent only while the remote id is unknown (0). Patterns use request kind
            // 10, records 1 and recordsets 11.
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
	
}
