/*
 * Builds the LogWriter that matches the configured log format and holds the timestamp formatting
 * shared by writers. Buffered mode in the QoS maps to autoFlush off. Any unrecognised format falls
 * back to the same writer as ASCII.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvLogFormat;
import com.selvolix.mkv.qos.MkvLogFileQoS;

import java.io.DataOutput;

public class LogWriterFactory {
  
  public static LogWriter create(Mkv mkv, DataOutput out, MkvLogFileQoS qos) {
    MkvLogFormat logFormat = qos.getFormat();
    switch (logFormat.intValue()) {
      case MkvLogFormat.ASCII_code:
        return new ByteLogWriter(mkv, out, qos.getBuffer(),!qos.isBufferedMode(), qos.isThreadIdTraced());
      case MkvLogFormat.NATIVE_code:
        return new EncodedLogWriter(mkv, out, qos.getBuffer(),!qos.isBufferedMode(), qos.isThreadIdTraced());
      case MkvLogFormat.UTF8_code:
        return new TimestampedLogWriter(mkv, out, qos.getBuffer(),!qos.isBufferedMode(), qos.isThreadIdTraced());
      case MkvLogFormat.UNICODE_code:
        return new CharLogWriter(mkv, out, qos.getBuffer(),!qos.isBufferedMode(), qos.isThreadIdTraced());
      default:
        return new ByteLogWriter(mkv, out, qos.getBuffer(),!qos.isBufferedMode(), qos.isThreadIdTraced());
    }
  }

  /**
   * Indexed by usemsecs 0 to 3: the fraction digit count and the nanosecond divisor; for example,
   * index 1 gives 3 digits of milliseconds.
   */
  final static int[][]precisionTable = new int[][] {
      {2,10000000},
    {3,1000000},
    {4,100000},
    {6,1000}
  };


  public final static void formatTime(long nanos, char[] dateBuffer, int usemsecs)  {
    // Example: nanos 3723456789000 with usemsecs 1 gives 456789000 / 1000000 = 456, and 3723
    // seconds become 01:02:03, so the buffer reads 01:02:03:456; hours wrap at 24.
    int t = (int)Math.abs(nanos%1000000000L)/precisionTable[usemsecs][1];
    for (int i=precisionTable[usemsecs][0] -1; i>=0;--i)
    {
      dateBuffer[9+i] = (char)('0'+ t%10);
      t/=10;
    }
    int s=(int)(nanos/1000000000L);
    t=Math.abs(s%60);
    dateBuffer[6] = (char)('0' + (t/10)%10);
    dateBuffer[7] = (char)('0' + t%10);
    s/=60;
    t=Math.abs(s%60);
    dateBuffer[3] = (char)('0' + (t/10)%10);
    dateBuffer[4] = (char)('0' + t%10);
    s/=60;
    t=Math.abs(s%24);
    dateBuffer[0] = (char)('0' + (t/10)%10);
    dateBuffer[1] = (char)('0' + t%10);
  }

}
