package com.selvolix.mkv;

import com.selvolix.mempools.SIntArrayPool;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.Bits;
import com.selvolix.utils.MkvFunctionTypes;

import java.util.HashMap;

/** Represents the "type " of a Mkv Object. It contains an ordered list of field names
 * with associated type.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvType extends MkvObject
{
	final class TypeField
	{
		String name; // field name
		MkvFieldType type; // field type
	
		TypeField(String name, MkvFieldType type)
		{
			this.name = name;
			this.type = type;
		}
	}
	
	private int intn; // Number of "int" fields in the type
	private int doublen; // Number of "double" types in the type
	private int stringn; // Number of "string" types in the type
	private int TypeIndex[]; // An array indicating the position of each field in its specific (int, double, string) array
	private TypeField Fields[]; // The ordered list of fields in the type
	private HashMap fieldIndex; // The position of each field in the fields array
	private boolean IsUnpublished = false; // True if the type is not currently published
	private int checksum = 0; // Checksum of the type description
	private boolean destroyed = false;
	
	/** Constructs a MkvType.
	 * @param name The type name
	 * @param fields The ordered array of the field names
	 * @param types The ordered array of the field types
	 * @throws MkvException If the parameters are invalid.
	 */ 
	public MkvType(String name, String[] fields, MkvFieldType[] types) throws MkvException
	{
		// Uses the default Mkv instance.
		this(Mkv.getInstance_int(), name, fields, types);
	}
	
	/** Costructor for MkvType.
	 * @param mkv The \c Mkv object to which this type will refer to.
	 * @param name The type name.
	 * @param fields The ordered array of field names for this type.
	 * @param types The ordered array of field types for this type.
	 */ 
	MkvType(Mkv mkv, String name, String[] fields, MkvFieldType[] types) throws MkvException
	{
		// The component name is used as both from and orig, stamped with the current time.
		this(mkv, name, mkv.getProperties().component_name, mkv.getProperties().component_name, fields, types, MkvObject.getTimeStamp()); 
	}
	
	/** Creates an instance of the MkvType with all parameters specified.
	 * @throws com.selvolix.mkv.exceptions.MkvException
	 */
	MkvType(Mkv mkv, String name, String from, String orig, String[] fields, MkvFieldType[] types, int ts) throws MkvException
	{
		super(mkv, name, from, orig, MkvObjectType.TYPE, ts);
		// Fields and types are paired by position, so their lengths must match.
		if ((fields == null) || (types == null) || (fields.length != types.length)) throw new MkvException("Bad parameters"); 
		Fields = new TypeField[fields.length];
		intn = 0;
		doublen = 0;
		stringn = 0;
		TypeIndex = new int[fields.length];
		fieldIndex = new HashMap(fields.length);
		for(int i=0;i<fields.length;i++)
		{
			String field_name = fields[i];
			MkvFieldType field_type = types[i];
			// Checked per entry, so a null name or type partway through fails the whole
			// constructor.
			if ((field_name == null) || (field_type == null)) throw new NullPointerException();
			Fields[i] = new TypeField(field_name, field_type);
			// With a duplicate name, Fields keeps both entries but lookups by name return the
			// later index.
			fieldIndex.put(field_name, new Integer(i));
			// Group fields by their storage kind: string, double or int
			switch(types[i].intValue())
			{
			case 0:
			case 128:
			case 129:
			case 130:
			case 131:
			case 132:
				// TypeIndex[i] is the field's slot among fields of the same storage kind. For
				// types string, int, string it becomes 0, 0, 1.
				TypeIndex[i] = stringn;
				stringn++;
				break;
			case 1:
				TypeIndex[i] = doublen;
				doublen++;
				break;
			case 2:
			case 3:
			case 4:
				TypeIndex[i] = intn;
				intn++;
				break;
			// Type codes not listed above take an int slot.
			default:
				TypeIndex[i] = intn;
				intn++;
			}
		}
		
		// The description is built from Fields after the loop, so it follows the constructor's
		// field order.
		StringBuffer descr = new StringBuffer("SS0");
		for(int i=0;i<this.size();i++) {
			descr.append(MkvFunctionTypes.ftype2Str(this.getFieldType(i).intValue()));
			descr.append(this.getFieldName(i));
			descr.append(",");
		}
		// The checksum covers field order, type codes and names, so reordering or renaming any
		// field changes it; setChecksum can later replace it.
		checksum = checksum(descr.toString());
	}

	/** Returns the number of fields in this type.
	 * @return the number of fields in this type.
	 */ 
	public int size()
	{
		return Fields.length;
	}

	/** Returns the name of the field with index i.
	 * @param i the field index.
	 * @return the field name.
	 */ 
	public String getFieldName(int i)
	{
		return Fields[i].name;
	}

	/** Returns the type of the field with index i.
	 * @param i the field index.
	 * @return the field type.
	 */ 
	public MkvFieldType getFieldType(int i)
	{
		return Fields[i].type;
	}

	/** Returns the type of the field with name field.
	 * @param field the field name.
	 * @return the field type or null is the field does not exist in this MkvType
	 */ 
	public MkvFieldType getFieldType(String field)
	{
		Integer ind = (Integer) fieldIndex.get(field);
		if (ind != null)
		{
			return Fields[ind.intValue()].type;
		}
		return null;
	}

	/** Returns the field index of the field with name field.
	 * @param field the field name.
	 * @return the field index. Returns -1 is the field does not exist in this 
	 * MkvType.
	 */ 
	public int getFieldIndex(String field)
	{
		Integer ind = (Integer) fieldIndex.get(field);
		if (ind != null)
		{
			return ind.intValue();
		}
		return -1;
	}

	/** Returns the field indexes of the field with name in field.
	 * @param fields the field names array.
	 * @return the field indexes array.
	 */ 
	public int[] getFieldIndexes(String[] fields) 
		throws MkvFieldNotFoundException
	{
		if (fields == null) throw new NullPointerException();
		int[] res = new int[fields.length];
		int idx;
		for (int i = 0; i<fields.length; i++)
		{
			// Fails on the first unknown name, reporting that name.
			idx = getFieldIndex(fields[i]);
			if (idx < 0)
			{
				SIntArrayPool.push(res);
				throw new MkvFieldNotFoundException(fields[i]);
			}
			res[i] = idx;
		}
		return res;
	}

	int[] getPooledFieldIndexes(String[] fields) 
		throws MkvFieldNotFoundException
	{
		if (fields == null) throw new NullPointerException();
		// The array comes from SIntArrayPool. It is pushed back before throwing on an unknown
		// name, and on success it belongs to the caller.
		int[] res = SIntArrayPool.pop(fields.length);
		int idx;
		for (int i = 0; i<fields.length; i++)
		{
			idx = getFieldIndex(fields[i]);
			if (idx < 0)
			{
				SIntArrayPool.push(res);
				throw new MkvFieldNotFoundException(fields[i]);
			}
			res[i] = idx;
		}
		return res;
	}
	
	int[] getValidFieldIndexes(String[] fields)
	{
		if (fields == null) throw new NullPointerException();
		// First pass counts the known names so the pooled array can be sized. Unknown or null
		// names are skipped and the order of the rest is kept.
		int counter = 0;
		for (int i = 0; i<fields.length; i++)
		{
			if (getFieldIndex(fields[i]) >= 0) counter ++;
		}
		int[] res = SIntArrayPool.pop(counter);
		int j = 0;
		int idx;
		for (int i = 0; i<fields.length; i++)
		{
			// Stops once every counted slot is filled.
			if (j>=counter) break;
			idx = getFieldIndex(fields[i]);
			if (idx >= 0) res[j++] = idx;
		}
		return res;
	}

	/** Returns the field names of the field indexes in fields.
	 * @param fields the field indexes array.
	 * @return the field names array.
	 */ 
	public String[] getFieldNames(int[] fields) throws IndexOutOfBoundsException
	{
		if (fields == null) throw new NullPointerException();
		String[] res = new String[fields.length];
		// An index outside [0, size()) throws from the Fields array access.
		for(int i=fields.length-1;i>=0;i--) res[i] = getFieldName(fields[i]);
		return res;
	}

	/** Creates a MkvSupplyCache suitable for this type
	 * @return the MkvSupplyCache suitable for this type
	 */ 
	final MkvSupplyCache createCache()
	{
		return new MkvSupply_Impl(this, mkv);
	}

	/** Returns true is this MkvType has not been published to the component 
	 * server.
	 */ 
	final boolean isUnpublished()
	{
		return IsUnpublished;
	}

	/** Returns the size of the bit array used to check field changes
	 * @return the size of the bit array used to check field changes
	 */ 
	public final int masksize()
	{
		int sz = size();
		// Rounds up to whole 32-bit words: 32 fields give 1, 33 give 2, 0 fields give 0.
		return (sz >> 5) + (sz % 32 == 0 ? 0 : 1);
	}

	/** Returns the index of the field with index i in its specific field values
	 * array (int, double or string field array in MkvRecord)
	 * @param i the field index.
	 * @return the index of the field with index i in its specific field values
	 * array (int, double or string field array in MkvRecord) 
	 */ 
	public final int getFieldTypeIndex(int i)
	{
		return TypeIndex[i];
	}

	/** Returns the number of fields of type t
	 * @param t the field type
	 * @return the number of fields of type t
	 */ 
	public final int getTypeNum(int t)
	{
		switch(t)
		{
		case 0:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
			return stringn;
		case 1:
			return doublen;
		case 2:
		case 3:
		case 4:
			return intn;
		default:
			return 0;
		}
	}

	/** Returns a bit array with a bit set to 1 for each field in fields
	 * @param fields the field names array
	 * @return a bit array with a bit set to 1 for each field in fields
	 */ 
	final int[] getFieldMask(String[] fields) throws MkvFieldNotFoundException
	{
		int sz = size();
		// popz supplies a zeroed array, so only the named fields' bits end up set.
		int fMask[] = SIntArrayPool.popz((sz >> 5) + (sz % 32 == 0 ? 0 : 1));
		int index;
		for(int i=fields.length-1;i>=0;i--)
		{
			index = getFieldIndex(fields[i]);
			if (index < 0) throw new MkvFieldNotFoundException(fields[i]);
			Bits.setbit(fMask, index);
		}
		return fMask;
	}

	final int[] getValidFieldMask(String[] fields)
	{
		int fMask[] = new int[masksize()];
		int index;
		boolean found = false;
		for(int i=fields.length-1;i>=0;i--)
		{
			index = getFieldIndex(fields[i]);
			if (index >= 0) {
				Bits.setbit(fMask, index);
				found = true;
			}
		}
		// Returns null when no name matched, including for an empty array. The mask is freshly
		// allocated, not pooled.
		return found?fMask:null;
	}

	/** Returns a bit array with a bit set to 1 for each field indexes in fields
	 * @param fields the field indexes array
	 * @return a bit array with a bit set to 1 for each field indexes in fields
	 */ 
	final int[] getFieldMask(int[] fields) throws IndexOutOfBoundsException
	{
		int sz = size();
		int fMask[] = SIntArrayPool.popz(masksize());
		int index;
		for(int i=fields.length-1;i>=0;i--)
		{
			index = fields[i];
			// Each index must lie in [0, size()). An out-of-range index throws after some bits may
			// already be set.
			if ((index >= 0) && (index < sz)) Bits.setbit(fMask, index); 
			else throw new IndexOutOfBoundsException();
		}
		return fMask;
	}

	/** Returns a bit array with all bits set to 1
	 * @return a bit array with all bits set to 1
	 */ 
	final int[] getAllFieldMask()
	{
		int sz = size();
		int fMask[] = SIntArrayPool.popz(masksize());
		for(int i=sz-1;i>=0;i--) Bits.setbit(fMask, i);
		return fMask;
	}

	private static int checksum(String s)
	{
		int hashval = 0;
		for(int i=0; i<s.length(); i++)
		{
			// Each step keeps hashval below 1031117, so hashval*64 plus a byte stays under 66
			// million and never overflows an int. Only the low 8 bits of each char count. For
			// "AB": 65, then 65*64+66 = 4226.
			hashval = (hashval*64 + (s.charAt(i) & 255)) % 1031117;
		}
		return hashval;
	}
	
	final void setChecksum(int c)
	{
		checksum = c;
	}
	
	final int getChecksum()
	{
		return checksum;
	}
	
	boolean isDestroyed()
	{
		return destroyed;
	}
	
	void setDestroyed(boolean b)
	{ 
		destroyed = b;
	}
}
