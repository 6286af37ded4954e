package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvPersistentLifeCycleStatus;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The listener interface for receiving life cycle events.
 */
@Keep @KeepPublicClassMemberNames
public interface MkvLifeCycleListener {
    /**
     * Called with a container name and its persistent life-cycle status.
     */
    void onLifeCycle(String container, MkvPersistentLifeCycleStatus status);
}
