package com.selvolix.jmix.platform.publish.messagequeue;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.exceptions.MkvException;

/**
 * Queue supplier whose puts are written only while their call id is the current one.
 */
public interface IContextualMQSupplier {

    boolean isValid(int callId);

    boolean put(MkvSupply snapshot, int callId) throws MkvException;

    boolean put(MkvSupply snapshot, String key, int callId) throws MkvException;

    boolean put(MkvSupply snapshot, String key, MkvMQAction action, int callId) throws MkvException;
}
