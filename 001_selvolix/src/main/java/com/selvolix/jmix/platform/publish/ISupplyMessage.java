package com.selvolix.jmix.platform.publish;

import com.selvolix.mkv.MkvSupply;

/**
 * One queue message: its record id and its values.
 */
public interface ISupplyMessage {

    MkvSupply getSupply();

    String getMessageId();
}
