package com.selvolix.jmix.platform.entitlement;

import com.selvolix.jmix.logging.JmixToStringStyle;
import com.selvolix.jmix.platform.entitlement.userrules.IEntitlementRulesRequest;
import com.selvolix.jmix.platform.publish.IPublishableFunctionRequest;
import com.selvolix.mkv_wrappers.IMkvFunction;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicProtectedClassMemberNames;

import java.util.Arrays;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Wrapper that creates a new request to be sent to the Entitlement Service.
 * <p>
 * {@link AsynchronousByFeatureRequest} and {@link SynchronousByFeatureRequest}
 * are the two specializations of this class, as they implement the call back
 * mechanism.
 * <p>
 * 
 */
@Keep
@KeepPublicProtectedClassMemberNames
public abstract class ByFeatureRequestWrapper<T> implements
        IEntitlementRulesRequest<T> {

    /**
     * Identity fields are fixed at construction; data and the publishable request are set
     * afterwards.
     */
    private final String feature;
    private final String user;
    private final String service;
    private final IMkvFunction entitlementFunction;
    private IPublishableFunctionRequest publishableFunctionRequest;
    private T data;

    /**
     * Creates a new request wrapper.
     * 
     * @param entitlementFunction
     *            the function which will be called for the {@code call}
     *            invocation
     * @param user
     *            the user of the entitlement request
     * @param feature
     *            the feature of the entitlement request
     * @param service
     *            service which should be used in the entitlement request
     */
    public ByFeatureRequestWrapper(final IMkvFunction entitlementFunction,
            final String user, final String feature, final String service) {
        // user, feature and service must be non-null; entitlementFunction is not checked here, and
        // a null one surfaces only when the request is sent.
        Validate.noNullElements(Arrays.asList(user, feature, service),
                "One of the request parameters is null.");
        this.user = user;
        this.feature = feature;
        this.entitlementFunction = entitlementFunction;
        this.service = service;
    }

    /**
     * Returns this so calls can be chained.
     */
    @Override
    public final ByFeatureRequestWrapper<T> setData(final T data) {
        this.data = data;
        return this;
    }

    @Override
    public final T getData() {
        return data;
    }

    @Override
    public final String getFeature() {
        return this.feature;
    }

    @Override
    public final String getUser() {
        return user;
    }

    /**
     * Returns this so calls can be chained.
     */
    @Override
    public final ByFeatureRequestWrapper<T> setPublishableFunctionRequest(
            final IPublishableFunctionRequest request) {
        this.publishableFunctionRequest = request;
        return this;
    }

    @Override
    public final IPublishableFunctionRequest getPublishableFunctionRequest() {
        return this.publishableFunctionRequest;
    }

    /**
     * Returns the function which will be called for the {@code call} invocation
     * 
     * @return a {@link IMkvFunction}
     */
    protected final IMkvFunction getEntitlementFunction() {
        return entitlementFunction;
    }

    /**
     * Returns the service which should be used in the invocation of the
     * entitlement request
     * 
     * @return a not null {@link String}
     */
    protected final String getService() {
        return service;
    }

    @Override
    public String toString() {
        // Output omits the entitlement function and the publishable request.
        return new ToStringBuilder(this, JmixToStringStyle.JMIX_DEFAULT)
                .append("User", this.user).append("Feature", this.feature)
                .append("Service", this.service).append("Data", this.data)
                .toString();
    }

    /**
     * Converts the Entitlement Service response code to an
     * {@link EntitlementPermission}
     * 
     * @param entitlementCode
     *            the code returned by the Entitlement Service
     * @return a {@link EntitlementPermission} which reflects the code
     */
    protected static EntitlementPermission esResponse2Permission(
            final int entitlementCode) {
        EntitlementPermission perm;
        // Code 0 maps to ALLOW and 1 to DENY. Codes 3 and 4 map to NOTAVAIL. Code 2 and any other
        // value, including negative ones, map to PERMERROR.
        switch (entitlementCode) {

            case 0: // Allow
                perm = EntitlementPermission.ALLOW;
                break;
            case 1: // Deny
                perm = EntitlementPermission.DENY;
                break;
            case 3:
            case 4: // Not available
                perm = EntitlementPermission.NOTAVAIL;
                break;
            default:

                perm = EntitlementPermission.PERMERROR;
        }
        return perm;
    }
}
