package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.enums.MkvRegistrationStatus;
import com.selvolix.mkv.qos.MkvConnectionQoS;

/**
 * Request for the registration connection to the config server, kept under the key "CS". With
 * several hosts, the next host is tried once csretry seconds pass without a connection.
 */
class MkvRegistrationRequest extends MkvClientRequest {
	private final String[] hosts;
	private final int[] ports;
	private final int csretry;
	private int hostIndex;
	private long lastSwitchTime;

	MkvRegistrationRequest(Mkv mkv, MkvConnectionDir ctype, String[] hosts, int[] ports, int csretry,
			MkvConnectionQoS qos) {
		super(mkv, "CS", ctype, true, qos);
		this.hosts = hosts;
		this.ports = ports;
		this.csretry = csretry;
	}

	@Override
	boolean isRegistration() {
		return true;
	}

	/**
	 * Called once the registration connection is up: the switch timer starts again at the next
	 * attempt.
	 */
	void connected() {
		lastSwitchTime = 0;
	}

	@Override
	boolean try_connect() {
		final long current = System.currentTimeMillis();
		if (lastSwitchTime == 0) {
			lastSwitchTime = current;
		}
		if (hosts.length > 1 && (current - lastSwitchTime) / 1000 > csretry) {
			final int old = hostIndex;
			hostIndex = (hostIndex + 1) % hosts.length;
			if (mkv.checkLog(100)) {
				mkv.log.add(100, "PSH::CS SWITCH: from {" + hosts[old] + "," + ports[old] + "} to {"
						+ hosts[hostIndex] + "," + ports[hostIndex] + "}");
			}
			mkv.getPlatform().setRegistrationStatus(MkvRegistrationStatus.TRYING);
			mkv.getEventDispatcher().evMain(MkvPlatformEvent.REGISTER_SWITCH);
			lastSwitchTime = current;
		}
		try {
			return connectTo(hosts[hostIndex], ports[hostIndex]);
		} catch (Exception e) {
			if (mkv.checkLog(100)) {
				mkv.log.add(100, "PSH::Connection attempt failed Comp[CS@" + hosts[hostIndex] + ":"
						+ ports[hostIndex] + "] Msg[" + e.getMessage() + "]", e);
			}
			mkv.getPlatform().setRegistrationStatus(MkvRegistrationStatus.ERR);
			if (!mkv.isShutdownInProgress()) {
				mkv.getEventDispatcher().evMain(MkvPlatformEvent.UNREGISTER);
			}
			return false;
		}
	}
}
