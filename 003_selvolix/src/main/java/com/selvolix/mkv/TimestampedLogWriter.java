/*
 * Writes each entry as a timestamp, '|', a four-digit length, '-', an optional five-digit thread
 * id and ':', then the UTF-8 message, line separator and any stack trace. The length field counts
 * the UTF-8 bytes after the header, minus the separator. Both write and writeRaw return the number
 * of bytes added to the buffer.
 */
package com.selvolix.mkv;

import java.io.DataOutput;
import java.io.IOException;

final class TimestampedLogWriter extends AbstractLogWriter {

  TimestampedLogWriter(Mkv mkv, DataOutput out, int bufferSize, boolean autoFlush, boolean traceThreadId) {
    super(mkv, out, bufferSize, autoFlush, traceThreadId);
  }

  @Override
  public int write(long time, CharSequence msg, int usemsecs, Throwable thrw) throws IOException {
    // In buffered mode, flushes first when twice the message length plus 20 exceeds the space
    // left.
    if (!autoFlush && msg.length() *2 + 20 > buffer.remaining())
      flush();

    // Creating user message
    StringBuilder userMessage = new StringBuilder(msg.length() + lineSeparator.length());
    userMessage.append(msg);
    userMessage.append(lineSeparator);
    int bytesToIgnore = lineSeparator.length();
    if (thrw != null)
      userMessage.append(formatThrowable(thrw));

    // Writing the timestamp and the message length
    int before = buffer.size();
    LogWriterFactory.formatTime(time, dateBuffer,usemsecs);
    buffer.writeCharArrayLen(dateBuffer, precisionLengths[usemsecs]);
    buffer.writeByte('|');

    int messageLenInBytes = userMessage.toString().getBytes(charset).length;

    if (traceThreadId) {
      // The thread field adds six bytes: for hello with separator \n, 6 + 6 - 1 = 11 gives 0011,
      // versus 0005 without it.
      writeDigits((threadIdBuffer.length +1 +  messageLenInBytes) -bytesToIgnore, lengthBuffer);
      writeDigits(Thread.currentThread().getId(), threadIdBuffer);
      buffer.writeCharArray(lengthBuffer);
      buffer.writeByte('-');
      buffer.writeCharArray(threadIdBuffer);
      buffer.writeByte(':');
    } else {
      writeDigits(messageLenInBytes -bytesToIgnore, lengthBuffer);
      buffer.writeCharArray(lengthBuffer);
      buffer.writeByte('-');
    }
    buffer.writeUtf8String(userMessage);
    int res = buffer.size() - before;
    if (autoFlush)
      flush();
    return res;
  }

  @Override
  public int writeRaw(CharSequence msg) throws IOException {
    int before, after;
    if (autoFlush) {
      before = buffer.size();
      buffer.writeUtf8String(msg);
      after = buffer.size();
      flush();
    } else {
      // Buffered mode flushes ahead only when twice the char count would not fit.
      if ((msg.length() *2) > buffer.remaining())
        flush();
      before = buffer.size();
      buffer.writeUtf8String(msg);
      after = buffer.size();
    }
    return after - before;
  }

}
