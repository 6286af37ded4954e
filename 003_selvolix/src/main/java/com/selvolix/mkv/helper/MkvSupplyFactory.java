package com.selvolix.mkv.helper;

import org.codehaus.janino.ClassBodyEvaluator;
import org.codehaus.janino.Scanner;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>The MkvSupplyFactory provides functions for creating 
 * MkvSupply implementations.
 * </p>
 * <p>The method empty() creates an empty supplier.
 * </p>
 * <p>The methods create(String), create(int), create(double), 
 * createDate(Date), createDate(Calendar), createTime(Date), createTime(Calendar),
 * create(Object[]), create(Object[], boolean), create(MkvSupply) and 
 * create(MkvSupply, boolean) create a static MkvSupply.
 * </p> 
 * <p>The methods create(MkvType, Class, Map), create(MkvType, Class, String[]) 
 * and create(MkvType, Class) compile a MkvSupplyProxy for a supplied application class.
 * The returned object wraps an instance of that class in a MkvSupply,
 * reading the fields through its getter methods and updating them
 * through its setter methods.
 * </p>
 * @see MkvSupply
 * @see MkvType
 */
@Keep
@KeepPublicClassMemberNames
public class MkvSupplyFactory {
    /**
     * One shared instance, so every call to empty() returns the same object.
     */
    private static final EmptySupply emptySupply = new EmptySupply();
    
    /**
     * Create a empty supplier for a subscription
     *
     * @return A MkvSupply for an empty subscription.
     */
    public static MkvSupply empty() {
    	return emptySupply;
    }
    
    /**
     * Create a single string supplier for a subscription
     *
     * @param value String to be supplied.
     * @return A MkvSupply for a single String-value subscription.
     */
    public static MkvSupply create(String value) {
        return new SingleStringSupply(value);
    }

    /**
     * Create a single integer supplier for a subscription
     *
     * @param value Integer to be supplied.
     * @return A MkvSupply for a single Integer-value subscription.
     */
    public static MkvSupply create(int value) {
        return new SingleIntSupply(value);
    }
    
    /**
     * Create a single real supplier for a subscription
     *
     * @param value Double to be supplied.
     * @return A MkvSupply for a single Real-value subscription.
     */
    public static MkvSupply create(double value) {
        return new SingleDoubleSupply(value);
    }
    
    /**
     * Create a MkvDate supplier for a subscription
     *
     * @param date Date to be supplied in the right format.
     * @return A MkvSupply for a single Integer-value MkvDate subscription.
     */
    public static MkvSupply createDate(Date date) {
    	return new SingleIntSupply(MkvSupplyUtils.getMkvDate(date));
    }
    
    /**
     * Create a MkvDate supplier for a subscription
     *
     * @param date Calendar to be supplied in the right format.
     * @return A MkvSupply for a single Integer-value MkvDate subscription.
     */
    public static MkvSupply createDate(Calendar date) {
    	return new SingleIntSupply(MkvSupplyUtils.getMkvDate(date));
    }
    
    /**
     * Create a MkvTime supplier for a subscription
     *
     * @param time Time to be supplied in the right format.
     * @return A MkvSupply for a single Integer-value MkvTime subscription.
     */
    public static MkvSupply createTime(Date time) {
    	return new SingleIntSupply(MkvSupplyUtils.getMkvTime(time));
    }
    
    /**
     * Create a MkvTime supplier for a subscription
     *
     * @param time Calendar to be supplied in the right format.
     * @return A MkvSupply for a single Integer-value MkvTime subscription.
     */
    public static MkvSupply createTime(Calendar time) {
    	return new SingleIntSupply(MkvSupplyUtils.getMkvTime(time));
    }

    /**
     * Create a supplier whose fields are initialized with the objects
     * passed in.
     *
     * @param array Array of objects.
     * @return A MkvSupply initialized with the objects in the array.
     */
    public static MkvSupply create(Object [] array) {
        return new ArraySupply(array);
    }

    /**
     * Create a supplier whose fields are initialized with the objects
     * passed in.
     *
     * @param array Array of objects.
     * @param usesDateTimeObjects True if the MKV_Date and MKV_Time should be
     * treated as Objects.
     * @return A MkvSupply initialized with the objects in the array.
     */
    public static MkvSupply create(Object [] array, boolean usesDateTimeObjects) {
        return new ArraySupply(array, usesDateTimeObjects);
    }

