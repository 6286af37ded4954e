/*
 * Implements MkvRecordListener with empty partial-update and full-update handlers, so passing it
 * where a listener is required leaves records untouched and returns at once.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvRecordListener;

/**
 * Record listener that ignores all updates.
 */
class NoOpRecordListener implements MkvRecordListener {

  @Override
  public void onPartialUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
  }

  @Override
  public void onFullUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
  }

}
