package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.core.IJmixType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv_wrappers.IMkvMQ;

/**
 * Creates the queue a supplier writes to.
 */
interface MkvMQCreator {

    IMkvMQ create(String name, IJmixType type) throws MkvException;
}
