/*
 * Tracks the records, patterns and chains picked out by a list of matchers, and reports their
 * lifecycle and data updates to registered listeners, each paired with its own user data. Matchers
 * are added first. start then offers them the objects already published and registers a publish
 * listener, so later publications and removals reach the same matchers. Matchers call back into
 * notifyPublish and into subscribeRecord or subscribePattern. These keep managed_objects keyed by
 * object name and subscribe one shared record listener, limited to the configured fields when any
 * are set. Record updates come back through that listener as supply events, and the first one for
 * an object also raises a SUPPLIED lifecycle event.
 */
package com.selvolix.mkv.mkvsub.impl;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPattern;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.mkvsub.MkvChainSubConf;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;
import com.selvolix.mkv.mkvsub.MkvObjectSubConf;
import com.selvolix.mkv.mkvsub.MkvSub;
import com.selvolix.mkv.mkvsub.MkvSubListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Subscription over a set of matchers, notifying its listeners of lifecycle and supply events.
 */
public class MkvSubImpl implements MkvSub {

  /**
   * Manager that created this subscription; cancel asks it to drop the entry for this id.
   */
  private final MkvSubManagerImpl subman;
  private final Mkv mkv;
  private final String id;
  /**
   * Each entry pairs a listener with its user data, and entries compare by both parts. One
   * listener registered with two different user data values is therefore called twice per event,
   * and delListener must pass the same pair. Iteration runs over a snapshot, so changes made
   * during a dispatch apply from the next event.
   */
  private final CopyOnWriteArraySet<AbstractMap.SimpleEntry<MkvSubListener, Object>> handlers =
      new CopyOnWriteArraySet<>();
  /**
   * Field names to subscribe. When empty, records and patterns are subscribed whole, without a
   * field list.
   */
  private final Set<String> fields = Collections.synchronizedSet(new HashSet<>());
  /**
   * Pattern matchers are inserted at the front and all other matchers are appended, so iteration
   * visits pattern matchers first.
   */
  private final ArrayList<Matchers> matchers = new ArrayList<>();
  private final RecordListener rec_lner = new RecordListener();
  /**
   * Objects already reported to listeners, keyed by name, each with the last lifecycle status
   * sent. A later object with the same name takes over the entry.
   */
  private final ConcurrentHashMap<String, ManagedObject> managed_objects =
      new ConcurrentHashMap<>();
  private final MkvPublishListener pub_lner = new PublishListener();
  /**
   * While false, partial record updates are dropped and only full updates reach listeners.
   */
  private boolean handlePartial = false;

  MkvSubImpl(final MkvSubManagerImpl subman, final Mkv mkv, final String id) {
    this.subman = subman;
    this.mkv = mkv;
    this.id = id;
  }

  @Override
  public String getId() {
    return this.id;
  }

  /**
   * Matchers that need a scan (regex and glob ones) are collected and fed every published object
   * with isnew false, so they report ENTER. The other matchers look up their named object
   * themselves in start.
   */
  @Override
  public void start() {
    final MkvPublishManager pm = this.mkv.getPublishManager();
    final ArrayList<Matchers> loops = new ArrayList<>();
    // The scan and the listener registration sit in one block synchronized on the publish manager.
    // Code that publishes while holding that monitor cannot slip an object in between them.
    synchronized (pm) {
      for (final Matchers m : this.matchers) {
        if (m.requiresLoop()) {
          loops.add(m);
        } else {
          m.start(pm);
        }
      }
      if (!loops.isEmpty()) {
        for (final MkvObject obj : (List<MkvObject>) pm.getMkvObjects()) {
          for (final Matchers m : loops) {
            m.publishObject(obj, false, false);
          }
        }
      }
      pm.addPublishListener(this.pub_lner);
    }
  }

