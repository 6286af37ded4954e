/*
 * Builds MkvSupply instances of three kinds: fixed wrappers for one int, double or string value;
 * an Object-array snapshot copied from another supply; and proxies that are generated and compiled
 * at runtime to read and write a Java bean through its getters and setters. The three public proxy
 * create methods each work out a set of MkvType field indexes and two maps, one from index to
 * field type and one from index to bean property name. They pass these to the private generator.
 * The generator writes Java source for a class body and compiles it with the Janino
 * ClassBodyEvaluator as a MkvSupplyProxy. A compiled proxy wraps no object until set() is called,
 * and its accessors and update() then work on that object. Date and time values become ints
 * through MkvSupplyUtils.
 */
package com.selvolix.mkv.helper;

import com.selvolix.janino.ClassBodyEvaluator;
import com.selvolix.janino.Scanner;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Factory of MkvSupply wrappers for primitive and object types.
 *
 * @see com.selvolix.mkv.MkvSupply
 */
@Keep
@KeepPublicClassMemberNames
public class MkvSupplyFactory {
    /**
     * One shared instance, handed out by every call to empty().
     */
    private static final MkvSupplyEmpty empty = new MkvSupplyEmpty();

    /**
     * The empty MkvSupply
     *
     * @return The empty MkvSupply
     */
    public static MkvSupply empty() {
        // Returns the same shared object on every call, so callers can compare the result by
        // reference.
        return empty;
    }

    /**
     * Creates a new MkvSupply wrapping the specified string
     *
     * @param val
     *            the string to wrap
     * @return a new MkvSupply wrapping the string
     */
    public static MkvSupply create(String val) {
        return new MkvSupplyString(val);
    }

    /**
     * Creates a new MkvSupply wrapping the specified integer
     *
     * @param val
     *            the integer to wrap
     * @return a new MkvSupply wrapping the integer
     */
    public static MkvSupply create(int val) {
        return new MkvSupplyInt(val);
    }

    /**
     * Creates a new MkvSupply wrapping the specified double
     *
     * @param val
     *            the double to wrap
     * @return a new MkvSupply wrapping the double
     */
    public static MkvSupply create(double val) {
        return new MkvSupplyDouble(val);
    }

    /**
     * Creates a new MkvSupply wrapping the specified date
     *
     * @param date
     *            The date to encode
     * @return a new MkvSupply wrapping the integer representing the date
     */
    public static MkvSupply createDate(Date date) {
        // The date is turned into an int by MkvSupplyUtils.getMkvDate, so the resulting supply
        // reports type INT at index 0 and has no separate date type.
        return new MkvSupplyInt(MkvSupplyUtils.getMkvDate(date));
    }

    /**
     * Creates a new MkvSupply wrapping the specified date
     *
     * @param date
     *            The date to encode
     * @return a new MkvSupply wrapping the integer representing the date
     */
    public static MkvSupply createDate(Calendar date) {
        return new MkvSupplyInt(MkvSupplyUtils.getMkvDate(date));
    }

    /**
     * Creates a new MkvSupply wrapping the specified time
     *
     * @param time
     *            The time to encode
     * @return a new MkvSupply wrapping the integer representing the time
     */
    public static MkvSupply createTime(Date time) {
        // The time is turned into an int by MkvSupplyUtils.getMkvTime, so it is read back with
        // getInt or getObject like any INT field.
        return new MkvSupplyInt(MkvSupplyUtils.getMkvTime(time));
    }

    /**
     * Creates a new MkvSupply wrapping the specified time
     *
     * @param time
     *            The time to encode
     * @return a new MkvSupply wrapping the integer representing the time
     */
    public static MkvSupply createTime(Calendar time) {
        return new MkvSupplyInt(MkvSupplyUtils.getMkvTime(time));
    }

    /**
     * Creates a new MkvSupply wrapping the object
     *
     * @param val
     *            the object to wrap
     * @return a new MkvSupply wrapping the object
     *
     * @see com.selvolix.mkv.MkvSupply#getObject(int)
     * @see com.selvolix.mkv.MkvSupply#isSet(int)
     */
    public static MkvSupply create(Object[] val) {
        return new MkvSupplyObjectArray(val);
    }

