/*
 * Static helpers treat an int[] as a bit set of 32-bit words, where position n lives in word n>>5
 * at bit 31-(n&31). So position 0 is the sign bit of word 0 and positions run from most to least
 * significant bit; the byte[] overloads use the same order with 8-bit words. Sizing helpers
 * compute word counts and single-bit helpers test, set and clear. The scanning and counting
 * helpers work through the constant mask and index tables. The bulk helpers combine two masks word
 * by word, mostly over only the words both arrays share.
 */
package com.selvolix.utils;

import com.selvolix.pool.IntArrayPool;

public final class BitMaskUtil {

    /**
     * Shared zero-length mask: isEmpty reports true for it and cardinality reports 0.
     */
    public static final int[] EMPTY_MASK = new int[0];

    /**
     * Entry k has the k highest bits set, so ANDing a word with it keeps positions 0..k-1; entry 0
     * keeps nothing and entry 2 keeps the top two bits, positions 0 and 1.
     */
    public static final int[] HIGH_BITS_MASKS = new int[]{
            0, Integer.MIN_VALUE, -1073741824, -536870912, -268435456, -134217728, -67108864,
            -33554432, -16777216, -8388608, -4194304, -2097152, -1048576, -524288, -262144, -131072, -65536, -32768,
            -16384, -8192, -4096, -2048, -1024, -512, -256, -128, -64, -32, -16, -8, -4, -2
    };

    /**
     * Entry k has the 31-k lowest bits set, so ANDing keeps positions k+1..31, strictly after k;
     * entry 0 clears only the sign bit (position 0) and entry 31 keeps nothing.
     */
    public static final int[] LOW_BITS_MASKS = new int[]{
            Integer.MAX_VALUE, 1073741823, 536870911, 268435455, 134217727, 67108863, 33554431,
            16777215, 8388607, 4194303, 2097151, 1048575, 524287, 262143, 131071, 65535, 32767, 16383, 8191, 4095, 2047,
            1023, 511, 255, 127, 63, 31, 15, 7, 3, 1, 0
    };


    public static final int[] TRAILING_ZERO_TABLE = new int[]{
            0, 1, 28, 2, 29, 14, 24, 3, 30, 22, 20, 15, 25, 17, 4, 8,
            31, 27, 13, 23, 21, 19, 16, 7, 26, 12, 18, 6, 11, 5, 10, 9
    };

    /**
     * Indexed by the top five bits of a single isolated bit multiplied by 0x077CB531;
     * numberOfTrailingZeros and ceilLog2 both return the entry found this way.
     */
    public static final int[] BIT_INDEX_TABLE = new int[]{
        31, 30, 3, 29, 2, 17, 7, 28, 1, 9, 11, 16, 6, 14, 27, 23,
        0, 4, 18, 8, 10, 12, 15, 24, 5, 19, 13, 25, 20, 26, 21, 22
    };


    /**
     * Word count is ceil(size/32): size 33 gives 1 + 1 = 2 words, while size 64 gives exactly 2;
     * the array is obtained from IntArrayPool.getCopy instead of with new.
     */
    public final static int[] allocateMask(int size) {
        return IntArrayPool.getCopy((size >> 5)
        + ((size & 31) == 0 ? 0 : 1));
    }

    /**
     * Same word count as allocateMask, but always a new zero-filled array.
     */
    public final static int[] createMask(int size) {
        return new int[(size >> 5)
        + ((size & 31) == 0 ? 0 : 1)];
    }

    public final static int wordsFor(int fields) {
        return (fields >> 5) + ((fields & 31) == 0 ? 0 : 1);
    }

    /**
     * Returns null, not an empty array, when no bit is set. The count comes first so the slot
     * count is known, then positions are walked from the highest down and slots filled from the
     * end, so indices come out ascending and the loop stops once all num slots are filled;
     * positions 3 and 7 set give {3, 7}.
     */
    public final static int[] toIndexArray(int[] mask) {
        assert mask != null;
        int num = cardinality(mask);
        if (num <= 0){
            return null;
        }
        int[] fields = IntArrayPool.getCopy(num);
        int fieldCnt = num -1;
        for (int i = (mask.length << 5) - 1; i >= 0 && fieldCnt >= 0; i--) {
            if (isSet(mask, i)){
                fields[fieldCnt--] = i;
            }
        }
        return fields;
    }

