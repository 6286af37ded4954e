package com.selvolix.jmix.platform.entitlement;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.logging.TracePriority;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv_wrappers.IMkvFunction;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Specialization of the entitlement request to cover the synchronous mode of
 * response.
 * 
 */
class SynchronousByFeatureRequest<T> extends AbstractEntitlementRequest<T> {

    private final IEntitlementListenerNotifier<T> notifier;
    private final BlockingQueue<EntitlementPermission> queue;
    private final ILogger traceLogger;

    /**
     * Creates a new synchronous entitlement request.
     * 
     * @param entitlementFunction
     *            function used to invoke the entitlement service
     * @param notifier
     *            notifier informed of the resulting access
     * @param user
     *            user to entitle
     * @param resource
     *            resource affected
     * @param feature
     *            feature entitled
     * @param service
     *            service used to entitle
     * @param logger
     *            logging manager
     */
    SynchronousByFeatureRequest(final IMkvFunction entitlementFunction,
            final IEntitlementListenerNotifier<T> notifier, final String user,
            final String resource, final String feature, final String service,
            final ILogger logger) {
        // A capacity of one is enough because each request receives a single reply.
        this(entitlementFunction, notifier, user, resource, feature, service,
                new ArrayBlockingQueue<EntitlementPermission>(1), logger);
    }

    /**
     * Creates a new synchronous entitlement request.
     * 
     * @param entitlementFunction
     *            function used to invoke the entitlement service
     * @param notifier
     *            notifier informed of the resulting access
     * @param user
     *            user to entitle
     * @param resource
     *            resource affected
     * @param feature
     *            feature entitled
     * @param service
     *            service used to entitle
     * @param queue
     *            queue of notifications
     * @param logger
     *            logging manager
     */
    SynchronousByFeatureRequest(final IMkvFunction entitlementFunction,
            final IEntitlementListenerNotifier<T> notifier, final String user,
            final String resource, final String feature, final String service,
            final BlockingQueue<EntitlementPermission> queue,
            final ILogger logger) {
        super(entitlementFunction, user, resource, feature, service, logger);
        this.notifier = notifier;
        this.queue = queue;
        this.traceLogger = logger;
    }

    /**
     * Sends the request to the entitlement service and then waits for its
     * response to notify the Listener.
     */
    @Override
    public void eval() {

        // Starts as PERMERROR so that a send failure or an interrupt still notifies the listener,
        // with PERMERROR.
        EntitlementPermission permission = EntitlementPermission.PERMERROR;

        try {
            sendRequest();
            // Blocks the calling thread until deliver puts the reply on the queue; there is no
            // timeout.
            permission = queue.take();
        } catch (MkvException e) {
            traceLogger.low(TracePriority.ERROR)
                    .key(this.getClass().getSimpleName()).throwable(e).end();
        } catch (InterruptedException e) {
            traceLogger.low(TracePriority.ERROR)
                    .key(this.getClass().getSimpleName()).throwable(e).end();
            Thread.currentThread().interrupt();
        }
        // The listener is notified exactly once per eval, always on the thread that called eval.
        notifier.notify(permission, this);

    }

    @Override
    protected final void deliver(final EntitlementPermission permission) {
        // add throws IllegalStateException if the queue already holds a reply that has not been
        // taken.
        queue.add(permission);
    }
}
