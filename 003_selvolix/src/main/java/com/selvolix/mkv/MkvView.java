package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * A <tt>MkvView</tt> represents a projection of a data record using only a
 * subset of its fields.
 * <p>
 * A <tt>MkvView</tt> is defined by:
 * <ul>
 * <li> the name;
 * <li> a string array containing the name of all the views's fields.
 * </ul>
 * <tt>size()</tt> returns the number of fields contained in the view.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvView extends MkvObject {

    /**
     * Private copy of the caller's names, taken in the constructor.
     */
    private String[] fieldNames;

    /**
     * Creates a new <tt>MkvView</tt> object.
     * @param name the view name
     * @param fields contains the name of all the fields of the view, it cannot
     * contain null entries
     * @exception MkvException if the view cannot be created
     */
    public MkvView(String name, String[] fields) throws MkvException {
        this(Mkv.getStartedInstance(), name, fields);
    }

    MkvView(Mkv mkv, String name, String[] fields) throws MkvException {
        this(mkv, name, mkv.getProperties().componentName, mkv.getProperties().componentName, fields,
                MkvObject.nextTimeStamp());
    }

    /**
     * Every entry is checked for null before anything is copied, so a null anywhere rejects the
     * whole view.
     */
    MkvView(Mkv mkv, String name, String from, String orig, String[] fields, int ts)
            throws MkvException {
        super(mkv, name, from, orig, MkvObjectType.VIEW, ts);

        if (fields == null) {
            throw new NullPointerException();
        }

        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == null) {
                throw new NullPointerException();
            }
        }

        // The array is copied, so later changes to the caller's array do not reach the view.
        fieldNames = (String[]) fields.clone();
    }

    /**
     * Returns the number of fields contained in this view.
     * @return the number of fields contained in this view
     */
    public int size() {
        return fieldNames.length;
    }

    /**
     * Returns the name of the field at the specified position in this view.
     * @param index field position (zero-based)
     * @return the name of the field at the specified position in this view
     * @exception IndexOutOfBoundsException if the index is out of range (index
     * &lt; 0 || index &gt;= <tt>size()</tt>)
     */
    public String getFieldName(int index) {
        // An explicit range check, so negative indexes fail with IndexOutOfBoundsException too.
        if (index < 0 || index >= fieldNames.length) {
            throw new IndexOutOfBoundsException();
        }
        return fieldNames[index];
    }

    /**
     * Returns all the field names.
     * @return all the field names
     */
    String[] getAllFieldNames() {
        // Returns the internal array itself, not a copy, so callers must not modify it.
        return fieldNames;
    }
}
