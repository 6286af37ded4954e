/*
 * Creates message queues and keeps at most one subscription per queue name. create builds a queue
 * type name from the caller's type. It reuses an existing type of that name only if it holds the
 * caller's fields followed by the system fields, and otherwise builds and publishes such a type.
 * initialize must run before create, the dispatcher methods or stopTimer, because timer and
 * dispatcher stay null until then. The publish manager's monitor is always taken before the
 * subscriptions monitor.
 */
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
import com.selvolix.utils.Timer;

import java.util.HashMap;
import java.util.Map;

@Keep
@KeepPublicClassMemberNames
public class MkvMQManager {
	/**
	 * Maps queue name to its MkvMQSubscribe and is guarded by its own monitor.
	 */
	private final Map subscriptions = new HashMap();

	final Mkv mkv;
	private Timer timer;
	private MqStats dispatcher;

	// package protected
	void initialize() {
		this.timer = new Timer(mkv, "MkvMQManager Timer");
		this.dispatcher = new MqStats(this.mkv);
	}

	void startDispatcher() {
		this.dispatcher.incrementPut();
	}

	void stopDispatcher() {
		this.dispatcher.incrementSup();
	}

	// package protected
	MkvMQManager(Mkv mkv) {
		this.mkv = mkv;
	}

	// package protected
	void stopTimer() {
		this.timer.stop();
	}

	public MkvMQ create(String name, MkvType type, MkvMQConf conf)
			throws MkvException {
		// Passes MkvMQ.NOOP_LISTENER, so callers without a listener still get past the null check.
		return create(name, type, conf, MkvMQ.NOOP_LISTENER);
	}

	public MkvMQ create(String name, MkvType type, MkvMQConf conf,
			MkvMQListener lner) throws MkvException {
		if (name == null || type == null || conf == null || lner == null) {
			throw new NullPointerException();
		}

		String typename = type.getName();

		// The queue suffix goes before the 4-character "@ENT" ending, so "Trade@ENT" becomes
		// "Trade:QUEUE@ENT", while "Trade" becomes "Trade:QUEUE".
		if (typename.endsWith("@ENT")) {
			typename = typename.substring(0, typename.length() - 4) + ":QUEUE@ENT";
		} else {
			typename = typename + ":QUEUE";
		}

		MkvType exttype = null;
		MkvMQ res;

		// Holding this monitor makes the lookup and creation one step, so two concurrent create
		// calls cannot both miss the type and both create it.
		synchronized (this.mkv.getPublishManager()) {
			exttype = this.mkv.getPublishManager().getMkvType(typename);

			// An existing type matches only if it has exactly type.size() plus SYSTEM_FIELD_COUNT
			// fields. The caller's fields must come first, matching in name and type, with the
			// system fields after them. With 3 caller fields, the system fields are checked from
			// index 3 on.
			if (exttype != null) {
				// checks if existing one has the correct format

				if (type.size() + MkvMQ.SYSTEM_FIELD_COUNT != exttype.size()) {
					throw new MkvException("Queue type " + exttype.getName()
							+ " already exists,"
							+ " but it does not have a compatible structure");
				}

				for (int i = 0; i < type.size(); i++) {
					if (!type.getFieldName(i).equals(exttype.getFieldName(i))
							|| !type.getFieldType(i).equals(
									exttype.getFieldType(i))) {
						throw new MkvException("Queue type "
								+ exttype.getName() + " already exists,"
								+ " but it does not have a compatible"
								+ " structure");
					}
				}
				for (int i = 0; i < MkvMQ.SYSTEM_FIELD_COUNT; i++) {
					if (!exttype.getFieldName(type.size() + i).equals(
							MkvMQ.fieldNames[i])
							|| !exttype.getFieldType(type.size() + i).equals(
									MkvMQ.fieldTypes[i])) {
						throw new MkvException("Queue type "
								+ exttype.getName() + " already exists,"
								+ " but it does not have a compatible"
								+ " structure");
					}
				}
			} else {
				// Builds the same layout that the check above expects: caller fields at the start,
				// then the system fields.
				final String[] fields = new String[type.size()
						+ MkvMQ.SYSTEM_FIELD_COUNT];
				final MkvFieldType[] types = new MkvFieldType[type.size()
						+ MkvMQ.SYSTEM_FIELD_COUNT];
				for (int i = 0; i < type.size(); i++) {
					fields[i] = type.getFieldName(i);
					types[i] = type.getFieldType(i);
				}
				for (int i = 0; i < MkvMQ.SYSTEM_FIELD_COUNT; i++) {
					fields[type.size() + i] = MkvMQ.fieldNames[i];
					types[type.size() + i] = MkvMQ.fieldTypes[i];
				}

				try {
					exttype = PrivateMkvProxy.createMQMkvType(this.mkv,
							typename, fields, types);
				} catch (MkvException e) {
					throw new MkvException("Cannot create queue type "
							+ typename, e);
				}

				// The type is published right after it is created, while the monitor is still
				// held.
				try {
					exttype.publish();
				} catch (MkvException e) {
					throw new MkvException("Cannot publish queue type "
							+ exttype.getName(), e);
				}
			}

			res = new MkvMQ(this, name, type, exttype, conf, lner);

		}
		// call after release obj monitor
		this.dispatcher.incrementPubLocal();
		return res;
	}

