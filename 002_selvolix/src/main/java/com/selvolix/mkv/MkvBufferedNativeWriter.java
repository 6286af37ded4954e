package com.selvolix.mkv;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Text is encoded with the platform default charset via String.getBytes().
 */
final class MkvBufferedNativeWriter extends MkvBufferedWriterBase {

    // primary constructor
    MkvBufferedNativeWriter(Mkv mkv, DataOutput out, int bufferSize, boolean autoFlush, boolean traceThreadId) {
        super(mkv, out, bufferSize, autoFlush, traceThreadId);
    }
    // public methods

    /**
     * Write a log message directly into a formatted output stream.
     *
     * @param time the time in nanoseconds
     * @param msg the message
     * @param usemsecs the sub-second precision index
     * @param thrw the exception stack trace or null
     * @return number of bytes written
     * @throws IOException
     */
    public int write(long time, String msg, int usemsecs, Throwable thrw) throws IOException {
        // This uses twice the character count plus 40 as an estimate of the encoded size before
        // encoding.
        if (!autoFlush && msg.length() * 2 + 40 > outBuffer.available()) {
            // we do not flush immediately; we are just trying to
            // avoid a buffer overflow
            flush();
        }
        msg = msg + mkvLineSeparator;
        int bytesToIgnore = mkvLineSeparator.length();
        if (thrw != null) {
            msg += getStackTraceAsString(thrw);
        }
        // The whole line is built as text and encoded once, so multi-byte characters are counted
        // in bytes.
        StringBuffer strBuff = new StringBuffer(msg.length() + 40);
        // DATE
        printDateInBuffer(time, dateBuffer, usemsecs);
        strBuff.append(dateBuffer, 0, dateBufferLength[usemsecs]);
        // CHECK IF THREADID ACTIVE
        strBuff.append('|');
        if (traceThreadId) {
            bytesToIgnore--;
            // The message part of the length counts encoded bytes, while the thread id part counts
            // its 5 characters.
            printNumberInBuffer(threadIdBuffer.length + msg.getBytes().length - bytesToIgnore,
                    lineLengthBuffer);
            printNumberInBuffer(Thread.currentThread().getId(),
                    threadIdBuffer);
            strBuff.append(lineLengthBuffer);
            strBuff.append('-');
            strBuff.append(threadIdBuffer);
            strBuff.append(':');
        } else {
            printNumberInBuffer(msg.getBytes().length - bytesToIgnore, lineLengthBuffer);
            strBuff.append(lineLengthBuffer);
            strBuff.append('-');
        }
        strBuff.append(msg);

        // The returned count is the encoded size of the whole line, header included.
        byte[] bytes = strBuff.toString().getBytes();
        outBuffer.write(bytes);
        // if autoflush is set, do flush
        if (autoFlush) {
            flush();
        }
        // return the number of bytes written
        return bytes.length;
    }

    /**
     * Write directly on the stream.
     *
     * @param msg
     * @return number of bytes written
     * @throws IOException
     */
    public int write(String msg) throws IOException {
        byte[] bytes = msg.getBytes();
        if (autoFlush) {
            out.write(bytes);
        } else {
            // Twice the character count serves as the estimate of the encoded size.
            if (msg.length() * 2 > outBuffer.available()) {
                // we do not flush immediately; we are just trying to
                // avoid a buffer overflow
                flush();
            }
            outBuffer.write(bytes);
        }
        // return the number of bytes written
        return bytes.length;
    }
}
