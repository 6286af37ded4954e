/*
 * Fans out platform, publish, transaction, data-supply and subscribe events to registered
 * listeners. Each kind keeps an ArrayList for registration and a volatile array snapshot for
 * delivery. The synchronized add and remove methods rebuild the snapshot, so firing reads a stable
 * array without locking while listeners change. Every listener call is wrapped so that a thrown
 * Throwable is logged at level 100 and the remaining listeners still run. Some events first update
 * internal state, the object's own hook or the global listeners before the registered listeners.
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
import com.selvolix.utils.BitMaskUtil;

import java.util.ArrayList;

class EventDispatcher
{
  private final Mkv mkv;
  /**
   * Registration lists, changed only inside the synchronized add and remove methods.
   */
  private final ArrayList platformListeners = new ArrayList();
  private final ArrayList publishListeners = new ArrayList();
  private final ArrayList transactionListeners = new ArrayList();
  private final ArrayList dataSupplyListeners = new ArrayList();
  private final ArrayList subscribeListeners = new ArrayList();

  /**
   * Volatile snapshots read by the fire methods; each is replaced whole and never changed in place
   * by this class.
   */
  private volatile Object[] platformListenerArray = new Object[0];
  private volatile Object[] publishListenerArray = new Object[0];
  private volatile Object[] transactionListenerArray = new Object[0];
  private volatile Object[] dataSupplyListenerArray = new Object[0];
  private volatile Object[] subscribeListenerArray = new Object[0];

  EventDispatcher()
  {
    this.mkv = null;
  }

  /**
   * Seeds only platform, publish and transaction listeners from the QoS; null arrays and null
   * entries are skipped.
   */
  EventDispatcher(Mkv mkv)
  {
    this.mkv = mkv;

    MkvQoS qos = mkv.getQoS();
    if (qos != null)
    {
      MkvPlatformListener[] pl = qos.getPlatformListeners();
      if (pl != null) {
        for (int i = 0; i < pl.length; i++) {
          if (pl[i] != null) {
            addPlatformListener(pl[i]);
          }
        }
      }

      MkvPublishListener[] ppl = qos.getPublishListeners();
      if (ppl != null) {
        for (int i = 0; i < ppl.length; i++) {
          if (ppl[i] != null) {
            addPublishListener(ppl[i]);
          }
        }
      }

      MkvTransactionListener[] tl = qos.getTransactionListeners();
      if (tl != null) {
        for (int i = 0; i < tl.length; i++)
          if (tl[i] != null)
            addTransactionListener(tl[i]);
      }
    }
  }

  /**
   * Rejects null, ignores a listener already present by equals, and rebuilds the snapshot only
   * when the list changed; the other add methods work the same way.
   */
  synchronized void addPlatformListener(MkvPlatformListener l)
  {
    if (l == null) {
      throw new NullPointerException();
    }
    if (!this.platformListeners.contains(l)) {
      this.platformListeners.add(l);
      this.platformListenerArray = this.platformListeners.toArray();
    }
  }

  synchronized void addPublishListener(MkvPublishListener l)
  {
    if (l == null) {
      throw new NullPointerException();
    }
    if (!this.publishListeners.contains(l)) {
      this.publishListeners.add(l);
      this.publishListenerArray = this.publishListeners.toArray();
    }
  }

  synchronized void addTransactionListener(MkvTransactionListener l)
  {
    if (l == null) {
      throw new NullPointerException();
    }
    if (!this.transactionListeners.contains(l)) {
      this.transactionListeners.add(l);
      this.transactionListenerArray = this.transactionListeners.toArray();
    }
  }

  synchronized void addDataSupplyListener(MkvDataSupplyListener l) {
    if (l == null) {
      throw new NullPointerException();
    }
    if (!this.dataSupplyListeners.contains(l)) {
      this.dataSupplyListeners.add(l);
      this.dataSupplyListenerArray = this.dataSupplyListeners.toArray();
    }
  }

  synchronized void addSubscribeListener(MkvSubscribeListener l) {
    if (l == null) {
      throw new NullPointerException();
    }
    if (!this.subscribeListeners.contains(l)) {
      this.subscribeListeners.add(l);
      this.subscribeListenerArray = this.subscribeListeners.toArray();
    }
  }

  /**
   * The snapshot is rebuilt only if the listener was actually present; the other remove methods
   * work the same way.
   */
  synchronized void removePlatformListener(MkvPlatformListener l)
  {
    if (this.platformListeners.remove(l))
      this.platformListenerArray = this.platformListeners.toArray();
  }

  synchronized void removePublishListener(MkvPublishListener l)
  {
    if (this.publishListeners.remove(l))
      this.publishListenerArray = this.publishListeners.toArray();
  }

  synchronized void removeTransactionListener(MkvTransactionListener l)
  {
    if (this.transactionListeners.remove(l))
      this.transactionListenerArray = this.transactionListeners.toArray();
  }

  synchronized void removeDataSupplyListener(MkvDataSupplyListener l) {
    if (this.dataSupplyListeners.remove(l))
      this.dataSupplyListenerArray = this.dataSupplyListeners.toArray();
  }

  synchronized void removeSubscribeListener(MkvSubscribeListener l) {
    if (this.subscribeListeners.remove(l))
      this.subscribeListenerArray = this.subscribeListeners.toArray();
  }

  /**
   * Returns the snapshot field itself, so writing into the returned array would affect later
   * deliveries.
   */
  Object[] getPlatformListeners()
  {
    return this.platformListenerArray;
  }

  Object[] getPublishListeners()
  {
    return this.publishListenerArray;
  }

  Object[] getTransactionListeners()
  {
    return this.transactionListenerArray;
  }

  Object[] getDataSupplyListeners()
  {
    return this.dataSupplyListenerArray;
  }

  Object[] getSubscribeListeners() {
    return this.subscribeListenerArray;
  }

  /**
   * Logs the event, then calls onMain on each listener in the snapshot.
   */
  void firePlatformEvent(MkvPlatformEvent code)
  {
    if (this.mkv.isLogEnabled(100)) {
      this.mkv.log.add(100, "PSH::EVENT " + code);
    }

    Object[] lners = getPlatformListeners();

    for (int i = 0; i < lners.length; i++) {
      MkvPlatformListener lner = (MkvPlatformListener)lners[i];
      try {
        lner.onMain(code);
      } catch (Throwable t) {
        if (this.mkv.isLogEnabled(100))
          this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
      }
    }
  }

  void fireComponentEvent(MkvComponent component, boolean registered)
  {
    if (this.mkv.isLogEnabled(100))
      this.mkv.log.add(100, "PSH::EVENT COMPONENT: [" + component.getName() 
        + "],[" + (registered ? "REGISTERED" : "UNREGISTERED") + "]");
    // The component table is updated before listeners run, so they see the new registration state.
    if (registered) {
      mkv.getPlatform().getComponentTable().add(component);
    } else {
      mkv.getPlatform().getComponentTable().remove(component);
    }

    Object[] lners = getPlatformListeners();

    for (int i = 0; i < lners.length; i++) {
      MkvPlatformListener lner = (MkvPlatformListener)lners[i];
      try {
        lner.onComponent(component, registered);
      } catch (Throwable t) {
        if (this.mkv.isLogEnabled(100))
          this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
      }
    }
  }

  void fireConnectEvent(String component, boolean connected)
  {
    if (this.mkv.isLogEnabled(100)) {
      this.mkv.log.add(100, new StringBuilder().append("PSH::EVENT CONNECT: [")
              .append(component).append("],[")
              .append(connected ? "CONNECTED" : "DISCONNECTED")
              .append("]").toString());
    }

    Object[] lners = getPlatformListeners();

    for (int i = 0; i < lners.length; i++) {
      MkvPlatformListener lner = (MkvPlatformListener)lners[i];
      try {
        lner.onConnect(component, connected);
      } catch (Throwable t) {
        if (this.mkv.isLogEnabled(100))
          this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
      }
    }
  }

  /**
   * On unpublish, records go to the subscribe manager and functions lose their timers before any
   * listener runs. Both are flagged as unpublishing first.
   */
  void firePublishEvent(MkvObject obj, boolean start, boolean dwl) {
    if ((obj.getMkvObjectType() == MkvObjectType.RECORD) && (!start)) {
      obj.unpublishing = true;
      this.mkv.getSubscribeManager().onRecordUnpublished((MkvRecord)obj);
    }

    if ((obj.getMkvObjectType() == MkvObjectType.FUNCTION) && (!start)) {
      obj.unpublishing = true;
      this.mkv.getTimerManager().removeFunction(obj.getName());
    }

    // Global listeners are notified before the registered publish listeners.
    for (GlobalEventListener g : mkv.getGlobalEventListners()) {
      try {
        g.onPublish(obj, start, dwl);
      } catch (Throwable t) {
        if (this.mkv.isLogEnabled(100))
          this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
      }
    }

    Object[] lners = getPublishListeners();

    for (int i = 0; i < lners.length; i++) {
      MkvPublishListener lner = (MkvPublishListener)lners[i];
      try {
        lner.onPublish(obj, start, dwl);
      } catch (Throwable t) {
        if (this.mkv.isLogEnabled(100))
          this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
      }
    }
  }

  void firePublishIdleEvent(String component, boolean start) {
    Object[] lners = getPublishListeners();

    for (int i = 0; i < lners.length; i++) {
      MkvPublishListener lner = (MkvPublishListener)lners[i];
      try {
        lner.onPublishIdle(component, start);
      } catch (Throwable t) {
        if (this.mkv.isLogEnabled(100))
          this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
      }
    }
  }

  /**
   * An object that implements MkvSubscribeable gets its own onSubscribe call before the publish
   * listeners run.
   */
  void fireObjectSubscribe(MkvObject obj, boolean toadd) {
    if ((obj instanceof MkvSubscribeable)) {
      try {
        ((MkvSubscribeable)obj).onSubscribe();
      } catch (Throwable t) {
        if (this.mkv.isLogEnabled(100)) {
          this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
        }
      }
    }

    Object[] lners = getPublishListeners();

    for (int i = 0; i < lners.length; i++) {
      MkvPublishListener lner = (MkvPublishListener)lners[i];
      try {
        lner.onSubscribe(obj);
      } catch (Throwable t) {
        if (this.mkv.isLogEnabled(100))
          this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
      }
    }
  }

  /**
   * Only publish listeners that also implement MkvRecordEventListener receive this event.
   */
  void firePublishComponentEvent(String component) {
    Object[] lners = getPublishListeners();

    for (int i = 0; i < lners.length; i++) {
      MkvPublishListener lner = (MkvPublishListener)lners[i];

      if ((lner instanceof MkvRecordEventListener))
        try {
          ((MkvRecordEventListener)lner).onRecordPublished(component);
        } catch (Throwable t) {
          if (this.mkv.isLogEnabled(100))
            this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
        }
    }
  }

  static final int[] NO_FIELDS = new int[0];
  /**
   * Field indexes come from the bit mask only for records and patterns with a non-null mask;
   * otherwise the shared empty array is returned.
   */
  static final int[] getFieldIndexes(MkvObject obj, int[] fieldMask) {
    return (fieldMask != null
            && (obj.getMkvObjectType() == MkvObjectType.RECORD
            || obj.getMkvObjectType() == MkvObjectType.PATTERN))
            ? BitMaskUtil.toIndexArray(fieldMask) : NO_FIELDS;
  }

  void fireSubscriptionEvent(MkvConnection conn, MkvObject obj, int[] fieldmask, boolean start) {
    // The peer is the connection's remote component, or the object's origin when there is no
    // connection.
    boolean own = obj.isLocal();
    String peer = conn != null ? conn.getRemoteComponent() : obj.getFrom();
    int[] fieldIndexes = getFieldIndexes(obj, fieldmask);
    for (GlobalEventListener g : mkv.getGlobalEventListners()) {
      try {
        g.onSubscribe(own, peer, obj, fieldIndexes, start);
      } catch (Throwable t) {
        if (this.mkv.isLogEnabled(100)) {
          this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
        }
      }
    }
  }

  /**
   * The record's own MkvTransactable handler runs before the registered transaction listeners.
   */
  void fireTransactionCall(MkvTransactionCallEvent e)
  {
    MkvRecord rec = e.getRecord();

    if ((rec instanceof MkvTransactable)) {
      try {
        ((MkvTransactable)rec).onCall(e);
      } catch (Throwable t) {
        if (this.mkv.isLogEnabled(100)) {
          this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
        }
      }
    }

    Object[] lners = getTransactionListeners();

    for (int i = 0; i < lners.length; i++) {
      MkvTransactionListener lner = (MkvTransactionListener)lners[i];
      try {
        lner.onCall(e);
      } catch (Throwable t) {
        if (this.mkv.isLogEnabled(100))
          this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
      }
    }
  }

  void fireSubscribeEvent(MkvSubscribeEvent e, boolean start) {
    Object[] lners = getSubscribeListeners();

    for (int i = 0; i < lners.length; i++) {
      MkvSubscribeListener lner = (MkvSubscribeListener)lners[i];
      try {
          // start selects onSubscribe or onUnsubscribe for every listener.
          if (start)
          {
              lner.onSubscribe(e);
          } else {
              lner.onUnsubscribe(e);
      }

      } catch (Throwable t) {
          if (this.mkv.isLogEnabled(100))
              this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
      }
      }
  }
}
