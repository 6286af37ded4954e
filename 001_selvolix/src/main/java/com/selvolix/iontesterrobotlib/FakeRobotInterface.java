/*
 * Stub Robot Framework keywords. Each of the three ignores its arguments and returns "trade" plus
 * one static counter shared by all instances and keywords, giving trade0, then trade1.
 */
package com.selvolix.iontesterrobotlib;

public class FakeRobotInterface {

	/**
	 * Counter used to generate trade names
	 */
	static int tradeCounter =0;
	
	public static final String ROBOT_LIBRARY_SCOPE = "GLOBAL";
    public static final String ROBOT_LIBRARY_VERSION = "1.0.0a1";
    
    public String CreateTrade(String... args){
    	return "trade"+tradeCounter++;
    }
    
    public String CreateRepoTrade(String... args){
    	return "trade"+tradeCounter++;
    }
    
    public String EarlyTerminateTrade(String... args){
    	return "trade"+tradeCounter++;
    }

}
