package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.GlobalEventListener;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvComponent;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.PrivateMkvProxy;
import com.selvolix.mkv.PrivateMkvRecord;
import com.selvolix.mkv.TransactionRequest;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.events.MkvMQAckReplyListener;
import com.selvolix.mkv.events.MkvMQListener;
import com.selvolix.mkv.events.MkvMQUpdate;
import com.selvolix.mkv.events.MkvSubscribeable;
import com.selvolix.mkv.events.MkvTimeoutListener;
import com.selvolix.mkv.events.MkvTransactable;
import com.selvolix.mkv.events.MkvTransactionCallEvent;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvMQClosedException;
import com.selvolix.mkv.exceptions.MkvMQFullException;
import com.selvolix.mkv.helper.MkvSupplyBuilder;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.MaskEncoder;
import com.selvolix.utils.MkvConstants;
import com.selvolix.utils.ScheduledTask;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A persistent queue that delivers published events to a subscriber.
 * MkvMQ contains a queue of update messages that gets flushed when a subscriber
 * subscribes to this record. Updates are sent in flow windows and
 * resent until the subscriber acknowledges them.
 * The queue is implemented using a private record.
 * 
 * Destroy events are notified through the MkvMQListener interface.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQ {

    public static final int MQ_PROTOCOL_VERSION = 1;

    /**
     * Separator used inside the extended id field.
     */    
    public static final char EXT_ID_FIELD_SEPARATOR=(char) 0x1D;

	/**
	 * System fields are appended after the type's own fields in this order, so every update array
	 * ends with _Id, _Action, _Status, _SeqNo, _AckFlag at indexes length-5 through length-1.
	 */
	static String[] fieldNames = new String[] { "_Id", "_Action", "_Status", "_SeqNo", "_AckFlag" };
	static MkvFieldType[] fieldTypes = new MkvFieldType[] { MkvFieldType.STR,
			MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT,
			MkvFieldType.INT };


	static final int SYSTEM_FIELD_COUNT = fieldNames.length;
    
	/**
	 * Listener that ignores destroy notifications.
	 */
	static final MkvMQListener NOOP_LISTENER = new MkvMQListener() {
		public void onDestroy(Iterator pendingUpdatesIterator) {
		}
	};

	/**
	 * The queue manager.
	 */
	private final MkvMQManager manager;

	/**
	 * The queue record.
	 */
	private final QueueRecord record;

	/**
	 * The data type associated with this queue.
	 */
	private MkvType type;

	/**
	 * The pending updates.
	 */
	private final List pending;

	/**
	 * The flow windows: used to hold updates waiting for ack.
	 */
	private Object[][] flowWindow;

	/**
	 * True if the subscriber has subscribed to this record.
	 */
	private boolean subscribed = false;

	/**
	 * True if close method has been called.
	 */
	private boolean closed = false;

	/**
	 * True once destroy has run.
	 */
	private boolean destroyed = false;

	/**
	 * True if queue is sending data.
	 */
	private boolean sending = true;

	/**
	 * Updates held in the flow window.
	 */
	private int windowCount = 0;

	/**
	 * Ack flag counter.
	 */
	private int seqNo = 0;


	/**
	 * The queue configuration.
	 */
	private final MkvMQConf conf;

	/**
	 * A task which runs when timeout expires.
	 */
	private final ScheduledTask timeoutTask;

	/**
	 * The task scheduled by close.
	 */
	private volatile ScheduledTask closeTask = null;

	/**
	 * The last error.
	 */
	private String error = "";

	/**
	 * The empty supply.
	 */
	private MkvSupply emptySupply;

	/**
	 * The queue listener.
	 */
	private final MkvMQListener listener;

	/**
	 * The last sequence number acknowledged by the subscriber.
	 */
	private int lastAckSeqNo = -1;
	
	/**
	 * The number of calls received from subscribers.
	 */
	private int callCount = 0;
	
	/**
	 * Ack reply listeners held in the pending queue.
	 */
	private int ackReplyCount = 0;

	/**
	 * Ack reply listeners waiting to be notified.
	 */
	private List ackReplyListeners;

	/**
	 * Subscription readiness of the queue record.
	 */
	private boolean ready = true;

	/**
	 * A reusable array that receives the field_mask of the modified fields
	 */
	private final ThreadLocal changedMaskBuffer;

	/**
	 * Read-only iterator over the unacknowledged update arrays passed to onDestroy; each element
	 * is wrapped as a QueueUpdate.
	 */
	private class UpdateIterator implements Iterator {
		private int position = 0;

		private final Object[][] updates;

		UpdateIterator(Object[][] updates) {
			this.updates = updates;
		}

		public boolean hasNext() {
			return position < updates.length;
		}

		public Object next() {
			if( position < updates.length )
				return new QueueUpdate(updates[position++]);
			else
				throw new NoSuchElementException();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

    /**
     * Destroy the queue syndicator.
     */
	public void destroy() {
		// Collects unacknowledged updates, closes and empties the queue, notifies the listener,
		// cancels the timeout, then unpublishes the record and, if unused, its type.
		Object[][] unacknowledged = null;
		String exttype = null;
		int i, j;
        
		synchronized (record) {
			if (destroyed)
				return;
			destroyed = true;
			if (listener != NOOP_LISTENER) {
				// Holds window entries after the last ack plus pending updates, without counting
				// queued ack reply listeners. Example: windowCount 4, lastAckSeqNo 1, 3 pending
				// updates gives 3 + 4 - 1 - 1 = 5 slots (window 2, 3 plus the 3 pending).
				unacknowledged = new Object[getPendingCount() + windowCount - lastAckSeqNo - 1][];
				i = 0;
				for (j = lastAckSeqNo + 1; j < windowCount; j++) {
					unacknowledged[i++] = flowWindow[j];
				}
				Iterator it = pending.iterator();
				while (it.hasNext()) {
					Object elem = it.next();
					// Ack reply listeners share the pending list with updates and are left out of
					// the array.
					if (!(elem instanceof MkvMQAckReplyListener)) {
						unacknowledged[i++] = (Object[]) elem;
					}
				}
			}
            
			// Set before clearing, so later put, flush and setError calls fail instead of
			// refilling the cleared structures.
			closed = true;
			pending.clear();
			ackReplyListeners.clear();
			ackReplyCount = 0;
			java.util.Arrays.fill(flowWindow, null);
		}

		// The listener runs after the record lock is released.
		if( unacknowledged != null ) {
			listener.onDestroy(new UpdateIterator(unacknowledged));
		}
		
		if( timeoutTask != null ) {
			manager.getTimer().cancel(timeoutTask);
		}
		if( closeTask != null ) {
			manager.getTimer().cancel(closeTask);
		}

		try {
			Mkv mkv = Mkv.getInstance();
			// Without an Mkv instance nothing is unpublished, but the queue is already closed and
			// emptied.
			if( mkv==null ) return;
			MkvPublishManager pm = mkv.getPublishManager();
            // The check for remaining records and the type unpublish happen under the publish
            // manager's lock, so both see the same record set.
            synchronized(pm) {
    			exttype = record.getType();
    			record.unpublish();
    			
    			if( exttype != null && !pm.typeHasRecords(exttype) ) {
    				MkvType type = pm.getMkvType(exttype);
    				if( type != null ) {
    					type.unpublish();
    				}
    			}
            }
		}
		catch (MkvException e) {
		}
	}

	/**
	 * An update received by the MkvMQListener
	 */
	private class QueueUpdate implements MkvMQUpdate {
		final MkvMQAction action;
		final String record;
		final MkvSupply supply;

		/**
		 * _Id and _Action are read from the system fields at the end of the array; only the first
		 * type.size() values go into the supply. When partial supply enforcement was on at put
		 * time, _Id holds the extended id, not the bare record id.
		 */
		public QueueUpdate(Object[] values) {
			record = (String) values[values.length - 5];
			action = MkvMQAction.get(((Integer) values[values.length - 4])
					.intValue());
			MkvSupplyBuilder sb = new MkvSupplyBuilder(type);
			for (int i = 0; i < type.size(); ++i) {
				sb.setField(i, values[i]); 
			}
			supply = sb.getSupply();
		}

		public MkvMQAction getAction() {
			return action;
		}

		public String getRecord() {
			return record;
		}

		public MkvSupply getSupply() {
			return supply;
		}

	}

    /**
     * Creates a new queue providing content of the specified
     * formal and extended type.
     * 
     * @param name The queue name 
     * @param type The MkvType that must be enabled for the queue
     * @param exttype This type has the same content of type plus
     * specific fields to identify queue updates 
     * @param mq_conf The MkvMQConf (configuration).
     * @param lner The MkvMQListener (receives destroy notifications).
     * @throws MkvException
     */
    MkvMQ(MkvMQManager manager, String name, MkvType type, MkvType exttype, MkvMQConf mq_conf, MkvMQListener lner) throws MkvException {

        this.manager = manager;
		// Private copy, so later changes to the caller's configuration do not affect this queue.
		this.conf = new MkvMQConf(mq_conf);
		
        // The record is published under the extended type, which carries the system fields.
        record =new QueueRecord(name,exttype, conf.getSubscriber());
        
		this.type = type;
		this.pending = new LinkedList();
		// Window capacity is fixed here; changing the flow size on the copied configuration
		// afterwards would disagree with this array length.
		this.flowWindow = new Object[conf.getFlowSize()][];
		this.ackReplyListeners = new LinkedList();
        
		// Zero value for each field, chosen by the field type code, so put(action) and
		// putUserAction(userAction) can send updates with no content.
		Object[] dummyImage = new Object[type.size()];
		for (int i = 0; i < dummyImage.length; i++) {
			switch (type.getFieldType(i).intValue()) {
			case 0:
				dummyImage[i] = "";
				break;

			case 1:
				dummyImage[i] = new Double(0);
				break;

			default:
				dummyImage[i] = new Integer(0);
			}
		}
        
		this.emptySupply = MkvSupplyFactory.create(dummyImage);
        this.listener = lner;

		record.publish();
		
        // Initial state: _SeqNo -1 and ack flag 1, the first value of the ack flag counter.
        record.supply(
			new String[] {	"_Status",			"_SeqNo",							"_AckFlag" },
			new Object[] {	new Integer(5),		new Integer(-1),					new Integer(++seqNo) }
		);

		// Timeout is in seconds and scaled by 10^9 as a long, so 30 becomes 30,000,000,000 without
		// int overflow. 0 or less means no timeout task.
		if( conf.getTimeout() > 0 ) 
			timeoutTask = manager.getTimer().schedule(record, conf.getTimeout()*1000000000L); 
		else timeoutTask = null;

        // Per-thread buffer of masksize()*4 bytes, reused by put to build the changed-field mask
        // without allocating on each call.
        changedMaskBuffer = new ThreadLocal() {
            protected synchronized byte[] createBuffer() {
                return new byte[(MkvMQ.this.type.masksize())*4];
            }
            protected Object initialValue() {
                return createBuffer();
            }
        };

    }
    
    /**
     * Class extending PrivateMkvRecord needed for subscribe callback and destroy on timeout.
     */
    private class QueueRecord extends PrivateMkvRecord implements MkvSubscribeable, MkvTimeoutListener, MkvTransactable {
        
        /**
         * Constructor.
         * 
         * @param name Record name
         * @param type External type associated to this record.
         * @param mqSubscriber The subscriber name (empty if any subscriber is allowed).
         * @throws MkvException if record creation fails.
         */
        QueueRecord(String name, MkvType type, String mqSubscriber) throws MkvException {
            super(manager.getMkv(),name,type.getName());
            setAllowedSubscriber(mqSubscriber);
        }

        /**
         * Resolve the Caller and check if bridged and ION_WEB_STREAMING
         * @param event
         * @return
         */
		private MkvComponent resolveCaller(MkvTransactionCallEvent event) {
			// Returns the caller's component, or null if it is unknown. For a bridged caller
			// sending a TransactionRequest, the component named by the request's record name
			// replaces it if its type is ION_WEB_STREAMING; otherwise null is returned and no
			// version check follows.
			String subscriberName = event.getCaller();
        	MkvComponent componentToCheck = manager.getMkv().getPlatform().getComponent(subscriberName);
        	boolean bridged = false;
        	String bridgeName = null;
        	if (componentToCheck != null) { 	
        		bridged = componentToCheck.isBridged();
        		if ( bridged && event instanceof TransactionRequest) { 
        			TransactionRequest evt = (TransactionRequest)event;
        			bridgeName = evt.getRecordName();
            		MkvComponent bridgeComponent; 
            		bridgeComponent = manager.getMkv().getPlatform().getComponent(bridgeName);
            		if (bridgeComponent != null && "ION_WEB_STREAMING".equals(bridgeComponent.getType())) {
            			componentToCheck=bridgeComponent;
            		}
            		else {
            			componentToCheck=null;
            		}
        		}
        	}
			return componentToCheck;
		}
        
        /**
         * Called from subscribing platform when it tries to subscribe to this record (before onSubscribe).
         */
        public void onCall(com.selvolix.mkv.events.MkvTransactionCallEvent event) {
            // The timeout is cancelled on the first call, even one that is rejected below.
            if( timeoutTask != null && conf.getDisableTimeoutOnSubscribe() ) {
                manager.getTimer().cancel(timeoutTask);
            }
            
            MkvSupply sup = event.getSupply();
            // An empty configured subscriber accepts any caller.
            if( conf.getSubscriber().length() > 0 ) {
                if( !conf.getSubscriber().equals(event.getCaller()) ) {
                    try {event.setResult((byte)3, "2:Unexpected subscriber {" + event.getCaller() + "}");}
                    catch (MkvException ex) {}                        
                    return;
                }
            }
            

            
            if( conf.getEnforcePartialSupplySupportOnSubscriber() ) {
            	
            	MkvComponent componentToCheck = resolveCaller(event);
                    
                
                if( componentToCheck != null ) {
                    String apiVersion = componentToCheck.getAPIVersion();
                    int[] vdummy = new int[4];
                    int version = MkvConstants.parseVersion(apiVersion, vdummy);
                    // Callers whose parsed API version is 0 or less are not checked.
                    if( version > 0 && version < 160 ) {
                        String message = "Message Queue subscriber cannot handle partial updates: QueueName {" + getName() + "} EventCaller {" + event.getCaller() + "} SubscriberName {" + componentToCheck.getName() + "} APIVersion {" + version + "}";
                        if (PrivateMkvProxy.checkLog(manager.mkv, 100)) PrivateMkvProxy.addLog(manager.mkv, 100, "PSH:ERROR " + message);
                        try {
                            manager.getMkv().getPlatform().sysMessage(100, message);                            
                        }
                        catch (Exception e) {
                            if (PrivateMkvProxy.checkLog(manager.mkv, 100)) PrivateMkvProxy.addLog(manager.mkv, 100, "PSH:ERROR Cannot send SysMessage", e);
                        }
                        // The queue is closed but this call continues to be processed.
                        MkvMQ.this.close(0);
                    }
                }
            }
            
            
            // Counted before validation; onSubscribe destroys on unsubscribe only if at least one
            // call arrived.
            callCount++;
            
            int seqNoIndex = getMkvType().getFieldIndex("_SeqNo");
			int statusIndex = getMkvType().getFieldIndex("_Status");

            if( sup != null && sup.isSet(statusIndex) ) {
                // _Status
                try {
                    int req_status = sup.getInt(statusIndex);
                    // A status of 1 destroys the queue and skips _SeqNo handling.
                    switch(req_status) {
                        case 1:
                            MkvMQ.this.destroy();
                            return;
                    }
                    
                    
                }
                catch (MkvException mkve) {
                    try {event.setResult((byte)2, "2:_Status field is not integer type");}
                    catch (MkvException ex) {}
                    return;
                }
            }

            if( sup != null && sup.isSet(seqNoIndex) ) {
                // _SeqNo
                int seqNo;
                try {
                    seqNo = sup.getInt(seqNoIndex);
                }
                catch (MkvException mkve) {
                    try {event.setResult((byte)2, "2:_SeqNo field is not integer type");}
                    catch (MkvException ex) {}
                    return;
                }
                // 0 up to and including the window length is accepted; seqNo equal to or above
                // windowCount means the whole window is acknowledged.
                if( seqNo < 0 || seqNo > flowWindow.length ) { // _SeqNo is not valid
                    try {event.setResult((byte)3, "3:_SeqNo value is not valid {" + seqNo + "}");}
                    catch (MkvException ex) {}
                    return;
                }                
                else { // _SeqNo is valid
                    try {event.setResult((byte)0, "0:Ok _SeqNo {" + seqNo + "}");}
                    catch (MkvException ex) {}
                }
                
                List clonedList = null;
                
                // Ack reply listeners are moved out under the lock and notified after it is
                // released, in registration order.
                synchronized (record) {
                    subscribed = true;
                    lastAckSeqNo = seqNo - 1;
                    
                    // Whole window acknowledged: start a new window from pending. Otherwise resend
                    // from seqNo with a fresh ack flag on the last entry.
                    if( seqNo >= windowCount ) {
                        clonedList = new LinkedList(); 
                        while (!ackReplyListeners.isEmpty())
                            clonedList.add(ackReplyListeners.remove(0));
                        refillWindow();
                    }
                    else {
                        resendFrom(seqNo, true);
                    }
                }
                
                if( clonedList != null ) {
                    MkvMQAckReplyListener lner;
                    while (!clonedList.isEmpty()) {
                        lner = (MkvMQAckReplyListener)clonedList.remove(0);
                        lner.onAckReply(MkvMQ.this);
                    }
                }
                ready = isSubscriptionReady();
            }
            else {
                try {event.setResult((byte)1, "1:_SeqNo field missing");}
                catch (MkvException ex) {}
            }
        }
        
        /**
         * Called from record when timeout expires.
         */
        public void onTimeout() {
            // A timeout destroys the queue whether or not it was closed.
            MkvMQ.this.destroy();
        }
        
        /**
         * Called from record when subscription changes.
         */
        public void onSubscribe() {
            if( !isRemotelySubscribed() ) {
                // Unsubscribe destroys the queue only if expiry is configured and some subscriber
                // call was received; otherwise it asks for an ack of the current window.
                if( conf.isExpireOnUnsubscribe() && callCount!=0 ) {
                    MkvMQ.this.destroy();
                }
                else {
                    try {
                        MkvMQ.this.flush(); // flush if subscriber unsubscribes
                    }
                    catch (MkvException e) {
                    }
                }
                ready = true;
            }            
        }
        
    }



	/**
	 * Publishes an empty update with the specified action.
	 * 
     * @param action The MkvMQAction
	 * @throws MkvMQClosedException if the Queue is closed.
	 * @throws MkvMQFullException if the queue is full.
	 * @throws MkvException if publish fails because of other problems.
	 */
	public void put(MkvMQAction action)
			throws MkvMQClosedException, MkvMQFullException,
			MkvException {
		put(emptySupply, "", action);
	}

	/**
	 * Publishes the MkvSupply with an empty id and MkvMQAction.ADD.
	 * It is the caller responsibility to build
	 * a valid MkvSupply for the specified type.
	 * @param supply MkvSupply on which fields values for the 
     *            specified type are specified.
	 * @throws MkvMQClosedException if the Queue is closed.
	 * @throws MkvMQFullException if the queue is full.
	 * @throws MkvInvalidSupplyException if the supply is invalid.
	 * @throws MkvException if publish fails because of other problems.
	 */
	public void put(MkvSupply supply)
			throws MkvMQClosedException, MkvMQFullException,
			MkvInvalidSupplyException, MkvException {
		put(supply, "", MkvMQAction.ADD);
	}

	/**
	 * Publishes the MkvSupply with the specified id and MkvMQAction.ADD.
	 * 
	 * @param supply MkvSupply on which fields values for the 
     *            specified type are specified.
	 * @param record A string that is used to distinguish different updates.
     *            
	 * @throws MkvMQClosedException if the Queue is closed.
	 * @throws MkvMQFullException if the queue is full.
	 * @throws MkvInvalidSupplyException if the supply is invalid.
	 * @throws MkvException if publish fails because of other problems.
	 */
	public void put(MkvSupply supply, String record)
			throws MkvMQClosedException, MkvMQFullException,
			MkvInvalidSupplyException, MkvException {
		put(supply, record, MkvMQAction.ADD);
	}

    /**
     * Publishes and action (i.e. a message which meaning is decided by subscriber).
     * @param supply The MkvSupply
     * @param userAction The user action (the id field to be used).
     * 
     * @throws MkvMQClosedException if the Queue is closed.
     * @throws MkvMQFullException if the queue is full.
     * @throws MkvInvalidSupplyException if the supply is invalid.
     * @throws MkvException if publish fails because of other problems.
     */
    public void putUserAction(MkvSupply supply, String userAction) 
    		throws MkvMQClosedException, MkvMQFullException, MkvInvalidSupplyException, MkvException {
        	put(supply,userAction,MkvMQAction.USER);
    }

    /**
     * Publishes a user action with empty content (i.e. a message which meaning is decided by subscriber).
     * @param userAction The user action.
     * 
     * @throws MkvMQClosedException if the Queue is closed.
     * @throws MkvMQFullException if the queue is full.
     * @throws MkvInvalidSupplyException if the supply is invalid.
     * @throws MkvException if publish fails because of other problems.
     */
    public void putUserAction(String userAction) 
            throws MkvMQClosedException, MkvMQFullException,
	        MkvInvalidSupplyException, MkvException {
    	put(emptySupply, userAction, MkvMQAction.USER);
    }
    
	/**
	 * Publish an update with the specified action.
	 * 
	 * @param supply MkvSupply on which fields values for the 
     *            specified type are specified.
	 * @param recordid A string that is used to distinguish different updates.
	 * @param action The MkvMQAction
     *            
	 * @throws MkvMQClosedException if the Queue is closed.
	 * @throws MkvMQFullException if the queue is full.
	 * @throws MkvInvalidSupplyException if the supply is invalid.
	 * @throws MkvException if publish fails because of other problems.
	 * @throws NullPointerException if any argument is null.
	 */
	public void put(MkvSupply supply, String recordid, MkvMQAction action) throws MkvMQClosedException, MkvMQFullException, MkvInvalidSupplyException, MkvException {

		// Null checks come first, before the thread-local mask is touched.
		if (recordid == null || action == null || supply == null)
			throw new NullPointerException();

        Object[] newsupply = new Object[type.size() + systemFieldCount(type)];


        byte[] changedMask = (byte[]) changedMaskBuffer.get();
		// The buffer is reused per thread, so bits from the previous put must be cleared.
		BitMaskUtil.clearBytesFrom(changedMask, 0);
		for (int i = 0; i < type.size(); i++) {
			if (supply.isSet(i)) {
				if( supply.getType(i) == MkvFieldType.STR )
					newsupply[i] = supply.getString(i);
				else
					newsupply[i] = supply.getObject(i);
				
				BitMaskUtil.set(changedMask, i);
				
                // A type mismatch throws before anything is queued, so a rejected supply leaves
                // the queue unchanged.
                if( !type.getFieldType(i).isCompatible(supply.getType(i)) ) 
                    throw new MkvInvalidSupplyException("Wrong supply: field {" + i + "} should be of type {" + type.getFieldType(i) + "}");
			}
		}

		if( conf.getEnforcePartialSupplySupportOnSubscriber() ) {
			// Extended id format: recordid, separator, 1, separator, encoded mask of the set
			// fields.
			newsupply[type.size()] = new StringBuilder().append(recordid).append(EXT_ID_FIELD_SEPARATOR).append(1).append(EXT_ID_FIELD_SEPARATOR).append(MaskEncoder.encode(changedMask)).toString();
		}
		else {
			newsupply[type.size()] = recordid;
		}
		
		newsupply[type.size() + 1] = new Integer(action.intValue());

		synchronized (record) {
			// Checked under the lock, so no update is added after close or destroy marks the queue
			// closed.
			if (closed)
				throw new MkvMQClosedException();
			
			// maxSize counts only updates, not queued ack reply listeners. 0 or less means
			// unlimited.
			if (conf.getMaxSize() > 0 && getPendingCount() >= conf.getMaxSize())
				throw new MkvMQFullException();

			// An idle subscribed queue with nothing pending publishes straight into the window.
			// When this entry fills the window (with flowSize 256, at windowCount 255) it carries
			// a new ack flag and sending resumes; earlier entries get ack flag 0. In every other
			// case the update waits in pending.
			if (subscribed && !sending && pending.isEmpty()) {
				if (windowCount + 1 >= conf.getFlowSize()) {
					sending = true;
					newsupply[newsupply.length - 1] = new Integer(++seqNo);
					newsupply[newsupply.length - 3] = new Integer(5);
				} else {
					newsupply[newsupply.length - 1] = new Integer(0);
                    newsupply[newsupply.length - 3] = new Integer(2);
				}
				// _SeqNo is the entry's window index.
				newsupply[newsupply.length - 2] = new Integer(windowCount);
				flowWindow[windowCount++] = newsupply;
				publishUpdate(newsupply, sending);
			} else
				pending.add(newsupply);
	            
		}
        
        // Runs outside the lock.
        manager.startDispatcher();
	}

	/**
	 * @return current size of the queue.
	 */
	public int getSize() {
        int c;
		synchronized(record) {
			c = getPendingCount();
		}
        return c;
	}

    
	/**
	 * Flush the queue.
	 * 
	 * @throws MkvMQClosedException
	 *             if the publish queue is closed.
	 */
	public void flush() throws MkvMQClosedException {
        synchronized (record) {
            if( closed)
                throw new MkvMQClosedException();
            // Only an idle queue with window content requests an ack again; otherwise only global
            // listeners are notified.
            if (!sending && flowWindow[0] != null) {
                sending = true;
                try {
                    record.supply(
                            new String[] { 	"_Status",	"_AckFlag" },
                            new Object[] { 	new Integer(5),	new Integer(++seqNo) }
                    );
                }
                catch (MkvException e) {}
            }
        }
        notifyFlush();
	}
	
	
	/**
	 * A listener that throws is logged and does not stop the others.
	 */
	private void notifyFlush() {
		Iterator it = manager.mkv.getGlobalEventListners().iterator();
		while (it.hasNext()) {
			GlobalEventListener g = (GlobalEventListener) it.next();
			try {
				g.onQueueFlush(this);
			}
			catch (Throwable t) {
				if (PrivateMkvProxy.checkLog(manager.mkv, 100)) PrivateMkvProxy.addLog(manager.mkv, 100, "PSH:ERROR Exception in user-defined listener", t);
			}
		}
	}

	
	/**
	 * Wait for subscriber's ack reply after the last published message.
	 * Listener is notified through onAckReply when the subscriber acknowledges.
	 * 
	 * @throws MkvMQClosedException if queue is closed.
	 * @throws NullPointerException if the listener is null.
	 */
	public void flush(MkvMQAckReplyListener ackReplyLner) throws MkvMQClosedException {
		if( ackReplyLner==null )
		    throw new NullPointerException();
        synchronized (record) {
            if( closed)
                throw new MkvMQClosedException();
            // With nothing pending, the listener waits for the next full-window ack. Otherwise it
            // queues behind the pending updates and is notified only after they are acknowledged.
            if (pending.isEmpty()) {
            	ackReplyListeners.add(ackReplyLner);
				if (!sending) {
                    sending = true;
	                try {
	                    record.supply(
	                            new String[] { 	"_Status", "_AckFlag" },
                                new Object[] {  new Integer(5), new Integer(++seqNo) }                            
	                    );
	                }
	                catch (MkvException e) {}
	            }
            }
            else {
            	pending.add(ackReplyLner);
            	ackReplyCount++;
            }
        }
        notifyFlush();
	}

	/**
	 * Sets the new error.
	 * @param error the new error.
	 * @throws MkvException if queue is closed.
	 * @throws NullPointerException if error is null.
	 */
	public void setError(String error) throws MkvException {
		if (error == null) throw new NullPointerException();
		synchronized (record) {
			if (closed) throw new MkvException("Queue is closed");
			this.error = error;
            try {
                // Failure to publish the error is ignored; the stored error is kept.
                record.supplyError((byte)3, error);
            } catch (MkvException ex) {}

        }
	}

    /**
     * Close the queue publisher.
     * @param timeout If >0 allocated timeout will be canceled and replaced by the new one.
     *                If set to 0 timeout is left unchanged.
     */
	public void close(int timeout) {
		synchronized (record) {
            // Repeated calls do nothing, including the timeout change and listener notification.
            if( closed )
            	return;
            
            closed = true;
			
			if (subscribed && !sending && pending.isEmpty()) {
				try {
                    // With window content the subscriber is asked for an ack. With an empty
                    // window, status 1 and ack flag 0 are sent instead.
                    if( flowWindow[0] != null )
                        record.supply(
                                new String[] { 	"_Status",				"_AckFlag" },
                                new Object[] { 	new Integer(5),	new Integer(++seqNo) }
                        );
                    else
                        record.supply(
                                new String[] { 	"_Status",				"_AckFlag" },
                                new Object[] { 	new Integer(1),	new Integer(0) });
				} catch (MkvException e) {}
			}

		}

		// Only a positive timeout replaces the scheduled destruction; 0 keeps the existing one.
		if (timeout > 0) {
			if (timeoutTask != null) {
				manager.getTimer().cancel(timeoutTask);
			}
			closeTask = manager.getTimer().schedule(record, timeout * 1000000000l);
		}
		
		Iterator it = manager.mkv.getGlobalEventListners().iterator();
		while (it.hasNext()) {
			GlobalEventListener g = (GlobalEventListener) it.next();
			try {
				g.onQueueClose(this, timeout);
			}
			catch (Throwable t) {
				if (PrivateMkvProxy.checkLog(manager.mkv, 100)) PrivateMkvProxy.addLog(manager.mkv, 100, "PSH:ERROR Exception in user-defined listener", t);
			}
		}

	}
    
    public MkvMQConf getConf() {
        // Returns a copy, so callers cannot change this queue's configuration.
        return new MkvMQConf(conf);
    }
    
    public String getType() {
        return type.getName();
    }
    
	public String getName() {
        return record.getName();
    }
    
	/**
	 * Fill queue window with pending updates and publish the whole window.
	 */
	private void refillWindow() {
  	  synchronized (record) {
		// Called only when the previous window is fully acknowledged, so its entries can be
		// dropped.
		java.util.Arrays.fill(flowWindow, null);
		int supplyIndex;
			
		windowCount = 0;
		lastAckSeqNo = -1;

		// If pending is empty then buffered data has been sent: set sending to false
		if (pending.isEmpty()) {
			// Nothing left: the queue goes idle, and its status tells the subscriber whether the
			// queue is closed.
			sending = false;
			try {
				record.supply(
                    new String[] { 	"_Status",		"_AckFlag" },
                    new Object[] { 	new Integer(closed ? 1 : 4),	new Integer(0) }
                );
			}
			catch (MkvException e) {}
			
			return;
		}

		sending = true;
		// Fill window array [...] with buffered data
		for (supplyIndex = 0; (supplyIndex < this.conf.getFlowSize())
				&& !pending.isEmpty(); supplyIndex++) {

			// Pending holds both update arrays and ack reply listeners; listeners move to
			// ackReplyListeners and no longer count in ackReplyCount.
			Object elem = pending.remove(0);
			
			if (elem instanceof MkvMQAckReplyListener) {
				ackReplyListeners.add(elem);
				ackReplyCount--;
				// Consecutive listeners are taken together.
				while (!pending.isEmpty()) {
					elem = pending.get(0);
					if (elem instanceof MkvMQAckReplyListener) {
						ackReplyListeners.add(elem);
						ackReplyCount--;
						pending.remove(0);
					}
					else {
						break;
					}
				}
				// A listener ends the batch early: the update before it gets the ack flag, so the
				// listener fires when that update is acknowledged.
				Object[] values = flowWindow[supplyIndex - 1];
				values[values.length - 1] = new Integer(++seqNo);
				values[values.length - 3] = new Integer(5);
				break;
			}
			
			Object[] values = (Object[]) elem;
			flowWindow[supplyIndex] = values;

			// The last entry of a batch, when pending runs out or the window is full, carries the
			// ack flag. Listeners directly after it are moved so they fire with this ack.
			if (pending.isEmpty()
					|| supplyIndex == this.conf.getFlowSize() - 1) {
				values[values.length - 1] = new Integer(++seqNo);
                values[values.length - 3] = new Integer(5);
				while (!pending.isEmpty()) {
					elem = pending.get(0);
					if (elem instanceof MkvMQAckReplyListener) {
						ackReplyListeners.add(elem);
						pending.remove(0);
						ackReplyCount--;
					}
					else {
						break;
					}
				}
			} 
			else {
				// Entries before the last one carry ack flag 0.
				values[values.length - 1] = new Integer(0);
                values[values.length - 3] = new Integer(2);
			}
			values[values.length - 2] = new Integer(windowCount++);
		}
  	  }
		
		// Publishes the new window from index 0 without restamping status or ack flags.
		resendFrom(0, false);
	}

	/**
	 * Returns the number of elements maintained in the pending queue.
	 */
	private int getPendingCount() {
		// Ack reply listeners sit in pending too and are excluded from the size.
		return pending.size() - ackReplyCount;
	}

	/**
	 * Resend queue window from the specified sequence number.
	 */
	private void resendFrom(int seqno, boolean replay) {
		// Publishes consecutive entries from seqno, stopping at the first empty slot.
		for (int i = seqno; i < flowWindow.length; i++) {
			Object[] values = flowWindow[i];
			if (values == null)
				break;
			if (replay) {
				// When replaying, the last entry gets a new ack flag and the others are restamped
				// with status 3.
				if (i == flowWindow.length - 1 || flowWindow[i + 1] == null) {
					values[values.length - 1] = new Integer(++seqNo);
                    values[values.length - 3] = new Integer(5);
					sending = true;
				} else
					values[values.length - 3] = new Integer(3);
			}
			
			// Only the last entry of the run is published inside a flush block.
			publishUpdate(values, i == flowWindow.length - 1
					|| flowWindow[i + 1] == null);
		}
	}

	/**
	 * Publish a message update, inside a flush block if requested.
	 */
	private void publishUpdate(Object[] values, boolean flush) {
		try {
			if (flush) {
				manager.getMkv().getPlatform().startFlushBlock();
			}
			record.supply(MkvSupplyFactory.create(values));
			
		} catch (MkvException e) {
		} finally {
			// The flush block is always closed, even when the supply fails; supply errors are
			// ignored.
			if (flush) {
				manager.getMkv().getPlatform().endFlushBlock();
			}
		}
	}

	/**
	 * Always 5, whatever the type.
	 */
	static int systemFieldCount(MkvType type) {
		return SYSTEM_FIELD_COUNT;
	}

}
