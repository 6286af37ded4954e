/*
 * Remembers a collector's collection count so callers can tell whether it has run since the last
 * check; the count taken at construction means only later collections are reported.
 */
package com.selvolix.utils.management;

import java.lang.management.GarbageCollectorMXBean;

class GCInfo {
    private GarbageCollectorMXBean bean;

    private long last_count;

    public GCInfo(GarbageCollectorMXBean bean) {
        this.bean = bean;

        this.last_count = bean.getCollectionCount();
    }

    public boolean updateCollectionCount (long new_count) {
        if (new_count == last_count)
            return false;

        last_count = new_count;
        return true;
    }    

    public GarbageCollectorMXBean getBean () {
        return bean;
    }
}
