package com.selvolix.mkv.mkvsub.impl;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.mkvsub.MkvSub;
import com.selvolix.mkv.mkvsub.MkvSubManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates and keeps track of subscriptions by id.
 */
public class MkvSubManagerImpl implements MkvSubManager {

  private final Mkv mkv;
  @SuppressWarnings("checkstyle:constantname")
  static final AtomicLong counter = new AtomicLong(0);
  ConcurrentHashMap<String, MkvSub> subs = new ConcurrentHashMap<>(1000);

  public MkvSubManagerImpl(final Mkv mkv) {
    this.mkv = mkv;
  }

  @Override
  public MkvSub createSub() {
    return createSub("__int_MkvSub_" + counter.getAndIncrement());
  }

  @Override
  public MkvSub createSub(final String id) {
    final MkvSub toinsert = new MkvSubImpl(this, this.mkv, id);
    // An id already in use returns null and leaves the existing subscription untouched.
    if (this.subs.putIfAbsent(id, toinsert) != null) {
      return null;
    }
    return toinsert;
  }

  @Override
  public MkvSub find(final String id) {
    return this.subs.get(id);
  }

  @Override
  public MkvSub cancel(final String id) {
    // Removed before cancelling, so the remove call made from MkvSubImpl.cancel finds nothing.
    final MkvSub res = this.subs.remove(id);
    if (res != null) {
      res.cancel();
    }
    return res;
  }

  /**
   * Removes the entry only if it still maps to this instance; a different subscription under the
   * same id is left in place.
   */
  public void remove(final MkvSubImpl mkvSubImpl) {
    synchronized (this.subs) {
      this.subs.remove(mkvSubImpl.getId(), mkvSubImpl);
    }
  }

}
