/*
 * Single callback type that a ConnectionHandler stores as its attachment.
 */
package com.selvolix.net;

public interface ConnectionCallback{
    public void onConnect(ConnectionHandler connHandler); 
}
