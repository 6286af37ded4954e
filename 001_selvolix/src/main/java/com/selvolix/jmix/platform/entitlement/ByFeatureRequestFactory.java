/*
 * A static factory that wraps the caller's listener in a ListenerEntitlementNotifier and builds a
 * synchronous or an asynchronous ByFeature request around the entitlement function. Both creators
 * pass user, resource, feature, service and logger in the same order; the asynchronous one also
 * takes the executor that receives the verdict.
 */
package com.selvolix.jmix.platform.entitlement;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.mkv_wrappers.IMkvFunction;

import java.util.concurrent.Executor;

/**
 * Creates the ByFeature entitlement requests sent through the entitlement function; the verdict
 * reaches the listener on the thread calling eval (synchronous) or on the executor (asynchronous).
 */
public final class ByFeatureRequestFactory {

    /**
     * A private constructor, so the class is used only through its static creators.
     */
    private ByFeatureRequestFactory() {
    }

    public static <T> IEntitlementRequest<T> createSynchronousRequest(final IMkvFunction entitlementFunction,
            final IEntitlementListener<T> listener, final String user, final String resource,
            final String feature, final String service, final ILogger logger) {
        return new SynchronousByFeatureRequest<T>(entitlementFunction, new ListenerEntitlementNotifier<T>(listener),
                user, resource, feature, service, logger);
    }

    public static <T> IEntitlementRequest<T> createAsynchronousRequest(final IMkvFunction entitlementFunction,
            final IEntitlementListener<T> listener, final String user, final String resource,
            final String feature, final String service, final Executor executor, final ILogger logger) {
        return new AsynchronousByFeatureRequest<T>(entitlementFunction, new ListenerEntitlementNotifier<T>(listener),
                user, resource, feature, service, executor, logger);
    }
}
