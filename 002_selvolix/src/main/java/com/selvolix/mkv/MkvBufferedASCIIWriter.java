package com.selvolix.mkv;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Line layout: time, '|', 4-digit length, '-', then optionally a 5-digit thread id and ':', then
 * the message, line separator and optional stack trace.
 */
final class MkvBufferedASCIIWriter extends MkvBufferedWriterBase {

    // Primary constructor
    MkvBufferedASCIIWriter(Mkv mkv, DataOutput out,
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
        // The margin of 20 is checked against the bare message, before the separator and any stack
        // trace are appended.
        if (!autoFlush && msg.length() + 20 > outBuffer.available()) {
            // we do not flush immediately; we are just trying to
            // avoid a buffer overflow
            flush();
        }
        msg = msg + mkvLineSeparator;
        // The length field excludes the line separator. With thread id on, it also counts the id
        // and ':'. For "abc" and "\n": "0003", or 5+4-0=9 with the id.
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
            printNumberInBuffer(threadIdBuffer.length+msg.length()-bytesToIgnore, lineLengthBuffer);
            printNumberInBuffer(Thread.currentThread().getId(), threadIdBuffer);
            outBuffer.writeBytes(lineLengthBuffer);
            outBuffer.writeByte('-');
            outBuffer.writeBytes(threadIdBuffer);
            outBuffer.writeByte(':');
        }else{
            printNumberInBuffer(msg.length()-bytesToIgnore, lineLengthBuffer);
            outBuffer.writeBytes(lineLengthBuffer);
            outBuffer.writeByte('-');
        }
        outBuffer.writeBytes(msg);
        // The count includes the date and length header, not just the message.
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
        // In autoflush mode the buffer is emptied after every formatted write, so writing straight
        // to out keeps lines in order.
        if (autoFlush) {
            out.writeBytes(msg);
        } else {
            if (msg.length() > outBuffer.available()) {
                // we do not flush immediately; we are just trying to
                // avoid a buffer overflow
                flush();
            }
            outBuffer.writeBytes(msg);
        }
        // return the number of bytes written
        return msg.length();
    }

}
