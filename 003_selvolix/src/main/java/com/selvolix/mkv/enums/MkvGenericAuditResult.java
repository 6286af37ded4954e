/*
 * Gives audit outcomes as three shared instances, UNDEF (-1), SUCCESS (0) and ERROR (1), each with
 * a capitalised label returned by toString. The private constructor keeps these the only
 * instances, so == comparison is valid. The class offers no lookup from a code to an instance.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvGenericAuditResult 
{
	public static final int UNDEF_code = -1;
	public static final int SUCCESS_code = 0;
	public static final int ERROR_code = 1;
	
	public static final MkvGenericAuditResult UNDEF = new MkvGenericAuditResult(UNDEF_code, "Undef");
	public static final MkvGenericAuditResult SUCCESS = new MkvGenericAuditResult(SUCCESS_code, "Success");
	public static final MkvGenericAuditResult ERROR = new MkvGenericAuditResult(ERROR_code, "Error");	
	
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
	
	private MkvGenericAuditResult(int code, String label) 
	{
	    this.code = code;
	    this.label = label;
	}
}
