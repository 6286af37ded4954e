/*
 * Writes log entries in UTF-16, two bytes per character, using the layout timestamp, '|', length,
 * '-', optional thread id and ':', then message. The length field and the return values count
 * bytes.
 */
package com.selvolix.mkv;

import java.io.DataOutput;
import java.io.IOException;

final class CharLogWriter extends AbstractLogWriter {

    
    /**
     * Create a stream based log writer
     */
    CharLogWriter(Mkv mkv, DataOutput out, int bufferSize, boolean autoFlush, boolean traceThreadId) {
        super(mkv, out, bufferSize, autoFlush, traceThreadId);
    }

    @Override
    public int write(long time, CharSequence msg, int usemsecs, Throwable thex) throws IOException {

        // Headroom is doubled for two-byte characters: the buffer is flushed first when 2 ×
        // message length + 40 exceeds the free space.
        if(!autoFlush && msg.length() * 2 + 40 > buffer.remaining()) {
            flush();
        }
        int removeLen = 0;
        // Every message part ends with a separator, and any stack text follows it. removeLen keeps
        // that separator out of the length, so "hello" gives 10 and "hello" with 3 stack
        // characters gives 16.
        StringBuilder userMessage = new StringBuilder(msg.length() + lineSeparator.length());
        userMessage.append(msg).append(lineSeparator);
        removeLen =  lineSeparator.length();
        if (thex != null) {
            userMessage.append(formatThrowable(thex));
        }
        final int mark = buffer.size();
        
        LogWriterFactory.formatTime(time, dateBuffer, usemsecs);
        buffer.writeUtf16(dateBuffer, precisionLengths[usemsecs]);
        
        buffer.writeChar('|');
        if(traceThreadId) {
            // For "hello" the length is (threadIdBuffer.length + 1 + 5) × 2 bytes.
            writeDigits((threadIdBuffer.length + 1 + userMessage.length() - removeLen) * 2, lengthBuffer);
            writeDigits(Thread.currentThread().getId(), threadIdBuffer);
            buffer.writeUtf16(lengthBuffer);
            buffer.writeChar('-');
            buffer.writeUtf16(threadIdBuffer);
            buffer.writeChar(':');
        } else {
            writeDigits((userMessage.length() - removeLen) * 2, lengthBuffer);
            buffer.writeUtf16(lengthBuffer);
            buffer.writeChar('-');
        }
        buffer.writeUtf16Sequence(userMessage);
                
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
            buffer.writeUtf16Sequence(msg);
            flush();
            // The returned length is in bytes, two per character.
            len = msg.length() * 2;
        } else {
            if(msg.length() * 2 > buffer.remaining()) {
                flush();
            }
            buffer.writeUtf16Sequence(msg);
            len = msg.length() * 2;
        }
        return len;
    }
}
