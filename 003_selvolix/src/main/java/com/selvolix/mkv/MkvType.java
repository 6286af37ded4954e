package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.FieldTypeCodes;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * A <tt>MkvType</tt> represents a record type in the data dictionary.
 * <p>
 * A <tt>MkvType</tt> is defined by:
 * <ul>
 * <li> the name;
 * <li> a string array containing the name of all the types fields;
 * <li> an <tt>MkvFieldType</tt> array containing the type related to each
 * field.
 * </ul>
 * <tt>size()</tt> returns the number of fields contained in the type.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvType extends MkvObject {

    /*
     * Each field gets a position among the fields of the same kind; the
     * counters hold how many fields of each kind the type has.
     */
    private int integerFieldCount;
    private int realFieldCount;
    private int textFieldCount;
    private int[] fieldTypeIndexes;

    /**
     * Class representing a field specification (name and type).
     */
    final class FieldSpec {

        String name;
        MkvFieldType type;

        FieldSpec(String name, MkvFieldType type) {
            this.name = name;
            this.type = type;
        }
    }

    private FieldSpec[] fieldSpecs;
    private HashMap<String, Integer> fieldIndexByName;
    private boolean sealed = false;
    private int descriptorHash = 0;
    private boolean destroyed = false;

    /**
     * Creates a new <tt>MkvType</tt> object.
     * @param name the type name
     * @param fields contains the name of all the fields of the type
     * @param types contains the field types. This array must have the same
     * number of elements as <tt>fields</tt>
     * @exception com.selvolix.mkv.exceptions.MkvException the parameters are
     * invalid or a field name is duplicated
     */
    public MkvType(String name, String[] fields, MkvFieldType[] types) throws MkvException {
        // Requires a started Mkv instance. Types built here are local, so a duplicated field name
        // makes construction fail.
        this(Mkv.getStartedInstance(), name, fields, types);
    }

    MkvType(Mkv mkv, String name, String[] fields, MkvFieldType[] types) throws MkvException {
        this(mkv, name, mkv.getProperties().componentName, mkv.getProperties().componentName, fields, types,
                MkvObject.nextTimeStamp(), false);
    }

    /**
     * The fields and types arrays are matched by position. Fields of each kind (text, real,
     * integer) get their own running position, in declaration order. When allowDuplicateFields is
     * false, any repeated name throws MkvException. When it is true, repeated names are only
     * logged.
     */
    MkvType(Mkv mkv, String name, String from, String orig, String[] fields, MkvFieldType[] types, int ts,
            boolean allowDuplicateFields) throws MkvException {
        super(mkv, name, from, orig, MkvObjectType.TYPE, ts);

        // This is checked before any state is built, so a length mismatch never leaves a
        // half-filled type behind.
        if ((fields == null) || (types == null) || (fields.length != types.length)) {
            throw new MkvException("Bad parameters");
        }

        int i;
        int fnum;

        fieldSpecs = new FieldSpec[fields.length];

        integerFieldCount = 0;
        realFieldCount = 0;
        textFieldCount = 0;

        fieldTypeIndexes = new int[fields.length];
        fieldIndexByName = new HashMap<String, Integer>(fields.length);

        MkvFieldType fieldType;
        String fieldName;
        // Keeps duplicate names in the order first seen and lists each one once, however often it
        // repeats.
        LinkedHashSet<String> dups = new LinkedHashSet<String>();
        Integer dup;

        for (i = 0; i < fields.length; i++) {
            fieldName = fields[i];
            fieldType = types[i];
            // A null name or type throws NullPointerException rather than MkvException.
            if (fieldName == null || fieldType == null) {
                throw new NullPointerException();
            }

            fieldSpecs[i] = new FieldSpec(fieldName, fieldType);

            // put returns the previous index for the name. With duplicates, the map ends up
            // pointing at the last position, while every position stays in fieldSpecs and in the
            // counters.
            dup = fieldIndexByName.put(fieldName, new Integer(i));
            if (dup != null) {
                // duplicates are collected; only remote types may keep them
                dups.add(fieldName);
            }

            // re-arrange MkvFieldTypes
            switch (types[i].intValue()) {
                // Each field takes the next free position of its kind. For example, text, integer,
                // real, integer gives positions 0, 0, 0, 1, with one text field, two integer
                // fields and one real field.
                case 0:
                case 128:
                case 129:
                case 130:
                case 131:
                case 132:
                    fnum = textFieldCount;
                    fieldTypeIndexes[i] = fnum;
                    textFieldCount = ++fnum;
                    break;
                case 1:
                    fnum = realFieldCount;
                    fieldTypeIndexes[i] = fnum;
                    realFieldCount = ++fnum;
                    break;
                case 2:
                case 3:
                case 4:
                    fnum = integerFieldCount;
                    fieldTypeIndexes[i] = fnum;
                    integerFieldCount = ++fnum;
                    break;
                default:
                    // any other type is counted with the integer fields
                    fnum = integerFieldCount;
                    fieldTypeIndexes[i] = fnum;
                    integerFieldCount = ++fnum;
                    break;
            }
        }
        // Runs only after the whole loop, so the message lists every duplicated name at once.
        if (!dups.isEmpty()) {
            if (!allowDuplicateFields) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH::DataDictionary [ERR] discarding local type " +
                            name + " with duplicate fields " + dups.toString());
                }
                throw new MkvException("local type " + name + " has duplicate fields " + dups.toString());
            } else {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH::DataDictionary [WARN] remote type " + name +
                            " has duplicate fields " + dups.toString());
                }
            }
        }

        // Compute the descriptor hash for this type
        StringBuffer descr = new StringBuffer("SS0");
        // Built only after the duplicate check, so a rejected local type is never hashed. Each
        // field adds its upper type code, its name and a comma after the "SS0" prefix. Reordering
        // or renaming fields therefore changes the hash.
        for (int index = 0; index < size(); index++) {
            descr.append(FieldTypeCodes.toUpperCode(getFieldType(index).intValue()));
            descr.append(getFieldName(index));
            descr.append(",");
        }
        descriptorHash = hashDescriptor(descr.toString());
    }

    /**
     * Returns the number of fields contained in this type.
     * @return the number of fields contained in this type
     */
    public int size() {
        return fieldSpecs.length;
    }

    /**
     * Returns the name of the field at the specified position in this type.
     * @param i field position (zero-based)
     * @return the name of the field at the specified position in this type
     * @exception IndexOutOfBoundsException if the index is out of range (index
     * &lt; 0 || index &gt;= size())
     */
    public String getFieldName(int i) {
        // There is no explicit bounds check. An index outside 0..size()-1 makes the array access
        // throw.
        return fieldSpecs[i].name;
    }

    /**
     * Returns the <tt>MkvFieldType</tt> associated to the given field position.
     * @param i field position
     * @return the <tt>MkvFieldType</tt> associated to the given field position
     * @exception IndexOutOfBoundsException if the index is out of range (index
     * &lt; 0 || index &gt;= <tt>size()</tt>)
     */
    public MkvFieldType getFieldType(int i) {
        return fieldSpecs[i].type;
    }

    /**
     * Returns the <tt>MkvFieldType</tt> associated to the field with the
     * specified name in this type.
     * @param field the name of the field to retrieve
     * @return the <tt>MkvFieldType</tt> associated to the field with the
     * specified name in this type
     */
    public MkvFieldType getFieldType(String field) {
        // An unknown name, including null, yields null. A duplicated name resolves to its last
        // position.
        Integer ind = fieldIndexByName.get(field);
        if (ind != null) {
            return fieldSpecs[ind.intValue()].type;
        } else {
            return null;
        }
    }

    /**
     * Returns the position of the field with the specified name in this type.
     * @param field the name of the field to retrieve
     * @return the position of the field with the specified name in this type,
     * -1 if not found.
     */
    public int getFieldIndex(String field) {
        // A null name is never a key, so it returns -1, the same as an unknown name.
        Integer ind = fieldIndexByName.get(field);
        if (ind != null) {
            return ind.intValue();
        } else {
            return -1;
        }
    }

    /**
     * Returns an array of field positions in this type corresponding to the
     * specified field names.
     * @param fields contains the names of the fields.
     * @return an array of field positions in this type corresponding to the
     * specified field names
     * @exception com.selvolix.mkv.exceptions.MkvFieldNotFoundException one of
     * the requested fields names cannot be found in this type
     * @exception NullPointerException if <tt>fields</tt> is null
     * @see #getFieldNames
     */
    public int[] getFieldIndexes(String[] fields) throws MkvFieldNotFoundException {
        if (fields == null) {
            throw new NullPointerException();
        }

        int[] res = new int[fields.length];

        // A null entry is treated as an unknown name and reported with MkvFieldNotFoundException.
        for (int i = 0; i < fields.length; i++) {
            int idx = getFieldIndex(fields[i]);
            if (idx < 0) {
                IntArrayPool.release(res);
                throw new MkvFieldNotFoundException(fields[i]);
            }
            res[i] = idx;
        }

        return res;
    }

    /**
     * Returns an array of field positions in this type corresponding to the
     * specified field names. Raise an exception if a field is not found.
     * @param fields contains names of the fields (cannot be null, and shall not
     * contain any null entries)
     * @return an array of field positions in this type corresponding to the
     * specified field names
     * @exception com.selvolix.mkv.exceptions.MkvFieldNotFoundException one of
     * the requested fields names cannot be found in this type
     * @exception NullPointerException if <tt>fields</tt> is null
     */
    int[] resolveFieldIndexes(String[] fields) throws MkvFieldNotFoundException {
        if (fields == null) {
            throw new NullPointerException();
        }

        // The result array comes from IntArrayPool instead of being newly allocated.
        int[] res = IntArrayPool.get(fields.length);

        for (int i = 0; i < fields.length; i++) {
            int idx = getFieldIndex(fields[i]);
            if (idx < 0) {
                // The pooled array is handed back before throwing, so a failed lookup does not
                // keep it.
                IntArrayPool.release(res);
                throw new MkvFieldNotFoundException(fields[i]);
            }
            res[i] = idx;
        }

        return res;
    }

    /**
     * Returns an array of field positions corresponding to the specified field
     * names. Only found fields are returned.
     * @param fields contains the names of the fields (cannot be null, and shall
     * not contain any null entries)
     * @return an array of field positions in this type corresponding to the
     * specified field names
     * @exception NullPointerException if <tt>fields</tt> is null
     */
    int[] resolveExistingFieldIndexes(String[] fields) {
        if (fields == null) {
            throw new NullPointerException();
        }

        // The first pass only counts matches, so the pooled array is sized exactly to the names
        // that exist.
        int counter = 0;
        for (int i = 0; i < fields.length; i++) {
            if (getFieldIndex(fields[i]) >= 0) {
                counter++;
            }
        }

        int[] res = IntArrayPool.get(counter);

        int j = 0;
        // Unknown and null names are skipped and the order of the found names is kept. The loop
        // stops once counter slots are filled.
        for (int i = 0; i < fields.length && j < counter; i++) {
            int idx = getFieldIndex(fields[i]);
            if (idx >= 0) {
                res[j++] = idx;
            }
        }

        return res;
    }

    /**
     * Returns an array of field names corresponding to the specified field
     * positions in this type.
     * @param fields an array containing field positions
     * @return an array of field names corresponding to the specified field
     * positions
     * @exception IndexOutOfBoundsException if one of the fields has an incorrect
     * position (&gt;= <tt>size()</tt>)
     * @exception NullPointerException if <tt>fields</tt> is null
     */
    public String[] getFieldNames(int[] fields)
            throws IndexOutOfBoundsException {
        if (fields == null) {
            throw new NullPointerException();
        }
        String[] res = new String[fields.length];
        for (int i = fields.length - 1; i >= 0; i--) {
            res[i] = getFieldName(fields[i]);
        }
        return res;
    }

    /**
     * Returns an MkvRecordImpl template for this Type
     */
    final SupplyCache createCursor() {
        // Each call builds a new record bound to this type.
        return new MkvRecordImpl(this, mkv);
    }

    /**
     * Returns whether this type is sealed.
     */
    final boolean isSealed() {
        return sealed;
    }

    /**
     * Returns the number of ints needed for a bitmask over the fields of this
     * type.
     */
    public final int masksize() {
        int sz = size();
        // One int per 32 fields, rounded up. For example, 32 fields need 1 int, 33 need 2, and 0
        // fields need 0.
        return (sz >> 5) + (sz % 32 == 0 ? 0 : 1);
    }

    /**
     * Returns the position of the given field among the fields of the same
     * kind.
     */
    public final int getFieldTypeIndex(int i) {
        // Returns the position among same-kind fields that the constructor assigned, for example 1
        // for the second integer field.
        return fieldTypeIndexes[i];
    }

    /**
     * Returns how many field have the given field type
     *
     * @param t
     *            the field type
     * @return how many field have the given field type
     */
    public final int getTypeNum(int t) {
        // Takes a raw type code. Codes 0 and 128 to 132 share the text count, 2 to 4 share the
        // integer count, and any other code returns 0.
        switch (t) {
            case 0:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
                return textFieldCount;
            case 1:
                return realFieldCount;
            case 2:
            case 3:
            case 4:
                return integerFieldCount;
            default:
                return 0;
        }
    }

    /**
     * Returns an array of integers, as a bitmask used to represent a set of
     * selected fields in this type.
     *
     * @exception MkvFieldNotFoundException if one of the fields cannot be found
     *                                      in this type
     * @param fields
     *            an array containing field names
     * @return an array of integers, as a bitmask used to represent a set of
     *         selected fields in this type
     * @see SupplyCache
     */
    final int[] getFieldMask(String[] fields) throws MkvFieldNotFoundException {
        int sz = size();
        // The mask length matches masksize(). The first unknown name stops the loop with
        // MkvFieldNotFoundException.
        int[] fMask = IntArrayPool.getCopy((sz >> 5) + (sz % 32 == 0 ? 0 : 1));

        for (int i = fields.length - 1; i >= 0; i--) {
            int index = getFieldIndex(fields[i]);
            if (index < 0) {
                throw new MkvFieldNotFoundException(fields[i]);
            }
            BitMaskUtil.set(fMask, index);
        }

        return fMask;
    }

    /**
     * Returns an array of integers, as a bitmask used to represent a set of
     * selected fields in this type starting from a collection of field names.
     *
     * @param fields
     *            a collection of field names
     * @return an array of integers, as a bitmask used to represent a set of
     *         selected fields in this type
     * @see SupplyCache
     */
    final int[] getFieldMaskFromCollection(Collection<String> fields) throws MkvFieldNotFoundException {
        int sz = size();
        int[] fMask = IntArrayPool.getCopy((sz >> 5) + (sz % 32 == 0 ? 0 : 1));

        // Unlike getFieldMask, names not in this type are skipped rather than reported.
        for (String field : fields) {
            int index = getFieldIndex(field);
            if (index >= 0) {
                BitMaskUtil.set(fMask, index);
            }
        }

        return fMask;
    }

    /**
     * Returns an array of integers, as a bitmask used to represent a set of
     * selected fields in this type or null if no fields are included in the
     * bitmask.
     * @param fields
     *            an array containing field names
     * @return an array of integers, as a bitmask used to represent a set of
     *         fields that were found in this type or null if no fields are
     * included in the bitmask
     * @see SupplyCache
     */
    final int[] findFieldMask(String[] fields) {
        // A new array starts all zero, so only matched fields end up set.
        int[] fMask = new int[masksize()];
        boolean found = false;

        for (int i = fields.length - 1; i >= 0; i--) {
            int index = getFieldIndex(fields[i]);
            if (index >= 0) {
                BitMaskUtil.set(fMask, index);
                found = true;
            }
        }

        // null stands for "no field matched", so callers must check for it before using the mask.
        return found ? fMask : null;
    }

    /**
     * Clears bits after the end of a field mask.
     */
    final void trimMask(int[] mask) {
        // Walks down from the highest set bit and clears every position at or above size(). For
        // example, with size 10 and bit 12 set, bits 12, 11 and 10 are cleared. Lower bits are
        // kept.
        int mindex = BitMaskUtil.lastSetBit(mask);
        for (; mindex >= size(); mindex--) {
            BitMaskUtil.clear(mask, mindex);
        }
    }

    /**
     * Returns an array of integers, as a bitmask used to represent a set of
     * selected fields in this type.
     *
     * @exception IndexOutOfBoundsException if one of the fields has an incorrect
     *                                      position (&gt;= <tt>size()</tt>)
     * @param fields
     *            an array containing field positions
     * @return an array of integers, as a bitmask used to represent a set of
     *         fields in this type
     * @see SupplyCache
     */
    final int[] getIndexMask(int[] fields) throws IndexOutOfBoundsException {
        int sz = size();
        int[] fMask = IntArrayPool.getCopy(masksize());

        for (int i = fields.length - 1; i >= 0; i--) {
            int index = fields[i];
            // Negative positions are rejected too, not only those at or above size().
            if (index < 0 || index >= sz) {
                throw new IndexOutOfBoundsException();
            }
            BitMaskUtil.set(fMask, index);
        }

        return fMask;
    }

    /**
     * Returns the allocated bitmask that includes all the fields in this type.
     *
     * @return the allocated bitmask that includes all the fields in this type
     */
    final int[] getAllFieldsMask() {
        int sz = size();
        int[] fMask = IntArrayPool.getCopy(masksize());

        // For 33 fields the mask holds 2 ints: all 32 bits of the first int, then bit 0 of the
        // second.
        for (int i = sz - 1; i >= 0; i--) {
            BitMaskUtil.set(fMask, i);
        }

        return fMask;
    }

    /**
     * Computes the hash code of a descriptor
     */
    private static int hashDescriptor(String s) {
        // Each character contributes only its low 8 bits. Because the running value is reduced
        // after every step, 64 * hashval plus 255 stays far inside int range. For example, "AB"
        // gives 65, then 65 * 64 + 66 = 4226.
        int hashval = 0;
        for (int i = 0; i < s.length(); i++) {
            hashval = 64 * hashval + (s.charAt(i) & 0xFF);
            hashval %= 1031117;
        }
        return hashval;
    }

    /**
     * Sets the hash code for this type.
     *
     * @param descriptorHash
     *            the hash code to set
     */
    final void setDescriptorHash(int descriptorHash) {
        // Overrides the hash computed in the constructor. getDescriptorHash returns whichever
        // value was set last.
        this.descriptorHash = descriptorHash;
    }

    /**
     * Returns the hash code for this type.
     *
     * @return the hash code
     */
    final int getDescriptorHash() {
        return descriptorHash;
    }

    /**
     * Returns true if this type has been marked as destroyed.
     *
     * @return true if this type has been marked as destroyed
     */
    boolean isDestroyed() {
        return destroyed;
    }

    void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    String getDescription() {
        // Produces text such as "Descr: A (type),B (type)," with a trailing comma after the last
        // field.
        StringBuffer descr = new StringBuffer("Descr: ");
        for (int i = 0; i < size(); i++) {
            descr.append(getFieldName(i)).append(" (").append(getFieldType(i)).append("),");
        }
        return descr.toString();
    }
}
