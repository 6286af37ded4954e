/*
 * Encodes record fields into the growable buffer dout, in the layout that MkvDBRecordReader
 * decodes. Each field is a C-string key, then an int equal to the value length plus one, then the
 * value as a C string. Every typed add method converts its value to text and goes through
 * addString. Subclasses reset dout before writing and take its bytes afterwards.
 */
package com.selvolix.table;

import com.selvolix.mkv.Mkv;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.OutputByteBuffer;

public class MkvDBRecordWriter {

    protected final Mkv mkv;
    protected OutputByteBuffer dout;

    public MkvDBRecordWriter(Mkv mkv) {
        this.mkv = mkv;
        dout = new OutputByteBuffer(1024, mkv);
    }

    public void addString(String key, String value) {
        dout.writeCString(key);
        // A null value throws NullPointerException here, so callers must pass non-null text.
        dout.writeInt(value.length() + 1);
        dout.writeCString(value);
    }

    public void addBoolean(String key, boolean value) {
        addString(key, (value ? "1" : "0"));
    }

    public void addInteger(String key, int value) {
        addString(key, Integer.toString(value));
    }

    public void addUnsignedInteger(String key, int value) {
        // Masks to the low 32 bits so a negative int prints as unsigned; for example, -1 becomes
        // 4294967295.
        long tmp = ((long) value) & 0x0ffffffffL;
        addString(key, Long.toString(tmp));
    }

    public void addDouble(String key, double value) {
        addString(key, Double.toString(value));
    }

    /**
     * Treats time as milliseconds and formats HH:MM:SS:CC with hours wrapped to 24; for example,
     * 3723456 gives cseconds 45, seconds 3723 then 3, minutes 62 then 2 and hours 1, so
     * "01:02:03:45".
     */
    public void addLTime(String key, long time) {
        StringBuffer stime = new StringBuffer(12);
        int cseconds = (int) (Math.abs(time / 10)) % 100;
        int seconds = (int) (Math.abs(time / 1000));
        int minutes = seconds / 60;
        int hours = minutes / 60;
        seconds %= 60;
        minutes %= 60;
        hours %= 24;
        synchronized (stime) {
            if (hours < 10)
                stime.append('0');
            stime.append(hours);
            stime.append(':');
            if (minutes < 10)
                stime.append('0');
            stime.append(minutes);
            stime.append(':');
            if (seconds < 10)
                stime.append('0');
            stime.append(seconds);
            stime.append(':');
            if (cseconds < 10)
                stime.append('0');
            stime.append(cseconds);
            addString(key, stime.toString());
        }
    }

    /**
     * Treats time as decimal digits HHMMSSCC rather than as a duration; for example, 12345678
     * gives "12:34:56:78", and each part is taken modulo 100 without range checks.
     */
    public void addIntegerLTime(String key, long time) {
        StringBuffer stime = new StringBuffer(12);
        time = Math.abs(time);
        int cseconds = (int) (time % 100);
        int seconds = (int) ((time / 100) % 100);
        int minutes = (int) ((time / 10000) % 100);
        int hours = (int) ((time / 1000000) % 100);
        synchronized (stime) {
            if (hours < 10)
                stime.append('0');
            stime.append(hours);
            stime.append(':');
            if (minutes < 10)
                stime.append('0');
            stime.append(minutes);
            stime.append(':');
            if (seconds < 10)
                stime.append('0');
            stime.append(seconds);
            stime.append(':');
            if (cseconds < 10)
                stime.append('0');
            stime.append(cseconds);
            addString(key, stime.toString());
        }
    }

    public void addFormattedTime(String key, long time) {
        addString(key, MkvDate.formatTime(time));
    }

}
