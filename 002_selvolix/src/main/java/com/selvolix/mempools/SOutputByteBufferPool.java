/*
 * Keeps a per-thread stack of OutputByteBuffer objects bound to one Mkv, seeded with 16 buffers on
 * first use by each thread. pop resets and returns the top buffer, or creates a new one when the
 * stack is empty. push adds without any cap.
 */
package com.selvolix.mempools;

import com.selvolix.mkv.Mkv;
import com.selvolix.utils.OutputByteBuffer;

import java.util.ArrayList;

public class SOutputByteBufferPool {

	private static final int NUM = 16;

	private final Mkv mkv;

	public SOutputByteBufferPool(Mkv mkv) {
		this.mkv = mkv;
	}

	/**
	 * Each pool instance owns its own ThreadLocal, so two pools never share stacks.
	 */
	private ThreadLocal pool = new ThreadLocal() {

		protected synchronized Object initialValue() {
			ArrayList res = new ArrayList(2 * NUM);
			for (int i = NUM - 1; i >= 0; i--) {
				res.add(new OutputByteBuffer(mkv));
			}
			return res;
		}
	};

	private ArrayList getPool() {
		return (ArrayList) pool.get();
	}

	public final OutputByteBuffer pop() {
		ArrayList p = getPool();
		if (p.isEmpty()) {
			return new OutputByteBuffer(mkv);
		} else {
			OutputByteBuffer res = (OutputByteBuffer) p.remove(p.size() - 1);
			res.reset();
			return res;
		}
	}

	public final void push(OutputByteBuffer b) {
		// Null is refused so that pop never returns a null buffer.
		if (b == null) {
			throw new NullPointerException();
		}
		getPool().add(b);
	}

}
