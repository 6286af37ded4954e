/*
 * Handles on-behalf-of registration for the registration keywords. Each listener id maps to a
 * listener that counts the requests sent through it and queues every reply the platform delivers
 * through onCall. getListenerResults removes the listener and blocks until as many replies as
 * requests have arrived or the timeout runs out. On timeout it throws, and the exception text
 * lists whatever replies did arrive.
 */
package com.selvolix.robotframework.ionbotlibrary.keywords.japi;

import com.selvolix.mkv.enums.MkvOnBehalfOfRegistrationResult;
import com.selvolix.mkv.events.MkvOnBehalfOfRegistrationListener;
import com.selvolix.robotframework.ionbotlibrary.keywords.IonBotRepository;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.events.RegOnBehalfOfEvt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RegOnBehalfOfDataStruct {

    /**
     * An entry lives from defineListener until getListenerResults removes it.
     */
    final Map<String, RFOnBehalfOfRegistrationListener> listId2list;

    public RegOnBehalfOfDataStruct() {
        listId2list = new HashMap<>();
    }

    public void defineListener(String id) {
        // An existing id is replaced by a new, empty listener with a request count of zero.
        listId2list.put(id, new RFOnBehalfOfRegistrationListener());
    }

    public List<RegOnBehalfOfEvt> getListenerResults(String lnerId, long timeoutMs) {
        // Uses remove rather than get, so each definition can be read only once. A second read
        // with the same id throws IllegalArgumentException.
        final RFOnBehalfOfRegistrationListener lner = listId2list.remove(lnerId);
        if (lner == null) {
            throw new IllegalArgumentException("ListenerId {" + lnerId + "} not found!");
        }

        return lner.getResults(timeoutMs);
    }

    public void sendRequest(
            String lnerId, String component, String user, String password, String license) {
        // Passing null as newPassword makes the full overload choose the plain registerOnBehalfOf
        // call.
        sendRequest(lnerId, component, user, password, null, license);
    }

    public void sendRequest(
            String lnerId,
            String component,
            String user,
            String password,
            String newPassword,
            String license) {

        final RFOnBehalfOfRegistrationListener lner = listId2list.get(lnerId);
        if (lner == null) {
            throw new IllegalArgumentException("Listener {" + lnerId + "} not found!");
        }

        // The request is counted before the platform call. If the call then returns false, the
        // count stays raised and IllegalStateException is thrown, so a later read of this listener
        // waits out its timeout unless a reply still arrives.
        lner.incrReqCount();
        final boolean res;
        if (newPassword == null) {
            res =
                    IonBotRepository.getMkv()
                            .getPlatform()
                            .registerOnBehalfOf(component, user, password, license, lner);
        } else {
            res =
                    IonBotRepository.getMkv()
                            .getPlatform()
                            .registerOnBehalfOf(
                                    component, user, password, newPassword, license, lner);
        }

        if (!res) {
            throw new IllegalStateException(
                    "Failed while trying to send the request to the registration daemon!");
        }
    }

    private class RFOnBehalfOfRegistrationListener implements MkvOnBehalfOfRegistrationListener {

        private final BlockingQueue<RegOnBehalfOfEvt> queue = new LinkedBlockingQueue<>();
        /**
         * Number of replies still awaited. It is raised once per request and lowered by
         * awaitResults as replies are taken, so it can drop below zero if more replies arrive than
         * requests were counted.
         */
        private int reqCount = 0;

        public final void incrReqCount() {
            reqCount += 1;
        }

        @Override
        public void onCall(MkvOnBehalfOfRegistrationResult res, String token) {
            // Every reply is queued whatever its result or token. Replies are matched to requests
            // only by count.
            queue.add(new RegOnBehalfOfEvt(res, token));
        }

        public final List<RegOnBehalfOfEvt> getResults(long timeOutMs) {
            try {
                return awaitResults(timeOutMs);
            } catch (InterruptedException e) {
                // An interrupt during the wait is turned into an unchecked IllegalStateException,
                // so callers need not declare InterruptedException.
                throw new IllegalStateException(
                        "Interrupted while retrieving registration results.");
            }
        }

        private List<RegOnBehalfOfEvt> awaitResults(long timeOutMs) throws InterruptedException {

            final List<RegOnBehalfOfEvt> results = new ArrayList<>(1);
            long elapsedTime;

            // Loops while time remains and replies are still owed. For example, with two requests
            // and 5000 ms, suppose the first poll returns one reply after 1200 ms while a second
            // reply is already queued. drainTo moves the second reply, reqCount drops by 2 to 0,
            // and the loop ends with both replies.
            while (timeOutMs > 0 && reqCount > 0) {
                long startTime = System.currentTimeMillis();
                final RegOnBehalfOfEvt res = queue.poll(timeOutMs, TimeUnit.MILLISECONDS);
                // Elapsed time is measured around each poll and subtracted, so the total wait
                // stays close to the original timeout. A zero or negative timeout skips the loop
                // entirely.
                elapsedTime = System.currentTimeMillis() - startTime;

                if (res != null) {
                    results.add(res);
                    // Picks up any other replies already queued without waiting again.
                    final int removedlements = queue.drainTo(results);
                    reqCount -= removedlements + 1;
                }
                timeOutMs -= elapsedTime;
            }
            // If no requests were counted, an empty list is returned without waiting.
            if (reqCount > 0) {
                throw new RuntimeException("Timeout occurred (Received Events=" + results + ")");
            }
            return results;
        }
    }
}
