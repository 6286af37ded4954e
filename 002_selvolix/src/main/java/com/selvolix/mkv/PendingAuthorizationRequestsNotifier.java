package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvPlatformListener;

public class PendingAuthorizationRequestsNotifier implements MkvPlatformListener {

	@Override
	public void onMain(MkvPlatformEvent mkvPlatformEvent) {
		Mkv mkv = Mkv.getInstance();
		// With no instance yet there is nothing to refresh or clear.
		if(null == mkv) return;
		MkvPlatform plat = mkv.getPlatform();
		// Events other than REGISTER and UNREGISTER are ignored.
		switch(mkvPlatformEvent.intValue()) {
			case MkvPlatformEvent.REGISTER_code:
				plat.getConnectionManager().refreshAuthenticationRequests();
				break;
			// UNREGISTER resets pending authentication on connections and clears authenticated
			// registration and license requests.
			case MkvPlatformEvent.UNREGISTER_code:
				plat.getConnectionManager().resetAuthenticationRequests();
				plat.clearAuthenticatedRegistrationRequest();
				mkv.getLicenseManager().clearAuthenticatedLicenseRequests();
				break;
		}

	}

	@Override
	public void onComponent(MkvComponent comp, boolean start) {}

	@Override
	public void onConnect(String component, boolean start) {}

}
