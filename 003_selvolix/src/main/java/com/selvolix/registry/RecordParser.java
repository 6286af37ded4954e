package com.selvolix.registry;

import com.selvolix.utils.BinaryReader;

import java.io.IOException;
import java.util.HashMap;

/**
 * RecordParser is an utility class that allows easy access to the fields
 * of a RecordSnapshot (or update) message parsing all the fields
 * in a HashMap.
 */
public class RecordParser {

    /**
     * Each field is a null-terminated name, a length that counts the trailing null, the value and
     * that null. Example: value "xy" has length 3. Parsing stops at the first IOException and
     * keeps the fields already read. A repeated name keeps its last value.
     */
    public RecordParser(byte[] message) {
        BinaryReader in = new BinaryReader(message);
        int offset = 0;

        try {
            for (int i = 0; in.remaining() > 0; i++) {
                // read null terminated string
                String fname = in.readCString();
                // read length
                int fsize = in.readInt();
                //read string
                String fvalue = in.readUtf8(fsize-1);
                in.skipBytes(1); // skip null terminator
                values.put(fname, fvalue);
            }
        } catch (IOException ignored) {}
    }

    public String getString(String key) throws IOException {
        return (String) values.get(key);
    }

    public String getStringOrDefault(String key, String def) throws IOException {
        String res = (String) values.get(key);
        return res != null ? res : def;
    }

    public Boolean getBoolean(String key) throws IOException {
        String res = (String) values.get(key);
        // A missing key throws NumberFormatException, and any nonzero number is true.
        return Integer.parseInt(res) != 0;
    }

    public Integer getInt(String key) throws IOException {
        String res = (String) values.get(key);
        return new Integer(res);
    }

    public Integer getIntOrDefault(String key, int def) throws IOException {
        String res = (String) values.get(key);
        return res != null ? new Integer(res) : new Integer(def);
    }

    protected HashMap values = new HashMap();
}