  /**
   * The manager entry goes first, then publish events stop, then matchers are cancelled and every
   * subscription of the shared record listener is dropped. No lifecycle events are sent for the
   * managed objects.
   */
  @Override
  public void cancel() {
    this.subman.remove(this);
    this.mkv.getPublishManager().removePublishListener(this.pub_lner);
    for (final Matchers m : this.matchers) {
      m.cancel();
    }
    this.mkv.getSubscribeManager().unsubscribeAll(this.rec_lner);
  }

  /**
   * Returns false on null, or when every field was already present. Otherwise each managed record
   * and pattern is subscribed again with the whole current field set, which includes the new
   * fields.
   */
  @Override
  public boolean addFields(final Collection<String> fields) {
    if ((fields == null) || !this.fields.addAll(fields)) {
      return false;
    }
    for (final ManagedObject mo : this.managed_objects.values()) {
      switch (mo.object.getMkvObjectType().intValue()) {
        case MkvObjectType.RECORD_code:
          subscribeRecord((MkvRecord) mo.object);
          break;
        case MkvObjectType.PATTERN_code:
          subscribePattern((MkvPattern) mo.object);
          break;
        default:
          break;
      }
    }
    return true;
  }

  /**
   * Returns false on null, or when none of the fields were present. Otherwise only the given
   * fields are unsubscribed from each managed record and pattern, and the remaining fields stay
   * subscribed.
   */
  @Override
  public boolean removeFields(final Collection<String> fields) throws NullPointerException {
    if ((null == fields) || !this.fields.removeAll(fields)) {
      return false;
    }
    for (final ManagedObject mo : this.managed_objects.values()) {
      switch (mo.object.getMkvObjectType().intValue()) {
        case MkvObjectType.RECORD_code:
          unsubscribeRecord((MkvRecord) mo.object, fields);
          break;
        case MkvObjectType.PATTERN_code:
          unsubscribePattern((MkvPattern) mo.object, fields);
          break;
        default:
          break;
      }
    }
    return true;
  }

  /**
   * Drops the fields the pattern's type does not define; when no type is known, all given fields
   * are passed. No call is made when nothing remains, and an MkvException from the unsubscribe is
   * swallowed.
   */
  private void unsubscribePattern(final MkvPattern pat, final Collection<String> fields) {
    try {
      final ArrayList<String> tosubscribe = new ArrayList<>(fields);
      final MkvType type = pat.getMkvType();
      if (type != null) {
        final Iterator<String> it = tosubscribe.iterator();
        while (it.hasNext()) {
          final String field = it.next();
          if (type.getFieldIndex(field) <= -1) {
            it.remove();
          }
        }
      }
      if (!tosubscribe.isEmpty()) {
        pat.unsubscribe(tosubscribe.toArray(new String[0]), this.rec_lner);
      }
    } catch (final MkvException e) {
      // Ignored
    }
  }

  /**
   * A record whose pattern is subscribed through the same listener is left alone, because the
   * pattern subscription covers it; subscribeRecord skips such records the same way.
   */
  private void unsubscribeRecord(final MkvRecord record, final Collection<String> fields) {
    final MkvPattern pat = record.getPattern();
    if ((pat != null) && pat.isSubscribed(this.rec_lner)) {
      return;
    }
    try {
      // An empty field set means every field was subscribed, so all are unsubscribed.
      if (fields.isEmpty()) {
        record.unsubscribe(this.rec_lner);
        return;
      }
      final ArrayList<String> tosubscribe = new ArrayList<>(fields);
      final MkvType type = record.getMkvType();
      if (type != null) {
        final Iterator<String> it = tosubscribe.iterator();
        while (it.hasNext()) {
          final String field = it.next();
          if (type.getFieldIndex(field) <= -1) {
            it.remove();
          }
        }
      }
      if (!tosubscribe.isEmpty()) {
        record.unsubscribe(tosubscribe.toArray(new String[0]), this.rec_lner);
      }
    } catch (final MkvException e) {
      // Ignored
    }
  }

  @Override
  public void addRecord(final String name, final MkvObjectSubConf conf) {
    this.matchers.add(new RecordMatcher(this, name, conf));
  }

