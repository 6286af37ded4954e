/*
 * Accumulates packets in one ByteBuffer whose first 8 bytes are reserved for a header. complete
 * writes the total packet bytes and the packet count there as big-endian ints. swapBlock seals the
 * buffer and starts filling a new one.
 */
package com.selvolix.OSP;

import java.nio.ByteBuffer;

final class DTBlock {
	private ByteBuffer block;
	private int size;
	private int count;
	private int header_idex = 0;
	/**
	 * Reused for every message; only the last four bytes change, holding the length big-endian,
	 * e.g. 300 gives 0,0,1,44.
	 */
	private final byte[] msg_header = {0,0,0,4,0,0,0,1,0,0,0,0};
	final static int OspPHeader_size = 8;
	
	DTBlock(int blocksize) {
		block = ByteBuffer.allocate(blocksize);
		block.clear();
		block.position(OspPHeader_size);
	}
	
	boolean isEmpty() { return count == 0; }
	
	final ByteBuffer swapBlock(ByteBuffer newblock) {
		// The old buffer keeps its position after the last packet, so the caller's flip covers
		// exactly the header plus the data.
		ByteBuffer res = block;
		complete();
		newblock.clear();
		newblock.position(OspPHeader_size);
		block = newblock;
		header_idex = 0;
		return res;
	}

	final void complete() {
		if(count <= 0) return;
		block.putInt(header_idex, size);
		block.putInt(header_idex + 4, count);
		size = 0;
		count = 0;
	}

	final boolean writeRawPacket(byte[] data, int off, int len) {
		if((data == null) || (len > block.remaining()))
			return false;
		block.put(data, off, len);
		size += len;
		count++;
		return true;
	}

	final boolean writeMsgPacket(byte[] data, int off, int len) {
		if((data == null) || ((len + 12) > block.remaining()))
			return false;
		msg_header[8] = (byte) (len >> 24 & 255);
		msg_header[9] = (byte) (len >> 16 & 255);
		msg_header[10] = (byte) (len >> 8 & 255);
		msg_header[11] = (byte) (len >> 0 & 255);
        block.put(msg_header);
        block.put(data, off, len);
		size += len + 12;
		count++;
		return true;
	}
	
	public int getCount() { return count; }
	public int getSize() { return size; }
	public int getPosition() { return block.position(); }
}
