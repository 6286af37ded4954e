/*
 * Appends typed fields to its own buffer in the layout RecordParser reads: the field name as a C
 * string, an int length that counts a trailing zero, then the value bytes and that zero. Every
 * value is written as text, so ints, longs and doubles pass through their toString forms.
 */
package com.selvolix.registry;

import com.selvolix.mkv.Mkv;
import com.selvolix.utils.MkvDataOutput;

/**
 * RecordWriter is an utility class that allows easy creation of a
 * RecordSnapshot (or update) message.
 */
public class RecordWriter {

    public RecordWriter(Mkv mkv) {
        this.mkv = mkv;
        out = new MkvDataOutput(1024, mkv);
    }

    void writeString(String key, String value) {
        out.writeCString(key);
        out.writeInt(value.length() + 1);
        // The zero byte is written explicitly after the value, which is why the length is
        // value.length() + 1: "ab" is stored with length 3.
        out.writeBytes(value);
        out.writeByte(0);
    }

    void writeBoolean(String key, boolean value) {
        out.writeCString(key);
        // The zero is part of the literal, so svalue.length() is already 2 and no separate zero
        // byte follows.
        String svalue = (value ? "1\0" : "0\0");
        out.writeInt(svalue.length());
        out.writeBytes(svalue);
    }

    void writeInt(String key, int value) {
        out.writeCString(key);
        String svalue = Integer.toString(value);
        out.writeInt(svalue.length() + 1);
        out.writeBytes(svalue);
        out.writeByte(0);
    }

    void writeLong(String key, long value) {
        out.writeCString(key);
        String svalue = Long.toString(value);
        out.writeInt(svalue.length() + 1);
        out.writeBytes(svalue);
        out.writeByte(0);
    }

    void writeDouble(String key, double value) {
        out.writeCString(key);
        String svalue = Double.toString(value);
        out.writeInt(svalue.length() + 1);
        out.writeBytes(svalue);
        out.writeByte(0);
    }

    void writeTimeOfDay(String key, int time) {
        StringBuffer stime = new StringBuffer();
        // time packs HHMMSScc as decimal digits. Hours take every digit above the sixth without a
        // modulo, so 123000000 gives 123:00:00:00.
        int toadd = time / 1000000;
        if (toadd < 10)
            stime.append('0');
        stime.append(toadd);
        stime.append(':');
        toadd = (time / 10000) % 100;
        if (toadd < 10)
            stime.append('0');
        stime.append(toadd);
        stime.append(':');
        toadd = (time / 100) % 100;
        if (toadd < 10)
            stime.append('0');
        stime.append(toadd);
        stime.append(':');
        toadd = (time) % 100;
        if (toadd < 10)
            stime.append('0');
        stime.append(toadd);
        writeString(key, stime.toString());
    }

    // Attributes
    private final Mkv mkv;
    private MkvDataOutput out;
}