  @Override
  public void addChain(final String name, final MkvChainSubConf conf) {
    this.matchers.add(new ChainMatcher(this, name, conf));
  }

  /**
   * Inserting at index 0 makes pattern matchers run before the others in start and onPublish. A
   * pattern is thus subscribed before a record matcher reaches one of its records, and
   * subscribeRecord then skips that record.
   */
  @Override
  public void addPattern(final String name, final MkvObjectSubConf conf) {
    this.matchers.add(0, new PatternMatcher(this, name, conf));
  }

  @Override
  public void addRegExp(final String name, final MkvObjectSubConf conf) {
    this.matchers.add(new RegExMatcher(this, name, conf));
  }

  /**
   * Turns a glob into a regular expression: dots are escaped, each star becomes ".*" and each
   * question mark becomes ".". For example, "EUR.*" becomes "EUR\..*", which matches "EUR.X" but
   * not "EURX".
   */
  @Override
  public void addGlob(final String name, final MkvObjectSubConf conf) {
    String res = name.replaceAll("\\.", "\\\\.");
    res = res.replaceAll("\\*", ".*");
    res = res.replace('?', '.');
    this.matchers.add(new RegExMatcher(this, res, conf));
  }

  /**
   * Returns false when the same listener and user data pair is already registered.
   */
  @Override
  public boolean addListener(final MkvSubListener lner, final Object userdata) {
    return this.handlers.add(new AbstractMap.SimpleEntry<>(lner, userdata));
  }

  @Override
  public boolean delListener(final MkvSubListener lner, final Object userdata) {
    return this.handlers.remove(new AbstractMap.SimpleEntry<>(lner, userdata));
  }

  @Override
  public void managePartialSupplies(final boolean managePartial) {
    this.handlePartial = managePartial;
  }

  /**
   * The event is built before the map is checked, so a status change to REPLACED made below is
   * what listeners receive. Example: record "A" is stored as NEW, then a different object named
   * "A" arrives with ENTER; the entry is replaced and listeners get REPLACED instead of ENTER.
   */
  void notifyPublish(final MkvObject obj, final MkvLifecycleStatus status) {
    final MkvLifecycleEventImpl event = new MkvLifecycleEventImpl(this, obj, status);
    ManagedObject mo = this.managed_objects.get(obj.getName());
    if (mo == null) {
      this.managed_objects.put(obj.getName(), new ManagedObject(obj, status));
    } else {
      // The same object with the same status is reported only once.
      if ((mo.status == status) && (mo.object == obj)) {
        // repeated lifecycle information
        return;
      }
      // repeated name, probably without the previous being properly removed
      if ((status == MkvLifecycleStatus.NEW) || (status == MkvLifecycleStatus.ENTER)) {
        // Only NEW and ENTER replace the stored entry. For other statuses the existing entry keeps
        // its object and only takes the new status.
        mo = new ManagedObject(obj, status);
        final ManagedObject removed = this.managed_objects.put(obj.getName(), mo);
        // A NEW or ENTER for the object already stored keeps its own status instead of becoming
        // REPLACED.
        if ((removed != null) && (removed.object != obj)) {
          event.setStatus(MkvLifecycleStatus.REPLACED);
        }
      }
      mo.status = status;
    }
    for (final AbstractMap.SimpleEntry<MkvSubListener, Object> lner : this.handlers) {
      event.setUserData(lner.getValue());
      lner.getKey().onLifecycle(event);
    }
  }

