/*
 * Turns one binary message into a listener callback: decode reads a type byte, decodeFields fills
 * the shared RecordBuffer from tag-length fields, and the matching onMessage method of
 * MessageListener receives values taken from the buffer's slots. decodeFields uses the kind table
 * in SCHEMAS for that type to read each field. After each message the buffer is reset, so the
 * texts, arrays and readers handed to the listener are reused by the next message. Some types also
 * bump a StatCounters total after the callback. One instance decodes one message at a time, since
 * every call writes into the same buffer.
 */
package com.selvolix.decoder;

import com.selvolix.registry.StatCounters;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BinaryReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Message decoder
 * 
 */
public class MessageDecoder {

    // type of data
    static final int KIND_INT = 0;
    static final int KIND_BYTES = 1;
    static final int KIND_INT_ARRAY = 2;
    static final int KIND_INT_ARRAY_LENGTH_PREFIXED = 3;
    static final int KIND_BYTE = 4;
    static final int KIND_TEXT = 5;
    static final int KIND_OBJECT = 6;
    static final int KIND_DOUBLE = 7;
    /**
     * A map field's header length is a pair count, not a byte count, and its pairs are written to
     * the texts slots that follow the field's own index.
     */
    static final int KIND_MAP = 8;//map

    /** array of record description */
    static final int[] SCHEMA_0 = {KIND_BYTES};
    /**
     * Each schema gives, at position i, the kind of field id i for one message type; the same
     * index picks the RecordBuffer slot, and ids at or beyond the array length are skipped by
     * decodeFields.
     */
    static final int[] SCHEMA_1 = {KIND_BYTES};
    static final int[] SCHEMA_2 = {KIND_BYTES};
    static final int[] SCHEMA_3 = new int[]{KIND_TEXT, KIND_BYTES, KIND_TEXT, KIND_TEXT, KIND_INT, KIND_TEXT, KIND_INT, KIND_INT};
    static final int[] SCHEMA_4 = new int[]{KIND_TEXT, KIND_BYTE, KIND_INT, KIND_INT, KIND_INT, KIND_INT, KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_INT, KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_TEXT};
    static final int[] SCHEMA_5 = new int[]{KIND_TEXT, KIND_BYTES, KIND_TEXT, KIND_BYTE, KIND_BYTE, KIND_BYTE, KIND_INT, KIND_TEXT, KIND_TEXT, KIND_INT, KIND_INT};
    static final int[] SCHEMA_6 = new int[]{KIND_TEXT, KIND_BYTE, KIND_INT, KIND_INT};
    /**
     * KIND_OBJECT fields are not parsed here: the slot's BinaryReader is set over the field bytes
     * for the listener to read.
     */
    static final int[] SCHEMA_9 = new int[]{KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_OBJECT, KIND_INT, KIND_TEXT};
    static final int[] SCHEMA_10 = new int[]{KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_OBJECT, KIND_INT, KIND_BYTE, KIND_TEXT};
    static final int[] SCHEMA_11 = new int[]{KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_BYTE, KIND_BYTE, KIND_BYTE, KIND_TEXT, KIND_TEXT, KIND_INT, KIND_INT, KIND_BYTE, KIND_INT, KIND_BYTE, KIND_BYTE, KIND_INT, KIND_TEXT};
    static final int[] SCHEMA_12 = new int[]{KIND_TEXT, KIND_INT};

