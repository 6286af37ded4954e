/*
 * Reads big-endian primitives, strings and int arrays from a shared byte array between a current
 * position and an exclusive limit. Setters only store array, position and limit. read, skip and
 * readUnsignedByte report the end with -1 or short counts, while typed reads throw EOFException
 * when too few bytes remain. readIntArray reads a length word and passes it to
 * readIntArrayWithMask, which decodes a dense or a bitmask-guided compact array.
 */
package com.selvolix.utils;

import com.selvolix.pool.ByteArrayCache;
import com.selvolix.pool.IntArrayCache;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.charset.Charset;

/* A byte array based input buffer.
 */

public final class BinaryReader
{
	byte [] buffer;
	int position, limit;
	private static final Charset charsetUtf8 = Charset.forName("UTF-8");
	private static final byte [] emptyBytes = new byte[0];
	
	public BinaryReader ()
	{
		this.buffer = emptyBytes;
		this.position = 0;
		this.limit = 0;
	}
	
	public BinaryReader ( byte [] buf )
	{
		setBufferRange( buf, 0, buf.length );
	}
	
	public final void reset ()
	{
		this.buffer = emptyBytes;
		this.position = 0;
		this.limit = 0;
	}

	public final int getLimit ()
	{
		return this.limit;
	}
	
	public final void setBuffer ( byte [] buf, int len )
	{
		setBufferRange( buf, 0, len );
	}
	
	public final void setBufferRange ( byte [] buf, int pos, int len )
	{
		// len is stored as the absolute end index, not a count from pos: pos 4 with len 10 leaves
		// 6 readable bytes.
		this.buffer = buf;
		this.position = pos;
		this.limit = len;
	}
	
	public final void setBufferFrom ( BinaryReader buf, int len )
	{
		// Reads len bytes starting at buf's current position; reads through this reader do not
		// advance buf.
		this.buffer = buf.buffer;
		this.position = buf.position;
		this.limit = buf.position + len;
	}

	public final int readUnsignedByte ()
	{
		return (position < limit) ? (buffer [ position ++ ] & 0xFF) : -1;
	}
	
	public final int read ( byte [] buf, int off, int len )
	{
		if (buf == null)
			throw new NullPointerException ();
		else if ((off < 0) || (off > buf.length) || (len < 0) ||
				((off + len) > buf.length) || ((off + len) < 0))
			throw new IndexOutOfBoundsException ();
		else if (position >= limit)
			return -1;
		else if (position + len > limit)
			len = limit - position;

		// Past the bounds checks, len was clamped to what remains: with 3 bytes left a request for
		// 10 copies 3; at the limit -1 is returned first.
		if (len <= 0)
			return 0;
		
		System.arraycopy( buffer, position, buf, off, len );
		position += len;
		return len;
	}

	public final int skip ( int n )
	{
		// Requests are clamped to the remaining bytes; a negative n, or none remaining, moves
		// nothing and returns 0.
		if ( position + n > limit )
			n = limit - position;

		if ( n <= 0 )
			return 0;

		position += n;
		return n;
	}

	public final int getPosition ()
	{
		return position;
	}

	public final void setPosition ( int pos )
	{
		position = pos;
	}

	public final int remaining ()
	{
		return limit - position;
	}

	public final void rewind ()
	{
		// Goes back to index 0, not to the start given to setBufferRange.
		position = 0;
	}

	public final int readSome ( byte [] buf )
	{
		return read( buf, 0, buf.length );
	}
	
	public final void readFully (byte [] buf) throws IOException
	{
		readFullyRange( buf, 0, buf.length );
	}
	
	public final void readFullyRange (byte [] buf, int off, int len)
			throws IOException
	{
		// A short count or the -1 returned at the limit fails this check, so even a zero-length
		// read at the limit throws.
		if ( read( buf, off, len ) != len )
			throw new EOFException();
	}

	public final int skipBytes (int n) throws IOException
	{
		return skip( n );
	}
	
	public final String readUtf8 ( int len ) throws IOException
	{
	    if ( position + len > limit )
	        throw new EOFException();
	    String res = new String( buffer, position, len, charsetUtf8 );
		position += len;
		return res;
	}
	
	public final String readString ( int len ) throws IOException
	{
		if ( position + len > limit )
			throw new EOFException();
		
		// high byte 0: every byte becomes the char of the same value
		String res = new String( buffer, 0, position, len );
		position += len;
		return res;
	}
	
	public final void readIntoUnicode ( MkvUnicodeBuffer sb, int len ) throws IOException
	{
		if ( position + len > limit )
			throw new EOFException();

		sb.set(buffer, position, len);
		position += len;
	}
	
	public final void readIntoSink ( AsciiBuffer sb, int len ) throws IOException
	{
		if ( position + len > limit )
			throw new EOFException();
		
		sb.assign( buffer, position, len );
		position += len;
	}
	
	public final String readCString () throws IOException
	{
		if ( position == limit )
			throw new EOFException();
		
		int end;
		for ( end = position; end < limit && buffer[ end ] != 0; end ++ );
		// With no terminator before the limit, position is left at the limit and nothing is
		// returned.
		if ( end == limit ) {
			position = limit;
			throw new EOFException();
		}

		String res;
		int len = end - position;
		if ( len > 0 )
			res = new String( this.buffer, position, len, charsetUtf8 );
		else
			res = "";
		// Consumes the text and its terminator: "ab" followed by 0 advances position by 3.
		position += len + 1;
		return res;
	}

