/*
 * A buffer passed to release comes back from a later get for a smaller size. It comes back
 * cleared, with position 0 and limit equal to its capacity of 64. A request larger than any
 * released buffer gets one with at least that many bytes remaining.
 */
package com.selvolix.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ByteBufferCacheTest {

	@Test
	void getReturnsAClearedBufferThatHoldsTheRequestedSize() {
		ByteBufferCache cache = new ByteBufferCache(1024);
		ByteBuffer used = ByteBuffer.allocate(64);
		used.put(new byte[10]).flip();
		cache.release(used);
		assertTrue(cache.get(128).remaining() >= 128);
		ByteBuffer again = cache.get(32);
		assertSame(used, again);
		assertEquals(0, again.position());
		assertEquals(64, again.limit());
	}
}
