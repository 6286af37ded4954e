/*
 * Tracks one subscriber's attachment to a message queue record. An inner listener learns through
 * availability callbacks when the record is published, stores it, and subscribes the requested
 * fields plus five queue control fields. Each update refreshes the control values (_Id, _Action,
 * _Status, _SeqNo, _AckFlag) and the queue status. It then delivers messages to the user listener
 * strictly in sequence-number order, and answers ack requests either automatically or through the
 * ack listener and replyToAckRequest. Field selection lives in sub_fields under this object's lock
 * and is replayed when the record is republished, while pause, sequence and ack state sit under
 * the inner listener's lock. A timeout, a CLOSE status with expire-on-close, or an unpublish with
 * expire-on-unpublish each make the manager close the subscription.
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
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.proxybeans.MkvMQControl;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.MkvTimerRequest;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Controlling object that manages the Subscription with the related Queue Stub.
 * 
 * @remarks This object must be returned by
 *          {@link MkvMQManager#subscribeQueue(String, MkvMQSubscribeListener, MkvMQSubscribeConf, MkvMQAckRequestListener)}
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQSubscribe {

    /**
     * Returns the name of the Queue associated with this Subscriber.
     * 
     * @return the name of the Queue associated with this Subscriber
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the status of the Queue Stub.
     * 
     * @return the status of the Queue Stub.
     */
    public synchronized MkvMQStatus getStatus() {
        return status;
    }

    /**
     * Returns the type of the Queue associated with this Subscriber.
     * 
     * @return the type of the Queue associated with this Subscriber, or <code>null</code> if the Queue has not been found
     */
    public synchronized String getType() {
        return type;
    }

    /**
     * Returns the MKV Type of the Queue associated with this Subscriber.
     * 
     * @return the MKV Type of the Queue associated with this Subscriber, or <code>null</code> if the Queue has not been found
     */
    public synchronized MkvType getMkvType() {
        return mkvtype;
    }

    /**
     * Returns the MKV Record object associated with this Subscriber
     * 
     * @return the MKV Record object associated with this Subscriber, or <code>null</code> if the Queue has not been found
     */
    public synchronized MkvRecord getMkvRecord() {
        return rec;
    }

    /**
     * Returns the listener passed to {@link MkvMQManager#subscribeQueue(String, MkvMQSubscribeListener, MkvMQSubscribeConf, MkvMQAckRequestListener)}
     * .
     * 
     * @return the listener passed to {@link MkvMQManager#subscribeQueue(String, MkvMQSubscribeListener, MkvMQSubscribeConf, MkvMQAckRequestListener)}
     */
    public MkvMQSubscribeListener getListener() {
        // The user listener is held by the inner record listener and fixed when this object is
        // built.
        return control_lner.lner;
    }

    /**
     * Returns the listener passed to {@link MkvMQManager#subscribeQueue(String, MkvMQSubscribeListener, MkvMQSubscribeConf, MkvMQAckRequestListener)}
     * .
     * 
     * @return the listener passed to {@link MkvMQManager#subscribeQueue(String, MkvMQSubscribeListener, MkvMQSubscribeConf, MkvMQAckRequestListener)}
     */
    public final MkvMQAckRequestListener getAckRequestListener() {
        return ack_lner;
    }

    /**
     * Subscribes all the Data Fields of the Stub.
     * 
     */
    public void subscribe() {
        // The record may be null while the queue is unpublished; the selection is still recorded,
        // and onPublish applies it once the record appears.
        MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(name);
        synchronized (this) {
            // An empty set stands for the whole record, which onPublish turns into a full record
            // subscribe rather than a field list.
            if (sub_fields == null) {
                sub_fields = new HashSet();
            } else {
                sub_fields.clear();
            }
        }
        if(rec != null)
            try {
				rec.subscribe(control_lner);
			} catch (MkvException ex) {				
			}

        // Global listeners are told a subscription started even when no record could be found.
        notifyQueueSubscribe(true);
        
    }

    /**
     * Subscribes some Data Fields of the Stub.
     * 
     * @param fields the Fields that must be subscribed for this Queue
     */
    public void subscribe(String fields[]) {
        MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(name);
        int[] to_subscribe = null;
        synchronized (this) {
            if (sub_fields == null) {
                sub_fields = new HashSet();
            } else if(sub_fields.isEmpty()){
            	// An existing empty set already means the whole record is subscribed, so asking
            	// for specific fields changes nothing and notifies no one.
            	return;
            }
            // Names are stored even if the type does not know them; getValidIndexes drops unknown
            // ones here and again on republish.
            for (int i = 0; i < fields.length; i++) {
                sub_fields.add(fields[i]);
            }
            // Without a published record the names wait in sub_fields for onPublish, and no global
            // notification is sent.
            if(rec == null){
                return;
            }
            // Turns names into indexes and appends the five control field indexes, so
            // {"Bid","Ask"} gives seven indexes.
            to_subscribe = getValidIndexes(rec.getMkvType(),fields);
        }
        if((rec != null) && (to_subscribe != null)){
            try {
				rec.subscribe(to_subscribe, control_lner);
			} catch (MkvException ex) {
			}
        }
               
        notifyQueueSubscribe(true);
        
    }

    /**
     * Unsubscribes all the Data Fields of this Queue.
     * 
     */
    public void unsubscribe() {
        MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(name);
        synchronized (this) {
            if (sub_fields == null) {
                // Nothing is subscribed, so there is nothing to undo or report.
                return;
            }
            // Null, unlike an empty set, keeps onPublish from subscribing again when the record is
            // republished.
            sub_fields = null;
        }
        if(rec != null)
            try {
				rec.unsubscribe(control_lner);
			} catch (MkvException ex) {
			}

        notifyQueueSubscribe(false);
        
    }

    /**
     * Unsubscribes some Data Fields of this Queue.
     * 
     * @param fields the Fields that must be unsubscribed for this Queue
     */
    public void unsubscribe(String[] fields) {
        MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(name);
        int[] to_unsubscribe = null;
        synchronized (this) {
            if (sub_fields == null) {
                return;
            }
            for (int i = 0; i < fields.length; i++) {
                sub_fields.remove(fields[i]);
            }
            // Once the last named field is removed the selection becomes null, and the full index
            // list, control fields included, is unsubscribed below.
            if (sub_fields.isEmpty()) {
                sub_fields = null;
            }
            if(rec == null){
                return;
            }
            to_unsubscribe = getValidIndexes(rec.getMkvType(),fields);
            // While data fields remain subscribed, the queue control fields stay subscribed too.
            if ((sub_fields != null) && (to_unsubscribe != null)) {
                // getValidIndexes puts the five control indexes last, so cutting five keeps only
                // data fields: for {"Bid"} the list [bid, c1..c5] becomes [bid]. If no name was
                // valid the result is empty and becomes null, so nothing is unsubscribed.
                int[] data = new int[to_unsubscribe.length - 5];
                System.arraycopy(to_unsubscribe, 0, data, 0, data.length);
                to_unsubscribe = (data.length > 0) ? data : null;
            }
        }
        if((rec != null) && (to_unsubscribe != null)){
            try {
				rec.unsubscribe(to_unsubscribe, control_lner);
			} catch (MkvException ex) {
			}
        }

        notifyQueueSubscribe(false);

    }

    /**
     * Returns a copy of the Subscriber configuration
     * 
     * @return a copy of the Subscriber configuration
     */
    public MkvMQSubscribeConf getConf() {
        // A copy is returned, so changing it cannot alter the configuration this subscription runs
        // with.
        return new MkvMQSubscribeConf(conf);
    }

    /**
     * Sets the Queue to the Pause status.
     * 
     * When in Pause status the receiving listener is not called and no Ack is replied until the Subscriber is returned
     * active.
     * 
     * @remarks If the subscriptions has been started with Ack Management enabled ( {@link MkvMQAckRequestListener} not
     *          <code>null</code>) this method will fail with an {@link IllegalStateException}.
     */
    public void pause() {
        // is_paused is guarded by the inner listener's lock, the same monitor its resume and
        // update handling take.
        synchronized (control_lner) {
            if (ack_lner != null) {
                throw new IllegalStateException();
            }
            // While paused, onFullUpdate neither delivers messages, advances the sequence, nor
            // answers acks.
            is_paused = true;
        }
    }

    /**
     * Sets the Subscriber back to the Active status, replying to a pending Ack Request if any.
     * 
     * 
     * @remarks If the subscriptions has been started with Ack Management enabled ( {@link MkvMQAckRequestListener} not
     *          <code>null</code>) this method will fail with an {@link IllegalStateException}.
     */
    public void resume() {
        if (ack_lner != null) {
            throw new IllegalStateException();
        }
        // Clears the pause and, if an ack request arrived meanwhile and is still unanswered,
        // replies to it at once.
        control_lner.resume();
    }

    /**
     * Replies to an Ack Request.
     * 
     * Can be called only after the {@link MkvMQAckRequestListener} passed to
     * {@link MkvMQManager#subscribeQueue(String, MkvMQSubscribeListener, MkvMQSubscribeConf, MkvMQAckRequestListener)}
     * has been notified of an Ack Request.
     * 
     * @throws IllegalStateException if no Ack Request is pending or more reply is issued for the same Ack
     *             Request.
     */
    public void replyToAckRequest() {

        // ackReplyEnabled is set when the ack listener is told of a request and cleared here, so
        // each pending request accepts exactly one reply.
        synchronized (control_lner) {
            if (ack_lner == null || !ackReplyEnabled) {
                throw new IllegalStateException();
            }
            control_lner.replyAckExt();
            ackReplyEnabled = false;
        }

    }

    // private stuff
    
    void notifyQueueSubscribe(boolean start){
        /*
         * Notify the global listeners
         */
        for (GlobalEventListener g : manager.mkv.getGlobalEventListners()) {
            try {
                	String from;
                	boolean local;
                	// Uses the record stored by onPublish; before it is known the origin is
                	// reported as an empty string and not local.
                	if(rec != null){
                		from = rec.getFrom();
                		local = rec.isLocal();
                    } else {
                    	from = "";
                    	local = false;
                    }
                    g.onQueueSubscribe(local, from, this, start);
            } catch(Throwable t){
            	// The try sits inside the loop, so a failing global listener is logged at level
            	// 100 (when enabled) and the others are still notified.
            	if (PrivateMkvProxy.checkLog(manager.mkv, 100)){
            		PrivateMkvProxy.addLog(manager.mkv, 100, "PSH:ERROR Exception in user-defined listener", t);
            	}
            }
        }
    }

    /**
     * Wraps the user listener in the inner record listener and copies the configuration, so later
     * edits by the caller have no effect here.
     */
    MkvMQSubscribe(MkvMQManager manager, String recordname, MkvMQSubscribeListener lner, MkvMQSubscribeConf conf,
            MkvMQAckRequestListener ack_lner) {
        this.manager = manager;
        this.name = recordname;
        this.control_lner = new MkvMessageQueueRecordListener(lner);
        this.conf = new MkvMQSubscribeConf(conf);
        this.ack_lner = ack_lner;
        // Registers for publish and unpublish of the queue record; the actual record subscription
        // happens in onPublish.
        manager.getMkv()
            .getPublishManager()
            .addAvailabilityListener(recordname, this.control_lner);
        if (conf.getTimeout() > 0) {
            // The timeout is in seconds; multiplying by 1000000000L in long arithmetic avoids int
            // overflow, e.g. 30 becomes 30000000000. When it fires, onTimeout asks the manager to
            // close the subscription.
            timer_req = manager.getTimer().schedule(control_lner, conf.getTimeout() * 1000000000L);
        } else {
            timer_req = null;
        }

    }

    void close() {
        synchronized (this) {
            // is_closed lets close run only once; onUpdate also reads it to stop status changes
            // and delivery afterwards.
            if (is_closed) {
                return;
            }
            is_closed = true;
        }
        if (timer_req != null) {
            manager.getTimer().cancel(timer_req);
        }
        try {
            // The user listener gets CLOSE first; an exception from it is logged and does not stop
            // the shutdown.
            event.setSubscribeAction(MkvMQSubscribeAction.CLOSE);
            control_lner.lner.onUpdate(event);
        } catch (Throwable t) {
        	if (PrivateMkvProxy.checkLog(manager.getMkv(), 100))
        		PrivateMkvProxy.addLog(manager.getMkv(), 100, "PSH:ERROR Exception in user-defined listener", t);
        }
        // The availability listener is removed before unsubscribing, so a republish can no longer
        // resubscribe this object.
        manager.getMkv().getPublishManager().removeAvailabilityListener(name, this.control_lner);
        this.unsubscribe();
        // If the queue is not already CLOSE, it is marked closed through its _Status field, but
        // only when no publisher filter is set or the record comes from that publisher.
        if (this.getStatus() != MkvMQStatus.CLOSE) {
            MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(this.name);
            if (rec != null) {
                if ((conf.getPublisher().length() > 0) && !conf.getPublisher().equals(rec.getOrig())) {
                    return;
                }
                closeQueue(rec);
            }
        }
    }

    /**
     * Writes 1 into the record's _Status field through a transaction whose result is discarded. It
     * writes nothing when the type is unknown or lacks a _Status field.
     */
    private void closeQueue(MkvRecord rec) {
        MkvSupply sup;
        MkvType type = rec.getMkvType();
        int seqnoidx;
        if ((type == null) || (0 > (seqnoidx = type.getFieldIndex("_Status")))) {
            return;
        }
        // The array reaches just the _Status index, and only that slot is filled.
        Object values[] = new Object[seqnoidx + 1];
        values[seqnoidx] = new Integer(1);
        sup = MkvSupplyFactory.create(values);
        try {
            rec.transaction(sup, NullTransactionListener.getInstance());
        } catch (MkvException ex) {
        }

    }
    
    /**
     * Skips names the type does not know and always appends the indexes of the five names in
     * MkvMQ.EXTFIELDNAME. For {"Bid","X","Ask"} with X unknown, counter is 2 and the result holds
     * Bid, Ask and then five control indexes. A null type or name array gives null.
     */
    private int[] getValidIndexes(MkvType type, String[] fields){
        if ((type == null)|| (fields == null)) {
            return null;
        }     
        // The first pass only counts, so the array can be sized as counter plus the five control
        // slots.
        int counter = 0;
        for (int i = 0; i < fields.length; i++) {
            if (type.getFieldIndex(fields[i]) >= 0){
                counter++;
            }        
        }
        
        int[] res = new int[counter+5];
        for(int i=0,j=0;(i<fields.length) && (j<(counter));i++){
            int idx = type.getFieldIndex(fields[i]);
            if (idx >= 0){
                res[j++]=idx;
            }
        }
        // the queue control fields are always appended
        for(int i=0,j=counter; i < 5; i++){
            res[j++] = type.getFieldIndex(MkvMQ.EXTFIELDNAME[i]);
        }
        return res;
    }

    /**
     * Receives availability, update and timeout callbacks for one subscription. Its own monitor
     * guards the pause flag, sequence counters and automatic ack replies.
     */
    class MkvMessageQueueRecordListener implements MkvRecordListener, MkvAvailabilityListener, MkvTimeoutListener {

        final private MkvMQSubscribeListener lner;

        /**
         * Holds the latest control values; a partial update only overwrites the fields it carries,
         * so the rest persist between updates.
         */
        final private MkvMQControl control = new MkvMQControl();

        /**
         * Sequence number of the last delivered message; -1 means none yet, so the next delivery
         * must carry 0.
         */
        private int lastSeqNo = -1;

        /**
         * AckFlag value last answered, so the same request is not replied to twice; 0 means none.
         */
        private int lastAcked = 0;

        MkvMessageQueueRecordListener(MkvMQSubscribeListener lner) {
            this.lner = lner;
        }

        synchronized void resume() {
            if (!is_paused) {
                return;
            }
            is_paused = false;
            MkvRecord record = getMkvRecord();
            // Replies only to a non-zero request that differs from the last one answered, and only
            // while a record is known.
            if ((control.get_AckFlag() != 0) && (control.get_AckFlag() != lastAcked) && (record != null)) {
                replyAck(record);
                // If the ack covered the latest message, the counter restarts at -1, so the next
                // expected number is 0.
                if (lastSeqNo == control.get_SeqNo()) {
                    lastSeqNo = -1;
                }
            }
        }

        /**
         * Copies whichever control fields the supply carries, refreshes the shared status, and
         * reports errors, CLOSE and IDLE to the user listener. It returns true only when the
         * subscription is open and the queue is neither CLOSE nor IDLE, which lets the caller
         * deliver a message. A failure reading the control fields returns false.
         */
        private boolean onUpdate(MkvRecord record, MkvSupply supply) {
            try {
                MkvType t = record.getMkvType();
                int idx = t.getFieldIndex("_Id");
                if (supply.isSet(idx)) {
                    control.set_Id(supply.getString(idx));
                }
                idx = t.getFieldIndex("_Action");
                if (supply.isSet(idx)) {
                    control.set_Action(supply.getInt(t.getFieldIndex("_Action")));
                }
                idx = t.getFieldIndex("_Status");
                if (supply.isSet(idx)) {
                    control.set_Status(supply.getInt(t.getFieldIndex("_Status")));
                }
                idx = t.getFieldIndex("_SeqNo");
                if (supply.isSet(idx)) {
                    control.set_SeqNo(supply.getInt(t.getFieldIndex("_SeqNo")));
                }
                idx = t.getFieldIndex("_AckFlag");
                if (supply.isSet(idx)) {
                    control.set_AckFlag(supply.getInt(t.getFieldIndex("_AckFlag")));
                }

            } catch (MkvException ex) {

                return false;
            }

            synchronized (this) {
                // A zero AckFlag clears lastAcked, so a later request with the same flag value is
                // answered again.
                if (control.get_AckFlag() == 0) {
                    lastAcked = 0;
                }
                if (is_closed) {
                    return false;
                }
                status = control.get_MkvMessageQueueStatus();
            }
            // error starts as "", so each new non-null message is reported once as ERROR, while a
            // repeat of the same text is not. Processing continues afterwards.
            if (record.getErrorMessage() != null && !record.getErrorMessage().equals(error)) {
                error = record.getErrorMessage().toString();
                event.setError(error);
                event.setMkvRecord(record);
                event.setRecord(null);
                event.setAction(MkvMQAction.UNDEFINED);
                event.setSubscribeAction(MkvMQSubscribeAction.ERROR);
                lner.onUpdate(event);
            }

            if (status == MkvMQStatus.CLOSE) {
                // With expire-on-close the manager closes the subscription; otherwise the user
                // listener only gets CLOSE and the subscription remains.
                if (conf.isExpireOnClose()) {
                    manager.closeSubscription(MkvMQSubscribe.this);
                } else{
                    try {
                        event.setMkvRecord(record);
                        event.setRecord(null);
                        event.setAction(MkvMQAction.UNDEFINED);
                        event.setSubscribeAction(MkvMQSubscribeAction.CLOSE);
                        lner.onUpdate(event);
                    } catch (Throwable t) {
                    	if (PrivateMkvProxy.checkLog(manager.getMkv(), 100))
                    		PrivateMkvProxy.addLog(manager.getMkv(), 100, "PSH:ERROR Exception in user-defined listener", t);
                    }
                }
                return false;
            } else if (status == MkvMQStatus.IDLE) {
                // IDLE is reported to the user listener, but no message is delivered.
                try {
                    event.setMkvRecord(record);
                    event.setRecord(null);
                    event.setAction(MkvMQAction.UNDEFINED);
                    event.setSubscribeAction(MkvMQSubscribeAction.IDLE);
                    lner.onUpdate(event);
                } catch (Throwable t) {
                	if (PrivateMkvProxy.checkLog(manager.getMkv(), 100))
                		PrivateMkvProxy.addLog(manager.getMkv(), 100, "PSH:ERROR Exception in user-defined listener", t);
                }
                return false;
            }

            return true;
        }

        /**
         * Delivers the message only when its _SeqNo is exactly one past lastSeqNo, then handles
         * any pending ack. After 0 and 1 have been delivered, an update with _SeqNo 3 is skipped,
         * while one with 2 is delivered and lastSeqNo becomes 2.
         */
        public void onFullUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {

            if (!onUpdate(record, supply)) {
                return;

            }
            synchronized (this) {
                // While paused, nothing is delivered and lastSeqNo stays put.
                if (is_paused) {
                    return;
                }
            }
            if ((lastSeqNo + 1) == control.get_SeqNo()) {
                lastSeqNo++;
                try {
                    // The event object is shared, so each relevant field is set again before
                    // notifying.
                    event.setMkvRecord(record);
                    event.setRecord(control.get_Id());
                    event.setAction(control.get_MkvMessageQueueAction());
                    event.setSubscribeAction(MkvMQSubscribeAction.SUPPLY);
                    // Global listeners see the event before the subscriber's own listener; they
                    // share one try, so an exception in any skips the rest and is logged.
                    manager.updateMQSup();
                    /*
                     * Notify the global listeners
                     */
                    for (GlobalEventListener g : manager.getMkv().getGlobalEventListners()) {
                        g.onUpdate(event);
                    }
                    lner.onUpdate(event);
                } catch (Throwable t) {
                	if (PrivateMkvProxy.checkLog(manager.getMkv(), 100))
                		PrivateMkvProxy.addLog(manager.getMkv(), 100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
            // Without an ack listener, acks are answered here automatically unless the subscriber
            // is paused.
            if (ack_lner == null) {
                synchronized (this) {
                    if (is_paused) {
                        return;
                    }
                    if ((control.get_AckFlag() != 0) && (control.get_AckFlag() != lastAcked)) {
                        replyAck(record);
                        if (lastSeqNo == control.get_SeqNo()) {
                            lastSeqNo = -1;
                        }
                    }
                }
            } else {
                // With an ack listener the request is only announced; ackReplyEnabled stops
                // repeated updates from announcing it again until replyToAckRequest answers it.
                if ((control.get_AckFlag() != 0) && (control.get_AckFlag() != lastAcked)) {
                    if (!ackReplyEnabled) {
                        ackReplyEnabled = true;
                        ack_lner.onAckRequest(MkvMQSubscribe.this);
                    }
                }
            }

        }


        public void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {

            // Partial updates take the same path, since onUpdate reads only the control fields
            // present in the supply.
            onFullUpdate(record, supply, isSnapshot);
        }

        /**
         * Marks the AckFlag as answered. It writes into _SeqNo the number after the last delivered
         * message, or 0 if none was delivered since the last reset: lastSeqNo 4 writes 5. The
         * transaction result is discarded.
         */
        private void replyAck(MkvRecord rec) {         
            MkvSupply sup;
            lastAcked = control.get_AckFlag();
            int seqnoidx = rec.getMkvType().getFieldIndex("_SeqNo");
            Object values[] = new Object[seqnoidx + 1];
            values[seqnoidx] = new Integer(lastSeqNo >= 0 ? lastSeqNo + 1 : 0);
            sup = MkvSupplyFactory.create(values);
            try {
                rec.transaction(sup, NullTransactionListener.getInstance());
            } catch (MkvException ex) {
            }
 
        }


        private void replyAckExt() {
            // Runs under the inner lock taken in replyToAckRequest, against the record stored by
            // onPublish.
            replyAck(MkvMQSubscribe.this.getMkvRecord());
            if (lastSeqNo == control.get_SeqNo()) {
                lastSeqNo = -1;
            }
        }


        public void onPublish(MkvObject object, boolean start) {

            // Non-record objects, and records from another publisher when a publisher filter is
            // set, are ignored.
            if (object.getMkvObjectType() != MkvObjectType.RECORD) {
                return;
            }
            if ((conf.getPublisher().length() > 0) && !conf.getPublisher().equals(object.getOrig())) {
                return;
            }
            MkvRecord record = (MkvRecord) object;
            String orig_type = record.getType();
            // The suffix is stripped to name the underlying type: ":QUEUE" is 6 characters and
            // ":QUEUE@ENT" is 10, so "Px:QUEUE" gives "Px".
            if (orig_type.endsWith(":QUEUE")) {
                orig_type = orig_type.substring(0, orig_type.length() - 6);
            } else if(orig_type.endsWith(":QUEUE@ENT")){
                orig_type = orig_type.substring(0, orig_type.length() - 10);
            }
            MkvType orig_mkvtype = manager.getMkv().getPublishManager().getMkvType(orig_type);
            int[] tosubscribe = null;
            if (start) {
                synchronized (MkvMQSubscribe.this) {
                    MkvMQSubscribe.this.rec = record;
                    MkvMQSubscribe.this.type = orig_type;
                    MkvMQSubscribe.this.mkvtype = orig_mkvtype;
                    // Record and types are stored even with no active selection, so the getters
                    // and global notifications see them.
                    if (sub_fields == null) {
                        return;
                    }
                    if (sub_fields.isEmpty()) {
                        // An empty selection becomes a zero-length array, which picks the full
                        // record subscribe below. A non-empty one always yields at least the five
                        // control indexes.
                        tosubscribe = new int[0];
                    } else {
                        String[] fields = new String[sub_fields.size()];
                        int i = 0;
                        for (Iterator it = sub_fields.iterator(); it.hasNext();)
                            fields[i++] = (String)it.next();
                        tosubscribe = getValidIndexes(record.getMkvType(), fields);
                    }
                }
                if(tosubscribe != null){
                    try {
                        if(tosubscribe.length >0){
                            record.subscribe(tosubscribe, this);
                        } else {
                            record.subscribe(this);
                        }
                    } catch (MkvException ex) {
                    }
                }
  
            } else {
                synchronized (MkvMQSubscribe.this) {
                    // Only record and type are cleared here; mkvtype keeps its last value.
                    MkvMQSubscribe.this.rec = null;
                    MkvMQSubscribe.this.type = null;
                }
                if (conf.isExpireOnUnpublish()) {
                    manager.closeSubscription(MkvMQSubscribe.this);
                }
               
            }
        }


        public void onTimeout() {

            // Fires when the timeout scheduled in the constructor elapses.
            manager.closeSubscription(MkvMQSubscribe.this);
        }
    }

    private final MkvMQManager manager;

    private final String name;

    private final MkvMessageQueueRecordListener control_lner;

    /**
     * Null means not subscribed, empty means the whole record, and otherwise it holds field names;
     * guarded by this object's lock.
     */
    private Set sub_fields = null;

    /**
     * Set by onPublish while the queue record is published, null after unpublish.
     */
    private MkvRecord rec;

    /**
     * Underlying type name with the queue suffix removed.
     */
    private String type;

    private MkvType mkvtype;

    /**
     * Stays DOWNLOAD until the first update handled by onUpdate, then follows the queue's control
     * fields.
     */
    private MkvMQStatus status = MkvMQStatus.DOWNLOAD;

    /**
     * Set once by close and read by onUpdate.
     */
    private boolean is_closed = false;

    private final MkvMQSubscribeConf conf;

    private MkvTimerRequest timer_req;

    /**
     * One event object reused for every notification to user and global listeners.
     */
    private MkvMQEvent_Impl event = new MkvMQEvent_Impl(this);

    /**
     * Guarded by control_lner's lock; pause and resume refuse to change it when an ack listener is
     * set.
     */
    private boolean is_paused;

    /**
     * Last error text reported, so repeats are not sent again.
     */
    private String error = "";

    private final MkvMQAckRequestListener ack_lner;

    /**
     * True from the moment an ack request is announced until replyToAckRequest answers it.
     */
    private volatile boolean ackReplyEnabled = false;

}
