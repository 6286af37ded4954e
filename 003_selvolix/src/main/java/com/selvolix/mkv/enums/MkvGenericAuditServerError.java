/*
 * Represents the audit server state as two shared instances, AUDIT_SERVER_OK (0) and
 * AUDIT_SERVER_ERROR (1), whose labels match their field names. Only these two can exist because
 * the constructor is private. intValue exposes the numeric code, and no lookup from a code back to
 * an instance is offered.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvGenericAuditServerError
{
	public static final int AUDIT_SERVER_OK_code = 0;
	public static final int AUDIT_SERVER_ERROR_code = 1;
	
	public static final MkvGenericAuditServerError AUDIT_SERVER_OK = new MkvGenericAuditServerError(AUDIT_SERVER_OK_code, "AUDIT_SERVER_OK");
	public static final MkvGenericAuditServerError AUDIT_SERVER_ERROR = new MkvGenericAuditServerError(AUDIT_SERVER_ERROR_code, "AUDIT_SERVER_ERROR");
	
    public final int intValue()
    {
        return code;
    }
    
    @Override
    public final String toString()
    {
        return label;
    }
	
	private final int code;
	private final String label;
	
	private MkvGenericAuditServerError(int code, String label)
	{
	    this.code = code;
	    this.label = label;
	}	
}
