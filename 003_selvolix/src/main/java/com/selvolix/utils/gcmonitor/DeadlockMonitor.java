package com.selvolix.utils.gcmonitor;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvPlatform;
import com.selvolix.mkv.PeriodicTimer;
import com.selvolix.mkv.PrivateMkvProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Monitors for deadlock by checking when the threads considering themselves active were last seen.
 */
public class DeadlockMonitor extends PeriodicTimer {

    /** Default timeout. */
    public static final int DEFAULT_TIMEOUT_MS = 2 * 60 * 1000;

    /** Last time each active thread was seen, keyed by thread id. */
    private static final HashMap<Long, Long> activeThreads = new HashMap<Long, Long>();

    /** Mkv object, needed for accessing internals. */
    private final Mkv mkv;

    /** Timeout to declare a thread as being potentially deadlocked. */
    private final int timeout;

    /** Confirms a suspected deadlock. */
    private final ChangeDetector check;

    /**
     * Marks the current thread as active, ie, not potentially deadlocked.
     */
    public static void markActive() {
        // Busy threads must keep calling this, because an entry older than the timeout is reported
        // as a potential deadlock.
        long threadId = Thread.currentThread().getId();
        long now = System.currentTimeMillis();
        synchronized (activeThreads) {
            activeThreads.put(threadId, now);
        }
    }

    /**
     * Marks the current thread as inactive.
     */
    public static void markInactive() {
        // A removed thread is never reported, however long it stays away.
        long threadId = Thread.currentThread().getId();
        synchronized (activeThreads) {
            activeThreads.remove(threadId);
        }
    }

    /**
     * @return The number of active threads.
     */
    static int countActive() {
        return activeThreads.size();
    }

    /**
     * @return The set containing all active thread's ids.
     */
    static Set<Long> activeThreadIds() {
        // Returns the map's live key view, not a copy, so it changes as threads mark themselves
        // active or inactive.
        return activeThreads.keySet();
    }

    /**
     * Clears the list of active threads.
     */
    static void clearActive() {
        synchronized (activeThreads) {
            activeThreads.clear();
        }
    }

    /**
     * Clears the list of active threads.
     */
    static void reset() {
        // Same effect as clearActive(). GcMonitor.stop() calls it so that entries from before the
        // stop are not reported.
        synchronized (activeThreads) {
            activeThreads.clear();
        }
    }

    /**
     * Default Constructor.
     * @param mkv 	  Mkv object
     * @param interval  Interval for the {@link PeriodicTimer}
     * @param finder  	Check to indicate deadlock.
     */
    public DeadlockMonitor(Mkv mkv, int interval, ChangeDetector finder) {
        super(mkv, "ThreadDeadlockMonitor", interval, null);
        this.mkv = mkv;
        // 2 * 60 * 1000 = 120,000 ms, which is two minutes.
        this.timeout = DEFAULT_TIMEOUT_MS;
        this.check = finder;
    }

    /**
     * Constructor with a specific timeout.
     * @param mkv 	    Mkv object
     * @param interval  Interval for the {@link PeriodicTimer}
     * @param timeout   Timeout for the last time a thread was declared active.
     * @param finder    Check to indicate deadlock.
     */
    DeadlockMonitor(Mkv mkv, int interval, int timeout, ChangeDetector finder) {
        super(mkv, "ThreadDeadlockMonitor", interval, null);
        this.mkv = mkv;
        this.timeout = timeout; // custom timeout
        this.check = finder;
    }

    @Override
    public boolean onTick(long t, Object ud) {

        // Whether the deadlock might have occured
        boolean checkForDeadlock = false;

        long now = System.currentTimeMillis();

        synchronized (activeThreads) {

            // Noticing if a thread has not been seen as active for the period of time defined.
            Set<Map.Entry<Long, Long>> entries = activeThreads.entrySet();
            for (Map.Entry<Long, Long> entry : entries) {
                // Stops at the first stale thread, so at most one warning is logged per tick even
                // if several threads are stale.
                if (now - entry.getValue() > timeout) { // last update was too long back.
                    PrivateMkvProxy.addLog(mkv, 100,
                        "PSH:WARN Potential deadlock, for thread Id " + entry.getKey() + " not seen active since " + entry.getValue()
                            + " (timeout: " + timeout + ")", null);
                    checkForDeadlock = true;
                    break;
                }
            }
        }

        try {

            // Only if a deadlock might have occurred.
            if (checkForDeadlock && this.check.hasChanged()) {
                PrivateMkvProxy.addLog(mkv, 100, "PSH:ERROR Deadlock found, stopping application...", null);

                // Killing application.
                // 1. Launch a thread to stop the Mkv API.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mkv.getPlatform().sysMessage(MkvPlatform.SYS_ERROR_code, "Deadlock detected, killing application");
                            Mkv.stop();
                        } catch (Exception e2) {}
                    }
                }).start();

                // 2. Delay
                try {
                    // If the process is still alive after 10 seconds, halt(1) ends it without
                    // running shutdown hooks.
                    Thread.sleep(10 * 1000);
                } catch (Exception e1) {}

                // 3. Still alive, force exit.
                Runtime.getRuntime().halt(1);
            }

        } catch (Throwable thr) {
            // Throwables from the check or the stop sequence are printed here instead of escaping
            // onTick.
            System.err.println("Exception in ThreadDeadlockMonitorTask: " + thr);
            thr.printStackTrace();
        }

        return true;
    }
}
