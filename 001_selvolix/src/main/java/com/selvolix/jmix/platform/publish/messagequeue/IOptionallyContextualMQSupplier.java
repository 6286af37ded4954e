package com.selvolix.jmix.platform.publish.messagequeue;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.exceptions.MkvException;

/**
 * Contextual supplier that also takes puts without a call id, always written.
 */
public interface IOptionallyContextualMQSupplier extends IContextualMQSupplier {

    void put(MkvSupply snapshot) throws MkvException;

    void put(MkvSupply snapshot, String key) throws MkvException;

    void put(MkvSupply snapshot, String key, MkvMQAction action) throws MkvException;
}
