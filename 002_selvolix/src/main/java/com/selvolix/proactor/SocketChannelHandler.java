/*
 * Callbacks that the proactor, acceptor and connector use to report accepted channels, completed
 * connects and errors; src is the object that reports.
 */
package com.selvolix.proactor;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface SocketChannelHandler {

  public void handle_error(Object src, Exception e);
  public void handle_accept(Object src, SocketChannel accept);
  public void handle_connect(ASocketChannelConnector connector);
  public void handle_read(Object src, ByteBuffer buf);
  public void handle_write(Object src, ByteBuffer buf);
 
}
