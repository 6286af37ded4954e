/*
 * Recycles byte arrays by exact length. push stacks an array under its length, and pop or popz
 * take back the most recent one, allocating a fresh array when that stack is empty. Only lengths
 * below max_length are pooled, at most max_size arrays per length. popz zero-fills a reused array,
 * while pop leaves its old bytes in place.
 */
package com.selvolix.mempools;

public class ByteArrayPool {

	int max_length;
	int max_size;
	byte[][][] pool;
	int[] counter;
	byte[] zeros;

	public ByteArrayPool(int maxlength, int maxsize) {
		max_length = maxlength;
		max_size = maxsize;
		pool = new byte[maxlength][][];
		counter = new int[maxlength];
		zeros = new byte[maxlength];
	}

	public final byte[] popz(int len) {
		if (len < max_length) {
			if (counter[len] > 0) {
				byte[] res = pool[len][--counter[len]];
				while (res == null && counter[len] > 0) {
					res = pool[len][--counter[len]];
				}
				if (res == null) {
					res = new byte[len];
				} else {
					// zeros holds max_length zero bytes, which is enough to clear any pooled
					// length.
					System.arraycopy(zeros, 0, res, 0, len);
				}
				return res;
			}
			return new byte[len];
		} else {
			return new byte[len];
		}
	}

	public final byte[] pop(int len) {
		if (len < max_length) {
			if (counter[len] > 0) {
				byte[] res = pool[len][--counter[len]];
				while (res == null && counter[len] > 0) {
					res = pool[len][--counter[len]];
				}
				if (res == null) {
					res = new byte[len];
				}
				return res;
			}
			return new byte[len];
		} else {
			return new byte[len];
		}
	}

	public final void push(byte[] buff) {
		int len = buff.length;
		if (len < max_length) {
			if (counter[len] < max_size) {
				if (pool[len] == null) {
					pool[len] = new byte[max_size][];
				}
				pool[len][counter[len]++] = buff;
			}
		}
	}
}