    static final int[] SCHEMA_13 = new int[]{KIND_TEXT, KIND_INT_ARRAY, KIND_BYTE, KIND_BYTE, KIND_BYTE, KIND_INT, KIND_INT, KIND_BYTE, KIND_INT, KIND_TEXT, KIND_INT_ARRAY, KIND_INT_ARRAY, KIND_TEXT};
    static final int[] SCHEMA_14 = new int[]{KIND_TEXT, KIND_OBJECT, KIND_INT_ARRAY, KIND_BYTE, KIND_BYTE, KIND_INT, KIND_BYTE, KIND_TEXT, KIND_INT, KIND_BYTE, KIND_INT, KIND_DOUBLE, KIND_TEXT, KIND_INT_ARRAY, KIND_BYTE};
    static final int[] SCHEMA_15 = new int[]{KIND_INT, KIND_INT, KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_BYTE, KIND_BYTE, KIND_BYTE, KIND_BYTE, KIND_OBJECT};
    static final int[] SCHEMA_16 = new int[]{KIND_BYTES};
    static final int[] SCHEMA_17 = new int[]{KIND_BYTES};
    static final int[] SCHEMA_18 = new int[]{KIND_TEXT, KIND_TEXT, KIND_INT, KIND_BYTE, KIND_INT};
    static final int[] SCHEMA_19 = new int[]{KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_INT, KIND_INT, KIND_OBJECT, KIND_OBJECT, KIND_OBJECT, KIND_INT, KIND_TEXT, KIND_TEXT, KIND_TEXT};
    static final int[] SCHEMA_20 = new int[]{KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_INT, KIND_BYTE, KIND_TEXT, KIND_OBJECT, KIND_INT, KIND_OBJECT, KIND_OBJECT, KIND_OBJECT, KIND_INT};
    static final int[] SCHEMA_21 = new int[]{KIND_TEXT, KIND_BYTE, KIND_INT, KIND_TEXT, KIND_TEXT, KIND_OBJECT, KIND_INT, KIND_BYTE, KIND_INT, KIND_TEXT, KIND_TEXT, KIND_TEXT};
    static final int[] SCHEMA_22 = new int[]{KIND_INT, KIND_TEXT, KIND_TEXT, KIND_BYTE, KIND_TEXT};
    static final int[] SCHEMA_23 = new int[]{KIND_BYTE, KIND_INT};
    static final int[] SCHEMA_24 = new int[]{KIND_TEXT, KIND_INT};
    static final int[] SCHEMA_25 = new int[]{KIND_TEXT, KIND_INT};
    static final int[] SCHEMA_26 = new int[]{KIND_TEXT};
    static final int[] SCHEMA_27 = new int[]{KIND_TEXT, KIND_TEXT, KIND_BYTE};
    static final int[] SCHEMA_28 = new int[]{KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_INT, KIND_TEXT};
    static final int[] SCHEMA_29 = new int[]{KIND_TEXT, KIND_TEXT, KIND_BYTE, KIND_TEXT};
    static final int[] SCHEMA_30 = new int[]{KIND_TEXT, KIND_TEXT, KIND_INT};
    static final int[] SCHEMA_31 = new int[]{KIND_TEXT, KIND_TEXT, KIND_INT, KIND_BYTE};
    static final int[] SCHEMA_32 = new int[]{KIND_TEXT, KIND_TEXT, KIND_INT};
    static final int[] SCHEMA_33 = new int[]{KIND_TEXT, KIND_TEXT, KIND_INT, KIND_BYTE};
    /**
     * An empty schema makes decodeFields skip every field of that type, since no id is below
     * length zero.
     */
    static final int[] SCHEMA_34 = new int[]{};
    static final int[] SCHEMA_35 = new int[]{KIND_TEXT, KIND_TEXT, KIND_BYTE};
    static final int[] SCHEMA_36 = new int[]{};
    static final int[] SCHEMA_37 = new int[]{KIND_TEXT, KIND_TEXT, KIND_BYTE};
    static final int[] SCHEMA_38 = new int[]{};
    /**
     * Field 1 is a map, so its pairs fill texts 2 and 3, 4 and 5, and so on; decode reads them
     * back from index 2 with the count left in ints[1].
     */
    static final int[] SCHEMA_39 = new int[]{KIND_INT, KIND_MAP};
    static final int[] SCHEMA_40 = new int[]{};
    static final int[] SCHEMA_41 = new int[]{KIND_INT, KIND_MAP};
    static final int[] SCHEMA_42 = new int[]{};
    static final int[] SCHEMA_43 = new int[]{KIND_INT, KIND_MAP};
    static final int[] SCHEMA_44 = new int[]{};
    static final int[] SCHEMA_45 = new int[]{KIND_INT, KIND_MAP};
    static final int[] SCHEMA_46 = new int[]{KIND_INT, KIND_TEXT, KIND_INT_ARRAY};
    static final int[] SCHEMA_51 = new int[]{KIND_INT, KIND_INT, KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_TEXT, KIND_TEXT};
    /**
     * Here the map is field 2, so pairs start at texts[3], which matches the readPairs call for
     * type 53.
     */
    static final int[] SCHEMA_53 = new int[]{KIND_INT, KIND_TEXT, KIND_MAP};
    
