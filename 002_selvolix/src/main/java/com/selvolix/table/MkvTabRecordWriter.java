/*
 * Writes record fields into its own buffer in the same key, length and value layout as
 * MkvDBRecordWriter. Unlike that class, it writes the value bytes and the terminating zero byte as
 * separate steps. The methods are package-private and only fill dout.
 */
package com.selvolix.table;

import com.selvolix.mkv.Mkv;
import com.selvolix.utils.OutputByteBuffer;

public class MkvTabRecordWriter {
    private final Mkv mkv;
    private OutputByteBuffer dout;
    public MkvTabRecordWriter(Mkv mkv) {
        this.mkv = mkv;
        dout = new OutputByteBuffer(1024, mkv);
    }

    void addString(String key, String value) {
        dout.writeCString(key);
        dout.writeInt(value.length() + 1);
        dout.writeBytes(value);
        dout.writeByte(0);
    }

    void addBoolean(String key, boolean value) {
        dout.writeCString(key);
        // The literal already carries the terminator, so its length of 2 is the size written.
        String svalue = (value ? "1\0" : "0\0");
        dout.writeInt(svalue.length());
        dout.writeBytes(svalue);
    }

    void addInteger(String key, int value) {
        dout.writeCString(key);
        String svalue = Integer.toString(value);
        dout.writeInt(svalue.length() + 1);
        dout.writeBytes(svalue);
        dout.writeByte(0);
    }

    /**
     * Writes the long in decimal as given, with no masking, unlike
     * MkvDBRecordWriter.addUnsignedInteger, which takes an int.
     */
    void addUnsignedInteger(String key, long value) {
        dout.writeCString(key);
        String svalue = Long.toString(value);
        dout.writeInt(svalue.length() + 1);
        dout.writeBytes(svalue);
        dout.writeByte(0);
    }

    void addDouble(String key, double value) {
        dout.writeCString(key);
        String svalue = Double.toString(value);
        dout.writeInt(svalue.length() + 1);
        dout.writeBytes(svalue);
        dout.writeByte(0);
    }

    /**
     * Reads time as decimal digits HHMMSSCC; for example, 12345678 gives "12:34:56:78". The hours
     * part is not taken modulo 100, so larger values print more digits.
     */
    void addLTime(String key, int time) {
        StringBuffer stime = new StringBuffer();
        int toadd = time / 1000000;
        if(toadd < 10) stime.append('0');
        stime.append(toadd);
        stime.append(':');
        toadd = (time / 10000) %100;
        if(toadd < 10) stime.append('0');
        stime.append(toadd);
        stime.append(':');

        toadd = (time / 100) %100;
        if(toadd < 10) stime.append('0');
        stime.append(toadd);
        stime.append(':');

        toadd = time % 100;
        if(toadd < 10) stime.append('0');
        stime.append(toadd);
        addString(key, stime.toString());
    }

}
