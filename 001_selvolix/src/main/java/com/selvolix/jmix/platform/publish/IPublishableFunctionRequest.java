package com.selvolix.jmix.platform.publish;

/**
 * A call of a published function that drives publishing.
 */
public interface IPublishableFunctionRequest {
}
