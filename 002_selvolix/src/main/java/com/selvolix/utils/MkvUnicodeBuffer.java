package com.selvolix.utils;

import com.selvolix.mkv.Mkv;

import java.nio.charset.Charset;

/**
 * This class implements a dynamic character sequence 
 * backed by a byte array to support UTF-8.
 * The methods of this class are consistent with UTF-8 format only
 * when the Mkv connection is UTF-8, otherwise they treat each byte
 * as one character. To this purpose, an Mkv must be passed at 
 * instantiation.
 *
 */
public class MkvUnicodeBuffer 
	implements CharSequence, Cloneable, Comparable  {
	
	private static final byte[] EMPTY_BUF = new byte[0];
	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");		
	private int count;	
	private int hash;	
	private byte[] sequence;
	private final Mkv mkv;
	
	/**
	 * Constructs a new empty buffer.
	 */	
	public MkvUnicodeBuffer(Mkv mkv) {
		this(0, mkv);		
	}
	/**
	 * Constructs a new empty buffer with an initial capacity of size.
	 * More memory is allocated if size is exceeded.
	 */
	public MkvUnicodeBuffer(int size, Mkv mkv) {
		count = 0;
		hash = 0;
		this.mkv=mkv;		
		if (size > 0)
			sequence = new byte[size];
		else
			sequence = EMPTY_BUF;
	}	
	/**
	 * Builds a MkvUnicodeBuffer from another one.
	 * @param s The MkvUnicodeBuffer to copy.
	 */
	public MkvUnicodeBuffer(MkvUnicodeBuffer s) {
		mkv = s.mkv;
		sequence=(byte[]) s.sequence.clone();
		count = s.count;
		hash = s.hash; //safe to copy over
	}
	/**
	 * Constructs a new MkvUnicodeBuffer from a portion of s.
	 * @param s source buffer
	 * @param from  the beginning index, inclusive
	 * @param to    the ending index, exclusive
	 */
	private MkvUnicodeBuffer(MkvUnicodeBuffer s, int from, int to) {
		mkv=s.mkv;
		if (mkv.supportsUnicode()) {
    		String str = s.toString();
    		StringBuilder buffer = new StringBuilder();
    		
    		for (int i=from; i < to; ++i)
    			buffer.append(str.charAt(i));
    		
    		sequence = buffer.toString().getBytes(UTF8_CHARSET);
    		count = sequence.length;		
    		hash = 0;
		}
		else {
		    count = to - from;
		    sequence = new byte[count];
		    System.arraycopy(s.sequence, from, sequence, 0, count);
			hash = 0;
		}
	}
	/**
	 * Sets the MkvUnicodeBuffer to a byteArray.
	 * @param buffer source buffer.
	 * @param from first byte.
	 * @param len  len of the array.
	 */
	public void set(byte[] buffer, int from, int len) {
		count = len;
		if (len > sequence.length)
			sequence = new byte[len];
		System.arraycopy(buffer, from, sequence, 0, len);
		hash = 0;
	}
	/**
	 * copy s into sequence for ASCII buffer.
	 * @param s source sequence.
	 */	
	private void copySequenceAndSyncHash(CharSequence s) {
		hash = 0;
		for (int i=0; i < count; ++i) {
			sequence[i] = (byte)(s.charAt(i) & 0xFF);
			hash =  31*hash + (0xFF & sequence[i]);
		}
	}
	/**
	 * sets s into this MkvUnicodeBuffer.
	 * @param s source buffer.
	 */	
	public void set(CharSequence s) {
		if (s instanceof MkvUnicodeBuffer) {
			MkvUnicodeBuffer sb = (MkvUnicodeBuffer)s;
			count = sb.count;
			if (count > sequence.length)
				sequence = new byte[count];
			sb.getBytes(0,count,sequence,0);
			hash = sb.hash;
		}
    	else if (mkv.supportsUnicode()) {
			String ss = ((s instanceof String) ? (String)s : s.toString());
    		sequence = ss.getBytes(UTF8_CHARSET);
    		count = sequence.length;
    		hash = ss.hashCode();
    	}				
    	else if (s instanceof String) {
    		count = s.length();
    		if (count > sequence.length)
    			sequence = new byte[count];
    		String ss = (String)s;
    		ss.getBytes(0,count,sequence,0);
    		hash = ss.hashCode();
    	}
		else {
			count = s.length();
			if (count > sequence.length)
				sequence = new byte[count];
			copySequenceAndSyncHash(s);
		}
	}
	/**
	 * Bytes are copied into the subarray of dest starting at dstBegin
	 * @param srcBegin start copying at this offset
	 * @param srcEnd stop copying at this offset
	 * @param dest the array to copy the data into
	 * @param dstBegin offset into dest
	 */	
	public void getBytes(int srcBegin, int srcEnd,
            byte[] dest, int dstBegin) {
		System.arraycopy(sequence, srcBegin, dest, dstBegin, srcEnd - srcBegin);		
	}
	/**
	 * Compares this MkvUnicodeBuffer instance with another object.
	 * @param obj source buffer.
	 */
	public int compareTo(Object obj) {
		if (!mkv.supportsUnicode() &&
		    !(obj instanceof MkvUnicodeBuffer)) {
			CharSequence s = (CharSequence) obj;		    
		    int len1 = count;
		    int len2 = s.length();

		    int lim = len1 <= len2 ? len1 : len2;
		    byte v1[] = sequence;
		    int k=0;
		    while (k < lim) {
				char c1 = (char)(v1[k] & 0xFF);
				char c2 = s.charAt(k);
				if (c1 != c2) {
			    	return c1 - c2;
				}
				k++;
		    }
		    return len1 - len2;
		}
		else {				
			byte v1[] = sequence;
			int len1 = count;
			byte v2[]; 
			int len2;
			
			if (obj instanceof MkvUnicodeBuffer) {
				MkvUnicodeBuffer uB = (MkvUnicodeBuffer)obj;
				v2 = uB.sequence;
				len2 = uB.count; 
			}
			else if (obj instanceof String) {
				v2 = ((String) obj).getBytes(UTF8_CHARSET);
				len2 = v2.length; 
			}
			else {
				v2 = ((CharSequence) obj).toString().getBytes(UTF8_CHARSET);
				len2 = v2.length; 
			}
		    int lim = len1 <= len2 ? len1 : len2;
		    int k = 0;
		    while (k < lim) {
				byte b1 = v1[k];
				byte b2 = v2[k];
				if (b1 != b2) {
			    	return b1 - b2;
				}
				k++;
		    }
		    return len1 - len2;
		}
	}
	/**
	 * sets a CharSequence into this MkvUnicodeBuffer if it is different from
	 * previous one and return true if a change occurs.
	 * @param s source buffer.
	 */	
	public boolean setAndTest(CharSequence s) {
		byte[] other ;
		int otherLength;
		
		if (s instanceof MkvUnicodeBuffer) {
			MkvUnicodeBuffer uB = (MkvUnicodeBuffer)s;
			other = uB.sequence;
			otherLength = uB.count;
		}
		else if (!mkv.supportsUnicode()) {
			String ss = s.toString();
			other = new byte[ss.length()];
			ss.getBytes(0, ss.length(), other, 0);
			otherLength = other.length;
		}
		else if (s instanceof String) {				
			other = ((String)s).getBytes(UTF8_CHARSET);
			otherLength = other.length;
		}
		else {
			other = s.toString().getBytes(UTF8_CHARSET);
			otherLength = other.length;
		}
		if (count != otherLength) {
			set(s);
			return true;
		}
		else {
			int i=otherLength-1;
		for (; i >= 0; --i)
			if (other[i] != sequence[i])
				break;
		if (i >= 0) {
			hash = 0; //different, invalidate hash cache
			for (; i >= 0; --i)
				sequence[i] = other[i];			
			return true;
		}
		else
			return false;
		}
	}
	/**
	 * reset the MkvUnicodeBuffer.
	 */	
	public void reset() {
		count = 0;
		hash = 0;
	}
	/**
	 *
	 * @return Length in bytes of the buffer.
	 */
	public int byteArrayLength() {
		return count;
	}
	/**
	 * @return Length of the buffer.
	 */
	public int length() {
		if (mkv.supportsUnicode()) {
			return new String(sequence,0,count,UTF8_CHARSET).length();
		}
		else
			return count;
	}
	/**
	 * @return the char at index.
	 */
	public char charAt(int index) {
		if (mkv.supportsUnicode()) {
			return new String(sequence,0,count,UTF8_CHARSET).charAt(index);
		}
		else
			return (char)(0xFF & sequence[index]);
	}
	/**
	 * @return Hashcode.
	 */
	public int hashCode() {
		if (mkv.supportsUnicode()) {
			return new String(sequence,0,count,UTF8_CHARSET).hashCode();
		}
		else {
			int h = hash;
			if (h == 0) {
				for (int i=0; i < count; ++i)
					h = 31*h + (0xFF & sequence[i]);
				hash = h;
			}
			return h;
		}
	}
	/**
	 * @return true if anObject equals the MkvUnicodeBuffer.
	 */
	public boolean equals(Object anObject) {
		if (this == anObject) {
			return true;
		}
		if (mkv.supportsUnicode()) {
			return new String(sequence,0,count,UTF8_CHARSET).equals(anObject.toString());
		}
		else {
			if (anObject instanceof CharSequence) {
				CharSequence tocomp = (CharSequence) anObject;
				int n = count;
				if (n == tocomp.length()) {
					int i = n-1;
					for (; i >= 0; --i)
						if (charAt(i) != tocomp.charAt(i))
							break;
					if (i < 0) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * @return String representation of the buffer
	 */
	public String toString() {
		if (count > 0) {
			if (mkv.supportsUnicode()) {
				return new String(sequence,0,count,UTF8_CHARSET);
			}
			else
				return new String(sequence,0,0,count);
		}
		else
			return "";
	}
	/**
	 * @return Copy of this MkvUnicodeBuffer object.
	 */
	public final Object clone() {
		return new MkvUnicodeBuffer(this);
	}
	public CharSequence subSequence(int from, int to) {
		return new MkvUnicodeBuffer(this, from , to);
	}
}
