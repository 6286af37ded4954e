/*
 * Bit-set helpers over int[] masks, where bit n lives in word n >> 5 and is counted from the most
 * significant end: bit 0 is 0x80000000 of word 0, and bit 33 is 1 << 30 of word 1. alloc,
 * pooledAlloc and maskSize size masks in 32-bit words. The counting, scanning and set-algebra
 * methods all use this numbering, and the two filter tables select the bits before or after a
 * position within one word. The binary operations mostly touch only the common length of two
 * masks; the and-style methods also clear or check the longer target's extra words.
 */
package com.selvolix.utils;

import com.selvolix.mempools.SIntArrayPool;

public final class Bits {
   
   public static final int [] EMPTY_MASK = new int[0];
   
   /**
    * Entry p keeps the top p bits of a word, which in this numbering are the bits with index below
    * p; entry 0 keeps none.
    */
   public final static int before_filter_mask[] =
   { 0x0, 0x80000000, 0xC0000000, 0xE0000000, 0xF0000000, 0xF8000000,
     0xFC000000, 0xFE000000, 0xFF000000, 0xFF800000, 0xFFC00000, 0xFFE00000,
     0xFFF00000, 0xFFF80000, 0xFFFC0000, 0xFFFE0000, 0xFFFF0000, 0xFFFF8000,
     0xFFFFC000, 0xFFFFE000, 0xFFFFF000, 0xFFFFF800, 0xFFFFFC00, 0xFFFFFE00,
     0xFFFFFF00, 0xFFFFFF80, 0xFFFFFFC0, 0xFFFFFFE0, 0xFFFFFFF0, 0xFFFFFFF8,
     0xFFFFFFFC, 0xFFFFFFFE };
     
