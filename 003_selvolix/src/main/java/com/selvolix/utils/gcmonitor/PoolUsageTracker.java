package com.selvolix.utils.gcmonitor;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

/**
 * This class tracks the usage of a memory pool by comparing its collection usage threshold count with the last one
 * seen.
 */
class PoolUsageTracker {
  private MemoryPoolMXBean pool;

  private long lastCount;

  private MemoryUsage lastUsage;

  public PoolUsageTracker(MemoryPoolMXBean bean) {
    this.pool = bean;
    this.lastCount = bean.getCollectionUsageThresholdCount();
    this.lastUsage = bean.getCollectionUsage();
  }

  /**
   * Checks whether the Collection Usage Threshold Count changed and the pool published new threshold.
   * 
   * @return true if the threshold count changed and the collection usage differs from the last one seen, false
   *         otherwise
   */
  public boolean checkUsageChanged(MemoryPoolMXBean bean) {
    // An unchanged threshold count means no new crossing, and the usages are not compared.
    if (lastCount == bean.getCollectionUsageThresholdCount())
      return false;
    lastCount = bean.getCollectionUsageThresholdCount();
    MemoryUsage now_mu = bean.getCollectionUsage();

    // lastUsage is replaced by the new usage whatever the result, so the next call compares
    // against this one.
    if (lastUsage != now_mu && ((lastUsage.getCommitted() != now_mu.getCommitted()) || (lastUsage.getInit() != now_mu.getInit())
        || (lastUsage.getMax() != now_mu.getMax()) || (lastUsage.getUsed() != now_mu.getUsed()))) {
      lastUsage = now_mu;
      return true;
    } else /* Update the Usage reference */
    {
      lastUsage = now_mu;
    }
    return false;
  }

  /**
   * @return the pool
   */
  public MemoryPoolMXBean getPool() {
    return pool;
  }

}
