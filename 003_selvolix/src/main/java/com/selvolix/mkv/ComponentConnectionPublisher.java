/*
 * Maintains the CT_CONNECTION table for a set of subscribers and reacts to records written to it.
 * Incoming records arrive through sendBytes. There, records with IsMine set to 1 and action 1 or 2
 * ask the platform to open a client connection, and action 3 retries one. sendInt adds or removes
 * subscriber names and sends snapshots, while publishRecord and notifyConnectionsRemoved push live
 * changes. Every outgoing update goes through the connection manager's current CS connection, and
 * each sending method returns without sending when that connection is null. The subscriber set is
 * read and changed only under this object's monitor.
 */
package com.selvolix.mkv;

import com.selvolix.connection.PshConnection;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.registry.ConnectionStats;
import com.selvolix.registry.RecordParser;
import com.selvolix.registry.RecordSink;
import com.selvolix.utils.ConnectionDirs;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publish CT_CONNECTION
 */
class ComponentConnectionPublisher implements RecordSink {

    private static final String TOPIC_NAME = "CT_CONNECTION";
    private static final Logger LOG = Logger.getLogger(ComponentConnectionPublisher.class.getName());
    /**
     * Holds the names passed as from to sendInt. Each one receives every update sent by
     * publishRecord and notifyConnectionsRemoved.
     */
    private HashSet subscribers = new HashSet();
    private final Mkv mkv;

    ComponentConnectionPublisher(Mkv mkv) {

        this.mkv = mkv;

    }

    @Override
    public synchronized void sendBytes(int action, byte[] record) {

        // Action 4 returns before the record is parsed, so any action-4 payload is ignored.
        // IOException, MkvException and NullPointerException raised while handling the other
        // actions are logged, and that record is dropped.
        if (action == 4) {
            return;
        } else {
            try {
                // All three fields are read before the action is examined, so action 3 also parses
                // ConnType even though it uses only the name.
                RecordParser rec = new RecordParser(record);

                String CompName = rec.getString("ComponentName");
                int IsMine = rec.getInt("IsMine");
                MkvConnectionDir ConnType = ConnectionDirs.fromString(rec
                        .getString("ConnType"));

                switch (action) {
                case 1:

                    // Only records whose IsMine is 1 lead to a request. For other records the case
                    // falls through to the break with no effect. When the component is reported
                    // unavailable the method returns, which has the same outcome here as breaking.
                    if (IsMine == 1) {

                        if (mkv.getPlatform().getClientManager()
                                .isComponentAvailable(CompName)) {
                            mkv.getPlatform().requestClient(
                                    CompName,
                                    ConnType,
                                    false,
                                    mkv.getProperties().getDefaultConnectionQoS());
                        }

                        else
                            return;
                    }
                    break;
                case 2:

                    // Handled exactly like action 1: the client connection is requested with the
                    // default connection QoS and false as the third argument.
                    if (IsMine == 1) {

                        if (mkv.getPlatform().getClientManager()
                                .isComponentAvailable(CompName)) {
                            mkv.getPlatform().requestClient(
                                    CompName,
                                    ConnType,
                                    false,
                                    mkv.getProperties().getDefaultConnectionQoS());
                        }

                        else
                            return;

                    }
                    break;
                case 3:
                    // The name is removed from the shared insecurePeers set before the retry, so
                    // the retry through the client manager starts without that entry present.
                    if (IsMine == 1) {
                        /* remove request from the filtered set */
                        PshConnection.insecurePeers.remove(CompName);
                        /* retry requesting the connection */
                        mkv.getPlatform().getClientManager()
                                .retryConnectionRequest(CompName);
                    }
                    break;

                }

            } catch (IOException e) {
                LOG.log(Level.WARNING, "Unable to handle " + TOPIC_NAME + " record, action " + action, e);
            } catch (MkvException e) {
                LOG.log(Level.WARNING, "Unable to handle " + TOPIC_NAME + " record, action " + action, e);
            } catch (NullPointerException e) {
                LOG.log(Level.WARNING, "Unable to handle " + TOPIC_NAME + " record, action " + action, e);
            }

        }

    }

    @Override
    public void sendBytesWithOffset(int action, int isdwl, byte[] record) {
    }

