/*
 * Sends incoming record, download, flow and sender-disconnect messages to a fixed set of record
 * sinks, chosen by table name. The constructor builds the registries and publishers and puts each
 * one under its table name, with the init table from the properties under MKVINIT. Each handler
 * reads the message as an indexed record, looks up MKV_TNAME and passes the remaining fields to
 * that sink. A message that names an unknown table is dropped, and any IOException or
 * NullPointerException raised while reading or forwarding is caught and ignored.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.bulkentitlements.BulkEntitlementManager;
import com.selvolix.registry.IndexedRecordReader;
import com.selvolix.registry.RecordSink;
import com.selvolix.utils.BinaryReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The TableRouter class routes incoming record messages to the proper table.
 */
class TableRouter {
	private final Mkv mkv;
	private final BulkEntitlementManager entitlementsLib;
    /**
     * These public fields let other code reach each table directly instead of going through the
     * name map.
     */
    public final UserRegistry usersTable;
    public final GroupRegistry groupsTable; 
    public final ComponentRegistry componentsTable;
    public final ComponentConnectionPublisher connectionTable;
    public final UserTablePublisher userTable;
    public final StatsPublisher statsTable;
    public final E2EStatsPublisher probeTable;

    /**
     * Maps each table name to its sink. Every value is cast to RecordSink when used, so anything
     * added must implement it, including the init table.
     */
    private final HashMap tables = new HashMap();

    /**
     * Action and flow codes. The handlers below pass MKV_AT and MKV_FT through as plain ints and
     * leave them for the sinks to interpret.
     */
    public static final int ACTION_ADD = 0;
    public static final int ACTION_UPDATE = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_OVERWRITE = 3;
    public static final int ACTION_ERROR = 4;
    public static final int ACTION_STATUS = 5;
    public static final int FLOW_NEW = 0;
    public static final int FLOW_ACK = 1;
    public static final int FLOW_NACK = 2;
    public static final int FLOW_TIMEOUT = 3;

    public TableRouter(Mkv mkv, BulkEntitlementManager esLib)
    {
    	this.mkv = mkv;
    	this.entitlementsLib = esLib;
    	
        usersTable = new UserRegistry(mkv, esLib);
        groupsTable = new GroupRegistry(mkv, esLib);
        componentsTable = new ComponentRegistry(mkv);
        connectionTable = new ComponentConnectionPublisher(mkv);
        userTable = new UserTablePublisher(mkv);
        statsTable = new StatsPublisher(mkv);
        probeTable = new E2EStatsPublisher(mkv);
        
        // The keys must match MKV_TNAME exactly, because lookup is by string equality.
        tables.put("CS_USERS", usersTable);
        tables.put("CS_GROUPS", groupsTable);
        tables.put("CS_COMPONENTS", componentsTable);
        tables.put("CT_CONNECTION", connectionTable);
        tables.put("CT_USER", userTable);
        tables.put("RTDB_STAT", statsTable);
        tables.put("ST_PROBE", probeTable);
        // Unlike the other entries, this sink is made elsewhere and fetched from the properties.
        tables.put("MKVINIT", mkv.getProperties().getInitTable());
    }

    /**
     * Calls sendString with an empty string on every registered sink. onSenderDisconnect uses the
     * same method with a real sender name.
     */
    public void clearTables() {
        for (Iterator iter = tables.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry)iter.next();
            RecordSink table = (RecordSink)entry.getValue();
            table.sendString("");
        }
    }

    /**
     * Passes the MKV_AT action and the raw MKV_REC bytes to the named sink.
     */
    public void onRecordMessage(String sender, BinaryReader message) {
        try {
            IndexedRecordReader rec = new IndexedRecordReader(message);
            String tablename = rec.getString("MKV_TNAME");
            RecordSink table = (RecordSink)tables.get(tablename);
            if(null == table)
                return;
            Integer action = rec.getInt("MKV_AT");
            // An absent action or a failed read ends in one of the catch blocks, so the sink is
            // not called.
            table.sendBytes(action.intValue(), rec.getBytes("MKV_REC"));
        } catch(IOException e) {
        } catch(NullPointerException e) {
        }
    }

    /**
     * Like onRecordMessage, but also reads MKV_ISDWL and passes it as the second argument to
     * sendBytesWithOffset.
     */
    public void onRecordDownloadMessage(String sender, BinaryReader message) {
        try {
            IndexedRecordReader rec = new IndexedRecordReader(message);
            String tablename = rec.getString("MKV_TNAME");
            RecordSink table = (RecordSink)tables.get(tablename);
            if(null == table)
                return;
            Integer action = rec.getInt("MKV_AT");
            Integer isdwl = rec.getInt("MKV_ISDWL");
            byte[] record = rec.getBytes("MKV_REC");
            table.sendBytesWithOffset(action.intValue(), isdwl.intValue(), record);
        } catch(IOException e) {
        } catch(NullPointerException e) {
        }
    }

    /**
     * Passes the sender and the MKV_FT flow code to the named sink.
     */
    public void onFlowMessage(String sender, BinaryReader message) {
        try {
            IndexedRecordReader rec = new IndexedRecordReader(message);
            String tablename = rec.getString("MKV_TNAME");
            RecordSink table = (RecordSink)tables.get(tablename);
            if(null == table)
                return;
            Integer flowType = rec.getInt("MKV_FT");
            table.sendInt(sender, flowType.intValue());
        } catch(IOException e) {
        } catch(NullPointerException e) {
        }
    }

    /**
     * Passes the disconnecting sender's name to the named sink through sendString.
     */
    public void onSenderDisconnect(String sender, BinaryReader message) {
        try {
            IndexedRecordReader rec = new IndexedRecordReader(message);
            RecordSink table = (RecordSink)tables.get(rec.getString("MKV_TNAME"));
            if(null == table)
                return;
            table.sendString(sender);
        } catch(IOException e) {
        } catch(NullPointerException e) {
        }
    }
}
