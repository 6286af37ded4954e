/*
 * Captures the outcome of one MKV function call, named "function.id" for use in RFCache. One
 * constructor takes a supply and copies its fields in order into values and types, using the first
 * value's text as the result message and code 0. The other records an explicit result code and
 * message.
 */
package com.selvolix.tprm.robotframework;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.exceptions.MkvException;

import java.util.ArrayList;

public class RFFuncResult implements IRFObject {
	int fcid;
	String fname;
	String name;
	String resMsg;
	int resCode;
	ArrayList<Object> values = new ArrayList<Object>();
	ArrayList<MkvFieldType> types = new ArrayList<MkvFieldType>();
	
	RFFuncResult(String fname, int fcid){
		this.fcid = fcid;
		this.fname = fname;
		// e.g. function "Foo" with call id 12 is named "Foo.12".
		this.name = String.format("%s.%d", fname, fcid);
	}
	
	public RFFuncResult(MkvFunctionCallEvent event, MkvSupply supply) {
		this(event.getFunction().getName(), event.getId());

		for (int cursor = supply.firstIndex(); cursor != -1; cursor = supply
				.nextIndex(cursor)) {

			try {

				this.values.add(supply.getObject(cursor));
				this.types.add(supply.getType(cursor));

			} catch (MkvException e) {
				System.out.println(e.getMessage());
			}
		}
		// Needs at least one readable field; with none, get(0) throws IndexOutOfBoundsException.
		this.resMsg = this.values.get(0).toString();
		this.resCode = 0;
	}

	public RFFuncResult(MkvFunctionCallEvent event, byte resultCode,
			String resultMsg){
		this(event.getFunction().getName(), event.getId());
		this.resCode = resultCode;
		this.resMsg = resultMsg;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getResMsg() {
		return resMsg;
	}

	public int getResCode() {
		return resCode;
	}

	public ArrayList<Object> getValues() {
		return values;
	}

	public ArrayList<MkvFieldType> getTypes() {
		return types;
	}
	
	public String toString(){
		return String.format("RetCode=%d; RetMsg=%s; FCallId=%d; FName=%s", resCode, resMsg, fcid, fname);
	}

}
