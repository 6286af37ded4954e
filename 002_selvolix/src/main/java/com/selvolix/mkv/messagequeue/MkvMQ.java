package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.GlobalEventListener;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.PrivateMkvProxy;
import com.selvolix.mkv.PrivateMkvRecord;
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
import com.selvolix.utils.MkvTimerRequest;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class represents a MkvMessageQueue on publisher side.
 * 
 * Exceptions thrown by user-defined global event listeners are logged at level 100.
 *
 */
@Keep @KeepPublicClassMemberNames
public class MkvMQ {
	
	final static int EXTFIELDNUM = 5;
	
	static String[] EXTFIELDNAME = new String[] {
		"_Id",		//0
		"_Action",	//1
		"_Status",	//2
		"_SeqNo",	//3
		"_AckFlag"	//4
	};
	static MkvFieldType[] EXTFIELDTYPE =new MkvFieldType[] {
		MkvFieldType.STR,	//0
		MkvFieldType.INT,	//1
		MkvFieldType.INT,	//2
		MkvFieldType.INT,	//3
		MkvFieldType.INT	//4
	};

	private final MkvMQManager manager;
	
	/*
	 * The underlying MkvRecord for this MQ
	 */
	private final MkvMessageQueueRecord rec;
	/*
	 * The enqueued messages
	 */
	private final List cache;
	/*
	 * The sliding window
	 */
	private Object[][] window;
	private boolean is_subscribed = false;
	private boolean is_closed = false;
	private boolean is_destroyed = false;
	private boolean wait_ack = true;
	private int toSend = 0;
	private int ack = 0;
	/*
	 * The configuration for this MQ
	 */
	private final MkvMQConf conf;
	/*
	 * The timer request used for the timeout function
	 */
	private final MkvTimerRequest timer_req;
	/*
	 * The timer request scheduled by close
	 */
	private volatile MkvTimerRequest close_timer_req = null;
	private String error = "";
	private MkvType t_orig;
	private MkvSupply dummy;
	private final MkvMQListener lner;
	private int lastAck = -1;
	private int txCnt = 0;
	private int enqueuedFlushes = 0;
	private List ackReplyListenersToCall;
	private boolean congested = true;
	
	static final MkvMQListener dummyListener = new MkvMQListener() {
		public void onDestroy(Iterator pendingUpdatesIterator) {
		}		
	};

	/**
	 * Constructor for a newly created message queue.
	 * 
	 * @param manager
	 *            the parent manager of this MkvMQ
	 * @param name
	 *            the name of this MkvMQ
	 * @param type
	 *            the MkvType of each message contained in this MkvMQ
	 * @param exttype
	 *            the extended MkvType including the underlying MkvType and the extension fields
	 * @param lner
	 *            the MkvMQListener for this MkvMQ
	 * @throws MkvException
	 */
	MkvMQ(MkvMQManager manager, String name, MkvType type, MkvType exttype, MkvMQConf mq_conf, MkvMQListener lner) throws MkvException {
		this.manager = manager;
		this.conf = new MkvMQConf(mq_conf);
		this.rec = new MkvMessageQueueRecord(name, exttype);
		this.t_orig = type;
		this.cache = new LinkedList();
		this.window = new Object[conf.getFlowSize()][];
		this.ackReplyListenersToCall = new LinkedList();
		Object[] dummyImage = new Object[type.size()];
		for (int i = 0; i < dummyImage.length; i++) {
			switch(type.getFieldType(i).intValue()) {
				case 0:
					dummyImage[i] = "";
					break;
				case 1:
					dummyImage[i] = new Double(0.0);
					break;
				default:
					dummyImage[i] = new Integer(0);
			}
		}
		this.dummy = MkvSupplyFactory.create(dummyImage);
		this.lner = lner;
		rec.publish();
		rec.supply(new String[] {"_Status", "_SeqNo", "_AckFlag"}, new Object[] {new Integer(5), new Integer(-1), new Integer(++ack)});
		if (conf.getTimeout() > 0)
			this.timer_req = manager.getTimer().schedule(rec, conf.getTimeout() * 1000000000L);
		else
			this.timer_req = null;
	}
	
