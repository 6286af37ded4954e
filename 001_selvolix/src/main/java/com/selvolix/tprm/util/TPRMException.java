/*
 * An Exception subclass that writes a "Create" line to the MkvLogger as soon as any of its five
 * constructors runs, so an instance is logged even if it is never thrown.
 */
package com.selvolix.tprm.util;

import com.selvolix.tprm.mkv.MkvLogger;

public class TPRMException extends Exception
{
	private static final long serialVersionUID = 1L;
	public TPRMException()
	{
		super();
		log("Create");
	}
	
	public TPRMException(String message)
	{
		super(message);
		log("Create");
	}
	
	public TPRMException(Throwable cause)
	{
		super(cause);
		log("Create");		
	}
	
	public TPRMException(String message, Throwable cause)
	{
		super(message, cause);
		log("Create");		
	}
	
	public TPRMException(
		String message, 
		Throwable cause,
		boolean enableSuppression,
		boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
		log("Create");
	}
	
	/**
	 * Uses the runtime class's canonical name, so subclasses log their own type.
	 */
	protected void log(String action)
	{
		MkvLogger.getLogger().add(
			MkvLogger.Level.STD,
			String.format(
				"Exception> Action {%s} Msg {%s} Type {%s}",
				action,
				getMessage(),
				this.getClass().getCanonicalName()));
	}
}
