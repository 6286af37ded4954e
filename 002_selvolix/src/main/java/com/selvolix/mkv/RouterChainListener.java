/*
 * Implements MkvChainListener with an onSupply that ignores every chain notification.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.events.MkvChainListener;

class RouterChainListener implements MkvChainListener {
   public void onSupply(MkvChain chain, String record, int pos, MkvChainAction action) {
   }
}
