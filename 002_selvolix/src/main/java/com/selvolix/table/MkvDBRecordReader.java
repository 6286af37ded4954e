/*
 * Decodes a byte message of consecutive fields into a name-to-string map that the typed getters
 * read. Each field is a C-string name, then an int size that counts a trailing terminator, then
 * size bytes of value.
 */
package com.selvolix.table;

import com.selvolix.utils.InputByteBuffer;

import java.io.IOException;
import java.util.HashMap;

public class MkvDBRecordReader {
    protected HashMap fields = new HashMap();

    public MkvDBRecordReader(byte[] message) {
        InputByteBuffer in = new InputByteBuffer(message);

        int offset = 0;
        String fname = null;
        String fvalue = null;
        int fsize = 0;
        try {
            int i = 0;
            while (in.available() > 0) {
                fname = in.readCString();
                fsize = in.readInt();
                // A size below 1 or beyond the remaining bytes stops decoding, and fields already
                // read stay; a repeated name keeps its last value.
                if (fsize < 1 || fsize > in.available())
                    break;
                // Reads size - 1 value bytes and skips the terminator; for example, size 4 for
                // "abc".
                fvalue = in.readStringBytes(fsize - 1);
                in.skipBytes(1);
                fields.put(fname, fvalue);
                i++;
            }
        } catch (IOException e) {
            // a truncated message keeps the fields read so far
        }
    }

    public String getString(String key) throws java.io.IOException {
        return (String) fields.get(key);

    }

    public String getString(String key, String def) throws java.io.IOException {
        String res  = (String) fields.get(key);
        return (res != null ? res : def);
    }

    /**
     * A missing key reaches Integer.parseInt(null), which throws NumberFormatException; any
     * nonzero number gives true.
     */
    public Boolean getBoolean(String key) throws java.io.IOException {
        String res  = (String) fields.get(key);
        return (Integer.parseInt(res) != 0);
    }

    public Integer getInteger(String key) throws java.io.IOException {
        String res = (String) fields.get(key);
        return new Integer(res);
    }

    public Integer getInteger(String key, int def) throws java.io.IOException {
        String res = (String) fields.get(key);
        return (res != null ? new Integer(res) : new Integer(def));
    }

}
