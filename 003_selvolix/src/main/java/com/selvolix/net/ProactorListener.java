/*
 * Event sink for the proactor and its handlers; the attachment argument is the handler involved,
 * or the proactor itself for loop errors.
 */
package com.selvolix.net;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface ProactorListener{
    
    public void onError(Object attachment,Exception e);
    public void onAccept(Object attachment,SocketChannel channel);
    public void onConnect(ConnectionHandler connHandler);    
    public void onRead(Object attachment,ByteBuffer buffer);
    public void onWrite(Object attachment,ByteBuffer buffer);
}
