package com.selvolix.jmix.platform.entitlement;

import com.selvolix.jmix.platform.entitlement.userrules.IEntitlementRulesRequest;

/**
 * A ByFeature entitlement request for a resource.
 */
public interface IEntitlementRequest<T> extends IEntitlementRulesRequest<T> {

    String getResource();
}
