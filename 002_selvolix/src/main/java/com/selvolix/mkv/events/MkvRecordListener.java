/*
 * Receives record updates through two callbacks with identical signatures, partial and full, each
 * getting the record, an MkvSupply and an isSnapshot flag.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * It is notified when a MKV record is updated.
 *
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvRecordListener extends EventListener {

    public void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot);

    public void onFullUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot);
}
