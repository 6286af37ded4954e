/*
 * Writes log messages to a file named baseName_dd_MM_yyyy.log in the log manager's directory,
 * using an asynchronous or synchronous file as the QoS selects. Each write runs under the instance
 * lock. It reopens a failed file at most once a minute, switches to a new file when the local day
 * changes and checks free disk space once a minute. It then writes the message with or without a
 * header. After the lock is released, a new file gets its time-zone line, and at level 100 the
 * constants and properties too, and split listeners are told. Any I/O error closes the file and
 * sets failed, so later messages are dropped until a reopen succeeds.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.qos.MkvLogFileQoS;
import com.selvolix.utils.AsyncLogFile;
import com.selvolix.utils.FlaggedDataOutput;
import com.selvolix.utils.MkvConstants;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.SyncLogFile;
import com.selvolix.utils.TimestampProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class MkvFileLog implements MkvLog, MkvLogExt {
    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by all logs, so it is only
     * used inside synchronized(dateFormat).
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "dd_MM_yyyy");

    private final Mkv mkv;
    private final MkvLogFileQoS qos;
    private final String baseName;

    /**
     * 86,400,000,000,000 ns. Dividing a time by this gives a day index, which decides when to
     * switch files.
     */
    private final static long nanosPerDay = 24 * 60 * 60000L * 1000000L;
    private final TimestampProvider clock = new TimestampProvider();

    /**
     * Counts writes in progress. The counter rises before writeInternal and falls in a finally
     * block, and the same counter is handed to each AsyncLogFile.
     */
    private final AtomicInteger pendingWrites = new AtomicInteger();

    FlaggedDataOutput file;
    LogWriter writer;
    boolean headerEnabled;
    boolean drecorderFile;

    /**
     * handleError sets this. While it is true, writes do nothing except try to reopen once 60 s
     * have passed since lastTimeNanos.
     */
    boolean failed = false;
    private final int minUsableSpaceMb;
    /**
     * Time of the last write or file init. A value of 0 turns off the day-change check, and while
     * failed is true this value also times the reopen retries.
     */
    long lastTimeNanos = 0;

    /**
     * add calls that pass a level drop messages below this value. add calls without a level drop
     * messages only when this value is 0.
     */
    int level;

    private HashSet<LogSplitListener> splitListeners = new HashSet<LogSplitListener>();

    /*
     * constructor
     */
    MkvFileLog(Mkv mkv, String name, MkvLogFileQoS qos, boolean addHeaderToTraces,
               boolean isDrecorderFile) {
        this.mkv = mkv;
        this.baseName = name;
        this.qos = qos;
        this.level = qos.getLevel();
        minUsableSpaceMb = mkv.getProperties().minUsableSpace;
        headerEnabled = addHeaderToTraces;
        drecorderFile = isDrecorderFile;

        openNow(false);
        // A time of 0 leaves lastTimeNanos at 0, so the first write never rotates the file.
        // Listeners are still told, with isDateChange true.
        initFile(0L, true);
    }

    MkvFileLog(Mkv mkv, String name, MkvLogFileQoS qos) {
        this(mkv, name, qos, true, false);
    }

    protected void setLevel(int level) {
        this.level = level;
    }

    /*
     * private methods
     */
    private final void handleError(Exception e) {
        // failed is set before close, so the flush inside close returns at once instead of writing
        // to the broken file.
        failed = true;
        close();
        System.err.println("PSH::LOG ERROR: " + e.getMessage());
        e.printStackTrace(System.err);
    }

    /*
     * private methods
     */
    private final void openNow(boolean resume) {
        openFile(clock.now(), resume);
    }

    private final void openFile(long localNanoTime, boolean resume) {
        // Only a file cleared by close or rotation can be opened again. A call while a file is
        // open does nothing.
        if (file != null) {
            return;
        }

        failed = false;

        String dateStr;
        synchronized (dateFormat) {
            // The local nano time is converted to UTC and then to milliseconds for the date in the
            // file name.
            dateStr = dateFormat.format(
                    Long.valueOf(MkvDate.getUTCNanoTime(localNanoTime) /
                            1000000L));
        }
        String filepath = new File(mkv.getLogManager().logDirectory,
                baseName
                        + "_"
                        + dateStr + ".log").getPath();
        try {
            // Too little space is treated like an open error: failed is set, the file is closed
            // and SYS_ERROR "Can't open log" is sent.
            if (!hasEnoughSpace()) {
                throw new IOException("UsableSpace < " + minUsableSpaceMb);
            }

            if (qos.isAsynchronousMode()) {
                file = new AsyncLogFile(mkv, filepath, qos.getBuffer(),
                        qos.getFlushInterval(), qos.getMaxLogSize(),
                        pendingWrites);
            } else if (qos.isSynchronousMode()) {
                file = new SyncLogFile(filepath, "rws", qos.getMaxLogSize());
            } else
                file = new SyncLogFile(filepath, "rw", qos.getMaxLogSize());

            writer = LogWriterFactory.create(mkv, file, qos);

            // A reopened file starts with a raw "resumed" marker, with no header.
            if (resume) {
                String msg = "File error: resumed\n";
                writer.writeRaw(msg);
            }

        } catch (IOException e) {
            handleError(e);
            try {
                mkv.getPlatform().sysMessage(MkvPlatform.SYS_ERROR_code, "Can't open log");
            } catch (MkvException e1) {}
        }
    }

    private final boolean rotateIfDateChanged(long localNanoTime) {
        /* Check if date changed, and do a file swap */
        if ((localNanoTime / nanosPerDay != lastTimeNanos / nanosPerDay) &&
                (lastTimeNanos != 0)) {
            try {
                String msg = "Date Change: closing file\n";
                writer.write(localNanoTime, msg, 3, null);
                writer.flush();
                close();
                file = null;
                writer = null;
            } catch (IOException e) {
                handleError(e);
            }

            // failed is cleared even if closing the old file failed, so a new file is always
            // tried. True is returned, and the caller then runs initFile.
            failed = false;
            openFile(localNanoTime, false);
            return true;
        }
        return false;
    }

    public void addSplitListener(LogSplitListener splitListener) {
        synchronized(splitListeners) {
            splitListeners.add(splitListener);
        }
    }

    private void notifySplitListeners(final boolean isDateChange) {
        // call the listeners on a copy, outside the lock
        final Set<LogSplitListener> clonedSplitListeners;
        // Only the copy is taken under the lock. Listeners run outside it, and one that throws has
        // its error printed without stopping the others.
        synchronized(splitListeners) {
            clonedSplitListeners = new HashSet<LogSplitListener>(splitListeners);
        }
        
        for (LogSplitListener listener : clonedSplitListeners) {
            try {
                listener.onSplit(baseName, this, isDateChange);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private final void initFile(long localNanoTime, boolean isDateChange) {
        // While mkv.logCreating is true nothing is written and listeners are not told; only the
        // file was opened.
        if (!mkv.logCreating) {
            /* Save time */
            lastTimeNanos = localNanoTime;

            addTimeZoneInfo();

            /*
             * If level 100 logging is enabled, write the constants and the
             * properties to this logfile as well.
             */
            if (mkv.isLogEnabled(100)) {
                MkvConstants.logTo(mkv, this);
                mkv.getProperties().getPropertyTable().logTo(this);
            }

            notifySplitListeners(isDateChange);
        }
    }

    private final void addTimeZoneInfo() {
        add(100, "PSH::Tinfo UTCOffset {" +
                MkvDate.getTimeZoneOffsetString() + "}");
    }

    private final void broadcastTimeZoneInfo() {
        // Unlike addTimeZoneInfo, the line is passed to PrivateMkvProxy.addBroadcast together with
        // this log, not added directly.
        PrivateMkvProxy.addBroadcast(mkv, this, 100, "PSH::Tinfo UTCOffset {" +
                MkvDate.getTimeZoneOffsetString() + "}");
    }

    public synchronized void flush() {
        // Flushing does nothing when there is no file or after a failure, and a flush error fails
        // the log.
        if (file == null || failed) {
            return;
        }

        try {
            writer.flush();
        } catch (IOException e) {
            handleError(e);
        }
    }

    public synchronized void close() {
        flush();

        if (file != null) {

            try {
                // Asynchronous files are shut down and synchronous files closed. Close errors are
                // ignored, and the fields are cleared either way, so openFile can open a new file.
                if (file instanceof AsyncLogFile) {
                    AsyncLogFile raf = (AsyncLogFile)file;
                    raf.shutdown();
                } else if (file instanceof SyncLogFile) {
                    SyncLogFile as = (SyncLogFile)file;
                    as.closeFile();
                }
            } catch (IOException e) {}

            file = null;
            writer = null;
        }
    }

    /**
     * Starts at 0, so the first write always checks free space.
     */
    private long lastSpaceCheckNanos = 0L;

    /*
     * Usable space of the log directory in MB, Integer.MAX_VALUE if it
     * cannot be read.
     */
    int getUsableSpaceMb() {
        // An exception while reading the size is taken as unlimited space (Integer.MAX_VALUE), so
        // the space check passes.
        int res;
        try {
            Class<?> fileClass = Class.forName("java.io.File");
            Method method = fileClass.getMethod("getUsableSpace");
            long sz = ((Long)method.invoke(new File(mkv.getLogManager().logDirectory))).
                    longValue();
            // Bytes are converted to whole MB; for example, 5,368,709,120 bytes gives 5120.
            res = (int)(sz / 1024 / 1024);
        } catch (Exception e) {
            res = Integer.MAX_VALUE;
        }

        return res;
    }

    boolean hasEnoughSpace() {
        // A minimum of 0 turns the check off. Otherwise free space must be strictly greater, so a
        // minimum of 100 with 100 MB free fails.
        return (0 == minUsableSpaceMb) ? true :
                (minUsableSpaceMb < getUsableSpaceMb());
    }

    void write(CharSequence msg, Throwable thrw) {
        pendingWrites.incrementAndGet();
        try {
            writeInternal(msg, thrw);
        } finally {
            pendingWrites.decrementAndGet();
        }
    }


    private void writeInternal(CharSequence msg, Throwable thrw) {
        boolean dateChanged = false;
        boolean newSplitCreated = false;
        long currLocalNanoTime = clock.now();
        /* If the time zone offset changed, broadcast the change first */
        if (MkvDate.updateTimeZoneOffset(currLocalNanoTime / 1000000L)) {
            broadcastTimeZoneInfo();
        }

        /* Prepare for write */
        synchronized (this) {
            boolean resuming = false;
            if (failed) {
                /*
                 * If enough time has elapsed, attempt to re-open the file if
                 * previously failed
                 */
                if (currLocalNanoTime - lastTimeNanos >= (60L * 1000000000L)) {
                    lastTimeNanos = currLocalNanoTime;
                    openFile(currLocalNanoTime, true);
                }

                // check that we have re-opened the file before continuing
                if (failed) {
                    return;
                }
                resuming = true;
            } else if (file == null) {
                return;
            }

            /* Check if date changed, and do a file swap */
            if (!drecorderFile) {
                dateChanged = rotateIfDateChanged(currLocalNanoTime);
            }

            try {
                lastTimeNanos = currLocalNanoTime;

                // Space is checked at most once every 60 s, and always when resuming. Too little
                // space sends a suspension message, and the exception then fails and closes the
                // log.
                if (currLocalNanoTime - lastSpaceCheckNanos >= 60000000000L ||
                        resuming) {
                    lastSpaceCheckNanos = currLocalNanoTime;

                    if (!hasEnoughSpace()) {
                        suspendLogging();

                        throw new IOException(
                                "UsableSpace < " + minUsableSpaceMb);
                    }
                }

                if (failed) {
                    // The reopen after a date change failed, so the message is dropped.
                } else if (headerEnabled)
                    writer.write(currLocalNanoTime, msg, 3, thrw);
                else
                    writer.writeRaw(msg);

                if (resuming) {
                    try {
                        mkv.getPlatform().sysMessage(MkvPlatform.SYS_MESSAGE_code,
                                "Logging Resumed for file " + baseName);
                    } catch (MkvException e1) {}
                }

            } catch (IOException e) {
                handleError(e);
            }
            
            // This reads isReady from the file after the write. When it is true, initFile also
            // runs for the current file, with isDateChange false unless the date changed.
            newSplitCreated = file != null && file.isReady();
        }

        // initialize the file out of the lock
        
        if (dateChanged || newSplitCreated) {
            initFile(currLocalNanoTime, dateChanged);
        }
    }

    private void suspendLogging() {
        try {
            mkv.getPlatform().sysMessage(MkvPlatform.SYS_ERROR_code,
                    "Logging Suspended for file " + baseName +
                            " UsableSpace < " + minUsableSpaceMb);
        } catch (MkvException e1) {}

    }

    /*
     * MkvLog implementation
     */
    @Override
    public void add(CharSequence msg) {
        // With no level given, a message is dropped only when the threshold is 0.
        if (level == 0) {
            return;
        }

        write(msg, null);
    }

    @Override
    public void add(int level, CharSequence msg) {
        // For example, with a threshold of 50, add(10, ...) is dropped and add(100, ...) is
        // written.
        if (level < this.level) {
            return;
        }

        write(msg, null);
    }

    @Override
    public void add(CharSequence msg, Throwable exc) {
        if (level == 0) {
            return;
        }

        write(msg, exc);
    }

    @Override
    public void add(int level, CharSequence msg, Throwable exc) {
        if (level < this.level) {
            return;
        }

        write(msg, exc);
    }

    @Override
    public void add(String message) {
        add((CharSequence)message);
    }

    @Override
    public void add(int level, String message) {
        add(level, (CharSequence)message);
    }

    @Override
    public void add(String message, Throwable thrown) {
        add((CharSequence)message, thrown);
    }

    @Override
    public void add(int level, String message, Throwable thrown) {
        add(level, (CharSequence)message, thrown);
    }

}
