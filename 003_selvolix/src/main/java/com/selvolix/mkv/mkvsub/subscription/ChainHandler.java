/*
 * Contract for chain handlers: start-up lookup, reaction to ready objects, name matching, enable
 * flag, unsubscribe.
 */
package com.selvolix.mkv.mkvsub.subscription;

import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPublishManager;

public interface ChainHandler {

    boolean isEnabled();

    void onObjectReady(MkvObject obj, boolean isnew, boolean dwl);

    void onStart(MkvPublishManager pm);

    boolean matches(MkvObject obj);

    void unsubscribe();
}