    /**
     * Create a supplier whose fields are initialized with the values of
     * another MkvSupply.
     *
     * @param supply A MkvSupply
     * @return A MkvSupply initialized with the values of supply.
     */
    public static MkvSupply create(MkvSupply supply) {
        // The array spans indexes 0 to lastIndex. A lastIndex of -1 gives a zero-length array and
        // nothing is copied.
        Object[] array = new Object[supply.lastIndex() + 1];
        // An MkvException ends the copy early. The values read before it are kept and the rest
        // stay null.
        try {
            // Copying stops at the first negative index, which ends the iteration, or at an index
            // beyond the array. Indexes the source skips stay null.
            for (int i = supply.firstIndex(); 
                 i >= 0 && i < array.length;
                 i = supply.nextIndex(i))
                 array[i] = supply.getObject(i);
        } catch (MkvException e1) {}

        return new ArraySupply(array);
    }

    /**
     * Create a supplier whose fields are initialized with the values of
     * another MkvSupply.
     *
     * @param supply A MkvSupply
     * @param usesDateTimeObjects True if the MKV_Date and MKV_Time should be
     * treated as Objects.
     * @return A MkvSupply initialized with the values of supply.
     */
    public static MkvSupply create(MkvSupply supply, boolean usesDateTimeObjects) {
        // This is the same copy as create(MkvSupply); only the flag passed to ArraySupply differs.
        Object[] array = new Object[supply.lastIndex() + 1];
        try {
            for (int i = supply.firstIndex(); 
                 i >= 0 && i < array.length;
                 i = supply.nextIndex(i))
                array[i] = supply.getObject(i);
        } catch (MkvException e1) {}

        return new ArraySupply(array, usesDateTimeObjects);
    }

    
    /**
     * Create a supplier that wraps an object of the supplied class and maps the
     * MKV field indexes into its properties. Names not found in the MKV type
     * are ignored.
     * @param type The MKV type of the wrapped object.
     * @param clazz The class that should be wrapped by the returned MkvSupply.
     * @param fields A map from MKV field name to property name of clazz
     * (accessed through get/set followed by the capitalized name).
     * @exception MkvException if no field is found, a getter or setter is missing
     * or not of a managed type, or the proxy cannot be compiled
     */
    public static MkvSupplyProxy create(MkvType type, Class clazz, Map fields) throws MkvException {
        if (type == null || clazz == null || fields == null)
            throw new NullPointerException();
        
        HashMap mkvindex2mkvtype = new HashMap();
        HashMap mkvindex2classname = new HashMap();
        
        // Keys and values must be Strings. Names the type does not know, which get an index below
        // zero, are dropped silently. If none remain, createProxy throws.
        for (Iterator it = fields.entrySet().iterator();
             it.hasNext();)
        {
            final Map.Entry e = (Map.Entry) it.next();
            String mkv_name = (String) e.getKey();
            String class_name = (String) e.getValue();
            int idx = type.getFieldIndex(mkv_name);
            if (idx >= 0) {
                Integer Idx = new Integer(idx);            
                mkvindex2mkvtype.put(Idx, type.getFieldType(idx));
                mkvindex2classname.put(Idx, class_name);
            }
        }
	
	// HashMap key order is arbitrary; createProxy sorts the indexes.
	int[] indexes = new int[mkvindex2mkvtype.size()];
	int i = 0;
	for (Iterator it = mkvindex2mkvtype.keySet().iterator();
	     it.hasNext();)
	    {
		final Integer idx = (Integer) it.next();
		indexes[i++] = idx.intValue();
	    }
	
	return createProxy(clazz, type, indexes, mkvindex2mkvtype, mkvindex2classname);
    }
    
    
    /**
     * Create a supplier that wraps an object of the supplied class and maps the
     * given MKV fields into properties of the same name.
     * @param type The MKV type of the wrapped object.
     * @param clazz The class that should be wrapped by the returned MkvSupply.
     * @param fields The names of the MKV fields to be wrapped.
     * @exception MkvException if no field is found, a getter or setter is missing
     * or not of a managed type, or the proxy cannot be compiled
     */
    public static MkvSupplyProxy create(MkvType type, Class clazz, String[] fields) throws MkvException {
        if (type == null || clazz == null || fields == null)
            throw new NullPointerException();
        
        int[] indexes = type.getFieldIndexes(fields);
	
	HashMap mkvindex2mkvtype = new HashMap();
        HashMap mkvindex2classname = new HashMap();

	// Each MKV field maps to a property of the same name, read and written through get and set
	// plus the capitalized name.
	for (int i = 0; i < indexes.length; i++) {
	    Integer idx = new Integer(indexes[i]);            
	    MkvFieldType ftype = type.getFieldType(indexes[i]);
	    String fname = type.getFieldName(indexes[i]);	
	    mkvindex2mkvtype.put(idx, ftype);
	    mkvindex2classname.put(idx, fname);
	}
	
	return createProxy(clazz, type, indexes, mkvindex2mkvtype, mkvindex2classname);
    }

