/*
 * Accepts incoming connections for a proactor. Each acceptor registers its server channel for
 * OP_ACCEPT with itself as the key attachment, so the proactor's dispatch calls run when a
 * connection is pending. run passes each accepted channel to the proactor's handler. If accept
 * fails, it reports the error, then unregisters and closes the channel.
 */
package com.selvolix.proactor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class ASocketChannelAcceptor implements Runnable {
  
  ServerSocketChannel socket;
  SocketChannelProactor proactor;
  SelectionKey sk;
  /**
   * Counts threads inside run; when several proactor threads dispatch the same key, only the first
   * one in does the accept and the rest return at once.
   */
  int processing = 0;
  
  public ASocketChannelAcceptor(SocketChannelProactor proactor, ServerSocketChannel socket) throws IOException {
  	this.socket = socket;
  	this.proactor = proactor;
  	sk = proactor.register(socket, SelectionKey.OP_ACCEPT, this);
  }
  
  public ASocketChannelAcceptor(SocketChannelProactor proactor, InetSocketAddress addr, int buffersize, int backLog) 
  	throws IOException {
  	this.socket = ServerSocketChannel.open();
  	this.proactor = proactor;
  	try {
  		this.socket.configureBlocking(false);
  		this.socket.socket().setReceiveBufferSize(buffersize);
    	// A backlog of 0 binds with the default queue length.
    	if(backLog == 0) 
    		this.socket.socket().bind(addr);
    	else
    		this.socket.socket().bind(addr, backLog);
  		sk = proactor.register(socket, SelectionKey.OP_ACCEPT, this);
  	}
  	catch(IOException e) {
  		try{this.socket.close();}catch(IOException ee) {}
  		throw e;
  	}	
  }
  
  public ServerSocketChannel getServerSocketChannel() {
    return this.socket;
  }
  
  public synchronized void unregister() {
  	if(sk != null) {
		sk.cancel();
		sk = null;
	}
  	if(this.socket != null)
  		try{this.socket.close();}catch(IOException e) {}
  	this.socket = null;
  	this.proactor = null;
  }
  
  public void run() {
  	synchronized(this) {
  		if(processing++ != 0) {
  			processing--;
  			return;
  		}
  	}
  	try {
	    SocketChannel c = socket.accept();
	    if(c != null)
	    	proactor.handler.handle_accept(this, c);
  	}
  	catch(IOException e) {
  		proactor.handler.handle_error(this, e);
  		unregister();
    }
    finally {
  		synchronized(this) {
  			processing--;
	  	}
    }
  }
}
