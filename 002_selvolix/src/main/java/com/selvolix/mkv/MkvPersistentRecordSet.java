package com.selvolix.mkv;

import com.selvolix.mempools.SIntArrayPool;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Set of records kept subscribed by name. A record that is not published yet,
 * or whose MkvType is not known yet, stays pending and is subscribed as soon as
 * it (or its type) is published. A record that is removed from service while
 * in the set goes back to the pending records.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvPersistentRecordSet {
  // All the members are read/write only under pm, sm and the object's lock.
  // This implies that if state must be changed, all these locks must be
  // taken (not necessarily in this order).
  //
  // On the other end, it is safe to read members if you can hold
  // one of these locks.
  //
  private final Set<MkvRecord> recs = new HashSet<MkvRecord>();
  private Set<String> pending_recs = new HashSet<String>();
  private Map<String, List<MkvRecord>> pending_types = null;
  private Map<String, List<MkvRecord>> downloaded = null;
  private final Map<MkvObject, int[]> types_mask = new IdentityHashMap<MkvObject, int[]>();
  private String[] fields;
  private final MkvRecordListener sub_hdl;
  private final MkvPublishManager pm;
  private final MkvSubscribeManager sm;
  private final MkvPublishListener lner = new publishEventHandler();
  private volatile boolean closed = false;

  /**
   * fields stays null here, which means every field of each record is subscribed.
   */
  MkvPersistentRecordSet(Mkv mkv, MkvRecordListener lner) {
    if (lner == null) throw new NullPointerException();
    this.sub_hdl = lner;
    this.pm = mkv.getPublishManager();
    this.sm = mkv.getSubscribeManager();
    this.fields = null;

    this.pm.addPublishListener(this.lner);
  }

  MkvPersistentRecordSet(Mkv mkv, MkvRecordListener lner, String[] fields) {
    if ((fields == null) || (lner == null)) throw new NullPointerException();
    for (int i = 0; i < fields.length; ++i)
      if (fields[i] == null) throw new NullPointerException();

    // Duplicates are dropped through a HashSet, so the order of fields is not kept. For example
    // {"A","B","A"} gives two fields.
    HashSet<String> hs = new HashSet<String>();
    for (int i = 0; i < fields.length; ++i)
      hs.add(fields[i]);
    Object aa[] = hs.toArray();
    this.fields = new String[aa.length];
    System.arraycopy(aa, 0, this.fields, 0, aa.length);

    this.sm = mkv.getSubscribeManager();
    this.sub_hdl = lner;
    this.pm = mkv.getPublishManager();

    this.pm.addPublishListener(this.lner);
  }

  /**
   * Adds the specified record to this set. The record is looked up
   * immediately and, if already published, subscribed; otherwise it stays
   * pending.
   *
   * @param record
   *          name to be added to this set.
   * @return true if the record has been subscribed, false if it stays pending,
   *         the subscription failed or the set is closed.
   */
  public boolean add(String record) {
    if (record == null) throw new NullPointerException();
    if (closed) return false;

    // The lookup runs before the locks are taken, so closed is checked again once all three locks
    // are held.
    MkvRecord rec = this.pm.getMkvRecord(record);
    // NB pm MUST be the first locked
    synchronized (this.pm) {
      synchronized (this.sm) {
        // NB the lock to 'this' MUST be the last one
        synchronized (this) {
          if (closed) return false;
          // A name that is not published yet stays in pending_recs until a publish event with that
          // name arrives.
          if (rec == null) {
            this.pending_recs.add(record);
            return false;
          }
          return subscribe(rec);
        }
      }
    }
  }

  /**
   * Removes the specified record from this set. The record is looked up
   * immediately, and, if present, removed.
   *
   * @param record
   *          the record to be removed from this set.
   */
  public void remove(String record) {
    if (record == null) throw new NullPointerException();
    if (closed) return;

    MkvRecord rec = this.pm.getMkvRecord(record);
    // NB pm MUST be the first locked
    synchronized (this.pm) {
      synchronized (this.sm) {
        // NB the lock to 'this' MUST be the last one
        synchronized (this) {
          if (closed) return;
          // A subscribed record is unsubscribed. Otherwise it is dropped from the lists waiting
          // for its type or for its download.
          if ((rec != null) && !unsubscribe(rec)) remove_int(rec);
          // The name is dropped in every case, so a later publish of the record no longer
          // subscribes it.
          this.pending_recs.remove(record);
        }
      }
    }
  }

  /**
   * Unsubscribes and removes all the subscribed records, and drops the records
   * waiting for their type or for a download to complete.
   */
  public void clear() {
    // NB pm MUST be the first locked
    synchronized (this.pm) {
      synchronized (this.sm) {
        // NB the lock to 'this' MUST be the last one
        synchronized (this) {
          if (closed) return;
          // Exceptions are ignored so that one failing record does not stop the others. Names in
          // pending_recs are kept, so a record published later is still subscribed.
          for (Iterator<MkvRecord> i = this.recs.iterator(); i.hasNext();) {
            MkvRecord record = i.next();
            try {
              unsubscribeRecord(record);
            } catch (MkvException mkve) {
            }
          }
          this.recs.clear();
          this.pending_types = null;
          this.downloaded = null;
        }
      }
    }
  }

  /**
   * Closes the set: stops listening for publish events and clears it. Later
   * calls have no effect.
   */
  public void close() {
    // The listener is removed before the locks are taken. An event already running waits on the
    // locks and then sees closed.
    this.pm.removePublishListener(this.lner);
    // NB pm MUST be the first locked
    synchronized (this.pm) {
      synchronized (this.sm) {
        // NB the lock to 'this' MUST be the last one
        synchronized (this) {
          // clear() must run before closed is set, because clear() returns at once on a closed
          // set. The monitors are reentrant, so taking the same locks again is allowed.
          clear();
          closed = true;
        }
      }
    }
  }

  /**
   * Retains only the records in this MkvPersistentRecordSet whose names are
   * contained in the specified collection. This will unsubscribe to all
   * MkvRecord not in the collection.
   *
   * @param c
   *          the collection of record names to retain in this
   *          MkvPersistentRecordSet.
   */
  public void retainAll(Collection c) {
    // NB pm MUST be the first locked
    synchronized (this.pm) {
      synchronized (this.sm) {
        // NB the lock to 'this' MUST be the last one
        synchronized (this) {
          if (c == null) throw new NullPointerException();
          if (closed) return;
          for (Iterator<MkvRecord> it = this.recs.iterator(); it.hasNext();) {
            MkvRecord record = it.next();
            // Records are matched by name. Pending names are not touched.
            if (c.contains(record.getName())) continue;

            try {
              unsubscribeRecord(record);
            } catch (MkvException mkve) {
            }
            // Removing through the iterator keeps the iteration over recs valid.
            it.remove();
          }
        }
      }
    }
  }

  /**
   * Adds the given fields to the subscribed ones and subscribes the records
   * again. Does nothing if the set subscribes all the fields.
   *
   * @param fields
   *          array of fields.
   */
  public void subscribe(String[] fields) {
    if (fields == null) throw new NullPointerException();
    // An empty array adds no field.
    if (closed || (!(fields.length != 0))) return;

    // NB pm MUST be the first locked
    synchronized (this.pm) {
      synchronized (this.sm) {
        // NB the lock to 'this' MUST be the last one
        synchronized (this) {
          // A null fields array already subscribes all fields, so there is nothing to add.
          if (this.fields == null) {
            return;
          }

          HashSet<String> hs = new HashSet<String>();
          for (int i = 0; i < this.fields.length; ++i)
            hs.add(this.fields[i]);
          for (int i = 0; i < fields.length; ++i) {
            // The null check runs before this.fields is replaced, so a null element leaves the set
            // unchanged.
            if (fields[i] == null) throw new NullPointerException();
            hs.add(fields[i]);
          }
          // The size is unchanged when no new field was given. For example, current {A,B} plus {B}
          // is still 2.
          if (hs.size() == this.fields.length) return;

          this.fields = hs.toArray(new String[hs.size()]);
          // The cached masks were built for the old field list, so each type's mask is rebuilt on
          // the next subscribe.
          this.types_mask.clear();
          // subscribe() adds records that are already in recs, which leaves the set unchanged, so
          // the iteration is not disturbed.
          for (Iterator<MkvRecord> i = this.recs.iterator(); i.hasNext();)
            subscribe(i.next());
        }
      }
    }
  }

  // Subscribes to a single record
  // NB: callers MUST take care of catching/printing the exceptions
  private void subscribeRecord(MkvRecord rec) throws MkvException {
    // Subscribing to all fields does not require anything
    // different from record.subscribe
    if (this.fields != null) {
      // Masks are cached per MkvType object, by identity, and are computed once for each type.
      int[] field_mask = this.types_mask.get(rec.getMkvType());
      if (field_mask == null) {
        // NB: can throw a MkvException
        field_mask = rec.getMkvType().getValidFieldMask(this.fields);
        // With no mask nothing is subscribed, yet subscribe() still puts the record in recs.
        if (field_mask == null) {
          // invalid type - no field of this record is interesting
          return;
        }
        this.types_mask.put(rec.getMkvType(), field_mask);
      }

      // subscribe_int gets a temporary copy of the cached mask
      int mask[] = SIntArrayPool.pop(field_mask.length);
      System.arraycopy(field_mask, 0, mask, 0, field_mask.length);
      try {
        // NB: can throw a MkvException
        rec.subscribe_int(this.sub_hdl, mask);
      } finally {
        SIntArrayPool.push(mask);
      }
    } else
      // NB: can throw a MkvException
      rec.subscribe(this.sub_hdl);
  }

  private boolean subscribe(MkvRecord rec) {
    String record_name = rec.getName();
    // A record with an unknown type waits in pending_types under its type name, and its name also
    // stays in pending_recs.
    if (rec.getMkvType() == null) {
      // type not known yet: keep the record pending until the type
      // is published
      String type_name = rec.getType();
      if (this.pending_types == null)
        this.pending_types = new HashMap<String, List<MkvRecord>>();
      List<MkvRecord> typepending_recs = this.pending_types.get(type_name);
      if (typepending_recs == null) {
        typepending_recs = new ArrayList<MkvRecord>();
        this.pending_types.put(type_name, typepending_recs);
      }
      typepending_recs.add(rec);
      this.pending_recs.add(record_name);
      return false;
    }

    try {
      // NB: can throw a MkvException
      subscribeRecord(rec);
      this.pending_recs.remove(record_name);
      this.recs.add(rec);
      return true;
    } catch (MkvException mkve) {
      // The name stays pending, so the next publish of the record tries again.
      this.pending_recs.add(record_name);
      return false;
    }
  }

  // Unsubscribes from a MkvRecord
  // NB: callers MUST take care of catching/printing the exceptions
  private void unsubscribeRecord(MkvRecord rec) throws MkvException {
    // Invalid records are skipped without any call.
    if ((rec == null) || !rec.isValid()) {
      return;
    }

    // Unsubscribing to all fields does not require anything
    // different from record.unsubscribe
    if (this.fields != null) {
      // With no cached mask, for example after its type was removed, nothing is unsubscribed.
      int field_mask[] = this.types_mask.get(rec.getMkvType());
      // NB do not create the mask on unsubscribe
      if (field_mask != null) {
        // unsubscribe_int gets a temporary copy of the cached mask
        int mask[] = SIntArrayPool.pop(field_mask.length);
        System.arraycopy(field_mask, 0, mask, 0, field_mask.length);
        try {
          // NB: can throw a MkvException
          rec.unsubscribe_int(this.sub_hdl, mask);
        } finally {
          SIntArrayPool.push(mask);
        }
      }
    } else
      // NB: can throw a MkvException
      rec.unsubscribe(this.sub_hdl);
  }

  private boolean unsubscribe(MkvRecord record) {
    // Only records in recs are unsubscribed, and errors are ignored, so true means the record was
    // in the set.
    if (this.recs.remove(record)) {
      try {
        unsubscribeRecord(record);
      } catch (MkvException mkve) {
      }
      return true;
    }
    return false;
  }

  private boolean remove_int(MkvRecord rec) {
    if (rec == null) return false;

    String type_name = rec.getType();
    String from_name = rec.getFrom();
    boolean res = false;

    List<MkvRecord> typepending_recs;
    // Both maps are created lazily and set back to null once empty, so null means nothing is
    // waiting.
    if (this.pending_types != null) {
      typepending_recs = this.pending_types.get(type_name);
      if ((typepending_recs != null) && typepending_recs.remove(rec)) {
        if (typepending_recs.isEmpty()) {
          this.pending_types.remove(type_name);
          if (this.pending_types.isEmpty()) {
            this.pending_types = null;
          }
        }
      }
    }

    List<MkvRecord> download_recs;
    if (this.downloaded != null) {
      download_recs = this.downloaded.get(from_name);
      if (download_recs != null) {
        download_recs.remove(rec);
        if (download_recs.isEmpty()) {
          this.downloaded.remove(from_name);
          if (this.downloaded.isEmpty()) {
            this.downloaded = null;
          }
        }
      }
    }

    return res;
  }

  /**
   * Listen for MkvObject changes.
   */
  private class publishEventHandler implements MkvPublishListener {
    /**
     * Called when a new MkvObject appears or when it is removed.
     * <p>
     * When a new MkvRecord is found whose name is pending in the set, the set
     * manager starts the subscription (after the download completes, for
     * downloaded records). When a new MkvType is found, all the records
     * waiting for that type are subscribed.
     * <p>
     * When a MkvRecord is removed from service, it goes back to the pending
     * records.
     *
     * @param object
     *          MkvObject that has been published or removed
     * @param start
     *          is true if the object is being published or false if the object
     *          has been removed from service.
     * @param isSnapshot
     *          the object comes from a download.
     */
    public void onPublish(MkvObject object, boolean start, boolean isSnapshot) {
      String name = object.getName();
      switch (object.getMkvObjectType().intValue()) {
      // Objects in this case are handled as MkvRecord.
      case MkvObjectType.RECORD_code:
        // NB pm MUST be the first locked
        synchronized (MkvPersistentRecordSet.this.pm) {
          synchronized (MkvPersistentRecordSet.this.sm) {
            // NB the lock to 'this' MUST be the last one
            synchronized (MkvPersistentRecordSet.this) {
              // The check runs under the locks, so no event changes state after close().
              if (MkvPersistentRecordSet.this.closed) return;
              if (start) {
                if (!MkvPersistentRecordSet.this.pending_recs.contains(name)) {
                  // not a record this set is waiting for
                  break;
                }
                // Snapshot records wait under their publishing component until onPublishIdle for
                // it. Their name stays in pending_recs meanwhile.
                if (isSnapshot) {
                  if (MkvPersistentRecordSet.this.downloaded == null) {
                    MkvPersistentRecordSet.this.downloaded = new HashMap<String, List<MkvRecord>>();
                  }
                  String component = object.getFrom();
                  List<MkvRecord> download_recs = MkvPersistentRecordSet.this.downloaded
                      .get(component);
                  if (download_recs == null) {
                    download_recs = new ArrayList<MkvRecord>();
                    MkvPersistentRecordSet.this.downloaded.put(component,
                        download_recs);
                  }
                  download_recs.add((MkvRecord) object);
                } else
                  MkvPersistentRecordSet.this.subscribe((MkvRecord) object);
              } else if (MkvPersistentRecordSet.this.recs.remove(object)
                  || MkvPersistentRecordSet.this.remove_int((MkvRecord) object)) {
                MkvPersistentRecordSet.this.pending_recs.add(name);
              }
            }
          }
        }
        break;
      case MkvObjectType.TYPE_code:
        // NB pm MUST be the first locked
        synchronized (MkvPersistentRecordSet.this.pm) {
          synchronized (MkvPersistentRecordSet.this.sm) {
            // NB the lock to 'this' MUST be the last one
            synchronized (MkvPersistentRecordSet.this) {
              if (MkvPersistentRecordSet.this.closed) return;
              if (start) {
                List<MkvRecord> typepending_recs;
                // The list is taken out of the map before the records are subscribed, so a record
                // that is still not ready goes into a new list.
                if ((MkvPersistentRecordSet.this.pending_types != null)
                    && ((typepending_recs = MkvPersistentRecordSet.this.pending_types
                        .remove(name)) != null)) {
                  for (int i = typepending_recs.size() - 1; i >= 0; --i) {
                    MkvPersistentRecordSet.this
                        .subscribe(typepending_recs.get(i));
                  }
                  if (MkvPersistentRecordSet.this.pending_types.isEmpty())
                    MkvPersistentRecordSet.this.pending_types = null;
                }
              } else {
                // The cached mask belongs to the removed type object. A type published again gets
                // a new mask.
                MkvPersistentRecordSet.this.types_mask.remove(object);
              }
            }
          }
        }
        break;
      }
    }

    /**
     * Called when a new MkvSubscriber appears for a published MkvObject.
     */
    public void onSubscribe(MkvObject record) {
    }

    /**
     * Called when a component goes idle; the records downloaded from it are
     * subscribed.
     *
     * @param component
     *          the component that completed downloading
     * @param start
     *          only true is handled.
     */
    public void onPublishIdle(String component, boolean start) {
      if (!start) return;

      // NB pm MUST be the first locked
      synchronized (MkvPersistentRecordSet.this.pm) {
        synchronized (MkvPersistentRecordSet.this.sm) {
          // NB the lock to 'this' MUST be the last one
          synchronized (MkvPersistentRecordSet.this) {
            if (MkvPersistentRecordSet.this.closed) return;
            // Only components with waiting records are handled. The list is taken out first, so a
            // failing subscribe leaves the name in pending_recs and not in downloaded.
            if (MkvPersistentRecordSet.this.downloaded == null) return;
            List<MkvRecord> recs = MkvPersistentRecordSet.this.downloaded
                .remove(component);
            if (recs == null) return;
            for (int i = recs.size() - 1; i >= 0; --i) {
              MkvPersistentRecordSet.this.subscribe(recs.get(i));
            }
            if (MkvPersistentRecordSet.this.downloaded.isEmpty())
              MkvPersistentRecordSet.this.downloaded = null;
          }
        }
      }
    }
  }
}
