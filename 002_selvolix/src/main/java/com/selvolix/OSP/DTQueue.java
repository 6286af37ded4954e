/*
 * Holds filled blocks waiting to be sent (outqueue) and a pool of reusable buffers, both guarded
 * by this object's lock. addBlock queues a block swapped out of a DTBlock. The flusher takes
 * blocks with getBlocks or exchangeBlocks and returns them through releaseBlocks or
 * exchangeBlocks. pending_bytes counts bytes from queuing until release.
 */
package com.selvolix.OSP;

import com.selvolix.mkv.qos.MkvConnectionQoS;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

final class DTQueue {
	private final ArrayList poolqueue = new ArrayList();
	private final ArrayList outqueue = new ArrayList();
	private final int block_size;
	private int max_num_blocks;
	private int congestionThreshold;
	private volatile int pending_bytes;
	private double bytesOut;

	DTQueue(MkvConnectionQoS qos) {
		block_size = Math.min(qos.getTcp_buffer(), qos.getDtblocksize());
		setMaxqueuesize(qos.getMaxqueuesize());
	}

	public synchronized int getPendingBytes() {
		return pending_bytes;
	}

	public final synchronized void setMaxqueuesize(int newsize) {
		congestionThreshold = newsize;
		// The pool cap is the byte limit rounded up to whole blocks, e.g. 100000 with 8192-byte
		// blocks gives 13.
		max_num_blocks = newsize / block_size
			+ (newsize % block_size == 0 ? 0 : 1);
	}

	public final int getMaxqueuesize() {
		return congestionThreshold;
	}

	public final int getQueuePoolSize() {
		return poolqueue.size();
	}

	/**
	 * Not synchronized; it reads the volatile pending_bytes directly.
	 */
	boolean isCongested() { return pending_bytes > congestionThreshold; }

	synchronized boolean isEmpty() { return outqueue.size() <= 0; }

	synchronized double getBytesOut() { return bytesOut; }
	
	synchronized void getBlocks(ArrayList blocks) {
		int len = outqueue.size();
		for(int i = 0 ; i < len ; i++)
			blocks.add(outqueue.get(i));
		outqueue.clear();
	}
	
	synchronized void releaseBlocks(ArrayList blocks) {
		for(int i = blocks.size() - 1 ; i >= 0 ; i--) {
			ByteBuffer block = (ByteBuffer)blocks.get(i);
			pending_bytes -= block.limit();
		}
		int len = blocks.size();
		for(int i = 0 ; i < len ; i++) 
			if(poolqueue.size() < max_num_blocks) {
				// Only standard-size buffers are pooled, so oversized ones made for long messages
				// are dropped.
				if(((ByteBuffer)blocks.get(i)).capacity() == block_size)
					poolqueue.add(blocks.get(i));
			}
	}
	
	/**
	 * Drops leading blocks whose data has all been taken and stops at the first with data left,
	 * which keeps send order. Then appends newly queued blocks.
	 */
	synchronized void exchangeBlocks(ArrayList blocks) {
		while(!blocks.isEmpty()) {
			ByteBuffer block = (ByteBuffer)blocks.get(0);
			if(block.hasRemaining())
				break;
			blocks.remove(0);
			pending_bytes -= block.limit();
			if(poolqueue.size() < max_num_blocks)
				if(block.capacity() == block_size)
					poolqueue.add(block);
		}
		int len = outqueue.size();
		for(int i = 0 ; i < len ; i++)
			blocks.add(outqueue.get(i));
		outqueue.clear();
	}

	private synchronized ByteBuffer allocBlock(int min_size) throws IOException {
		ByteBuffer res = null;
		// A pooled buffer is reused only when the request fits the standard size; otherwise
		// max(block_size, min_size) bytes are allocated.
		if(min_size <= block_size && !poolqueue.isEmpty())
			res = (ByteBuffer) poolqueue.remove(poolqueue.size() - 1);
		if(res == null) {
			try {
				res = ByteBuffer.allocate(Math.max(block_size, min_size));
			}
			catch(OutOfMemoryError oom) {
				// On OutOfMemoryError, all queued output is discarded and its bytes uncounted
				// before the connection fails.
				for(int i = outqueue.size() - 1 ; i >= 0 ; i--)
					pending_bytes -= ((ByteBuffer)outqueue.get(i)).limit();
				outqueue.clear();
				System.gc();
				throw new IOException("Connection queue full");
			}
		}
		return res;
	}

	synchronized void addBlock(DTBlock dtblock, int min_space) 
		throws IOException {
		// The replacement is taken first, so even an empty block is swapped out and then returned
		// to the pool.
		ByteBuffer newblock = allocBlock(min_space);
		if(dtblock.getCount() > 0) {
			ByteBuffer block = dtblock.swapBlock(newblock);
			// flip starts the sendable range at index 0, so the block header goes out with the
			// packets.
			block.flip();
			outqueue.add(block);
			pending_bytes += block.limit();
			bytesOut += block.limit();
		} else {
			ByteBuffer block = dtblock.swapBlock(newblock);
			block.clear();
			if(poolqueue.size() < max_num_blocks) {
				if(block.capacity() == block_size)				
					poolqueue.add(block);
			}
		}
	}
}
