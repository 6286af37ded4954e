/*
 * Extends MkvRecordListener and redeclares its partial and full update callbacks, each with a
 * snapshot flag. It adds onUnpublish, which receives only the record.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvRecordListenerExt extends MkvRecordListener {
    @Override
    void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot);

    @Override
    void onFullUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot);

    void onUnpublish(MkvRecord record);
}
