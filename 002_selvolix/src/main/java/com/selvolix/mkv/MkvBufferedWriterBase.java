/*
 * Shared state and helpers for the log writers. Subclasses format the time into dateBuffer and
 * zero-padded numbers into lineLengthBuffer and threadIdBuffer, then append to outBuffer. flush
 * copies whatever outBuffer holds to out and empties it. The char arrays are reused on every call.
 */
package com.selvolix.mkv;

import com.selvolix.utils.OutputByteBuffer;

import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

/**
 * The MkvBufferedWriter.
 *
 */
abstract class MkvBufferedWriterBase implements MkvBufferedWriter {

    protected static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Characters of dateBuffer used for usemsecs 0 to 3: the nine characters of "HH:MM:SS:" plus
     * 2, 3, 4 or 6 fraction digits.
     */
    protected static final int[] dateBufferLength = {11, 12, 13, 15};

    /**
     * usemsecs must be 0 to 3. Example: nanos 3723456789000 with usemsecs 1 gives fraction
     * 456789000/1000000 = 456, seconds 3723 giving 03, minutes 62%60 = 02 and hours 1, so the
     * buffer starts "01:02:03:456".
     */
    static final void printDateInBuffer(long nanos, char[] dateBuffer, int usemsecs) {

        final int[][] divider = {{2, 10000000}, {3, 1000000}, {4, 100000}, {6, 1000}};

        long n = Math.abs(nanos % 1000000000) / divider[usemsecs][1];
        int t = (int) n;
        for (int i = divider[usemsecs][0] - 1; i >= 0; --i) {
            dateBuffer[9 + i] = (char) ('0' + (t % 10));
            t /= 10;
        }

        int s = (int) (nanos / 1000000000);
        {
            t = Math.abs(s % 60);
            dateBuffer[6] = (char) ('0' + (t / 10) % 10);
            dateBuffer[7] = (char) ('0' + (t % 10));
        }
        s /= 60;
        {
            t = Math.abs(s % 60);
            dateBuffer[3] = (char) ('0' + (t / 10) % 10);
            dateBuffer[4] = (char) ('0' + (t % 10));
        }
        s /= 60;
        {
            t = Math.abs(s % 24);
            dateBuffer[0] = (char) ('0' + (t / 10) % 10);
            dateBuffer[1] = (char) ('0' + (t % 10));
        }
    }

    /**
     * Right-aligns the decimal digits and pads on the left with '0'; extra high digits are
     * dropped, so 42 in four chars is "0042" and 123456 is "3456".
     */
    public static final void printNumberInBuffer(long number, char[] buffer) {
        String idStr = String.valueOf(number);
        int len = idStr.length();

        for (int i = 0; i < buffer.length; ++i) {
            if (i < len) {
                buffer[buffer.length - i - 1] = idStr.charAt(len - i - 1);
            } else {
                buffer[buffer.length - i - 1] = '0';

            }
        }
    }

    // protected fields
    protected final DataOutput out;
    protected final OutputByteBuffer outBuffer;
    protected final boolean autoFlush;
    protected final boolean traceThreadId;
    // preallocated fixed buffer for timings
    protected final char[] dateBuffer
            = {'0', '0', ':', '0', '0', ':', '0', '0', ':', '0', '0', '0', '0', '0', '0'};
    protected final char[] threadIdBuffer = {'0', '0', '0', '0', '0'};

    protected final char[] lineLengthBuffer = {'0', '0', '0', '0'};
    protected final String mkvLineSeparator;

    MkvBufferedWriterBase(Mkv mkv, DataOutput out, int bufferSize, boolean autoFlush, boolean traceThreadId) {
        this.out = out;
        // Buffer capacity is capped at 1024 bytes whatever bufferSize asks for.
        outBuffer = new OutputByteBuffer(Math.min(1024, bufferSize), mkv);
        this.autoFlush = autoFlush;
        this.traceThreadId = traceThreadId;
        String sysLineSeparator = System.getProperties().getProperty("line.separator");
        if (sysLineSeparator != null) {
            mkvLineSeparator = sysLineSeparator;
        } else {
            mkvLineSeparator = "\n";
        }
    }
    // public methods

    /**
     * Flush the underlying stream.
     *
     * @throws IOException
     */
    public final void flush() throws IOException {
        // If the write throws, reset is skipped and the buffered bytes stay.
        out.write(outBuffer.getByteArray(), 0, outBuffer.size());
        outBuffer.reset();
    }
    // private/final methods

    final String getStackTraceAsString(Throwable thrw) {
        StringWriter ss = new StringWriter();
        thrw.printStackTrace(new PrintWriter(ss));
        return ss.toString();
    }

}