    /**
     * Flow type 1 registers the sender and immediately sends it a full snapshot, 2 unregisters it,
     * and 3 resends a snapshot without changing the set; any other value is ignored. Snapshots are
     * sent while this lock is held, so updates from publishRecord or notifyConnectionsRemoved
     * cannot interleave with them.
     */
    @Override
    public synchronized void sendInt(String from, int flowType) {
        switch (flowType) {
        case 1:
            subscribers.add(from);
            sendSnapshotTo(from);
            break;

        case 2:
            subscribers.remove(from);
            break;

        case 3:
            sendSnapshotTo(from);
            break;
        default:
            break;
        }

    }

    /**
     * Ignores the sender name and asks the client manager to persist its connection table.
     */
    @Override
    public void sendString(String from) {
        mkv.getPlatform().getClientManager()
                .saveConnectionTable();
    }

    /**
     * Send a snapshot to a single subscriber.
     */
    final void sendSnapshotTo(String sender) {
        // Snapshot framing is an action-4 update, then one action-1 update per non-registration
        // connection carrying its serialized statistics, then one per pending retry not yet
        // connected, then an action-5 update, all with 1 as the fourth argument. This method is
        // not synchronized itself; sendInt calls it under this object's lock.
        ConnectionManager cm = mkv.getPlatform().getClientManager();
        PlatformConnection cs_conn = cm.getCurrentCsConnection();
        if (cs_conn == null) {
            return;
        }

        try {
            cs_conn.sendTableUpdate(sender, 4, 1,
                    TOPIC_NAME, null);
            PlatformConnection[] conns = cm.getAllConnections();
            for (int i = 0; i < conns.length; i++) {
                PlatformConnection conn = conns[i];
                if (!conn.isRegistration()) {
                    cs_conn.sendTableUpdate(sender, 1, 1,
                            TOPIC_NAME, conn.collectStatistics().serialize());
                }
            }
            // Retries that are already connected are skipped, and the rest are sent from their
            // stored info rather than from collected statistics.
            HashMap trying = cm.getPendingRetries();
            Iterator it = trying.values().iterator();
            while (it.hasNext()) {
                ConnectionBase retry = (ConnectionBase) it.next();
                if (retry.isConnected()) {
                    continue;
                }
                cs_conn.sendTableUpdate(sender, 1, 1,
                        TOPIC_NAME, retry.getInfo().serialize());
            }
            cs_conn.sendTableUpdate(sender, 5, 1,
                    TOPIC_NAME, null);
        } catch (IOException ioe) {
            // An IOException ends the whole snapshot at that point and is reported to the CS
            // connection as broken; no further updates reach this subscriber.
            cs_conn.onConnectionBroken(ioe);
        }
    }

    /**
     * Notify all connections have just been closed.
     */
    public void notifyConnectionsRemoved() {
        // Sends one action-2 update per non-registration connection to each subscriber, so 3
        // subscribers and 2 such connections give 6 sends. The connection array is fetched before
        // the lock is taken.
        PlatformConnection cs_conn = mkv.getPlatform().getClientManager()
                .getCurrentCsConnection();
        if (cs_conn == null) {
            return;
        }
        PlatformConnection[] conns = mkv.getPlatform().getClientManager()
                .getAllConnections();
        try {
            synchronized (this) {
                for (Iterator it = subscribers.iterator(); it.hasNext();) {
                    String dest = (String) it.next();
                    for (int i = 0; i < conns.length; i++) {
                        PlatformConnection conn = conns[i];
                        if (!conn.isRegistration()) {
                            cs_conn.sendTableUpdate(dest,
                                    2, 0, TOPIC_NAME, conn
                                            .collectStatistics().serialize());
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            // A single IOException stops the remaining sends to all subscribers, whereas
            // publishRecord moves on to the next subscriber.
            cs_conn.onConnectionBroken(ioe);
        }
    }

    /**
     * Send an update to one of the counters.
     */
    final synchronized void publishRecord(int action, ConnectionStats record) {
        // Serializes the record once and sends the same bytes to every subscriber, with the
        // caller's action and 0 as the fourth argument.
        PlatformConnection cs_conn = mkv.getPlatform().getClientManager()
                .getCurrentCsConnection();
        if (cs_conn == null) {
            return;
        }

        byte[] rec = record.serialize();

        for (Iterator it = subscribers.iterator(); it.hasNext();) {
            String dest = (String) it.next();
            try {
                cs_conn.sendTableUpdate(dest, action, 0, TOPIC_NAME, rec);
            } catch (IOException ioe) {
                // The failed send is reported as a broken connection, and the loop continues with
                // the next subscriber.
                cs_conn.onConnectionBroken(ioe);
            }
        }
    }

}