	public final byte readByte () throws IOException
	{
		if ( position == limit )
			throw new EOFException();
		
		return buffer[ position++ ];
	}
	
	public final int readInt () throws IOException
	{
		if ( position + 4 > limit )
			throw new EOFException();
		
		// Big-endian: bytes 00 00 01 02 give 258.
		return ((this.buffer[position++] & 0xFF) << 24
				| (this.buffer[position++] & 0xFF) << 16
				| (this.buffer[position++] & 0xFF) << 8
				| this.buffer[position++] & 0xFF);
	}
	
	public final long readLong () throws IOException
	{
		if ( position + 8 > limit )
			throw new EOFException();
		return ((long)(this.buffer[position++] & 0xFF) << 56
				| (long)(this.buffer[position++] & 0xFF) << 48
				| (long)(this.buffer[position++] & 0xFF) << 40
				| (long)(this.buffer[position++] & 0xFF) << 32
				| (long)(this.buffer[position++] & 0xFF) << 24
				| (long)(this.buffer[position++] & 0xFF) << 16
				| (long)(this.buffer[position++] & 0xFF) << 8
				| (long)(this.buffer[position++] & 0xFF) << 0);
	}
	
	public final double readDouble () throws IOException
	{
		if ( position + 8 > limit )
			throw new EOFException();
		return Double.longBitsToDouble(
				((long)(this.buffer[position++] & 0xFF) << 56
				| (long)(this.buffer[position++] & 0xFF) << 48
				| (long)(this.buffer[position++] & 0xFF) << 40
				| (long)(this.buffer[position++] & 0xFF) << 32
				| (long)(this.buffer[position++] & 0xFF) << 24
				| (long)(this.buffer[position++] & 0xFF) << 16
				| (long)(this.buffer[position++] & 0xFF) << 8
				| (long)(this.buffer[position++] & 0xFF) << 0));

	}
	/**
	 * Reads exactly utflen bytes first, then decodes one-, two- and three-byte modified UTF-8
	 * forms; C3 A9 gives U+00E9. A four-byte lead, a stray continuation byte or a truncated
	 * sequence throws UTFDataFormatException.
	 */
	public final String readModifiedUtf8 (int utflen) throws IOException {
		StringBuffer str = new StringBuffer(utflen);
		byte bytearr[] = new byte[utflen];
		int c, char2, char3;
		int count = 0;

		readFullyRange(bytearr, 0, utflen);
		while (count < utflen) {
			c = (int) bytearr[count] & 0xff;
			switch (c >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				/* 0xxxxxxx */
				count++;
				str.append((char) c);
				break;
			case 12:
			case 13:
				/* 110x xxxx 10xx xxxx */
				count += 2;
				if (count > utflen)
					throw new UTFDataFormatException();
				char2 = (int) bytearr[count - 1];
				if ((char2 & 0xC0) != 0x80)
					throw new UTFDataFormatException();
				str.append((char) (((c & 0x1F) << 6) | (char2 & 0x3F)));
				break;
			case 14:
				/* 1110 xxxx 10xx xxxx 10xx xxxx */
				count += 3;
				if (count > utflen)
					throw new UTFDataFormatException();

				char2 = (int) bytearr[count - 2];
				char3 = (int) bytearr[count - 1];
				if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
					throw new UTFDataFormatException();
				str.append((char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0)));
				break;
			default:
				/* 10xx xxxx, 1111 xxxx */
				throw new UTFDataFormatException();
			}
		}
		return new String(str);
	}
	  public ByteArrayCache bytePool = new ByteArrayCache(1024, 32);
	  public int headerCount = 0;
	  /**
	   * A non-negative len is a byte count: 12 gives 3 ints. A negative len means compact mode
	   * with -(len+1) stored ints, e.g. -3 means 2. Each set mask bit i then receives the next int
	   * in slot i of an array with eight slots per header byte.
	   */
	  public static int[] readIntArrayWithMask(final BinaryReader in, int len, IntArrayCache ipool) throws IOException
	  {
	      int[] resultMask = null;
	      if(len>=0) { // all values
	        len >>= 2;
	        if (len > in.remaining() / 4)
	          throw new EOFException();
	        resultMask = ipool.get(len);
	        for(int i=0; i<len; i++)
	          resultMask[i] = in.readInt();
	      } else { // compact mode
	        // readByte is signed, so counts above 127 arrive negative and are rejected.
	        in.headerCount = in.readByte();
	        if (in.headerCount < 0 || in.headerCount > in.remaining())
	          throw new IOException("Invalid header count: " + in.headerCount);
	        byte[] headerMask = in.bytePool.get(in.headerCount);
	        resultMask = ipool.getCopy(in.headerCount<<3);
	        try {
	          for(int i=0; i<in.headerCount; i++)
	            headerMask[i] = in.readByte();
	          len = -(len+1);
	          int counter = 0;
	          for(int i=0; i<(in.headerCount << 3) && counter<len; i++)
	            if(BitMaskUtil.isSet(headerMask, i)) {
	              resultMask[i] = in.readInt();
	              counter++;
	            }
	        } finally {
	          // Returns the mask to the pool even when a read throws.
	          in.bytePool.release(headerMask);
	        }
	      }
	      return resultMask;
	  }
	  public int[] readIntArray(IntArrayCache ipool) throws IOException
	  {
	    final int len = readInt();
	    return readIntArrayWithMask(this, len, ipool);
	  }
}
