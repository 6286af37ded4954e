package com.selvolix.utils.management;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

/**
 * Holds one pool's threshold count and collection usage, to tell a new collection from a repeated
 * notification.
 */
class MPInfo {
    private MemoryPoolMXBean bean;

    private long last_count;

    private MemoryUsage last_mu;

    public MPInfo(MemoryPoolMXBean bean) {
        this.bean = bean;
        last_count = bean.getCollectionUsageThresholdCount();
        last_mu = bean.getCollectionUsage();
    }

    /**
     * Returns false when the threshold count is unchanged, or when the new collection usage equals
     * the stored one field by field.
     */
    public boolean updateCollectionUsage (MemoryPoolMXBean bean) {
        /*
         * If the count has not changed, it means we
         * have been called twice for the same MemoryPool.
         */
        if (last_count == bean.getCollectionUsageThresholdCount())
            return false;

        /*
         * Update threshold count
         */
        last_count = bean.getCollectionUsageThresholdCount();

        MemoryUsage now_mu = bean.getCollectionUsage();

        /*
         * If the values are the same then it means that
         * we have been called twice for the same MemoryPool.
         */
        if (last_mu != now_mu &&
            (last_mu.getCommitted() != now_mu.getCommitted() ||
             last_mu.getInit() != now_mu.getInit() ||
             last_mu.getMax() != now_mu.getMax() ||
             last_mu.getUsed() != now_mu.getUsed())) {
            last_mu = now_mu;
            return true;
        }

        last_mu = now_mu;
        return false;
    }    

    public MemoryPoolMXBean getBean () {
        return bean;
    }
}
