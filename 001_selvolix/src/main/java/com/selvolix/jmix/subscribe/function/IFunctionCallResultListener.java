package com.selvolix.jmix.subscribe.function;

/**
 * Receives the outcome of a function call: onResult for a reply, onError for a failed call.
 */
public interface IFunctionCallResultListener {

	void onResult(IFunctionCallResult result);

	void onError(IFunctionCallResult result);
}
