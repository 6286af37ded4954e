/*
 * Picks out one record by exact name. start reports it as ENTER if it is already published, raises
 * its keep-cache count when configured, and subscribes it. Later publications under the same name
 * come through publishObject as NEW. requiresLoop is false because the lookup is by name.
 */
package com.selvolix.mkv.mkvsub.impl;

import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;
import com.selvolix.mkv.mkvsub.MkvObjectSubConf;

public class RecordMatcher implements Matchers {

  private final String name;
  private final MkvObjectSubConf conf;
  private final MkvSubImpl mkvSubImpl;

  public RecordMatcher(final MkvSubImpl mkvSubImpl, final String name,
      final MkvObjectSubConf conf) {
    this.mkvSubImpl = mkvSubImpl;
    this.name = name;
    this.conf = conf;
  }

  @Override
  public boolean requiresLoop() {
    return false;
  }

  @Override
  public void publishObject(final MkvObject obj, final boolean isnew, final boolean dwl) {
    if (manage(obj)) {
      this.mkvSubImpl.notifyPublish(obj,
          isnew ? MkvLifecycleStatus.NEW : MkvLifecycleStatus.ENTER);
      if (this.conf.keepCache()) {
        obj.incrKeepCache();
      }
      // subscribeRecord skips the call when the record's pattern is already subscribed by the same
      // subscription.
      this.mkvSubImpl.subscribeRecord(obj.getName(), (MkvRecord) obj);
    }
  }

  @Override
  public void start(final MkvPublishManager pm) {
    final MkvRecord rec = pm.getMkvRecord(this.name);
    if (rec != null) {
      this.mkvSubImpl.notifyPublish(rec, MkvLifecycleStatus.ENTER);
      if (this.conf.keepCache()) {
        rec.incrKeepCache();
      }
      this.mkvSubImpl.subscribeRecord(rec.getName(), rec);
    }
  }

  @Override
  public boolean manage(final MkvObject obj) {
    // Patterns and chains with the same name do not match.
    return (obj.getMkvObjectType() == MkvObjectType.RECORD) && obj.getName().equals(this.name);
  }

  @Override
  public void cancel() {
    // nothing to do
  }

}