    /**
     * Indexed directly by message type, so position must equal type number: the table has 54
     * entries, for types 0 to 53. Gaps such as 7, 8, 47 to 50 and 52 reuse SCHEMA_0. A type of 54
     * or above has no entry; decode only indexes the table for its listed cases, and the reset is
     * guarded.
     */
    static final int[][] SCHEMAS = new int[][]{
        SCHEMA_0, SCHEMA_1, SCHEMA_2, SCHEMA_3, SCHEMA_4, SCHEMA_5, SCHEMA_6,
        SCHEMA_0, SCHEMA_0, SCHEMA_9, SCHEMA_10, SCHEMA_11, SCHEMA_12, SCHEMA_13,
        SCHEMA_14, SCHEMA_15, SCHEMA_16, SCHEMA_17, SCHEMA_18, SCHEMA_19,
        SCHEMA_20, SCHEMA_21, SCHEMA_22, SCHEMA_23, SCHEMA_24, SCHEMA_25,
        SCHEMA_26, SCHEMA_27, SCHEMA_28, SCHEMA_29, SCHEMA_30, SCHEMA_31,
        SCHEMA_32, SCHEMA_33, SCHEMA_34, SCHEMA_35, SCHEMA_36, SCHEMA_37,
        SCHEMA_38, SCHEMA_39, SCHEMA_40, SCHEMA_41, SCHEMA_42, SCHEMA_43,
        SCHEMA_44, SCHEMA_45, SCHEMA_46, SCHEMA_0, SCHEMA_0,
        SCHEMA_0, SCHEMA_0, SCHEMA_51, SCHEMA_0,
        SCHEMA_53
    };

    /**
     * Receives one callback per decoded message; it is set once by the constructor.
     */
    MessageListener listener;
    /**
     * Single reusable record shared by every message this instance decodes; slot contents last
     * only until the reset at the end of decode.
     */
    RecordBuffer buffer = new RecordBuffer();
    // message counters
    StatCounters handler = new StatCounters();

    public final StatCounters getHandler() {
        return handler;
    }

