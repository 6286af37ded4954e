/*
 * Routes incoming table messages to table listeners chosen by table name. The constructor builds
 * seven table handlers, takes an eighth listener from the properties as MKVINIT, and registers all
 * of them in one name map. Each message handler parses the message with MkvTabRecordReader, looks
 * up the listener named by MKV_TNAME and forwards the parsed fields to it. Messages for unknown
 * tables are dropped. onShutdown flushes every registered table.
 */
package com.selvolix.mkv;

import com.selvolix.table.MkvTabRecordReader;
import com.selvolix.table.MkvTableListener;
import com.selvolix.utils.InputByteBuffer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class MkvTableManager {


  private final Mkv mkv;


  /**
   * MKVFunction CS_USERS
   */
  public final CS_USERS cs_users;

  /**
   * MKVFunction CS_GROUPS
   */
  public final CS_GROUPS cs_groups;

  /**
   * MKVFunction CS_COMPONENTS
   */
  public final CS_COMPONENTS cs_components;

  /**
   * MKVFunction CT_CONNECTION
   */
  public final CT_CONNECTION ct_connection;

  /**
   * MKVFunction CT_USER
   */
  public final CT_USER ct_user;

  /**
   * MKVFunction RTDB_STAT
   */
  public final RTDB_STAT rtdb_stat;

  /**
   * MKVFunction ST_PROBE
   */
  public final ST_PROBE st_probe;


  /**
   * Keys are table names as they arrive in MKV_TNAME. Every lookup casts the value to
   * MkvTableListener, so a value of any other type would throw ClassCastException, which none of
   * the handlers catch.
   */
  private final HashMap tables = new HashMap();


  public final static int UNDEF = 0;

  /**
   * value of MKV_AT for adding a record
   */
  public final static int ADD = 1;

  /**
   * These action codes are not read here: updatereq and update pass the MKV_AT value through
   * unchanged, and the listener interprets it.
   */
  public final static int RWT = 2;

  public final static int DEL = 3;

  public final static int KIL = 4;

  public final static int IDL = 5;


  /**
   * Value of MKV_FT for undefined flow = message to publisher
   */
  public final static int FLOW_UNDEF = 0;

  /**
   * Value of MKV_FT for start publish a table
   */
  public final static int FLOW_START = 1;

  /**
   * Value of MKV_FT for stop publish a table
   */
  public final static int FLOW_STOP = 2;

  /**
   * Value of MKV_FT for snapshot of publish a table
   */
  public final static int FLOW_SNAPSHOT = 3;


  public MkvTableManager(Mkv mkv) {
    this.mkv = mkv;
    cs_users = new CS_USERS(mkv);
    cs_groups = new CS_GROUPS(mkv);
    cs_components = new CS_COMPONENTS(mkv);
    ct_connection = new CT_CONNECTION(mkv);
    ct_user = new CT_USER(mkv);
    rtdb_stat = new RTDB_STAT(mkv);
    st_probe = new ST_PROBE(mkv);


    tables.put("CS_USERS", cs_users);
    tables.put("CS_GROUPS", cs_groups);
    tables.put("CS_COMPONENTS", cs_components);
    tables.put("CT_CONNECTION", ct_connection);
    tables.put("CT_USER", ct_user);
    tables.put("RTDB_STAT", rtdb_stat);
    tables.put("ST_PROBE", st_probe);

    // The init listener is the object the properties return, not one built here. Messages naming
    // MKVINIT reach that object, and it is also flushed at shutdown.
    tables.put("MKVINIT", mkv.getProperties().getInitTable());


  }

  public void onShutdown()
  {
    for (Iterator it = tables.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry)it.next();
      MkvTableListener table = (MkvTableListener) entry.getValue();
      // The empty sender separates a shutdown flush from flush(sender, message), which passes the
      // component that asked for it.
      table.flush("");
    }
  }

  public void updatereq(String sender, InputByteBuffer message)
  {
    // Parse errors (IOException) and any NullPointerException raised while reading or forwarding
    // are swallowed, so the caller is never told that a bad message was discarded.
    try {
      MkvTabRecordReader rec = new MkvTabRecordReader(message);

      String tablename = rec.getString ("MKV_TNAME");
      MkvTableListener table = (MkvTableListener)tables.get(tablename);

      // An unknown table name ends processing before MKV_AT or the record buffer is read.
      if (table == null) return;
      Integer action = rec.getInteger ("MKV_AT");

      table.updatereq(action, rec.getBuffer ("MKV_REC"));
    }
    catch (IOException e) {
    }
    catch (NullPointerException ne) {
    }

  }

  public void update(String sender, InputByteBuffer message)
  {
    try {
      MkvTabRecordReader rec = new MkvTabRecordReader(message);

      String tablename = rec.getString ("MKV_TNAME");
      MkvTableListener table = (MkvTableListener)tables.get(tablename);

      if (table == null) return;
      Integer action = rec.getInteger ("MKV_AT");
      // MKV_ISDWL is read only here and not in updatereq, so this is the one path that passes it,
      // together with the action and the raw record bytes.
      Integer isdwl = rec.getInteger ("MKV_ISDWL");
      byte [] record = rec.getBuffer ("MKV_REC");

      table.update(action, isdwl, record);
    }
    catch (IOException e) {
    }
    catch (NullPointerException ne) {
    }
  }

  public void request(String sender, InputByteBuffer message)
  {
    try {
      MkvTabRecordReader rec = new MkvTabRecordReader(message);

      String tablename = rec.getString ("MKV_TNAME");
      MkvTableListener table = (MkvTableListener)tables.get(tablename);

      if (table == null) return;

      Integer flowType = rec.getInteger ("MKV_FT");
      // The sender is forwarded so the listener knows which component asked. The flow type is one
      // of the FLOW_* codes declared above.
      table.request(sender, flowType);
    }
    catch (IOException e) {
    }
    catch (NullPointerException ne) {
    }
  }

  public void flush(String sender, InputByteBuffer message)
  {
    try {
      MkvTabRecordReader rec = new MkvTabRecordReader(message);

      MkvTableListener table = (MkvTableListener)tables.get(rec.getString ("MKV_TNAME"));

      if (table == null) return;
      // Unlike onShutdown, this passes the requesting component to the listener.
      table.flush(sender);
    }
    catch (IOException e) {
    }
    catch (NullPointerException ne) {
    }
  }

}
