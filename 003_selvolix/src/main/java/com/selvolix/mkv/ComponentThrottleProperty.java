package com.selvolix.mkv;

/**
 * Per-component throttling property: the value is the per-record
 * throttling interval in milliseconds for connections to the named component.
 */
public class ComponentThrottleProperty extends AbstractRangedProperty {

    static final String THROTTLE_PREFIX = "throttling.component.";

    ComponentThrottleProperty(Mkv mkv) {
        super(mkv, THROTTLE_PREFIX, "Per-record component throttling interval [msec]");
    }

    /**
     * Propagate the new throttle value
     * @param target the component that receives the new throttle value
     * @param value  indicates the number of millisecond to be inserted between 2 updates of the same record.
     */
    @Override
    void applyValue(String target, int value) {
        MkvPlatform platform = mkv.getPlatform();
        // Before the platform exists, nothing is applied.
        if (platform == null)
            return;
        MkvConnection[] conns = platform.getConnectionManager().getConnections();
        for (int i = 0; i < conns.length; i++) {
            // Component names are matched case-insensitively, and only the first matching
            // connection is updated.
            if (!conns[i].getRemoteComponent().toUpperCase().equals(target.toUpperCase()))
                continue;
            if (log != null && mkv.checkLogLevel(100))
                log.add(100, "PSH::Setting throttle tick value {"+value+"} for connection to component {"+conns[i].getRemoteComponent()+"}");
            conns[i].setThrottleTick(value);
            break;
        }
    }

    /**
     * Retrieves the connection's throttle value
     * @param mkv the current MKV instance
     * @param conn the connection to be examined
     */
    static int readThrottle(Mkv mkv, MkvConnection conn) {
        int throttleTick = 0;
        try {
            // The key is the prefix plus the remote component name, for example
            // "throttling.component.X". A value of " 250 " becomes 250.
            String p = mkv.getProperties().getProperty(THROTTLE_PREFIX + conn.getRemoteComponent());
            if (p != null)
                throttleTick = Integer.parseInt(p.trim());
        } catch (Throwable t) {
            // A missing or unparsable value, or any other failure, yields 0.
            ;
        }
        return throttleTick;
    }
}
