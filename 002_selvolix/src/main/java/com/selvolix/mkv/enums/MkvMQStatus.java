package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Status of a MkvPublishManager and a MkvSubscribeManager. 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQStatus {
	/**
	 * Status used by a MkvPublishManager and a MkvSubscribeManager presumed closed.
	 */
	public static final int UNDEFINED_code		 = 0;

	/**
	 * Standard closed status for MkvPublishManager and MkvSubscribeManager.
	 */
	public static final int CLOSE_code		 = 1;
	
	/**
	 * Status for MkvPublishManager's downloading phase.
	 */
	public static final int DOWNLOAD_code	 = 2;
	
	/**
	 * Status for MkvPublishManager's replay phase.
	 */
	public static final int REPLAY_code 		= 3;
	
	/**
	 * Status for MkvPublishManager and MkvSubscribeManager's idle phase,
	 * that is waiting for a request.
	 */
	public static final int IDLE_code 		= 4;
	
	/**
	 * Status for MkvSubscribeManager waiting servant's acknowledgment.
	 */
	public static final int WAITACK_code 	= 5;
	
	/**
	 * Status used by a MkvPublishManager presumed closed.
	 */	
	public static final MkvMQStatus UNDEFINED	= new MkvMQStatus(UNDEFINED_code, "UNDEFINED");
	
	/**
	 * Standard closed status for MkvPublishManager and MkvSubscribeManager.
	 */	
	public static final MkvMQStatus CLOSE		= new MkvMQStatus(CLOSE_code, 		"CLOSE");
	
	/**
	 * Status for MkvPublishManager's downloading phase.
	 */	
	public static final MkvMQStatus DOWNLOAD 	= new MkvMQStatus(DOWNLOAD_code, 	"DOWNLOAD");
	
	/**
	 * Status for MkvPublishManager's replay phase.
	 */	
	public static final MkvMQStatus REPLAY 		= new MkvMQStatus(REPLAY_code, 		"REPLAY");
	
	/**
	 * Status for MkvPublishManager and MkvSubscribeManager's idle phase
	 * that is waiting for a request.
	 */	
	public static final MkvMQStatus IDLE 		= new MkvMQStatus(IDLE_code, 		"IDLE");
	
	/**
	 * Status for MkvSubscribeManager waiting servant's acknowledgment.
	 */
	public static final MkvMQStatus WAITACK 	= new MkvMQStatus(WAITACK_code, 	"WAITACK");
	
	/**
	 * code is what intValue() returns and equals the *_code constant passed in. name is the text
	 * toString() returns. Both are fixed at construction.
	 */
	private final int code;
	private final String name;


	/** Returns the code of this MkvMQStatus.
	 * @return The code of this MkvMQStatus.
	 */
	public final int intValue() {
		// Codes run 0 to 5 with no gaps, one per constant.
		return code;
	}
	
	/** Returns this MkvMQStatus's name.
	 * @return This MkvMQStatus's name.
	 */
	public String toString(){
  	return name;
  }
	

	/**
	 * Private, so the six constants above are the only instances and can be compared with == or by
	 * intValue(). This class has no lookup from a code back to an instance.
	 */
	private MkvMQStatus(int code, String name){
		this.code = code;
		this.name = name;
	}

}
