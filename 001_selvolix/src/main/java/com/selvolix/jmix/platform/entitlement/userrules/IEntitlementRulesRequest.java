package com.selvolix.jmix.platform.entitlement.userrules;

import com.selvolix.jmix.platform.publish.IPublishableFunctionRequest;

/**
 * An entitlement request of a user for a feature, carrying user data and the function request it
 * belongs to.
 */
public interface IEntitlementRulesRequest<T> {

    void eval();

    IEntitlementRulesRequest<T> setData(T data);

    T getData();

    String getFeature();

    String getUser();

    IEntitlementRulesRequest<T> setPublishableFunctionRequest(IPublishableFunctionRequest request);

    IPublishableFunctionRequest getPublishableFunctionRequest();
}
