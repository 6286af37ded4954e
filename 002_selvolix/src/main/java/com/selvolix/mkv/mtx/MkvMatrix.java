/*
 * Copies one serialized matrix message from the input buffer into a new output buffer and hands
 * the bytes to the unicode buffer, reading the header fields only to learn how many payload bytes
 * follow. Five header ints come first, then one int per dimension, then sendim and count, then a
 * payload whose size depends on the element type and on whether sendim is nonzero.
 */
package com.selvolix.mkv.mtx;

import com.selvolix.mkv.Mkv;
import com.selvolix.utils.InputByteBuffer;
import com.selvolix.utils.MkvUnicodeBuffer;
import com.selvolix.utils.OutputByteBuffer;

import java.io.IOException;

/**
 * Utility class to parse matrix  messages
 */
public class MkvMatrix {
	private final static int MEM_ARRAY    = 1;
	private final static int MEM_INDIRECT = 2;
	private final static int MEM_SPARSE   = 3;
	
	private final static int ELEM_INT    = 1;
	private final static int ELEM_DOUBLE = 2;
	private final static int ELEM_STRING = 3;
	private final static int ELEM_DATE   = 4;
	
	private final Mkv mkv;
	
	
	public MkvMatrix(Mkv mkv) {
		this.mkv = mkv;
		
	}
	
	/**
	 * Parse the Matrix input buffer into unicode buffer.
	 */
	public boolean parseMatrix(InputByteBuffer in, 
			MkvUnicodeBuffer out) {
		
		OutputByteBuffer tbb = new OutputByteBuffer(mkv);
		try  {
			
			int  mtype = in.readInt(); tbb.writeInt(mtype);
			int  etype = in.readInt(); tbb.writeInt(etype);
			int  size = in.readInt(); tbb.writeInt(size);
			int  numelem =  in.readInt(); tbb.writeInt(numelem);
			int  ndim = in.readInt();  tbb.writeInt(ndim);
						
			// Copies the ndim dimension ints as raw bytes, 4 bytes each.
			tbb.write(in, ndim*4);
			
			int sendim = in.readInt(); int count = in.readInt();
			tbb.writeInt(sendim); tbb.writeInt(count);
			
			
			switch(etype) {
				case ELEM_INT:
				case ELEM_DATE:
					if (sendim != 0) {
						// With sendim set, each entry holds ndim index ints plus one 4-byte value,
						// so ndim=2 and count=3 copies 3*4*3 = 36 bytes.
						tbb.write(in, count * ( 4 * (ndim + 1)));
					} else {
						tbb.write(in, count * 4);
					}
					break;
				case ELEM_DOUBLE:
					if (sendim != 0) {
						// A double takes two int slots, so ndim=2 and count=3 copies 3*4*4 = 48
						// bytes; dense doubles copy 8 bytes each.
						tbb.write(in, count * ( 4 * (ndim + 2)));
					} else {
						tbb.write(in, count * 8);
					}
					break;
				case ELEM_STRING:
					while(--count >= 0) {
						// sparse elements carry one index per dimension
						if (sendim != 0) {
							tbb.write(in, ndim * 4);
						}
						int len = in.readInt(); tbb.writeInt(len);
						// String bytes are padded to a multiple of 4, so a length of 5 copies 8
						// bytes.
						if (len % 4!=0) len += 4 - (len % 4); 
						tbb.write(in, len);
					}
			}
			
			out.set(tbb.getByteArray(), 0, tbb.size());
		} catch (IOException ioe) {
			// On any read or write failure, out is left untouched and the caller gets false.
			return false;
		}
		return true;
	}
}
