/*
 * Recycles int arrays by exact length. push stacks an array under its length, up to max_size per
 * length, and pop or popz take the latest one back, allocating a new array when the stack is
 * empty. Lengths of max_length or more bypass the pool entirely.
 */
package com.selvolix.mempools;

public class IntArrayPool {

	int max_length;
	int max_size;
	int[][][] pool;
	int[] counter;
	int[] zeros;

	public IntArrayPool(int maxlength, int maxsize) {
		max_length = maxlength;
		max_size = maxsize;
		pool = new int[maxlength][][];
		counter = new int[maxlength];
		zeros = new int[maxlength];
	}

	public final int[] popz(int len) {
		if (len < max_length) {
			if (counter[len] > 0) {
				int[] res = pool[len][--counter[len]];
				if (res == null) {
					res = new int[len];
				} else {
					// Clears the reused array here, since pop would return it with its old values.
					System.arraycopy(zeros, 0, res, 0, len);
				}
				return res;
			}
			return new int[len];
		} else {
			return new int[len];
		}
	}

	public final int[] pop(int len) {
		if (len < max_length) {
			if (counter[len] > 0) {
				int[] res = pool[len][--counter[len]];
				if (res == null) {
					res = new int[len];
				}
				return res;
			}
			return new int[len];
		} else {
			return new int[len];
		}
	}

	public final void push(int[] buff) {
		int len = buff.length;
		if (len < max_length) {
			if (counter[len] < max_size) {
				if (pool[len] == null) {
					pool[len] = new int[max_size][];
				}
				pool[len][counter[len]++] = buff;
			}
		}
	}
}
