package com.selvolix.mkv;

/**
 * Per-component-type throttling property. This is applied to all component
 * connections unless they have a per-component throttle configured.
 * The per-record throttling interval is indicated in milliseconds.
 */
public class ComponentTypeThrottleProperty extends AbstractRangedProperty {

    static final String TYPE_THROTTLE_PREFIX = "throttling.type.";

    ComponentTypeThrottleProperty(Mkv mkv) {
        super(mkv, TYPE_THROTTLE_PREFIX, "Per-record component-type throttling interval [msec]");
    }

    /**
     * Applies the new throttle value to the existing connections to components
     * of the given type that have no per-component throttle configured.
     * @param target the component type that receives the new throttle value
     * @param value  indicates the number of millisecond to be inserted between 2 updates of the same record.
     */
    @Override
    void applyValue(String target, int value) {
        MkvPlatform platform = mkv.getPlatform();
        if (platform == null)
            return;
        MkvConnection[] conns = platform.getConnectionManager().getConnections();
        /* for all connections to components: check their type and apply the new per-type throttle,
         * unless there is a specific throttle set for the remote */
        for (int i = 0; i < conns.length; i++) {
            MkvComponent remote = mkv.getPlatform().getComponent(conns[i].getRemoteComponent());
            // Connections whose remote component is unknown are skipped.
            if (remote == null)
                continue;

            // Types are matched case-insensitively. Unlike the per-component property, every
            // matching connection is updated.
            if (!remote.getType().toUpperCase().equals(target.toUpperCase()))
                continue;

            /* if a configuration for the given component exist then do not change the throttle value,
             * otherwise apply the new per-type throttle */
            if (0 == ComponentThrottleProperty.readThrottle(mkv, conns[i])) {
                // readThrottle returns 0 both when the property is unset and when it is explicitly
                // 0, so those connections also take the type value.
                if (log != null && mkv.checkLogLevel(100))
                    log.add(100, "PSH::Setting throttle tick value {"+value+"} for connection to component {"+conns[i].getRemoteComponent()+"} of type {"+target+ "}");
                conns[i].setThrottleTick(value);
            }
        }
    }

    /**
     * Get the throttle configured for the remote type
     * @param mkv the current MKV instance
     * @param conn the connection to be examined
     */
    static int readTypeThrottle(Mkv mkv, MkvConnection conn) {
        int throttleTick = 0;
        try {
            String p = mkv.getProperties().getProperty(
                    TYPE_THROTTLE_PREFIX+
                    mkv.getPlatform().getComponent(conn.getRemoteComponent()).getType()
            );
            if (p != null)
                throttleTick = Integer.parseInt(p.trim());
        } catch (Throwable t) {
            // An unknown remote component throws inside the try block and yields 0, as do a
            // missing or unparsable value.
            ;
        }
        return throttleTick;
    }
}
