/*
 * Keeps a client subscription to one named message-queue record, tracking the record's control
 * fields and turning its updates into events for a user listener. The constructor registers an
 * inner listener for publish and unpublish of that name and, when a timeout is configured, a timer
 * that closes the subscription. On publish the listener stores the record and subscribes with the
 * field set chosen through the subscribe methods. Each update first refreshes the control fields
 * and status, then delivers data strictly in sequence-number order and answers acknowledgment
 * requests by writing the next expected sequence number back to the record. close runs once: it
 * notifies the listener, unsubscribes and writes the record's _Status field unless the queue
 * already reports CLOSE.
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

@Keep
@KeepPublicClassMemberNames
public class MkvMQSubscribe {

	private final MkvMQManager manager;

	private final String name;

	private final MkvMessageQueueRecordListener control_lner;

	/**
	 * Null means no subscription is requested, an empty set means the whole record, and a
	 * non-empty set names the requested fields; onPublish reads this to resubscribe a newly
	 * published record.
	 */
	private Set sub_fields = null;

	/**
	 * Set when the record is published and cleared on unpublish, under this object's lock.
	 */
	private MkvRecord rec;

	/**
	 * The queue record's type name with its queue suffix removed; cleared on unpublish, while
	 * mkvtype keeps its last value.
	 */
	private String type;

	private MkvType mkvtype;

	/**
	 * Copied from the control fields on every accepted update.
	 */
	private MkvMQStatus status = MkvMQStatus.DOWNLOAD;

	/**
	 * Makes close run once and makes later updates return before changing status.
	 */
	private boolean is_closed = false;

	private final MkvMQSubscribeConf conf;

	private MkvTimerRequest timer_req;

	/**
	 * A single event object is refilled and reused for every dispatch, so a listener that keeps it
	 * later sees newer values.
	 */
	private MkvMQEvent_Impl event = new MkvMQEvent_Impl(this);

	/**
	 * Read and written under the control_lner lock by pause, resume and onFullUpdate.
	 */
	private boolean is_paused;

	/**
	 * The last error message dispatched, so an unchanged error is not reported again.
	 */
	private String error = ""; //$NON-NLS-1$

	/**
	 * Listener notified of acknowledgment requests; when set, acknowledgments
	 * are replied only through {@link #replyToAckRequest()}.
	 */
	private final MkvMQAckRequestListener ack_lner;

	/**
	 * Set while an acknowledgment request has been dispatched to
	 * {@link #ack_lner} and not yet replied.
	 */
	private volatile boolean ackReplyEnabled = false;

	MkvMQSubscribe(MkvMQManager manager, String recordname, MkvMQSubscribeListener lner, MkvMQSubscribeConf conf,
			MkvMQAckRequestListener ack_lner) {
		this.manager = manager;
		this.name = recordname;
		this.control_lner = new MkvMessageQueueRecordListener(lner);
		this.conf = new MkvMQSubscribeConf(conf);
		this.ack_lner = ack_lner;
		// Registering before the record exists lets onPublish subscribe once it appears.
		manager.getMkv().getPublishManager().addAvailabilityListener(recordname, this.control_lner);
		if (conf.getTimeout() > 0) {
			// The configured timeout is multiplied by 1,000,000,000, so a timeout of 5 schedules
			// 5,000,000,000 units; the timer later calls onTimeout, which closes the subscription.
			this.timer_req = manager.getTimer().schedule(this.control_lner, (conf.getTimeout() * 1000000000L));
		} else {
			this.timer_req = null;
		}
	}

	public String getName() {
		return name;
	}

	public synchronized MkvMQStatus getStatus() {
		return status;
	}

	public synchronized String getType() {
		return type;
	}

	public synchronized MkvType getMkvType() {
		return mkvtype;
	}

	public synchronized MkvRecord getMkvRecord() {
		return rec;
	}

	public MkvMQSubscribeListener getListener() {
		return control_lner.lner;
	}

	public final MkvMQAckRequestListener getAckRequestListener() {
		return ack_lner;
	}

	public void subscribe() {
		MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(name);
		synchronized (this) {
			// An empty set means a whole-record subscription, replacing any earlier field list.
			if (sub_fields == null) {
				sub_fields = new HashSet();
			} else {
				sub_fields.clear();
			}
		}
		// With no published record only sub_fields is recorded, and onPublish subscribes later;
		// subscription errors are ignored.
		if (rec != null) {
			try {
				rec.subscribe(control_lner);
			} catch (MkvException e) {
			}
		}
	}

	public void subscribe(String fields[]) {
		MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(name);
		int to_subscribe[];
		synchronized (this) {
			if (sub_fields == null) {
				sub_fields = new HashSet();
			} else if (sub_fields.isEmpty()) {
				return;
			}
			// Names are kept even when the record is absent or unknown to the type, so onPublish
			// can use them later.
			for (int i = 0; i < fields.length; ++i) {
				sub_fields.add(fields[i]);
			}
			if (rec == null) {
				return;
			}
			// Only the newly passed fields are requested, plus the queue control fields appended
			// by getValidIndexes.
			to_subscribe = getValidIndexes(rec.getMkvType(), fields);
		}
		if (rec != null && to_subscribe != null) {
			try {
				rec.subscribe(to_subscribe, control_lner);
			} catch (MkvException e) {
			}
		}
	}

	public void unsubscribe() {
		MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(name);
		synchronized (this) {
			if (sub_fields == null) {
				return;
			}
			// Null stops onPublish from resubscribing after a republish.
			sub_fields = null;
		}
		if (rec != null) {
			try {
				rec.unsubscribe(control_lner);
			} catch (MkvException e) {
			}
		}
	}

	public void unsubscribe(String fields[]) {
		MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(name);
		int to_unsubscribe[];
		synchronized (this) {
			if (sub_fields == null) {
				return;
			}
			for (int i = 0; i < fields.length; ++i) {
				sub_fields.remove(fields[i]);
			}
			// Removing every field, or removing from a whole-record subscription, ends the
			// subscription entirely.
			if (sub_fields.isEmpty()) {
				sub_fields = null;
			}
			if (rec == null) {
				return;
			}
			to_unsubscribe = getValidIndexes(rec.getMkvType(), fields);
			// While data fields remain subscribed, the queue control fields stay subscribed too.
			if (sub_fields != null && to_unsubscribe != null) {
				int data[] = new int[to_unsubscribe.length - MkvMQ.EXTFIELDNUM];
				System.arraycopy(to_unsubscribe, 0, data, 0, data.length);
				to_unsubscribe = (data.length > 0) ? data : null;
			}
		}
		if (rec != null && to_unsubscribe != null) {
			try {
				rec.unsubscribe(to_unsubscribe, control_lner);
			} catch (MkvException e) {
			}
		}
	}

	public MkvMQSubscribeConf getConf() {
		return new MkvMQSubscribeConf(conf);
	}

	/**
	 * Pause the subscription updates for this {@link #getName() linked
	 * message queue}.
	 * 
	 * @throws IllegalStateException
	 *             if the actual subscription has been created in
	 *             acknowledgment to dispatch mode i.e.
	 *             {@link MkvMQAckRequestListener} is not <code>null</code>.
	 * 
	 */
	public void pause() {
		synchronized (control_lner) {
			if (this.ack_lner != null) {
				throw new IllegalStateException();
			}
			this.is_paused = true;
		}
	}

	/**
	 * Resume the subscription updates for this {@link #getName() linked
	 * message queue}. If there are pending acknowledgment, they are replied
	 * when this method call is performed.
	 * 
	 * @throws IllegalStateException
	 *             if the actual subscription has been created in
	 *             acknowledgment to dispatch mode i.e.
	 *             {@link MkvMQAckRequestListener} is not <code>null</code>.
	 */
	public void resume() {
		if (this.ack_lner != null) {
			throw new IllegalStateException();
		}
		this.control_lner.resume();
	}

	/**
	 * Replies to the acknowledgment request dispatched through
	 * {@link MkvMQAckRequestListener#onAckRequest(MkvMQSubscribe)} for this
	 * subscription.
	 * 
	 * @throws IllegalStateException
	 *             if no acknowledgment to dispatch mode i.e.
	 *             {@link MkvMQAckRequestListener} is <code>null</code> or no
	 *             acknowledgment request is pending at this time.
	 */
	public void replyToAckRequest() {
		synchronized (this.control_lner) {
			if (this.ack_lner == null || this.ackReplyEnabled == false) {
				throw new IllegalStateException();
			}
			this.control_lner.replyAckExt();
			this.ackReplyEnabled = false;
		}
	}

	/**
	 * Package-private; the flag set under the lock lets only the first caller proceed past this
	 * block.
	 */
	void close() {
		synchronized (this) {
			if (this.is_closed) {
				return;
			}
			this.is_closed = true;
		}
		if (timer_req != null) {
			manager.getTimer().cancel(timer_req);
		}
		try {
			event.setSubscribeAction(MkvMQSubscribeAction.CLOSE);
			// The user listener gets CLOSE before unsubscribing; its exceptions are logged so
			// teardown still finishes.
			control_lner.lner.onUpdate(event);
		} catch (Throwable t) {
			if (PrivateMkvProxy.checkLog(manager.getMkv(), 100)) {
				PrivateMkvProxy.addLog(manager.getMkv(), 100, "PSH:ERROR Exception in user-defined listener", t); //$NON-NLS-1$
			}
		}
		manager.getMkv().getPublishManager().removeAvailabilityListener(this.name, control_lner);
		unsubscribe();
		if (getStatus() != MkvMQStatus.CLOSE) {
			MkvRecord rec = manager.getMkv().getPublishManager().getMkvRecord(this.name);
			if (rec != null) {
				// When a publisher is configured, only a record from that publisher has its status
				// written.
				if (conf.getPublisher().length() > 0 && !conf.getPublisher().equals(rec.getOrig())) {
					return;
				}
				closeQueue(rec);
			}
		}
	}

	private void closeQueue(MkvRecord rec) {
		MkvType type = rec.getMkvType();
		int statusidx;
		Object values[];
		MkvSupply sup;

		// Only the _Status slot of the value array is filled, with the integer 1; a type without
		// _Status gets no write.
		if (type != null && 0 <= (statusidx = type.getFieldIndex("_Status"))) { //$NON-NLS-1$
			values = new Object[statusidx + 1];
			values[statusidx] = new Integer(1);
			sup = MkvSupplyFactory.create(values);
			try {
				rec.transaction(sup, NullTransactionListener.getInstance());
			} catch (MkvException e) {
			}
		}
	}

	/**
	 * Returns the indexes of the names the type knows, in input order, followed by the indexes of
	 * the EXTFIELDNAME control fields; e.g. names A (index 3), X (unknown), B (index 5) give [3,
	 * 5, then the control indexes]. Returns null only for a null type or null names.
	 */
	private int[] getValidIndexes(MkvType type, String fields[]) {
		if (type != null && fields != null) {
			int counter = 0;
			for (int i = 0; i < fields.length; ++i) {
				if (type.getFieldIndex(fields[i]) >= 0) {
					++counter;
				}
			}
			int res[] = new int[counter + MkvMQ.EXTFIELDNUM];
			int j = 0;
			for (int i = 0; i < fields.length && j < counter; ++i) {
				int idx = type.getFieldIndex(fields[i]);
				if (idx >= 0) {
					res[j++] = idx;
				}
			}
			for (int i = 0; i < MkvMQ.EXTFIELDNUM; ++i) {
				res[j++] = type.getFieldIndex(MkvMQ.EXTFIELDNAME[i]);
			}
			return res;
		}
		return null;
	}

	/**
	 * One instance serves as record, availability and timeout listener; its monitor also guards
	 * pause, resume, acknowledgment state and is_paused.
	 */
	class MkvMessageQueueRecordListener implements MkvRecordListener, MkvAvailabilityListener, MkvTimeoutListener {

		private final MkvMQSubscribeListener lner;

		/**
		 * Holds the latest control-field values; fields absent from an update keep their previous
		 * values.
		 */
		private final MkvMQControl control = new MkvMQControl();

		/**
		 * The last sequence number delivered; -1 means the next expected number is 0.
		 */
		private int lastSeqNo = -1;

		/**
		 * The acknowledgment flag value last replied to; reset to 0 by an
		 * update whose flag is 0.
		 */
		private int lastAcked = 0;

		MkvMessageQueueRecordListener(MkvMQSubscribeListener lner) {
			this.lner = lner;
		}

		/**
		 * Resume the updates of this {@link MkvMQSubscribe}. If this message
		 * queue subscription is not paused no action is performed; otherwise
		 * this message queue subscription is un-paused when this method call
		 * is performed. If there are pending acknowledgment, they are replied
		 * here.
		 */
		synchronized void resume() {
			if (!MkvMQSubscribe.this.is_paused) {
				return;
			}
			MkvMQSubscribe.this.is_paused = false;
			// A pending request is one with a non-zero flag that differs from the last replied
			// flag; it is answered now because paused updates skip the reply.
			MkvRecord record = MkvMQSubscribe.this.getMkvRecord();
			if (this.control.get_AckFlag() != 0 
					&& this.control.get_AckFlag() != this.lastAcked
					&& record != null) {
				replyAck(record);
				if (this.lastSeqNo == control.get_SeqNo()) {
					this.lastSeqNo = -1;
				}
			}
		}

		/**
		 * Returns true only when the update should go on to data delivery, i.e. the subscription
		 * is open and the status is neither CLOSE nor IDLE; CLOSE and IDLE are reported to the
		 * listener here instead.
		 */
		private boolean onUpdate(MkvRecord record, MkvSupply supply) {
			int idx;

			try {
				MkvType t = record.getMkvType();

				idx = t.getFieldIndex("_Id"); //$NON-NLS-1$
				if (supply.isSet(idx)) {
					control.set_Id(supply.getString(idx));
				}
				idx = t.getFieldIndex("_Action"); //$NON-NLS-1$
				if (supply.isSet(idx)) {
					control.set_Action(supply.getInt(t.getFieldIndex("_Action"))); //$NON-NLS-1$
				}
				idx = t.getFieldIndex("_Status"); //$NON-NLS-1$
				if (supply.isSet(idx)) {
					control.set_Status(supply.getInt(t.getFieldIndex("_Status"))); //$NON-NLS-1$
				}
				idx = t.getFieldIndex("_SeqNo"); //$NON-NLS-1$
				if (supply.isSet(idx)) {
					control.set_SeqNo(supply.getInt(t.getFieldIndex("_SeqNo"))); //$NON-NLS-1$
				}
				idx = t.getFieldIndex("_AckFlag"); //$NON-NLS-1$
				if (supply.isSet(idx)) {
					control.set_AckFlag(supply.getInt(t.getFieldIndex("_AckFlag"))); //$NON-NLS-1$
				}
			} catch (MkvException e) {
				// A failure reading the control fields drops the whole update.
				return false;
			}

			synchronized (this) {
				// Cleared only when the flag is 0, so a flag already replied to is not replied again.
				if (control.get_AckFlag() == 0) {
					this.lastAcked = 0;
				}
				if (MkvMQSubscribe.this.is_closed) {
					return false;
				}
				MkvMQSubscribe.this.status = control.get_MkvMessageQueueStatus();
			}

			// check error
			if (record.getErrorMessage() != null && !record.getErrorMessage().equals(MkvMQSubscribe.this.error)) {
				MkvMQSubscribe.this.error = record.getErrorMessage().toString();
				MkvMQSubscribe.this.event.setError(MkvMQSubscribe.this.error);
				MkvMQSubscribe.this.event.setMkvRecord(record);
				MkvMQSubscribe.this.event.setRecord(null);
				MkvMQSubscribe.this.event.setAction(MkvMQAction.UNDEFINED);
				MkvMQSubscribe.this.event.setSubscribeAction(MkvMQSubscribeAction.ERROR);

				lner.onUpdate(MkvMQSubscribe.this.event);
			}

			if (MkvMQSubscribe.this.status == MkvMQStatus.CLOSE) {
				// With expire-on-close the manager closes the subscription; otherwise only a CLOSE
				// event is sent and the subscription stays open.
				if (MkvMQSubscribe.this.conf.isExpireOnClose()) {
					MkvMQSubscribe.this.manager.closeSubscription(MkvMQSubscribe.this);
				} else {
					try {
						MkvMQSubscribe.this.event.setMkvRecord(record);
						MkvMQSubscribe.this.event.setRecord(null);
						MkvMQSubscribe.this.event.setAction(MkvMQAction.UNDEFINED);
						MkvMQSubscribe.this.event.setSubscribeAction(MkvMQSubscribeAction.CLOSE);

						lner.onUpdate(MkvMQSubscribe.this.event);
					} catch (Throwable t) {
						if (PrivateMkvProxy.checkLog(MkvMQSubscribe.this.manager.getMkv(), 100)) {
							PrivateMkvProxy.addLog(MkvMQSubscribe.this.manager.getMkv(), 100,
									"PSH:ERROR Exception in user-defined listener", t); //$NON-NLS-1$
						}
					}
				}
				return false;
			} else if (MkvMQSubscribe.this.status == MkvMQStatus.IDLE) {
				try {
					MkvMQSubscribe.this.event.setMkvRecord(record);
					MkvMQSubscribe.this.event.setRecord(null);
					MkvMQSubscribe.this.event.setAction(MkvMQAction.UNDEFINED);
					MkvMQSubscribe.this.event.setSubscribeAction(MkvMQSubscribeAction.IDLE);

					lner.onUpdate(MkvMQSubscribe.this.event);
				} catch (Throwable t) {
					if (PrivateMkvProxy.checkLog(MkvMQSubscribe.this.manager.getMkv(), 100)) {
						PrivateMkvProxy.addLog(MkvMQSubscribe.this.manager.getMkv(), 100,
								"PSH:ERROR Exception in user-defined listener", t); //$NON-NLS-1$
					}
				}
				return false;
			} else {
				return true;
			}
		}

		public void onFullUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
			if (onUpdate(record, supply) == false) {
				return;
			}

			// skip while paused
			synchronized (this) {
				// Paused updates still refresh control fields and status in onUpdate, but deliver
				// nothing and send no reply.
				if (MkvMQSubscribe.this.is_paused) {
					return;
				}
			}

			// deliver only the next expected seqno
			if ((lastSeqNo + 1) == control.get_SeqNo()) {
				lastSeqNo++;
				try {
					MkvMQSubscribe.this.event.setMkvRecord(record);
					MkvMQSubscribe.this.event.setRecord(control.get_Id());
					MkvMQSubscribe.this.event.setAction(control.get_MkvMessageQueueAction());
					MkvMQSubscribe.this.event.setSubscribeAction(MkvMQSubscribeAction.SUPPLY);
					// Global listeners run before the subscription's own listener, all inside the
					// same logging catch.
					MkvMQSubscribe.this.manager.updateMQSup();
					for (GlobalEventListener g : MkvMQSubscribe.this.manager.getMkv().getGlobalEventListners()) {
						g.onUpdate(MkvMQSubscribe.this.event);
					}
					lner.onUpdate(MkvMQSubscribe.this.event);
				} catch (Throwable t) {
					if (PrivateMkvProxy.checkLog(MkvMQSubscribe.this.manager.getMkv(), 100)) {
						PrivateMkvProxy.addLog(MkvMQSubscribe.this.manager.getMkv(), 100,
								"PSH:ERROR Exception in user-defined listener", t); //$NON-NLS-1$
					}
				}
			}

			// Without an acknowledgment listener, the reply is sent here, under the lock, unless
			// paused or the flag is 0 or already replied.
			if (ack_lner == null) {
				synchronized (this) {
					if (MkvMQSubscribe.this.is_paused) {
						return;
					}
					if ((control.get_AckFlag() == 0 || control.get_AckFlag() == this.lastAcked)) {
						return;
					}
					replyAck(record);
					// Once everything up to the current SeqNo has been delivered and acknowledged,
					// numbering restarts at 0.
					if (lastSeqNo == control.get_SeqNo()) {
						lastSeqNo = -1;
					}
				}
				
			} else {
				// The ackReplyEnabled check lets only one request be outstanding until
				// replyToAckRequest clears it.
				if (this.control.get_AckFlag() != 0 
						&& this.control.get_AckFlag() != this.lastAcked
						&& MkvMQSubscribe.this.ackReplyEnabled == false) {
					MkvMQSubscribe.this.ackReplyEnabled = true;
					MkvMQSubscribe.this.ack_lner.onAckRequest(MkvMQSubscribe.this);					
				}
			}
		}

		public void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
			onFullUpdate(record, supply, isSnapshot);
		}

		/**
		 * Records the flag as answered and writes the next expected sequence number into _SeqNo;
		 * e.g. lastSeqNo 4 writes 5, lastSeqNo -1 writes 0.
		 */
		private void replyAck(MkvRecord rec) {
			this.lastAcked = control.get_AckFlag();

			int seqnoidx = rec.getMkvType().getFieldIndex("_SeqNo"); //$NON-NLS-1$
			Object values[] = new Object[seqnoidx + 1];
			values[seqnoidx] = new Integer(lastSeqNo >= 0 ? lastSeqNo + 1 : 0);
			MkvSupply sup = MkvSupplyFactory.create(values);
			try {
				rec.transaction(sup, NullTransactionListener.getInstance());
			} catch (MkvException e) {
			}
		}

		/**
		 * Reply to a
		 * {@link MkvMQControl#get_AckFlag() acknowledgment request} of the
		 * opposite publisher.
		 */
		private void replyAckExt() {
			// Uses the stored record; callers reach this only after an acknowledgment request was
			// dispatched.
			replyAck(MkvMQSubscribe.this.getMkvRecord());
			if (this.lastSeqNo == control.get_SeqNo()) {
				this.lastSeqNo = -1;
			}
		}

		/**
		 * Non-records and records from a publisher other than the configured one are ignored.
		 */
		public void onPublish(MkvObject object, boolean start) {
			if (object.getMkvObjectType() != MkvObjectType.RECORD) {
				return;
			}
			if (conf.getPublisher().length() > 0 && !conf.getPublisher().equals(object.getOrig())) {
				return;
			}
			MkvRecord record = (MkvRecord) object;
			String orig_type = record.getType();
			// The queue suffix is stripped to find the underlying type, e.g. "Trade:QUEUE" or
			// "Trade:QUEUE@ENT" both become "Trade".
			if (orig_type.endsWith(":QUEUE")) { //$NON-NLS-1$
				orig_type = orig_type.substring(0, orig_type.length() - 6);
			} else if (orig_type.endsWith(":QUEUE@ENT")) { //$NON-NLS-1$
				orig_type = orig_type.substring(0, orig_type.length() - 10);
			}
			MkvType orig_mkvtype = manager.getMkv().getPublishManager().getMkvType(orig_type);
			if (start) {
				int tosubscribe[] = null;
				synchronized (MkvMQSubscribe.this) {
					MkvMQSubscribe.this.rec = record;
					MkvMQSubscribe.this.type = orig_type;
					MkvMQSubscribe.this.mkvtype = orig_mkvtype;
					// Without a prior subscribe call the record is only remembered.
					if (sub_fields == null) {
						return;
					}
					if (sub_fields.isEmpty()) {
						// A zero-length array selects the whole-record subscription below.
						tosubscribe = new int[0];
					} else {
						String fields[] = new String[sub_fields.size()];
						int i = 0;
						for (Iterator it = sub_fields.iterator(); it.hasNext();) {
							fields[i++] = (String) it.next();
						}
						// Indexes come from the queue record's own type, not the stripped type.
						tosubscribe = getValidIndexes(record.getMkvType(), fields);
					}
				}
				if (tosubscribe != null) {
					try {
						if (tosubscribe.length > 0) {
							record.subscribe(tosubscribe, this);
						} else {
							record.subscribe(this);
						}
					} catch (MkvException e) {
					}
				}
			} else {
				synchronized (MkvMQSubscribe.this) {
					// Clearing rec makes getMkvRecord return null, so resume sends no reply until
					// the record is published again.
					MkvMQSubscribe.this.rec = null;
					MkvMQSubscribe.this.type = null;
				}
				if (conf.isExpireOnUnpublish()) {
					manager.closeSubscription(MkvMQSubscribe.this);
				}
			}
		}

		public void onTimeout() {
			// Fired by the timer from the constructor; close cancels that timer.
			manager.closeSubscription(MkvMQSubscribe.this);
		}
	}
}
