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
 * The MkvMQManager class represents the main entry point of the Message Queue
 * API.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQManager {

	/**
	 * Queue name to MkvMQSubscribe; every access is synchronized on this map.
	 */
	private final Map subscriptions = new HashMap();
	final Mkv mkv;
	private MkvTimerService timer;
	private CustomStats stats;

	/**
	 * Must run before create, createSubscription, the update methods and stop, since timer and
	 * stats are null until then.
	 */
	void start() {
		timer = new MkvTimerService(mkv, "MkvMQManager Timer");
		this.stats = new CustomStats(mkv);
	}

	void updateMQPut() {
		this.stats.updateMQPut();
	}

	void updateMQSup() {
		this.stats.updateMQSup();
	}

	MkvMQManager(Mkv mkv) {
		this.mkv = mkv;
	}

	void stop() {
		timer.stop();
	}

	/**
	 * Creates a new Publish MkvMQ for the later publication of messages.
	 * 
	 * @param name
	 *            name of the message queue
	 * @param type
	 *            record structure of the message queue
	 * @param conf
	 *            additional configurations and rules for the message queue
	 * @throws MkvException
	 *             if the queue type already exists with an incompatible
	 *             structure, or cannot be created or published
	 */
	public MkvMQ create(String name, MkvType type, MkvMQConf conf)
			throws MkvException {
		// Uses the shared dummy listener so the four-argument overload's non-null check passes.
		return create(name, type, conf, MkvMQ.dummyListener);
	}

	/**
	 * Creates a new Publish MkvMQ for the later publication of messages,
	 * notifying the supplied listener.
	 * 
	 * @param name
	 *            the name of the message queue
	 * @param type
	 *            the structure of the message queue
	 * @param conf
	 *            additional configurations and rules for the message queue
	 * @param lner
	 *            listener for the message queue
	 * @throws MkvException
	 *             if the queue type already exists with an incompatible
	 *             structure, or cannot be created or published
	 */
	public MkvMQ create(String name, MkvType type, MkvMQConf conf,
			MkvMQListener lner) throws MkvException {
		if (name == null || type == null || conf == null || lner == null)
			throw new NullPointerException();

		String typename = type.getName();
		MkvType exttype;
		// The 4 stripped characters are "@ENT", which stays the suffix: "Price@ENT" becomes
		// "Price:QUEUE@ENT", "Price" becomes "Price:QUEUE".
		if (typename.endsWith("@ENT"))
			typename = typename.substring(0, typename.length() - 4) + ":QUEUE@ENT";
		else
			typename = typename + ":QUEUE";

		// test if another type exists with same extended fields
		synchronized (this.mkv.getPublishManager()) {
			// Lookup and creation run under the publish manager's monitor, so another create call
			// cannot make the same type between the check and the creation.
			exttype = this.mkv.getPublishManager().getMkvType(typename);
			if (exttype != null) {
				// a type exists, check compatibilty
				// of the additional fields
				if (type.size() + 5 != exttype.size())
					throw new MkvException("Queue type " + exttype.getName()
							+ " already exists, but it does "
							+ "not have a compatible structure");

				// An existing queue type must hold the user fields first, with the same names,
				// types and order. The size check above keeps these indexes in bounds.
				for (int i = 0; i < type.size(); i++) {
					if (!type.getFieldName(i).equals(exttype.getFieldName(i))
							|| !type.getFieldType(i).equals(
									exttype.getFieldType(i)))
						throw new MkvException("Queue type "
								+ exttype.getName()
								+ " already exists, but it does "
								+ "not have a compatible structure");
				}
				// already exists type has our copy of the external fields
				for (int i = 0; i < 5; i++) {
					// The last five fields must match EXTFIELDNAME and EXTFIELDTYPE in order.
					if (!exttype.getFieldName(type.size() + i).equals(
							MkvMQ.EXTFIELDNAME[i])
							|| !exttype.getFieldType(type.size() + i).equals(
									MkvMQ.EXTFIELDTYPE[i]))
						throw new MkvException("Queue type "
								+ exttype.getName()
								+ " already exists, but it does "
								+ "not have a compatible structure");
				}
			} else {
				// create additional fields
				String fields[] = new String[type.size() + 5];
				MkvFieldType types[] = new MkvFieldType[type.size() + 5];
				// Layout is user fields at 0..n-1, then the five extension fields; 3 user fields
				// give 8 in all.
				for (int i = 0; i < type.size(); i++) {
					fields[i] = type.getFieldName(i);
					types[i] = type.getFieldType(i);
				}

				for (int i = 0; i < 5; i++) {
					fields[type.size() + i] = MkvMQ.EXTFIELDNAME[i];
					types[type.size() + i] = MkvMQ.EXTFIELDTYPE[i];
				}

				try {
					exttype = PrivateMkvProxy.createMkvType(this.mkv, typename,
							fields, types);
				} catch (MkvException mkve) {
					// Rethrown with the cause attached so callers see which queue type failed.
					throw new MkvException("Cannot create queue type "
							+ typename, mkve);
				}

				try {
					exttype.publish();
				} catch (MkvException mkve) {
					throw new MkvException("Cannot publish queue type "
							+ exttype.getName(), mkve);
				}
			}
		}
		MkvMQ res = new MkvMQ(this, name, type, exttype, conf, lner);
		stats.updateMQPubLocal();
		return res;
	}

	/**
	 * Creates a new Subscribe MkvMQ subscription for the listener supplied by
	 * the user.
	 * 
	 * @param messagequeue
	 *            name of the message queue
	 * @param lner
	 *            listener for the message queue
	 * @param conf
	 *            additional configurations and rules for the message queue
	 * @return The newly created MkvMQSubscribe with the provided name, or null
	 *         if a subscription with that name already exists.
	 */
	public MkvMQSubscribe createSubscription(String messagequeue,
			MkvMQSubscribeListener lner, MkvMQSubscribeConf conf) {
		return _createSubscription(messagequeue, lner, conf, null);
	}

	/**
	 * Creates a new Subscribe MkvMQ subscription for the listener supplied by
	 * the user with an <i>MkvMQAckRequestListener</i>.
	 * 
	 * @param messagequeue
	 *            name of the message queue
	 * @param lner
	 *            listener for the message queue
	 * @param conf
	 *            additional configurations and rules for the message queue
	 * @param ackReqLner
	 *            requested acknowledgements listener
	 * 
	 * @return The newly created MkvMQSubscribe with the provided name, or null
	 *         if a subscription with that name already exists.
	 */
	public MkvMQSubscribe createSubscription(String messagequeue,
			MkvMQSubscribeListener lner, MkvMQSubscribeConf conf,
			MkvMQAckRequestListener ackReqLner) {
		// Only the plain overload may pass a null ack listener.
		if (ackReqLner == null)
			throw new NullPointerException();

		return _createSubscription(messagequeue, lner, conf, ackReqLner);
	}

	private MkvMQSubscribe _createSubscription(String messagequeue,
			MkvMQSubscribeListener lner, MkvMQSubscribeConf conf,
			MkvMQAckRequestListener ackReqLner) {
		if (messagequeue == null || lner == null || conf == null)
			throw new NullPointerException();

		MkvMQSubscribe res = null;
		// Check and insert under one lock, so of two callers with the same name only one creates;
		// the other gets null, not the existing subscription.
		synchronized (subscriptions) {
			if (!subscriptions.containsKey(messagequeue)) {
				res = new MkvMQSubscribe(this, messagequeue, lner, conf,
						ackReqLner);
				subscriptions.put(messagequeue, res);
			}
		}
		// Counted only when a subscription is created, by either overload.
		if (res != null)
			this.stats.updateMQSubLocal();
		return res;
	}

	/**
	 * Retrieves an already created MkvMQSubscribe with the provided name.
	 * 
	 * @param messagequeue
	 *            name of the message queue
	 * @return An MkvMQSubscribe or null, if the object has not been created or
	 *         has been closed
	 * 
	 */
	public MkvMQSubscribe getSubscription(String messagequeue) {
		if (messagequeue == null)
			throw new NullPointerException();
		MkvMQSubscribe subscribe;
		synchronized (subscriptions) {
			subscribe = (MkvMQSubscribe) subscriptions.get(messagequeue);
		}
		return subscribe;
	}

	public void closeSubscription(MkvMQSubscribe sub) {
		if (sub == null)
			throw new NullPointerException();

		synchronized (subscriptions) {
			// Reentrant lock taken again by getSubscription. The mapping is removed only if it
			// still points to this instance, so closing an older subscription keeps a newer one
			// with the same name.
			MkvMQSubscribe tmp = getSubscription(sub.getName());
			if (tmp == sub)
				subscriptions.remove(sub.getName());
		}
		// Runs outside the lock, even when sub was not registered.
		sub.close();
	}

	MkvTimerService getTimer() {
		return timer;
	}

	Mkv getMkv() {
		return mkv;
	}

}
