/*
 * Holds one decoded record as parallel slot arrays indexed by field id, one array per value kind,
 * plus pools that supply and take back byte and int arrays. Every texts and readers slot is filled
 * once at construction and reused, and reset clears the first len slots between messages.
 */
package com.selvolix.decoder;

import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BinaryReader;

public final class RecordBuffer {
    /**
     * Slot count per kind; field ids and map pair slots must stay below it.
     */
    static final int SIZE = 32;

    /**
     * All-zero sources that reset copies over the first len slots.
     */
    static final int[] DEFAULT_INTS = new int[SIZE];
    static final byte[][] DEFAULT_BYTE_ARRAYS = new byte[SIZE][];
    static final int[][] DEFAULT_INT_ARRAYS = new int[SIZE][];
    static final byte[] DEFAULT_BYTES = new byte[SIZE];
    static final double[] DEFAULT_DOUBLES = new double[SIZE];

    public com.selvolix.pool.ByteArrayCache byteArrayPool =
            new com.selvolix.pool.ByteArrayCache(1024, SIZE);
    public com.selvolix.pool.IntArrayCache intArrayPool =
            new com.selvolix.pool.IntArrayCache(SIZE, SIZE);
    public int[] ints = new int[SIZE];
    public byte[][] byteArrays = new byte[SIZE][];
    public int[][] intArrays = new int[SIZE][];
    public byte[] bytes = new byte[SIZE];
    public double[] doubles = new double[SIZE];
    // text and map of texts
    public AsciiBuffer[] texts = new AsciiBuffer[SIZE];
    public BinaryReader[] readers = new BinaryReader[SIZE];

    public RecordBuffer() {
        // Fills every slot, so decoding never meets a null text or reader.
        for (int i = readers.length - 1; i >= 0; i--) {
            readers[i] = new BinaryReader();
            texts[i] = new AsciiBuffer(SIZE);
        }
    }

    public final void reset(int len) {
        // A len above SIZE makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(DEFAULT_INTS, 0, ints, 0, len);
        System.arraycopy(DEFAULT_BYTES, 0, bytes, 0, len);
        System.arraycopy(DEFAULT_DOUBLES, 0, doubles, 0, len);
        for (int i = 0; i < len; i++) {
            byte[] ptmp = byteArrays[i];
            if (ptmp != null) {
                // Pooled arrays go back to their pool, and the slot is nulled so a later reset
                // does not release them twice.
                byteArrayPool.release(ptmp);
                byteArrays[i] = null;
            }
            int[] iptmp = intArrays[i];
            if (iptmp != null) {
                intArrayPool.release(iptmp);
                intArrays[i] = null;
            }
            AsciiBuffer stmp = texts[i];
            if (stmp != null) {
                stmp.clear();
            }
            BinaryReader bbtmp = readers[i];
            if (bbtmp != null) {
                bbtmp.reset();
            }
        }
    }
}