    public final static boolean isEmpty(int[] mask) {
        assert mask != null;
        for (int i = mask.length - 1; i >= 0; i--) {
            if (mask[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Positions past the end of the array read as unset instead of throwing; ~num & 31 equals
     * 31-(num&31), so num 5 tests bit 26 of word 0 and num 33 tests bit 30 of word 1.
     */
    public final static boolean isSet(int[] mask, int num) {
        assert mask != null && num >= 0;
        return mask.length > (num >> 5)
               && (mask[(num >> 5)] & (1 << (~num & 31))) != 0;
    }

    /**
     * Only positions 0..31 can be set, since num>>5 must be 0; any larger num returns false.
     */
    public final static boolean isSetInWord(int mask, int num) {
        assert num >= 0;
        return 1 > (num >> 5)
               && (mask & (1 << (~num & 31))) != 0;
    }

    /**
     * Same scheme with 8-bit words: num 10 tests bit 5 of byte 1, and positions past the array
     * read as unset.
     */
    public final static boolean isSet(byte[] mask, int num) {
        assert mask != null && num >= 0;
        return mask.length > (num >> 3)
               && (mask[num >> 3] & (1 << (~num & 7))) != 0;
    }

    /**
     * No length check here: a position past the last word throws ArrayIndexOutOfBoundsException,
     * so the mask must already hold wordsFor(num + 1) words; clear and testBit have the same
     * precondition.
     */
    public final static void set(int[] mask, int num) {
        assert mask != null && num >= 0;
        mask[num >> 5] |= (1 << (~num & 31));
    }

    public final static void set(byte[] mask, int num) {
        assert mask != null && num >= 0;
        mask[num >> 3] |= (1 << (~num & 7));
    }

    public final static void clear(int[] mask, int num) {
        assert mask != null && num >= 0;
        mask[num >> 5] &= ~(1 << (~num & 31));
    }

    public final static boolean testBit(int[] mask, int num) {
        assert mask != null && num >= 0;
        return (mask[num >> 5] & (1 << (~num & 31))) != 0;
    }


    /**
     * Looks only at positions strictly after startpos: LOW_BITS_MASKS[startpos & 31] drops
     * startpos and every earlier position of its word, later words are taken whole. ceilLog2 maps
     * the highest remaining bit, which holds the lowest remaining position, to an in-word index
     * added to the word base maskpos<<5. Returns -1 when nothing follows; startpos's word is read
     * unguarded, so it must lie inside the array.
     */
    public final static int nextSetBit(int[] mask, int startpos) {
        assert mask != null && startpos >= 0;
        int maskpos = startpos >> 5;
        int t = mask[maskpos] & LOW_BITS_MASKS[startpos & 31];
        if (t != 0){
            return (maskpos << 5) + ceilLog2(t);
        }
        for (maskpos++; maskpos < mask.length; maskpos++) {
            int m = mask[maskpos];
            if (m != 0){
                return (maskpos << 5) + ceilLog2(m);
            }
        }
        return -1;
    }

    /**
     * -x & x isolates the lowest set bit, which is the word's highest position; the product's top
     * five bits index BIT_INDEX_TABLE, and x = 0 leaves i at 0 and reads entry 0.
     */
    public final static int numberOfTrailingZeros(int x) {
        int i = -x & x;
        i *= 0x077CB531;
        i >>>= 27;
        return BIT_INDEX_TABLE[i];
    }


    /**
     * The shifts smear the highest set bit into every lower bit, and (x>>>1)+1 then leaves only
     * that bit, looked up like in numberOfTrailingZeros. x = 0 becomes 1 and gives the same answer
     * as x = 1; a negative x isolates the sign bit.
     */
    public final static int ceilLog2(int x) {
        x |= (x >>> 1);
        x |= (x >>> 2);
        x |= (x >>> 4);
        x |= (x >>> 8);
        x |= (x >>> 16);
        x = (x >>> 1) + 1;
        return BIT_INDEX_TABLE[(x * 0x077CB531) >>> 27];
    }

    /**
     * Scans from the last word down and uses the lowest bit of the first nonzero word, which is
     * its highest position; -1 when every word is zero.
     */
    public final static int lastSetBit(int[] x) {
        for (int i = x.length - 1; i >= 0; i--) {
            if (x[i] != 0){
                return (i << 5) + numberOfTrailingZeros(x[i]);
    }
        }
        return -1;
    }

    /**
     * Scans from word 0 up and uses the highest bit of the first nonzero word, which is its lowest
     * position; -1 when every word is zero.
     */
    public final static int firstSetBit(int[] x) {
        for (int i = 0; i < x.length; i++) {
            if (x[i] != 0) {
                return (i << 5) + ceilLog2(x[i]);
            }
        }
        return -1;
    }


    /**
     * Parallel popcount: each step adds neighbouring fields of 1, 2, 4, 8 and then 16 bits in
     * place, so x ends holding the count 0..32; 0xF0 yields 4.
     */
    public final static int bitCount(int x) {
        x = (x & 0x55555555) + ((x >>> 1) & 0x55555555);
        x = (x & 0x33333333) + ((x >>> 2) & 0x33333333);
        x = (x & 0x0f0f0f0f) + ((x >>> 4) & 0x0f0f0f0f);
        x = (x & 0x00ff00ff) + ((x >>> 8) & 0x00ff00ff);
        x = (x & 0x0000ffff) + ((x >>> 16) & 0x0000ffff);
        return x;
    }

    /**
     * Counts set positions of the word strictly before pos, so pos 0 counts nothing.
     */
    public final static int countBitsBelowInWord(int x, int pos) {
        return bitCount(x & HIGH_BITS_MASKS[pos & 31]);
    }

    /**
     * Counts set positions of the word strictly after pos, so pos 31 counts nothing.
     */
    public final static int countBitsAboveInWord(int x, int pos) {
        return bitCount(x & LOW_BITS_MASKS[pos & 31]);
    }


    public final static int cardinality(int[] mask) {
        assert mask != null;
        int cnt = 0;
        for (int i = mask.length - 1; i >= 0; i--) {
            cnt += bitCount(mask[i]);
        }
        return cnt;
    }


    /**
     * Number of set positions strictly below pos: the partial count in pos's word plus every
     * earlier word, so pos 33 counts position 32 and all of word 0; pos's word must exist.
     */
    public final static int countBitsUpTo(int[] mask, int pos) {
        assert mask != null;
        int i = pos >> 5;
        int count = countBitsBelowInWord(mask[i], pos);
        for (i--; i >= 0; i--) {
            count += bitCount(mask[i]);
    }
        return count;
    }

    /**
     * Number of set positions strictly above pos, so pos itself is not counted; pos's word must
     * exist.
     */
    public final static int countBitsFrom(int[] mask, int pos) {
        assert mask != null;
        int i = pos >> 5;
        int count = countBitsAboveInWord(mask[i], pos);
        for (i++; i < mask.length; i++) {
            count += bitCount(mask[i]);
    }
        return count;
    }



    /**
     * Compares only the first min(length) words, so bits in the longer array's extra words are
     * ignored and {1} equals {1, 5}.
     */
    public final static boolean sameBits(int[] first, int[] second) {
        assert first != null && second != null;
        for (int i = Math.min(second.length, first.length) - 1; i >= 0; i--) {
            if (second[i] != first[i]) {
            return false;
        }
        }
        return true;
    }

    /**
     * A bit in subset but not in container makes ~container & subset nonzero; only shared words
     * are checked, so subset bits past container's length pass.
     */
    public final static boolean containsAll(int[] container, int[] subset) {
        assert container != null && subset != null;
        for (int i = Math.min(container.length, subset.length) - 1; i >= 0; i--) {
            if ((~container[i] & subset[i]) != 0) {
            return false;
        }
        }
        return true;
    }

    /**
     * Same test against the union of both containers, over the words all three arrays share.
     */
    public final static boolean isSubsetOfUnion(int[] container1, int[] container2, int[] subset) {
        assert container1 != null && container2 != null && subset != null;
        for (int i = Math.min(container2.length, Math.min(container1.length, subset.length)) - 1; i >= 0; i--) {
            if ((~(container1[i] | container2[i]) & subset[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * startpos is a word index, not a bit position: every word from startpos to the end becomes
     * all ones.
     */
    public final static void setAllFrom(int[] words, int startpos) {
        for (int i = words.length - 1; i >= startpos; i--) {
            words[i] = -1;
        }
    }

    /**
     * Also takes a word index; clearBytesFrom below takes a byte index the same way.
     */
    public final static void clearAllFrom(int[] words, int startpos) {
        for (int i = words.length - 1; i >= startpos; i--) {
            words[i] = 0;
        }
    }

    public final static void clearBytesFrom(byte[] bytes, int startpos) {
        for (int i = bytes.length - 1; i >= startpos; i--) {
            bytes[i] = 0;
    }
    }

    public final static boolean intersects(int[] first, int[] second) {
        assert first != null && second != null;
        for (int i = Math.min(first.length, second.length) - 1; i >= 0; i--) {
            if ((first[i] & second[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Words of to past from's length are zeroed as if ANDed with zero, while extra words of from
     * are ignored.
     */
    public final static void andAssign(int[] from, int[] to) {
        assert from != null && to != null;
        if (to.length > from.length){
            int i;
            for (i = to.length - 1; i >= from.length; i--) {
                to[i] = 0;
    }
            for (; i >= 0; i--) {
                to[i] &= from[i];
            }
        } else {
            for (int i = to.length - 1; i >= 0; i--) {
                to[i] &= from[i];
            }

        }
    }


    /**
     * Same AND as andAssign; returns true when any word of to still has a bit set afterwards, so
     * to = {1} with from = {1} returns true.
     */
    public final static boolean andAssignChanged(int[] from, int[] to) {
        assert from != null && to != null;
        boolean res = false;
        if (to.length > from.length) {
            int i;
            for (i = to.length - 1; i >= from.length; i--) {
                to[i] = 0;
            }
            for (; i >= 0; i--) {
                to[i] &= from[i];
                if (to[i] != 0){
                    res = true;
                }
            }
        } else {
            for (int i = to.length - 1; i >= 0; i--) {
                to[i] &= from[i];
                if (to[i] != 0){
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Inverts every word, including bits past any logical size in the last word.
     */
    public final static void flipAll(int[] to) {
        assert to != null;
        for (int i = to.length - 1; i >= 0; i--) {
            to[i] ^= 0xFFFFFFFF;
        }
    }
    /**
     * Clears in to each bit set in from, over shared words only.
     */
    public final static void andNotAssign(int[] from, int[] to) {
        assert from != null && to != null;
        for (int i = Math.min(to.length, from.length) - 1; i >= 0; i--) {
            to[i] &= ~from[i];
        }
    }

    /**
     * The tail of to past from's length is left as is but still examined: returns true when any
     * bit of to is set after the clearing.
     */
    public final static boolean andNotAssignChanged(int[] from, int[] to) {
        assert from != null && to != null;
        boolean res = false;
        if (to.length > from.length) {
            int i;
            for (i = to.length - 1; i >= from.length; i--) {
                if (to[i] != 0){
                    res = true;
                }
            }
            for (; i >= 0; i--) {
                to[i] &= ~from[i];
                if (to[i] != 0){
                    res = true;
                }
            }
        } else {
            for (int i = to.length - 1; i >= 0; i--) {
                to[i] &= ~from[i];
                if (to[i] != 0){
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Only shared words are combined; bits of from past to's length are dropped.
     */
    public final static void orAssign(int[] from, int[] to) {
        assert from != null && to != null;
        for (int i = Math.min(to.length, from.length) - 1; i >= 0; i--) {
            to[i] |= from[i];
        }
    }

    public final static void xorAssign(int[] from, int[] to) {
        assert from != null && to != null;
        for (int i = Math.min(to.length, from.length) - 1; i >= 0; i--) {
            to[i] ^= from[i];
        }
    }


    /**
     * Character i shows position i, so the leftmost character is the sign bit of word 0 and each
     * word adds 32 characters.
     */
    public final static String toBinaryString(int[] mask) {
        assert mask != null;
        int len = mask.length << 5;
        char[] sb = new char[len];
        for (int i = len - 1; i >= 0; i--) {
            sb[i] = isSet(mask, i) ? '1' : '0';
        }
        return new String(sb);
    }
    /**
     * Same layout with eight characters per byte, position 0 first.
     */
    public final static String toBinaryString(byte[] mask) {
        assert mask != null;
        int len = mask.length << 3;
        char[] sb = new char[len];
        for (int i = len - 1; i >= 0; i--) {
            sb[i] = isSet(mask, i) ? '1' : '0';
        }
        return new String(sb);
    }
    /**
     * Thirty-two characters, leftmost being the sign bit.
     */
    public final static String toBinaryString(int mask) {
        int len = 32;
        char[] sb = new char[len];
        for (int i = len - 1; i >= 0; i--) {
            sb[i] = isSetInWord(mask, i) ? '1' : '0';
        }
        return new String(sb);
    }



}
