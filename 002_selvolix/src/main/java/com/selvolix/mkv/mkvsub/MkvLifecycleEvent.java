package com.selvolix.mkv.mkvsub;

import com.selvolix.mkv.MkvObject;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * In MkvLifecycleEventImpl the sub and object are fixed at construction. The status can still
 * change later through setStatus, and userdata is null until set.
 */
@Keep
@KeepPublicClassMemberNames
/**
 * This Event represents a notification of Lifecycle of a MKV object
 */
public interface MkvLifecycleEvent {
    /**
     * This method retrieves the MkvSub object that generated this Event
     * 
     * @return the originator MKV Subscribe
     */
    MkvSub getMkvSub();

    /**
     * This method retrieves the MkvObject whose Lifecycle has changed
     * 
     * @return the MkvObject involved in the Lifecycle change
     */
    MkvObject getObject();

    /**
     * This method retrieves the kind of new status of the MkvObject
     * 
     * @return status of the involved MKV object
     */
    MkvLifecycleStatus getStatus();

    /**
     * This method retrieves the userdata
     * 
     * @return the userdata
     */
    Object getUserdata();
}
