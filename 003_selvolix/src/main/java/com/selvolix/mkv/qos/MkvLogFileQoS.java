/*
 * Holds log file settings: format, level, size cap, thread-id tracing and one of three write
 * modes. The mode is kept as two flags, synchronous and buffered. Each mode setter writes both
 * flags, so at most one is true, and with neither set, as by default, the asynchronous mode holds.
 * The mode setters also overwrite the flush interval and buffer, so the last mode call decides all
 * four fields.
 */
package com.selvolix.mkv.qos;

import com.selvolix.mkv.enums.MkvLogFormat;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The MkvLogFileQoS class is used to specify the log file parameters to be
 * used by a MKV application for diagnostics.
 *
 */
@Keep
@KeepPublicClassMemberNames
public class MkvLogFileQoS {

  private MkvLogFormat format = MkvLogFormat.ASCII;
  /**
   * The default level is 3, and setLevel accepts any int without a range check.
   */
  private int level = 3;
  private int buffer = 128 * 1024;
  private int flushInterval = 0;
  private boolean synchronous = false;
  private boolean buffered = false;
  /**
   * 1024 * 1024 * 1024 is 1073741824 (2^30), computed as an int and widened to long; it fits below
   * Integer.MAX_VALUE.
   */
  private long maxLogSize = 1024 * 1024 * 1024;
  private boolean threadIdTraced = true;

  public void setFormat(MkvLogFormat format) {
    this.format = format;
  }

  public MkvLogFormat getFormat() {
    return format;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  // Log tracing will be performed asynchronously
  public void setAsynchronousMode(int flushInterval, int bufferLimit) {
    this.synchronous = false;
    this.buffered = false;
    this.flushInterval = flushInterval;
    this.buffer = bufferLimit;
  }

  // Log tracing will be performed synchronously
  public void setSynchronousMode() {
    this.synchronous = true;
    this.buffered = false;
    this.flushInterval = 0;
    // Synchronous mode takes no arguments, so buffer returns to its 131072 default and the flush
    // interval to 0.
    this.buffer = 128 * 1024;
  }

  // Log tracing will be performed in buffered mode
  public void setBufferedMode(int flushInterval, int bufferSize) {
    this.synchronous = false;
    this.buffered = true;
    this.flushInterval = flushInterval;
    this.buffer = bufferSize;
  }

  public boolean isAsynchronousMode() {
    return !synchronous && !buffered;
  }

  public boolean isSynchronousMode() {
    return synchronous && !buffered;
  }

  public boolean isBufferedMode() {
    return !synchronous && buffered;
  }

  public int getFlushInterval() {
    return flushInterval;
  }

  public int getBuffer() {
    return buffer;
  }

  public int getLevel() {
    return level;
  }

  public long getMaxLogSize() {
    return maxLogSize;
  }

  public void setMaxLogSize(long maxLogSize) {
    this.maxLogSize = maxLogSize;
  }

  public void setThreadIdTraced(boolean threadIdTraced) {
    this.threadIdTraced = threadIdTraced;
  }

  public boolean isThreadIdTraced() {
    return threadIdTraced;
  }
}
