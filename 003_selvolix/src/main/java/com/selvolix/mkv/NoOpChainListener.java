package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.events.MkvChainListener;

/**
 * Chain listener that ignores all supply events.
 */
class NoOpChainListener implements MkvChainListener {

  /**
   * Every supply is dropped.
   */
  @Override
  public void onSupply(MkvChain chain, String record, int pos, MkvChainAction action) {
  }

}
