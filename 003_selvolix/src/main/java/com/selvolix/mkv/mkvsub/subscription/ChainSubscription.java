/*
 * Follows one named chain and, when configured, the records it lists. onStart handles a chain
 * already published at start-up, and onObjectReady handles one that appears later. Both report
 * lifecycle, optionally raise the keep-cache count and subscribe the shared listener. The listener
 * forwards every chain event to MkvSubImpl. Then, if record subscription is on, it keeps
 * recordNames in step with the chain and subscribes or drops records through MkvSubImpl.
 */
package com.selvolix.mkv.mkvsub.subscription;

import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.mkvsub.MkvChainSubConf;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subscription to a single chain by name.
 */
public class ChainSubscription implements ChainHandler {

    private final String chainName;
    private final MkvChainSubConf subscribeConf;
    private final MkvSubImpl subImpl;
    /**
     * One listener instance serves every subscribe call, so unsubscribe can remove them all at
     * once.
     */
    private final ChainListener listener = new ChainListener();
    /**
     * Names of records subscribed from the chain; this set decides what gets dropped on RESET or
     * on a new snapshot.
     */
    private HashSet<String> recordNames = new HashSet<String>();
    private static final Logger LOG = Logger.getLogger(ChainSubscription.class.getName());

    public ChainSubscription(MkvSubImpl mkvSubImpl, String name, MkvChainSubConf conf) {
        super();
        this.subImpl = mkvSubImpl;
        this.chainName = name;
        this.subscribeConf = conf;
    }

    @Override
    public boolean isEnabled() {
        // Returns a constant false whatever the configuration.
        return false;
    }

    @Override
    public void onObjectReady(MkvObject obj, boolean isnew, boolean dwl) {
        // Lifecycle is notified before keep-cache and subscribe, so listeners hear of the chain
        // even when subscribe throws; that failure is logged.
        if (matches(obj)) {
            subImpl.notifyLifecycle(obj, isnew ? MkvLifecycleStatus.NEW : MkvLifecycleStatus.ENTER);
            if (subscribeConf.keepCache()) {
                obj.incrKeepCache();
            }
            try {
                ((MkvChain) obj).subscribe(listener);
            } catch (MkvException e) {
                LOG.log(Level.WARNING, "Failed to subscribe chain " + chainName, e);
            }
        }
    }

    @Override
    public void onStart(MkvPublishManager pm) {
        // Nothing happens when the chain is not yet published.
        MkvChain chain = pm.getMkvChain(this.chainName);
        if (chain != null) {
            // Always reported as ENTER, unlike onObjectReady, which may report NEW.
            subImpl.notifyLifecycle(chain, MkvLifecycleStatus.ENTER);
            if (subscribeConf.keepCache()) {
                chain.incrKeepCache();
            }
            try {
                chain.subscribe(listener);
            } catch (MkvException e) {
                LOG.log(Level.WARNING, "Failed to subscribe chain " + chainName, e);
            }
        }
    }

    @Override
    public boolean matches(MkvObject obj) {
        // Needs both the chain object type and an exact, case-sensitive name match.
        return obj.getMkvObjectType() == MkvObjectType.CHAIN && obj.getName().equals(this.chainName);
    }

    protected class ChainListener implements MkvChainListener {

        /**
         * snapshotDepth counts SET events since the last IDLE; lastSize is the chain length
         * already subscribed in the current snapshot.
         */
        private int snapshotDepth = 0;
        private int lastSize = 0;

        @Override
        public void onSupply(MkvChain chain, String record, int pos, MkvChainAction action) {
            // Every event reaches MkvSubImpl first, even when record subscription is off.
            subImpl.notifyChainSupply(chain, action, record, pos);
            if (!subscribeConf.subscribeRecords()) {
                return;
            }
            // DELETE forgets one record, INSERT and APPEND subscribe one, RESET forgets all, SET and
            // IDLE drive a snapshot sequence.
            switch (action.intValue()) {
                case MkvChainAction.DELETE_code: {
                    // With handleRemove off, the record stays subscribed but is still forgotten
                    // here, so a later RESET will not drop it.
                    if (subscribeConf.handleRemove()) {
                        subImpl.dropRecord(record);
                    }
                    recordNames.remove(record);
                    break;
                }
                case MkvChainAction.INSERT_code:
                case MkvChainAction.APPEND_code: {
                    // Passes both the name and the record the publish manager currently holds
                    // under it.
                    subImpl.subscribeNamedRecord(record, subImpl.getMkv().getPublishManager().getMkvRecord(record));
                    recordNames.add(record);
                    break;
                }
                case MkvChainAction.RESET_code: {
                    if (subscribeConf.handleRemove()) {
                        for (String rec : recordNames) {
                            subImpl.dropRecord(rec);
                        }
                    }
                    recordNames.clear();
                    break;
                }
                case MkvChainAction.SET_code:
                    // Only the first SET since the last IDLE rebuilds recordNames; snapshotDepth stays
                    // above zero until IDLE resets it.
                    if (snapshotDepth++ == 0) {
                        // Resetting lastSize makes the first SET of a snapshot subscribe from
                        // index 0.
                        lastSize = 0;
                        if (subscribeConf.handleRemove()) {
                            // unsubscribe records no longer in the chain
                            recordNames.removeAll(chain);
                            for (String rec : recordNames) {
                                subImpl.dropRecord(rec);
                            }
                            recordNames.clear();
                        }
                        // remember the records now in the chain
                        recordNames.addAll(chain);
                    }
                    if (chain != null) {
                        String recname;
                        int size = chain.size();
                        // lastSize spans successive SET events so each subscribes only appended
                        // entries, e.g. sizes 10 then 25 subscribe 0-9, then 10-24.
                        for (int i = lastSize; i < size; i++) {
                            recname = (String) chain.get(i);
                            subImpl.subscribeNamedRecord(recname, subImpl.getMkv().getPublishManager().getMkvRecord(recname));
                            recordNames.add(recname);
                        }
                    }
                    lastSize = chain.size();
                    break;
                case MkvChainAction.IDLE_code:
                    // IDLE closes the snapshot, so the next SET starts a fresh rebuild.
                    snapshotDepth = 0;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void unsubscribe() {
        // Removes every subscription made with the shared listener; this method does not lower any
        // keep-cache count raised on subscribe.
        subImpl.getMkv().getSubscribeManager().unsubscribeAll(listener);
    }
}
