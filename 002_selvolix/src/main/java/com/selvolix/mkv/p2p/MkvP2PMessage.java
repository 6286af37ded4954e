/*
 * Contract for objects written to and read back from a ByteBuffer, which the handshake uses for
 * the QoS.
 */
package com.selvolix.mkv.p2p;

import java.nio.ByteBuffer;

public interface MkvP2PMessage {
	public void serialize(ByteBuffer buf);
	public void deserialize(ByteBuffer buf);
}
