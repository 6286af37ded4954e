package com.selvolix.jmix.platform.publish.messagequeue;

/**
 * Source of the types of the queues a factory creates.
 */
public interface IMQTypeFactory {
}
