package com.selvolix.jmix.platform.entitlement;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.logging.JmixToStringStyle;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv_wrappers.IMkvFunction;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * EntitlementRequest created to start an invocation to the entitlement
 * service. The entitlement service in the ISF platform is a function (by Feature
 * service)
 * <p>
 */
abstract class AbstractEntitlementRequest<T> extends
        ByFeatureRequestWrapper<T> implements IEntitlementRequest<T>,
        MkvFunctionCallListener {

    /**
     * Resource is held here rather than in the superclass, so it has its own null check below.
     */
    private final String resource;
    private final ILogger logger;

    /**
     * Creates a new entitlement request.
     * 
     * @param entitlementFunction
     *            the function which will be called for the {@code call}
     *            invocation
     * @param user
     *            the user of the entitlement request
     * @param resource
     *            the resource of the entitlement request
     * @param feature
     *            the feature of the entitlement request
     * @param service
     *            service which should be used in the entitlement request
     * @param logger
     *            logging manager
     * @throws IllegalArgumentException
     *             if one of the parameters is {@code null}
     */
    AbstractEntitlementRequest(final IMkvFunction entitlementFunction,
            final String user, final String resource, final String feature,
            final String service, final ILogger logger) {
        super(entitlementFunction, user, feature, service);

        // logger is not validated; a null one fails on the first log call in sendRequest.
        Validate.notNull(resource, "One of the request parameters is null.");
        this.resource = resource;
        this.logger = logger;
    }

    /**
     * Hands over the permission resulting from the entitlement reply.
     */
    abstract void deliver(EntitlementPermission permission);

    /**
     * Sends the Mkv ES Plugin function to the Entitlement Service.
     * 
     * @throws MkvException
     */
    protected final void sendRequest() throws MkvException {

        // The request is logged before the call, so it is logged even when the function is
        // missing.
        logger.key(this.getClass().getSimpleName())
                .action("entitlement request")
                .token("Function", getEntitlementFunction())
                .token("User", getUser()).token("Service", getService())
                .token("Resource", resource).token("Feature", getFeature())
                .end();

        IMkvFunction entlFunction = getEntitlementFunction();
        if (entlFunction != null) {
            // Arguments go out by position as user, service, resource, feature; reordering them
            // changes what the service receives.
            entlFunction.call(
                    MkvSupplyFactory.create(new Object[] { getUser(),
                            getService(), getResource(), getFeature() }), this);
        } else {
            // A missing function is reported as an exception; the eval implementations turn it
            // into PERMERROR.
            throw new MkvObjectNotAvailableException();
        }

    }

    @Override
    public void onResult(MkvFunctionCallEvent event, MkvSupply result) {
        EntitlementPermission perm;
        try {
            // The code is the part of the first reply string before the first colon, e.g.
            // "1:denied" gives 1 and so DENY.
            String msgANES = result.getString(0);
            String[] aux = msgANES.split(":");

            // A non-numeric or empty prefix throws NumberFormatException and becomes PERMERROR.
            int errorCode = Integer.parseInt(aux[0]);

            perm = esResponse2Permission(errorCode);
        } catch (NumberFormatException e) {
            perm = EntitlementPermission.PERMERROR;
        } catch (MkvException e) {
            perm = EntitlementPermission.PERMERROR;
        }

        logger.key(this.getClass().getSimpleName())
                .action("entitlement reply")
                .token("Function", getEntitlementFunction().getName())
                .token("User", getUser()).token("Service", getService())
                .token("Resource", resource).token("Feature", getFeature())
                .token("Permission", perm).end();

        // Runs on the reply callback thread; each subclass decides how the permission reaches the
        // notifier.
        deliver(perm);
    }

    @Override
    public void onError(MkvFunctionCallEvent event, byte errcode, String error) {

        logger.key(this.getClass().getSimpleName())
                .action("entitlement reply error")
                .token("Function", getEntitlementFunction().getName())
                .token("User", getUser()).token("Service", getService())
                .token("Resource", resource).token("Feature", getFeature())
                .token("Errorcode", errcode).token("ErrorMessage", error).end();
        // Any function-call error is delivered as PERMERROR.
        deliver(EntitlementPermission.PERMERROR);
    }

    @Override
    public final String getResource() {
        return resource;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, JmixToStringStyle.JMIX_DEFAULT)
                .appendSuper(super.toString()).append("Resource", getResource())
                .toString();
    }
}
