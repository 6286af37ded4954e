/*
 * Opens an outgoing non-blocking TCP connection and reports the outcome to the proactor's
 * listener. If connect succeeds immediately, onConnect fires from the constructor. Otherwise the
 * handler registers for OP_CONNECT, and the proactor later calls run, which finishes the connect,
 * reports success or error and closes the handler. The activeRuns counter admits one run at a
 * time, and because close and release also raise it, every later run returns at once.
 */
package com.selvolix.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class ConnectionHandler implements Runnable{
    InetSocketAddress address;
    SocketChannel channel;
    Proactor proactor;
    SelectionKey selectionKey;
    ConnectionCallback attachment;
    int activeRuns=0;

    public ConnectionHandler(Proactor proactor, InetSocketAddress addr, int tcp_buffer,ConnectionCallback attach) throws Exception{
	this.address = addr;
	this.proactor = proactor;
	this.attachment = attach;
	this.channel = SocketChannel.open();
        try{
            channel.configureBlocking(false);
            channel.socket().setReceiveBufferSize(tcp_buffer);
            channel.socket().setSendBufferSize(tcp_buffer);
            if (channel.connect(addr)) {
                proactor.listener.onConnect(this);
                return;
            }else{
                // Keeping the key lets close or release cancel it; the handler itself is the
                // attachment the proactor runs when the key is selected.
                this.selectionKey = proactor.register(channel,SelectionKey.OP_CONNECT,this); 	
            }        
        }catch (Exception e){
            // Any setup failure closes the new channel before the exception is rethrown.
            try{
                channel.close();
            }catch (Exception e1){
            }
            throw e;
        }
	
    }

    public ConnectionHandler(Proactor proactor, SocketChannel socket, ConnectionCallback attach) throws IOException{
	this.proactor = proactor;
	this.channel = socket;
	this.attachment = attach;
	this.selectionKey = proactor.register(socket,SelectionKey.OP_CONNECT,this); 	
    }

    public void setAttachment(ConnectionCallback obj){
	this.attachment = obj;
    }

    public ConnectionCallback getAttachment(){
        return attachment;
    }

    public SocketChannel getChannel(){
        return channel;
    }
    
    public InetSocketAddress getAddress(){
	return address;
    }
    
    /**
     * Detaches from the proactor without closing the channel, so the socket stays open for whoever
     * holds it.
     */
    public synchronized void release(){
        if (selectionKey!=null) {
            selectionKey.cancel();
            selectionKey = null;
        }
	channel = null;
        proactor = null;
        activeRuns++;
    }
    
    public synchronized void close(){
        if (selectionKey!=null) {
            selectionKey.cancel();
            selectionKey = null;
        }
	if (channel!=null){
            try {channel.close();} catch (IOException e) {}
        }
        channel = null;
        proactor = null;
        activeRuns++;
    }

    @Override
    public void run(){
	synchronized(this){
            if (activeRuns++!=0){
		activeRuns--;
		return;
	    }
	}
        try{
	    try{
		if (channel.finishConnect()) {
		    proactor.listener.onConnect(this);
		}else {
		    proactor.listener.onError(this,null);
		    return;
		}
	    }catch (IOException e){
		proactor.listener.onError(this,e);
                return;
	    }catch (Throwable t){
	    	t.printStackTrace();
	    	return;
	    }
        }finally{
            // Closing happens on every path, and activeRuns ends at 1: it is 1 on entry, 2 after
            // close and 1 after the decrement, so later dispatches return immediately.
            close();
            synchronized(this){
                activeRuns--;
            }
        }
    }
    
}
