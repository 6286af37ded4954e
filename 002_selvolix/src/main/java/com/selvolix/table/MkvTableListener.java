/*
 * Callbacks for table events: record updates with action codes, requests and flushes.
 */
package com.selvolix.table;

public interface MkvTableListener {
    public void updatereq(int action, byte[] record);
    public void update(int action, int isdwl, byte[] record);
    public void request(String from, int flowType);
    public void flush(String from);
}
