/*
 * Holds the decoded fields of one network message in tag-indexed slots, 32 of each kind: ints,
 * bytes, pooled byte and int arrays, string buffers and byte buffers. NetInputStream fills the
 * slots while reading a packet and passes them to its listener, then calls reset to return pooled
 * arrays and clear the rest before the next message.
 */
package com.selvolix.net;

import com.selvolix.mempools.ByteArrayPool;
import com.selvolix.mempools.IntArrayPool;
import com.selvolix.utils.InputByteBuffer;
import com.selvolix.utils.MkvStringBuffer;

public final class MkvMsgPacketFields {
	final static int STRING_SIZE = 32;

	final static int[] defaultInts = new int[STRING_SIZE];
	final static byte[][] defaultByteArrays = new byte[STRING_SIZE][];
	final static int[][] defaultIntArrays = new int[STRING_SIZE][];
	final static byte[] defaultBytes = new byte[STRING_SIZE];

	public ByteArrayPool bpool = new ByteArrayPool(1024, STRING_SIZE);
	public IntArrayPool ipool = new IntArrayPool(STRING_SIZE,STRING_SIZE);
	public int[] i = new int[STRING_SIZE];
	public byte[][] p = new byte[STRING_SIZE][];
	public int[][] ip = new int[STRING_SIZE][];
	public byte[] b = new byte[STRING_SIZE];
	public MkvStringBuffer[] s = new MkvStringBuffer[STRING_SIZE];
	public InputByteBuffer[] bb = new InputByteBuffer[STRING_SIZE];
	
	public MkvMsgPacketFields(){
		for (int i=bb.length-1; i>=0; --i){
			bb[i] = new InputByteBuffer();
			s[i] = new MkvStringBuffer(STRING_SIZE);
		}
	}
	
	/**
	 * Only slots 0 to len-1 are cleared; a len above 32 makes System.arraycopy throw
	 * IndexOutOfBoundsException, and arrays lent to a listener go back to their pools here, so a
	 * listener must not keep them after its callback.
	 */
	public final void reset(int len) {
		System.arraycopy(defaultInts, 0, this.i, 0, len);
		System.arraycopy(defaultBytes, 0, b, 0, len);
		for (int i = 0; i < len; ++i) {
			byte[] ptmp = p[i];
			if (ptmp != null) {
				bpool.push(ptmp);
				p[i] = null;
			}
			int[] iptmp = ip[i];
			if (iptmp != null) {
				ipool.push(iptmp);
				ip[i] = null;
			}
			MkvStringBuffer stmp = s[i];
			if (stmp != null)
				stmp.reset();

			InputByteBuffer bbtmp = bb[i];
			if (bbtmp != null)
				bbtmp.clear();
		}
	}
}