    /**
     * Create a supplier that wraps an object of the supplied class and maps
     * every MKV field of the type for which the class has a getter.
     * @param type The MKV type of the wrapped object.
     * @param clazz The class that should be wrapped by the returned MkvSupply.
     * @exception MkvException if no field is found, a getter or setter is
     * not of a managed type, or the proxy cannot be compiled
     */
    public static MkvSupplyProxy create(MkvType type, Class clazz) throws MkvException {
        if (type == null || clazz == null)
            throw new NullPointerException();

        HashMap mkvindex2mkvtype = new HashMap();
        HashMap mkvindex2classname = new HashMap();
	
	for (int idx = 0; idx < type.size(); idx++) {
	    String field = type.getFieldName(idx);
	    try {
		// Class.getMethod treats a null parameter list as no parameters and finds public methods
		// only. Any field without a public no-argument getter is skipped. A field with a getter
		// but no usable setter still fails later in createProxy.
		clazz.getMethod(getterName(field), null);
	    } catch (Exception nfe) { continue; }
	    if (idx >= 0) {
		Integer Idx = new Integer(idx);            
		mkvindex2mkvtype.put(Idx, type.getFieldType(idx));
		mkvindex2classname.put(Idx, field);
            }
	    
	}

	int[] indexes = new int[mkvindex2mkvtype.size()];
	int i = 0;
	for (Iterator it = mkvindex2mkvtype.keySet().iterator();
	     it.hasNext();)
	    {
		final Integer idx = (Integer) it.next();
		indexes[i++] = idx.intValue();
	    }
	
	return createProxy(clazz, type, indexes, mkvindex2mkvtype, mkvindex2classname);
    }

    
    /**
     * Prefixes get and upper-cases the first character, so bidPrice becomes getBidPrice.
     * createProxy builds setter names by the same rule with set.
     */
    private static String getterName(String field) {
	String res = "get";
	res += field.substring(0, 1).toUpperCase()+field.substring(1);
	return res;
    }
    
