/*
 * Packs up to eight bytes, big-endian, into two ints: the first four into l, the next four into r.
 */
package com.selvolix.utils;

final class bits64 {
	int l, r;
	bits64() { l=0; r=0; }
	bits64(byte[] buff, int off, int len) {
		l = 0;
		r = 0;
		int multiplier = 16777216;
		int i;
		for (i=0; (i < len && i < 4); i++) {
			// Example: bytes 0x01,0x02 give l = 16777216*1 + 65536*2 = 0x01020000.
			l += multiplier * (0xFF & buff[off+i]);
			multiplier /= 256;
			}
		multiplier=16777216;
		for (i=4; (i < len && i < 8); i++) { 
			r  += multiplier * (0xFF & buff[off+i]); 
			multiplier /= 256;
		}
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i=0;i < 4; i++) {
			// Each byte prints as a signed value followed by a comma.
			sb.append((byte)((l >>> (24 - (i * 8))) % 256));
			sb.append(",");
		}
		for (int i=0; i < 4; i++) {
			sb.append((byte)((r >>> (24 - (i * 8))) % 256)); 
			sb.append(",");
		}
		return new String(sb);

	}

}
