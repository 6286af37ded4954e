/*
 * Sends on-behalf-of unregistrations for the unregistration keywords, keyed by token and
 * component. With a listener id, the request goes out with that id's listener, whose collector
 * gathers the replies for a later read that also removes the id. With a null id, the platform is
 * called without a listener. A false return from the platform raises IllegalStateException either
 * way.
 */
package com.selvolix.robotframework.ionbotlibrary.keywords.japi;

import com.selvolix.mkv.enums.MkvOnBehalfOfUnRegistrationResult;
import com.selvolix.mkv.events.MkvOnBehalfOfUnRegistrationListener;
import com.selvolix.robotframework.ionbotlibrary.keywords.IonBotRepository;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.events.EventCollector;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.events.UnRegOnBehalfOfEvt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnRegisterOnBehalfOfManager {

    private final Map<String, RFOnBehalfOfUnRegListener> listeners = new HashMap<>();

    public void defineListener(String id) {
        final RFOnBehalfOfUnRegListener lner = new RFOnBehalfOfUnRegListener();
        listeners.put(id, lner);
    }

    public void sendRequest(String listenerId, String token, String component) {
        boolean res = false;
        // A null id means no reply is tracked. An unknown non-null id throws
        // IllegalArgumentException before anything is sent.
        if (listenerId != null) {
            final RFOnBehalfOfUnRegListener lner = listeners.get(listenerId);

            if (lner == null) {
                throw new IllegalArgumentException("ListenerId {" + listenerId + "} not found!");
            }
            res = lner.sendRequest(token, component);
        } else {
            res = IonBotRepository.getMkv().getPlatform().unregisterOnBehalfOf(component, token);
        }

        if (!res) {
            throw new IllegalStateException(
                    "Failed while trying to send the request to the registration daemon!");
        }
    }

    public List<UnRegOnBehalfOfEvt> getListenerResults(String id, long timeoutMs)
            throws InterruptedException {
        // Uses remove rather than get, so each definition can be read only once.
        final RFOnBehalfOfUnRegListener lner = listeners.remove(id);
        if (lner == null) {
            throw new IllegalArgumentException("ListenerId {" + id + "} not found!");
        }
        return lner.getResults(timeoutMs);
    }

    private class RFOnBehalfOfUnRegListener implements MkvOnBehalfOfUnRegistrationListener {

        private final EventCollector<UnRegOnBehalfOfEvt> collector = new EventCollector<>();

        boolean sendRequest(String token, String component) {
            // The request is counted with the collector before sending. The listener passes itself
            // in, so replies arrive through onCall.
            collector.addPendingRequest();
            return IonBotRepository.getMkv().getPlatform().unregisterOnBehalfOf(component, token, this);
        }

        List<UnRegOnBehalfOfEvt> getResults(long timeoutMs) throws InterruptedException {
            return collector.getCollectedEvents(timeoutMs);
        }

        @Override
        public void onCall(String token, MkvOnBehalfOfUnRegistrationResult res) {
            // Replies are collected unfiltered, whatever their token or result.
            collector.collectEvent(new UnRegOnBehalfOfEvt(token, res));
        }
    }
}
