package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/** QoS block for a by-feature report. Currently carries only the {@code simplifiedReport} flag. */
@Keep
@KeepPublicClassMemberNames
public class MkvByFeatureReportQoS
{
  public final boolean simplifiedReport;

  /**
   * Defaults to a full report; the simplified flag is off unless requested.
   */
  public MkvByFeatureReportQoS()
  {
    this(false);
  }

  public MkvByFeatureReportQoS(boolean simplifiedReport)
  {
    this.simplifiedReport = simplifiedReport;
  }
}
