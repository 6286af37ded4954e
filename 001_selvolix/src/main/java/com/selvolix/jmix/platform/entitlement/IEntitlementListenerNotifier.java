package com.selvolix.jmix.platform.entitlement;

/**
 * Hands the verdict of an entitlement request on.
 */
public interface IEntitlementListenerNotifier<T> {

    void notify(EntitlementPermission permission, IEntitlementRequest<T> request);
}
