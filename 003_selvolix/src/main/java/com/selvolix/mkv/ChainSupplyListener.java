/*
 * Keeps a chain's member records subscribed to the chain's fields and tells a SupplyListener
 * adapter when every subscribed record has delivered a full update. onSupply reacts to changes in
 * chain membership, and the inner ChainRecordListener reacts to record data. Both paths share
 * subscribedRecords, suppliedRecords and fieldIndexes. Each path ends by comparing the sizes of
 * the two sets: when they are equal it calls adapter.add with the chain, and otherwise it logs at
 * level 30.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.events.MkvRecordListenerExt;
import com.selvolix.mkv.exceptions.MkvException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ChainSupplyListener implements MkvChainListener {
    private final Mkv mkv;
    private final SupplyListener adapter;
    private final LogDelegate log;
    private final String logPrefix;
    /**
     * The Subscribable handed to the adapter, whose getFieldsToSubscribe decides which fields
     * every record is subscribed to; it is separate from the MkvChain argument of onSupply.
     */
    private Subscribable chain = null;

    /**
     * Completion compares only the sizes of this set and suppliedRecords, not their contents. For
     * example, 3 subscribed and 2 supplied logs "not completed".
     */
    private Set<String> subscribedRecords = new HashSet<String>();
    private Set<String> suppliedRecords = new HashSet<String>();
    private Map<String,Integer> fieldIndexes = new HashMap<String,Integer>();
    /**
     * One listener is shared by every record subscription, so callbacks from any record change the
     * same shared sets.
     */
    private ChainRecordListener recordListener = new ChainRecordListener();

    public ChainSupplyListener(final Mkv mkv, final LogDelegate log, final String logPrefix, final SupplyListener adapter, final Subscribable chain) {
        this.mkv = mkv;
        this.log = log;
        this.logPrefix = logPrefix;
        this.adapter = adapter;
        this.chain = chain;
    }

    public void onSupply(MkvChain chain, String record, int pos, MkvChainAction action){
        try {
            // INSERT and APPEND add one record and IDLE resubscribes the whole chain; other
            // actions are ignored.
            switch (action.intValue()) {
                case MkvChainAction.INSERT_code:
                case MkvChainAction.APPEND_code: {
                    final String key = record;
                    // Adding a name that is already present leaves the set size unchanged, but the
                    // record is still subscribed again.
                    this.subscribedRecords.add(key);
                    this.mkv.getPublishManager()
                        .getMkvRecord(key)
                        .subscribe(this.chain.getFieldsToSubscribe(), this.recordListener);
                    if (this.subscribedRecords.size() == this.suppliedRecords.size()) {
                        this.adapter.add(this.chain);
                    } else {
                        this.log.log(30, this.logPrefix + "Chain {" + this.chain.name() + "} not completed, Subscribed {" + this.subscribedRecords.size() + "} Supplied {" + this.suppliedRecords.size() + "}");
                    }
                    break;
                }
                case MkvChainAction.IDLE_code: {
                    // fieldIndexes is filled only here, so updates arriving before IDLE pass
                    // an empty map.
                    final String typeName = chain.getType();
                    MkvType type = this.mkv.getPublishManager().getMkvType(typeName);
                    for (final String fieldName : this.chain.getFieldsToSubscribe()) {
                        final int index = type.getFieldIndex(fieldName);
                        fieldIndexes.put(fieldName, index);
                    }
                    Iterator<String> iterator = chain.iterator();
                    // Rebuilt from the chain's current contents. suppliedRecords keeps only
                    // current records, so those already delivered still count.
                    this.subscribedRecords.clear();
                    while (iterator.hasNext()) {
                        final String recordName = iterator.next();
                        this.subscribedRecords.add(recordName);
                        this.mkv.getPublishManager()
                            .getMkvRecord(recordName)
                            .subscribe(this.chain.getFieldsToSubscribe(), this.recordListener);
                    }
                    // For example, subscribed {A,B} and supplied {A,C} leave supplied {A}. Sizes 2
                    // and 1 differ, so the adapter is not told the chain is complete.
                    this.suppliedRecords.retainAll(this.subscribedRecords);
                    if (this.subscribedRecords.size() == this.suppliedRecords.size()) {
                        this.adapter.add(this.chain);
                    }
                    break;
                }
            }
        } catch (final MkvException ex) {
            // A failing lookup or subscribe stops the rest of the IDLE loop, and the exception is
            // logged with the action's integer code.
            this.log.log(30, this.logPrefix + "Chain {" + this.chain.name() + "} action " + action.intValue() + " failed for record {" + record + "}: " + ex);
        }
    }

    class ChainRecordListener implements MkvRecordListenerExt {
        /**
         * Partial updates are ignored, so only full updates count a record as supplied.
         */
        public void onPartialUpdate(final MkvRecord record, final MkvSupply supply, final boolean isSnapshot) {
        }

        public void onFullUpdate(final MkvRecord record, final MkvSupply supply, final boolean isSnapshot) {
            suppliedRecords.add(record.getName());
            // The adapter is flushed before the ADD update, and add is called after it. The supply
            // passed on comes from record.getSupply(), not from the supply argument.
            ChainSupplyListener.this.adapter.flush();
            ChainSupplyListener.this.adapter.update(ChainSupplyListener.this.chain, record.getSupply(), fieldIndexes, SupplyListener.ChangeType.ADD);
            if (subscribedRecords.size() == suppliedRecords.size()) {
                ChainSupplyListener.this.adapter.add(ChainSupplyListener.this.chain);
            } else {
                ChainSupplyListener.this.log.log(30, ChainSupplyListener.this.logPrefix + "Chain {" + ChainSupplyListener.this.chain.name() + "} not completed, Subscribed {" + subscribedRecords.size() + "} Supplied {" + suppliedRecords.size() + "}");
            }
        }

        public void onUnpublish(final MkvRecord record) {
            // An unpublish changes state only while the adapter reports pending work; otherwise it
            // is ignored.
            if (ChainSupplyListener.this.adapter.hasPending()) {
                // subscribedRecords is left unchanged. For example, subscribed {A,B} and supplied
                // {A,B}: unpublishing B leaves supplied {A}, so sizes 2 and 1 log "not completed".
                suppliedRecords.remove(record.getName());
                if (subscribedRecords.size() == suppliedRecords.size()) {
                    ChainSupplyListener.this.adapter.add(ChainSupplyListener.this.chain);
                } else {
                    ChainSupplyListener.this.log.log(30, ChainSupplyListener.this.logPrefix + "Chain {" + ChainSupplyListener.this.chain.name() + "} not completed, Subscribed {" + subscribedRecords.size() + "} Supplied {" + suppliedRecords.size() + "}");
                }
                // The REMOVE update is sent after the completion check, not before it.
                ChainSupplyListener.this.adapter.update(ChainSupplyListener.this.chain, record.getSupply(), fieldIndexes, SupplyListener.ChangeType.REMOVE);
            }
        }
    }
}
