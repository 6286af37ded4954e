package com.selvolix.registry;

import com.selvolix.utils.BinaryReader;

import java.io.IOException;
import java.util.HashMap;

/**
 * IndexedRecordReader is an utility class that allows easy access to the fields
 * of a RecordSnapshot (or update) message parsing all the fields at
 * construction and storing the offsets in a HashMap; this approach is suited
 * when the records contain a lot of fields but the application only process few
 * of them; also the memory is needed to store only offsets and not data.
 */
public class IndexedRecordReader {

    /**
     * Only offsets and lengths are kept, and values are decoded on each get, so the reader must
     * not be changed while this object is used. Offsets start at the reader's current position.
     */
    public IndexedRecordReader(BinaryReader in) {
        reader = in;
        int offset = in.getPosition();

        try {
            for (int i = 0; in.remaining() > 0; i++) {
                // read null terminated string
                String fname = in.readCString();
                // read length
                int fsize = in.readInt();

                // Moves past the name, its null byte and the 4-byte length, so the Span points at
                // the value. Example: name "Px" adds 7.
                offset += fname.length() + 1 + 4;
                records.put(fname, new Span(offset, fsize));

                in.skipBytes(fsize); // skip string
                offset += fsize;
            }
        } catch (IOException ignored) {}
    }

    public String getString(String key) throws IOException {
       Span recinfo = (Span) records.get(key);
       if (recinfo != null) {
           // Each getter rewinds and then skips to the stored offset, so calls can come in any
           // order, but each one moves the shared reader.
           reader.rewind();
           reader.skip(recinfo.offset);
           return reader.readUtf8(recinfo.length - 1);
       }
       return null;
    }

    public Boolean getBoolean(String key) throws IOException {
        Span recinfo = (Span) records.get(key);
        if (recinfo != null) {
            reader.rewind();
            reader.skip(recinfo.offset);
            // Reads a binary int at the value start, unlike RecordParser, which parses the text.
            return reader.readInt() != 0;
        }
        return null;
    }

    public Integer getInt(String key) throws IOException {
        Span recinfo = (Span) records.get(key);
        if (recinfo != null) {
            reader.rewind();
            reader.skip(recinfo.offset);
            return new Integer(reader.readInt());
        }
        return null;
    }

    public byte[] getBytes(String key) throws IOException {
        Span recinfo = (Span) records.get(key);
        if (recinfo != null) {
            reader.rewind();
            reader.skip(recinfo.offset);
            // The returned bytes include the value's trailing null.
            byte[] res = new byte[recinfo.length];            
            reader.read(res, 0, recinfo.length);
            return res;
        }
        return null;
    }

    private BinaryReader reader;
    private HashMap records = new HashMap();
}
