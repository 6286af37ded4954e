/*
 * Tracks on-behalf-of licence acquisitions per listener id for the acquire keywords. Each defined
 * listener is installed on the platform licence manager and records the token and licence of every
 * request it sends. It keeps only the on-behalf-of events whose token and feature match one of
 * those records, wrapping each event as an AcqLicOnBehalfOfEvt marked OK, FAILED or LOST. Results
 * are read through the listener's EventCollector, and reading them removes the listener id from
 * the map.
 */
package com.selvolix.robotframework.ionbotlibrary.keywords.japi;

import com.selvolix.mkv.events.MkvLicenseEvent;
import com.selvolix.mkv.events.MkvLicenseListenerExt;
import com.selvolix.mkv.events.MkvOnBehalfOfLicenseEvent;
import com.selvolix.robotframework.ionbotlibrary.keywords.IonBotRepository;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.events.AcqLicOnBehalfOfEvt;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.events.EventCollector;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LicOnBehalfOfDataStruct {

    /**
     * Maps a listener id to its listener. An entry lives from defineListener until getResults
     * removes it.
     */
    private final HashMap<String, RFByFeatureLicenseLner> listeners;

    public LicOnBehalfOfDataStruct() {
        this.listeners = new HashMap<>();
    }

    /**
     * Unlike the other managers, the listener is handed to the license manager through
     * setOnBehalfOfLicenseListener rather than passed with each request. The license manager keeps
     * every listener so added, so each one keeps only the replies to its own requests.
     */
    public void defineListener(String id) {
        final RFByFeatureLicenseLner lsten = new RFByFeatureLicenseLner();
        listeners.put(id, lsten);

        // Redefining an id puts a new listener in the map and installs that new one as well. The
        // older listener is then no longer reachable through the map.
        IonBotRepository.getMkv().getLicenseManager().setOnBehalfOfLicenseListener(lsten);
    }

    public void sendRequest(String listenerId, String token, String license, int numLicenses) {
        // Looks the listener up without removing it, so several requests can go through one id
        // before the results are read. An unknown id throws IllegalArgumentException before
        // anything is sent.
        final RFByFeatureLicenseLner lner = listeners.get(listenerId);
        if (lner == null) {
            throw new IllegalArgumentException("Listener {" + listenerId + "} not found!");
        }

        lner.sendRequest(token, license, numLicenses);
    }

    public List<AcqLicOnBehalfOfEvt> getResults(String listenerId, long timeoutMs)
            throws InterruptedException {
        // Uses remove rather than get, so results can be read only once per definition.
        final RFByFeatureLicenseLner lner = listeners.remove(listenerId);
        if (lner == null) {
            throw new IllegalArgumentException("ListenerId {" + listenerId + "} not found!");
        }

        return lner.getResults(timeoutMs);
    }

    private class RFByFeatureLicenseLner implements MkvLicenseListenerExt {

        private final EventCollector<AcqLicOnBehalfOfEvt> collector = new EventCollector<>();
        private final Set<String> requests = ConcurrentHashMap.newKeySet();

        void sendRequest(String token, String license, int numLicenses) {
            // The key is recorded before the platform call is made. Because onBehalfOfLicenseEvent
            // checks for it, an event delivered during the call still finds its key and is kept.
            collector.addPendingRequest();
            // The key is the token and licence joined together; for example, token "t1" and
            // licence "FEAT" give "t1FEAT". Events are matched against the same join of their
            // token and feature.
            requests.add(token + license);
            // A single licence is locked with lockOnBehalfOf. Any other count, for example 2, goes
            // through acquireLicensesOnBehalfOf with that count.
            if (numLicenses == 1) {
                IonBotRepository.getMkv().getLicenseManager().lockOnBehalfOf(license, token);
            } else {
                IonBotRepository.getMkv()
                        .getLicenseManager()
                        .acquireLicensesOnBehalfOf(license, token, numLicenses);
            }
        }

        List<AcqLicOnBehalfOfEvt> getResults(long timeoutMs) throws InterruptedException {
            return collector.getCollectedEvents(timeoutMs);
        }

        void onBehalfOfLicenseEvent(
                MkvOnBehalfOfLicenseEvent event, AcqLicOnBehalfOfEvt.ErrorCode errCode, String errorMessage) {
            // Events whose token and feature were not requested through this listener are ignored
            // and never reach the collector.
            if (requests.contains(event.getToken() + event.getFeature()))
                collector.collectEvent(new AcqLicOnBehalfOfEvt(event, errCode, errorMessage));
        }

        @Override
        public void onBehalfOfLicenseAcquired(MkvOnBehalfOfLicenseEvent event) {
            onBehalfOfLicenseEvent(event, AcqLicOnBehalfOfEvt.ErrorCode.OK, "");
        }

        @Override
        public void onBehalfOfLicenseAcquireFailed(
                MkvOnBehalfOfLicenseEvent event, String errorMessage) {
            onBehalfOfLicenseEvent(event, AcqLicOnBehalfOfEvt.ErrorCode.FAILED, errorMessage);
        }

        @Override
        public void onBehalfOfLicenseLost(MkvOnBehalfOfLicenseEvent event) {
            onBehalfOfLicenseEvent(event, AcqLicOnBehalfOfEvt.ErrorCode.LOST, "");
        }

        /**
         * Licence events that are not on behalf of another party are ignored by this listener.
         */
        @Override
        public void onLicenseAcquired(MkvLicenseEvent event) {
            // not implemented
        }

        @Override
        public void onLicenseAcquireFailed(MkvLicenseEvent event, String errorMessage) {
            // not implemented
        }

        @Override
        public void onLicenseLost(MkvLicenseEvent event) {
            // not implemented
        }
    }
}
