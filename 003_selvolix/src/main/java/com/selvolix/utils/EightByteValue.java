/*
 * Packs up to eight bytes into two ints in big-endian order: bytes 0..3 go to high and bytes 4..7
 * to low, with missing bytes left as zero at the low end.
 */
package com.selvolix.utils;

final class EightByteValue {
    int high, low = 0;

    EightByteValue() {
	high = 0;
    }
    /**
     * Bytes {1, 2} with len 2 give high 0x01020000 and low 0.
     */
    EightByteValue(byte[] buff, int off, int len) {
	int i;
	int multiplier = 1;

	high = 0;
	multiplier = 256 * 256 * 256;
	for (i = 0; i < len && i < 4; i++) {
	    high += multiplier * (buff[off+i] & 0xff);
	    multiplier = multiplier / 256;
	}

	multiplier = 256 * 256 * 256;
	for (i = 4; i < len && i < 8; i++) {
	    low += multiplier * (buff[off+i] & 0xff);
	    multiplier = multiplier / 256;
	}
    }

    /**
     * Prints eight signed byte values, each followed by a comma, high first; a leading byte 0xFF
     * prints as -1.
     */
    public String toString() {
	int i;
	StringBuffer sb = new StringBuffer();
	for (i = 0; i < 4; i++) {
	    sb.append((byte)((high >>> (24 - (i * 8))) % 256));
	    sb.append(",");
	}
	for (i = 0; i < 4; i++) {
	    sb.append((byte)((low >>> (24 - (i * 8))) % 256));
	    sb.append(",");
	}
	return new String(sb);
    }
}
