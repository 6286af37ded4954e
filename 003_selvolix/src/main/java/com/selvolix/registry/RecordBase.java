/*
 * Serializes broadcast records into its out buffer. Each put method appends a field name as a C
 * string, an int length, then the value as a C string, rendering numbers, booleans and times as
 * text first. Subclasses reset out, call the put methods in the order the fields should appear,
 * then read out.toByteArray(). The result has the layout that RecordParser splits back into
 * name/value pairs.
 */
package com.selvolix.registry;

import com.selvolix.mkv.Mkv;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.MkvDataOutput;

/**
 * An utility that allows Registry classes to publish Registry java entries
 * into broadcasts
 */
public class RecordBase {

    protected final Mkv mkv;
    public RecordBase(Mkv mkv) {
        this.mkv = mkv;
        out = new MkvDataOutput(1024, mkv);
    }

    public void putString(String key, String value) {
        out.writeCString(key);
        // The length counts the terminating zero, matching RecordParser, which reads length-1
        // characters and then skips one byte. A null value throws NullPointerException here.
        out.writeInt(value.length() + 1);
        out.writeCString(value);
    }

    public void putBoolean(String key, boolean value) {
        putString(key, value ? "1" : "0");
    }

    public void putInt(String key, int value) {
        putString(key, Integer.toString(value));
    }

    public void putUnsignedInt(String key, int value) {
        // Masking reads the int's bits as unsigned, so a counter that has wrapped to -1 is written
        // as 4294967295.
        long tmp = value & 0xFFFFFFFFL;
        putString(key, Long.toString(tmp));
    }

    public void putDouble(String key, double value) {
        putString(key, Double.toString(value));
    }

    public void putTimeOfDay(String key, long time) {
        StringBuffer stime = new StringBuffer(12);
        // time is taken as milliseconds and reduced to time of day, with whole days dropped by the
        // modulo 24: 45296789 gives 12:34:56:78.
        int cseconds = (int)Math.abs(time / 10) % 100;
        int seconds = (int)Math.abs(time / 1000);
        int minutes = seconds/60;
        int hours = minutes/60;
        seconds %= 60;
        minutes %= 60;
        hours %= 24;

        synchronized (stime) {
            if (hours < 10) {
                stime.append('0');
            }
            stime.append(hours);
            stime.append(':');

            if (minutes < 10) {
                stime.append('0');
            }
            stime.append(minutes);
            stime.append(':');

            if (seconds < 10) {
                stime.append('0');
            }
            stime.append(seconds);
            stime.append(':');

            if (cseconds < 10) {
                stime.append('0');
            }
            stime.append(cseconds);
            putString(key, stime.toString());
        }
    }

    /**
     * put delays: they are stored encoded as digits
     * instead of millis
     * @param key the name of the field
     * @param time the delay
     */
    public void putTimeEncoded(String key, long time) {
        StringBuffer stime = new StringBuffer(12);
        time = Math.abs(time);
        // Here the digits are read as HHMMSScc pairs rather than converted from milliseconds, so
        // 1023045 gives 01:02:30:45, and a pair is not limited to 59.
        int cseconds = (int)( time % 100);
        int seconds  = (int)((time / 100) % 100);
        int minutes  = (int)((time / 10000) % 100);
        int hours    = (int)((time / 1000000) % 100);

        synchronized (stime) {
            if (hours < 10) {
                stime.append('0');
            }
            stime.append(hours);
            stime.append(':');

            if (minutes < 10) {
                stime.append('0');
            }
            stime.append(minutes);
            stime.append(':');

            if (seconds < 10) {
                stime.append('0');
            }
            stime.append(seconds);
            stime.append(':');

            if (cseconds < 10) {
                stime.append('0');
            }
            stime.append(cseconds);
            putString(key, stime.toString());
        }
    }

    /**
     * Puts the time formatted by MkvDate.formatTime
     *
     * @param key the name of the field
     * @param time time
     */
    public void putFormattedTime(String key, long time) {
        putString(key, MkvDate.formatTime(time));
    }

    /**
     * the output buffer holding the serialized fields
     */
    protected MkvDataOutput out;
}
