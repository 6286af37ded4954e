/*
 * Callbacks that MkvP2P fires after a session enters or leaves its registry.
 */
package com.selvolix.mkv.p2p;

public interface MkvP2PListener {
	void onConnect(MkvSession s);
	void onDisconnect(MkvSession s);
}
