/*
 * Lists the kinds of audit action as seven shared instances, each pairing an int code with a
 * capitalised label that toString returns. The codes run from -1 for UNDEF to 5 for DUMP. The
 * constructor is private, so these are the only instances and identity comparison is enough. This
 * class has no lookup from a code back to an instance, so callers keep the instance itself.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvGenericAuditAction
{
	/**
	 * UNDEF uses -1, below the 0..5 range taken by the other actions.
	 */
	public static final int UNDEF_code = -1;
	public static final int INSERT_code = 0;
	public static final int AMEND_code = 1;
	public static final int DELETE_code = 2;
	public static final int QUERY_code = 3;
	public static final int CUSTOM_code = 4;
	public static final int DUMP_code = 5;
	
	public static final MkvGenericAuditAction UNDEF = new MkvGenericAuditAction(UNDEF_code, "Undef");
	public static final MkvGenericAuditAction INSERT = new MkvGenericAuditAction(INSERT_code, "Insert");
	public static final MkvGenericAuditAction AMEND = new MkvGenericAuditAction(AMEND_code, "Amend");
	public static final MkvGenericAuditAction DELETE = new MkvGenericAuditAction(DELETE_code, "Delete");
	public static final MkvGenericAuditAction QUERY = new MkvGenericAuditAction(QUERY_code, "Query");
	public static final MkvGenericAuditAction CUSTOM = new MkvGenericAuditAction(CUSTOM_code, "Custom");
	public static final MkvGenericAuditAction DUMP = new MkvGenericAuditAction(DUMP_code, "Dump");
	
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
	
	private MkvGenericAuditAction(int code, String label) 
	{
	    this.code = code;
	    this.label = label;
	}
}
