/*
 * Contract for log sinks: timestamped entries, raw text without a timestamp, and flushing buffered
 * output.
 */
package com.selvolix.mkv;

import java.io.IOException;

public interface LogWriter {

  int write(long time, CharSequence msg, int usemsecs, Throwable thrw) throws IOException;

  int writeRaw(CharSequence msg) throws IOException;

  void flush() throws IOException;
}