    public MessageDecoder(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the fields of a message into the record buffer; fields outside
     * the schema of the message type are skipped
     *
     * @param din the data source
     * @param type the type of the message to read
     * @param buffer the record in the message
     * @throws IOException
     */
    public static final void decodeFields(BinaryReader din, int type, RecordBuffer buffer) throws IOException {
        // Counts header and body bytes accounted for so far, measured against the bytes left when
        // the call began.
        int consumed = 0;
        int[] types = SCHEMAS[type];
        // The loop stops one byte short of the remaining input, so a final byte after the last
        // field is left unread. For example, with 20 bytes remaining len is 19, and a single text
        // field of length 14 gives consumed 5 + 14 = 19, which ends the loop.
        int len = din.remaining() - 1;

        while (consumed < len) {
            // The field id is a signed byte, so ids 128 to 255 arrive negative and fall to the
            // skip branch.
            byte field = din.readByte();
            int length = din.readInt();
            // Each header is a one-byte id plus a four-byte length. The length is added before the
            // body is read, even for kinds that read a fixed size or treat length as a count.
            consumed += 5 + length;

            if (field >= 0 && field < types.length) {
                switch (types[field]) {
                    // Reads a fixed four-byte int, whatever the header length says.
                    case KIND_INT:
                        buffer.ints[field] = din.readInt();
                        break;
                    case KIND_BYTES:
                        // The array comes from the buffer's pool with the header length and is
                        // returned to it by RecordBuffer.reset; a zero length reads nothing.
                        buffer.byteArrays[field] = buffer.byteArrayPool.getCopy(length);
                        if (length > 0) {
                            din.readFully(buffer.byteArrays[field]);
                        }
                        break;
                    case KIND_INT_ARRAY: {
                        // A negative header length marks a form whose byte count differs from the
                        // header; readIntArrayWithMask reads it, and the extra bytes are then
                        // added to consumed.
                        int[] values = BinaryReader.readIntArrayWithMask(din, length, buffer.intArrayPool);
                        buffer.intArrays[field] = values;
                        if (length < 0) {
                            length = -length;
                            // Worked case: length -3 first adds 5 + (-3) = 2 to consumed. Then
                            // length becomes 3 and this line adds 3 + 1 + headerCount + 8, for a
                            // total of 14 + headerCount, where headerCount is din's value after
                            // the array read.
                            consumed += length + 1 + din.headerCount + ((length - 1) << 2);
                        }
                        break;
                    }
                    case KIND_INT_ARRAY_LENGTH_PREFIXED: {
                        // Same handling as KIND_INT_ARRAY; no schema above uses this kind.
                        int[] values = BinaryReader.readIntArrayWithMask(din, length, buffer.intArrayPool);
                        buffer.intArrays[field] = values;
                        if (length < 0) {
                            length = -length;
                            consumed += length + 1 + din.headerCount + ((length - 1) << 2);
                        }
                        break;
                    }
                    case KIND_BYTE:
                        // A single byte, again ignoring the header length.
                        buffer.bytes[field] = din.readByte();
                        break;
                    case KIND_TEXT:
                        // The length counts a trailing terminator byte, so length - 1 characters
                        // are copied and the last byte is dropped; a length of 3 copies 2
                        // characters. A zero or negative length reads nothing and leaves the text
                        // empty.
                        if (length > 0) {
                            din.readIntoSink(buffer.texts[field], length - 1);
                            din.readByte(); // skip the ending 0
                        } else {
                            buffer.texts[field].clear();
                        }
                        break;
                    case KIND_OBJECT:
                        // setBufferFrom gets the field length while din still sits at the body,
                        // and the skip then moves din to the next header.
                        buffer.readers[field].setBufferFrom(din, length);
                        din.skip(length); // move past the field data
                        break;
                    case KIND_DOUBLE:
                        // Reads eight bytes.
                        buffer.doubles[field] = din.readDouble();
                        break;
                    case KIND_MAP: {
                        int mapSize = length;
                        // Pairs take two texts slots each, starting at field + 1, so the count is
                        // capped to what fits in the 32 slots. With the map at field 1 the cap is
                        // (32 - 1 - 1) / 2 = 15 pairs. A larger count throws before anything is
                        // written.
                        if (mapSize > (buffer.texts.length - 1 - field) / 2) {
                            throw new IOException("Map size out of range: " + mapSize);
                        }
                        // The pair count is stored in the map field's own int slot, where decode
                        // reads it for readPairs.
                        buffer.ints[field] = mapSize;
                        for (int k = 0; k < mapSize; k++) {
                            //read key
                            field++;
                            // Keys and values each carry their own four-byte length, with the same
                            // terminator rule as KIND_TEXT.
                            int keylen = din.readInt();
                            if (keylen > 0) {
                                din.readIntoSink(buffer.texts[field], keylen - 1);
                                din.readByte(); // skip the ending 0
                            } else {
                                buffer.texts[field].clear();
                            }
                            //read value
                            field++;
                            int valuelen = din.readInt();
                            if (valuelen > 0) {
                                din.readIntoSink(buffer.texts[field], valuelen - 1);
                                din.readByte(); // skip the ending 0
                            } else {
                                buffer.texts[field].clear();
                            }
                            // Adds each string's prefix and body to consumed, on top of the 5 +
                            // length already counted for the header.
                            consumed += 4 + keylen + 4 + valuelen;
                        }
                        break;
                    }
                    default:
                    // I ignore this field
                }
            } else {
                // Unknown or negative ids are skipped by their header length, so the next header
                // lines up.
                din.skipBytes(length);
            }
        }
    }

    /**
     * Decode a message and calls back the listener.
     * By matching the type with a message type a callback is done on the right
     * listener method
     * @param dd the data source
     * @throws IOException if the stream can't be read properly
     */
    public void decode(BinaryReader dd) throws IOException {
        // Masking makes the type 0 to 255 rather than a negative byte.
        int type = dd.readByte() & 0xff;

        // Types without a case, such as 0 to 2, 7, 8, 16, 17 or any above 53, read nothing beyond
        // the type byte and make no callback.
        switch (type) {
            case 3:
                decodeFields(dd, type, buffer);
                // Arguments are the slot objects themselves, chosen by field index per the schema,
                // so the listener sees the buffer's live texts and arrays.
                listener.onMessage3(buffer.texts[0], buffer.byteArrays[1], buffer.texts[2], buffer.texts[3], buffer.ints[4], buffer.texts[5], buffer.ints[6], buffer.ints[7]);
                break;
            case 4:
                decodeFields(dd, type, buffer);
                listener.onMessage4(buffer.texts[0], buffer.bytes[1], buffer.ints[2], buffer.ints[3], buffer.ints[4], buffer.ints[5], buffer.texts[6], buffer.texts[7], buffer.texts[8], buffer.ints[9], buffer.texts[10], buffer.texts[11], buffer.texts[12], buffer.texts[13], buffer.texts[14]);
                break;
            case 5:
                decodeFields(dd, type, buffer);
                listener.onMessage5(buffer.texts[0], buffer.byteArrays[1], buffer.texts[2], buffer.bytes[3], buffer.bytes[4], buffer.bytes[5], buffer.ints[6], buffer.texts[7], buffer.texts[8], buffer.ints[9], buffer.ints[10]);
                break;
            case 6:
                decodeFields(dd, type, buffer);
                listener.onMessage6(buffer.texts[0], buffer.bytes[1], buffer.ints[2], buffer.ints[3]);
                break;
            case 9:
                decodeFields(dd, type, buffer);
                listener.onMessage9(buffer.texts[0], buffer.texts[1], buffer.texts[2], buffer.readers[3], buffer.ints[4], buffer.texts[5]);
                break;
            case 10:
                decodeFields(dd, type, buffer);
                listener.onMessage10(buffer.texts[0], buffer.texts[1], buffer.texts[2], buffer.readers[3], buffer.ints[4], buffer.bytes[5], buffer.texts[6]);
                break;
            case 11:
                decodeFields(dd, type, buffer);
                // Field 15 is decoded into ints[15] but not passed; the last argument is field 16.
                listener.onMessage11(buffer.texts[0], buffer.texts[1], buffer.texts[2], buffer.texts[3], buffer.bytes[4], buffer.bytes[5], buffer.bytes[6], buffer.texts[7], buffer.texts[8], buffer.ints[9], buffer.ints[10], buffer.bytes[11], buffer.ints[12], buffer.bytes[13], buffer.bytes[14], buffer.texts[16]);
                // Counters are bumped only after the listener returns, so a throwing callback
                // leaves them unchanged.
                handler.incPubIn();
                break;
            case 12:
                decodeFields(dd, type, buffer);
                listener.onMessage12(buffer.texts[0], buffer.ints[1]);
                break;
            case 13:
                decodeFields(dd, type, buffer);
                listener.onMessage13(buffer.texts[0], buffer.intArrays[1], buffer.bytes[2], buffer.bytes[3], buffer.bytes[4], buffer.ints[5], buffer.ints[6], buffer.bytes[7], buffer.ints[8], buffer.texts[9], buffer.intArrays[10], buffer.intArrays[11], buffer.texts[12]);
                handler.incSubIn();
                break;
            case 14:
                decodeFields(dd, type, buffer);
                listener.onMessage14(buffer.texts[0], buffer.readers[1], buffer.intArrays[2], buffer.bytes[3], buffer.bytes[4], buffer.ints[5], buffer.bytes[6], buffer.texts[7], buffer.ints[8], buffer.bytes[9], buffer.ints[10], buffer.doubles[11], buffer.texts[12], buffer.intArrays[13], buffer.bytes[14]);
                handler.incSupIn();
                break;
            case 15:
                decodeFields(dd, type, buffer);
                listener.onMessage15(buffer.ints[0], buffer.ints[1], buffer.texts[2], buffer.texts[3], buffer.texts[4], buffer.texts[5], buffer.bytes[6], buffer.bytes[7], buffer.bytes[8], buffer.bytes[9], buffer.readers[10]);
                // Adds the value of field 1 rather than counting one message.
                handler.addPubIn(buffer.ints[1]);
                break;
            case 18:
                decodeFields(dd, type, buffer);
                listener.onMessage18(buffer.texts[0], buffer.texts[1], buffer.ints[2], buffer.bytes[3], buffer.ints[4]);
                handler.incChainIn();
                break;
            case 19:
                decodeFields(dd, type, buffer);
                listener.onMessage19(buffer.texts[0], buffer.texts[1], buffer.texts[2], buffer.ints[3], buffer.ints[4], buffer.readers[5], buffer.readers[6], buffer.readers[7], buffer.ints[8], buffer.texts[9], buffer.texts[10], buffer.texts[11]);
                handler.incFcIn();
                break;
            case 20:
                decodeFields(dd, type, buffer);
                listener.onMessage20(buffer.texts[0], buffer.texts[1], buffer.texts[2], buffer.ints[3], buffer.bytes[4], buffer.texts[5], buffer.readers[6], buffer.ints[7], buffer.readers[8], buffer.readers[9], buffer.readers[10], buffer.ints[11]);
                break;
            case 21:
                decodeFields(dd, type, buffer);
                listener.onMessage21(buffer.texts[0], buffer.bytes[1], buffer.ints[2], buffer.texts[3], buffer.texts[4], buffer.readers[5], buffer.bytes[7], buffer.ints[8], buffer.texts[9], buffer.texts[10], buffer.texts[11]);
                handler.incTrIn();
                break;
            case 22:
                decodeFields(dd, type, buffer);
                listener.onMessage22(buffer.ints[0], buffer.texts[1], buffer.texts[2], buffer.bytes[3], buffer.texts[4]);
                break;
            case 23:
                decodeFields(dd, type, buffer);
                listener.onMessage23(buffer.bytes[0], buffer.ints[1]);
                break;
            case 24:
                decodeFields(dd, type, buffer);
                listener.onMessage24(buffer.texts[0], buffer.ints[1]);
                break;
            case 27:
                decodeFields(dd, type, buffer);
                listener.onMessage27(buffer.texts[0], buffer.texts[1], buffer.bytes[2]);
                break;
            case 29:
                decodeFields(dd, type, buffer);
                listener.onMessage29(buffer.texts[0], buffer.texts[1], buffer.bytes[2], buffer.texts[3]);
                break;
            case 31:
                decodeFields(dd, type, buffer);
                listener.onMessage31(buffer.texts[0], buffer.texts[1], buffer.ints[2], buffer.bytes[3]);
                break;
            case 33:
                decodeFields(dd, type, buffer);
                listener.onMessage33(buffer.texts[0], buffer.texts[1], buffer.ints[2], buffer.bytes[3]);
                break;
            case 35:
                decodeFields(dd, type, buffer);
                listener.onMessage35(buffer.texts[0], buffer.texts[1], buffer.bytes[2]);
                break;
            case 37:
                decodeFields(dd, type, buffer);
                listener.onMessage37(buffer.texts[0], buffer.texts[1], buffer.bytes[2]);
                break;
            case 39:
                decodeFields(dd, type, buffer);
                // The map is built from the texts slots before reset clears them, so, unlike the
                // other arguments, it stays valid after the callback.
                listener.onMessage39(buffer.ints[0], readPairs(buffer.texts, 2, buffer.ints[1]));
                break;
            case 41:
                decodeFields(dd, type, buffer);
                listener.onMessage41(buffer.ints[0], readPairs(buffer.texts, 2, buffer.ints[1]));
                break;
            case 43:
                decodeFields(dd, type, buffer);
                listener.onMessage43(buffer.ints[0], readPairs(buffer.texts, 2, buffer.ints[1]));
                break;
            case 45:
                decodeFields(dd, type, buffer);
                listener.onMessage45(buffer.ints[0], readPairs(buffer.texts, 2, buffer.ints[1]));
                break;
            case 46:
                decodeFields(dd, type, buffer);
                listener.onMessage46(buffer.ints[0], buffer.texts[1], buffer.intArrays[2]);
                break;
            case 51:
                decodeFields(dd, type, buffer);
                listener.onMessage51(buffer.ints[0], buffer.ints[1], buffer.texts[2], buffer.texts[3], buffer.texts[4], buffer.texts[5], buffer.texts[6], buffer.texts[7]);
                break;
            case 53:
                decodeFields(dd, type, buffer);
                // The map field is id 2 here, so pairs start at texts[3].
                listener.onMessage53(buffer.ints[0], buffer.texts[1], readPairs(buffer.texts, 3, buffer.ints[2]));
                break;
            default:
            }
        // Reset runs for every type in the table, including types with no case, over the schema
        // size plus one slots. A throw from decodeFields or the listener skips it.
        if (type >= 0 && type < SCHEMAS.length) {
                buffer.reset(SCHEMAS[type].length + 1);
        }
    }

    // builds a map from consecutive key/value texts
    private static Map<String, String> readPairs(AsciiBuffer[] strings, int startFrom, int numberOfPairs) {
        Map<String, String> map = new HashMap<String, String>();
        // Reads numberOfPairs key/value pairs from consecutive slots; with startFrom 2 and 2 pairs
        // it uses slots 2-3 and 4-5. A zero or negative count gives an empty map, and a repeated
        // key keeps the later value.
        for (int i = startFrom; i < startFrom + 2 * numberOfPairs; i += 2) {
            String key = strings[i].toString();
            String value = strings[i + 1].toString();
            map.put(key, value);
        }
        return map;
    }
}
