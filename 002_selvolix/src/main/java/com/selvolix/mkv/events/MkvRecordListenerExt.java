/*
 * Extends MkvRecordListener, restating both update callbacks unchanged and adding onUnpublish.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * It is notified journal records are update.
 *
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvRecordListenerExt extends MkvRecordListener {

    public void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot);

    public void onFullUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot);

    /**
     * Receives only the record, with no supply or snapshot flag.
     */
    public void onUnpublish(MkvRecord record);
}
