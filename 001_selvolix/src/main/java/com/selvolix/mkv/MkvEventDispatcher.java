package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvDataSupplyListener;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvSubscribeEvent;
import com.selvolix.mkv.events.MkvSubscribeListener;
import com.selvolix.mkv.events.MkvSubscribeable;
import com.selvolix.mkv.events.MkvTransactable;
import com.selvolix.mkv.events.MkvTransactionCallEvent;
import com.selvolix.mkv.events.MkvTransactionListener;
import com.selvolix.mkv.qos.MkvQoS;

import java.util.ArrayList;

/**
 * 
 * This class is the local interface for notify system events to the users a
 * <code>Mkv</code> instance encapsulates the current object events supplies and
 * dispatch it to all the registered listeners
 * 
 * 
 */
class MkvEventDispatcher {

	/**
	 * The Mkv instance supplies the log, QoS, platform and subscribe manager used while
	 * dispatching.
	 */
	private final Mkv mkv;

	// Listener lists, changed only by the synchronized add & del methods
	private final ArrayList platform = new ArrayList();
	private final ArrayList publish = new ArrayList();
	private final ArrayList transaction = new ArrayList();
	private final ArrayList datasupply = new ArrayList();
	private final ArrayList subscribe = new ArrayList();

	// Array snapshots of the lists above, read without locking while dispatching
	private volatile Object[] platform_cache = new Object[0];
	/**
	 * All caches start as empty arrays, never null, so a dispatch before any add loops zero times.
	 */
	private volatile Object[] publish_cache = new Object[0];
	private volatile Object[] transaction_cache = new Object[0];
	private volatile Object[] datasupply_cache = new Object[0];
	private volatile Object[] subscribe_cache = new Object[0];


	/**
	 * Registers the listeners carried by the QoS, if there is one. Null arrays and null entries
	 * are skipped because add rejects null with NullPointerException. The QoS gives only platform,
	 * publish and transaction listeners, so the data supply and subscribe lists start empty.
	 */
	MkvEventDispatcher(Mkv mkv) {
		this.mkv = mkv;
		MkvQoS qos = mkv.getQoS();
		if (qos != null) {
			MkvPlatformListener[] pl = qos.getPlatformListeners();
			if (pl != null) {
				for (int i = 0; i < pl.length; i++) {
					if (pl[i] != null) {
						add(pl[i]);
					}
				}
			}
			MkvPublishListener[] ppl = qos.getPublishListeners();
			if (ppl != null) {
				for (int i = 0; i < ppl.length; i++) {
					if (ppl[i] != null) {
						add(ppl[i]);
					}
				}
			}
			MkvTransactionListener[] tl = qos.getTransactionListeners();
			if (tl != null) {
				for (int i = 0; i < tl.length; i++) {
					if (tl[i] != null) {
						add(tl[i]);
					}
				}
			}
		}
	}

	/**
	 * This method adds a <code> MkvPlatformListener </code> to this
	 * <code> Mkv </code> instance. The listener will handle all main platform
	 * events on this <i>Mkv</i> instance.
	 * 
	 * @param l
	 *            the <code>MkvPlatformListener</code> to add
	 * @see MkvPlatformListener
	 */
	synchronized void add(MkvPlatformListener l) {
		if (l == null) {
			throw new NullPointerException();
		}
		// Registering the same listener twice has no effect, so each listener is called at most
		// once per event. Membership is decided by equals.
		if (!platform.contains(l)) {
			platform.add(l);
			// The snapshot is replaced, never changed in place. A dispatch already looping over
			// the old array is unaffected, so a listener added now is first called on the next
			// event.
			platform_cache = platform.toArray();
		}
	}

	/**
	 * This method adds a <code> MkvPublishListener </code> to this
	 * <code> Mkv </code> instance. The listener will handle auxiliary events on
	 * this <i>Mkv</i> instance, such as component publishing or objects
	 * subscription.
	 * 
	 * @param l
	 *            the <code>MkvPublishListener</code> to add
	 * @see MkvPublishListener
	 */
	synchronized void add(MkvPublishListener l) {
		if (l == null) {
			throw new NullPointerException();
		}
		if (!publish.contains(l)) {
			publish.add(l);
			publish_cache = publish.toArray();
		}
	}

