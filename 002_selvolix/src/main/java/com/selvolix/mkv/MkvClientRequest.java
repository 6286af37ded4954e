/*
 * Base for an outgoing connection attempt to a component. connectTo starts an asynchronous connect
 * through the proactor, with attempts spaced by qos.getCtimeout() seconds. handle_connect, called
 * back on connection, hands the channel to a new MkvConnection. If that fails, it closes the
 * socket and this request. Subclasses supply the registration flag and try_connect.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.proactor.ASocketChannelConnector;
import com.selvolix.proactor.SocketConnectHandler;
import com.selvolix.table.CT_CONNECTION_Record;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

abstract class MkvClientRequest implements SocketConnectHandler {

    // Parameters set at creation time
    protected final Mkv mkv;
    protected String component;
    protected MkvConnectionDir ctype;
    protected MkvConnectionQoS qos;
    protected boolean local;
    // The connector is active
    private ASocketChannelConnector connector;
    // The connection is active
    private MkvConnection connection;
    // Time of the last connection attempt, 0 if none yet
    private long lastTime;

    abstract boolean isRegistration();

    abstract boolean try_connect();

    MkvClientRequest(Mkv mkv,
            String component,
            MkvConnectionDir ctype,
            boolean isLocal,
            MkvConnectionQoS qos) {
        this.mkv = mkv;
        this.component = component;
        this.ctype = ctype;
        this.qos = qos;
        this.local = isLocal;
    }

    /**
     * Builds a connection-table row with status "TRYING", typed "Unknown" when the platform does
     * not know the component and "Local" otherwise.
     */
    public CT_CONNECTION_Record getStat() {
        String comptype = "Local";
        if (mkv.getPlatform().getComponent(component) == null) {
            comptype = "Unknown";
        }
        return new CT_CONNECTION_Record(mkv, component, true,local, // LOCAL CONNECTION TABLE
                ctype, "TRYING", comptype,
                mkv.getPublishManager().isCluster(component), mkv.getProperties().getIntProperty("STATIME"));
    }

    public String getComponent() {
        return component;
    }

    public boolean isLocal() {
        return this.local;
    }

    public synchronized boolean connectTo(String host, int port) throws Exception {

        // Check if miminum time between subsequent attempts has elapsed  
        long current = System.currentTimeMillis();
        // Elapsed time is in whole seconds: with ctimeout 5, 4999 ms gives 4 and returns false,
        // while 5999 ms gives 5 and proceeds.
        if (lastTime != 0 && Math.abs((current - lastTime) / 1000) < qos.getCtimeout()) {

            return false;
        }
        // The attempt time is recorded before the connector is built, so a failing attempt still
        // starts the wait.
        lastTime = current;
        // Only one connector exists at a time; the previous one is unregistered first.
        if (connector != null) {
            connector.unregister();
            connector = null;
        }
        connector = new ASocketChannelConnector(mkv.proactor,
                new InetSocketAddress(host, port),
                qos.getTcp_buffer(),
                this);
        return true;
    }

    public synchronized void close() {
        
        if (connector != null) {
            connector.unregister();
            connector = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    // ********************************
    // Implementation for SocketConnectHandler
    //

    public void handle_connect(ASocketChannelConnector connector) {

        // The socket is already connected, get properties
        SocketChannel sc = connector.getSocketChannel();
        // Host and port are read here only for the failure log message.
        Socket s = sc.socket();
        String host = s.getInetAddress().getHostName();
        int port = s.getPort();

        // Complete connection
        connector.finishConnect();

        // Start connection
        try {
            // The new connection receives this request; nothing here keeps it in a field.
            new MkvConnection(mkv, sc, this, qos);
            return;
        } catch (Exception e) {
            if (mkv.checkLog(100)) {
                mkv.log.add(100, "PSH::Connection attempt failed Comp["
                        + component + " h:" + host + " p:" + port + "] Msg["
                        + e.getMessage() + "]", e);
            }
        }

        // We arrive here only if creating the connection object failed
        try {
            // Failure to close the socket is ignored, then close() drops the connector.
            s.close();
        } catch (IOException e) {
        }
        close();
    }
}
