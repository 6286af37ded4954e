/*
 * Picks out one pattern by exact name, together with every record whose pattern has that name.
 * start looks up the pattern, reports it and each of its already-published records as ENTER, then
 * subscribes the pattern once. requiresLoop is false because that lookup is by name. Later
 * publications arrive through publishObject, which reports them and subscribes only when the
 * object is the pattern itself.
 */
package com.selvolix.mkv.mkvsub.impl;

import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPattern;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;
import com.selvolix.mkv.mkvsub.MkvObjectSubConf;

import java.util.Iterator;

public class PatternMatcher implements Matchers {

  private final String name;
  private final MkvObjectSubConf conf;
  private final MkvSubImpl mkvSubImpl;

  public PatternMatcher(final MkvSubImpl mkvSubImpl, final String name,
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
      // When keepCache is configured, the object's keep-cache count is raised once per report.
      if (this.conf.keepCache()) {
        obj.incrKeepCache();
      }
      if (obj.getMkvObjectType() == MkvObjectType.PATTERN) {
        this.mkvSubImpl.subscribePattern((MkvPattern) obj);
      }
    }
  }

  @Override
  public void start(final MkvPublishManager pm) {
    final MkvPattern pat = pm.getMkvPattern(this.name);
    if (pat != null) {
      this.mkvSubImpl.notifyPublish(pat, MkvLifecycleStatus.ENTER);
      if (this.conf.keepCache()) {
        pat.incrKeepCache();
      }
      final Iterator it = pm.getMkvRecords().iterator();
      while (it.hasNext()) {
        final MkvRecord rec = (MkvRecord) it.next();
        // Here records are tied to the pattern by object identity, whereas manage compares pattern
        // names.
        if (rec.getPattern() == pat) {
          this.mkvSubImpl.notifyPublish(rec, MkvLifecycleStatus.ENTER);
          if (this.conf.keepCache()) {
            rec.incrKeepCache();
          }
        }
      }
      this.mkvSubImpl.subscribePattern(pat);
    }
  }

  @Override
  public boolean manage(final MkvObject obj) {
    if ((obj.getMkvObjectType() == MkvObjectType.PATTERN) && obj.getName().equals(this.name)) {
      return true;
    } else if (obj.getMkvObjectType() == MkvObjectType.RECORD) {
      final MkvRecord rec = (MkvRecord) obj;
      // A record without a pattern never matches.
      if ((rec.getPattern() != null) && rec.getPattern().getName().equals(this.name)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void cancel() {
    // nothing to do
  }

}
