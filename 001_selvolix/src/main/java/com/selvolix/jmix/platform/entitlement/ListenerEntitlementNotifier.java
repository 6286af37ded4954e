package com.selvolix.jmix.platform.entitlement;

/**
 * Implementation of a notification object of an entitlement response. Grounding
 * on the {@link EntitlementPermission} returned by the entitlement, the right
 * notification method of the listener is invoked.
 */
class ListenerEntitlementNotifier<T> implements IEntitlementListenerNotifier<T> {
    private final IEntitlementListener<T> listener;

    /**
     * Creates a new entitlement permission notifier.
     * 
     * @param listener
     *            entitlement listener to be informed
     */
    ListenerEntitlementNotifier(final IEntitlementListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Notifies the listener about granted entitlements.
     */
    @Override
    public final void notify(final EntitlementPermission permission,
            final IEntitlementRequest<T> request) {
        // A null permission throws NullPointerException from this switch.
        switch (permission) {
        case ALLOW:
            this.listener.onAllow(request);
            break;
        case NOTAVAIL:
            this.listener.onNotAvailable(request);
            break;
        case PERMERROR:
            this.listener.onError(request);
            break;
        // DENY and any constant not listed above both go to onDeny.
        case DENY:
        default:
            this.listener.onDeny(request);
        }
    }
}
