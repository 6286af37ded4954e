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
		// Event codes other than 1 and 2 are ignored.
		switch(mkvPlatformEvent.intValue()) {
			case 1:
				plat.getConnectionManager().refreshAuthenticationRequests();
				break;
			// Code 2 resets pending authentication on connections and clears authenticated
			// registration and license requests.
			case 2:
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
