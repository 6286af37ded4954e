package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.PrivateMkvProxy;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvMQAckRequestListener;
import com.selvolix.mkv.events.MkvMQListener;
import com.selvolix.mkv.events.MkvMQSubscribeListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.MkvTimerService;

import java.util.HashMap;
import java.util.Map;

/**
 * 'Manager' class for the MkvMessageQueue service. 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQManager {

	private MkvTimerService timer;

	/**
	 * Must run before create, createSubscription or stop, because timer and stats stay null until
	 * here and those paths use them.
	 */
	void start() {
		timer = new MkvTimerService(mkv, "MkvMQManager Timer");

		stats = new CustomStats(mkv);
	}

	void updateMQPut() {
		stats.updateMQPut();
	}

	void updateMQSup() {
		stats.updateMQSup();
	}

	private CustomStats stats;
	private final Mkv mkv;
	private final Map subscriptions; /* <topic name,MkvMQSubscribe> */

	MkvMQManager(final Mkv mkv) {
		this.subscriptions = new HashMap();
		this.mkv = mkv;
	}

	void stop() {
		timer.stop();
	}

	/**
	 * Produces and out a MkvMQ instance by means of the 'manager'
	 * 
	 * @param name
	 *            the name of the out queue
	 * @param type
	 *            the MkvType of the queue
	 * @param conf
	 *            the configuration parameters of the queue
	 * @return the MkvMQ output queue
	 * @throws MkvException
	 */
	public MkvMQ create(final String name, final MkvType type, final MkvMQConf conf) throws MkvException {
		// Callers without a listener get MkvMQ.dummyListener, so the full overload never sees a
		// null listener from here.
		return create(name, type, conf, MkvMQ.dummyListener);
	}

	/**
	 * Produces and out a MkvMQ instance by means of the 'manager'
	 * 
	 * @param name
	 *            the name of the out queue
	 * @param type
	 *            the MkvType of the queue
	 * @param conf
	 *            the configuration parameters of the queue
	 * @param lner
	 *            the listener of the queue
	 * @return the MkvMQ output queue
	 * @throws MkvException
	 */
	public MkvMQ create(final String name, final MkvType type, final MkvMQConf conf, final MkvMQListener lner)
			throws MkvException {
		if (name == null || type == null || conf == null || lner == null) {
			throw new NullPointerException();
		}
		String typename = type.getName();
		// The queue suffix goes before "@ENT": "Trade@ENT" becomes "Trade:QUEUE@ENT" (4 is the
		// length of "@ENT"), while "Trade" becomes "Trade:QUEUE".
		if (typename.endsWith("@ENT")) {
			typename = typename.substring(0, typename.length() - 4) + ":QUEUE@ENT";
		} else {
			typename += ":QUEUE";
		}
		MkvType exttype;
		// Holding the publish manager's lock makes the lookup and the create-and-publish one step
		// for callers that lock the same object, so two of them cannot both create the type.
		synchronized (this.mkv.getPublishManager()) {
			exttype = this.mkv.getPublishManager().getMkvType(typename);
			if (exttype != null) {
				// the existing queue type must be the user type followed by the 5 queue fields
				if (type.size() + MkvMQ.EXTFIELDNUM != exttype.size()) {
					throw new MkvException("Queue type " + exttype.getName() + " already exists,"
							+ " but it does not have a compatible structure");
				}
				// Each user field must match the existing queue type by name and field type, in
				// the same order.
				for (int i = 0; i < type.size(); i++) {
					if (!type.getFieldName(i).equals(exttype.getFieldName(i))
							|| !type.getFieldType(i).equals(exttype.getFieldType(i))) {
						throw new MkvException("Queue type " + exttype.getName() + " already exists,"
								+ " but it does not have a compatible structure");
					}
				}
				// The trailing queue fields must match EXTFIELDNAME and EXTFIELDTYPE, starting
				// right after the user fields.
				for (int i = 0; i < MkvMQ.EXTFIELDNUM; i++) {
					if (!exttype.getFieldName(type.size() + i).equals(MkvMQ.EXTFIELDNAME[i])
							|| !exttype.getFieldType(type.size() + i).equals(MkvMQ.EXTFIELDTYPE[i])) {
						throw new MkvException("Queue type " + exttype.getName() + " already exists,"
								+ " but it does not have a compatible structure");
					}
				}
			} else {
				// Layout is the user fields, then the 5 queue fields; with 3 user fields the array
				// has 8 slots and the queue fields fill 3 to 7.
				final String[] fields = new String[type.size() + MkvMQ.EXTFIELDNUM];
				final MkvFieldType[] types = new MkvFieldType[type.size() + MkvMQ.EXTFIELDNUM];
				for (int i = 0; i < type.size(); i++) {
					fields[i] = type.getFieldName(i);
					types[i] = type.getFieldType(i);
				}
				for (int i = 0; i < MkvMQ.EXTFIELDNUM; i++) {
					fields[type.size() + i] = MkvMQ.EXTFIELDNAME[i];
					types[type.size() + i] = MkvMQ.EXTFIELDTYPE[i];
				}
				try {
					exttype = PrivateMkvProxy.createMkvType(this.mkv, typename, fields, types);
				} catch (final MkvException e) {
					throw new MkvException("Cannot create queue type " + typename, e);
				}
				try {
					exttype.publish();
				} catch (final MkvException e) {
					throw new MkvException("Cannot publish queue type " + exttype.getName(), e);
				}
			}
		}
		final MkvMQ res = new MkvMQ(this, name, type, exttype, conf, lner);
		stats.updateMQPubLocal();
		return res;
	}

	/**
	 * Creates and initializes a subscriber to the provided topic into the
	 * 'manager'
	 * 
	 * @param messagequeue
	 *            to which it has to be subscribed
	 * @param lner
	 *            the MkvMQListerner of the subsciber
	 * @param conf
	 *            the configuration of the subcriber
	 * @return the created MkvMQSubscribe object, or null if a subscription
	 *         to the topic already exists
	 */
	public MkvMQSubscribe createSubscription(final String messagequeue, final MkvMQSubscribeListener lner,
			final MkvMQSubscribeConf conf) {
		return _createSubscription(messagequeue, lner, conf, null);
	}

	/**
	 * Creates and initializes a subscriber to the provided topic into the
	 * 'manager' with an ack request listener
	 * 
	 * @param messagequeue
	 *            to which it has to be subscribed
	 * @param lner
	 *            the MkvMQListerner of the subsciber
	 * @param conf
	 *            the configuration of the subcriber
	 * @param ackReqLner
	 *            the ackRequestListener
	 * @return the created MkvMQSubscribe object, or null if a subscription
	 *         to the topic already exists
	 */
	public MkvMQSubscribe createSubscription(final String messagequeue, final MkvMQSubscribeListener lner,
			final MkvMQSubscribeConf conf, final MkvMQAckRequestListener ackReqLner) {
		if (ackReqLner == null) {
			throw new NullPointerException();
		}
		return _createSubscription(messagequeue, lner, conf, ackReqLner);
	}

	/**
	 * The real implementation, private
	 */
	private MkvMQSubscribe _createSubscription(final String messagequeue, final MkvMQSubscribeListener lner,
			final MkvMQSubscribeConf conf, final MkvMQAckRequestListener ackReqLner) {
		if (messagequeue == null || lner == null || conf == null) {
			throw new NullPointerException();
		}
		MkvMQSubscribe res = null;
		synchronized (this.subscriptions) {
			// Subscriptions are keyed by queue name; a second request for the same name returns
			// null and keeps the first one.
			if (!this.subscriptions.containsKey(messagequeue)) {
				res = new MkvMQSubscribe(this, messagequeue, lner, conf, ackReqLner);
				this.subscriptions.put(messagequeue, res);
			}
		}
		if (res != null)
			stats.updateMQSubLocal();
		return res;
	}

	public MkvMQSubscribe getSubscription(final String messagequeue) {
		if (messagequeue == null) {
			throw new NullPointerException();
		}
		synchronized (subscriptions) {
			return (MkvMQSubscribe) subscriptions.get(messagequeue);
		}
	}

	/**
	 * Closes a subscriber relative to the provided topic
	 * 
	 * @param sub
	 *            the MkvMQSubscribe to be closed
	 */
	public void closeSubscription(final MkvMQSubscribe sub) {
		if (sub == null) {
			throw new NullPointerException();
		}
		synchronized (subscriptions) {
			// Reentrant call on the same monitor. The entry is removed only if it is this very
			// instance, so closing an older subscription does not drop a newer one with the same
			// name.
			MkvMQSubscribe tmp = getSubscription(sub.getName());
			if (tmp == sub) {
				subscriptions.remove(sub.getName());
			}
		}
		// Runs outside the lock and also runs when the subscription was no longer registered.
		sub.close();
	}

	MkvTimerService getTimer() {
		return timer;
	}

	Mkv getMkv() {
		return mkv;
	}
}
