/*
 * Sends authenticated licence releases for the release keywords. A request is either bound to a
 * listener id whose collector gathers the replies, or, with a null id, sent straight to the
 * platform licence manager without a listener. The count chooses the overload: 1 uses the form
 * without a count, and any other value passes the count. A false return from the platform raises
 * IllegalStateException in both paths, and reading results removes the listener id.
 */
package com.selvolix.robotframework.ionbotlibrary.keywords.japi;

import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.mkv.events.MkvReleaseLicenseListener;
import com.selvolix.robotframework.ionbotlibrary.keywords.IonBotRepository;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.events.EventCollector;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.events.RelLicOnBehalfOfEvt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReleaseAuthenticatedLicenceManager {

    private final Map<String, RFReleaseLicenseListener> listeners = new HashMap<>();

    public void defineListener(String id) {
        final RFReleaseLicenseListener lner = new RFReleaseLicenseListener();
        listeners.put(id, lner);
    }

    public void sendRequest(String listenerId, String token, String license, int numLicenses) {
        boolean res = false;
        // A null id means no reply is tracked. A non-null id must have been defined, or
        // IllegalArgumentException is thrown before anything is sent.
        if (listenerId != null) {
            final RFReleaseLicenseListener lner = listeners.get(listenerId);

            if (lner == null) {
                throw new IllegalArgumentException("ListenerId {" + listenerId + "} not found!");
            }
            res = lner.sendRequest(token, license, numLicenses);
        } else {
            // Only exactly 1 is special; for example, 0 or 5 also go through the overload that
            // takes the count.
            if (numLicenses != 1) {
                res = IonBotRepository.getMkv().getLicenseManager().releaseAuthenticatedLicense(token, license, numLicenses);
            } else {
                res = IonBotRepository.getMkv().getLicenseManager().releaseAuthenticatedLicense(token, license);
            }
        }

        if (!res) {
            throw new IllegalStateException(
                    "Failed while trying to send the request to the registration daemon!");
        }
    }

    public List<RelLicOnBehalfOfEvt> getListenerResults(String id, long timeoutMs)
            throws InterruptedException {
        // Uses remove rather than get, so results for a defined id can be read only once.
        final RFReleaseLicenseListener lner = listeners.remove(id);
        if (lner == null) {
            throw new IllegalArgumentException("ListenerId {" + id + "} not found!");
        }
        return lner.getResults(timeoutMs);
    }

    private class RFReleaseLicenseListener implements MkvReleaseLicenseListener {

        private final EventCollector<RelLicOnBehalfOfEvt> collector = new EventCollector<>();

        boolean sendRequest(String token, String license, int numLicenses) {
            // The request is counted with the collector before the platform call. The listener
            // passes itself in, so the reply comes back through onCall.
            collector.addPendingRequest();
            if (numLicenses != 1) {
                return IonBotRepository.getMkv().getLicenseManager().releaseAuthenticatedLicense(token, license, numLicenses, this);
            } else {
                return IonBotRepository.getMkv().getLicenseManager().releaseAuthenticatedLicense(token, license, this);
            }
        }

        List<RelLicOnBehalfOfEvt> getResults(long timeoutMs) throws InterruptedException {
            return collector.getCollectedEvents(timeoutMs);
        }

        @Override
        public void onCall(String license, MkvLicenseError res) {
            // Every reply is collected as it arrives, with no matching by licence or token.
            collector.collectEvent(new RelLicOnBehalfOfEvt(license, res));
        }
    }
}
