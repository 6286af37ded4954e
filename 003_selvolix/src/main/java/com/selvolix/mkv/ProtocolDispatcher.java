/*
 * Handles proactor events for the Mkv network layer and routes each accepted socket to the first
 * Filter that claims it. onAccept reads an 8-byte header, wraps it in a ChannelEvent and offers it
 * to the filters in order; if none accepts or anything fails, it logs and closes the channel.
 * Connect events go to the handler's attached callback, while errors are only logged.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.ChannelEvent;
import com.selvolix.mkv.events.Filter;
import com.selvolix.mkv.exceptions.MkvException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class ProtocolDispatcher implements com.selvolix.net.ProactorListener{
	private final Mkv mkv;
	/**
	 * Copy-on-write: add and remove replace the list, so a list from getListeners never changes
	 * afterwards and onAccept can iterate it without the lock.
	 */
	private ArrayList listeners = new ArrayList();
	ProtocolDispatcher(Mkv mkv){
		this.mkv = mkv;
	}

/**
 * Adds a listener to filter incoming connections
 */
  public synchronized void addListener(Filter listener) {
    for (int i=0;i<listeners.size();i++) {
      // Duplicates are found by identity, so the same filter object is registered at most once.
      if (listener==listeners.get(i)) return;
    } 
    ArrayList newlist = new ArrayList(listeners);
    newlist.add(listener);
    listeners=newlist;
  }
  
/**
 * Remove the specified listener
 */  
  public synchronized void removeListener(Filter listener) {    
    ArrayList newlist = new ArrayList(listeners);
    // Removes the first element equal to the listener; an absent listener leaves an unchanged
    // copy.
    newlist.remove(listener);
    listeners=newlist;
  }
/**
 * Returns the list of registered connection filters
 */  
  public synchronized List getListeners() {
    return listeners;
  }
@Override
public void onError(Object obj, Exception e) {
	if (mkv.checkLog(100)) {
		String details = "";		
		if (obj!=null && obj instanceof com.selvolix.net.ConnectionHandler) {
			final InetSocketAddress sa = ((com.selvolix.net.ConnectionHandler)obj).getAddress();
			details = "Remote EndPoint: " + (sa!=null?sa.toString():"<unknown>");
		}
		mkv.log.add(100,"PSH::ERROR MkvProactor Msg[" + e.getMessage() + "] Details[" + details + "]",e);
	}
}
@Override
public void onConnect(com.selvolix.net.ConnectionHandler obj) {
	com.selvolix.net.ConnectionCallback sh = obj.getAttachment();
	sh.onConnect(obj);
}
@Override
public void onRead(Object obj, ByteBuffer b) {
	// mkv must read directly
}
@Override
public void onWrite(Object obj, ByteBuffer b) {
	// mkv must write directly
}
@Override
public void onAccept(Object obj, SocketChannel socketChannel) {
	try {
		byte[] header = new byte[8];
		int readbytes = 0;
		// Each blocking read on the socket's stream waits at most 16 s; a timeout exception is
		// caught below and closes the channel.
		socketChannel.socket().setSoTimeout(16000);
		while (readbytes < header.length)
			readbytes += socketChannel.socket().getInputStream().read(header,readbytes,header.length-readbytes);
		if (mkv.checkLog(100)) {
			mkv.log.add(100,"PSH::Accept on "
            + socketChannel.socket().getInetAddress().getHostAddress() + ":" + socketChannel.socket().getPort());
		}
		com.selvolix.utils.BinaryReader headerReader = new com.selvolix.utils.BinaryReader(header);
		ChannelEvent event = new ChannelEvent(obj, socketChannel, headerReader);
		List listenerList;
		listenerList = getListeners();
		for (int i=0; i<listenerList.size(); i++) {
			Filter listener = (Filter)listenerList.get(i);
			// The first accepting filter takes over the channel and ends the search, so
			// registration order decides precedence.
			if (listener.accept(event))
				return;
		}
		throw new MkvException("Protocol not recognized");
	} catch (Exception e) {
		if (mkv.checkLog(100)) {
			mkv.log.add(100,"PSH::ERROR MkvServer: Cannot complete connection ",e);
		}
		try {
			socketChannel.close();
		} catch (IOException exc) {}
	}
}}
