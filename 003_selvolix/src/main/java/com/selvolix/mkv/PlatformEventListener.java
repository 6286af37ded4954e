package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvPlatformListener;

public class PlatformEventListener implements MkvPlatformListener {

    public void onComponent(MkvComponent component, boolean started) {
    }
    public void onConnect(java.lang.String componentId,
                          boolean start){}
    /**
     * Does nothing when there is no Mkv instance.
     */
    public void onMain(MkvPlatformEvent event) {
        Mkv mkv = Mkv.getInstance();

        if (null == mkv) {
            return;
        }

        // Codes 1 and 2 are handled and all others ignored. Code 2 disconnects every client before
        // clearing pending registrations, authenticated license requests and on-behalf-of state.
        switch (event.intValue()) {

        case 1:
            MkvPlatform plat = mkv.getPlatform();
            plat.getClientManager().onStop();
            break;

        case 2:
            // disconnect all client connections
            plat = mkv.getPlatform();
            plat.getClientManager().disconnectAll();
            plat.clearPendingRegistrations();
            mkv.getLicenseManager().clearAuthenticatedLicenseRequests();
            plat.getOnBehalfOfService().reset();
            break;

        }
    }
}
