/*
 * Fans out library, publication, subscription and transaction events to registered listeners. Each
 * of five listener groups keeps an ArrayList for membership, changed only inside the synchronized
 * add and del methods. Each group also keeps a volatile array snapshot, rebuilt on every real
 * change. The ev* dispatch methods read that snapshot without locking and iterate it. Every
 * listener call is wrapped so that a Throwable is logged at level 100, when that level is enabled,
 * and the next listener still runs. Some dispatches first update managers reached through the
 * shared Mkv instance before notifying listeners.
 */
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
import com.selvolix.utils.Bits;

import java.util.ArrayList;

/**
 * Thread-safe implementation of the notification and the event interfaces.
 */

class MkvEventDispatcher {

    /**
     * Owning library instance; supplies the QoS seed listeners, the log, the managers and the
     * global event listeners used during dispatch.
     */
    private final Mkv mkv;
    /**
     * Membership lists, read and written only inside the synchronized add and del methods; they
     * never hold null, and never hold the same listener twice as judged by equals.
     */
    private final ArrayList platform = new ArrayList();
    private final ArrayList publish = new ArrayList();
    private final ArrayList transaction = new ArrayList();
    private final ArrayList datasupply = new ArrayList();
    private final ArrayList subscribe = new ArrayList();
    /**
     * Snapshots of the lists above, replaced wholesale rather than modified. A dispatch that
     * already fetched an array keeps iterating it unchanged even if listeners are added or removed
     * meanwhile. Volatile makes a new array visible to dispatching threads without locking.
     */
    private volatile Object[] platform_cache = new Object[0];
    private volatile Object[] publish_cache = new Object[0];
    private volatile Object[] transaction_cache = new Object[0];
    private volatile Object[] datasupply_cache = new Object[0];
    private volatile Object[] subscribe_cache = new Object[0];