   /**
    * Entry p keeps the bits with index above p in a word; entry 31 keeps none.
    */
   public final static int after_filter_mask[] =
   { 0x7FFFFFFF, 0x3FFFFFFF, 0x1FFFFFFF, 0xFFFFFFF, 0x7FFFFFF,
     0x3FFFFFF, 0x1FFFFFF, 0xFFFFFF, 0x7FFFFF, 0x3FFFFF, 0x1FFFFF, 
     0xFFFFF, 0x7FFFF, 0x3FFFF, 0x1FFFF, 0xFFFF, 0x7FFF, 
     0x3FFF, 0x1FFF, 0xFFF, 0x7FF, 0x3FF, 0x1FF, 
     0xFF, 0x7F, 0x3F, 0x1F, 0xF, 0x7, 
     0x3, 0x1, 0x0 };



/**
 * The number of words is rounded up: 32 bits need 1 word and 33 bits need 2. alloc and maskSize
 * use the same formula.
 */
public static final int[] pooledAlloc(int size) {
   return SIntArrayPool.popz( (size >> 5) + ((size & 31) == 0 ? 0 : 1) );
}

public static final int[] alloc(int size) {
   return new int[(size >> 5) + ((size & 31) == 0 ? 0 : 1)];
}

public static final int maskSize(int fields) {
   return (fields >> 5) + ((fields & 31) == 0 ? 0 : 1);
}

public static final int[] getBitIndexes(int[] mask)
/* Return all indexes of bitsets bits in a freshly allocated SIntArray, whose
    size is equal to the number of bits set to 1. */
{
   assert (mask != null);

   final int num = Bits.cntbitset(mask);
   // An empty mask yields null rather than an empty array.
   if (num <= 0) return null;
   final int[] fields = SIntArrayPool.popz(num);
   int fieldCnt = num-1;
   // Scans from the highest index down and fills fields from its end, so the result is in
   // ascending order; the loop stops once all num bits are placed.
   for (int i =(mask.length<<5)-1; i >= 0 && fieldCnt >= 0; --i) {
      if (isbitset(mask, i)) fields[fieldCnt--] = i;
   }
   return fields;
}

public static final boolean isEmpty(int[] mask) {
   assert (mask != null);
   
   for (int i = mask.length-1; i >= 0; --i) 
      if (mask[i] != 0) return false;
   return true;
}
   
public final static boolean isbitset(final int[] mask, final int num) {
   assert (mask != null && num >= 0);
   // ~num & 31 equals 31 - (num & 31), which maps index 0 to the most significant bit. An index
   // past the mask's words reads as unset instead of throwing, unlike getbit.
   return mask.length > (num >> 5) && (mask[num >> 5] & (1 << (~num & 31))) != 0;
}

public final static void setbit(final int [] mask, final int num)
{
   assert (mask != null && num >= 0);
   // The word for num must already exist; the mask is never grown here.
   mask[num >> 5] |= (1 << (~num & 31));
}

public final static void unsetbit(final int [] mask, final int num)
{
   assert (mask != null && num >= 0);
   mask[num >> 5] &= ~(1 << (~num & 31));
}

public final static boolean getbit(final int [] mask, final int num)
{
   assert (mask != null && num >= 0);
   return (mask[num >> 5] & (1 << (~num & 31))) != 0;
}

/** Return the index of the next set bit after startpos, or -1 if there is none */
public final static int nextset(int[] mask, int startpos) {
   assert(mask != null && startpos >= 0);
   
   int maskpos = startpos >> 5;
   // after_filter_mask excludes startpos itself. For example, with bits 3 and 7 set, nextset(mask,
   // 3) considers only bit 7.
   int t = mask[maskpos] & after_filter_mask[startpos & 31];
   if (t != 0) return (maskpos << 5) + lowestBitSet(t);
   
   for (int m, i = maskpos+1; i < mask.length; ++i)  {
      if ((m = mask[i]) != 0) {
         return (i << 5) + lowestBitSet(m);
      }
   }

   return -1;
}

public static final int[] MultiplyDeBruijnBitPosition = {
   0,  1, 28,  2, 29, 14, 24,  3, 30, 22, 20, 15, 25, 17,  4,  8, 
  31, 27, 13, 23, 21, 19, 16,  7, 26, 12, 18,  6, 11,  5, 10,  9
};
public static final int[] MultiplyDeBruijnBitPositionComplement = {
  31, 30,  3, 29,  2, 17,  7, 28,  1,  9, 11, 16,  6, 14, 27, 23,  
  0,  4, 18,  8, 10, 12, 15, 24,  5, 19, 13, 25, 20, 26, 21, 22
};

public final static int highestBitSet(int x)
{  
   // x & -x isolates the least significant set bit, which is the highest index in this numbering;
   // the multiply, shift and table lookup turn that single bit into its index. The array version
   // skips zero words before calling this.
   x &= -x;
   x *= 0x77CB531;
   x >>>= 27;
   return MultiplyDeBruijnBitPositionComplement[x];
}

public final static int lowestBitSet(int x) {
   // The shifts copy the top set bit into every lower position, and (x >>> 1) + 1 then leaves only
   // that top bit, which is the lowest index in this numbering, before the same multiply and
   // lookup. For x = 0 the result is no set bit's index, so callers pass nonzero words.
   x |= x >>> 1;
   x |= x >>> 2;
   x |= x >>> 4;
   x |= x >>> 8;
   x |= x >>> 16;
   x = (x >>> 1) + 1;
   return MultiplyDeBruijnBitPositionComplement[(x * 0x77CB531) >>> 27];   
}

public final static int highestBitSet(int []x) {
   int i;
   for (i = x.length-1; i >= 0; --i) if (x[i] != 0) break;
   // -1 when every word is zero; otherwise the highest index in the last nonzero word plus that
   // word's offset.
   if (i < 0) return -1;
   return (i << 5) + highestBitSet(x[i]); 
}

public final static int lowestBitSet(int[]x)
{
   int i;
   for (i = 0; i < x.length ; ++i) if (x[i] != 0) break;
   if (i >= x.length) return -1;
   return (i << 5) + lowestBitSet(x[i]); 
}

public final static int cntbitset(int x)
{
   // Counts set bits by summing adjacent 1-, 2-, 4-, 8- and 16-bit fields in place; for example
   // 0xF0 gives 4.
   x= (x >>> 1 & 0x55555555) + (x & 0x55555555);
   x= (x >>> 2 & 0x33333333) + (x & 0x33333333);
   x= (x >>> 4 & 0x0F0F0F0F) + (x & 0x0F0F0F0F);
   x= (x >>> 8 & 0x00FF00FF) + (x & 0x00FF00FF);
   x= (x >>> 16) + (x & 0x0000FFFF);
   return x;
}

public final static int cntbitsetBefore(int x, int pos)
{
   // pos & 31 picks the position within the word, so a whole-mask index can be passed.
   return cntbitset(x & before_filter_mask[pos & 31]);
}

public final static int cntbitsetAfter(int x, int pos)
{
   return cntbitset(x & after_filter_mask[pos & 31]);
}

public final static int cntbitset(int[] mask) {
   assert(mask != null);
   int cnt = 0;
   for (int i = mask.length-1; i >= 0; --i) {
      cnt += cntbitset(mask[i]);
   }
   return cnt;
}

public final static int cntbitsetBefore(int[] mask, int pos) {
   assert(mask != null);
   // Counts bits with index below pos: the partial word at pos >> 5 plus every earlier word. That
   // word is read without a length check, so pos must fall inside the mask.
   int i = pos >> 5;
   int count = cntbitsetBefore(mask[i], pos);  
   for (--i; i >= 0; --i) {
      count += cntbitset(mask[i]);
   }
   return count;
}

public final static int cntbitsetAfter(int[] mask, int pos) {
   assert(mask != null);
   // Counts bits with index above pos: the partial word plus every later word.
   int i = pos >> 5;
   int count = cntbitsetAfter(mask[i], pos);
   for (++i; i < mask.length; ++i) {
      count += cntbitset(mask[i]);
   }
   return count;
}

public final static boolean equals(int[] from, int[] to)
{
   assert(from != null && to != null);
   // Only the common prefix is compared, so {1} and {1, 5} count as equal.
   for (int i = Math.min(to.length, from.length)-1; i >= 0; --i) 
      if (to[i] != from[i]) return false;
   return true;  
}

public final static boolean contains(int[] container, int[] subset) {
   assert(container != null && subset != null);
   // Fails when subset has a bit that container lacks; words past the shorter length are not
   // checked.
   for (int i = Math.min(container.length, subset.length)-1; i >= 0 ; --i)
      if ((~container[i] & subset[i]) != 0) return false;
   return true;   
}

/** Set all bits to true from word startpos included to the end of the mask */
public final static void setAll(int[] d, int startpos) {
   // startpos is a word index, so setAll(d, 1) fills every bit from bit 32 on.
   for(int i = d.length-1; i >= startpos; --i) d[i] = -1;
}

/** Set all bits to false from word startpos included to the end of the mask */
public final static void clear(int[] d, int startpos) {
   for(int i = d.length-1; i >= startpos; --i) d[i] = 0;
}

/** Return true if a & b != 0 */
public final static boolean logic_and(int a[], int b[])
{
   assert(a != null && b != null);
   for (int i = Math.min(a.length, b.length)-1; i>=0; --i) {
      if ( (a[i] & b[i]) != 0 ) return true;
   }
   return false;
}

public final static void and(int[] from, int[] to)
{
   assert(from != null && to != null);
   // to keeps its own length; only its contents change.
   if (to.length > from.length) {
      int i;
      /* Words of to beyond the length of from are cleared */
      for (i = to.length-1; i >= from.length; --i) to[i] = 0;
      for (; i >= 0; --i) to[i] &= from[i];
   } else {
      for (int i = to.length-1; i >= 0; --i) to[i] &= from[i];
   }
}
public final static boolean and_test(int[] from, int[] to)
{
   assert(from != null && to != null);
   boolean res = false;
   // Works like and, and also reports whether any bit survives; the cleared extra words never
   // count.
   if (to.length > from.length) {
      int i;
      for (i = to.length-1; i >= from.length; --i) to[i] = 0;
      for (; i >= 0; --i) { 
         to[i] &= from[i]; 
         if (to[i] != 0) res = true;
      }
   } else {
      for (int i = to.length-1; i >= 0; --i) { 
         to[i] &= from[i]; 
         if (to[i] != 0) res = true;
      }
   }
   return res;
}

public final static void not(int[] to)
{
   assert(to != null);
   // XOR with all ones flips every bit in every word, including bits past a mask's logical size.
   for (int i = to.length-1; i >= 0; --i) to[i] ^= ~0;
}

public final static void notAnd(int[] from, int[] to)
{
   assert(from != null && to != null);
   // Clears in to each bit that is set in from, over the common length only.
   for (int i =  Math.min(to.length, from.length)-1; i >= 0; --i) to[i] &= ~from[i];
}

public final static boolean notAnd_Test(int[] from, int[] to)
{
   assert(from != null && to != null);
   boolean res = false;
   if (to.length > from.length) {
      int i;
      // Extra words of to are left as they are but still count toward the result.
      for (i = to.length-1; i >= from.length; --i) if (to[i] != 0) res = true;
      for (; i >= 0; --i) { to[i] &= ~from[i]; if (to[i] != 0) res = true; }
   } else {
      for (int i = to.length-1; i >= 0; --i) { to[i] &= ~from[i]; if (to[i] != 0) res = true; }
   }
   return res;
}  

public final static void or(int[] from, int[] to)
{
   assert (from != null && to != null);
   
   // Bits of from beyond the length of to are dropped.
   for (int i = Math.min(to.length, from.length)-1; i >= 0; --i ) to[i] |= from[i];
}

public final static String toString(int[] mask) {
   assert (mask != null);
   
   int len = (mask.length << 5 );
   char[] sb = new char[len];
   // Character i shows bit i, so the leftmost character is the most significant bit of word 0.
   for(int i = len-1; i >= 0; --i) sb[i] = isbitset(mask, i) ? '1' : '0';
   return new String(sb);
}


};
