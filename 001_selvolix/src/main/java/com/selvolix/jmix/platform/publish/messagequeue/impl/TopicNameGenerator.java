package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.core.IJmixType;

/**
 * Gives the queue name for a type.
 */
interface TopicNameGenerator {

    String resolve(IJmixType type);
}
