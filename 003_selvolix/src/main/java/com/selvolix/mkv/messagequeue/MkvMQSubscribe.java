/*
 * Follows one named message-queue record on behalf of a caller. The constructor registers an inner
 * handler for the record's publication events and an optional expiry timer. subscribe and
 * unsubscribe keep a field set that decides what the handler subscribes to once the record
 * appears. The handler turns each incoming supply into queue control values, passes on only
 * updates whose sequence number follows the last one, and sends acknowledgement transactions back
 * to the record, either automatically (held back while paused) or through a separate ack-request
 * listener that must answer with replyToAckRequest. close tears this down once and may write a
 * status transaction to the record.
 */
package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.GlobalEventListener;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.PrivateMkvProxy;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.enums.MkvMQStatus;
import com.selvolix.mkv.enums.MkvMQSubscribeAction;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvAvailabilityListener;
import com.selvolix.mkv.events.MkvMQAckRequestListener;
import com.selvolix.mkv.events.MkvMQSubscribeListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.events.MkvTimeoutListener;
import com.selvolix.mkv.events.MkvTransactionCallEvent;
import com.selvolix.mkv.events.MkvTransactionCallListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.proxybeans.MkvMQControl;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepName;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.MaskDecoder;
import com.selvolix.utils.TimeoutHandle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Message queue subscription.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQSubscribe {

    private final MkvMQManager manager;
    private final String recordName;
    private final UpdateHandler updateHandler;
    private final TransactionResultListener transactionListener;
    /**
     * Three states: null means not subscribed at all, an empty set means the whole record is
     * wanted, and a non-empty set lists the field names wanted. onPublish reads it to subscribe
     * when the record appears.
     */
    private Set subscribedFields = null;
    private MkvRecord record;
    private String type;
    private MkvType mkvType;
    /**
     * Starts as DOWNLOAD and is overwritten by processSupply with the queue status carried by each
     * update. close skips the final status transaction once it reads CLOSE.
     */
    private MkvMQStatus status = MkvMQStatus.DOWNLOAD;
    private boolean closed = false;
    private final MkvMQSubscribeConf conf;
    private TimeoutHandle timeoutHandle;
    /**
     * One event object is refilled and passed for every notification, so its fields are
     * overwritten by the next notification.
     */
    private SubscribeEvent event = new SubscribeEvent(this);
    private boolean paused;
    private String errorMessage = "";
    private final MkvMQAckRequestListener ackRequestListener;
    /**
     * Set when a request is handed to ackRequestListener and cleared by replyToAckRequest. While
     * it is set, no further request is raised.
     */
    private volatile boolean ackPending = false;
    /**
     * Passed to the subscribe and acknowledgement calls made on the record. It is null when the
     * public subscribe methods were used.
     */
    private String componentName = null;

    MkvMQSubscribe(MkvMQManager manager, String recordname, MkvMQSubscribeListener listener, MkvMQSubscribeConf conf,
        MkvMQAckRequestListener ackListener) {
        this.manager = manager;
        recordName = recordname;
        this.updateHandler = new UpdateHandler(listener);
        this.transactionListener = new TransactionResultListener(listener);
        // Copied so that later changes to the caller's configuration object do not alter this
        // subscription.
        this.conf = new MkvMQSubscribeConf(conf);
        this.ackRequestListener = ackListener;
        // Publication events for this record name go to onPublish, which performs the record
        // subscription itself.
        manager.getMkv().getPublishManager().addAvailabilityListener(recordname, this.updateHandler);
        if (conf.getTimeout() > 0) {
            // The timeout is multiplied using long arithmetic, so 30 becomes 30,000,000,000
            // without int overflow. When it fires, onTimeout closes the subscription through the
            // manager.
            timeoutHandle = manager.getTimer().schedule(updateHandler, ((long) conf.getTimeout()) * 1000000000L);
        } else {
            timeoutHandle = null;
        }
    }

    public String getName() {
        return recordName;
    }

    /**
     * @return the current status of the message queue
     */
    public synchronized MkvMQStatus getStatus() {
        return status;
    }

    /**
     * @return null if unpublished, the name of the actual MKV record type
     *         otherwise
     */
    public synchronized String getType() {
        return type;
    }
    
    /**
     * @return the MkvType of the actual MKV record, null until first published
     */
    public synchronized MkvType getMkvType() {
    	return mkvType;
    }

    /**
     * @return null if unpublished, the actual MkvRecord otherwise
     */
    public synchronized MkvRecord getMkvRecord() {
        return record;
    }

    /**
     * @return the listener of this queue subscription.
     */
    public MkvMQSubscribeListener getListener() {
        return updateHandler.listener;
    }
    
    /**
     * @return the listener notified of acknowledgement requests, or null.
     */
    public final MkvMQAckRequestListener getAckRequestListener() {
    	return ackRequestListener;
    }

    /**
     * Reports a subscribe or unsubscribe to every global listener, passing the record's origin and
     * locality, or an empty origin and false while no record is known. Each listener runs in its
     * own try block, so an exception is logged at level 100 and the remaining listeners are still
     * called.
     */
    void notifyQueueSubscribe(boolean start) {
        for (GlobalEventListener listener : manager.mkv.getGlobalEventListners()) {
            try {
                String from;
                boolean local;
                if (record != null) {
                    from = record.getFrom();
                    local = record.isLocal();
                } else {
                    from = "";
                    local = false;
                }
                listener.onQueueSubscribe(local, from, this, start);
            } catch (Throwable t) {
                if (PrivateMkvProxy.checkLog(manager.mkv, 100)) {
                    PrivateMkvProxy.addLog(manager.mkv, 100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }
    }

    /**
     * Subscribes to the whole record.
     */
    public void subscribe() {
        subscribeOnBehalfOf(null);
    }
    
    public void subscribe(String[] fields) {
        subscribeOnBehalfOf(null, fields);
    }
    
    /**
     * Resets the field set to empty, which means the whole record, and subscribes at once if the
     * record is already published. Otherwise onPublish subscribes when the record appears.
     * Subscription failures are ignored, and global listeners are notified either way.
     */
    @KeepName
    void subscribeOnBehalfOf(String componentName) {
        this.componentName = componentName;
    	MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(recordName);
        synchronized(this) {
            if (subscribedFields == null) {
                subscribedFields = new HashSet();
            } else {
                subscribedFields.clear();
            }
        }
        if (rec != null) {
            try {
                PrivateMkvProxy.subscribeOnBehalfOf(rec, this.componentName, updateHandler);
            } catch (MkvException e) {
                // ignored
            }
        }
        notifyQueueSubscribe(true);
    }
    
    /**
     * Adds the names to the field set and subscribes to their indexes plus the queue system
     * fields. If a whole-record subscription is active (empty set), it returns at once because all
     * fields are covered. If the record is not yet published, the names are only stored for
     * onPublish to use. Neither early return notifies the global listeners.
     */
    @KeepName
    void subscribeOnBehalfOf(String componentName, String[] fields) {
        this.componentName = componentName;
    	MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(recordName);
        int[] toSubscribe;
        synchronized(this) {
            if (subscribedFields == null) {
                subscribedFields = new HashSet();
            } else {
                if (subscribedFields.isEmpty()) {
                    return;
                }
            }
            for (int i = 0; i < fields.length; i++) {
                subscribedFields.add(fields[i]);
            }
            if (rec == null) {
                return;
            }
            // Names unknown to the record type are dropped here. A null result comes only from a
            // null type; nothing is then subscribed, but listeners are still notified.
            toSubscribe = getFieldIndexes(rec.getMkvType(), fields);
        }
        if (rec != null && toSubscribe != null) { 
            try {
                PrivateMkvProxy.subscribeOnBehalfOf(rec, this.componentName, toSubscribe, updateHandler);
            } catch (MkvException e) {
                // ignored
            }
        }
        notifyQueueSubscribe(true);
    }
    
    /**
     * Drops the whole subscription. The field set becomes null, so a later publication no longer
     * subscribes. Returns silently if nothing was subscribed.
     */
    public void unsubscribe() {
    	MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(recordName);
        synchronized(this) {
            if (subscribedFields == null) {
                return;
            } else {
                subscribedFields = null;
            }
        }
        if (rec != null) {
            try {
                rec.unsubscribe(updateHandler);
            } catch (MkvException e) {
                // ignored
            }
        }
        notifyQueueSubscribe(false);
    }
   
    /**
     * Removes names from the field set, and the set becomes null when none remain. For example,
     * with {A, B} subscribed, removing {A} leaves {B} and unsubscribes only A's index, while
     * removing {A, B} also releases the system fields.
     */
    public void unsubscribe(String[] fields) {
    	MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(recordName);
        int[] toUnsubscribe;
        synchronized(this) {
            if (subscribedFields == null) {
                return;
            } else {
                for (int i = 0; i < fields.length; i++) {
                    subscribedFields.remove(fields[i]);
                }
                if (subscribedFields.isEmpty()) {
                    subscribedFields = null;
                }
            }
            if (rec == null) {
                return;
            }
            toUnsubscribe = getFieldIndexes(rec.getMkvType(), fields);
            // While data fields remain subscribed, the queue system fields stay subscribed too.
            if (subscribedFields != null && toUnsubscribe != null) {
                // getFieldIndexes puts the system field indexes last, so keeping the first (length
                // minus system count) entries keeps only the data fields. For example, two matched
                // names and n system fields give 2+n entries, trimmed to 2. If no name matched,
                // the result is null and the record is not called.
                int[] data = new int[toUnsubscribe.length - MkvMQ.systemFieldCount(rec.getMkvType())];
                System.arraycopy(toUnsubscribe, 0, data, 0, data.length);
                toUnsubscribe = (data.length > 0) ? data : null;
            }
        }
        if (rec != null && toUnsubscribe != null) { 
            try {
                rec.unsubscribe(toUnsubscribe, updateHandler);
            } catch (MkvException e) {
                // ignored
            }
        }
        notifyQueueSubscribe(false);
    }
    
    /**
     * @return the configuration of this subscription
     */
    public MkvMQSubscribeConf getConf() {
        // Returns a copy, so changing it has no effect on the subscription.
        return new MkvMQSubscribeConf(conf);
    }

    /**
     * Stops delivery and automatic acknowledgement: onFullUpdate notes that an update arrived and
     * returns without notifying. Throws IllegalStateException when an ack-request listener is
     * configured. Uses the handler's monitor, as onFullUpdate does when it checks paused.
     */
    public void pause() {
    	synchronized (updateHandler) {
            if (ackRequestListener != null) {
                // pause not supported when using an ack request listener
                throw new IllegalStateException();
            }
            paused = true;
            if (PrivateMkvProxy.checkLog(manager.getMkv(), 10)) {
                PrivateMkvProxy.addLog(manager.getMkv(), 10, "PSH::MQ    PAUSE " + " [MQ:" + recordName + "]", null);
            }
    	}
    }
    
    /**
     * Throws when an ack-request listener is configured. Otherwise resumeUpdates unpauses and
     * sends any acknowledgement held back during the pause.
     */
    public void resume() {
        if (ackRequestListener != null) {
            // resume not supported when using an ack request listener
            throw new IllegalStateException();
        }
    	updateHandler.resumeUpdates();
    }

    /**
     * Answers the request raised through onAckRequest. It is valid only with an ack-request
     * listener and while a request is pending; otherwise it throws IllegalStateException. Sends
     * the acknowledgement and allows the next request.
     */
    public void replyToAckRequest() {
        synchronized(updateHandler) {
            if (ackRequestListener == null || !ackPending) {
                throw new IllegalStateException();
            }
            updateHandler.acknowledge();
            ackPending = false;
        }
    }
    
    /**
     * Runs at most once because the closed flag is set under the lock first; repeated calls return
     * immediately, and processSupply drops later supplies. Cancels the timer, sends a CLOSE event
     * only if still subscribed, detaches from publication events and unsubscribes.
     */
    void close() {
        boolean stillSubscribed = true;
        synchronized(this) {
            if (closed) {
                return;
            }
            closed = true;
            stillSubscribed = subscribedFields != null;
        }
        if (timeoutHandle != null) {
            manager.getTimer().cancel(timeoutHandle);
        }
        try {
            if (stillSubscribed) {
                event.setSubscribeAction(MkvMQSubscribeAction.CLOSE);
                updateHandler.listener.onUpdate(event);
            }
        } catch (Throwable t) {
            if (PrivateMkvProxy.checkLog(manager.getMkv(), 100)) {
                PrivateMkvProxy.addLog(manager.getMkv(), 100, "PSH:ERROR Exception in user-defined listener", t);
            }
        }
        manager.getMkv().getPublishManager().removeAvailabilityListener(recordName, updateHandler);
        unsubscribe();
        // Unless the queue already reported CLOSE, the record is told through
        // sendStatusTransaction. This happens only when the record comes from the configured
        // publisher or no publisher is configured.
        if (getStatus() != MkvMQStatus.CLOSE) {
            MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(recordName);
            if (rec != null) {
                if (conf.getPublisher().length() > 0 && !conf.getPublisher().equals(rec.getOrig())) {
                    // record not published by the expected app
                    return;
                }
                sendStatusTransaction(rec);
            }
        }
    }
    
    /**
     * Builds a supply whose array just reaches the _Status index and sets only that slot to 1; for
     * example, _Status at index 3 gives {null, null, null, 1}. Skipped when the type is unknown or
     * lacks the field. Send failures are ignored, and results go to transactionListener.
     */
    private void sendStatusTransaction(MkvRecord rec) {
        MkvType type = rec.getMkvType();
        int seqNoIndex;
        if (type == null || 0 > (seqNoIndex = type.getFieldIndex("_Status"))) {
            return;
        }
        Object values[] = new Object[seqNoIndex+1];
        values[seqNoIndex] = new Integer(1);
        MkvSupply sup = MkvSupplyFactory.create(values);
        try {
            rec.transaction(sup, transactionListener);
        } catch (MkvException e) {
            // ignored
        }
    }
    
    /**
     * Maps field names to indexes in the type and appends the indexes of the queue system fields,
     * so every field subscription also carries them. Names not in the type are skipped. For
     * example, Price at 7, an unknown name and two system fields at 0 and 1 give {7, 0, 1}.
     * Returns null for a null type or name array.
     */
    private int [] getFieldIndexes(MkvType type, String [] fields)
    {
        if (type == null || fields == null) {
            return null;
        }
        int counter = 0;
        for (int i = 0; i < fields.length; i++) {
            if (type.getFieldIndex(fields[i]) >= 0) {
                counter++;
            }
        }
        int extFieldNum = MkvMQ.systemFieldCount(type);
        int [] res = new int[counter + extFieldNum];
        int pos = 0;
        // The pos < counter bound stops the first pass once every matched name is placed, leaving
        // the tail of the array for the system fields.
        for (int i = 0; i < fields.length && pos < counter; i++) {
            int idx = type.getFieldIndex(fields[i]);
            if (idx >= 0) {
                res[pos++] = idx;
            }
        }
        for (int i = 0; i < extFieldNum; i++) {
            res[pos++] = type.getFieldIndex(MkvMQ.fieldNames[i]);
        }
        return res;
    }
    
    /**
     * Receives publication, update and timeout callbacks for the subscription. It keeps the latest
     * control values, the last delivered sequence number, and the pause and resume flags that
     * decide when an acknowledgement is sent.
     */
    class UpdateHandler implements MkvAvailabilityListener, MkvRecordListener, MkvTimeoutListener
    {
    	private final MkvMQSubscribeListener listener;
        private final MkvMQControl control = new MkvMQControl();
        /**
         * -1 means the next delivered update must carry sequence number 0.
         */
        private int lastSeqNo = -1;
        private int lastAckFlag = 0;
        /**
         * Set on resume after acknowledging updates skipped while paused. The next automatic
         * acknowledgement then waits for an update delivered in sequence.
         */
        private boolean resumeInFlow = false;
        /**
         * Set when an update or an ack flag arrived while paused, so that resumeUpdates sends the
         * held-back acknowledgement.
         */
        private boolean updateOnPause = false;
    	
    	UpdateHandler(MkvMQSubscribeListener listener) {
    		this.listener = listener;
    	}

    	/**
    	 * Acts only while paused and not closed. If updates were skipped during the pause, it
    	 * acknowledges with lastSeqNo + 1 (0 when none was delivered) and sets resumeInFlow.
    	 * lastSeqNo is reset to -1 when it equals the last control sequence number.
    	 */
    	synchronized void resumeUpdates() {
    		if (paused && !closed) {
	    		paused = false;
	            if (PrivateMkvProxy.checkLog(manager.getMkv(), 10)) {
	                PrivateMkvProxy.addLog(manager.getMkv(), 10, "PSH::MQ    RESUME " + " [MQ:" + recordName + "] [resumeInFlow=" + resumeInFlow + "][updateOnPause=" + updateOnPause + "]", null);
	            }
	    		if (updateOnPause && getMkvRecord() != null) {
	    			sendAckTransaction(getMkvRecord());
        			resumeInFlow = true;
        			updateOnPause = false;
                    // avoid acknowledging the latest publication again
                    if (lastSeqNo == control.get_SeqNo()) {
                        lastSeqNo = -1;
                    }
	    		}
    		}
    	}
    	
    	/**
    	 * Copies each control field set in the supply into control, so values persist across
    	 * partial updates. It then stores the queue status in the subscription and reports error,
    	 * close and idle states. Returns true only when the update should go on to sequence
    	 * checking and delivery; a read failure or a closed subscription also returns false.
    	 */
    	private boolean processSupply(MkvRecord record, MkvSupply supply) {
    		try {
	            MkvType t = record.getMkvType();
	            String recName, changedMask;
	            recName = "<null>";
	            int action = 0;
	            int status = 0;
	            int seqNo = 0;
	            int ackFlag = 0;
	            changedMask = control.get_ChangedMask();
	            int idx = t.getFieldIndex("_Id");
	            // The _Id value is split on character code 29. Text before the first separator is
	            // the record name; if a second separator exists, the text from it onward becomes
	            // the changed mask. Without a second separator the previous mask is kept, and
	            // without any separator the whole value is the name.
	            if(supply.isSet(idx)) {
	            	String id = supply.getString(idx);
	                int ch = id.indexOf(29);
	                if(ch != -1) {
	                    recName = id.substring(0, ch);
	                    ch = id.indexOf(29, ch+1);
	                    if(ch != -1) {
	                        changedMask = id.substring(ch);
	                    }
	                } 
	                else {
	                    recName = id;
	                }
	                control.set_Id(recName);
	                control.set_ChangedMask(changedMask);
	            }
	            idx = t.getFieldIndex("_Action");
	            if(supply.isSet(idx)) {
	            	action = supply.getInt(idx);
	                control.set_Action(action);
	            }
	            idx = t.getFieldIndex("_Status");
	            if(supply.isSet(idx)) {
	            	status = supply.getInt(idx);
	                control.set_Status(status);
	            }
	            idx = t.getFieldIndex("_SeqNo");
	            if(supply.isSet(idx)) {
	            	seqNo = supply.getInt(idx);
	                control.set_SeqNo(seqNo);
	            }
	            idx = t.getFieldIndex("_AckFlag");
	            if(supply.isSet(idx)) {
	            	ackFlag = supply.getInt(idx);
	                control.set_AckFlag(ackFlag);
	            }
                // The changed mask is decoded into a binary string only when level 10 logging is
                // on, so the decoding is skipped otherwise.
                if (PrivateMkvProxy.checkLog(manager.getMkv(), 10)) {
                    String changedMaskString = null;
                    if (changedMask != null) {
                        byte[] decoded = MaskDecoder.decode(changedMask);
                        changedMaskString = BitMaskUtil.toBinaryString(decoded);
                    }
                    PrivateMkvProxy.addLog(manager.getMkv(), 10, "PSH::Supply    IN " + " [MQ:" + MkvMQSubscribe.this.record.getName() + "] [" + recName + "][" + MkvMQAction.get(action)+ "][" + MkvMQStatus.get(status) + "][" + seqNo + "][" + ackFlag + "][" + changedMaskString + "]", null);
                }
    		}
    		catch(MkvException ex) {
    			return false;
			}
    		synchronized(this) {
    			lastAckFlag = 0;
    			if(closed) {
    				return false;
    			}
    			// This assigns the subscription's status field, because the local status declared
    			// inside the try block is out of scope here.
    			status = control.get_MkvMessageQueueStatus();
    		}
    		if(record.getErrorMessage()!=null) {
    		    // An error is reported once per distinct message. The last text is kept in
    		    // errorMessage, so identical repeats are not sent again.
    		    if (!record.getErrorMessage().equals(errorMessage)) {
                    errorMessage = record.getErrorMessage().toString();
                    event.setError(errorMessage);
                    event.setRecord(record);
                    event.setRecordName((String) null);
                    event.setAction(MkvMQAction.UNDEFINED);
                    event.setChangedMask(null);
                    event.setSubscribeAction(MkvMQSubscribeAction.ERROR);
                    listener.onUpdate(event);
    		    }
            }
    		// With expireOnClose the manager closes the subscription; otherwise the listener only
    		// gets a CLOSE event.
    		if(status == MkvMQStatus.CLOSE) {
                if(conf.isExpireOnClose()) {
                	manager.closeSubscription(MkvMQSubscribe.this);
                }
                else {
                    try {
                        event.setRecord(record);
                        event.setRecordName((String) null);
                        event.setAction(MkvMQAction.UNDEFINED);
                        event.setChangedMask(null);
                        event.setSubscribeAction(MkvMQSubscribeAction.CLOSE);
                        listener.onUpdate(event);
                    }
                    catch(Throwable t) {
                        if (PrivateMkvProxy.checkLog(manager.getMkv(), 100)) {
                            PrivateMkvProxy.addLog(manager.getMkv(), 100, "PSH:ERROR Exception in user-defined listener", t);
                        }                   
                    }
                }
    			return false;
    		}
    		// IDLE is passed on as an event but, like CLOSE, never reaches sequence checking or
    		// acknowledgement.
    		if(status == MkvMQStatus.IDLE) {
    			try {
                    event.setRecord(record);
                    event.setRecordName((String) null);
                    event.setAction(MkvMQAction.UNDEFINED);
                    event.setChangedMask(null);
                    event.setSubscribeAction(MkvMQSubscribeAction.IDLE);
                    listener.onUpdate(event);
    			}
                catch(Throwable t) {
                    if (PrivateMkvProxy.checkLog(manager.getMkv(), 100)) {
                        PrivateMkvProxy.addLog(manager.getMkv(), 100, "PSH:ERROR Exception in user-defined listener", t);
                    }                   
                }
                return false;
    		}
    		else {
    			return true;
    		}
    	}
    	
        @Override
        public void onFullUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
        	// processSupply and the pause check share the handler's monitor with pause and
        	// resumeUpdates, so those methods see paused and updateOnPause change together.
        	synchronized(this) {
        		if(!processSupply(record, supply)) {
        			return;
        		}
        		if(paused) {
        		    updateOnPause = true;
                    if (PrivateMkvProxy.checkLog(manager.getMkv(), 10)) {
                        PrivateMkvProxy.addLog(manager.getMkv(), 10, "PSH::MQ    PAUSE " + " [MQ:" + MkvMQSubscribe.this.record.getName() + "] [notification skipped]", null);
                    }
        			return;
        		}
        	}

    		// Only the update whose sequence number directly follows the last delivered one is
    		// passed on. For example, with lastSeqNo 2, sequence 3 is delivered and lastSeqNo
    		// becomes 3, while 5 is skipped but still reaches the acknowledgement check below.
    		// Global listeners are called before the subscription's own listener; an exception in
    		// any of them is logged and stops the remaining calls for this update.
    		if(lastSeqNo + 1 == control.get_SeqNo()) {
            	lastSeqNo++;
	        	try {
	        		event.setRecord(record);
	                event.setRecordName(control.get_Id());
	                event.setChangedMask(control.get_ChangedMask());
	                event.setAction(control.get_MkvMessageQueueAction());
                    event.setSubscribeAction(MkvMQSubscribeAction.SUPPLY);
                    manager.stopDispatcher();
                    for (GlobalEventListener listener : manager.getMkv().getGlobalEventListners()) {
                        listener.onUpdate(event);
                    }
        			listener.onUpdate(event);
	        	}
    		    catch(Throwable t) {
                    if (PrivateMkvProxy.checkLog(manager.getMkv(), 100)) {
                        PrivateMkvProxy.addLog(manager.getMkv(), 100, "PSH:ERROR Exception in user-defined listener", t);
                    }                   
    		    }
    		}
    		// Automatic acknowledgement: a nonzero ack flag triggers an acknowledgement, or defers
    		// it to resumeUpdates while paused. After a resume, it waits until an update has been
    		// delivered in sequence, so that the acknowledged number matches.
    		if (ackRequestListener == null) {
    	        synchronized(this) {
    	        	// pause not supported when using an ack request listener
                    if(!paused) {
        	            if(control.get_AckFlag() != 0) {
                            if (PrivateMkvProxy.checkLog(manager.getMkv(), 10)) {
                                PrivateMkvProxy.addLog(manager.getMkv(), 10, "PSH::MQ    AckFlag " + " [MQ:" + MkvMQSubscribe.this.record.getName() + "] [resumeInFlow=" + resumeInFlow + "][lastSeqNo=" + lastSeqNo + "][controlSeqNo=" + control.get_SeqNo() + "]", null);
                            }
        	            	if(resumeInFlow) {
        	            		// in this case acknowledge the very last publication
                                if(lastSeqNo == control.get_SeqNo()) {
                                	resumeInFlow = false;
                                    acknowledge();
                                }
        	            	}
        	            	else {
                                acknowledge();
        	            	}
        	        	}
                    }
                    else {
                        if(control.get_AckFlag() != 0) {
                            updateOnPause = true;
                        }        	
                    }
                } 
    		}
    		else {
	            // With an ack-request listener, a request is raised only for a nonzero flag and
	            // when none is outstanding. The reply comes through replyToAckRequest.
	            if(control.get_AckFlag() != 0 && control.get_AckFlag() != lastAckFlag && !ackPending) {
	                ackPending = true;
	                ackRequestListener.onAckRequest(MkvMQSubscribe.this);
	            }
    		}
        }
        
        @Override
        public void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
            // Partial updates take the same path, since processSupply copies only the fields set
            // in the supply.
            onFullUpdate(record, supply, isSnapshot);
        }

        /**
         * Acknowledges by writing the next expected sequence number into _SeqNo: lastSeqNo 4 sends
         * 5, and -1 sends 0. The flag is remembered in lastAckFlag, and send failures are ignored.
         */
        private void sendAckTransaction(MkvRecord rec)
        {
            lastAckFlag = control.get_AckFlag();
            int seqNoIndex = rec.getMkvType().getFieldIndex("_SeqNo");
            Object values[] = new Object[seqNoIndex+1];
            values[seqNoIndex] = new Integer(lastSeqNo >= 0 ? lastSeqNo + 1 : 0);
            MkvSupply sup = MkvSupplyFactory.create(values);
            try {
                PrivateMkvProxy.transactionOnBehalfOf(rec, componentName, sup, transactionListener);
            } catch (MkvException e) {
                // ignored
            }
        }
        
        /**
         * lastSeqNo is reset to -1 when the acknowledged update was the last one delivered, so the
         * next update must start again at sequence 0.
         */
        private void acknowledge() {
        	sendAckTransaction(getMkvRecord());
            // avoid acknowledging the latest publication again
            if (lastSeqNo == control.get_SeqNo()) {
                lastSeqNo = -1;
            }
        }
         
        @Override
        public void onPublish(MkvObject object, boolean start) {
            if (object.getMkvObjectType() != MkvObjectType.RECORD) {
                // fail early
                return;
            }
            if (conf.getPublisher().length() > 0 && !conf.getPublisher().equals(object.getOrig())) {
                // record not published by the expected app
                return;
            }
            MkvRecord rec = (MkvRecord) object;
            String origType = rec.getType();
            // Removing the 6 characters of ":QUEUE" or the 10 of ":QUEUE@ENT" gives the base type;
            // for example, "Order:QUEUE" becomes "Order".
            if (origType.endsWith(":QUEUE")) {
                origType = origType.substring(0, origType.length() - 6);
            } else if (origType.endsWith(":QUEUE@ENT")) {
                origType = origType.substring(0, origType.length() - 10); 
            }
            final MkvType origMkvType = manager.getMkv().getPublishManager().getMkvType(origType);
            // On publication the record and type are stored even when nothing is subscribed. The
            // field set then chooses the subscription: an empty set subscribes the whole record,
            // and a non-empty one subscribes its field indexes plus the system fields. A null
            // index array, from an unknown type, subscribes nothing.
            if (start) {
                int [] toSubscribe = null;
                synchronized(MkvMQSubscribe.this) {
                    MkvMQSubscribe.this.record = rec;
                    MkvMQSubscribe.this.type = origType;
                    MkvMQSubscribe.this.mkvType = origMkvType;
                    if (subscribedFields == null) {
                        return;
                    } 
                    if (subscribedFields.isEmpty()) {
                        toSubscribe = new int[0];
                    } else {
                        String [] fields = new String[subscribedFields.size()];
                        int i = 0;
                        for (Iterator it = subscribedFields.iterator(); it.hasNext();) {
                            fields[i++] = (String) it.next();
                        }
                        toSubscribe = getFieldIndexes(rec.getMkvType(), fields);
                    }
                }
                if (toSubscribe != null) {
                    try {

                        if(toSubscribe.length > 0) {
                            // Uses the record field just set, under the componentName from the
                            // last subscribe call.
                            PrivateMkvProxy.subscribeOnBehalfOf(record, componentName, toSubscribe, this);
                        }
                        else {
                            PrivateMkvProxy.subscribeOnBehalfOf(record, componentName, this);
                        }
                    } catch (MkvException e) {
                        // ignored
                    }
                }
            } else {
                // On unpublish the record and type are cleared while mkvType is kept, and the
                // subscription closes when expireOnUnpublish is set.
                synchronized(MkvMQSubscribe.this) {
                    record = null;
                    type = null;
                }
                if (conf.isExpireOnUnpublish()) {
                    manager.closeSubscription(MkvMQSubscribe.this);
                }
            }
        }

        @Override
        public void onTimeout() {
            manager.closeSubscription(MkvMQSubscribe.this);
        }

    }
    
    /**
     * Receives the results of the acknowledgement and status transactions.
     */
    class TransactionResultListener implements MkvTransactionCallListener
    {
        private final MkvMQSubscribeListener listener;
        
        private TransactionResultListener(MkvMQSubscribeListener listener) {
            this.listener = listener;
        }
        
        @Override
        public void onResult(MkvTransactionCallEvent evt, byte code, String message)
        {
            // Result code 3 with a message containing "Unexpected subscriber" is reported to the
            // listener as an ERROR event; all other results are dropped.
            if (code == 3 && message != null && message.contains("Unexpected subscriber")) {
                event.setError(message);
                event.setRecord(record);
                event.setRecordName((String) null);
                event.setAction(MkvMQAction.UNDEFINED);
                event.setChangedMask(null);
                event.setSubscribeAction(MkvMQSubscribeAction.ERROR);
                listener.onUpdate(event);
            }
        }
    } 
    
}
