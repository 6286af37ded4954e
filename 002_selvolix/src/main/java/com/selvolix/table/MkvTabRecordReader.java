/*
 * Indexes the fields of a record held in an InputByteBuffer without copying their values. The
 * constructor walks the same name, size and value layout that MkvDBRecordReader decodes, and
 * stores each value's absolute offset and size. Each getter then rewinds the shared buffer, skips
 * to the stored offset and reads the value. Getters can therefore be called in any order, and they
 * return null for an unknown key.
 */
package com.selvolix.table;

import com.selvolix.utils.InputByteBuffer;

import java.io.IOException;
import java.util.HashMap;

public class MkvTabRecordReader {
    private InputByteBuffer in;
    private HashMap fields = new HashMap();

    public MkvTabRecordReader(InputByteBuffer in) {
        this.in = in;

        int offset = in.getPos();
        String fname = null;
        int fsize = 0;
        int res = 1;
        try {
            int i=0;
            while (in.available() > 0) {
                fname = in.readCString();
                fsize = in.readInt();
                if (fsize < 1 || fsize > in.available())
                    break;
                // Moves offset past the name, its terminator and the 4-byte size so it points at
                // the value; for example, name "Qty" at 0 gives offset 8, and after a size of 3
                // the next field starts at 11.
                offset += fname.length() + 1 + 4;
                fields.put(fname, new RecordFieldInfo(offset, fsize));
                in.skipBytes(fsize);
                offset += fsize;
                i++;
            }
        } catch (IOException e) {
            // a truncated buffer keeps the fields indexed so far
        }
    }

    public String getString(String key) throws java.io.IOException {
        RecordFieldInfo recinfo = (RecordFieldInfo) fields.get(key);
        if(recinfo != null) {
                in.reset();
                in.skip(recinfo.offset);
                return (in.readStringBytes(recinfo.length - 1));
            }
        return null;

    }

    public Boolean getBoolean(String key) throws java.io.IOException {
        RecordFieldInfo recinfo = (RecordFieldInfo) fields.get(key);
        if(recinfo != null) {
                in.reset();
                in.skip(recinfo.offset);
                // Reads the value bytes with readInt rather than parsing them as text.
                return (in.readInt() != 0);
            }
        return null;
    }

    public Integer getInteger(String key) throws java.io.IOException {
        RecordFieldInfo recinfo = (RecordFieldInfo) fields.get(key);
        if(recinfo != null) {
            in.reset();
            in.skip(recinfo.offset);
            return (new Integer(in.readInt()));
        }
        return null;
    }

    /**
     * The returned array holds length bytes, so it includes the value's terminator.
     */
    public byte[] getBuffer(String key) throws java.io.IOException {
        RecordFieldInfo recinfo = (RecordFieldInfo) fields.get(key);
        if(recinfo != null) {
                in.reset();
                in.skip(recinfo.offset);
                byte[] res = new byte[recinfo.length];
                in.read(res,0,recinfo.length);
                return res;
            }
        return null;
    }

}
