package com.selvolix.jmix.platform.entitlement;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.logging.TracePriority;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv_wrappers.IMkvFunction;

import java.util.concurrent.Executor;

/**
 * Entitlement request specialization that needs to be notified asynchronously.
 * <p>
 */
class AsynchronousByFeatureRequest<T> extends AbstractEntitlementRequest<T> {
    private final IEntitlementListenerNotifier<T> notifier;
    private final Executor executor;
    private final ILogger traceLogger;

    /**
     * Creates a new asynchronous entitlement request.
     * 
     * @param entitlementFunction
     *            Function used to invoke the entitlement service
     * @param notifier
     *            notifier informed of the entitlement service response
     * @param user
     *            user to entitle
     * @param resource
     *            resource affected by the entitlement request
     * @param feature
     *            feature entitled
     * @param service
     *            service used
     * @param executor
     *            executor where notifications are issued
     * @param logger
     *            logging manager
     */
    AsynchronousByFeatureRequest(final IMkvFunction entitlementFunction,
            final IEntitlementListenerNotifier<T> notifier, final String user,
            final String resource, final String feature, final String service,
            final Executor executor, final ILogger logger) {

        super(entitlementFunction, user, resource, feature, service, logger);

        this.notifier = notifier;
        this.traceLogger = logger;
        this.executor = executor;
    }

    @Override
    public final void eval() {
        // A send failure notifies PERMERROR straight away on the calling thread, without going
        // through the executor.
        try {
            sendRequest();
        } catch (MkvException e) {
            notifier.notify(EntitlementPermission.PERMERROR, this);
        }
    }

    @Override
    final void deliver(final EntitlementPermission permission) {
        // The listener runs on the executor, not on the reply callback thread.
        this.executor.execute(new Runnable() {
            
            @Override
            public void run() {
                try {
                    notifier.notify(permission, AsynchronousByFeatureRequest.this);
                } catch ( final Exception e ) {
                    traceLogger
                    .low(TracePriority.ERROR)
                    .key("AsynchronousByFeatureRequest")
                    .action("Uncaught exception in user defined listener")
                    .throwable(e).end();
                }
                
            }
          } ) ;
    }
}
