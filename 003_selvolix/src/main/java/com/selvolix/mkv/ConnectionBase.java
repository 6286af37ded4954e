/*
 * Manages an outbound connection to a named component. connect starts an asynchronous
 * ConnectionHandler, and onConnect, called back once the socket is up, wraps the channel in an
 * MkvConnection bound to this object. If setup fails, onConnect logs the error, closes the socket
 * and tears everything down through disconnect. connect and disconnect are synchronized on this
 * instance, which guards the connector and the retry timestamp.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.net.ConnectionHandler;
import com.selvolix.registry.ConnectionStats;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;

abstract class ConnectionBase implements com.selvolix.net.ConnectionCallback {
  protected final Mkv mkv;
  protected String component;
  protected MkvConnectionDir connType;
  protected MkvConnectionQoS qos;
  protected boolean local;

  private ConnectionHandler connector;
  private MkvConnection session;
  private long lastAttempt;

  abstract boolean isConnected();

  abstract boolean isOpen();

  ConnectionBase(Mkv mkv, String component, MkvConnectionDir ctype, boolean isLocal, MkvConnectionQoS qos) {
    this.mkv = mkv;
    this.component = component;
    this.connType = ctype;
    this.qos = qos;
    this.local = isLocal;
  }


  public ConnectionStats getInfo() {
    // Reported as Local unless the platform has no entry for the component; the state is always
    // TRYING.
    String comptype = "Local";
     
    if (mkv.getPlatform().getComponent(component) == null) {
      comptype = "Unknown";
    }
    return new ConnectionStats(mkv, component, true, 
                               local,
                               connType, "TRYING", comptype,
                               mkv.getPublishManager().getComponentStatus(component),
                               mkv.getProperties().getIntProperty("STATIME"));
  }


  public String getComponentName() {
    return component;
  }
  
  public boolean isLocal() {
    return local;
  }


  public synchronized boolean connect(String host, int port) throws Exception {
    final long current= System.currentTimeMillis();
    // Throttles retries: with a ctimeout of 5 and a previous attempt 3000 ms ago, 3 < 5, so it
    // returns false without dialling; zero means no earlier attempt.
    if(lastAttempt != 0 && (Math.abs((current - lastAttempt)/1000) < qos.getCtimeout()))
       return false;
    lastAttempt = current;
    // Any pending handler is closed first, so only one attempt is in flight.
    if(connector != null){
        connector.close();
        connector = null;
    }
    connector= new ConnectionHandler(mkv.proactor, new java.net.InetSocketAddress(host, port), qos.getTcp_buffer(),this);
    return true;
  }

  public synchronized void disconnect() {
    if(connector != null){
        connector.close();
        connector= null;
    }
    if(session != null) {
        session.shutdown();
        session= null;
    }
  }

  @Override
  public void onConnect(ConnectionHandler connector) {
    final SocketChannel sc = connector.getChannel();
    final Socket s = sc.socket();
    // Host and port are read before release so they remain available for the failure log.
    String host = mkv.getAddressFormatter().format(s.getInetAddress());
    int port = s.getPort();
    connector.release();
    try {
        new MkvConnection(mkv,sc, this, qos);
    }
    catch (Exception ex) {
      if (mkv.isLogEnabled(100)) {
        mkv.log.add(100, "PSH::Connection attempt failed " +
                    "Comp[" + component + " " +
                    "h:" + host + " " +
                    "p:" + port + "] " +
                    "Msg[" + ex.getMessage() + "]", ex);
      }
      try {
        s.close();
      } catch (IOException ioe) { }
      this.disconnect();
    }
  }
}
