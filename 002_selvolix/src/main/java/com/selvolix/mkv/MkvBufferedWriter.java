/*
 * Common contract for log writers: write a timestamped log line, write raw text, and flush
 * buffered output.
 */
package com.selvolix.mkv;

import java.io.IOException;

/**
 * The generic buffered writer.
 *
 */
public interface MkvBufferedWriter {

    public int write(long time, String msg, int usemsecs, Throwable thrw) throws IOException;

    public int write(String msg) throws IOException;

    // Output flushing
    public void flush() throws IOException;
}
