/*
 * Gives each thread its own IntArrayPool for lengths below 100, holding up to 20 arrays per
 * length, so the unsynchronized pool is never touched by two threads.
 */
package com.selvolix.mempools;

public class SIntArrayPool {

	private static ThreadLocal<IntArrayPool> pool = new ThreadLocal<IntArrayPool>() {
		protected synchronized IntArrayPool initialValue() {
			return new IntArrayPool(100, 20);
		}
	};

	private static IntArrayPool getPool() {
		return pool.get();
	}

	public static final int[] popz(int len) {
		return getPool().popz(len);
	}

	public static final int[] pop(int len) {
		return getPool().pop(len);
	}

	public static final void push(int[] buff) {
		getPool().push(buff);
	}

}
