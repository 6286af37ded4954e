/*
 * Stages encoded log output in an in-memory buffer and pushes it to a DataOutput on flush.
 * Subclasses format entries with the reusable char buffers below, which hold state between calls.
 * Depending on autoFlush, they flush after every entry or only when space runs short.
 */
package com.selvolix.mkv;

import com.selvolix.utils.MkvDataOutput;

import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

abstract class AbstractLogWriter implements LogWriter {

  protected static final Charset charset = Charset.forName("UTF-8");

  protected final String lineSeparator;
  protected final DataOutput out;
  protected final MkvDataOutput buffer;
  protected final boolean autoFlush;
  protected final boolean traceThreadId;

  /**
   * Writes the low digits of number right-aligned and zero-padded: 42 into four chars gives 0042,
   * and 12345 gives 2345.
   */
  public final static void writeDigits(long number, char[] buffer) {
    for (int i = 0; i < buffer.length; i++) {
      buffer[buffer.length - i - 1] =  (char) ('0' + (number % 10));
      number /= 10;
    }
  }

  /**
   * Template hh:mm:ss:ffffff; formatTime overwrites only the digit slots, so the colons stay
   * fixed.
   */
  protected final char[] dateBuffer = new char[] { '0', '0', ':', '0', '0', ':', '0', '0', ':', '0', '0', '0', '0', '0', '0'  };
  protected final char[] threadIdBuffer = new char[] {'0','0','0','0','0'};
  protected final char[] lengthBuffer = new char[] {'0','0','0','0'};

  /**
   * Visible timestamp length per precision index: eight clock chars, a colon, then 2, 3, 4 or 6
   * fraction digits.
   */
  protected final static int[] precisionLengths = new int[] {11,12,13,15};

  AbstractLogWriter(Mkv mkv, DataOutput out, int bufferSize, boolean autoFlush, boolean traceThreadId) {
    this.out = out;
    // The staging buffer is capped at 1024 bytes, whatever size is requested.
    this.buffer = new MkvDataOutput(Math.min(1024 , bufferSize), mkv);
    this.autoFlush = autoFlush;
    this.traceThreadId = traceThreadId;

    final String sysLineSeparator = System.getProperties().getProperty("line.separator");
    if (sysLineSeparator != null) {
      lineSeparator = sysLineSeparator;
    } else {
      lineSeparator = "\n";
    }
  }

  @Override
  public final void flush() throws IOException {
    out.write(buffer.getBuffer(), 0, buffer.size());
    buffer.reset();
  }

  final String formatThrowable(Throwable thrw) {
    final StringWriter ss = new StringWriter();
    thrw.printStackTrace(new PrintWriter(ss));
    return ss.toString();
  }
}
