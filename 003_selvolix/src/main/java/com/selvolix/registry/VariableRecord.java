package com.selvolix.registry;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.PrivateMkvProxy;

import java.io.IOException;

/**
 * VariableRecord is a RecordBase that holds a variable read from registry entries
 * and a set of constants that allow to identify who set the variable value. 
 */
public class VariableRecord extends RecordBase {

    /**
     * Codes 0 to 5 index sourceNames in serialize, so the order of these constants and of that
     * array must stay in step.
     */
    public static final int FROM_COMMAND_LINE = 0;
    public static final int FROM_MKV_INIT = 1;
    public static final int FROM_ENVIRONMENT = 2;
    public static final int DEFAULT_VALUE = 3;
    public static final int FROM_SYSADMIN = 4;
    public static final int UNNAMED_SOURCE = 5;

    String[] sourceNames = { 
       "from command line",
       "from mkv.init",
       "from environment",
       "default value",
       "from sysadmin",
       "unnamed source"
    };

    public VariableRecord(RecordParser rec, Mkv parent) throws IOException {
        super(parent);
        varName = rec.getString("VarName");
        varValue = rec.getString("VarValue");
        // Type is read and discarded, and a record built from the registry is always marked
        // FROM_SYSADMIN.
        rec.getString("Type");
        source = FROM_SYSADMIN;
        description = rec.getString("VarDescr");
        error = rec.getString("Error");
    }

    public VariableRecord(String VarName, String VarValue, int Type, String VarDescr, Mkv parent) {
        super(parent);
        varName = VarName;
        varValue = VarValue;
        source = Type;
        // A null description is replaced with a placeholder so it never prints as null. error
        // stays null on this path.
        if (VarDescr == null) {
            description = "NO DESCRIPTION";
        } else {
            description = VarDescr;
        }
    }

    public VariableRecord(String VarName, String VarValue, String VarDescr, Mkv parent) {
        this(VarName, VarValue, DEFAULT_VALUE, VarDescr, parent);
    }

    /**
     * Setting an error also marks the value as DEFAULT_VALUE. The other setters leave error as it
     * was.
     */
    public void setValueWithError(String value, String errormsg) {
        varValue = value;
        source = DEFAULT_VALUE;
        error = errormsg;
    }

    public void setValueFromEnvironment(String value) {
        varValue = value;
        source = FROM_ENVIRONMENT;
    }
    
    /**
     * Records the same source code as setValueFromEnvironment.
     */
    public void setValueFromEnvironmentAlt(String value) {
        varValue = value;
        source = FROM_ENVIRONMENT;
    }
    
    public void setValueFromMkvInit(String value) {
        varValue = value;
        source = FROM_MKV_INIT;
    }
    
    public void setValueFromCommandLine(String value) {
        varValue = value;
        source = FROM_COMMAND_LINE;
    }
    
    public void setValueFromSysadmin(String value) {
        varValue = value;
        source = FROM_SYSADMIN;
    }
    
    public void logBroadcast(MkvLog log) {
        // Error is appended only when set. Type prints the numeric source code, whereas serialize
        // writes its name.
        String message = "PSH::" +
                "VarName[" + varName + "]," +
                "VarValue[" + varValue + "]," +
                "Type[" + source + "]," +
                "Desc[" + description + "]"  +
                (error != null ? ",Error[" + error + "]" : "");
        // Same text as logDirect, but it goes through the broadcast path instead of straight to
        // log.
        PrivateMkvProxy.addBroadcast(mkv, log, 100, message);
    }

    public void logDirect(MkvLog log) {
        String message = "PSH::" +
        "VarName[" + varName + "]," +
        "VarValue[" + varValue + "]," +
        "Type[" + source + "]," +
        "Desc[" + description + "]"  +
        (error != null ? ",Error[" + error + "]" : "");
        log.add(100, message);
    }

    /**
     * Description and error are not part of the serialized form.
     */
    public byte[] serialize() {
        out.reset();
        putString("VarName", varName);
        putString("VarValue", varValue);
        putString("Type", sourceNames[source]);
        return out.toByteArray();
    }
    
    /**
     * The variable name as known by the mkv subsystem
     */
    public String varName;
    /**
     * The value set for the variable
     */
    public String varValue;
    /**
     * A code identifying who set the variable value
     */
    public int source;
    /**
     * The description of the variable
     */
    public String description;
    /**
     * If, at setup time, something went wrong and we use a default value,
     * this contains a description of the error. 
     */
    public String error;
}
