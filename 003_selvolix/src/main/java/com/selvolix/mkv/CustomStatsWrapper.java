package com.selvolix.mkv;

/**
 * Passes every call straight to the wrapped table. reset reports the table now.
 */
public class CustomStatsWrapper {
    private final MkvCustomStatsTable table;
    
    public CustomStatsWrapper(MkvCustomStatsTable table)
    {
        this.table = table;
    }

    public MkvType getType()
    {
        return table.getType();
    }
    
    

    /**
     * Sends a set of rows with the given timestamp and report time
     */
    public void send(MkvSupply data, long timestamp, long reportTime)
    {
        table.send(data, timestamp, reportTime);
    }

    /**
     * Sends a set of rows with the given timestamp
     */
    public void send(MkvSupply data, long timestamp)
    {
        table.send(data, timestamp);
    }

    /**
     * Sends a set of rows
     */
    public void send(MkvSupply data)
    {
        table.send(data);
    }


    /**
     * Flushes the table
     */
    public void reset()
    {
        table.collectAndReport(com.selvolix.utils.MkvDate.formatTime(com.selvolix.utils.MkvDate.getLocaltime()));
    }
}
