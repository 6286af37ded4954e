package com.selvolix.mkv.p2p;

/**
 * Used by the P2P library to notify opened and closed sessions
 *
 */
public interface SessionListener {
	
	/**
	 * Event called when a session between two peers is opened (within a client/server protocol
	 * the event is called for all the peer that open a connection. Therefore not only clients 
	 * but servers as well can intercept the event)
	 * 
	 * @param session the peersession just connected
	 */
	public void onConnected(MessageChannel session);

	/**
	 * Event called when a session between two peers is closed (within a client/server protocol
	 * the event is called for all the peer that close a connection. Therefore not only clients 
	 * but servers as well can intercept the event)
	 * 
	 * @param session the peersession just disconnected
	 */
	public void onDisconnected(MessageChannel session);
	
}
