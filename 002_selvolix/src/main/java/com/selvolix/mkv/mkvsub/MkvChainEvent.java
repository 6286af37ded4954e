package com.selvolix.mkv.mkvsub;

import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * In MkvChainEventImpl, set() can overwrite every value on the same instance. A listener that
 * needs the values after its callback should copy them, not keep the event.
 */
@Keep
@KeepPublicClassMemberNames
/**
 * This Event represents an available MKV chain
 */
public interface MkvChainEvent {
    /**
     * This method retrieves the MkvSub object that generated this Event
     * 
     * @return the originator MKV Subscribe
     */
    MkvSub getMkvSub();

    /**
     * This method retrieves the MKV chain involved in this Event
     * 
     * @return the MKV Chain
     */
    MkvChain getChain();

    /**
     * This method retrieves the kind of operation that take place on the MKV
     * chain
     * 
     * @return the action performed on the MKV chain
     */
    MkvChainAction getAction();

    /**
     * This method retrieves the name of the MKV record involved in the chain
     * action
     * 
     * @return name of the involved MKV Record
     */
    String getRecord();

    /**
     * This method retrieves the position of the MKV record involved in the
     * chain action
     * 
     * @return position of the involved MKV record
     */
    int getPosition();

    /**
     * This method retrieves the userdata
     * 
     * @return the userdata
     */
    Object getUserdata();
}