    /**
     * Creates a new MkvSupply holding a copy, in the form of a java Object
     * array, of the values held by the specified MkvSupply, so the returned
     * MkvSupply is independent of the input one.
     *
     * @param original
     *            The original MkvSupply
     * @return a new MkvSupply wrapping an Object Array
     *
     * @see com.selvolix.mkv.MkvSupply#getObject(int)
     * @see com.selvolix.mkv.MkvSupply#isSet(int)
     */
    public static MkvSupply create(MkvSupply original) {
        // The array is sized lastIndex()+1 so that each supply index uses the array slot of the
        // same number, and indexes the original skips stay null. A lastIndex of -1 gives an empty
        // array.
        Object val[] = new Object[original.lastIndex() + 1];
        // If getObject throws MkvException, copying stops and the returned supply holds only the
        // values copied up to that point.
        try {
            // Walks the set indexes through firstIndex/nextIndex and stops on a negative index or
            // on one past the array. For example, a MkvSupplyInt gives firstIndex 0 and length 1,
            // fills val[0] with its Integer, then nextIndex returns -1 and the loop ends.
            for (int idx = original.firstIndex(); idx >= 0
                    && idx < val.length; idx = original.nextIndex(idx)) {
                val[idx] = original.getObject(idx);
            }
        } catch (MkvException e) {
        }

        return new MkvSupplyObjectArray(val);
    }

    /**
     * Create a new MkvSupply wrapping the getters of class
     * <code>obj_class</code> mapped to MkvType fields by
     * <code>field_mapping</code>
     *
     * @param obj_mkvtype
     *            the MkvType of the object to wrap
     * @param obj_class
     *            the class to wrap
     * @param field_mapping
     *            mapping from MkvType field names to managed class field names
     * @return a new MkvSupply wrapping the object
     * @throws com.selvolix.mkv.exceptions.MkvException
     *             if some error occurs, like compilation error
     */
    static public MkvSupplyProxy create(MkvType obj_mkvtype, Class obj_class,
            Map field_mapping) throws MkvException {
        // All three arguments are required; a null fails at once instead of inside the generator.
        if ((obj_mkvtype == null) || (obj_class == null)
                || (field_mapping == null))
            throw new NullPointerException();

        HashMap mkvindex2mkvtype = new HashMap();
        HashMap mkvindex2classname = new HashMap();

        // Keys are MkvType field names and values are bean property names; both are cast to
        // String. A name the MkvType does not know (getFieldIndex below 0) is dropped without
        // error.
        for (Iterator it = field_mapping.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String mkv_name = (String) e.getKey();
            String class_name = (String) e.getValue();
            int idx = obj_mkvtype.getFieldIndex(mkv_name);
            if (idx >= 0) {
                // Both maps use the same Integer key, so the generator can look up a field's type
                // and its property name by one index.
                Integer Idx = new Integer(idx);
                mkvindex2mkvtype.put(Idx, obj_mkvtype.getFieldType(idx));
                mkvindex2classname.put(Idx, class_name);
            }
        }

        // Gathers the distinct indexes from the map keys. HashMap order is unspecified, so this
        // array is unordered; the generator sorts its own copy.
        int[] indexes = new int[mkvindex2mkvtype.size()];
        int i = 0;
        for (Iterator it = mkvindex2mkvtype.keySet().iterator(); it.hasNext();) {
            Integer idx = (Integer) it.next();
            indexes[i++] = idx.intValue();
        }

        // Hands the resolved indexes and maps to the generator, which checks the getters and
        // setters and may throw MkvException.
        return create(obj_class, obj_mkvtype, indexes, mkvindex2mkvtype,
                mkvindex2classname);
    }

    /**
     * Create a new MkvSupply wrapping the getters of class
     * <code>obj_class</code> named after the specified MkvType fields
     *
     * @param obj_mkvtype
     *            the MkvType of the object to wrap
     * @param obj_class
     *            the class to wrap
     * @param field_mapping
     *            names of the MkvType fields to wrap
     * @return a new MkvSupply wrapping the object
     * @throws com.selvolix.mkv.exceptions.MkvException
     *             if some error occurs, like compilation error
     */
    static public MkvSupplyProxy create(MkvType obj_mkvtype, Class obj_class,
            String field_mapping[]) throws MkvException {
        if ((obj_mkvtype == null) || (obj_class == null)
                || (field_mapping == null))
            throw new NullPointerException();

        // Resolves the given names to MkvType indexes. In this variant the bean property names are
        // the MkvType field names themselves.
        int[] indexes = obj_mkvtype.getFieldIndexes(field_mapping);
        HashMap mkvindex2mkvtype = new HashMap();
        HashMap mkvindex2classname = new HashMap();

        // For each index, records its field type and uses the field's own name as the property
        // name the generator turns into getX/setX.
        for (int i = 0; i < indexes.length; i++) {
            Integer idx = new Integer(indexes[i]);
            MkvFieldType ftype = obj_mkvtype.getFieldType(indexes[i]);
            String fname = obj_mkvtype.getFieldName(indexes[i]);
            mkvindex2mkvtype.put(idx, ftype);
            mkvindex2classname.put(idx, fname);
        }

        return create(obj_class, obj_mkvtype, indexes, mkvindex2mkvtype,
                mkvindex2classname);
    }

