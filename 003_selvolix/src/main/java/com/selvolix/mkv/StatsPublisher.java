/*
 * Serves the RTDB_STAT topic over the CS connection. sendInt handles subscription: 1 adds a client
 * and sends it a full snapshot, 2 removes it, and 3 resends the snapshot only. A snapshot is a
 * begin marker, one image encoded from a copy of the component stats, and an end marker. publish
 * encodes a stats record once and sends it with the caller's action to every subscriber, and both
 * methods synchronize on this object.
 */
package com.selvolix.mkv;

import com.selvolix.registry.ComponentStats;
import com.selvolix.registry.RecordSink;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

class StatsPublisher
    implements RecordSink
{

    private final Mkv mkv;
    private static final String STAT_TOPIC = "RTDB_STAT";

    private HashSet clients = new HashSet();

    public StatsPublisher(Mkv mkv)
    {
        this.mkv = mkv;
    }

    @Override
    public synchronized void sendInt(String sender, int flowType)
    {
        // This method holds the monitor, so a publish cannot run while a new client's snapshot is
        // being sent.
        switch(flowType)
        {
        case 1:
            clients.add(sender);
            sendSnapshot(sender);
            break;

        case 2:
            clients.remove(sender);
            break;

        case 3:
            sendSnapshot(sender);
            break;
        }
    }


    private boolean sendSnapshot(String dest)
    {
        // With no CS connection nothing is sent and false is returned.
        MkvConnection cs_conn = mkv.getPlatform().getConnectionManager().getCsConnection();
        if (cs_conn==null) return false;

        ComponentStats stat = mkv.takeCopy(false);
        byte[] record = stat.encodeReport();
        try
        {
            // snapshot begin, image, snapshot end
            cs_conn.sendTableUpdate(dest, 4,
                                    1, STAT_TOPIC,
                                    null);
            cs_conn.sendTableUpdate(dest, 1,
                                    1, STAT_TOPIC,
                                    record);
            cs_conn.sendTableUpdate(dest, 5,
                                    1, STAT_TOPIC,
                                    null);
            return true;
        }
        catch (IOException e)
        {
            cs_conn.onConnectionBroken(e);
            return false;
        }
    }

    public synchronized void publish(int action, ComponentStats record)
    {
        MkvConnection cs_conn = mkv.getPlatform().getConnectionManager().getCsConnection();
        if (cs_conn==null) return;

        // The record is encoded once and reused for every client.
        byte[] rec = record.encodeReport();
        Iterator it = this.clients.iterator();
        while (it.hasNext())
        {
            String dest = (String)it.next();
            try
            {                        
                cs_conn.sendTableUpdate(dest, action, 0,
                                        STAT_TOPIC, rec);
            }
            catch (IOException ioe)
            {
                // A failed send flags the connection as broken, and the remaining clients are
                // still tried.
                cs_conn.onConnectionBroken(ioe);
            }
        }
    }

    @Override
    public void sendBytes(int action, byte[] record) {}

    @Override
    public void sendString(String fromname) {}

    @Override
    public void sendBytesWithOffset(int action, int off, byte[]record) {}

}
