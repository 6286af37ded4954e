/*
 * Lists eight feature licence error kinds as shared instances, coded from 0 (DAEMON_NOT_READY) to
 * 7 (GENERIC_ERROR) and labelled with their field names. In MkvLicenseError, GENERIC_ERROR is -1
 * and 0 means OK; here code 0 is an error, GENERIC_ERROR is 7 and there is no OK value. Codes from
 * the two classes must therefore not be mixed. No lookup from a code to an instance is offered,
 * and the private constructor keeps == comparison valid.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class  MkvOnBehalfOfFeatureLicenseError {

    /**
     * The codes are contiguous from 0 to 7, so each code equals the constant's position in this
     * list.
     */
    public static final int DAEMON_NOT_READY_code               = 0;
    public static final int UNREGISTERED_COMPONENT_code         = 1;
    public static final int UNKNOWN_COMPONENT_code              = 2;
    public static final int INVALID_TOKEN_code                  = 3;
    public static final int UNKNOWN_FEATURE_code                = 4;
    public static final int EXHAUSTED_FEATURE_code              = 5;
    public static final int EXPIRED_FEATURE_code                = 6;
    public static final int GENERIC_ERROR_code                  = 7;

    public static final MkvOnBehalfOfFeatureLicenseError DAEMON_NOT_READY               = new MkvOnBehalfOfFeatureLicenseError(DAEMON_NOT_READY_code, "DAEMON_NOT_READY");
    public static final MkvOnBehalfOfFeatureLicenseError UNREGISTERED_COMPONENT         = new MkvOnBehalfOfFeatureLicenseError(UNREGISTERED_COMPONENT_code, "UNREGISTERED_COMPONENT");
    public static final MkvOnBehalfOfFeatureLicenseError UNKNOWN_COMPONENT              = new MkvOnBehalfOfFeatureLicenseError(UNKNOWN_COMPONENT_code, "UNKNOWN_COMPONENT");
    public static final MkvOnBehalfOfFeatureLicenseError INVALID_TOKEN                  = new MkvOnBehalfOfFeatureLicenseError(INVALID_TOKEN_code, "INVALID_TOKEN");
    public static final MkvOnBehalfOfFeatureLicenseError UNKNOWN_FEATURE                = new MkvOnBehalfOfFeatureLicenseError(UNKNOWN_FEATURE_code, "UNKNOWN_FEATURE");
    public static final MkvOnBehalfOfFeatureLicenseError EXHAUSTED_FEATURE              = new MkvOnBehalfOfFeatureLicenseError(EXHAUSTED_FEATURE_code, "EXHAUSTED_FEATURE");
    public static final MkvOnBehalfOfFeatureLicenseError EXPIRED_FEATURE                = new MkvOnBehalfOfFeatureLicenseError(EXPIRED_FEATURE_code, "EXPIRED_FEATURE");
    public static final MkvOnBehalfOfFeatureLicenseError GENERIC_ERROR                  = new MkvOnBehalfOfFeatureLicenseError(GENERIC_ERROR_code, "GENERIC_ERROR");

	public final int intValue()
	{
		return code;
	}
	    
	@Override
	public String toString()
	{
	    return label;
	}
	
	private final int code;
	private final String label;
	
	private MkvOnBehalfOfFeatureLicenseError(int code, String label)
	{
	    this.code = code;
	    this.label = label;
	}	
}
