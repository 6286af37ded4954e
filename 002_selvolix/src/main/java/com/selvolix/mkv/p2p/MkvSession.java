/*
 * A peer session that exchanges whole messages: it can queue a send, poll for a message, block for
 * a message, and close.
 */
package com.selvolix.mkv.p2p;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface MkvSession {
	void sendMessage(ByteBuffer msg);
	boolean receiveMessage(ByteBuffer msg) throws IOException;
	void waitForMessage(ByteBuffer msg) throws IOException;
	void close();
}