	public MkvMQSubscribe createSubscription(String messagequeue,
			MkvMQSubscribeListener lner, MkvMQSubscribeConf conf) {
		// No ack-request listener is passed, so null is forwarded to addSubscription.
		return addSubscription(messagequeue, lner, conf, null);
	}

	public MkvMQSubscribe createSubscription(String messagequeue,
			MkvMQSubscribeListener lner, MkvMQSubscribeConf conf,
			MkvMQAckRequestListener ackReqLner) {
		// This overload requires an ack-request listener, while the three-argument overload passes
		// none.
		if (ackReqLner == null) {
			throw new NullPointerException();
		}

		return addSubscription(messagequeue, lner, conf, ackReqLner);

	}

	private MkvMQSubscribe addSubscription(String messagequeue,
			MkvMQSubscribeListener lner, MkvMQSubscribeConf conf,
			MkvMQAckRequestListener ackReqLner) {
		if (messagequeue == null || lner == null || conf == null) {
			throw new NullPointerException();
		}
		MkvMQSubscribe res = null;

		synchronized (this.mkv.getPublishManager()) {
			synchronized (this.subscriptions) {
				// Only the first subscription for a name is stored. A duplicate request returns
				// null and leaves its listener unused.
				if (!this.subscriptions.containsKey(messagequeue)) {
					res = new MkvMQSubscribe(this, messagequeue, lner, conf,
							ackReqLner);
					this.subscriptions.put(messagequeue, res);
				}

			}
		}
		// The counter is bumped only when a subscription was actually created, after both monitors
		// are released.
		if (res != null)
			this.dispatcher.incrementSubLocal();
		return res;
	}

	public MkvMQSubscribe getSubscription(String messagequeue) {
		if (messagequeue == null) {
			throw new NullPointerException();
		}
		synchronized (this.subscriptions) {
			return (MkvMQSubscribe) this.subscriptions.get(messagequeue);
		}
	}

	public void closeSubscription(MkvMQSubscribe sub) {
		if (sub == null) {
			throw new NullPointerException();
		}
		synchronized (this.subscriptions) {
			// getSubscription locks the same monitor again, which Java monitors allow because they
			// are reentrant.
			MkvMQSubscribe tmp = getSubscription(sub.getName());

			// The identity check keeps a stale handle from removing a different subscription that
			// was later stored under the same name.
			if (tmp == sub) {
				this.subscriptions.remove(sub.getName());
			}
		}
		// The subscription is closed even when it was no longer in the map, and this happens
		// outside the monitor.
		sub.close();
	}

	// package protected
	Timer getTimer() {
		return this.timer;
	}

	Mkv getMkv() {
		return this.mkv;
	}
}
