/*
 * Buffers DataOutput writes in memory while a background log thread appends them to a file, so
 * callers never wait on disk. Callers fill buf under this object's lock; the writer thread swaps
 * buf with t_buf under the same lock, writes t_buf to the file and resets it, so between swaps
 * only the writer touches t_buf. The writer is woken early once buf crosses half of limit. Writes
 * that would reach limit are dropped and counted, with marker lines recording the suspension and
 * resumption. When maxsize is positive the file is rotated to a numbered backup before it would
 * grow past maxsize, and close() stops the thread after a final drain.
 */
package com.selvolix.utils;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.qos.MkvQoS;

import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AsynchLogFileDataOutput implements DataOutput {
    /**
     * Filled by the write methods and swapped with t_buf by the writer thread, in both places
     * while holding this object's lock.
     */
    private OutputByteBuffer buf;
    private OutputByteBuffer t_buf;
    private final writerThread writer;
    private final int limit;
    private int lost;
    private Thread writer_t;

    public AsynchLogFileDataOutput(Mkv mkv, String filepath, int limit, int sleep, long maxsize) {
      // A limit below 1024 is raised to 1024, and the raised value sets both the drop threshold
      // and the half-full wake point.
      if (limit < 1024) { limit = 1024; }
      buf = new OutputByteBuffer(limit, mkv);
      t_buf = new OutputByteBuffer(limit,mkv);
      this.limit = limit;
      writer = new writerThread(this, filepath, sleep, maxsize);
      
      writer_t = mkv.getMkvThread(MkvQoS.ThreadCategory.LOG, writer);
      writer_t.setName("LOG(" + filepath + ")");
      writer_t.start();
    }

    public void close() throws IOException {
      writer.close();
      try {
        // If the writer thread itself calls close, joining would only block for the whole timeout,
        // so the join is skipped; otherwise close waits at most two seconds for the final drain.
        if (writer_t != Thread.currentThread()) {
          writer_t.join(2000);
        }
      } catch (InterruptedException e) { };
    }

    /**
     * Decides whether towrite more bytes may go into buf. With limit 1024 (half 512), size 500
     * plus 20 crosses 512 and wakes the writer. Size 1010 plus 20 gives 1030, which is not below
     * 1024, so the write is refused and counted in lost.
     */
    synchronized boolean checkState(int towrite) throws IOException {
      int size = buf.size();
      int half = limit / 2;

      // Only the write that crosses the half mark notifies. Setting wakeup as well means a writer
      // that has not yet reached wait() skips the wait.
      if (size <= half && size + towrite > half) { // Half full. Awake thread
        synchronized (writer) {writer.wakeup = true; writer.notify();}
      }

      if (size + towrite < limit) {
        // The first accepted write after a run of refusals first records how many writes were
        // dropped.
        if (lost > 0) {
          writeBytes_nochk("# Logging Resumed - " + lost + " messages lost\n");
          lost = 0;
        }

        return true;
      } else {
        // Only the first refusal in a run writes the suspension line. It goes through
        // writeBytes_nochk, so it is added even though buf is at its limit.
        if (lost == 0) {
          writeBytes_nochk("# Logging Suspended (Logging buffer full)\n");
        }

        lost++;
        return false;
      }
    }

    // Used to write data even if buffer is overloaded
    public synchronized void writeBytes_nochk(String str)
      throws IOException {
        buf.writeBytes(str);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (checkState(len))
            buf.write(b, off, len);
    }

    public synchronized void write(byte[] b) throws IOException {
        if (checkState(b.length)) buf.write(b);
    }

    public synchronized void write(int v) throws IOException {
        if (checkState(1))
            buf.write(v);
    }

    public synchronized void writeBoolean(boolean v) throws IOException {
        if (checkState(1))
            buf.writeBoolean(v);
    }

    public synchronized void writeByte(int v) throws IOException {
        if (checkState(1))
            buf.writeByte(v);
    }

    public synchronized void writeBytes(String str)
        throws IOException {
        if (checkState(str.length()))
            buf.writeBytes(str);
    }

    public synchronized void writeChar(int v)
        throws IOException {
        if (checkState(2))
            buf.writeChar(v);
    }

    public synchronized void writeChars(String str)
        throws IOException {
        // Reserves two bytes per char, matching what writeChars emits.
        if (checkState(str.length() * 2))
            buf.writeChars(str);
    }

    public synchronized void writeDouble(double v)
        throws IOException {
        if (checkState(8))
            buf.writeDouble(v);
    }

    public synchronized void writeFloat(float v)
        throws IOException {
        if (checkState(4))
            buf.writeFloat(v);
    }

    public synchronized void writeInt(int v)
        throws IOException {
        if (checkState(4))
            buf.writeInt(v);
    }

    public synchronized void writeLong(long v)
        throws IOException {
        if (checkState(8))
            buf.writeLong(v);
    }

    public synchronized void writeShort(int v)
        throws IOException {
        if (checkState(2))
            buf.writeShort(v);
    }

    public synchronized void writeUTF(String str)
        throws IOException {
        // Reserves two bytes per char for the limit check; the byte count writeUTF actually
        // produces can differ from this figure.
        if (checkState(str.length() * 2))
            buf.writeUTF(str);
    }

    class writerThread implements Runnable {
      /**
       * Volatile so that the loops in run() see close() from another thread without taking a lock.
       */
      private volatile boolean run = true;
      private String filepath; /* Log file path */
      private int sleep; /* Sleep time for sync thread */
      private RandomAccessFile bout; /* Output stream */
      private long filesize = 0; /* Current size of the file */
      private long maxsize;
      /**
       * sleep() clears this flag after each wait, so one request wakes the writer once.
       */
      private boolean wakeup; /* Set by the half-full notify, guarded by this */

      private static final int errTimeout = 10000;

      writerThread(AsynchLogFileDataOutput inner, String filepath, int sleep, long maxsize) {
        this.filepath = filepath;
        this.sleep = sleep;
        this.maxsize = maxsize;
      }

      synchronized void close() {
        run = false;
        notify();
      }

      private void open() {
        try {
          // Mode rws makes each write reach storage synchronously, including metadata; seeking to
          // the current length appends to an existing log.
          bout = new RandomAccessFile(filepath, "rws");
          filesize = bout.length();
          bout.seek(filesize);
        } catch (IOException e) {
          // A null bout tells run() to retry opening after errTimeout.
          bout = null;
        }
      }

      /**
       * Renames the log to the first unused "<filepath>.N", starting at N = 1, then reopens a
       * fresh file at filepath. If the rename fails, bout stays null and run() retries.
       */
      private void backup() {
        closeFile();

        int count = 1;

        File file = new File(filepath);
        File bak_file = new File(filepath + "." + count);

        while(bak_file.exists()) {
          ++count;
          bak_file = new File(filepath + "." + count);
        }

        if (!file.renameTo(bak_file)) {return;}

        open();
      }

      private void closeFileIfNotValid() {
        if (bout == null) return;
        try {
          // A still-valid descriptor keeps the handle open, so the failed bytes are retried on it.
          if (bout.getFD().valid())
            return;
          closeFile();
        } catch (IOException e) {
          closeFile();
        }
      }

      private void closeFile() {
        if (bout == null) return;
        try { bout.close(); } 
        catch (IOException e) { }
        finally {
          // filesize is reset so that a later open() counts from the reopened file's length.
          filesize = 0;
          bout = null;
        }
      }

      public void sleep(int timeout) {
        try {
          synchronized(this) {
            // The flag is checked under the same lock that notify uses, so a half-full signal sent
            // earlier skips the wait. After close() sets run to false, the writer no longer waits.
            if (!wakeup && run) wait(timeout);
            wakeup = false;
          }
        } catch (InterruptedException e) {}
      }

      public void run() {
        if (bout == null) {open();}

        // main loop: while (run==true) write data to file
        while (run) {

        // wait for data to be available
          while (t_buf.size() == 0 && run) {
            // sleep on condition. If awaken, data is already available
            boolean doSleep = false;

            // Sleeping is skipped when buf is already at least half full, so a backlog is drained
            // at once.
            synchronized(AsynchLogFileDataOutput.this) {
              if (buf.size() < limit / 2) {
                doSleep = true;
              }
            }

            if (doSleep) {
              sleep(sleep);
            }

            // swap buffers (if any data is available)
            synchronized(AsynchLogFileDataOutput.this) {
              // Hands the filled buffer to this thread and gives callers the empty one. If buf was
              // also empty, t_buf stays empty and the loop goes round again.
              OutputByteBuffer tmp = t_buf;
              t_buf = buf;
              buf = tmp;
            }
          }

          // Reached with t_buf holding data. If the file cannot be opened, the data stays in t_buf
          // and is written on a later pass.
          if (bout == null) {
            open();
            if (bout == null) {
              sleep(errTimeout);
              continue;
            }
          }


          // dump buffer to output stream
          if (bout != null) {
            // With maxsize 1000, filesize 900 and wsize 200, 1100 exceeds 1000, so the file is
            // rotated before writing and the 200 bytes start the new file; a chunk larger than
            // maxsize still goes alone into a fresh file.
            int wsize = t_buf.size();
            if (wsize > 0) {
              // Check and backup if file would exceed maxsize

              if (maxsize > 0 && filesize + wsize > maxsize) {
                backup();
                if (bout == null) {
                  sleep(errTimeout);
                  continue;
                }
              }
              try {
                bout.write(t_buf.getByteArray(), 0, wsize);
                filesize += wsize;

                // t_buf is reset only after a successful write, so after an exception the same
                // bytes are written again on the next pass.
                t_buf.reset();
              } catch (EOFException eof) {
                // An EOFException always drops the handle, forcing a reopen and a fresh read of
                // the file length.
                closeFile();
                sleep(errTimeout);
              } catch (IOException ioe) { 
                closeFileIfNotValid();
                sleep(errTimeout);
              }
            }
          }
        }

      // write out what is still buffered before closing
      if (bout == null) {open();}
      if (bout != null) {
        try {
          // The first pass writes t_buf and swaps in buf; the second writes what callers had left
          // in buf. These writes do not update filesize or go through the maxsize check.
          for (int i = 0; i < 2; i++) {
            if (t_buf.size() > 0) {
              bout.write(t_buf.getByteArray(), 0, t_buf.size());
              t_buf.reset();
            }
            synchronized(AsynchLogFileDataOutput.this) {
              OutputByteBuffer tmp = t_buf;
              t_buf = buf;
              buf = tmp;
            }
          }
        } catch (IOException e) { }
      }

      // clean-up, free OS resources
      closeFile();
    }
    }
}
