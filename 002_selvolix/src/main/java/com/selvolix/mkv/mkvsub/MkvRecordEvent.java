package com.selvolix.mkv.mkvsub;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * MkvRecordEventImpl writes the sub, record, delta and the snapshot and full flags together in one
 * set() call. Userdata is set separately.
 */
@Keep
@KeepPublicClassMemberNames
/**
 * This Event represents an available MKV record
 */
public interface MkvRecordEvent {
    /**
     * This method retrieves the MkvSub object that generated this Event
     * 
     * @return the originator MKV Subscribe
     */
    MkvSub getMkvSub();

    /**
     * This method retrieves the MKV record involved in this Event
     * 
     * @return the MKV Record
     */
    MkvRecord getRecord();

    /**
     * This method retrieves the latest received delta for the MKV record
     * 
     * @return the delta received by the MKV record
     */
    MkvSupply getDelta();

    /**
     * This method tells if the MKV record has recently taken a snapshot
     * 
     * @return true if MKV record has received a snapshot
     */
    boolean isSnapshot();

    /**
     * This method tells if the MKV record has become full
     * 
     * @return true if MKV record has become full
     */
    boolean isFull();

    /**
     * This method retrieves the userdata
     * 
     * @return the userdata
     */
    Object getUserdata();
}
