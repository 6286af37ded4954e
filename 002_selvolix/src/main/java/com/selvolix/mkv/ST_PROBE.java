/*
 * Serves the ST_PROBE table over the CS connection, with the same FLOW_START, FLOW_STOP and
 * FLOW_SNAPSHOT handling as the statistics table. Its rows are probe byte records collected from
 * every connection known to the connection manager. addProbe sends one new probe to all
 * subscribers, and sendUpdate resends all probes to each subscriber. Incoming updates and flush
 * are ignored.
 */
package com.selvolix.mkv;

import com.selvolix.table.MkvTableListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

class ST_PROBE implements MkvTableListener {
   private final Mkv mkv;
   private static final String TABLE_NAME = "ST_PROBE";
   /**
    * Subscribed requesters; repeated FLOW_START calls leave one entry.
    */
   private HashSet requestTable = new HashSet();

   public ST_PROBE(Mkv mkv) {
      this.mkv = mkv;
   }

   public void updatereq(int action, byte[] record) {
   }

   public void update(int action, int isdwl, byte[] record) {
   }

   public synchronized void request(String from, int flowType) {
      // Unknown flow types are ignored.
      switch (flowType) {
         case MkvTableManager.FLOW_START:
            this.requestTable.add(from);
            this.dwldStatistics(from);
            break;
         case MkvTableManager.FLOW_STOP:
            this.requestTable.remove(from);
            break;
         case MkvTableManager.FLOW_SNAPSHOT:
            this.dwldStatistics(from);
      }

   }

   /**
    * Sends KIL, one ADD per non-null probe, then IDL, all with flag 1. It returns false without
    * sending when there is no CS connection, and on an IOException it removes that connection and
    * returns false.
    */
   private boolean dwldStatistics(String dest) {
      MkvConnection cs_conn = this.mkv.getPlatform().getConnectionManager().getCSConnection();
      if (cs_conn == null) {
         return false;
      } else {
         try {
            cs_conn.writeTableUpdate(dest, MkvTableManager.KIL, 1, "ST_PROBE", null);
            MkvConnection[] conns = this.mkv.getPlatform().getConnectionManager().getConnections();

            for(int i = 0; i < conns.length; ++i) {
               MkvConnection conn = conns[i];
               byte[][] probes;
               // A registration connection contributes the platform's probes instead of its own.
               if (conn.isRegistration()) {
                  probes = this.mkv.getPlatform().getProbes();
               } else {
                  probes = conn.getProbes();
               }

               for(int j = 0; j < probes.length; ++j) {
                  if (probes[j] != null) {
                     cs_conn.writeTableUpdate(dest, MkvTableManager.ADD, 1, "ST_PROBE", probes[j]);
                  }
               }
            }

            cs_conn.writeTableUpdate(dest, MkvTableManager.IDL, 1, "ST_PROBE", null);
            return true;
         } catch (IOException e) {
            cs_conn.removeConnection(e);
            return false;
         }
      }
   }

   /**
    * Sends the one record as an ADD to every subscriber; a failed write removes the CS connection
    * and the loop moves on to the next subscriber.
    */
   public synchronized void addProbe(byte[] rec) {
      MkvConnection cs_conn = this.mkv.getPlatform().getConnectionManager().getCSConnection();
      if (cs_conn == null) {
         return;
      }

      Iterator it = this.requestTable.iterator();

      while(it.hasNext()) {
         String dest = (String)it.next();

         try {
            cs_conn.writeTableUpdate(dest, MkvTableManager.ADD, 1, "ST_PROBE", rec);
         } catch (IOException ioe) {
            cs_conn.removeConnection(ioe);
         }
      }

   }

   /**
    * Resends each probe as RWT rather than ADD. The connections are read again for each
    * subscriber, and an IOException ends only that subscriber's writes before the next subscriber
    * is tried.
    */
   public synchronized void sendUpdate() {
      MkvConnection cs_conn = this.mkv.getPlatform().getConnectionManager().getCSConnection();
      if (cs_conn == null) {
         return;
      }

      Iterator it = this.requestTable.iterator();

      while(it.hasNext()) {
         String dest = (String)it.next();

         try {
            MkvConnection[] conns = this.mkv.getPlatform().getConnectionManager().getConnections();

            for(int i = 0; i < conns.length; ++i) {
               MkvConnection conn = conns[i];
               byte[][] probes;
               if (conn.isRegistration()) {
                  probes = this.mkv.getPlatform().getProbes();
               } else {
                  probes = conn.getProbes();
               }

               for(int j = 0; j < probes.length; ++j) {
                  if (probes[j] != null) {
                     cs_conn.writeTableUpdate(dest, MkvTableManager.RWT, 1, "ST_PROBE", probes[j]);
                  }
               }
            }
         } catch (IOException ioe) {
            cs_conn.removeConnection(ioe);
         }
      }

   }

   public void flush(String from) {
   }
}
