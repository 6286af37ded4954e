/*
 * Watches one chain, matched by exact name, for an MkvSubImpl. When the chain exists at start or
 * is published later, it reports ENTER or NEW, optionally pins the chain in the cache and
 * subscribes the shared chainHandler. The handler forwards every chain update to the MkvSubImpl.
 * When record subscription is on, it also keeps recs_cache in step with the chain's members.
 */
package com.selvolix.mkv.mkvsub.impl;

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

public class ChainMatcher implements Matchers {
    private final String name;
    private final MkvChainSubConf conf;
    private final MkvSubImpl mkvSubImpl;
    /**
     * One handler serves every subscription this matcher makes, so its SET counters are shared and
     * cancel can drop it in one call.
     */
    private final chainHandler listener = new chainHandler();
    /**
     * Record names subscribed through the chain, used to find what to remove on reset or when a
     * full set drops them.
     */
    private HashSet<String> recs_cache = new HashSet<String>();
    private static final Logger LOG = Logger.getLogger(ChainMatcher.class.getName());

    public ChainMatcher(MkvSubImpl mkvSubImpl, String name, MkvChainSubConf conf) {
        this.mkvSubImpl = mkvSubImpl;
        this.name = name;
        this.conf = conf;
    }

    public boolean requiresLoop() {
        return false;
    }

    public void publishObject(MkvObject obj, boolean isnew, boolean dwl) {
        // The cast below relies on manage having confirmed a CHAIN. A failed subscribe is only
        // logged; the notice and cache increment are not undone.
        if (manage(obj)) {
            mkvSubImpl.notifyPublish(obj, (isnew ? MkvLifecycleStatus.NEW
                    : MkvLifecycleStatus.ENTER));
            if (conf.keepCache())
                obj.incrKeepCache();
            try {
                ((MkvChain) obj).subscribe(listener);
            } catch (MkvException ex) {
                LOG.log(Level.WARNING, "Failed to subscribe chain " + name, ex);
            }
        }
    }

    public void start(MkvPublishManager pm) {
        // Only a chain that already exists is picked up here, and it is always reported as ENTER.
        // Later arrivals go through publishObject.
        MkvChain chain = pm.getMkvChain(name);
        if (chain != null) {
            mkvSubImpl.notifyPublish(chain, MkvLifecycleStatus.ENTER);
            if (conf.keepCache())
                chain.incrKeepCache();
            try {
                chain.subscribe(listener);
            } catch (MkvException ex) {
                LOG.log(Level.WARNING, "Failed to subscribe chain " + name, ex);
            }
        }
    }

    public boolean manage(MkvObject obj) {
        return obj.getMkvObjectType() == MkvObjectType.CHAIN
                && obj.getName().equals(name);
    }

    protected class chainHandler implements MkvChainListener {
        /**
         * numset counts SET updates since the last IDLE; startpos is how many chain entries this
         * set sequence has already subscribed.
         */
        private int numset = 0;
        private int startpos = 0;

        public void onSupply(MkvChain chain, String record, int pos,
                MkvChainAction action) {

            // Listeners get every update, even with record subscription off.
            mkvSubImpl.notifyChainSupply(chain, action, record, pos);

            if (!conf.subscribeRecords())
                return;

            // action codes: 0 removes a record, 1/2 add one, 3 clears all,
            // 4 sets the whole chain, 5 ends the set sequence
            switch (action.intValue()) {
            case MkvChainAction.DELETE_code:
                if (conf.handleRemove())
                    mkvSubImpl.removeRecord(record);
                // The name leaves the cache whether or not the record was removed.
                recs_cache.remove(record);
                break;
            case MkvChainAction.INSERT_code:
            case MkvChainAction.APPEND_code:
                mkvSubImpl.subscribeRecord(record, mkvSubImpl.getMkv()
                        .getPublishManager().getMkvRecord(record));
                recs_cache.add(record);
                break;
            case MkvChainAction.RESET_code:
                if (conf.handleRemove()) {
                    for (String rec : recs_cache) 
                        mkvSubImpl.removeRecord(rec);
                }
                recs_cache.clear();
                break;
            case MkvChainAction.SET_code:
                // Only the first SET after an IDLE rebuilds the cache. With handleRemove, names no
                // longer in the chain are removed, then the cache is reloaded from the chain.
                if (numset++ == 0) {
                    startpos = 0;
                    if (conf.handleRemove()) {
                        recs_cache.removeAll(chain);
                        for (String rec : recs_cache)
                            mkvSubImpl.removeRecord(rec);
                        recs_cache.clear();
                    }
                    recs_cache.addAll(chain);
                }
                if (chain != null) {
                    int size = chain.size();
                    // Only entries past startpos are subscribed. For example, a first SET with 3
                    // entries subscribes 0 to 2 and sets startpos to 3; a second SET with 5
                    // entries subscribes just 3 and 4.
                    for (int i = startpos; i < size; i++) {
                        String recname = (String) chain.get(i);
                        mkvSubImpl.subscribeRecord(recname, mkvSubImpl.getMkv().getPublishManager().getMkvRecord(recname));
                        recs_cache.add(recname);
                    }
                }
                startpos = chain.size();
                break;
            case MkvChainAction.IDLE_code:
                // The next SET counts as a first one again.
                numset = 0;
                break;
            default:
                break;
            }

        }
    }

    public void cancel() {
        mkvSubImpl.getMkv().getSubscribeManager().unsubscribeAll(listener);
    }
}