	/**
	 * This method adds a <code> MkvTransactionListener </code> to this
	 * <code> Mkv </code> instance. The listener will handle the transaction
	 * calls directed to this <i>Mkv</i> instance.
	 * 
	 * @param l
	 *            the <code>MkvTransactionListener</code> to add
	 * @see MkvTransactionListener
	 */
	synchronized void add(MkvTransactionListener l) {
		if (l == null) {
			throw new NullPointerException();
		}
		if (!transaction.contains(l)) {
			transaction.add(l);
			transaction_cache = transaction.toArray();
		}
	}

	/**
	 * This method adds a <code> MkvDataSupplyListener </code> to this
	 * <code> Mkv </code> instance.
	 * 
	 * @param l
	 *            the <code>MkvDataSupplyListener</code> to add
	 */
	synchronized void add(MkvDataSupplyListener l) {
		if (l == null) {
			throw new NullPointerException();
		}
		if (!datasupply.contains(l)) {
			datasupply.add(l);
			datasupply_cache = datasupply.toArray();
		}
	}

	/**
	 * This method adds a <code> MkvSubscribeListener </code> to this
	 * <code> Mkv </code> instance. The listener will handle subscribe events
	 * for objects published in this <i>Mkv</i> instance.
	 * 
	 * @param l
	 *            the <code>MkvSubscribeListener</code> to add
	 * @see MkvSubscribeListener
	 */
	synchronized void add(MkvSubscribeListener l) {
		if (l == null) {
			throw new NullPointerException();
		}
		if (!subscribe.contains(l)) {
			subscribe.add(l);
			subscribe_cache = subscribe.toArray();
		}
	}

	/**
	 * Removes an instance of <code> MkvPlatformListener </code> previously
	 * added to this <code> Mkv </code> instance. This call is irrilevant if the
	 * specified listener is not registered on this <i>Mkv</i> instance.
	 * 
	 * @param l
	 *            the <code>MkvPlatformListener</code> to remove
	 * @see MkvPlatformListener
	 */
	synchronized void del(MkvPlatformListener l) {
		// ArrayList.remove returns false when the listener is absent, including null, which add
		// never stores. The snapshot is then left as it is. A dispatch in progress may still call
		// a listener that was just removed.
		if (platform.remove(l)) {
			platform_cache = platform.toArray();
		}
	}

	/**
	 * Removes an instance of <code> MkvPublishListener </code> previously added
	 * to this <code> Mkv </code> instance. This call is irrilevant if the
	 * specified listener is not registered on this <i>Mkv</i> instance.
	 * 
	 * @param l
	 *            the <code>MkvPublishListener</code> to remove
	 * @see MkvPublishListener
	 */
	synchronized void del(MkvPublishListener l) {
		if (publish.remove(l)) {
			publish_cache = publish.toArray();
		}
	}

	/**
	 * Removes an instance of <code> MkvTransactionListener </code> previously
	 * added to this <code> Mkv </code> instance. This call is irrilevant if the
	 * specified listener is not registered on this <i>Mkv</i> instance.
	 * 
	 * @param l
	 *            the <code>MkvTransactionListener</code> to remove
	 * @see MkvTransactionListener
	 */
	synchronized void del(MkvTransactionListener l) {
		if (transaction.remove(l)) {
			transaction_cache = transaction.toArray();
		}
	}

	/**
	 * Removes an instance of <code> MkvDataSupplyListener </code> previously
	 * added to this <code> Mkv </code> instance. This call is irrilevant if the
	 * specified listener is not registered on this <i>Mkv</i> instance.
	 * 
	 * @param l
	 *            the <code>MkvDataSupplyListener</code> to remove
	 */
	synchronized void del(MkvDataSupplyListener l) {
		if (datasupply.remove(l)) {
			datasupply_cache = datasupply.toArray();
		}
	}

	/**
	 * Removes an instance of <code> MkvSubscribeListener </code> previously
	 * added to this <code> Mkv </code> instance. This call is irrilevant if the
	 * specified listener is not registered on this <i>Mkv</i> instance.
	 * 
	 * @param l
	 *            the <code>MkvSubscribeListener</code> to remove
	 * @see MkvSubscribeListener
	 */
	synchronized void del(MkvSubscribeListener l) {
		if (subscribe.remove(l)) {
			subscribe_cache = subscribe.toArray();
		}
	}