    /**
     * Create a new MkvSupply wrapping every MkvType field for which class
     * <code>obj_class</code> has a matching getter
     */
    static public MkvSupplyProxy create(MkvType obj_mkvtype, Class obj_class)
            throws MkvException {
        // Only the MkvType and the class are needed; the fields to wrap are found by probing the
        // class.
        if ((obj_mkvtype == null) || (obj_class == null))
            throw new NullPointerException();

        HashMap mkvindex2mkvtype = new HashMap();
        HashMap mkvindex2classname = new HashMap();

        // Scans every field from 0 to size()-1 and keeps only those for which obj_class has a
        // public no-argument getter named get plus the capitalised field name.
        for (int idx = 0; idx < obj_mkvtype.size(); idx++) {
            String field = obj_mkvtype.getFieldName(idx);
            try {
                // A null parameter-type array asks for a method with no parameters. Any failure to
                // find it skips the field, so fields without a getter are left out instead of
                // raising an error.
                obj_class.getMethod(getGetter(field), null);
            } catch (Exception nfe) {
                continue;
            }

            if (idx >= 0) {
                Integer Idx = new Integer(idx);
                mkvindex2mkvtype.put(Idx, obj_mkvtype.getFieldType(idx));
                mkvindex2classname.put(Idx, field);
            }

        }

        // Collects the kept indexes in HashMap order. If no field matched, the array is empty and
        // the generator throws "No field found in the specified class".
        int[] indexes = new int[mkvindex2mkvtype.size()];
        int i = 0;
        for (Iterator it = mkvindex2mkvtype.keySet().iterator(); it.hasNext();) {
            Integer idx = (Integer) it.next();
            indexes[i++] = idx.intValue();
        }

        // The generator then also requires a setter for every kept field, so a getter alone is not
        // enough.
        return create(obj_class, obj_mkvtype, indexes, mkvindex2mkvtype,
                mkvindex2classname);
    }

    /**
     * Builds the getter name by upper-casing only the first character: "price" gives "getPrice".
     * An empty field name makes substring(0, 1) throw StringIndexOutOfBoundsException.
     */
    private static String getGetter(String field) {
        String res = "get";
        res += field.substring(0, 1).toUpperCase() + field.substring(1);
        return res;
    }

