/*
 * count marks how many bytes of sequence are in use. Buffers are reused and only grow, so the
 * array may be longer than the content. set copies content in and setAndTest overwrites only when
 * the content differs, reporting whether it changed. hash holds the cached value, where zero means
 * it must be recomputed, and every mutator resets or resynchronises it.
 */
package com.selvolix.utils;

/**
 * CharSequence backed by a byte array, keeping the low 8 bits of each 
 * char, with a cached hash code.
 */
public class MkvStringBuffer implements CharSequence, Cloneable, Comparable {
  private final static byte EMPTY_BUF[] = new byte[0];
  private byte[] sequence = EMPTY_BUF;
  private int count = 0;
  /**
   * A content whose true hash is 0 is recomputed on every hashCode call, since 0 doubles as "not
   * computed".
   */
  private int hash = 0;
        
  public MkvStringBuffer() {
  }

  public MkvStringBuffer(int size) {
    if (size > 0) {
     sequence = new byte[size];
    }
  }

  public MkvStringBuffer(MkvStringBuffer s) {
      // The copy gets its own array, so later changes to either buffer do not affect the other.
      sequence = s.sequence.clone();
      count = s.count;
      hash = s.hash;       
    }

  private MkvStringBuffer(MkvStringBuffer s, int from, int to) {
    count = to - from;
    sequence = new byte[count];
    System.arraycopy(s.sequence, from, sequence, 0, count);
    // Left at 0 so hashCode computes the hash of the slice on demand.
    hash = 0;
  }

  public void set(byte[] buffer, int from, int len) {
    count = len;
    // Old bytes are not preserved when growing, because the whole content is overwritten next.
    if (len > sequence.length) {
      sequence = new byte[len];
    }
    System.arraycopy(buffer, from, sequence, 0, len);
    hash = 0;
  }

  void copySequenceAndSyncHash(CharSequence s) {
    hash = 0;
    for (int i=0;i<count;i++) {
      sequence[i] = (byte)(s.charAt(i) & 0xff);
      // Uses the same formula as hashCode, so the cached value equals what hashCode would compute.
      hash = 31 * hash + (sequence[i] & 0xff);
    }
  }
  
  public void set(CharSequence s) {
    int slen = s.length();
    count = slen;
    if (slen > sequence.length) {
      sequence = new byte[slen];
    }
    
    if (s instanceof String) {
      String ss = (String)s;
      // The deprecated getBytes keeps the low 8 bits of each char. The String's own hash is
      // reused, which equals this buffer's hash only when every char is below 256.
      ss.getBytes(0, slen, sequence, 0);
      hash = ss.hashCode();
    }
    else if (s instanceof MkvStringBuffer) {
      MkvStringBuffer sb = (MkvStringBuffer)s;
      sb.getBytes(0, slen, sequence, 0);
      // Copies the source's cache as is, so a 0 there simply means it is computed later here.
      hash = sb.hash;
    }
    else {
        copySequenceAndSyncHash(s);
    }
  }
  
  public void getBytes(int srcBegin, int srcEnd, byte dest[], int dstBegin) {
    System.arraycopy(sequence, srcBegin, dest, dstBegin, srcEnd - srcBegin);    
  }

  public int compareTo(Object obj) {
      CharSequence s = (CharSequence)obj;
      int len1 = count;
      int len2 = s.length();
      int lim = Math.min(len1, len2);
      byte v1[] = sequence;
      int k = 0;
      while (k < lim) {
    	  // Each byte is read as unsigned before comparing, so 0xE9 compares as the char value
    	  // 233. Equal prefixes are ordered by length, so "ab" against "abc" gives -1.
    	  char c1 = (char)(v1[k] & 0xFF);
          char c2 = s.charAt(k);
          if (c1 != c2) {
              return c1 - c2;
          }
          k++;
      }
      return len1 - len2;
   }

  public boolean setAndTest(CharSequence s) {
    int slen = s.length();
    if (count != slen) {
      set(s);
      return true;
    }
    // Scans from the end. At the first mismatch it rewrites that position and every earlier one,
    // because later positions are already known to match. For example, "abc" set to "xbc" rewrites
    // indexes 0 to 0 only.
    for (int i=slen-1;i>=0;i--) {
      byte c = (byte)(s.charAt(i) & 0xff);
      if (c != sequence[i]) {
        hash = 0;
        for (;i >= 0;i--) {
          sequence[i] = (byte)(s.charAt(i) & 0xff);
        }
        return true;
      }
    }
    return false;
  }
  
  public void reset() {
    // Bytes stay in place for reuse. Only the logical length and cached hash are cleared.
    count = 0;
    hash =0;
  }

  public int length() {
    return count;
  }
  public int indexOf(int c, int startpos) {
    for (int i=startpos;i<count;i++) {
      if (((int)sequence[i] & 0xff) == c) {
        return i;
      }
    }
    return -1;
  }

  public int lastIndexOf(int c, int startpos) {
    for (int i=startpos;i>=0;i--) {
      if (((int)sequence[i] & 0xff) == c) {
        return i;
      }
    }
    return -1;
  }

  public int occurrences(int c) {
    int res = 0;
    for (int i=0;i<count;i++) {
      if (((int)sequence[i] & 0xff) == c) {
        res++;
      }
    }
    return res;
  }

  public String substring(int start, int end) {
    // The deprecated String constructor with a high byte of 0 maps each byte to the char 0 to 255
    // without any charset decoding.
    return new String(sequence, 0, start, end -start);
  }
  
  public char charAt(int index) {
    return (char) (0xff & sequence[index]);
  }

  public CharSequence subSequence(int start, int end) {
    return new MkvStringBuffer(this, start, end);
  }

  public String toString() {
    if (count > 0) {
      return new String(sequence, 0, 0, count);
    }
    return "";
  }

  public byte[] getByteArray() {
    // Exposes the internal array, which may be longer than length(). Writing through it does not
    // clear the cached hash.
    return sequence;
  }
  
  public int hashCode() {
    int h = 0;
    int len = count;
    if (hash == 0) {
      for (int i = 0; i < len; i++) {
          h = 31*h + (sequence[i] & 0xff);
      }
      hash = h;
    }
    return hash;
}
  
  public boolean equals(Object anObject) {
    if (this == anObject) {
      return true;
    }
    if (anObject instanceof CharSequence) {
      CharSequence tocomp = (CharSequence)anObject;
      // Compares char by char from the end against any CharSequence of the same length, so a
      // buffer holding "abc" equals the String "abc".
      if (count == tocomp.length()) {
        for (int i=count-1;i >=0;i--) {
          if (this.charAt(i) != (tocomp.charAt(i))) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  public boolean equalTo(String str) {
    if (count == str.length()) {
      for (int i=count-1;i >=0;i--) {
        if (this.charAt(i) != (str.charAt(i))) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  public final Object clone() {
    return new MkvStringBuffer(this);
  }
}
