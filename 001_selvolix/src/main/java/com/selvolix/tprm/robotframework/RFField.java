/*
 * Holds a named field value with a type tag and compares it against another field. RFString marks
 * text that match parses into the other field's type, while Int, Real and String mark values that
 * are already typed. The typed setters set the tag along with the value, but setValue and setType
 * each change only one of the two. The caller must keep value and tag consistent, or the casts in
 * the getters fail.
 */
package com.selvolix.tprm.robotframework;

import com.selvolix.mkv.enums.MkvFieldType;

import java.util.Objects;

public class RFField implements IRFObject {
	private String name;
	/**
	 * Defaults to an empty RFString, so a field built from a name alone matches an empty string.
	 */
	private Object value = "";
	private Type type = Type.RFString;

	public enum Type{RFString, Int, Real, String};
	
	/**
	 * DATE and TIME codes map to Int, so those fields are compared as integers.
	 */
	public static Type convertMkvFieldType(MkvFieldType ionType) throws RFException{
		switch(ionType.intValue()){
		case MkvFieldType.STR_code:
			return Type.String;
		case MkvFieldType.REAL_code:
			return Type.Real;
		case MkvFieldType.INT_code:
		case MkvFieldType.DATE_code:
		case MkvFieldType.TIME_code:
			return Type.Int;
		default:
			throw new RFException("Unsupported psh type");
		}
	}
	
	public RFField(String name){
		this.name = name;
	}
	
	/**
	 * Only the tag is set here; the value stays "", so a typed getter throws ClassCastException
	 * until a matching value is stored.
	 */
	public RFField(String name, Type t){
		//t is used as type for value
		this.name = name;
		this.type = t;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getIntValue() {
		return (Integer)value;
	}
	
	public void setIntvalue(Integer intvalue) {
		this.type = Type.Int;
		this.value = new Integer(intvalue.intValue());
	}
	
	public Double getRealValue() {
		return (Double)value;
	}
	
	public void setRealValue(Double realValue) {
		this.type = Type.Real;
		this.value = new Double(realValue.doubleValue());
	}
	
	public String getStringValue() {
		return (String)value;
	}
	
	public void setStringValue(String stringValue) {
		this.type = Type.String;
		this.value = stringValue;
	}
	
	public Type getType() {
		return type;
	}
	public void setType(Type type) {
		this.type = type;
	}
	
	public String getRfValue() {
		return (String)value;
	}
	
	public void setRfValue(String rfValue) {
		this.type = Type.RFString;
		this.value = rfValue;
	}
	
	/**
	 * The receiver's tag picks the comparison; an Int, Real or String receiver throws RFException
	 * when the other field's tag is not one it handles.
	 */
	public boolean match(RFField extFld) throws RFException{
		switch(this.type){
		case Int:
			return matchInt(extFld);
		case Real:
			return matchReal(extFld);
		case String:
			return matchString(extFld);
		default:
			return matchRFString(extFld);
		}
	}
	
	private boolean matchString(RFField extFld) throws RFException{
		switch(extFld.type){
		case RFString:
			if(((String)value).compareTo(extFld.getRfValue())==0) return true;
			else return false;
			
		case String:
			if(((String)value).compareTo(extFld.getStringValue())==0) return true;
			else return false;

		default:
			throw new RFException(String.format("data type doesn't match for field %s", this.getName()));
		}
	}
	
	private boolean matchReal(RFField extFld) throws RFException{
		switch(extFld.type){
		case RFString:
			// The tolerance is whatever RFUtil.getPrecision returns for the text, whereas Real
			// against Real uses a fixed 1e-8.
			if(Math.abs(this.getRealValue() - Double.parseDouble(extFld.getRfValue())) < RFUtil.getPrecision(extFld.getRfValue())) return true;
			else return false;
		case Real:
			if(Math.abs(this.getRealValue() - extFld.getRealValue())<1e-8) return true;
			else return false;

		default:
			throw new RFException(String.format("data type doesn't match for field %s", this.getName()));
		}
	}
	
	private boolean matchInt(RFField extFld) throws RFException{
		switch(extFld.type){
		case RFString:
			// The Integer is unboxed before the ==, and Integer.parseInt throws
			// NumberFormatException on text such as "3.0".
			if(this.getIntValue() == Integer.parseInt(extFld.getRfValue())) return true;
			else return false;
			
		case Int:
			// Objects.equals compares the Integers by value and treats two nulls as equal.
			if(Objects.equals(this.getIntValue(), extFld.getIntValue())) return true;
			else return false;

		default:
			throw new RFException(String.format("data type doesn't match for field %s", this.getName()));
		}
	}
	
	private boolean matchRFString(RFField extFld){

		switch(extFld.type){
		case RFString:
			if(Objects.equals(this.getRfValue(), extFld.getRfValue())) return true; 
			else return false;
			
		case Int:
			if(extFld.getIntValue() == Integer.parseInt(this.getRfValue())) return true;
			else return false;
		
			
		case Real:
			Double extReal = extFld.getRealValue();
			Double ownReal = Double.parseDouble(this.getRfValue());
			Double precision =	RFUtil.getPrecision(this.getRfValue());
			// Here the tolerance comes from this field's own text, e.g. own "1.5" against Real 1.5
			// matches when the difference is below its precision.
			if(Math.abs(extReal - ownReal) < precision) return true;
			else return false;

		case String:
			return this.getRfValue().equals(extFld.getStringValue());
			
		default:
			return false;
		}
	}

	public void setValue(Object o){
		this.value = o;
	}
	
	public Object getValue(){
		return this.value;
	}
	
	public String toString(){
		return this.value.toString();
	}

}
