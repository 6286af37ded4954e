/*
 * Writes formatted messages to one MKV log file named "TPRM-TESTER", which is created on the first
 * write. Each message gets a level prefix and, when a context object is set, that object's
 * toString in front of the text. This lets AutoLogContext tag every line written while it is
 * installed. One shared instance comes from getLogger, and its single context field is what
 * AutoLogContext saves and restores.
 */
package com.selvolix.tprm.mkv;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvLog;

public class MkvLogger {
	public class Level {
		public static final int NEVER = 0;
		public static final int DBG = 1;
		public static final int MED = 5;
		public static final int STD = 10;
		public static final int ALW = 999;
	}
	
	/**
	 * Any value other than DBG, MED or STD, including NEVER and ALW, maps to "ALW ".
	 */
	public static String getLogLevelPrefix(int logLevel) {
		switch(logLevel) {
		case Level.DBG:
			return "DBG ";
		case Level.MED:
			return "MED ";
		case Level.STD:
			return "STD ";
		}
		
		return "ALW ";
	}
	
	private static MkvLogger logger;
	
	public static MkvLogger getLogger() {
		if(MkvLogger.logger == null) {
			MkvLogger.logger = new MkvLogger();
		}
		return MkvLogger.logger;
	}
	
	private static MkvLog mkvLog = null;
	public static MkvLog getMkvLog() {
		if(mkvLog == null) {
			mkvLog = Mkv.getInstance().getLogManager().createLogFile("TPRM-TESTER");			
		}

		return mkvLog;
	}
	
	private Object logContext;
	
	public void setLogContext(Object logContext) { this.logContext = logContext; }
	public Object getLogContext() { return this.logContext; }
	
	private String buildLogMessage(int logLevel, String format, Object ... args) {
		return MkvLogger.getLogLevelPrefix(logLevel) + buildLogMessage(format, args);
	}
	private String buildLogMessage(String format, Object ... args) {
		String msg;
		// With no arguments the text is used verbatim, so the single-string add overloads never
		// pass a message containing % through String.format.
		if(args.length > 0) {
			msg = String.format(format, args);
		}
		else {
			msg = format;
		}
		
		if(this.logContext == null) {
			return msg;
		}
		
		// e.g. add(MED, "x") under context "KWCall {0}" produces "MED KWCall {0} x".
		return this.logContext.toString() + " " + msg;
	}
	
	
	/**
	 * Overloads without a level write the "ALW " prefix but pass no level to MkvLog, while those
	 * with a level use it for both the prefix and the MkvLog call.
	 */
	public void add(String format, Object ... args) {
		MkvLogger.getMkvLog().add(buildLogMessage(Level.ALW, format, args));		
	}
	public void add(int logLevel, String format, Object ... args) {
		MkvLogger.getMkvLog().add(logLevel, buildLogMessage(logLevel, format, args));		
	}
	public void add(String msg) {
		MkvLogger.getMkvLog().add(buildLogMessage(Level.ALW, msg));		
	}
	public void add(int logLevel, String msg) {
		MkvLogger.getMkvLog().add(logLevel, buildLogMessage(logLevel, msg));		
	}
	public void add(String msg, Throwable throwable) {
		MkvLogger.getMkvLog().add(buildLogMessage(Level.ALW, msg), throwable);				
	}
	public void add(int logLevel, String msg, Throwable throwable) {
		MkvLogger.getMkvLog().add(logLevel, buildLogMessage(logLevel, msg), throwable);		
	}
}
