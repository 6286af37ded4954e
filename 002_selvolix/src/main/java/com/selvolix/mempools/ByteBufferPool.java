/*
 * Keeps returned ByteBuffers on a stack whose total capacity stays within max_size. pop reuses the
 * top buffer, cleared, only when its capacity covers the request, so the buffer can be larger than
 * asked for. Otherwise pop allocates a heap buffer of exactly that size.
 */
package com.selvolix.mempools;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ByteBufferPool {

	private final int max_size;
	private final ArrayList<ByteBuffer> pool = new ArrayList<ByteBuffer>();
	private int cur_size;

	public ByteBufferPool(int maxsize) {
		max_size = maxsize;
	}

	public void push(ByteBuffer b) {
		if (cur_size + b.capacity() <= max_size) {
			pool.add(b);
			cur_size += b.capacity();
		}
	}

	public ByteBuffer pop(int size) {
		if (!pool.isEmpty() && pool.get(pool.size() - 1).capacity() >= size) {
			ByteBuffer res = pool.remove(pool.size() - 1);
			cur_size -= res.capacity();
			res.clear();
			return res;
		}
		return ByteBuffer.allocate(size);
	}
}
