/*
 * Re-emits an array message read from a BinaryReader into an MkvDataOutput and places the
 * resulting bytes in a MkvUnicodeBuffer. It reads and writes back six header ints, copies the
 * dimension sizes, then copies the element payload. How many payload bytes it copies depends on
 * the element type and on whether per-element indices are present. It returns false on any
 * IOException and leaves the result buffer unset.
 */
package com.selvolix.mkv.codec;

import com.selvolix.mkv.Mkv;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.MkvDataOutput;
import com.selvolix.utils.MkvUnicodeBuffer;

import java.io.IOException;

public class ArrayConverter {
	private static final int TYPE_INT = 1;
	private static final int TYPE_LONG = 2;
	private static final int TYPE_STRING = 3;
	
	private static final int ELEM_INT = 1;
	private static final int ELEM_LONG = 2;
	private static final int ELEM_STRING = 3;
	private static final int ELEM_FLOAT = 4;
	
	private final Mkv mkv;
	
	public ArrayConverter(final Mkv mkv) {
		this.mkv=mkv;
	}
	
	public boolean convert(BinaryReader reader,MkvUnicodeBuffer result) {
		MkvDataOutput writer=new MkvDataOutput(mkv);
		try {
			// message type
			int mtype=reader.readInt();
			writer.writeInt(mtype);
			// element type
			int etype=reader.readInt();
			writer.writeInt(etype);
			// message size
			int size=reader.readInt();
			writer.writeInt(size);
			// number of elements
			int numelem=reader.readInt();
			writer.writeInt(numelem);
			// number of array dimensions
			int ndim=reader.readInt();
			writer.writeInt(ndim);
			// sizes of array dimensions
			writer.writeFromLen(reader, 4*ndim);
			// send dimensions and size
			int sendim=reader.readInt();
			int count=reader.readInt();
			writer.writeInt(sendim);
			writer.writeInt(count);
			// Payload length example: for ELEM_INT with ndim=2, count=3 and sendim nonzero,
			// 3*(4*3)=36 bytes are copied, that is two index ints plus one 4-byte value per
			// element; ELEM_LONG uses ndim+2 ints because its value takes 8 bytes. Any other etype
			// copies no payload.
			switch (etype) {
			case ELEM_INT:
			case ELEM_FLOAT:
				if (sendim!=0)
					writer.writeFromLen(reader, count*(4*(ndim+1)));
				else
					writer.writeFromLen(reader,count*4);
				break;
				
			case ELEM_LONG:
				if (sendim!=0)
					writer.writeFromLen(reader, count*(4*(ndim+2)));
				else
					writer.writeFromLen(reader,count*8);
				break;
				
			case ELEM_STRING:
				while (--count>=0) {
					if (sendim!=0)
						writer.writeFromLen(reader,4*ndim);
					int len=reader.readInt();
					writer.writeInt(len);
					// String bodies are padded to a 4-byte boundary, so len=5 copies 8 bytes while
					// 5 is written as the length.
					if (len%4!=0)
						len+=(4-(len%4));
					writer.writeFromLen(reader,len);
				}
			}
			result.set(writer.getBuffer(), 0, writer.size());
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}

}