	/**
	 * Returns a snapshot of the registered <code> MkvPlatformListener </code>,
	 * rebuilt whenever a listener is added or removed.
	 * 
	 * @return An array containing the <code>MkvPlatformListener</code>
	 *         registered on this <code>Mkv</code> instance
	 * @see MkvPlatformListener
	 */
	Object[] getMains() {
		// The returned array is the shared snapshot itself, so callers must only read it.
		return platform_cache;
	}

	/**
	 * Returns a snapshot of the registered <code> MkvPublishListener </code>,
	 * rebuilt whenever a listener is added or removed.
	 * 
	 * @return An array containing the <code>MkvPublishListener</code>
	 *         registered on this <i>Mkv</i> instance
	 * @see MkvPublishListener
	 */
	Object[] getDatas() {
		// Publish listener snapshot, read by evPublish, evPublishIdle and the MkvObject form of
		// evSubscribe.
		return publish_cache;
	}

	/**
	 * Returns a snapshot of the registered <code> MkvTransactionListener </code>,
	 * rebuilt whenever a listener is added or removed.
	 * 
	 * @return An array containing the <code>MkvTransactionListener</code>
	 *         registered on this <i>Mkv</i> instance
	 * @see MkvTransactionListener
	 */
	Object[] getTransactions() {
		return transaction_cache;
	}

	/**
	 * Returns a snapshot of the registered <code> MkvDataSupplyListener </code>,
	 * rebuilt whenever a listener is added or removed.
	 * 
	 * @return An array containing the <code>MkvDataSupplyListener</code>
	 *         registered on this <i>Mkv</i> instance
	 * @see MkvDataSupplyListener
	 */
	Object[] getDataSupplies() {
		return datasupply_cache;
	}

	/**
	 * Returns a snapshot of the registered <code> MkvSubscribeListener </code>,
	 * rebuilt whenever a listener is added or removed.
	 * 
	 * @return An array containing the <code>MkvSubscribeListener</code>
	 *         registered on this <i>Mkv</i> instance
	 * @see MkvSubscribeListener
	 */
	Object[] getSubscribe() {
		return subscribe_cache;
	}

	/* The dispatch functions */

