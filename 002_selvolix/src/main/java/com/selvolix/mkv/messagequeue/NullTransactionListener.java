/*
 * Do-nothing transaction callback passed where a write's outcome is not needed, so results are
 * dropped. One shared instance, from getInstance, serves every caller.
 */
package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.events.MkvTransactionCallEvent;
import com.selvolix.mkv.events.MkvTransactionCallListener;

/**
 * Null Implementation of Transaction Listener.
 * 
 */
class NullTransactionListener implements MkvTransactionCallListener {

    public void onResult(MkvTransactionCallEvent event, byte code, String message) {
    }

    private static final NullTransactionListener instance = new NullTransactionListener();

    private NullTransactionListener() {
    }

    static NullTransactionListener getInstance() {
        return instance;
    }

}
