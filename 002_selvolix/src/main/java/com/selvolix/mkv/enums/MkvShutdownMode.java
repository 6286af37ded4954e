package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The mode of the MkvShutdown phase.
 */
@Keep
@KeepPublicClassMemberNames
public final class MkvShutdownMode {


	/**
	 * Only two modes exist, 0 for SYNC and 1 for ASYNC. There is no lookup from a code here.
	 */
	public static final int SYNC_code  	= 0;
	public static final int ASYNC_code 	= 1;
	public static final MkvShutdownMode SYNC   = new MkvShutdownMode(SYNC_code , "SYNC");
	public static final MkvShutdownMode ASYNC  = new MkvShutdownMode(ASYNC_code, "ASYNC");

	/** Returns the code of this MkvShutdownMode.
	 * @return The code of this MkvShutdownMode.
	 */	
	public int intValue() {
		return code;
	}

	public String toString(){
		return name;
	}

	private final int code;
	private final String name;
	
	/**
	 * The class is final and this is private, so SYNC and ASYNC are the only instances.
	 */
	private MkvShutdownMode(int code, String name){
		this.code = code;
		this.name = name;
	}

}
