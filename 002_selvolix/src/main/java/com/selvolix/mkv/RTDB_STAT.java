/*
 * Serves the RTDB_STAT table over the CS connection. request() keeps FLOW_START senders in
 * requestTable and drops them on FLOW_STOP. FLOW_START and FLOW_SNAPSHOT both send a full download
 * of the current statistics record, and sendUpdate pushes later records to every subscribed
 * sender. Incoming updates and flush are ignored.
 */
package com.selvolix.mkv;

import com.selvolix.table.MkvTableListener;
import com.selvolix.table.RTDB_STAT_Record;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

class RTDB_STAT implements MkvTableListener {
   private final Mkv mkv;
   private static final String TABLE_NAME = "RTDB_STAT";
   /**
    * Subscribed senders; as a HashSet, a repeated FLOW_START keeps one entry.
    */
   private HashSet requestTable = new HashSet();

   public RTDB_STAT(Mkv mkv) {
      this.mkv = mkv;
   }

   public synchronized void request(String sender, int flowType) {
      // Any other flow type changes nothing.
      switch (flowType) {
         case MkvTableManager.FLOW_START:
            this.requestTable.add(sender);
            this.dwldStatistics(sender);
            break;
         case MkvTableManager.FLOW_STOP:
            this.requestTable.remove(sender);
            break;
         case MkvTableManager.FLOW_SNAPSHOT:
            this.dwldStatistics(sender);
      }

   }

   public void updatereq(int action, byte[] record) {
   }

   public void update(int action, int isdwl, byte[] record) {
   }

   /**
    * A download is three writes with flag 1: KIL with no record, ADD with the record from
    * getStat(false), then IDL. With no CS connection it sends nothing and returns false; on an
    * IOException it removes the connection and returns false.
    */
   private boolean dwldStatistics(String dest) {
      MkvConnection cs_conn = this.mkv.getPlatform().getConnectionManager().getCSConnection();
      if (cs_conn == null) {
         return false;
      } else {
         RTDB_STAT_Record stat = this.mkv.getStat(false);
         byte[] record = stat.toByteArray();

         try {
            cs_conn.writeTableUpdate(dest, MkvTableManager.KIL, 1, "RTDB_STAT", null);
            cs_conn.writeTableUpdate(dest, MkvTableManager.ADD, 1, "RTDB_STAT", record);
            cs_conn.writeTableUpdate(dest, MkvTableManager.IDL, 1, "RTDB_STAT", null);
            return true;
         } catch (IOException e) {
            cs_conn.removeConnection(e);
            return false;
         }
      }
   }

   /**
    * Uses the caller's action and flag 0; a failed write removes the CS connection, but the loop
    * still tries the remaining senders.
    */
   public synchronized void sendUpdate(int action, RTDB_STAT_Record record) {
      MkvConnection cs_conn = this.mkv.getPlatform().getConnectionManager().getCSConnection();
      if (cs_conn == null) {
         return;
      }

      byte[] rec = record.toByteArray();
      Iterator it = this.requestTable.iterator();

      while(it.hasNext()) {
         String dest = (String)it.next();

         try {
            cs_conn.writeTableUpdate(dest, action, 0, "RTDB_STAT", rec);
         } catch (IOException ioe) {
            cs_conn.removeConnection(ioe);
         }
      }

   }

   public void flush(String from) {
   }
}
