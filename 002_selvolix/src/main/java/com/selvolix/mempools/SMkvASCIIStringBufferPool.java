/*
 * Keeps a per-thread stack of MkvStringBuffer objects, seeded with 16 buffers on a thread's first
 * use. pop resets and returns the top buffer, or builds a new one when the stack is empty. push
 * has no limit on the stack's size.
 */
package com.selvolix.mempools;

import com.selvolix.utils.MkvStringBuffer;

import java.util.ArrayList;

public class SMkvASCIIStringBufferPool {

	private final int NUM = 16;

	private ThreadLocal pool = new ThreadLocal() {

		protected synchronized Object initialValue() {
			ArrayList res = new ArrayList(2 * NUM);
			for (int i = NUM - 1; i >= 0; i--) {
				res.add(new MkvStringBuffer(64));
			}
			return res;
		}
	};

	private ArrayList getPool() {
		return (ArrayList) pool.get();
	}

	public final MkvStringBuffer pop() {
		ArrayList p = getPool();
		if (p.isEmpty()) {
			return new MkvStringBuffer();
		} else {
			MkvStringBuffer res = (MkvStringBuffer) p.remove(p.size() - 1);
			res.reset();
			return res;
		}
	}

	/**
	 * Null is refused up front so that pop can never hand out a null buffer.
	 */
	public final void push(MkvStringBuffer b) {
		if (b == null) {
			throw new NullPointerException();
		}
		getPool().add(b);
	}

}
