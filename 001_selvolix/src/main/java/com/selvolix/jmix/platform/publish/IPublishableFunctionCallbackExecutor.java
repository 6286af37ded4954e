package com.selvolix.jmix.platform.publish;

import java.util.concurrent.Executor;

/**
 * Executor the callbacks of published functions run on.
 */
public interface IPublishableFunctionCallbackExecutor extends Executor {
}
