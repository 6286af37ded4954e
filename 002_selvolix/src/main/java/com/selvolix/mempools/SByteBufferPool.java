/*
 * Shares one ByteBufferPool, capped at 4 MiB of total capacity, across threads, with push and pop
 * locked on the class.
 */
package com.selvolix.mempools;

import java.nio.ByteBuffer;

public class SByteBufferPool {

	private static final ByteBufferPool pool = new ByteBufferPool(
			4 * 1024 * 1024);

	public static synchronized void push(ByteBuffer b) {
		pool.push(b);
	}

	public static synchronized ByteBuffer pop(int size) {
		return pool.pop(size);
	}

}