    /**
     * Seeds only the platform, publish and transaction groups from the QoS settings. A null QoS, a
     * null array or a null entry is skipped rather than rejected, so the add methods'
     * NullPointerException is never reached from here.
     */
    MkvEventDispatcher(Mkv mkv) {
        this.mkv = mkv;

        MkvQoS qos = mkv.getQoS();

        if (qos != null) {
            MkvPlatformListener[] pl = qos.getPlatformListeners();

            if (pl != null) {
                for (int i = 0; i < pl.length; i++) {
                    if (pl[i] != null) {
                        // Going through add means a listener listed twice in the QoS array is
                        // registered once.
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
     * Register an object to the <code>onMain()</code> notification group.
     * @param l listener to register
     * @exception NullPointerException <code>l</code> is null
     */

    synchronized void add(MkvPlatformListener l) {
        if (l == null)
            throw new NullPointerException();
        // contains uses equals, so registering an equal listener again is a no-op and does not
        // rebuild the snapshot.
        if (!platform.contains(l)) {
            platform.add(l);
            // Rebuilding after the append keeps registration order, which is the order listeners
            // are notified in.
            platform_cache = platform.toArray();
        }
    }

    /**
     * Register an object to the <code>onPublish()</code> notification group.
     * @param l listener to register
     * @exception NullPointerException <code>l</code> is null
     */

    synchronized void add(MkvPublishListener l) {
        if (l == null)
            throw new NullPointerException();
        if (!publish.contains(l)) {
            publish.add(l);
            publish_cache = publish.toArray();
        }
    }

    /**
     * Register an object to the <code>onCall()</code> notification group.
     * @param l listener to register
     * @exception NullPointerException <code>l</code> is null
     */

    synchronized void add(MkvTransactionListener l) {
        if (l == null)
            throw new NullPointerException();
        if (!transaction.contains(l)) {
            transaction.add(l);
            transaction_cache = transaction.toArray();
        }
    }

    /**
     * Register an object to the data supply notification group.
     * @param l listener to register
     * @exception NullPointerException <code>l</code> is null
     */

    synchronized void add(MkvDataSupplyListener l) {
        if (l == null)
            throw new NullPointerException();
        if (!datasupply.contains(l)) {
            datasupply.add(l);
            datasupply_cache = datasupply.toArray();
        }
    }

    /**
     * Register an object to the subscription notification
     * group.
     * @param l listener to register
     * @exception NullPointerException <code>l</code> is null
     */

    synchronized void add(MkvSubscribeListener l) {
        if (l == null)
            throw new NullPointerException();
        if (!subscribe.contains(l)) {
            subscribe.add(l);
            subscribe_cache = subscribe.toArray();
        }
    }

    /**
     * Remove an object from the <code>onMain()</code> notification group.
     * @param l listener to remove
     */

    synchronized void del(MkvPlatformListener l) {
        // Nothing is rebuilt when the listener was not registered; null is simply not found,
        // because add never stores it.
        if (platform.remove(l)) {
            platform_cache = platform.toArray();
        }
    }

    /**
     * Remove an object from the <code>onPublish()</code> notification group.
     * @param l listener to remove
     */

    synchronized void del(MkvPublishListener l) {
        if (publish.remove(l)) {
            publish_cache = publish.toArray();
        }
    }

    /**
     * Remove an object from the <code>onCall()</code> notification group.
     * @param l listener to remove
     */

    synchronized void del(MkvTransactionListener l) {
        if (transaction.remove(l)) {
            transaction_cache = transaction.toArray();
        }
    }

    /**
     * Remove an object from the data supply notification group.
     * @param l listener to remove
     */

    synchronized void del(MkvDataSupplyListener l) {
        if (datasupply.remove(l)) {
            datasupply_cache = datasupply.toArray();
        }
    }

    /**
     * Remove an object from the subscription notification group.
     * @param l listener to remove
     */

    synchronized void del(MkvSubscribeListener l) {
        if (subscribe.remove(l)) {
            subscribe_cache = subscribe.toArray();
        }
    }

    /**
     * These return the current snapshot array itself, shared with every dispatch, so callers must
     * treat it as read-only.
     */
    Object[] getMains() {
        return platform_cache;
    }

    Object[] getDatas() {
        return publish_cache;
    }

    Object[] getTransactions() {
        return transaction_cache;
    }

    Object[] getDataSupplies() {
        return datasupply_cache;
    }

    Object[] getSubscribe() {
        return subscribe_cache;
    }

    /**
     * Dispatch a library event.
     * @param code the notification code
     */

    void evMain(MkvPlatformEvent code) {
        // The level check comes first, so the message string is built only when level 100 logging
        // is on.
        if (mkv.checkLog(100)) {
            mkv.log.add(100, "PSH::EVENT " + code);
        }

        Object[] lners = getMains();

        // The loop uses the array fetched once above, so a listener that registers or removes
        // listeners during this loop affects only later events.
        for (int i = 0; i < lners.length; i++) {
            MkvPlatformListener lner = (MkvPlatformListener)lners[i];

            // Catching Throwable per listener keeps one failing listener from stopping delivery to
            // the rest or propagating to the caller of evMain.
            try {
                lner.onMain(code);
            } catch (Throwable t) {
                if (mkv.checkLog(100)) {
                    mkv.log.add(100,
                                "PSH:ERROR Exception in user-defined listener",
                                t);
                }
            }
        }
    }

    void evComponent(MkvComponent component, boolean registered) {
        if (mkv.checkLog(100)) {
            mkv.log.add(100,
                        "PSH::EVENT COMPONENT: [" + component.getName() + "],[" +
                        (registered?"REGISTERED":"UNREGISTERED") + "]");
        }

        // The connection manager is updated before listeners run, so a listener reacting to
        // onComponent already sees the component added there or removed from there.
        if (registered) {
            mkv.getPlatform().getConnectionManager().addComponent(component);
        } else {
            mkv.getPlatform().getConnectionManager().removeComponent(component);
        }

        Object[] lners = getMains();

        for (int i = 0; i < lners.length; i++) {
            MkvPlatformListener lner = (MkvPlatformListener)lners[i];

            try {
                lner.onComponent(component, registered);
            } catch (Throwable t) {
                if (mkv.checkLog(100)) {
                    mkv.log.add(100,
                                "PSH:ERROR Exception in user-defined listener",
                                t);
                }
            }
        }
    }

    /**
     * Only logs and notifies platform listeners; unlike evComponent it changes no manager state.
     */
    void evConnect(String component, boolean connected) {
        if (mkv.checkLog(100)) {
            mkv.log.add(100,
                        "PSH::EVENT CONNECT: [" + component + "],[" + (connected?"CONNECTED":"DISCONNECTED") + "]");
        }

        Object[] lners = getMains();

        for (int i = 0; i < lners.length; i++) {
            MkvPlatformListener lner = (MkvPlatformListener)lners[i];

            try {
                lner.onConnect(component, connected);
            } catch (Throwable t) {
                if (mkv.checkLog(100)) {
                    mkv.log.add(100,
                                "PSH:ERROR Exception in user-defined listener",
                                t);
                }
            }
        }
    }

    /**
     * Dispatch a remote object life cycle event.
     * @param obj object involved
     * @param start <code>true</code> for an object publication,
     *              <code>false</code> for an object removal
     * @param dwl <code>true</code> if the object is already being downloaded
     *            <code>false</code> otherwise
     */

    void evPublish(MkvObject obj, boolean start, boolean dwl) {
        // On removal, dependent state is cleared first: an unpublished record is reported to the
        // subscribe manager, and an unpublished function has its pending calls dropped by name,
        // before any listener hears of the removal.
        if (obj.getMkvObjectType() == MkvObjectType.RECORD && !start) {
            mkv.getSubscribeManager().notifyRecordUnpublish((MkvRecord)obj);
        }

        if (obj.getMkvObjectType() == MkvObjectType.FUNCTION && !start) {
            mkv.getFunctionCallManager().removePendingCalls(obj.getName());
        }

        // Global event listeners are notified before the registered publish listeners, and each
        // failure is logged and skipped.
        for (GlobalEventListener g : mkv.getGlobalEventListners()) {
            try {
                g.onPublish(obj, start, dwl);
            } catch (Throwable t) {
                if (mkv.checkLog(100)) {
                    mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }

        // Publish listeners receive the same start and dwl flags the global listeners just saw.
        Object[] lners = getDatas();

        for (int i = 0; i < lners.length; i++) {
            MkvPublishListener lner = (MkvPublishListener)lners[i];

            try {
                lner.onPublish(obj, start, dwl);
            } catch (Throwable t) {
                if (mkv.checkLog(100)) {
                    mkv.log.add(100,
                                "PSH:ERROR Exception in user-defined listener",
                                t);
                }
            }
        }
    }

    /**
     * Delivered only to publish listeners, with no logging of the event itself.
     */
    void evPublishIdle(String component, boolean start) {
        Object[] lners = getDatas();

        for (int i = 0; i < lners.length; i++) {
            MkvPublishListener lner = (MkvPublishListener)lners[i];

            try {
                lner.onPublishIdle(component, start);
            } catch (Throwable t) {
                if (mkv.checkLog(100)) {
                    mkv.log.add(100,
                                "PSH:ERROR Exception in user-defined listener",
                                t);
                }
            }
        }
    }

    /**
     * Dispatch a object subscription/unsubscription.
     * @param obj object involved.
     * @param toadd <code>true</code> for a subscription
     *              <code>false</code> for an unsubscription
     */

    void evSubscribe(final MkvObject obj, final boolean toadd) {
        MkvSubscribeable mkvobj = null;
        // An object that implements MkvSubscribeable gets its own onSubscribe callback before the
        // publish listeners get theirs.
        if (obj instanceof MkvSubscribeable) {
            mkvobj = (MkvSubscribeable)obj;
            try {
                mkvobj.onSubscribe();
            } catch (Throwable t) {
                if (mkv.checkLog(100)) {
                    mkv.log.add(100,
                                "PSH:ERROR Exception in user-defined listener",
                                t);
                }
            }
        }

        Object[] lners = getDatas();

        for (int i = 0; i < lners.length; i++) {
            MkvPublishListener lner = (MkvPublishListener)lners[i];

            try {
                lner.onSubscribe(obj);
            } catch (Throwable t) {
                if (mkv.checkLog(100)) {
                    mkv.log.add(100,
                                "PSH:ERROR Exception in user-defined listener",
                                t);
                }
            }
        }
    }

    /**
     * Shared empty result; with length zero it cannot be changed, so one instance serves every
     * caller.
     */
    static final int[] ieps = new int[0];

    /**
     * Field indexes apply only to records and patterns. For those, with a non-null mask, the mask
     * is converted by Bits.getBitIndexes. Any other object type, or a null mask, yields the shared
     * empty array, so a null mask never reaches Bits.
     */
    static final int[] fieldMaskToFieldIndexes(MkvObject obj, int [] fieldMask){

        // "fieldMask" is not null and the object is a record or a pattern
        return (
                fieldMask != null
                && (obj.getMkvObjectType() == MkvObjectType.RECORD
                    || obj.getMkvObjectType() == MkvObjectType.PATTERN
                   )
               )
              ? Bits.getBitIndexes(fieldMask)
              : ieps;

    }


    void notifyGlobalListeners(MkvConnection conn,
                               MkvObject obj,
                               int [] fieldmask,
                               boolean start) {
        // The peer is the connection's remote component when a connection is given, otherwise the
        // object's origin from getFrom; own tells listeners whether the object is local.
        boolean own = obj.isLocal();
        String peer = (conn != null) ? conn.getRemoteComponent() : obj.getFrom();
        int[] fieldIndexes = fieldMaskToFieldIndexes(obj,fieldmask);

        for (GlobalEventListener g : mkv.getGlobalEventListners()) {
            try {
                g.onSubscribe(own, peer, obj, fieldIndexes, start);
            } catch (Throwable t) {
                if (mkv.checkLog(100)) {
                    mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }
    }

    /**
     * Dispatch a transaction call.
     * @param e the transaction event information
     */

    void evTransaction(MkvTransactionCallEvent e) {
        MkvRecord rec = e.getRecord();

        // A record that implements MkvTransactable handles the call itself first, then every
        // registered transaction listener sees the same event.
        if (rec instanceof MkvTransactable) {
            try {
                ((MkvTransactable)rec).onCall(e);
            } catch (Throwable t) {
                if (mkv.checkLog(100)) {
                    mkv.log.add(100,
                                "PSH:ERROR Exception in user-defined listener",
                                t);
                }
            }
        }

        Object[] lners = getTransactions();

        for (int i = 0; i < lners.length; i++) {
            MkvTransactionListener lner = (MkvTransactionListener)lners[i];

            try {
                lner.onCall(e);
            } catch (Throwable t) {
                if (mkv.checkLog(100)) {
                    mkv.log.add(100,
                                "PSH:ERROR Exception in user-defined listener",
                                t);
                }
            }
        }
    }

    /**
     * Dispatch a subscription/unsubscription.
     * @param e the subscription event information
     * @param start <code>true</code> if it is a subscription,
     *              <code>false</code> otherwise
     */

    void evSubscribe(MkvSubscribeEvent e, boolean start) {
        // The start flag picks onSubscribe or onUnsubscribe for each listener in the subscribe
        // group.
        Object[] lners = getSubscribe();

        for (int i = 0; i < lners.length; i++) {
            MkvSubscribeListener lner = (MkvSubscribeListener)lners[i];

            try {
                if (start) {
                    lner.onSubscribe(e);
                } else {
                    lner.onUnsubscribe(e);
                }
            } catch (Throwable t) {
                if (mkv.checkLog(100)) {
                    mkv.log.add(100,
                                "PSH:ERROR Exception in user-defined listener",
                                t);
                }
            }
        }
    }

}
