/*
 * Manages the connection to the "CS" component, cycling through a list of host and port pairs.
 * Each isOpen call first checks whether the switch delay has passed since the last switch or
 * reset, and if so moves to the next host and announces the switch. It then tries to connect to
 * the current host. A failed attempt sets the registration status to ERR and returns false instead
 * of throwing. resetSwitchTimer restarts the delay from the next isOpen call.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.enums.MkvRegistrationStatus;
import com.selvolix.mkv.qos.MkvConnectionQoS;

/**
 * Connection to the Central Server.
 * When several hosts are configured and the retry interval has elapsed,
 * the connection switches to the next host before trying to connect.
 */
/*package private*/class ServerSwitchConnection extends ConnectionBase {

    /**
     * hosts and ports are parallel arrays, both indexed by hostIndex, so ports needs at least as
     * many entries as hosts.
     */
    String[] hosts;
    int[] ports;
    int switchDelay;
    int hostIndex;
    int connectTimeout;
    /**
     * A value of 0 means the timer has not started; isOpen then starts it from the current time.
     */
    long lastSwitchTime;

    ServerSwitchConnection(Mkv mkv, MkvConnectionDir dir, String[] hosts,
						   int[] ports, int csretry, MkvConnectionQoS qos) {
    	super(mkv, "CS", dir, true, qos);
        this.hosts = hosts;
        this.ports = ports;
        this.switchDelay = csretry;
        this.connectTimeout = qos.getCtimeout();
    }

    @Override
    boolean isConnected() {
        return true;
    }

    void resetSwitchTimer() {
        lastSwitchTime = 0;
    }

    @Override
    boolean isOpen() {

        final long current = System.currentTimeMillis();

        if(lastSwitchTime==0) lastSwitchTime = current;

        if(hosts.length>1) {

            // The elapsed time is in whole seconds and must be strictly greater than the delay:
            // with switchDelay 30, 30999 ms gives 30 and does not switch, while 31000 ms gives 31
            // and does. With three hosts, index 2 wraps to 0.
            if(Math.abs((current-lastSwitchTime)/1000)>switchDelay) {
                int old_host = hostIndex;
                hostIndex = ++hostIndex % hosts.length;
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100,
								"PSH::CS SWITCH: from {"+hosts[old_host]+","+ports[old_host]+"} to {"+hosts[hostIndex]+","+ports[hostIndex]+"}");
                }
                mkv.getPlatform().setRegistrationStatus(MkvRegistrationStatus.TRYING);
                mkv.getEventDispatcher().firePlatformEvent(MkvPlatformEvent.REGISTER_SWITCH);
                lastSwitchTime = current;
            }

        }

        try {

            return connect(hosts[hostIndex], ports[hostIndex]);

        } catch (Exception e) {

            if (mkv.isLogEnabled(100)) {
                mkv.log.add(100, 
							"PSH::Connection attempt failed Comp[CS@" + hosts[hostIndex]
							+ ":" + ports[hostIndex] + "] Msg["+e.getMessage()+"]", 
							e);
            }

            // A failed connect is reported as unregistered, but UNREGISTER is not fired during
            // shutdown.
            mkv.getPlatform().setRegistrationStatus(MkvRegistrationStatus.ERR);
            if(!mkv.isShutdownRequested()) {
                mkv.getEventDispatcher().firePlatformEvent(MkvPlatformEvent.UNREGISTER);
            }

            return false;
        }

    }

}
