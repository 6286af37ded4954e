package com.selvolix.mkv;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Every char is written as two bytes, so all length fields are doubled.
 */
final class MkvBufferedUNICODEWriter extends MkvBufferedWriterBase {

    // Primary constructor
    MkvBufferedUNICODEWriter(Mkv mkv, DataOutput out,
            int bufferSize, boolean autoFlush, boolean traceThreadId) {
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

        // Each character takes two bytes, plus a margin of 40 for the header.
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

        int before = outBuffer.size();

        // DATE
        printDateInBuffer(time, dateBuffer, usemsecs);
        outBuffer.writeChars(dateBuffer, dateBufferLength[usemsecs]);
        outBuffer.writeChar('|');
        if(traceThreadId){
            bytesToIgnore--;
            // For "abc" and "\n" without thread id, the value is (4-1)*2 = 6. With the id it is
            // (5+4-0)*2 = 18.
            printNumberInBuffer((threadIdBuffer.length+msg.length()-bytesToIgnore)*2, lineLengthBuffer);
            printNumberInBuffer(Thread.currentThread().getId(), threadIdBuffer);
            outBuffer.writeChars(lineLengthBuffer);
            outBuffer.writeChar('-');
            outBuffer.writeChars(threadIdBuffer);
            outBuffer.writeChar(':');
        }else{
            printNumberInBuffer((msg.length()-bytesToIgnore)*2, lineLengthBuffer);
            outBuffer.writeChars(lineLengthBuffer);
            outBuffer.writeChar('-');
        }
        outBuffer.writeChars(msg);

        int res = outBuffer.size() - before;
        // if autoflush is set, do flush
        if (autoFlush) {
            flush();
        }
        // return the number of bytes written
        return res;
    }

    /**
     * Write directly on the stream.
     *
     * @param msg
     * @return number of bytes written
     * @throws IOException
     */
    public int write(String msg) throws IOException {
        // Both paths write two bytes per char, and the count returned matches that.
        if (autoFlush) {
            out.writeChars(msg);
        } else {
            if (msg.length() * 2 > outBuffer.available()) {
                // we do not flush immediately; we are just trying to
                // avoid a buffer overflow
                flush();
            }
            outBuffer.writeChars(msg);
        }
        // return the number of bytes written
        return msg.length() * 2;
    }
}
