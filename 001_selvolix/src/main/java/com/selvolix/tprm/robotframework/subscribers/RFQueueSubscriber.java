/*
 * Subscribes to a message queue and mirrors it into the base cache. ADD and REWRITE actions add a
 * record, DELETE removes one by name, and BATCHEND, CLOSE or IDLE wake getCachedRecord without
 * adding anything. After such a wake the base check still uses an empty cache. If less than the
 * timeout has passed, getCachedRecord returns the empty cache instead of throwing.
 */
package com.selvolix.tprm.robotframework.subscribers;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.enums.MkvMQSubscribeAction;
import com.selvolix.mkv.events.MkvMQSubscribeEvent;
import com.selvolix.mkv.events.MkvMQSubscribeListener;
import com.selvolix.mkv.messagequeue.MkvMQSubscribe;
import com.selvolix.mkv.messagequeue.MkvMQSubscribeConf;
import com.selvolix.tprm.robotframework.RFException;
import com.selvolix.tprm.robotframework.RFRecord;

public class RFQueueSubscriber extends RFBaseSubscriber {

    public RFQueueSubscriber(String queueName, final String... fields) throws RFException {
        super();
        subscribeRecord(queueName, fields);
    }

    class DataListener implements MkvMQSubscribeListener {
        private RFQueueSubscriber parent;

        public DataListener(RFQueueSubscriber parent) {
            this.parent = parent;
        }

        public void onUpdate(MkvMQSubscribeEvent event) {
            try {
                switch (event.getSubscribeAction().intValue()) {
                    // queue update
                    case MkvMQSubscribeAction.SUPPLY_code:
                        // Add, remove and batch-end updates all pass signal false, so cache
                        // changes alone never wake a waiter.
                        if (event.getAction() == MkvMQAction.ADD || event.getAction() == MkvMQAction.REWRITE) {
                            parent.appendRecord(
                                    new RFRecord(
                                            event.getRecord(),
                                            event.getMessageQueueSubscribe().getMkvRecord().getMkvType(),
                                            event.getSupply()),
                                    false);
                        }

                        if (event.getAction() == MkvMQAction.DELETE) {
                            parent.removeRecord(event.getRecord(), false);
                        }

                        if (event.getAction() == MkvMQAction.BATCHEND) {
                            // A null record only signals: the base appendRecord skips the add but
                            // still calls notifyAll.
                            parent.appendRecord(null,true);
                        }
                        break;
                    case MkvMQSubscribeAction.CLOSE_code:
                    case MkvMQSubscribeAction.IDLE_code:
                        parent.appendRecord(null,true);
                        break;
                }
            } catch (RFException e) {
                // A record that cannot be built is printed and dropped, and the listener keeps
                // receiving later events.
                e.printStackTrace();
            }
        }
    };

    private void subscribeRecord(String queueName, final String[] fields) throws RFException {
        try {
            // A default MkvMQSubscribeConf is used, and each subscription gets its own
            // DataListener.
            MkvMQSubscribe mkvMQSubscribe = Mkv.getInstance().getMQManager().createSubscription(
                    queueName,
                    new DataListener(this),
                    new MkvMQSubscribeConf());
            mkvMQSubscribe.subscribe(fields);
        } catch (Exception e) {
            // Any failure in creating or subscribing is rethrown as an RFException naming only the
            // queue.
            throw new RFException(String.format("queue %s not available", queueName));
        }
    }
}
