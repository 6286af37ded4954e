/*
 * Writes log entries into the inherited buffer at one byte per character. Each entry is the
 * timestamp, '|', a length field, '-', optionally the thread id and ':', then the message. The
 * return value is the number of bytes the entry added to the buffer.
 */
package com.selvolix.mkv;

import java.io.DataOutput;
import java.io.IOException;

final class ByteLogWriter extends AbstractLogWriter {

    /**
     * Create a stream based log writer
     */
    ByteLogWriter(Mkv mkv, DataOutput out, int bufferSize, boolean autoFlush, boolean traceThreadId) {
        super(mkv, out, bufferSize, autoFlush, traceThreadId);
    }

    @Override
    public int write(long time, CharSequence msg, int usemsecs, Throwable thex) throws IOException {

        // Without auto-flush, the buffer is flushed first when the message plus 20 bytes of
        // headroom would not fit.
        if(!autoFlush && msg.length() + 20 > buffer.remaining()) {
            flush();
        }
        
        // With an exception, the message becomes text, separator, then stack text. removeLen keeps
        // the separator out of the length, so "ab" with 10 stack characters gives 12.
        int removeLen = 0;
        if (thex != null) {
            CharSequence excrpt = formatThrowable(thex);
            StringBuilder userMessage = new StringBuilder(msg.length() + excrpt.length());
            userMessage.append(msg).append(lineSeparator).append(excrpt);
            msg = userMessage;
            removeLen =  lineSeparator.length();
        }
        
        final int mark = buffer.size();
        
        LogWriterFactory.formatTime(time, dateBuffer, usemsecs);
        buffer.writeAscii(dateBuffer, precisionLengths[usemsecs]);
        
        buffer.writeByte('|');
        if(traceThreadId) {
            // With thread ids, the length also covers the id digits and the ':', so "hello" gives
            // threadIdBuffer.length + 1 + 5.
            writeDigits((threadIdBuffer.length + 1 + msg.length() - removeLen), lengthBuffer);
            writeDigits(Thread.currentThread().getId(), threadIdBuffer);
            buffer.writeAscii(lengthBuffer);
            buffer.writeByte('-');
            buffer.writeAscii(threadIdBuffer);
            buffer.writeByte(':');
        } else {
            writeDigits(msg.length() - removeLen, lengthBuffer);
            buffer.writeAscii(lengthBuffer);
            buffer.writeByte('-');
        }
        buffer.writeAscii(msg);
        // Only entries without an exception get a trailing separator; exception entries end with
        // the stack text.
        if(thex == null)
            buffer.writeBytes(lineSeparator);
        
        final int res = buffer.size() - mark;
        if(autoFlush) {
            flush();
        }
        return res;
    }

    @Override
    public int writeRaw(CharSequence msg) throws IOException {
        final int len;
        if(autoFlush) { 
            buffer.writeAscii(msg);
            flush();
            len = msg.length();
        } else {
            if(msg.length() > buffer.remaining()) {
                flush();
            }
            buffer.writeAscii(msg);
            len = msg.length();
        }
        return len;
    }
}
