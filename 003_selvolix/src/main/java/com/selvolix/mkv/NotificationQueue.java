/*
 * Collects record-supply notifications and applies them later on a background thread, coalescing
 * repeats. Add calls store a PendingSupply under a SupplyKey in an insertion-ordered map, merging
 * with any entry under an equal key. The thread from start wakes on each addition or every 100 ms,
 * swaps the map out and applies its entries outside the lock. flush queues a unique marker and
 * blocks until the dispatcher reaches it. A static suspended flag pauses dispatch for every queue.
 */
package com.selvolix.mkv;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationQueue {

    /**
     * Pre-incremented from 0, so the first marker gets id 1, keeping marker ids apart from the 0
     * used by supply keys.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    /**
     * Map key for one entry: a marker has a fresh id and no record, while a supply key has
     * markerId 0, a record and, for handler supplies, the handler. Equal queue, record and handler
     * make supply keys equal, which is what lets repeats share one entry.
     */
    private class SupplyKey {
        int markerId;
        MkvRecord record;
        SubscriptionEntry handler;
        boolean signaled = false;

        SupplyKey() {
            this.markerId = idCounter.incrementAndGet();
            this.record = null;
            this.handler = null;
        }

        SupplyKey(MkvRecord record) {
            this.markerId = 0;
            this.record = record;
            this.handler = null;
        }

        SupplyKey(MkvRecord record, SubscriptionEntry handler) {
            this.markerId = 0;
            this.record = record;
            this.handler = handler;
        }

        boolean isMarker() {
            return this.markerId != 0;
        }

        /**
         * A one-shot latch: the dispatcher signals when it reaches the marker, and await loops on
         * the flag, so spurious wakeups and interrupts do not release the waiter early.
         */
        synchronized void signal() {
            signaled = true;
            notify();
        }

        synchronized void await() {
            while (!signaled) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }

        @Override
        public String toString() {
            return "RecordSupplyKey [" + super.toString() + ", isMarker=" + markerId + ", recordName="
                    + (record == null ? "<null>" : record.getName()) + ", rhndl="
                    + handler + "]";
        }

        private NotificationQueue outerQueue() {
            return NotificationQueue.this;
        }

        @Override
        public int hashCode() {
            int prime = 31;
            int result = 1;
            // The owning queue takes part in hashing and equality, so keys from different queues
            // are never equal.
            result = prime * result + this.outerQueue().hashCode();
            result = prime * result + ((markerId != 0) ? 1231 : 1237);
            result = prime * result + ((record == null) ? 0 : record.hashCode());
            result = prime * result + ((handler == null) ? 0 : handler.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SupplyKey other = (SupplyKey) obj;
            if (!this.outerQueue().equals(other.outerQueue()))
                return false;
            if (markerId != other.markerId)
                return false;
            if (record == null) {
                if (other.record != null)
                    return false;
            } else if (!record.equals(other.record))
                return false;
            if (handler == null) {
                if (other.handler != null)
                    return false;
            } else if (!handler.equals(other.handler))
                return false;
            return true;
        }
    }

    /**
     * One deferred notification: the handler form (local false) replays the record to a single
     * SubscriptionEntry through notifyRecordListener; the local form carries a field mask and a
     * full flag for notifySupplyCopy.
     */
    private static class PendingSupply {

        private final MkvSubscribeManager manager;
        private final MkvRecord record;
        private boolean full;
        private final SubscriptionEntry handler;
        private int[] mask;
        private final boolean local;

        PendingSupply(MkvSubscribeManager manager, MkvRecord record,
                      SubscriptionEntry handler) {
            this.manager = manager;
            this.record = record;
            this.full = false;
            this.handler = handler;
            this.mask = null;
            this.local = false;
        }

        PendingSupply(MkvSubscribeManager manager, MkvRecord record,
                      int[] mask, boolean snapshot) {
            this.manager = manager;
            this.record = record;
            this.handler = null;
            this.full = snapshot;
            // The mask is copied so later changes by the caller leave the queued entry alone; a
            // null mask throws NullPointerException here.
            this.mask = mask.clone();
            this.local = true;
        }

        final void apply() {
            if (!local) {
                SupplyView temp = MkvSubscribeManager.acquireNotifyBuffer();
                manager.notifyRecordListener(record, temp,
                        handler, null, true, false);
                MkvSubscribeManager.releaseNotifyBuffer(temp);
            } else {
                manager.notifySupplyCopy(record, mask, full);
            }
        }

        /**
         * Folds the earlier entry for the same key into this newer one: full becomes true if
         * either was full; when both masks exist both go to BitMaskUtil.orAssign, and a missing
         * mask here takes the other's. Handler entries have full false and no mask, so merging
         * them changes nothing.
         */
        void merge(PendingSupply other) {
            if (other == null) {
                return;
            }
            this.full |= other.full;

            if (this.mask != null) {
                if (other.mask != null) {
                    com.selvolix.utils.BitMaskUtil.orAssign(other.mask, this.mask);
                }
            } else {
                this.mask = other.mask;
            }
        }

        @Override
        public String toString() {
            return "MkvPendingSupply [recordName=" + record.getName()
                    + ", full=" + full + ", rhndl=" + handler + ", mask="
                    + Arrays.toString(mask) + ", isLocal=" + local + "]";
        }
    }

    private Map<SupplyKey, PendingSupply> pendingSupplies;
    private Thread thread;
    private volatile boolean stopped;
    private static volatile boolean suspended;

    {
        pendingSupplies = new LinkedHashMap<SupplyKey, PendingSupply>();
        thread = null;
        stopped = false;
    }

    /**
     * Both callers hold the queue lock. The new entry absorbs the old one and replaces it, and
     * LinkedHashMap keeps the key's first position, so a coalesced notification is dispatched
     * where the first one was queued.
     */
    private void putPendingSupply(SupplyKey key, PendingSupply obj) {
        PendingSupply existing = pendingSupplies.get(key);
        obj.merge(existing);
        pendingSupplies.put(key, obj);
    }

    public void addSupply(MkvSubscribeManager manager, MkvRecord record,
                          SubscriptionEntry rhndl) {
        synchronized (this) {
            this.putPendingSupply(new SupplyKey(record, rhndl),
                    new PendingSupply(manager, record, rhndl));
            notify();
        }
    }

    public void addSnapshotSupply(MkvSubscribeManager manager,
                                  MkvRecord record, int[] mask, boolean snapshot) {
        synchronized (this) {
            // Snapshot supplies are keyed by record alone, so all local supplies for one record
            // merge into a single entry.
            this.putPendingSupply(new SupplyKey(record), new PendingSupply(manager,
                    record, mask, snapshot));
            notify();
        }
    }

    static void suspend() {
        NotificationQueue.suspended = true;
    }

    static void resume() {
        NotificationQueue.suspended = false;
    }

    private Map<SupplyKey, PendingSupply> takePendingSupplies() {
        Map<SupplyKey, PendingSupply> res = null;
        if (this.pendingSupplies.size() != 0) {
            synchronized (this) {
                if (this.pendingSupplies.size() != 0) {
                    // Hands the whole map to the dispatcher and installs an empty one, so
                    // producers can keep adding while the old entries are applied without the
                    // lock.
                    res = this.pendingSupplies;
                    this.pendingSupplies = new LinkedHashMap<SupplyKey, PendingSupply>();
                }
            }
        }
        return res;
    }

    public void dispatchPendingSupplies() {
        // While suspended, entries stay queued and are dispatched on the first pass after resume.
        if (NotificationQueue.suspended) {
            return;
        }
        Map<SupplyKey, PendingSupply> tmp = takePendingSupplies();
        if (tmp != null) {
            for (final Map.Entry<SupplyKey, PendingSupply> pendingSupplyEntry : tmp
                    .entrySet()) {
                if (!pendingSupplyEntry.getKey().isMarker()) {
                    PendingSupply pendingSupplyObject = pendingSupplyEntry
                            .getValue();
                    final Mkv mkvInstance = pendingSupplyObject.manager.mkv;
                    try {
                        // An entry is dropped when its Mkv is shutting down or the record's name
                        // no longer resolves in the publish manager.
                        if (mkvInstance.isShutdownRequested()
                                || mkvInstance.getPublishManager().getMkvRecord(
                                pendingSupplyObject.record
                                        .getName()) == null) {
                            continue;
                        }
                        if (mkvInstance.isLogEnabled(-1)) {
                            mkvInstance.log
                                    .add(-1,
                                            "PSH:OUT-OF-STACK INFO Processing delayed supply notification for record: "
                                                    + pendingSupplyObject.record
                                                    .getName()
                                                    + " handler: "
                                                    + (pendingSupplyObject.handler != null ? pendingSupplyObject.handler
                                                    : "<local> Mask: "
                                                    + (pendingSupplyObject.mask != null ? com.selvolix.utils.BitMaskUtil
                                                    .toBinaryString(
                                                            pendingSupplyObject.mask)
                                                    : "<all>")));
                        }
                        pendingSupplyObject.apply();
                    } catch (Throwable e) {
                        mkvInstance.log
                                .add(100,
                                        "PSH:OUT-OF-STACK ERROR notifying supply for record: "
                                                + pendingSupplyObject.record
                                                .getName(), e);
                        // continue with next notification
                    }
                } else {
                    // Entries are taken in insertion order, so reaching the marker means
                    // everything queued before it has been processed and the flush caller can go
                    // on.
                    pendingSupplyEntry.getKey().signal();
                }
            }
        }
    }

    public synchronized void start() {

        if (null != thread)
            return;

        stopped = false;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopped) {
                    synchronized (NotificationQueue.this) {
                        try {
                            // Waits up to 100 ms, or less when an add, stop or flush notifies,
                            // then dispatches what has built up.
                            NotificationQueue.this.wait(100);
                        } catch (final Exception e) {
                        }
                    }
                    dispatchPendingSupplies();
                }
            }
        });
        thread.setName("NotificationThread");
        thread.start();
    }

    /**
     * The flag is set before notifying so the woken thread leaves its loop after the current pass;
     * clearing thread lets start create a new one and makes flush return at once.
     */
    public void stop() {
        stopped = true;
        synchronized (this) {
            notify();
            thread = null;
        }
    }

    public void flush() {
        // Without a thread or while suspended nothing would reach the marker, so flush returns
        // immediately instead of blocking.
        if (null != this.thread && !NotificationQueue.suspended) {
            SupplyKey marker = new SupplyKey();
            synchronized (this) {
                // Markers go in directly with a null value, bypassing merging; each has its own
                // id, so every flush gets its own entry.
                this.pendingSupplies.put(marker, null);
                notify();
            }
            marker.await();
        }
    }
}