    private static MkvSupplyProxy createProxy(
        Class clazz, MkvType mkvtype, int[] indexes,
        HashMap mkvindex2mkvtype, HashMap mkvindex2classname) throws MkvException
    {
	if (clazz == null || indexes == null || 
	    mkvindex2mkvtype == null || mkvindex2classname == null) {
	    throw new NullPointerException();
	}
	
	String class_name = clazz.getName();
	
	// The generated source declares a field of the wrapped class and casts to it, so arrays and
	// primitives are rejected.
	if (clazz.isArray() || clazz.isPrimitive() || class_name == null) {
	    throw new MkvException("Unsupported Class Type");
	}
	// Every requested name was dropped or unmapped, so an empty proxy is refused.
	if (indexes.length == 0) {
            throw new MkvException("No field found in the specified class");
	}
	
	// If the same index appears twice, the generated switches get duplicate case labels.
	// Compilation then fails, and the failure surfaces as an MkvException.
	int[] sort_idx = indexes.clone();
	// The fall-through chains only work if the case labels are emitted in index order. The callers
	// build their indexes from HashMap keys, whose order is arbitrary. The clone leaves the
	// caller's array unsorted.
	Arrays.sort(sort_idx);

	String nextindex_switch = "";
	String previousindex_switch = "";
	String isset_switch = "";
	String gettype_switch = "";
	String getint_switch = "";
	String getdouble_switch = "";
	String getcharsequence_switch = "";
	String getstring_switch = "";
	String getobject_switch = "";
	String setsupply_body = "";
	
	// Starting at the type size gives every index above the highest mapped one its own label.
	// previousIndex called with any index up to the size then walks down instead of returning -1.
	int last_previousindex = mkvtype.size();
	for (int i = sort_idx.length - 1; i >= 0; i--) {
	    int mkv_index = sort_idx[i];
	    Integer Index = new Integer(mkv_index);	    
	    MkvFieldType mkv_type = (MkvFieldType) mkvindex2mkvtype.get(Index);
	    String class_method = (String) mkvindex2classname.get(Index);
	    class_method = "get" +
		class_method.substring(0, 1).toUpperCase() +
		class_method.substring(1);	    
	    
	    Class class_type;
	    try {		
		Method m = clazz.getMethod(class_method, 
		                           (Class[]) null);
		class_type = m.getReturnType();
	    } catch (Exception nfe) {
		throw new MkvException("Method "+class_method+"() not found in Class "+
			class_name);
	    }
	    
	    // Empty case labels for the unmapped indexes between this index and the next mapped one
	    // above make the generated previousIndex fall through to the nearest lower mapped index.
	    // With size 7 and mapped indexes 2 and 5, previousIndex(6) reaches case 5 and returns 5,
	    // and previousIndex(5) falls through cases 4 and 3 to return 2.
	    for (int j = last_previousindex - 1; j > mkv_index; j--) {
		previousindex_switch += "case "+(j)+":\n";
	    }
	    last_previousindex = mkv_index;
	    
	    // An object-valued getter gets a null test, so a null property is skipped and the case
	    // falls through to the next lower mapped index. A primitive getter is always treated as
	    // present.
	    if (Object.class.isAssignableFrom(class_type)) {
		previousindex_switch += "case "+(mkv_index)+": if (obj."+class_method+"() != null) return "+(mkv_index)+";\n";
	    } else {
		previousindex_switch += "case "+(mkv_index)+": return "+(mkv_index)+";\n";
	    }
	}

	int last_nextindex = -1;
	for (int i = 0; i < sort_idx.length; i++) {
	    int mkv_index = sort_idx[i];
	    Integer Index = new Integer(mkv_index);
	    MkvFieldType mkv_type = (MkvFieldType) mkvindex2mkvtype.get(Index);
	    String class_getmethod = (String) mkvindex2classname.get(Index);

	    class_getmethod = "get" +
		class_getmethod.substring(0, 1).toUpperCase() +
		class_getmethod.substring(1);
	    String class_setmethod = (String) mkvindex2classname.get(Index);
	    class_setmethod = "set" +
		class_setmethod.substring(0, 1).toUpperCase() +
		class_setmethod.substring(1);
	    
	    Class class_gettype;
	    try {		
		Method m;	    
		m = clazz.getMethod(class_getmethod, 
		                    (Class[]) null);
		class_gettype = m.getReturnType();
	    } catch (Exception nfe) {
		throw new MkvException("Method "+class_getmethod+"() not found in Class "+
			class_name);
	    }	    
	    
	    // nextIndex uses the same fall-through, built upward from -1. With mapped indexes 2 and 5,
	    // nextIndex(-1) runs cases 0 and 1 into case 2, and nextIndex(2) runs cases 3 and 4 into
	    // case 5. Past the highest mapped index there is no label, so -1 is returned.
	    for (int j = last_nextindex + 1; j < mkv_index; j++) {
		nextindex_switch += "case "+(j)+":\n";
	    }
	    last_nextindex = mkv_index;
	    
	    // A null object property counts as not set. nextIndex falls through to the next higher
	    // index, and isSet reports false. A primitive getter is always set.
	    if (Object.class.isAssignableFrom(class_gettype)) {
		nextindex_switch += "case "+(mkv_index)+": if (obj."+class_getmethod+"() != null) return "+(mkv_index)+";\n";
		isset_switch += "case "+(mkv_index)+": return obj."+class_getmethod+"() != null;\n";
	    } else {
		nextindex_switch += "case "+(mkv_index)+": return "+(mkv_index)+";\n";
		isset_switch += "case "+(mkv_index)+": return true;\n";
	    }

	    switch (mkv_type.intValue()) {
	    case MkvFieldType.STR_code:
		// getType reports a type only for a set field. An unset field breaks out to the final
		// throw.
		gettype_switch += "case "+(mkv_index)+": if (isSet("+mkv_index+")) return MkvFieldType.STR; else break;\n";

		// STR needs a getter returning CharSequence or a subtype such as String. getString
		// converts the value with toString.
		if (CharSequence.class.isAssignableFrom(class_gettype)) {
		    getcharsequence_switch += "case "+(mkv_index)+": if (obj."+class_getmethod+"() != null) return obj."+class_getmethod+"(); else break;\n";
		    getstring_switch += "case "+(mkv_index)+": if (obj."+class_getmethod+"() != null) return obj."+class_getmethod+"().toString(); else break;\n";
		    getobject_switch += "case "+(mkv_index)+": if (obj."+class_getmethod+"() != null) return obj."+class_getmethod+"(); else break;\n";
		} else {
		    throw new MkvException(class_getmethod+
			"() does not returns a managed class for STR");
		}
		
		// A setter taking CharSequence is preferred. A setter taking String is tried only when
		// that lookup fails, and it is fed getString.
		try {
		    Method setmethod1 = clazz.getMethod(class_setmethod, new Class[]{CharSequence.class});
		    setmethod1.getReturnType();
		    setsupply_body += "if (s.isSet("+mkv_index+")) obj."+class_setmethod+"(s.getCharSequence("+mkv_index+"));\n";
		} catch (Exception e) {
		    try {
			Method setmethod1 = clazz.getMethod(class_setmethod, new Class[]{String.class});
			setmethod1.getReturnType();
			setsupply_body += "if (s.isSet("+mkv_index+")) obj."+class_setmethod+"(s.getString("+mkv_index+"));\n";
		    } catch (Exception nfe) {
			throw new MkvException(class_setmethod+
			    "() does not accept a managed class for STR");
		    }
		}
		break;
		
	    case MkvFieldType.REAL_code:
		gettype_switch += "case "+(mkv_index)+": if (isSet("+mkv_index+")) return MkvFieldType.REAL; else break;\n";

		// A Double getter is null-checked and then unboxed. A primitive double getter is boxed for
		// getObject.
		if (Double.class.isAssignableFrom(class_gettype)) {
		    getdouble_switch += "case "+(mkv_index)+": if (obj."+class_getmethod+"() != null) return obj."+class_getmethod+"().doubleValue(); else break;\n";
		    getobject_switch += "case "+(mkv_index)+": if (obj."+class_getmethod+"() != null) return obj."+class_getmethod+"(); else break;\n";
		} else if (double.class.isAssignableFrom(class_gettype)) {
		    getdouble_switch += "case "+(mkv_index)+": return obj."+class_getmethod+"();\n";
		    getobject_switch += "case "+(mkv_index)+": return new Double(obj."+class_getmethod+"());\n";
		} else {
		    throw new MkvException(class_getmethod+
			"() does not returns a managed class for REAL");
		}
		
		// The primitive double setter is preferred. A Double setter receives getObject cast to
		// Double.
		try {
		    Method setmethod1 = clazz.getMethod(class_setmethod, 
			new Class[]{Double.TYPE});
		    setmethod1.getReturnType();
		    setsupply_body += "if (s.isSet("+mkv_index+")) obj."+class_setmethod+"(s.getDouble("+mkv_index+"));\n";
		} catch (Exception e) {
		    try {
			Method setmethod1 = clazz.getMethod(class_setmethod, 
			    new Class[]{Double.class});
			setmethod1.getReturnType();
			setsupply_body += "if (s.isSet("+mkv_index+")) obj."+class_setmethod+"((Double)s.getObject("+mkv_index+"));\n";
		    } catch (Exception nfe) {
			throw new MkvException(class_setmethod+
			    "() does not accept a managed class for REAL");
		    }
		}
		break;
		
	    case MkvFieldType.INT_code:
	    case MkvFieldType.DATE_code:
	    case MkvFieldType.TIME_code:
		// All three integer-based codes report MkvFieldType.INT from getType.
		gettype_switch += "case "+(mkv_index)+": if (isSet("+mkv_index+")) return MkvFieldType.INT; else break;\n";

		if (Integer.class.isAssignableFrom(class_gettype)) {
		    getint_switch += "case "+(mkv_index)+": if (obj."+class_getmethod+"() != null) return obj."+class_getmethod+"().intValue(); else break;\n";
		    getobject_switch += "case "+(mkv_index)+": if (obj."+class_getmethod+"() != null) return obj."+class_getmethod+"(); else break;\n";
		} else if (int.class.isAssignableFrom(class_gettype)) {
		    getint_switch += "case "+(mkv_index)+": return obj."+class_getmethod+"();\n";
		    getobject_switch += "case "+(mkv_index)+": return new Integer(obj."+class_getmethod+"());\n";
		} else if (mkv_type.intValue() == MkvFieldType.DATE_code) {
		    if (Date.class.isAssignableFrom(class_gettype) ||
			Calendar.class.isAssignableFrom(class_gettype)) {
			    String to_instance;
			    if (Date.class.isAssignableFrom(class_gettype)) to_instance = "Date"; 
			    else to_instance = "GregorianCalendar";
			    
			    getint_switch += "case "+(mkv_index)+": if (obj."+class_getmethod+"() != null) return MkvSupplyUtils.getMkvDate(obj."+class_getmethod+"()); else break;\n";
			    getobject_switch += "case "+(mkv_index)+": if (obj."+class_getmethod+"() != null) return new Integer(MkvSupplyUtils.getMkvDate(obj."+class_getmethod+"())); else break;\n";
		    } else {
			throw new MkvException(class_getmethod+
			    "() does not returns a managed class for DATE");
		    }
		} else if (mkv_type.intValue() == MkvFieldType.TIME_code) {
		    if (Date.class.isAssignableFrom(class_gettype) ||
			Calendar.class.isAssignableFrom(class_gettype)) {
			    String to_instance;
			    if (Date.class.isAssignableFrom(class_gettype)) to_instance = "Date"; 
			    else to_instance = "GregorianCalendar";
			    
			    getint_switch += "case "+(mkv_index)+": if (obj."+class_getmethod+"() != null) return MkvSupplyUtils.getMkvTime(obj."+class_getmethod+"()); else break;\n";
			    getobject_switch += "case "+(mkv_index)+": if (obj."+class_getmethod+"() != null) return new Integer(MkvSupplyUtils.getMkvTime(obj."+class_getmethod+"())); else break;\n";
		    } else {
			throw new MkvException(class_getmethod+
			    "() does not returns a managed class for TIME");
		    }
		} else {
		    throw new MkvException(class_getmethod+
			"() does not returns a managed class for INT");
		}

		{
		    // Setters for every integer-based code, DATE and TIME included, must take int or
		    // Integer. A setter taking Date or Calendar is not found here, so it raises
		    // MkvException.
		    try {
			Method setmethod1 = clazz.getMethod(class_setmethod, 
			    new Class[]{Integer.TYPE});
			setmethod1.getReturnType();
			setsupply_body += "if (s.isSet("+mkv_index+")) obj."+class_setmethod+"(s.getInt("+mkv_index+"));\n";
		    } catch (Exception e) {
			try {
			    Method setmethod1 = clazz.getMethod(class_setmethod, 
				new Class[]{Integer.class});
			    setmethod1.getReturnType();
			    setsupply_body += "if (s.isSet("+mkv_index+")) obj."+class_setmethod+"((Integer)s.getObject("+mkv_index+"));\n";
			} catch (Exception nfe) {
			    throw new MkvException(class_setmethod+
				"() does not accept a managed class for REAL");
			}
		    }
		}
		break;
		
	    // Other type codes get no getType, value or setter cases. Reads of those indexes reach the
	    // exception after each switch, while nextIndex and isSet still list them.
	    default:
		break;
	    }	    
	}
	    
	// The generated source is compiled as a class body with MkvSupplyProxy as its base type. obj
	// holds the wrapped instance. set rejects null and casts to the wrapped class, and update
	// throws until set has been called. update copies only the fields that are set in the source
	// supply. lastIndex passes the highest mapped index plus one because previousIndex decrements
	// before switching. The read methods fall out of their switch and throw when the field is
	// unset or the index is not mapped.
	String class_body =  
	    "import java.util.Date;\n"+
	    "import java.util.Calendar;\n"+
	    "import com.selvolix.mkv.helper.MkvSupplyUtils;\n"+
	    "import com.selvolix.mkv.exceptions.MkvException;\n"+
	    "import com.selvolix.mkv.MkvSupply;\n"+
	    "import com.selvolix.mkv.enums.MkvFieldType;\n"+
	    "\n"+
	    class_name+" obj = null;\n"+
	    "\n"+
	    "\tpublic int firstIndex() {\n"+
	    "\t\treturn nextIndex(-1);\n"+
	    "\t}\n"+
	    "\tpublic int lastIndex() {\n"+
	    "\t\treturn previousIndex("+sort_idx[sort_idx.length-1]+"+1);\n"+
	    "\t}\n"+
	    "\tpublic int nextIndex(int idx) {\n"+
	    "idx++;\n"+	    
	    "\t\tswitch(idx) {\n"+
	    nextindex_switch + 
	    "\t\t}\n"+
	    "\t\treturn -1;\n"+
	    "\t}\n"+
	    "\tpublic int previousIndex(int idx) {\n"+
	    "idx--;\n"+	    
	    "\t\tswitch(idx) {\n"+
	    previousindex_switch + 
	    "\t\t}\n"+
	    "\t\treturn -1;\n"+
	    "\t}\n"+
	    "\tpublic boolean isSet(int idx) {\n"+
	    "\t\tswitch(idx) {\n"+
	    isset_switch + 
	    "\t\t}\n"+
	    "\t\treturn false;\n"+
	    "\t}\n"+
	    "\tpublic MkvFieldType getType(int idx) throws MkvException {\n"+
	    "\t\tswitch(idx) {\n"+
	    gettype_switch + 
	    "\t\t}\n"+
	    "\t\tthrow new MkvException(\"Index Out of Bounds\");\n"+
	    "\t}\n"+
	    "\tpublic int getInt(int idx) throws MkvException {\n"+
	    "\t\tswitch(idx) {\n"+
	    getint_switch + 
	    "\t\t}\n"+
	    "\t\tthrow new MkvException(\"Field not set\");\n"+
	    "\t}\n"+
	    "\tpublic double getDouble(int idx) throws MkvException {\n"+
	    "\t\tswitch(idx) {\n"+
	    getdouble_switch + 
	    "\t\t}\n"+
	    "\t\tthrow new MkvException(\"Field not set\");\n"+
	    "\t}\n"+
	    "\tpublic CharSequence getCharSequence(int idx) throws MkvException {\n"+
	    "\t\tswitch(idx) {\n"+
	    getcharsequence_switch + 
	    "\t\t}\n"+
	    "\t\tthrow new MkvException(\"Field not set\");\n"+
	    "\t}\n"+
	    "\tpublic String getString(int idx) throws MkvException {\n"+
	    "\t\tswitch(idx) {\n"+
	    getstring_switch + 
	    "\t\t}\n"+
	    "\t\tthrow new MkvException(\"Field not set\");\n"+
	    "\t}\n"+
	    "\tpublic Object\tgetObject(int idx) throws MkvException {\n"+
	    "\t\tswitch(idx) {\n"+
	    getobject_switch + 
	    "\t\t}\n"+
	    "\t\tthrow new MkvException(\"Field not set\");\n"+
	    "\t}\n"+	    
	    "\tpublic Class getWrappedClass() {\n"+
	    "\t\treturn "+class_name+".class;"+
	    "\t}\n"+
	    "\tpublic void set(Object s_obj) {\n"+
	    "\t\tif (s_obj == null) throw new NullPointerException(); obj = ("+
	    class_name+") s_obj;\n"+
	    "\t}\n"+
	    "\tpublic void reset() {\n"+
	    "\t\t obj = null;\n"+
	    "\t}\n"+
	    "\tpublic Object get() {\n"+
	    "\t\t return obj;\n"+
	    "\t}\n"+    
	    "\tpublic void update(MkvSupply s) throws MkvException {\n"+
	    "if (obj == null) throw new MkvException(\"Backing storage not set\");"+
    	    setsupply_body+
    	    "\t}\n"+
	    "\n";

	// The generated source names the wrapped class, so it has to resolve through that class's
	// loader. Every Throwable from scanning, compiling or loading is turned into an MkvException.
	try {
	    return (MkvSupplyProxy)
	    ClassBodyEvaluator.createFastClassBodyEvaluator(
		new Scanner(null, new StringReader(class_body)), 
		MkvSupplyProxy.class,
		clazz.getClassLoader()); // use the classloader of the wrapped obj
	} catch (Throwable e) {
	    throw new MkvException("Compilation error. Class structure not supported", e);
	}   
    }
}