	/**
	 * Invokes the user-defined implementation of the
	 * <code> MkvPlatformListener.onMain </code> method on all the listeners
	 * registered on this component. This is the central function to dispatch
	 * the <i>Mkv inner</i> events. Exceptions in user-listeners are catched and
	 * logged.
	 * 
	 * @param code
	 *            the code of the event that has occurred, one of the values of
	 *            the enumerative <code>MkvPlatformEvent</code>
	 * @see MkvPlatformListener#onMain(MkvPlatformEvent)
	 * @see MkvPlatformEvent
	 */
	void evMain(MkvPlatformEvent code) {
		// Checked before building the message so the string concatenation is skipped when level
		// 100 is not logged.
		if (mkv.checkLog(100)) {
			mkv.log.add(100, "PSH::EVENT " + code);
		}
		// The snapshot is read once. add and del calls made during the loop, even from inside a
		// listener, do not change which listeners get this event.
		Object[] lners = getMains();
		for (int i = 0; i < lners.length; i++) {
			MkvPlatformListener lner = (MkvPlatformListener) lners[i];
			// Throwable, not just Exception, is caught. One failing listener, even with an Error,
			// never stops the rest from being called and never reaches the caller.
			try {
				lner.onMain(code);
			} catch (Throwable t) {
				// Listener failures are recorded only when level 100 is enabled; otherwise they
				// are dropped.
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				}
			}
		}
	}

	/**
	 * Similar to <code> evMain </code> but for <code>Component </code>s. In
	 * case of registration it adds the component to the component list, and
	 * removes it in case of de-registration.
	 * 
	 * @param component
	 *            the component
	 * @param registered
	 *            <code>true</code> if the component was registered,
	 *            <code>false</code> if it was unregistered
	 */
	void evComponent(MkvComponent component, boolean registered) {
		if (mkv.checkLog(100)) {
			mkv.log.add(100, "PSH::EVENT COMPONENT: ["
					+ component.getName() + "],["
					+ (registered ? "REGISTERED" : "UNREGISTERED") + "]");
		}
		// The connection manager is updated before any listener runs, so listeners already see the
		// component added or removed.
		if (registered) {
			mkv.getPlatform().getConnectionManager().addComponent(component);
		} else {
			mkv.getPlatform().getConnectionManager()
					.removeComponent(component);
		}
		Object[] lners = getMains();
		for (int i = 0; i < lners.length; i++) {
			MkvPlatformListener lner = (MkvPlatformListener) lners[i];
			try {
				lner.onComponent(component, registered);
			} catch (Throwable t) {
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				}
			}
		}
	}

	/**
	 * Notifies the status change of a remote component
	 * 
	 * @param component
	 *            the component name
	 * @param connected
	 *            <code> true </code> if the component is connected,
	 *            <code> false </code> otherwise
	 */
	void evConnect(String component, boolean connected) {
		if (mkv.checkLog(100)) {
			mkv.log.add(100, "PSH::EVENT CONNECT: [" + component
					+ "],[" + (connected ? "CONNECTED" : "DISCONNECTED") + "]");
		}
		Object[] lners = getMains();
		for (int i = 0; i < lners.length; i++) {
			MkvPlatformListener lner = (MkvPlatformListener) lners[i];
			try {
				lner.onConnect(component, connected);
			} catch (Throwable t) {
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				}
			}
		}
	}

	/**
	 * Invokes the user-defined implementations of the
	 * <code> MkvPublishListener.onPublish </code> method on all the listeners
	 * registered on this component. This is the central function to dispatch
	 * the events for objects published on this <code>Mkv</code> instance.
	 * Unpublished records are first reported to the subscribe manager.
	 * Exceptions in user-listeners are catched and logged.
	 * 
	 * @param obj
	 *            the object that has been published, unpublished or declared
	 * @param start
	 *            this boolean differentiates a published object (<i>true</i>)
	 *            from an unpublished or simply declared one (<i>false</i>)
	 * @param dwl
	 *            this boolean is <i>true</i> if another cycle of downloading is
	 *            needed -- that is to get more data about the objects published
	 *            before entering the real data-service, otherwise the event
	 *            arrives to signal the completed publish procedure and start
	 *            normal data flows
	 * @see MkvPublishListener#onPublish(MkvObject,boolean,boolean)
	 * @see MkvPublishListener
	 */
	void evPublish(MkvObject obj, boolean start, boolean dwl) {
		// Every record event with start false is reported to the subscribe manager before any
		// listener is called. The cast holds because only RECORD objects get here.
		if (obj.getMkvObjectType() == MkvObjectType.RECORD && !start) {
			mkv.getSubscribeManager().notifyRecordUnpublish((MkvRecord) obj);
		}
		for (GlobalEventListener g : mkv.getGlobalEventListners()) {
			try {
				g.onPublish(obj, start, dwl);
			} catch (Throwable t) {
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				}
			}
		}
		Object[] lners = getDatas();
		for (int i = 0; i < lners.length; i++) {
			MkvPublishListener lner = (MkvPublishListener) lners[i];
			try {
				lner.onPublish(obj, start, dwl);
			} catch (Throwable t) {
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				}
			}
		}

	}

	/**
	 * Invokes the user-defined implementations of the
	 * <code> PublishListener.onPublishIdle </code> method on all the listeners
	 * registered on this component. This is the central function to dispatch
	 * the events for components unpublishing on this <code>Mkv</code>
	 * instance. Exceptions in user-listeners are catched and logged.
	 * 
	 * @param component
	 *            the component that starts or ends a publish transaction
	 * @param start
	 *            this boolean differentiates the start event on the component
	 *            publish transaction (<i>true</i>), from the stop one
	 *            (<i>false</i>)
	 * @see MkvPublishListener#onPublishIdle(String,boolean)
	 * @see MkvPublishListener
	 */
	void evPublishIdle(String component, boolean start) {
		Object[] lners = getDatas();
		for (int i = 0; i < lners.length; i++) {
			MkvPublishListener lner = (MkvPublishListener) lners[i];
			try {
				lner.onPublishIdle(component, start);
			} catch (Throwable t) {
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				}
			}
		}
	}

	/**
	 * Invokes the user-defined implementations of the
	 * <code> MkvPublishListener.onSubscribe </code> method. It is invoked by
	 * the underlying platform whenever an object previously published in this
	 * <code>Mkv</code> instance is subscribed or un-subscribed by another
	 * component. Exceptions in user-listeners are catched and logged.
	 * 
	 * @param obj
	 *            the object that has been subscribed or un-subscribed
	 * @param toadd
	 *            a boolean to differentiate the subscription (<i>true</i>) from
	 *            the un-subscription (<i>false</i>) case; not passed on to the
	 *            listeners
	 * @see MkvPublishListener#onSubscribe(MkvObject)
	 * @see MkvPublishListener
	 */
	void evSubscribe(MkvObject obj, boolean toadd) {

		/*
		 * Execute the callback onSubscribe directly in the subscribe object if
		 * the subscribe object is a subclass of MkvSubscribeable.
		 */
		if (obj instanceof MkvSubscribeable) {
			// The object's own callback runs before the registered listeners. Its failure is
			// logged and the listeners are still called.
			try {
				((MkvSubscribeable) obj).onSubscribe();
			} catch (Throwable t) {
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				}
			}
		}

		// This uses the publish listener snapshot. Subscribe listeners are served by the overload
		// that takes a MkvSubscribeEvent.
		Object[] lners = getDatas();
		for (int i = 0; i < lners.length; i++) {
			MkvPublishListener lner = (MkvPublishListener) lners[i];
			try {
				lner.onSubscribe(obj);
			} catch (Throwable t) {
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				}
			}
		}
	}

	/**
	 * Invokes the user-defined implementations of the
	 * <code> MkvTransactionListener.onCall </code> method. It is invoked by the
	 * underlying platform whenever a <code> MkvTransactionCallEvent </code>
	 * arrives for the specified record, that has been declared, published and
	 * subscribed on this <code>Mkv</code> instance. Exceptions in
	 * user-listeners are catched and logged.
	 * 
	 * @param e
	 *            the <code> MkvTransactionCallEvent </code> requested by an
	 *            external component
	 * @see MkvTransactionListener#onCall(MkvTransactionCallEvent)
	 * @see MkvTransactionListener
	 */
	void evTransaction(MkvTransactionCallEvent e) {
		/*
		 * Execute the callback onCall directly in the transactable record if
		 * the record is a subclass of MkvTransactable.
		 */
		MkvRecord rec = e.getRecord();
		// The record's own onCall runs first. Every registered transaction listener then receives
		// the same event, so one call can be handled by both.
		if (rec instanceof MkvTransactable) {
			try {
				((MkvTransactable) rec).onCall(e);
			} catch (Throwable t) {
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				}
			}
		}
		Object[] lners = getTransactions();
		for (int i = 0; i < lners.length; i++) {
			MkvTransactionListener lner = (MkvTransactionListener) lners[i];
			try {
				lner.onCall(e);
			} catch (Throwable t) {
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				}
			}
		}
	}

	/**
	 * Invokes the user-defined implementations of the
	 * <code> MkvSubscribeListener.onSubscribe / onUnsubscribe </code> methods.
	 * It is invoked by the underlying platform whenever an object previously
	 * published in this <code>Mkv</code> instance is subscribed or
	 * un-subscribed by another component. Exceptions in user-listeners are
	 * catched and logged.
	 * 
	 * @param e
	 *            the <code> MkvSubscribeEvent </code> subscribed by an external
	 *            component
	 * @param start
	 *            <code>true</code> to dispatch onSubscribe,
	 *            <code>false</code> to dispatch onUnsubscribe
	 * @see MkvSubscribeListener#onSubscribe(MkvSubscribeEvent)
	 * @see MkvSubscribeListener#onUnsubscribe(MkvSubscribeEvent)
	 * @see MkvSubscribeListener
	 */
	void evSubscribe(MkvSubscribeEvent e, boolean start) {
		// Every subscribe listener gets the event; start only picks onSubscribe or onUnsubscribe.
		Object[] lners = getSubscribe();
		for (int i = 0; i < lners.length; i++) {
			MkvSubscribeListener lner = (MkvSubscribeListener) lners[i];
			try {
				if (start) {
					lner.onSubscribe(e);
				} else {
					lner.onUnsubscribe(e);
				}
			} catch (Throwable t) {
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				}
			}
		}
	}

}
