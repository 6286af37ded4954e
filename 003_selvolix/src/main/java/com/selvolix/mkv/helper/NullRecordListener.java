package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * 
 * <p>This class is an MkvRecordListener that does nothing
 * To save coding of onFullUpdate and OnPartialUpdate in case of events user
 * is not interested in 
 * </p>
 *
 */
@Keep
@KeepPublicClassMemberNames
final class NullRecordListener implements MkvRecordListener {

  /**
   * Both callbacks ignore record, supply and snapshot flag, so full and partial updates are
   * dropped whether snapshot or not.
   */
  @Override
  public void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot)  {
  } // onPartialUpdate

  @Override
  public void onFullUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot)  {
  } // onFullUpdate
}
