/*
 * Builds up, as a bit mask, the reasons an entitlement check matched. Each constant is a distinct
 * bit; callers set flags and merge masks, and the promote methods rewrite user-level bits as group
 * or profile bits.
 */
package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvEntitlementReason
{
  public static final int UNSPECIFIED             =  0;
  public static final int MATCHED                 =  1;
  public static final int USER_EXACT_RESOURCE     =  2;
  public static final int USER_EXACT_FEATURE      =  4;
  public static final int GROUP_EXACT_RESOURCE    =  8;
  public static final int GROUP_EXACT_FEATURE     = 16;
  public static final int PROFILE_EXACT_FEATURE   = 32;

  private int reasonMask = UNSPECIFIED;

  public int getReasonMask()
  {
    return this.reasonMask;
  }

  public void setMatch()
  {
    this.reasonMask |= MATCHED;
  }

  /**
   * Each exact match also sets MATCHED, so passing true for both flags gives 1|2|4 = 7.
   */
  public void setRawFlags(boolean exactResourceMatch, boolean exactFeatureMatch)
  {
    if (exactResourceMatch)
    {
      this.reasonMask |= USER_EXACT_RESOURCE | MATCHED;
    }
    if (exactFeatureMatch)
    {
      this.reasonMask |= USER_EXACT_FEATURE | MATCHED;
    }
  }

  public void mergeRawFlags(MkvEntitlementReason other)
  {
    this.reasonMask |= other.getReasonMask();
  }

  /**
   * Moves each user bit to its group bit, so 7 becomes 1|8|16 = 25, while MATCHED and any other
   * bits stay.
   */
  public void promoteToGroup()
  {
    if ((this.reasonMask & USER_EXACT_RESOURCE) != 0)
    {
      this.reasonMask &= ~MkvEntitlementReason.USER_EXACT_RESOURCE;
      this.reasonMask |= GROUP_EXACT_RESOURCE;
    }

    if ((this.reasonMask & USER_EXACT_FEATURE) != 0)
    {
      this.reasonMask &= ~MkvEntitlementReason.USER_EXACT_FEATURE;
      this.reasonMask |= GROUP_EXACT_FEATURE;
    }
  }

  /**
   * An exact resource match replaces the whole mask, so 7 becomes 1|32 = 33 and any group bits are
   * cleared; without that match, 5 becomes 1.
   */
  public void promoteToProfile()
  {
    if ((this.reasonMask & USER_EXACT_RESOURCE) != 0)
    {
      this.reasonMask = MATCHED | PROFILE_EXACT_FEATURE;
    }

    // a feature-only match is dropped when promoting to profile
    this.reasonMask &= ~MkvEntitlementReason.USER_EXACT_FEATURE;
  }
}
