package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.proactor.MkvAcceptEvent;
import com.selvolix.mkv.proactor.MkvAcceptListener;
import com.selvolix.proactor.ASocketChannelConnector;
import com.selvolix.proactor.SocketChannelHandler;
import com.selvolix.proactor.SocketConnectHandler;
import com.selvolix.utils.InputByteBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link SocketChannelHandler} that reads the 8-byte header of each accepted
 * connection and notifies the listeners with {@link MkvAcceptEvent}s.
 * <p>
 * The first listener returning <code>true</code> takes the ownership of the
 * connection. If no listener accepts it, the error is logged and the
 * connection is closed.
 */
public class MkvProactiveHandler implements SocketChannelHandler {
  private final Mkv mkv;
  /**
   * Copy-on-write: the list is replaced, never changed, so handle_accept can iterate it without
   * the lock.
   */
  private ArrayList accept_lners = new ArrayList();

  MkvProactiveHandler(Mkv mkv) {
    this.mkv = mkv;
  }

  /**
   * Adds an {@link MkvAcceptListener} to listen for {@link MkvAcceptEvent}s.
   * If the listener is already listening, does nothing.
   * 
   * @param lner
   *          an {@link MkvAcceptListener}.
   */
  public synchronized void addAcceptListener(MkvAcceptListener lner) {
    // Duplicates are checked by identity, while removal goes through ArrayList.remove, which uses
    // equals.
    for (int i = 0; i < this.accept_lners.size(); ++i)
      if (lner == this.accept_lners.get(i))
        return;
    ArrayList newlist = new ArrayList(this.accept_lners);
    newlist.add(lner);
    this.accept_lners = newlist;
  }

  /**
   * Removes the listener from the notification list.
   * 
   * @param lner
   *          an {@link MkvAcceptListener} to remove from the notification
   *          queue.
   */
  public synchronized void removeAcceptListener(MkvAcceptListener lner) {
    ArrayList newlist = new ArrayList(this.accept_lners);
    newlist.remove(lner);
    this.accept_lners = newlist;
  }

  /**
   * Returns the current accept listener list. The list is replaced, not
   * modified, when listeners are added or removed.
   * 
   * @return a list of {@link MkvAcceptListener}.
   */
  public synchronized List getAcceptListeners() {
    return this.accept_lners;
  }

  /**
   * {@inheritDoc}
   */
  public void handle_error(Object obj, Exception e) {
    // The level is checked first, so the message is only built when it will be logged.
    if (mkv.checkLog(100)) {
      mkv.log.add(100, "PSH::ERROR MkvProactor Msg["
          + e.getMessage() + "]", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void handle_connect(ASocketChannelConnector connector) {
    // The connector's attachment is used as the SocketConnectHandler that completes the connect.
    SocketConnectHandler sh = connector.attachment();
    sh.handle_connect(connector);
  }

  /**
   * {@inheritDoc}
   */
  public void handle_read(Object obj, ByteBuffer b) {
  }

  /**
   * {@inheritDoc}
   */
  public void handle_write(Object obj, ByteBuffer b) {
  }

  /**
   * {@inheritDoc}
   */
  public void handle_accept(Object obj, SocketChannel nsc) {
    try {
      byte header[] = new byte[8];
      int i, readbytes = 0;

      if (mkv.checkLog(100)) {
        mkv.log.add(100, "PSH::Accept on "
            + nsc.socket().getInetAddress().getHostName()
            + ":" + nsc.socket().getPort());
      }

      // A client that sends no full header within 16000 ms fails the read with a timeout, and the
      // connection is closed.
      nsc.socket().setSoTimeout(16000);
      // A single read may return fewer bytes than asked, so the loop reads until all 8 header
      // bytes are in.
      while (readbytes < header.length)
        readbytes += nsc.socket().getInputStream()
            .read(header, readbytes, header.length - readbytes);

      InputByteBuffer hbb = new InputByteBuffer(header);

      MkvAcceptEvent evt = new MkvAcceptEvent(obj, nsc, hbb);

      List lners = getAcceptListeners();
      for (i = 0; i < lners.size(); i++) {
        MkvAcceptListener lner = (MkvAcceptListener) lners.get(i);
        // The first listener returning true owns the channel, and no other listener is asked.
        if (lner.handleAccept(evt))
          return;
      }

      throw new MkvException("Protocol not recognized");
    } catch (Exception e) {
      if (mkv.checkLog(100)) {
        mkv.log.add(100, "PSH::ERROR MkvServer: Cannot complete connection ", e);
      }

      try {
        nsc.close();
      } catch (IOException ioe) {
      }
    }
  }
}
