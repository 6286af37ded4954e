package com.selvolix.mkv;

import java.util.HashSet;

/**
 * Tracks per record whether full notifications are delivered; a record not in the set gets none.
 */
class RecordSetHandler extends SubscriptionEntry {

  HashSet<MkvRecord> records = new HashSet<MkvRecord>();

  RecordSetHandler(Object handle, int[] mask) {
    super(handle, mask);
  }

  /** Return true if delivery of full notifications enabled for the record */
  @Override
  boolean isFull(MkvRecord rec) {
    return records.contains(rec);
  }

  /** Enable/disable full service for the record */
  @Override
  void setFull(MkvRecord rec, boolean full) {
    // Disabling a record that is not in the set does nothing.
    if (full)
      records.add(rec);
    else
      records.remove(rec);
  }
}
