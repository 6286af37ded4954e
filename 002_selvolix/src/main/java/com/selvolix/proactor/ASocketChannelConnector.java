/*
 * Opens an outgoing non-blocking connection and reports the outcome to the proactor's handler. If
 * connect completes at once, the handler is told right away; otherwise the connector registers for
 * OP_CONNECT, and the proactor's dispatch calls run. run finishes the connect, reports success or
 * an error, and then always unregisters. The attachment holds a connect callback for the handler
 * to use.
 */
package com.selvolix.proactor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class ASocketChannelConnector implements Runnable {
  
  SocketChannel socket;
  SocketChannelProactor proactor;
  SocketConnectHandler attachment;
  SelectionKey sk;
  /**
   * Guards run against concurrent or repeated entry; unregister and finishConnect raise it for
   * good, so later dispatches return without touching the cleared socket.
   */
  int processing = 0;
  
  public ASocketChannelConnector(SocketChannelProactor proactor, InetSocketAddress addr, int tcp_buffer, 
  	SocketConnectHandler attach) throws Exception {
  	this.proactor = proactor;
  	this.attachment = attach;
  	socket = SocketChannel.open();
  	try {
	    socket.configureBlocking(false);
	    socket.socket().setReceiveBufferSize(tcp_buffer);
	    socket.socket().setSendBufferSize(tcp_buffer);
	    if(socket.connect(addr))
	    	proactor.handler.handle_connect(this);
	  	else
	  		sk = proactor.register(socket, SelectionKey.OP_CONNECT, this);
    }
    catch(Exception e) {
    	try {
    		socket.close();
    	}
    	catch(Exception ee) {
    	}
    	throw e;
    }
  }
  
  public ASocketChannelConnector(SocketChannelProactor proactor, SocketChannel socket, SocketConnectHandler attach) 
  	throws IOException {
  	this.proactor = proactor;
  	this.socket = socket;
  	this.attachment = attach;
  	sk = proactor.register(socket, SelectionKey.OP_CONNECT, this);
  }

  public void attach(SocketConnectHandler obj) {
  	attachment = obj;
  }
  
  public SocketConnectHandler attachment() {
  	return attachment;
  }
  
  public SocketChannel getSocketChannel() {
    return socket;
  }
  
  public synchronized void finishConnect() {
  	if(sk != null) {
		sk.cancel();
		sk = null;
	}
  	// Drops the references without closing the channel, so the channel stays open for whoever now
  	// uses it.
  	socket = null;
  	proactor = null;
  	processing++;
  }
  
  public synchronized void unregister() {
	if(sk != null) {
	  sk.cancel();
	  sk = null;
	}
	if(socket != null) {
  		try{socket.close();}catch(IOException e) {}
  	}
  	socket = null;
  	proactor = null;
  	processing++;
  }

  public void run() {
  	synchronized(this) {
  		if(processing++ != 0) {
  			processing--;
  			return;
  		}
  	}
  	try {
  		if(socket.finishConnect())
			proactor.handler.handle_connect(this);
		else
			proactor.handler.handle_error(this, null);
  	}
  	catch(IOException e) {
  		proactor.handler.handle_error(this, e);
    }
    finally {
    	unregister();
  		synchronized(this) {
  			processing--;
  		}
    }
  }
}
