/*
 * Picks out records whose whole name matches a regular expression. requiresLoop is true, so
 * MkvSubImpl.start offers this matcher every published object and matches are reported as ENTER;
 * start here does nothing. Later publications arrive as NEW.
 */
package com.selvolix.mkv.mkvsub.impl;

import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;
import com.selvolix.mkv.mkvsub.MkvObjectSubConf;

import java.util.regex.Pattern;

public class RegExMatcher implements Matchers {

  private final Pattern pattern;
  private final MkvObjectSubConf conf;
  private final MkvSubImpl mkvSubImpl;

  public RegExMatcher(final MkvSubImpl mkvSubImpl, final String name,
      final MkvObjectSubConf conf) {
    this.mkvSubImpl = mkvSubImpl;
    // An invalid expression throws PatternSyntaxException here, when addRegExp or addGlob is
    // called.
    this.pattern = Pattern.compile(name);
    this.conf = conf;
  }

  @Override
  public boolean requiresLoop() {
    return true;
  }

  @Override
  public void publishObject(final MkvObject obj, final boolean isnew, final boolean dwl) {
    if (manage(obj)) {
      this.mkvSubImpl.notifyPublish(obj,
          isnew ? MkvLifecycleStatus.NEW : MkvLifecycleStatus.ENTER);
      if (this.conf.keepCache()) {
        obj.incrKeepCache();
      }
      this.mkvSubImpl.subscribeRecord(obj.getName(), (MkvRecord) obj);
    }
  }

  @Override
  public void start(final MkvPublishManager pm) {
    // nothing to do
  }

  @Override
  public boolean manage(final MkvObject obj) {
    // matches() needs the whole name to match: "EUR.*" matches "EURUSD" but not "XEURUSD".
    // Non-records never match, which keeps the MkvRecord cast in publishObject valid.
    return (obj.getMkvObjectType() == MkvObjectType.RECORD)
        && this.pattern.matcher(obj.getName()).matches();
  }

  @Override
  public void cancel() {
    // nothing to do
  }

}
