/*
 * Accepts incoming connections on a server channel registered with the proactor for OP_ACCEPT;
 * each time the key is ready, run accepts one socket and passes it to listener.onAccept. An accept
 * failure is reported through onError and closes the acceptor, cancelling its key.
 */
package com.selvolix.net;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class ServerAcceptor implements Runnable{
    ServerSocketChannel serverChannel;
    Proactor proactor;
    SelectionKey selectionKey;
    int activeRuns=0;
    
    public ServerAcceptor(Proactor proactor,ServerSocketChannel socket) throws ClosedChannelException{
	this.serverChannel = socket;
	this.proactor = proactor;
        this.selectionKey = proactor.register(socket,SelectionKey.OP_ACCEPT,this); 
    }
    
    public ServerSocketChannel getChannel(){
        return serverChannel;
    }    
    public synchronized void close(){
        if (selectionKey!=null) {
            selectionKey.cancel();
            selectionKey = null;
        }
	if (serverChannel!=null) {
            try{
                serverChannel.close();     
            }catch (IOException e){
            }
        }	
	serverChannel = null;
	proactor = null;
    }
    @Override
    public void run(){
	synchronized(this){
            // Lets one thread accept at a time; a second proactor thread selecting the same key
            // returns at once.
            if (activeRuns++!=0){
                activeRuns--;
                return;
            }
        }
        try{
	    SocketChannel inchannel;
	    try{
		inchannel = serverChannel.accept();
                // A registered channel is non-blocking, so accept returns null when no connection
                // is pending, and that case is skipped.
                if (inchannel!=null) proactor.listener.onAccept(this, inchannel);
	    }catch (IOException e){
		proactor.listener.onError(this,e);
		close();
	    }
        }finally{
            synchronized(this){
                activeRuns--;
            }
        }
    }
}
