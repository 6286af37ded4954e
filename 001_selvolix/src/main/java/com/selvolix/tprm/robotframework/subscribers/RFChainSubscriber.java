/*
 * Tracks a chain's snapshot state and makes getCachedRecord wait until every record named in the
 * chain has delivered a full update. One listener serves as both chain and record listener. Record
 * updates that arrive before the chain content is known are parked in beforeSnapshot. The first
 * IDLE or SET chain event fills pendingRecNames and flushes the parked records. Each appended
 * record removes its name from pendingRecNames, and the append that empties the set sets
 * firstSnapshot and wakes waiters.
 */
package com.selvolix.tprm.robotframework.subscribers;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.tprm.robotframework.RFException;
import com.selvolix.tprm.robotframework.RFRecord;

import java.util.HashSet;

public class RFChainSubscriber extends RFBaseSubscriber {

    private DataListener listener;
    private String chainName;
    /**
     * Stays true until the first IDLE or SET chain action, which switches record handling from
     * parking to appending.
     */
    private boolean waitingForSnapshot = true;
    /**
     * Set once, by the append that empties pendingRecNames or by an empty chain in onSupply, and
     * never cleared.
     */
    private boolean firstSnapshot;

    /**
     * Holds chain item names that have not yet produced a record. It is filled only once, from the
     * first chain snapshot.
     */
    HashSet<String> pendingRecNames = new HashSet<String>();
    HashSet<RFRecord> beforeSnapshot = new HashSet<RFRecord>();

    /**
     * Subscribes to a MKV Chain with an arbitrary number of fields
     *
     */
    public RFChainSubscriber(String chainName, final String... fields) throws RFException {
        super();

        this.chainName = chainName;
        firstSnapshot = false;
        listener = new DataListener(this);

        // With no fields given, the chain is subscribed without a field list.
        if (fields.length > 0) {
            // Subscribe to the chain with the requested fields
            Mkv.getInstance().getSubscribeManager().persistentSubscribe(chainName, listener, listener, fields);
        } else {
            // Subscribe to the chain without specifying fields
            Mkv.getInstance().getSubscribeManager().persistentSubscribe(chainName, listener, listener);
        }
    }

    public void unsubscribeListeners() {
        // The listener was registered in both roles, so it is unsubscribed under each interface
        // cast.
        Mkv.getInstance().getSubscribeManager().unsubscribeAll((MkvChainListener)listener);
        Mkv.getInstance().getSubscribeManager().unsubscribeAll((MkvRecordListener)listener);
    }

    public String getChainName() {
        return chainName;
    }

    public boolean firstSnapshotArrived() {
        return firstSnapshot;
    }

    private void setFirstSnapshotDone() {
        firstSnapshot = true;
    }

    /**
     * Waiting ends only when both conditions hold, whatever the base cache holds. A record from
     * outside the chain is therefore cached without ending the wait while chain names remain
     * pending.
     */
    protected boolean noRecordsSupplied() {
        if (firstSnapshotArrived() && pendingRecNames.isEmpty())
            return false;

        return true;
    }

    synchronized void appendRecord(RFRecord rec, boolean snapShotDone) {
        // The flag is set before super.appendRecord calls notifyAll, so a woken getCachedRecord
        // rechecking noRecordsSupplied sees it.
        if (snapShotDone) {
            setFirstSnapshotDone();
        }
        super.appendRecord(rec, snapShotDone);
    }

    /*
     * Note:
     *
     * Records received before the chain snapshot are kept in beforeSnapshot
     * (while waitingForSnapshot is set) and appended at once when the chain
     * content is known.
     */

    private class DataListener implements MkvRecordListener, MkvChainListener {

        private RFChainSubscriber parent;

        public DataListener(RFChainSubscriber parent) {
            this.parent = parent;
        }

        public void onPartialUpdate(MkvRecord mkvRecord, MkvSupply mkvSupply, boolean isSnapshot) {
        }

        public void onFullUpdate(MkvRecord mkvRecord, MkvSupply mkvSupply, boolean isSnapshot) {
            manageUpdate(mkvRecord, mkvSupply);
        }

        private void manageUpdate(final MkvRecord mkvRecord, MkvSupply mkvSupply) {
            logger.add(String.format(
                    "manageUpdate> waitingForSnapshot=%s; beforeSnapshot=%d; pendingRecs=%d; rec=%s",
                    waitingForSnapshot, beforeSnapshot.size(), pendingRecNames.size(), mkvRecord.getName()));

            try {

                if (waitingForSnapshot) {
                    // chain not received yet: keep the record for later
                    beforeSnapshot
                            .add(new RFRecord(mkvRecord.getName(), mkvRecord.getMkvType(), mkvRecord.getSupply()));

                } else {
                    RFRecord newrec = new RFRecord(mkvRecord.getName(), mkvRecord.getMkvType(), mkvRecord.getSupply());
                    // Removing a name that is not in the chain has no effect, but the signal below
                    // still fires if the set is already empty.
                    pendingRecNames.remove(mkvRecord.getName());
                    parent.appendRecord(newrec, pendingRecNames.isEmpty());
                    // In the normal flow the parked set was already emptied by onSupply, so this
                    // call returns at once.
                    appendBeforeSnapshot();
                }

            } catch (RFException e) {
                logger.add(String.format("manageUpdate> cannot build record %s: %s", mkvRecord.getName(), e));
            }
        }

        private void appendBeforeSnapshot() {
            if (beforeSnapshot.isEmpty())
                return;

            final int initBsSize = beforeSnapshot.size();
            final int initPrSize = pendingRecNames.size();

            // Worked case: chain [A,B] where A updated early. onSupply makes pending {A,B}, and
            // this loop drops A and appends it with signal false. B's later update empties the set
            // and signals.
            for (RFRecord rec : beforeSnapshot) {
                pendingRecNames.remove(rec.getName());
                parent.appendRecord(rec, pendingRecNames.isEmpty());
            }
            beforeSnapshot.clear();

            logger.add(String.format(
                    "appendBeforeSnapshot> beforeSnapshot:%d => %d; pendingRecs:%d => %d",
                    initBsSize, beforeSnapshot.size(), initPrSize, pendingRecNames.size()));
        }

        public void onSupply(MkvChain chain, String record, int pos, MkvChainAction action) {

            logger.add(String.format(
                    "onSupply> waitingForSnapshot=%s; beforeSnapshot=%d; action=%s; chain=%s; chainSize=%d, rec=%s; pos=%d",
                    waitingForSnapshot, beforeSnapshot.size(), action, chain, chain.size(), record, pos));

            // Only the first IDLE or SET action is handled; later chain actions are logged and
            // ignored.
            if (waitingForSnapshot && (action == MkvChainAction.IDLE || action == MkvChainAction.SET)) {
                waitingForSnapshot = false;

                // add only items
                for (Object item : chain.toArray()) {
                    pendingRecNames.add(item.toString());
                }

                appendBeforeSnapshot();

                // An empty chain with nothing parked appends no record, so signal readiness here.
                if (pendingRecNames.isEmpty() && !parent.firstSnapshotArrived()) {
                    // notifyAll needs the parent's monitor, which getCachedRecord waits on.
                    // Calling it without the lock would throw IllegalMonitorStateException.
                    synchronized (parent) {
                        parent.setFirstSnapshotDone();
                        parent.notifyAll();
                    }
                }
            }
        }
    }
}