  /**
   * Objects not in managed_objects still get supply events, but no lifecycle event.
   */
  public void notifyChainSupply(final MkvChain chain, final MkvChainAction action,
      final String record, final int position) {
    ManagedObject mo = this.managed_objects.get(chain.getName());
    // The first supply on a managed chain raises a SUPPLIED lifecycle event before the supply
    // event. Later supplies skip it because the status is already SUPPLIED.
    if ((mo != null) && (mo.status != MkvLifecycleStatus.SUPPLIED)) {
      notifyPublish(chain, MkvLifecycleStatus.SUPPLIED);
      mo.status = MkvLifecycleStatus.SUPPLIED;
    }
    final MkvChainEventImpl event = new MkvChainEventImpl();
    event.set(this, chain, action, record, position);
    for (final AbstractMap.SimpleEntry<MkvSubListener, Object> lner : this.handlers) {
      event.setUserData(lner.getValue());
      lner.getKey().onSupply(event);
    }
  }

  /**
   * Feeds publication changes from the publish manager into the matchers and keeps managed_objects
   * in step with removals.
   */
  class PublishListener implements MkvPublishListener {

    /**
     * Components whose publication arrived with dwl set and that are waiting for their idle
     * signal; key and value are both the component name.
     */
    ConcurrentHashMap<String, Object> waiting_idle = new ConcurrentHashMap<>();

    @Override
    public void onPublish(final MkvObject object, final boolean start, final boolean dwl) {
      // A new publication is offered to every matcher with isnew true, so matching ones report
      // NEW.
      if (start) {
        for (final Matchers m : MkvSubImpl.this.matchers) {
          m.publishObject(object, true, dwl);
        }
        if (start && dwl) {
          this.waiting_idle.putIfAbsent(object.getFrom(), object.getFrom());
        }
      } else {
        // On removal, objects this subscription never reported are ignored.
        final ManagedObject man = MkvSubImpl.this.managed_objects.get(object.getName());
        if (man == null) {
          return;
        }
        boolean retain = false;
        // With dwl set, an object that some matcher still manages is kept as STALE instead of
        // being dropped. Without dwl the object is always REMOVED.
        if (dwl) {
          for (final Matchers m : MkvSubImpl.this.matchers) {
            if (m.manage(object)) {
              retain = true;
              break;
            }
          }
        }
        MkvSubImpl.this.notifyPublish(object, retain ? MkvLifecycleStatus.STALE
                : MkvLifecycleStatus.REMOVED);
        if (retain) {
          man.status = MkvLifecycleStatus.STALE;
        } else {
          // Removed records are also unsubscribed; patterns and chains only lose their entry.
          MkvSubImpl.this.managed_objects.remove(object.getName());
          if (MkvObjectType.RECORD == object.getMkvObjectType()) {
            unsubscribeRecord((MkvRecord) object, MkvSubImpl.this.fields);
          }
        }
      }
    }

    @Override
    public void onSubscribe(final MkvObject obj) {
      // do nothing
    }

    @Override
    public void onPublishIdle(final String component, final boolean start) {
      // remove returns non-null only for a registered component, so each registration triggers at
      // most one sweep. The iterator's remove deletes from the concurrent map directly.
      if (start && (this.waiting_idle.remove(component) != null)) {
        // the component has finished its download: objects from it that are
        // still invalid are reported as removed
        final Iterator<ManagedObject> it = MkvSubImpl.this.managed_objects.values().iterator();
        while (it.hasNext()) {
          final MkvObject obj = it.next().object;
          // Example: a record from component C that is still invalid when C turns idle is reported
          // REMOVED and forgotten. Valid records, and those from other components, stay.
          if (!obj.isValid() && obj.getFrom().equals(component)) {
            MkvSubImpl.this.notifyPublish(obj, MkvLifecycleStatus.REMOVED);
            it.remove();
          }
        }
      }
    }
  }// end class PublishListener

  /**
   * One listener subscribed to every record and pattern of this subscription; it turns updates
   * into supply events for all handlers.
   */
  class RecordListener implements MkvRecordListener {

