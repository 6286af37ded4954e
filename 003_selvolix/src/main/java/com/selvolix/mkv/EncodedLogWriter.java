/*
 * Builds each log entry as a string in the same layout as the other writers, then encodes it with
 * the platform default charset. Length fields and return values therefore count encoded bytes, not
 * characters.
 */
package com.selvolix.mkv;

import java.io.DataOutput;
import java.io.IOException;

final class EncodedLogWriter extends AbstractLogWriter {

    /**
     * Create a stream based log writer
     */
    EncodedLogWriter(Mkv mkv, DataOutput out, int bufferSize, boolean autoFlush, boolean traceThreadId) {
        super(mkv, out, bufferSize, autoFlush, traceThreadId);
    }

    @Override
    public int write(long time, CharSequence msg, int usemsecs, Throwable thex) throws IOException {

        if(!autoFlush && msg.length() * 2 + 40 > buffer.remaining()) {
            flush();
        }
        int removeLen = 0;
        StringBuilder userMessage = new StringBuilder(msg.length() + lineSeparator.length());
        userMessage.append(msg).append(lineSeparator);
        removeLen =  lineSeparator.length();
        if (thex != null) {
            userMessage.append(formatThrowable(thex));
        }
        StringBuffer strBuff = new StringBuffer(userMessage.length() + 40);
        
        LogWriterFactory.formatTime(time, dateBuffer, usemsecs);
        strBuff.append(dateBuffer, 0, precisionLengths[usemsecs]);
        strBuff.append('|');
        // This is the encoded size of the message, separator and any stack text. With a one-byte
        // "\n" separator, "hello" gives 6, and the length field becomes 5.
        final int messageLenInBytes = userMessage.toString().getBytes().length;
        
        if(traceThreadId) {
            // Lowering removeLen by one counts the ':' after the thread id. With a "\n" separator,
            // "hello" gives threadIdBuffer.length + 6.
            --removeLen;
            writeDigits((threadIdBuffer.length + messageLenInBytes - removeLen), lengthBuffer);
            writeDigits(Thread.currentThread().getId(), threadIdBuffer);
            strBuff.append(lengthBuffer);
            strBuff.append('-').append(threadIdBuffer);
            strBuff.append(':');
        } else {
            writeDigits(messageLenInBytes - removeLen, lengthBuffer);
            strBuff.append(lengthBuffer);
            strBuff.append('-');
        }
        strBuff.append(userMessage);
                
        final byte[] bytes = strBuff.toString().getBytes();
        buffer.write(bytes);
        if(autoFlush) {
            flush();
        }
        // Returns the size of the whole encoded entry, timestamp and header included.
        return bytes.length;
    }

    @Override
    public int writeRaw(CharSequence msg) throws IOException {
        final byte[] bytes = msg.toString().getBytes();
        // With auto-flush the bytes go straight to the output instead of the buffer. Otherwise the
        // flush check uses twice the character count as a byte estimate.
        if(autoFlush) { 
            out.write(bytes);
        } else {
            if(msg.length() * 2 > buffer.remaining()) {
                flush();
            }
            buffer.write(bytes);
        }
        return bytes.length;
    }
}
