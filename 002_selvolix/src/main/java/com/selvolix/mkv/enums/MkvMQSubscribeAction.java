package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Type of action received by a MkvSubscribeManager. 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQSubscribeAction {

	/**
	 * Resume Subscribe Action.
	 */
	public static final int SUPPLY_code	= 0;
	
  /**
   * Stops Subscribe Action.
   */
	public static final int CLOSE_code	= 1;
	
	/**
	 * IDLE and ERROR follow SUPPLY and CLOSE, so codes run 0 to 3 with no gaps.
	 */
	public static final int IDLE_code	  = 2;
	
	public static final int ERROR_code	= 3;
	
	
  /**
   * Resume Subscribe Action.
   */
	public static final MkvMQSubscribeAction SUPPLY	  = new MkvMQSubscribeAction(SUPPLY_code, "SUPPLY");
	
  /**
   * Stops Subscribe Action.
   */
	public static final MkvMQSubscribeAction CLOSE	  = new MkvMQSubscribeAction(CLOSE_code,  "CLOSE");
	
	public static final MkvMQSubscribeAction IDLE	    = new MkvMQSubscribeAction(IDLE_code,   "IDLE");
	
	public static final MkvMQSubscribeAction ERROR	  = new MkvMQSubscribeAction(ERROR_code,  "ERROR");
	
	private final int code;
	private final String name;


	/** Returns the code of this action.
	 * @return The code of this action.
	 */
	public final int intValue() {
		return code;
	}
	
	/**
	 * Returns the same text as the constant's field name, e.g. "SUPPLY" for SUPPLY.
	 */
	public String toString(){
  	return name;
  }
	

	/**
	 * Private, so only the four constants above exist and == identifies an action.
	 */
	private MkvMQSubscribeAction(int code, String name){
		this.code = code;
		this.name = name;
	}

}
