package com.selvolix.mkv.p2p;

import java.nio.ByteBuffer;

/**
 * Interface for reading and writing data from a ByteBuffer
 * 
 */
public interface BufferCodec { 

	/**
	 * Write object content to buffer
	 * 
	 * @param buf the buffer to write to
	 */
	public void write(ByteBuffer buf);
	
	/**
	 * Read object content from buffer
	 * 
	 * @param buf the buffer to read from
	 */
	public void read(ByteBuffer buf);
	
}
