/*
 * Holds one configuration variable: its name, value, description and error text, plus a numeric
 * code for where the value came from. It serializes through the inherited MkvDBRecordWriter field
 * encoding. A record is built either from a decoded MkvDBRecordReader or from explicit values. The
 * set* methods then overwrite the value together with its source code.
 */
package com.selvolix.table;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvLog;

import java.io.IOException;

public class MKVINIT_Record extends MkvDBRecordWriter {

	static final int commandline_code = 0;
	static final int mkvinit_code = 1;
	static final int environment_code = 2;
	static final int default_code = 3;
	static final int sysadmin_code = 4;
	static final int db_code = 5;
	
	/**
	 * Indexed by Type in toByteArray, so only codes 0 to 4 have a text; Error is not among the
	 * serialized fields.
	 */
	String[] type_strs = {
		"from command line",
		"from mkv.init",
		"from environment",
		"default value",
		"from sysadmin"
	};
	
	public String VarName;
	public String VarValue;
	public int Type;
	public String VarDescr;
	public String Error;

	
	public MKVINIT_Record(MkvDBRecordReader rec, Mkv mkv) throws IOException {
		super(mkv);
		VarName = rec.getString("VarName");
		VarValue = rec.getString("VarValue");
		rec.getString("Type"); // stored type is ignored, Type is forced to sysadmin_code
		Type = sysadmin_code;
		VarDescr = rec.getString("VarDescr");
		Error = rec.getString("Error");		
	}
	
	public MKVINIT_Record(String VarName, String VarValue, int Type, String VarDescr, Mkv mkv) {
		super(mkv);
		this.VarName = VarName;
		this.VarValue = VarValue;
		this.Type = Type;
		// A null description becomes a placeholder so toByteArray can pass it to addString, which
		// calls value.length().
		if (VarDescr == null)
			this.VarDescr = "NO DESCRIPTION";
		else
			this.VarDescr = VarDescr;
	}
	
	public MKVINIT_Record(String VarName, String VarValue, String VarDescr, Mkv mkv) {
		this(VarName, VarValue, default_code, VarDescr, mkv);
	}
	
	/**
	 * Records a fallback value with default_code and keeps errormsg, which log prints but
	 * toByteArray omits.
	 */
	public void setError(String value, String errormsg) {
		this.VarValue = value;
		this.Type = default_code;
		this.Error = errormsg;
	}
	
	public void setApplet(String value) {
		this.VarValue = value;
		this.Type = environment_code;
	}
	
	public void setEnvironment(String value) {
		this.VarValue = value;
		this.Type = environment_code;
	}

	public void setInitFile(String value) {
		this.VarValue = value;
		this.Type = mkvinit_code;
	}
	
	public void setCommandLine(String value) {
		this.VarValue = value;
		this.Type = commandline_code;
	}
	
	public void setSysAdmin(String value) {
		this.VarValue = value;
		this.Type = sysadmin_code;
	}
	
	public void log(MkvLog log) {
		log.add(100, "PSH::VarName[" + VarName + "]," +
			"VarValue[" + VarValue + "]," +
			"Type[" + Type + "]," +
			"Desc[" + VarDescr + "]" +
			(Error != null ? ",Error[" + Error + "]" : ""));
	}

	public byte[] toByteArray() {
		dout.reset();
		addString("VarName", VarName);
		addString("VarValue", VarValue);
		addString("Type", type_strs[Type]);
		addString("VarDescr", VarDescr);
		return dout.toByteArray();
	}
}
