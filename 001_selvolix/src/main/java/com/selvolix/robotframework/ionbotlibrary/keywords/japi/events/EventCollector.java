package com.selvolix.robotframework.ionbotlibrary.keywords.japi.events;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.robotframework.ionbotlibrary.base.IonBotLogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This Class is Responsible For Collecting Events of a given Type.
 *
 */
public final class EventCollector<T> {

    private static final String LOGGER_KEY = "EventCollector";
    /**
     * Starts with no permits. Each collected event releases one, and getCollectedEvents waits for
     * one permit per pending request.
     */
    private final Semaphore sem;
    private final ILogger logger;
    private ArrayList<T> events;
    /**
     * Number of permits getCollectedEvents waits for. Within this class it is only ever
     * incremented.
     */
    private int reqCounter;

    /**
     * Initialize the Class with Default Logger.
     */
    public EventCollector() {
        this(new IonBotLogFactory().createLogger());
    }

    /**
     * Initialize with the given Logger.
     *
     * @param logger
     */
    public EventCollector(ILogger logger) {
        this.logger = logger;
        sem = new Semaphore(0);
        events = new ArrayList<>();
        reqCounter = 0;
    }

    /**
     * Try to Add a Pending Request.
     */
    public void addPendingRequest() {
        reqCounter++;
        logger.key(LOGGER_KEY).action("New request added").token("Pending requests", reqCounter).end();
    }

    /**
     * Try to get Collected Events.
     *
     * @param timeoutMs
     * @return a List of Events
     * @throws InterruptedException
     */
    public List<T> getCollectedEvents(long timeoutMs) throws InterruptedException {
        // Waits for reqCounter permits together, e.g. 3 pending requests need 3 collected events
        // within timeoutMs. With no pending requests it returns at once. On timeout no permits are
        // taken.
        boolean timeout = !sem.tryAcquire(reqCounter, timeoutMs, TimeUnit.MILLISECONDS);
        synchronized (events) {
            if (timeout) {
                // The message lists the events received so far, to show which responses did
                // arrive.
                throw new RuntimeException("Timeout occurred (Received Events=" + events + ")");
            }
            // Returns a copy made under the lock, so later collectEvent calls do not change the
            // caller's list. Events are never removed, so each call returns everything collected
            // so far.
            return (List<T>) events.clone();
        }
    }

    /**
     * Add to the Event Collector a new Event.
     *
     * @param event
     */
    public void collectEvent(final T event) {
        logger.key(LOGGER_KEY).action("New event received").token("Event", event).end();
        synchronized (events) {
            // The event is added before the permit is released, so a waiter woken by the permit
            // finds it in the list.
            events.add(event);
            sem.release();
        }
    }
}
