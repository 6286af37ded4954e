/*
 * Callback type that a connector holds as its attachment.
 */
package com.selvolix.proactor;

public interface SocketConnectHandler {  
   public void handle_connect(ASocketChannelConnector connector);
}
