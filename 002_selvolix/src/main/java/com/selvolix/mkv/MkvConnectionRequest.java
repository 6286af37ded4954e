/*
 * Outgoing, non-registration connection request. On each try_connect it looks up the target
 * component and, if that component is registered, connects to its host and port. Failures are
 * reported through sysMessage and the log and return false, so a later attempt can retry.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.qos.MkvConnectionQoS;

class MkvConnectionRequest extends MkvClientRequest {
	boolean permanentTable;

	MkvConnectionRequest(Mkv mkv, String component, MkvConnectionDir ctype, boolean isLocal, MkvConnectionQoS qos) {
		super(mkv, component, ctype, isLocal, qos);
	}

	@Override
	boolean isRegistration() {
		return false;
	}

	@Override
	boolean try_connect() {
		MkvComponent comp = mkv.getPlatform().getComponent(component);

		// A component that is unknown or unregistered just returns false, without any message.
		if (comp != null && comp.isRegistered()) {
			try {
				return connectTo(comp.getHost(), comp.getPort());
			} catch (Exception e) {
				try {
					mkv.getPlatform().sysMessage(
							200,
							"PSH::connection error" + " [" + e.getMessage() + "]"
									+ ": connecting to ["
									+ comp.getNetworkName() + "]");
				} catch (MkvException e1) {
				}

				if (mkv.checkLog(100)) {
					mkv.log.add(
									100,
									"PSH::Connection attempt failed Comp["
											+ comp.getNetworkName() + "] Msg["
											+ e.getMessage() + "]");
				}
				return false;
			}
		}
		return false;
	}
}