	public void destroy() {
		Object[][] unacknowledged = null;
		String exttype = null;
		synchronized(rec) {
			if (is_destroyed) return;
			is_destroyed = true;
			if (lner != dummyListener) {
				unacknowledged = new Object[getSupplyCountInCache() + toSend - lastAck - 1][];
				int j = 0;
				for (int i = lastAck+1; i < toSend; i++) {
					unacknowledged[j++] = window[i];
				}
				Iterator it = cache.iterator();
				while (it.hasNext()) {
					Object elem = it.next();
					if (!(elem instanceof MkvMQAckReplyListener)) {
						unacknowledged[j++] = (Object[])elem;
					}
				}
			}
			is_closed = true;
			cache.clear();
			ackReplyListenersToCall.clear();
			enqueuedFlushes = 0;
			Arrays.fill(window, null);
		}
		if (unacknowledged != null) {
			lner.onDestroy(new UpdatesIterator(unacknowledged));
		}
		if (timer_req != null)
			manager.getTimer().cancel(timer_req);
		if (close_timer_req != null)
			manager.getTimer().cancel(close_timer_req);
		try {
			Mkv mkv = Mkv.getInstance();
			if (mkv == null) return;
			MkvPublishManager pm = mkv.getPublishManager();
			synchronized (pm) {
				exttype = rec.getType();
				rec.unpublish();
				if (exttype != null && !pm.typeHasRecords(exttype)) {
					MkvType type = pm.getMkvType(exttype);
					if (type != null)
						type.unpublish();
				}
			}
		} catch (MkvException mkve) {}
	}

