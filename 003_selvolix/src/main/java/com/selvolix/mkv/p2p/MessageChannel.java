package com.selvolix.mkv.p2p;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Represents a peer-to-peer connection.
 * 
 */
public interface MessageChannel {

	/**
	 * Send the message passed as argument
	 * 
	 * @param buf
	 *            Message to be sent, not null
	 * @throws BufferOverflowException
	 *             if the buffer length is bigger than the maximum payload size
	 */
	public void send(ByteBuffer buf);

	/**
	 * Try to read a message from the channel. Return immediately if no complete
	 * message is available.
	 * 
	 * @param buf
	 *            buffer where the message is stored
	 * @return true if the full message was received, false otherwise
	 * @throws NullPointerException
	 *             if buf is null
	 * @throws BufferOverflowException
	 *             if the buffer passed is not big enough to contain the whole
	 *             message
	 */
	public boolean tryReceive(ByteBuffer buf) throws IOException;

	/**
	 * Wait for a message to be read and store it into the specified
	 * ByteBuffer. The buffer must be big enough to contain the whole message
	 * payload.
	 * 
	 * @param buf
	 *            buffer where the message payload is stored
	 * @throws NullPointerException
	 *             if buf is null
	 * @throws BufferOverflowException
	 *             if the buffer passed is not big enough to contain the whole
	 *             message
	 */
	public void receive(ByteBuffer buf) throws IOException;

	/**
	 * Close the connection
	 */
	public void close();

}