    void notifySupply(final MkvRecord record, final MkvSupply supply, final boolean isSnapshot,
        final boolean isFull) {
      final ManagedObject mo = MkvSubImpl.this.managed_objects.get(record.getName());
      // Same first-supply rule as for chains: for a managed record, the SUPPLIED lifecycle event
      // comes before its first supply event.
      if ((mo != null) && (mo.status != MkvLifecycleStatus.SUPPLIED)) {
        notifyPublish(record, MkvLifecycleStatus.SUPPLIED);
        mo.status = MkvLifecycleStatus.SUPPLIED;
      }
      final MkvRecordEventImpl event = new MkvRecordEventImpl();
      event.set(MkvSubImpl.this, record, supply, isSnapshot, isFull);
      for (final AbstractMap.SimpleEntry<MkvSubListener, Object> lner : MkvSubImpl.this.handlers) {
        event.setUserData(lner.getValue());
        lner.getKey().onSupply(event);
      }
    }

    @Override
    public void onPartialUpdate(final MkvRecord record, final MkvSupply supply,
        final boolean isSnapshot) {
      // Partial updates pass only after managePartialSupplies(true), and they are flagged as not
      // full.
      if (MkvSubImpl.this.handlePartial) {
        notifySupply(record, supply, isSnapshot, false);
      }
    }

    @Override
    public void onFullUpdate(final MkvRecord record, final MkvSupply supply,
        final boolean isSnapshot) {
      notifySupply(record, supply, isSnapshot, true);
    }
  }// end class RecordListener

  /**
   * With no fields set, the whole pattern is subscribed. Otherwise only the configured fields that
   * the pattern's type defines are requested: fields {BID, ASK} on a type with only BID request
   * just BID. If no field matches, no subscription is made, and an MkvException is swallowed.
   */
  public void subscribePattern(final MkvPattern pat) {
    try {
      if (this.fields.isEmpty()) {
        pat.subscribe(rec_lner);
      } else {
        final ArrayList<String> tosubscribe = new ArrayList<>(this.fields);
        final MkvType type = pat.getMkvType();
        if (type != null) {
          final Iterator<String> it = tosubscribe.iterator();
          while (it.hasNext()) {
            final String field = it.next();
            if (type.getFieldIndex(field) <= -1) {
              it.remove();
            }
          }
        }
        if (!tosubscribe.isEmpty()) {
          pat.subscribe(tosubscribe.toArray(new String[0]), this.rec_lner);
        }
      }
    } catch (final MkvException e) {
      // Ignored
    }
  }

  /**
   * Skips records whose pattern is already subscribed by the shared listener, then applies the
   * same field filtering as subscribePattern.
   */
  public void subscribeRecord(final MkvRecord record) {
    final MkvPattern pat = record.getPattern();
    if ((pat != null) && pat.isSubscribed(this.rec_lner)) {
      return;
    }
    try {
      if (this.fields.isEmpty()) {
        record.subscribe(rec_lner);
      } else {
        final ArrayList<String> tosubscribe = new ArrayList<>(this.fields);
        final MkvType type = record.getMkvType();
        if (type != null) {
          final Iterator<String> it = tosubscribe.iterator();
          while (it.hasNext()) {
            final String field = it.next();
            if (type.getFieldIndex(field) <= -1) {
              it.remove();
            }
          }
        }
        if (!tosubscribe.isEmpty()) {
          record.subscribe(tosubscribe.toArray(new String[0]), this.rec_lner);
        }
      }
    } catch (final MkvException e) {
      // Ignored
    }
  }

  /**
   * Null records are ignored, and the name is not used.
   */
  public void subscribeRecord(final String name, final MkvRecord record) {
    if (record == null) {
      return;
    }
    // the name is not needed, the record itself is subscribed
    subscribeRecord(record);
  }

  /**
   * Unknown names do nothing. The stored object is cast to MkvRecord, so the name must belong to a
   * record. No lifecycle event is sent.
   */
  public void removeRecord(final String name) {
    final ManagedObject mo = this.managed_objects.remove(name);
    if (mo == null) {
      return;
    }
    unsubscribeRecord((MkvRecord) mo.object, this.fields);
  }

  public Mkv getMkv() {
    return this.mkv;
  }

}
