package com.selvolix.mkv;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Length fields count UTF-8 bytes, so "é" adds 2 rather than 1.
 */
final class MkvBufferedUTF8Writer extends MkvBufferedWriterBase {

    // Primary constructor
    MkvBufferedUTF8Writer(Mkv mkv, DataOutput out,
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

        // Twice the character count plus 20 estimates the encoded size before the separator and
        // stack trace are added.
        if (!autoFlush && msg.length() * 2 + 20 > outBuffer.available()) {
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

        printDateInBuffer(time, dateBuffer, usemsecs);
        outBuffer.writeBytes(dateBuffer, dateBufferLength[usemsecs]);
        outBuffer.writeByte('|');
        
        if(traceThreadId){
            bytesToIgnore--;
            printNumberInBuffer(threadIdBuffer.length+msg.getBytes(UTF8_CHARSET).length-bytesToIgnore,
                lineLengthBuffer);
            printNumberInBuffer(Thread.currentThread().getId(), threadIdBuffer);
            outBuffer.writeBytes(lineLengthBuffer);
            outBuffer.writeByte('-');
            outBuffer.writeBytes(threadIdBuffer);
            outBuffer.writeByte(':');
        }else{
            
            printNumberInBuffer(msg.getBytes(UTF8_CHARSET).length-bytesToIgnore,
                lineLengthBuffer);
            outBuffer.writeBytes(lineLengthBuffer);
            outBuffer.writeByte('-');
        }

        outBuffer.writeUTF(msg);
        // The byte count comes from the buffer size difference, so it includes everything writeUTF
        // emits.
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
        int before, after;
        // Unlike the other writers, autoflush here still goes through the buffer, and any bytes
        // buffered earlier are written first.
        if (autoFlush) {
            before = outBuffer.size();
            outBuffer.writeUTF(msg);
            after = outBuffer.size();
            flush();
        } else {
            if (msg.length() * 2 > outBuffer.available()) {
                // we do not flush immediately; we are just trying to
                // avoid a buffer overflow
                flush();
            }
            before = outBuffer.size();
            outBuffer.writeUTF(msg);
            after = outBuffer.size();
        }
        // return the number of bytes written
        return after - before;
    }
}
