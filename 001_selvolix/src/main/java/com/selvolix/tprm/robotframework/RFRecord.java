/*
 * Represents a named record as a cache of fields, built either from field name and value string
 * pairs or from an MKV type and supply. Records act as filters: each matching method walks this
 * record's own fields and looks each one up by name in the other record, so extra fields in the
 * other record are ignored. The matching variants differ in how they report mismatches: a boolean,
 * console output followed by an exception, or a stored error string.
 */
package com.selvolix.tprm.robotframework;

import com.selvolix.iontesterrobotlib.TPRMTesterException;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.tprm.mkv.MkvLogger;

import java.util.Iterator;
import java.util.Set;

public class RFRecord extends RFCache<RFField> implements IRFObject {
	
	private String name; 
	/**
	 * Stays empty until a failed matchEveryFieldTest sets it; a call that checks all fields also
	 * overwrites it, even when nothing mismatches.
	 */
	private String returnErrorStr = "";
	private MkvLogger logger = MkvLogger.getLogger();
	
	@Override
	public String getName() {
		return this.name;
	}
	
	// For a failed test, will return the error string
	public String getReturnErrorStr() 
	{ 
		return returnErrorStr;
		
	}

	@Override public String toString() {
		// Falls back to the inherited text form when the record has no name.
		return this.name != null ? this.name : super.toString();
	}
	
	public RFRecord(String recordName) {
		this.name = recordName;
	}
	
	// Create a record from a list of field name / value pairs
	public RFRecord(String recordName, String[] params) throws RFException {
		
		this.name = recordName;
		
		// An odd count leaves a name without a value, e.g. {"A","1","B"}.
		if (params.length % 2 == 1) { 
			throw new RFException("invalid number of parameters");
		}
		

		for (int i = 0; i < params.length; i+=2) {
			
			RFField fld = new RFField(params[i]);
			fld.setRfValue(params[i+1]);
			
			add(fld);
		}
	}
	
	public RFRecord(String recName, MkvType mkvType, MkvSupply mkvSupply) throws RFException {
		
		this.name = recName;
			
		// Walks only the indices the supply reports, from firstIndex until nextIndex returns -1.
		int cursor = mkvSupply.firstIndex();
		
		for (; cursor != -1; cursor = mkvSupply.nextIndex(cursor)) {
		
			RFField newFld = new RFField(mkvType.getFieldName(cursor),  
					                     RFField.convertMkvFieldType(mkvType.getFieldType(cursor)));
			try {
				// String-typed fields take the value's text form; other types keep the object as
				// supplied.
				if (newFld.getType() == RFField.Type.String) {
					newFld.setValue(mkvSupply.getObject(cursor).toString()); 
				} else {
					newFld.setValue(mkvSupply.getObject(cursor));
				}
			} catch (MkvException e) {
				throw new RFException(e.getMessage());
			}

			add(newFld);
		}
		
		logger.add("RFRecord Fields and Values Pair: " + getFieldsAndValuesString());
	}
	
	public boolean match(RFRecord rec) throws RFException {
		
		// A record without a name never matches anything.
		if (this.name == null) {
			return false;
		}
		
		// An empty record matches any record, since there is no field to fail.
		for (RFField fld: this) {
			RFField extFld = rec.get(fld.getName());
			if (extFld == null) {
				return false;
			} else {
				if (!fld.match(extFld)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	public void matchEveryField(RFRecord rec) throws RFException, TPRMTesterException {
		
		if (this.name == null) {
			System.out.println("name of the match record is null");
			throw new TPRMTesterException("testRecordQueue Failed");
		}
		
		// Every field is checked before throwing, so all mismatches are printed, not only the
		// first.
		boolean ret = true;
		
		for (RFField fld: this) {
			
			RFField extFld = rec.get(fld.getName());
			if (extFld == null) {
				ret = false;
				
				System.out.println("Error {Check field failed}" +
				                   " Field {" + fld.getName() + "}" + 
						           " Expected {" + fld.getValue() + "}" +
				                   " Actual { NULL } " +
						           " Record {" + rec.getName() + "}");			
			
			} else {
				if (!fld.match(extFld)) {
					
					System.out.println("Error {Check field failed}" +
				                   " Field {" + fld.getName() + "}" + 
						           " Expected {" + fld.getValue() + "}" +
				                   " Actual {" + extFld.getValue() + "} " + 
						           " Record {" + rec.getName() + "}");
					
					ret = false;
				}
			}
		}
		
		if (! ret) {
			throw new TPRMTesterException("testRecordQueue Failed");
		}
	}
	
	public boolean matchEveryFieldTest(RFRecord rec, boolean checkAllFields) throws RFException, TPRMTesterException {
		
		if (this.name == null) {
			returnErrorStr = "Name of the match record is null";
			return false;
		}
		
		// Each mismatch is appended with a leading space, e.g. " Field {A} Expected {1} Actual
		// {2}".
		StringBuilder sb = new StringBuilder();
		boolean checkFieldPassed = true;
		
		for (RFField fld: this) {
			
			RFField extFld = rec.get(fld.getName());
			if (extFld == null) {				
				sb.append(" Field {" + fld.getName() + "}" + 
						           " Expected {" + fld.getValue() + "}" +
				                   " Actual { NULL }");
				checkFieldPassed = false;
			} else {
				if (!fld.match(extFld)) {				
					sb.append(" Field {" + fld.getName() + "}" + 
						      " Expected {" + fld.getValue() + "}" +
				              " Actual {" + extFld.getValue() + "}");								
					checkFieldPassed = false;
				}
			}
			
			// Without checkAllFields the loop stops at the first mismatch, so the error string
			// lists one field.
			if (!checkFieldPassed && !checkAllFields) {
				break;
			}
		}
		
		// When all fields are checked, mismatches are reported only through the error string
		if (checkFieldPassed || checkAllFields) {
			if (checkAllFields) {
				returnErrorStr = sb.toString();
			}
			return true;
		}
		
		if (!sb.toString().equals(returnErrorStr)) {
			returnErrorStr = sb.toString();		
		}
		
		return false;
		
	}
	
	public String[] getFieldNames() {
		
		// Names come out in the key-set order of the inherited objects map.
		String[] res = new String[objects.size()];
		Set<String> keys = objects.keySet();
		Iterator<String> it = keys.iterator();
		
		int i = 0;
		while (it.hasNext()) {
			res[i++] = it.next();
		}
		
		return res;
	}
	
	public String getFieldsAndValuesString() {
		StringBuilder sb = new StringBuilder();
		for (RFField f : this) {
			sb.append(" ");
			sb.append(f.getName());
			sb.append(" {");
			sb.append(f.getValue());
			sb.append("}");
		}
		return sb.toString();
	}
	
	public Object[] getValues(String[] fieldNames) {
		
		Object[] values = new Object[fieldNames.length];
		
		for (int i=0; i < fieldNames.length; i++) {
			
			// Each name must exist in the record; the result follows the order of fieldNames, so
			// {"B","A"} gives B's value and then A's.
			values[i] = get(fieldNames[i]).getValue();
		}
		
		return values;
	}
}