    // Generates the source of a MkvSupplyProxy body backed by the getters and
    // setters of obj_class, and compiles it at runtime.
    private static MkvSupplyProxy create(Class obj_class, MkvType obj_mkvtype,
            int[] indexes, HashMap mkvindex2mkvtype, HashMap mkvindex2classname)
            throws MkvException {
        // All inputs are used to build source text, so nulls are rejected before any text is
        // built.
        if ((obj_class == null) || (indexes == null)
                || (mkvindex2mkvtype == null) || (mkvindex2classname == null))
            throw new NullPointerException();

        // getName gives the fully qualified name, which the generated source uses for the obj
        // field, the cast in set() and the class literal in getWrappedClass().
        String class_name = obj_class.getName(); // class name
        // Array and primitive classes have no bean getters to call, so they are refused.
        if (obj_class.isArray() || obj_class.isPrimitive()
                || (class_name == null))
            throw new MkvException("Unsupported Class Type");

        // With no wrapped index the generated switches would have no cases, so an empty set is
        // refused.
        if (indexes.length == 0)
            throw new MkvException("No field found in the specified class");

        // ********** Build the switch cases of the class source **************
        //

        String nextindex_switch = "";
        // Each string collects the case labels of one generated method, and setsupply_body
        // collects the statements of update(); they are joined into the class text further down.
        String previousindex_switch = "";
        String isset_switch = "";
        String gettype_switch = "";
        String getint_switch = "";
        String getdouble_switch = "";
        String getcharsequence_switch = "";
        String getstring_switch = "";
        String getobject_switch = "";
        String setsupply_body = "";

        // Build case for previousIndex
        int last_previousindex = obj_mkvtype.size();
        // Works on a sorted clone so the caller's array stays as given. Ascending order lets each
        // loop emit case labels in order and rely on fall-through.
        int[] sort_idx = (int[]) indexes.clone();
        Arrays.sort(sort_idx);
        // Builds previousIndex from the highest index down. Before each wrapped index's case it
        // emits empty labels for the unwrapped indexes above it, so they fall into it. Example
        // with size 5 and wrapped {1,3}: "case 4:", "case 3: return 3", "case 2:", "case 1: return
        // 1". Then previousIndex(5) decrements to 4 and falls to 3.
        for (int i = sort_idx.length - 1; i >= 0; i--) {
            int mkv_index = sort_idx[i];
            Integer Index = new Integer(mkv_index);
            MkvFieldType mkv_type = (MkvFieldType) mkvindex2mkvtype.get(Index);
            String class_method = (String) mkvindex2classname.get(Index);

            // The same get-plus-capitalised-name rule as getGetter, applied to the mapped property
            // name.
            class_method = "get" + class_method.substring(0, 1).toUpperCase()
                    + class_method.substring(1);

            Class class_type;
            int j;

            // The getter must exist before any labels are emitted. A missing getter becomes a
            // MkvException that names the method and the class.
            try {
                class_type = obj_class.getMethod(class_method, null)
                        .getReturnType();
                // Emits labels for every unwrapped index strictly between this index and the one
                // handled before; on the first pass that runs from size()-1 down.
                for (j = last_previousindex - 1; j > mkv_index; j--)
                    previousindex_switch += "case " + (j) + ":\n";
                // Records this index as the upper bound for the gap of the next, lower, wrapped
                // index.
                last_previousindex = mkv_index;
            } catch (Exception nfe) {
                throw new MkvException("Method " + class_method
                        + "() not found in Class " + class_name);
            }

            // Object.class.isAssignableFrom is false for primitive classes such as int.class. A
            // reference getter that returns null fails the if and falls through to the next lower
            // case, so the search goes on downward and ends in return -1.
            if (Object.class.isAssignableFrom(class_type))
                previousindex_switch += "case " + mkv_index + ": " + "if (obj."
                        + class_method + "() != null) " + "return "
                        + mkv_index + ";\n";

            else
                previousindex_switch += "case " + (mkv_index) + ": return "
                        + mkv_index + ";\n";

        }

        // Build case for nextIndex, isSet, getType, getter, setter
        int last_nextindex = -1;
        // Builds nextIndex the same way in ascending order, with empty labels for unwrapped
        // indexes below each wrapped one. With {1,3} it emits "case 0:", "case 1", "case 2:",
        // "case 3". Indexes above the highest wrapped one get no label and return -1.
        for (int i = 0; i < sort_idx.length; i++) {
            int mkv_index = sort_idx[i];
            Integer Index = new Integer(mkv_index);
            MkvFieldType mkv_type = (MkvFieldType) mkvindex2mkvtype.get(Index);

            // get method, set method name
            String class_getmethod = (String) mkvindex2classname.get(Index);
            // Getter name for the generated read accessors.
            class_getmethod = "get"
                    + class_getmethod.substring(0, 1).toUpperCase()
                    + class_getmethod.substring(1);

            // Setter name for update(), built from the same property name with the prefix set.
            String class_setmethod = (String) mkvindex2classname.get(Index);
            class_setmethod = "set"
                    + class_setmethod.substring(0, 1).toUpperCase()
                    + class_setmethod.substring(1);

            Class class_gettype, class_settype;
            int j;
            // Same getter check as in the previousIndex loop. The return type found here decides
            // which accessor cases are emitted.
            try {
                class_gettype = obj_class.getMethod(class_getmethod, null)
                        .getReturnType();
                for (j = last_nextindex + 1; j < mkv_index; j++)
                    nextindex_switch += "case " + (j) + ":\n";
                last_nextindex = mkv_index;
            } catch (Exception nfe) {
                throw new MkvException("Method " + class_getmethod
                        + "() not found in Class " + class_name);
            }

            // nextIndex and isSet
            if (Object.class.isAssignableFrom(class_gettype)) {
                // A null reference is treated as unset: nextIndex falls through to the next higher
                // case, and isSet returns the null test.
                nextindex_switch += "case " + mkv_index + ": "
                        + "if (obj." + class_getmethod + "() != null) "
                        + "return " + mkv_index + ";\n";

                isset_switch += "case " + mkv_index + ": "
                        + "return obj." + class_getmethod + "() != null;\n";
            } else {
                // Primitive getters always count as set.
                nextindex_switch += "case " + (mkv_index) + ": "
                        + "return " + mkv_index + ";\n";

                isset_switch += "case " + mkv_index + ": return true;\n";
            }

            // Dispatches on the numeric field-type code: 0 STR, 1 REAL, 2 INT, 3 DATE, 4 TIME, as
            // the case comments mark. Any other code adds no type, accessor or setter case for
            // this index, though its nextIndex and isSet cases were already added.
            switch (mkv_type.intValue()) {
                case 1: { // REAL
                    String method = class_getmethod;

                    // getType answers REAL only while isSet is true. Otherwise break leaves the
                    // switch and the generated method throws "Index Out of Bounds".
                    gettype_switch += "case " + mkv_index + ": if (isSet("
                            + mkv_index + ")) "
                            + "return MkvFieldType.REAL; else break;\n";

                    // A Double getter is unboxed for getDouble and returned as is for getObject. A
                    // null value breaks out of the switch to "Field not set".
                    if (Double.class.isAssignableFrom(class_gettype)) {
                        getdouble_switch += "case "
                                + mkv_index
                                + ": if (obj."
                                + method
                                + "() != null) "
                                + "return obj."
                                + method
                                + "().doubleValue(); "
                                + "else break;\n";
                        getobject_switch += "case " + mkv_index + ": "
                                + "if (obj." + method + "() != null) " + "return obj."
                                + method + "(); " + "else break;\n";
                    } else {
                        // A primitive double getter is returned directly and boxed with new Double
                        // for getObject. Any other return type is refused for a REAL field.
                        if (double.class.isAssignableFrom(class_gettype)) {
                            getdouble_switch += "case " + mkv_index
                                    + ": return obj." + method + "();\n";
                            getobject_switch += "case " + mkv_index
                                    + ": return new Double(obj." + method + "());\n";
                        } else
                            throw new MkvException(
                                    method
                                            + "() does not returns a managed class for REAL");
                    }

                    // Looks for setX(double) first, which is fed by getDouble, and then for
                    // setX(Double), which is fed by getObject cast to Double. Every statement is
                    // guarded by s.isSet, so fields unset in the source supply leave the bean
                    // untouched.
                    try {
                        class_settype = obj_class.getMethod(class_setmethod,
                                new Class[] { double.class }).getReturnType();
                        setsupply_body += "if (s.isSet(" + mkv_index + ")) obj." + class_setmethod
                                + "(s.getDouble(" + mkv_index + "));\n";
                    } catch (Exception e) {
                        try {
                            class_settype = obj_class.getMethod(class_setmethod,
                                    new Class[] { Double.class })
                                    .getReturnType();
                            // The generated cast means a source supply whose getObject does not
                            // return a Double makes update() throw ClassCastException for this
                            // field.
                            setsupply_body += "if (s.isSet(" + mkv_index
                                    + ")) obj." + class_setmethod + "((" + "Double" + ")" + "s.getObject("
                                    + mkv_index + "));\n";
                        } catch (Exception nfe) { // nfe : method not found
                            throw new MkvException(
                                    class_setmethod
                                            + "() does not accept a managed class for REAL");
                        }
                    }

                    // Ends the REAL branch; each field-type branch adds exactly one case to
                    // getType.
                    break;
                }

                // INT, DATE and TIME all report MkvFieldType.INT from getType. They differ only in
                // how a getter that returns neither int nor Integer is converted.
                case 2: // INT
                case 3: // DATE
                case 4: { // TIME
                    gettype_switch += "case " + mkv_index + ": if (isSet("
                            + mkv_index + ")) "
                            + "return MkvFieldType.INT; else break;\n";
                    // An Integer getter is unboxed for getInt, and null breaks to "Field not set".
                    // An int getter is returned directly and boxed for getObject.
                    if (Integer.class.isAssignableFrom(class_gettype)) {
                        getint_switch += "case "
                                + mkv_index
                                + ": if (obj."
                                + class_getmethod
                                + "() != null) "
                                + "return obj."
                                + class_getmethod
                                + "().intValue(); "
                                + "else break;\n";
                        getobject_switch += "case " + mkv_index + ": "
                                + "if (obj." + class_getmethod + "() != null) "
                                + "return obj." + class_getmethod + "(); "
                                + "else break;\n";
                    } else if (int.class.isAssignableFrom(class_gettype)) {
                        getint_switch += "case " + mkv_index + ": return obj."
                                + class_getmethod + "();\n";
                        getobject_switch += "case " + mkv_index
                                + ": return new Integer(obj."
                                + class_getmethod + "());\n";
                    } else {

                        // For DATE the getter must return a Date or a Calendar, or a subclass of
                        // either. The generated code passes it to MkvSupplyUtils.getMkvDate, and
                        // the compiler picks the overload from the getter's static type.
                        if (mkv_type.intValue() == 3) { // DATE
                            String to_instance;
                            if (Date.class.isAssignableFrom(class_gettype))
                                to_instance = "Date";
                            else if (Calendar.class
                                    .isAssignableFrom(class_gettype))
                                to_instance = "GregorianCalendar";
                            else
                                throw new MkvException(class_getmethod
                                        + "() does not returns a managed class for DATE");

                            getint_switch += "case " + mkv_index
                                    + ": if (obj." + class_getmethod
                                    + "() != null) " + "return MkvSupplyUtils.getMkvDate(obj."
                                    + class_getmethod + "()); "
                                    + "else break;\n";
                            getobject_switch += "case "
                                    + mkv_index
                                    + ": "
                                    + "if (obj."
                                    + class_getmethod
                                    + "() != null) "
                                    + "return new Integer(MkvSupplyUtils.getMkvDate(obj."
                                    + class_getmethod + "())); "
                                    + "else break;\n";
                        } else if (mkv_type.intValue() == 4) { // TIME
                            // For TIME the same Date-or-Calendar rule applies, with conversion by
                            // MkvSupplyUtils.getMkvTime. A plain INT field with a non-int getter
                            // is refused.
                            String to_instance;
                            if (Date.class.isAssignableFrom(class_gettype))
                                to_instance = "Date";
                            else if (Calendar.class
                                    .isAssignableFrom(class_gettype))
                                to_instance = "GregorianCalendar";
                            else
                                throw new MkvException(class_getmethod
                                        + "() does not returns a managed class for TIME");

                            getint_switch += "case "
                                    + mkv_index
                                    + ": if (obj."
                                    + class_getmethod
                                    + "() != null) "
                                    + "return MkvSupplyUtils.getMkvTime(obj."
                                    + class_getmethod + "()); "
                                    + "else break;\n";
                            getobject_switch += "case "
                                    + mkv_index
                                    + ": "
                                    + "if (obj."
                                    + class_getmethod
                                    + "() != null) "
                                    + "return new Integer(MkvSupplyUtils.getMkvTime(obj."
                                    + class_getmethod + "())); "
                                    + "else break;\n";
                        } else
                            throw new MkvException(class_getmethod
                                    + "() does not returns a managed class for INT");
                    }

                    // The setter is looked up as setX(int), fed by getInt, and then as
                    // setX(Integer), fed by getObject. This holds for DATE and TIME too, so a bean
                    // whose setter takes only a Date or Calendar is refused.
                    try {
                        class_settype = obj_class.getMethod(class_setmethod,
                                new Class[] { int.class }).getReturnType();
                        setsupply_body += "if (s.isSet(" + mkv_index + ")) obj." + class_setmethod
                                + "(s.getInt(" + mkv_index + "));\n";
                    } catch (Exception e) {
                        try {
                            class_settype = obj_class.getMethod(class_setmethod,
                                    new Class[] { Integer.class })
                                    .getReturnType();
                            setsupply_body += "if (s.isSet(" + mkv_index
                                    + ")) obj." + class_setmethod + "((" + "Integer" + ")" + "s.getObject("
                                    + mkv_index + "));\n";
                        } catch (Exception nfe) { // nfe : method not found
                            throw new MkvException(
                                    class_setmethod
                                            + "() does not accept a managed class for REAL");
                        }

                    }

                    break;
                }

                // The getter must return a CharSequence. getCharSequence and getObject return it
                // as is, getString calls toString(), and a null value breaks to "Field not set".
                case 0: { // STR
                    String method = class_getmethod;

                    gettype_switch += "case " + mkv_index + ": if (isSet("
                            + mkv_index + ")) "
                            + "return MkvFieldType.STR; else break;\n";

                    if (CharSequence.class.isAssignableFrom(class_gettype)) {
                        getcharsequence_switch += "case " + mkv_index
                                + ": if (obj." + method + "() != null) "
                                + "return obj." + method + "(); "
                                + "else break;\n";
                        getstring_switch += "case " + mkv_index + ": "
                                + "if (obj." + method + "() != null) "
                                + "return obj." + method + "().toString(); "
                                + "else break;\n";
                        getobject_switch += "case " + mkv_index + ": "
                                + "if (obj." + method + "() != null) "
                                + "return obj." + method + "(); " + "else break;\n";

                    } else
                        throw new MkvException(method
                                + "() does not returns a managed class for STR");

                    // setX(CharSequence), fed by getCharSequence, is preferred; setX(String), fed
                    // by getString, is the fallback.
                    try {
                        class_settype = obj_class
                                .getMethod(
                                        class_setmethod,
                                        new Class[] { CharSequence.class })
                                .getReturnType();
                        setsupply_body += "if (s.isSet(" + mkv_index + ")) obj."
                                + class_setmethod + "(s.getCharSequence("
                                + mkv_index + "));\n";
                    } catch (Exception e) {
                        try {
                            class_settype = obj_class.getMethod(class_setmethod,
                                    new Class[] { String.class })
                                    .getReturnType();
                            setsupply_body += "if (s.isSet(" + mkv_index
                                    + ")) obj." + class_setmethod
                                    + "(s.getString(" + mkv_index + "));\n";
                        } catch (Exception nfe) { // nfe : method not found
                            throw new MkvException(
                                    class_setmethod
                                            + "() does not accept a managed class for STR");
                        }
                    }

                    break;
                }
            }
        }

        //
        // ********** Build the class source body **************
        //
        String s_type = "";
        // The generated body refers to these types: MkvFieldType in getType, MkvSupplyUtils in
        // date and time cases, and MkvException in throws clauses and errors.
        s_type += "import java.util.Date;\n";
        s_type += "import java.util.Calendar;\n";
        s_type += "import com.selvolix.mkv.helper.MkvSupplyUtils;\n";
        s_type += "import com.selvolix.mkv.exceptions.MkvException;\n";
        s_type += "import com.selvolix.mkv.MkvSupply;\n";
        s_type += "import com.selvolix.mkv.enums.MkvFieldType;\n\n";

        // The wrapped bean, declared with its exact type so the generated getter calls compile. It
        // stays null until set(), and accessors that call a getter on it before then throw
        // NullPointerException.
        s_type += class_name + " obj = null;\n\n";

        // MkvSupply implementation methods
        s_type += "\tpublic int firstIndex() {\n";
        // nextIndex increments first, so passing -1 starts the search at index 0.
        s_type += "\t\treturn nextIndex(-1);\n";
        s_type += "\t}\n";

        s_type += "\tpublic int lastIndex() {\n";
        // Starts one past the highest wrapped index so that the decrement inside previousIndex
        // lands on it. With {1,3}, previousIndex(4) checks 3 first.
        s_type += "\t\treturn previousIndex("
                + sort_idx[sort_idx.length - 1] + "+1);\n";
        s_type += "\t}\n";

        s_type += "\tpublic int nextIndex(int idx) {\n";
        // Increments before the switch, so the search starts at the index after idx.
        s_type += "idx++;\n";
        s_type += "\t\tswitch(idx) {\n";
        s_type += nextindex_switch;
        s_type += "\t\t}\n";
        // Reached when no case returned, for example past the highest wrapped index or when all
        // later reference getters return null.
        s_type += "\t\treturn -1;\n";
        s_type += "\t}\n";

        s_type += "\tpublic int previousIndex(int idx) {\n";
        // Decrements before the switch, so the search starts at the index before idx.
        s_type += "idx--;\n";
        s_type += "\t\tswitch(idx) {\n";
        s_type += previousindex_switch;
        s_type += "\t\t}\n";
        s_type += "\t\treturn -1;\n";
        s_type += "\t}\n";

        s_type += "\tpublic boolean isSet(int idx) {\n";
        s_type += "\t\tswitch(idx) {\n";
        s_type += isset_switch;
        s_type += "\t\t}\n";
        // Indexes with no wrapped field are never set.
        s_type += "\t\treturn false;\n";
        s_type += "\t}\n";

        s_type += "\tpublic MkvFieldType getType(int idx) throws MkvException {\n";
        s_type += "\t\tswitch(idx) {\n";
        s_type += gettype_switch;
        s_type += "\t\t}\n";
        // Reached for unwrapped indexes and for wrapped ones whose isSet is false.
        s_type += "\t\tthrow new MkvException(\"Index Out of Bounds\");\n";
        s_type += "\t}\n";

        s_type += "\tpublic int getInt(int idx) throws MkvException {\n";
        s_type += "\t\tswitch(idx) {\n";
        s_type += getint_switch;
        s_type += "\t\t}\n";
        // Only INT, DATE and TIME indexes have getInt cases. Any other index, or a null value,
        // ends here.
        s_type += "\t\tthrow new MkvException(\"Field not set\");\n";
        s_type += "\t}\n";

        s_type += "\tpublic double getDouble(int idx) throws MkvException {\n";
        s_type += "\t\tswitch(idx) {\n";
        s_type += getdouble_switch;
        s_type += "\t\t}\n";
        s_type += "\t\tthrow new MkvException(\"Field not set\");\n";
        s_type += "\t}\n";

        s_type += "\tpublic CharSequence getCharSequence(int idx) throws MkvException {\n";
        s_type += "\t\tswitch(idx) {\n";
        s_type += getcharsequence_switch;
        s_type += "\t\t}\n";
        s_type += "\t\tthrow new MkvException(\"Field not set\");\n";
        s_type += "\t}\n";

        s_type += "\tpublic String getString(int idx) throws MkvException {\n";
        s_type += "\t\tswitch(idx) {\n";
        s_type += getstring_switch;
        s_type += "\t\t}\n";
        s_type += "\t\tthrow new MkvException(\"Field not set\");\n";
        s_type += "\t}\n";

        // Each wrapped index gets its value here: a boxed primitive, a date or time encoded as
        // Integer, or the getter's own object.
        s_type += "\tpublic Object\tgetObject(int idx) throws MkvException {\n";
        s_type += "\t\tswitch(idx) {\n";
        s_type += getobject_switch;
        s_type += "\t\t}\n";
        s_type += "\t\tthrow new MkvException(\"Field not set\");\n";
        s_type += "\t}\n";

        s_type += "\tpublic Class getWrappedClass() {\n";
        // A class literal of the bean type, which is the reason obj_class's loader is used when
        // compiling.
        s_type += "\t\treturn " + class_name + ".class;";
        s_type += "\t}\n";

        String arg = class_name;
        // Binds the bean that the accessors and update() act on. Null is refused, and an object of
        // another class fails the cast with ClassCastException.
        s_type += "\tpublic void set(Object s_obj) {\n";
        s_type += "\t\t" + "if (s_obj == null) throw new NullPointerException();";
        s_type += " obj = (" + arg + ") s_obj;\n";
        s_type += "\t}\n";

        // Drops the bean reference, so the proxy can be bound to a new object with set().
        s_type += "\tpublic void reset() {\n";
        s_type += "\t\t";
        s_type += " obj = null;\n";
        s_type += "\t}\n";

        // Returns the bound bean, or null after reset() or before set().
        s_type += "\tpublic Object get() {\n";
        s_type += "\t\t";
        s_type += " return obj;\n";
        s_type += "\t}\n";

        // Copies values from another supply into the bean, running the setter statements in
        // ascending index order. It throws if no bean is bound.
        s_type += "\tpublic void update(MkvSupply s) throws MkvException {\n";
        s_type += "if (obj == null) throw new MkvException(\"Backing storage not set\")" + ";";
        s_type += setsupply_body;
        s_type += "\t}\n";


        // end of the class
        s_type += "\n";

        // Compiles the text as the body of a MkvSupplyProxy subtype, with obj_class's class loader
        // so the bean class resolves, and returns the instance. Each call compiles a new class,
        // and any Throwable from compiling is wrapped in MkvException.
        try {
            MkvSupplyProxy res = (MkvSupplyProxy) ClassBodyEvaluator
                    .createFastClassBodyEvaluator(new Scanner(null,
                            new StringReader(s_type)), MkvSupplyProxy.class,
                            obj_class.getClassLoader());
            return res;
        } catch (Throwable t) {
            throw new MkvException(
                    "Compilation error. Class structure not supported", t);
        }
    }

}
