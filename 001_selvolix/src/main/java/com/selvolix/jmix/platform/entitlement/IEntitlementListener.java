package com.selvolix.jmix.platform.entitlement;

/**
 * Informed of the verdict of an entitlement request.
 */
public interface IEntitlementListener<T> {

    void onAllow(IEntitlementRequest<T> request);

    void onDeny(IEntitlementRequest<T> request);

    void onNotAvailable(IEntitlementRequest<T> request);

    void onError(IEntitlementRequest<T> request);
}
