/*
 * Presents the range start..end of another CharSequence as a CharSequence of its own without
 * copying, and can be pointed at a new range by calling wrap again. Index checks are made against
 * the window, and reads are passed to source with start added.
 */
package com.selvolix.utils;

public class CharSequenceWindow implements CharSequence {

    CharSequence source;
    int          start;
    int          end;

    /**
     * Rejects a reversed range or one outside the sequence; on failure the previous window stays
     * in place.
     */
    public void wrap(CharSequence sequence, int start, int end) {
        if (start >= 0 && end >= 0 && end <= sequence.length() && start<= end) {
            this.source = sequence;
            this.start = start;
            this.end = end;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public int length() {
        return end - start;
    }


    /**
     * Index 2 of a window starting at 5 reads source position 7.
     */
    public char charAt(int index) {
        int res;

        res = start + index;
        if (index < 0 || res >= end) {
            throw new IndexOutOfBoundsException();
        } else {
            return source.charAt(res);
        }
    }

    /**
     * Only checks both bounds against the window's length; a startIndex above endIndex is passed
     * on to source.
     */
    public CharSequence subSequence(int startIndex, int endIndex) {
        if (startIndex < 0 || endIndex < 0 || endIndex > (end - start)
                || (start + startIndex) > end) {
            throw new IndexOutOfBoundsException();
        } else {
            return source.subSequence(start + startIndex, start + endIndex);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(this.length());
		sb.append(this);
        return sb.toString();
    }

}