	/**
	 * This is a private implementation of the MkvMQUpdate interface
	 */
	private class MkvMQUpdate_Impl implements MkvMQUpdate {
		final MkvMQAction action;
		final String record;
		final MkvSupply supply;
		public MkvMQUpdate_Impl(Object[] values) {
			this.record = (String)values[values.length - 5];
			this.action = MkvMQAction.get((Integer)values[values.length - 4]);
			MkvSupplyBuilder sb = new MkvSupplyBuilder(t_orig);
			for (int i = 0; i < t_orig.size(); i++) {
				sb.setField(i, values[i]);
			}
			this.supply = sb.getSupply();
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
	 * This is a private implementation of an iterator that presents the unacknowledged messages as MkvMQUpdate objects
	 * when the queue is destroyed.
	 *
	 */
	private class UpdatesIterator implements Iterator {
		private int idx = 0;
		private final Object[][] updates;
		UpdatesIterator(Object[][] updates) {
			this.updates = updates;
		}
		public boolean hasNext() {
			return idx < updates.length;
		}
		public Object next() {
			if (idx < updates.length) {
				return new MkvMQUpdate_Impl(updates[idx++]);
			}
			throw new NoSuchElementException();
		}
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Puts a new message containing the supplied action into the message queue.
	 * No record is included in this message.
	 * 
	 * @param action
	 *            the MkvMQAction to send
	 * @throws MkvMQClosedException
	 *             if the queue has been closed
	 * @throws MkvMQFullException
	 *             when MkvMQConf.getMaxSize is valued and the number of messages in the cache has reached getMaxSize
	 * @throws MkvException
	 *             if the queue encounter internal errors
	 */
	public void put(MkvMQAction action) throws MkvMQClosedException,
			MkvMQFullException, MkvException {		
		put(dummy, "", action);
	}
	
	/**
	 * Puts a new message queue to the queue containing the supplied MkvSupply plus ADD action
	 * 
	 * @param supply
	 *            the MkvSupply to send
	 * @throws MkvMQClosedException
	 *             if the queue has been closed
	 * @throws MkvMQFullException
	 *             when MkvMQConf.getMaxSize is valued and the number of messages in the cache has reached getMaxSize
	 * @throws MkvInvalidSupplyException
	 *             if the supply does not correspond to the MkvMQ mkv type
	 * @throws MkvException
	 *             if the queue encounter internal errors
	 */
	public void put(MkvSupply supply)
			throws MkvMQClosedException, MkvMQFullException,
			MkvInvalidSupplyException, MkvException {
		put(supply, "", MkvMQAction.ADD);
	}

	/**
	 * Puts a new message queue to the queue containing the supplied MkvSupply plus ADD action and the pid
	 * 
	 * @param supply
	 *            the MkvSupply to send
	 * @param record
	 *            the record identifier  
	 * @throws MkvMQClosedException
	 *             if the queue has been closed
	 * @throws MkvMQFullException
	 *             when MkvMQConf.getMaxSize is valued and the number of messages in the cache has reached getMaxSize
	 * @throws MkvInvalidSupplyException
	 *             if the supply does not correspond to the MkvMQ mkv type
	 * @throws MkvException
	 *             if the queue encounter internal errors
	 */
	public void put(MkvSupply supply, String record)
			throws MkvMQClosedException, MkvMQFullException,
			MkvInvalidSupplyException, MkvException {
		put(supply, record, MkvMQAction.ADD);
	}

	/**
	 * Puts a new message queue to the queue containing the supplied MkvSupply plus USER action and the pid
	 * 
	 * @param supply
	 *            the MkvSupply to send
	 * @param userAction 
	 * 			  the user action string           
	 * @throws MkvMQClosedException
	 *             if the queue has been closed
	 * @throws MkvMQFullException
	 *             when MkvMQConf.getMaxSize is valued and the number of messages in the cache has reached getMaxSize
	 * @throws MkvInvalidSupplyException
	 *             if the supply does not correspond to the MkvMQ mkv type
	 * @throws MkvException
	 *             if the queue encounter internal errors
	 */
	public void putUserAction(MkvSupply supply, String userAction) throws MkvMQClosedException, MkvMQFullException, MkvInvalidSupplyException, MkvException {
		put(supply, userAction, MkvMQAction.USER);
	}

	/**
	 * Puts a new message queue to the queue containing the supplied MkvSupply plus USER action and the pid
	 * 
	 * @param userAction 
	 * 			  the user action string           
	 * @throws MkvMQClosedException
	 *             if the queue has been closed
	 * @throws MkvMQFullException
	 *             when MkvMQConf.getMaxSize is valued and the number of messages in the cache has reached getMaxSize
	 * @throws MkvInvalidSupplyException
	 *             if the supply does not correspond to the MkvMQ mkv type
	 * @throws MkvException
	 *             if the queue encounter internal errors
	 */
	public void putUserAction(String userAction) throws MkvMQClosedException, MkvMQFullException, MkvInvalidSupplyException, MkvException {
		put(dummy, userAction, MkvMQAction.USER);
	}

	/**
	 * Puts a new message queue to the queue containing the supplied MkvSupply plus action and the pid
	 * 
	 * @param supply
	 *            the MkvSupply to send
	 * @param record
	 *            the record identifier  
	 * @param action
	 *            the MkvMQAction to send
	 * @throws MkvMQClosedException
	 *             if the queue has been closed
	 * @throws MkvMQFullException
	 *             when MkvMQConf.getMaxSize is valued and the number of messages in the cache has reached getMaxSize
	 * @throws MkvInvalidSupplyException
	 *             if the supply does not correspond to the MkvMQ mkv type
	 * @throws MkvException
	 *             if the queue encounter internal errors
	 */
	public void put(MkvSupply supply, String record, MkvMQAction action)
			throws MkvMQClosedException, MkvMQFullException,
			MkvInvalidSupplyException, MkvException {
		if (record == null || action == null || supply == null)
			throw new NullPointerException();
		Object[] newsupply = new Object[t_orig.size() + EXTFIELDNUM];
		for (int i = 0; i < t_orig.size(); i++) {
			if (supply.isSet(i)) { 
				if (supply.getType(i) == MkvFieldType.STR) {
					newsupply[i] = supply.getString(i);
				} else {
					newsupply[i] = supply.getObject(i);
				}
			}
			if (t_orig.getFieldType(i).isCompatible(supply.getType(i)) == false) {
				throw new MkvInvalidSupplyException("Wrong supply: field {" + i + "} should be of type {" + t_orig.getFieldType(i) + "}");
			}
		}
		newsupply[t_orig.size()] = record;
		newsupply[t_orig.size() + 1] = new Integer(action.intValue());
		synchronized (rec) {
			if (is_closed) throw new MkvMQClosedException();
			if (conf.getMaxSize() > 0) {
				if (getSupplyCountInCache() >= conf.getMaxSize()) {
					throw new MkvMQFullException();
				}
			}
			if (is_subscribed && !wait_ack && cache.isEmpty()) {
				if (toSend + 1 >= conf.getFlowSize()) {
						wait_ack = true;
						newsupply[newsupply.length - 1] = new Integer(++ack);
						newsupply[newsupply.length - 3] = new Integer(5);
				} else {
					newsupply[newsupply.length - 1] = new Integer(0);
					newsupply[newsupply.length - 3] = new Integer(2);
				}
				newsupply[newsupply.length - 2] = new Integer(toSend);
				window[toSend] = newsupply;
				toSend++;
				sendSupply(newsupply, wait_ack);
			} else {
				cache.add(newsupply);
			}
		}
		this.manager.updateMQPut();
	}

	/**
	 * Returns the number of messages waiting in the cache to be sent to the subscriber
	 * 
	 * @return the number of accumulated messages
	 */
	public int getSize() {
		synchronized (rec) {
			return getSupplyCountInCache();
		}
	}
	
	/**
	 * Flush the current accumulated messages.
	 * Messages are sent out to the subscriber without waiting MkvMQConf.getFlowSize values.
	 * 
	 * @throws MkvMQClosedException
	 *             if the queue has been closed
	 * 
	 */
	public void flush() throws MkvMQClosedException {
		synchronized (rec) {
			if (is_closed) throw new MkvMQClosedException();
			if (!wait_ack && window[0] != null) {
				wait_ack = true;
				try {
					rec.supply(new String[] {"_Status", "_AckFlag"}, new Object[] {new Integer(5), new Integer(++ack)});
				} catch (MkvException notlogged) { }
			}
		}
		notifyFlush();
	}

	private void notifyFlush() {
		for (GlobalEventListener g : manager.mkv.getGlobalEventListners()) {
            try {
                g.onQueueFlush(this);
            } 
            catch (Throwable t) {
            	if (PrivateMkvProxy.checkLog(manager.mkv, 100))
            		PrivateMkvProxy.addLog(manager.mkv, 100, "PSH:ERROR Exception in user-defined listener", t);
            }
        }
	}
	
	/**
	 * Flushes the current accumulated messages and registers listener to notify when messages have been acknowledged 
	 * by the subscriber
	 * Flush is sent out to the subscriber without waiting MkvMQConf.getFlowSize values.
	 * 
	 * @param ackReplyLner
	 * 			its onAckReply method is called when the subscriber has acknowledged that all the messages previous to the flush are
	 * 			consumed
	 * @throws MkvMQClosedException
	 *             if the queue has been closed
	 * 
	 */
	public void flush(MkvMQAckReplyListener ackReplyLner) throws MkvMQClosedException {
		if (ackReplyLner == null) throw new NullPointerException();
		synchronized (rec) {
			if (is_closed) throw new MkvMQClosedException();
			if (cache.isEmpty()) {
				ackReplyListenersToCall.add(ackReplyLner);
				if (!wait_ack) {
					wait_ack = true;
					try {
						rec.supply(new String[] {"_Status", "_AckFlag"}, new Object[] {new Integer(5), new Integer(++ack)});
					} catch (MkvException notlogged) { }
				}
			} else {
				cache.add(ackReplyLner);
				enqueuedFlushes++;
			}
		}
		notifyFlush();
	}

	/**
	 * Set error for this queue 
	 * 
	 * @param error
	 *            the error text
	 *          
	 * @throws MkvException
	 * 			  if the queue is in closed state               
	 * 
	 */
	public void setError(String error) throws MkvException {
		if (error == null) throw new NullPointerException();
		synchronized (rec) {
			if (is_closed) throw new MkvException("Queue is closed");
			this.error = error;
			try {
				rec.supplyError((byte) 3, error);
			} catch (MkvException notlogged) { }
		}
	}
	
	/**
	 * Closes the message queue.
	 * 
	 * @param timeout
	 *            seconds to wait before destroying this message queue; when not positive no destroy is scheduled
	 */
	public void close(int timeout) {
		synchronized (rec) {
			if (is_closed) return;
			is_closed = true;
			if (is_subscribed && !wait_ack && cache.isEmpty()) {
				try {
					if (window[0] != null) {
						rec.supply(new String[] {"_Status", "_AckFlag" }, new Object[] {new Integer(5), new Integer(++ack)});
					} else {
						rec.supply(new String[] {"_Status", "_AckFlag" }, new Object[] {new Integer(1), new Integer(0)});
					}
				} catch (MkvException notlogged) { }
			}
		}
		if (timeout > 0) {
			if (timer_req != null)
				manager.getTimer().cancel(timer_req);
			close_timer_req = manager.getTimer().schedule(rec, timeout * 1000000000L);
		}
		for (GlobalEventListener g : manager.mkv.getGlobalEventListners()) {
            try {
                g.onQueueClose(this, timeout);
            } 
            catch (Throwable t) {
            	if (PrivateMkvProxy.checkLog(manager.mkv, 100))
            		PrivateMkvProxy.addLog(manager.mkv, 100, "PSH:ERROR Exception in user-defined listener", t);
            }
        }
	}

	/**
	 * Gets the MkvMQConf for this queue
	 * 
	 * @return a clone of the actual configuration of this queue
	 */
	public MkvMQConf getConf() {
		return new MkvMQConf(conf);
	}

	/**
	 * Gets the MkvType of this queue
	 * 
	 * @return the type name
	 */
	public String getType() {
		return t_orig.getName();
	}

	/**
	 * Gets the name of this queue
	 * 
	 * @return the queue name
	 */
	public String getName() {
		return rec.getName();
	}

	/**
	 * Send new flow to subscriber
	 */
	private void sendFlow() {
		synchronized (rec) {
			Arrays.fill(window, null);
			toSend = 0;
			lastAck = -1;
			if (cache.isEmpty()) {
				wait_ack = false;
				try {
					rec.supply(new String[] {"_Status", "_AckFlag" }, new Object[] {new Integer(is_closed ? 1 : 4), new Integer(0)});
				} catch (MkvException notlogged) { }
				return;
			}
			wait_ack = true;
			for (int j = 0; j < conf.getFlowSize() && !cache.isEmpty(); j++) {
				Object elem = cache.remove(0);
				Object[] req;
				if (elem instanceof MkvMQAckReplyListener) {
					ackReplyListenersToCall.add(elem);
					enqueuedFlushes--;
					while (!cache.isEmpty()) {
						elem = cache.get(0);
						if (!(elem instanceof MkvMQAckReplyListener))
							break;
						ackReplyListenersToCall.add(elem);
						enqueuedFlushes--;
						cache.remove(0);
					}
					req = window[j-1];
					req[req.length - 1] = new Integer(++ack);
					req[req.length - 3] = new Integer(5);
					break;
				}
				req = (Object[])elem;
				window[j] = req;
				if (cache.isEmpty() || j == conf.getFlowSize()-1) {
					req[req.length - 1] = new Integer(++ack);
					req[req.length - 3] = new Integer(5);
					while (!cache.isEmpty()) {
						elem = cache.get(0);
						if (!(elem instanceof MkvMQAckReplyListener))
							break;
						ackReplyListenersToCall.add(elem);
						cache.remove(0);
						enqueuedFlushes--;
					}
				} else {
					req[req.length - 1] = new Integer(0);
					req[req.length - 3] = new Integer(2);
				}
				req[req.length - 2] = new Integer(toSend++);
			}
		}
		this.sendReplay(0, false);
	}

	private int getSupplyCountInCache() {
		return cache.size() - enqueuedFlushes;
	}
	
	/**
	 * Send supply to subscriber
	 */
	private void sendReplay(int seqno, boolean replay) {
		int i = seqno;
		for (; i < window.length; i++) {
			Object[] req = window[i];
			if (req == null) break;
			if (replay) {
				if (	i == window.length - 1 ||  //Last element of window, message flush
						window[i+1] == null) { 
					req[req.length - 1] = new Integer(++ack);
					req[req.length - 3] = new Integer(5);
				} else {	//Common case
					req[req.length - 3] = new Integer(3);
				}
			}
			sendSupply(req, i == window.length - 1 || window[i+1] == null);
		}
	}
	
	private void sendSupply(Object[] req, boolean flush) {
		try {
			if (flush)
				manager.getMkv().getPlatform().startFlushBlock();
			rec.supply(MkvSupplyFactory.create(req));
		} catch (MkvException notlogged) { }
		finally {
			if (flush)
				manager.getMkv().getPlatform().endFlushBlock();
		}
	}

	/**
	 * This is a private implementation of the superclass MkvRecord class for the MkvMessageQueue
	 */
	private class MkvMessageQueueRecord extends PrivateMkvRecord implements MkvTransactable, MkvSubscribeable, MkvTimeoutListener {
		MkvMessageQueueRecord(String name, MkvType type) throws MkvException {
			super(MkvMQ.this.manager.getMkv(), name, type.getName());
		}
		public void onCall(MkvTransactionCallEvent event) {
			if (MkvMQ.this.timer_req != null && 
				MkvMQ.this.conf.getDisableTimeoutOnSubscribe())
					MkvMQ.this.manager.getTimer().cancel(MkvMQ.this.timer_req);
			MkvSupply sup = event.getSupply();
			if (MkvMQ.this.conf.getSubscriber().length() > 0 &&
				MkvMQ.this.conf.getSubscriber().equals(event.getCaller()) == false) {
				try {
					event.setResult((byte) 3, "2:Unexpected subscriber {" + MkvMQ.this.conf.getSubscriber() + "}");
				} catch (MkvException notlogged) { }
				return;
			}
			MkvMQ.this.txCnt++;
			//Check the _Status tag
			int seqNoIndex = this.getMkvType().getFieldIndex("_SeqNo");
			int statusIndex = this.getMkvType().getFieldIndex("_Status");
			if (sup != null && sup.isSet(statusIndex)) {
				try {
					int req_status = sup.getInt(statusIndex);
					if (req_status == 1) {
						MkvMQ.this.destroy();
						return;
					}
				} catch (MkvException wrongtype) {
					try {
						event.setResult((byte) 2, "2:_Status field is not integer type");
					} catch (MkvException notlogged) { }
					return;
				}
			}
			//Check the value of _SeqNo parameter
			if (sup != null && sup.isSet(seqNoIndex)) {
				int seqNo = 0;
				try {
					seqNo = sup.getInt(seqNoIndex);
				} catch (MkvException wrongtype) {
					try {
						event.setResult((byte) 2, "2:_SeqNo field is not integer type");
					} catch (MkvException notlogged) { }
					return;
				}
				if (seqNo >= 0 && seqNo <= MkvMQ.this.window.length) {
					try {
						event.setResult((byte) 0, "0:Ok _SeqNo {" + seqNo + "}");
					} catch (MkvException notlogged) { }
					List clonedList = null;
					synchronized (MkvMQ.this.rec) {
						MkvMQ.this.is_subscribed = true;
						MkvMQ.this.lastAck = seqNo - 1;
						if (seqNo >= MkvMQ.this.toSend) {
							clonedList = new LinkedList();
							while (!MkvMQ.this.ackReplyListenersToCall.isEmpty()) {
								clonedList.add(MkvMQ.this.ackReplyListenersToCall.remove(0));
							}
							MkvMQ.this.sendFlow();
						} else {
							MkvMQ.this.sendReplay(seqNo, true);
						}
					}
					if (clonedList != null) {
						while (!clonedList.isEmpty()) {
							MkvMQAckReplyListener lner = (MkvMQAckReplyListener)clonedList.remove(0);
							lner.onAckReply(MkvMQ.this);
						}
					}
					MkvMQ.this.congested = isSuscribedByCongested();
				} else {
					try {
						event.setResult((byte) 3, "3:_SeqNo value is not valid {" + seqNo + "}");
					} catch (MkvException notlogged) { }
				}
				return;
			}
			try {
				event.setResult((byte) 1, "1:_SeqNo field missing");
			} catch (MkvException notlogged) { }
		}
		@Override
		public void onTimeout() {
			MkvMQ.this.destroy();
		}
		@Override
		public void onSubscribe() {
			if (isRemotelySubscribed() == false) {
				if (MkvMQ.this.conf.isExpireOnUnsubscribe() && MkvMQ.this.txCnt != 0) {
					MkvMQ.this.destroy();
				} else {
					try {
						MkvMQ.this.flush();
					} catch (MkvException notlogged) {}
				}
				MkvMQ.this.congested = true;
			}
				
		}
	}
}
