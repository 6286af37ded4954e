package com.selvolix.tprm.robotframework.FunctionServer;

import com.selvolix.iontesterrobotlib.FunctionListener;
import com.selvolix.iontesterrobotlib.TPRMTesterException;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.util.DelayedRunnable;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/*
 * This class can be instantiated when a test script wishes to pubish a MKV function
 * with a known name and list of parameters. The function can be qualified for specific
 * parameter values and can also simulate timeout conditions.
 *
 */
public class FunctionServer extends  FunctionListener
{

	/*
	 * Holds a response together with the list of parameters the calling application has provided  
	 */
			
	
	private class CallResponse
	{
		/**
		 * Pairs a response with the arguments of the call it answered.
		 */
		private final FunctionCallResponse response;
		private final Object[] callParams;
		
		public CallResponse(FunctionCallResponse resp
        				   ,Object[] params)
		{
		  response = resp;
		  callParams = params;
		}
		public FunctionCallResponse getResponse()
		{
			return response;
		}
		public Object[] getCallParams()
		{
			return callParams;
		}
	}
	private ArrayDeque<CallResponse> _calls = new ArrayDeque<CallResponse>();
	
    // Map of response keys of function responses
    private Map<FunctionResponseKey,FunctionCallResponse> mResponseMap   
    = new HashMap<FunctionResponseKey,FunctionCallResponse>();     

	// Default key to use if caller provides no response for a call
	private FunctionResponseKey mDefaultResponseKey = null;	   
   
	// Call this method to build a function server with specific function name and parameters
	public FunctionServer(String funcName, boolean isVarArg,
			String[] funcParams) throws MkvException {
		super(funcName, isVarArg, funcParams);
	}

	// Method can be called by a test script to monitor that a function has been called matching the specified parameters
	public void monitorCall(int timeoutValue,Object[] expectedParams) throws TPRMTesterException, InterruptedException, MkvException 
	{
		// A default response must have been set through setResponse(res). Responses registered
		// only under keys do not count.
		if (mDefaultResponseKey == null)
		{
			throw new TPRMTesterException("Function Server response not set");
		}
		CallResponse resp = null;
		synchronized(this)
		{
		   if (_calls.isEmpty())
		   {
			  try
		      {
				  // wait(0) waits with no limit. An interrupt or early wake-up falls through to
				  // the emptiness check below, which throws "timeout".
				  this.wait(timeoutValue);
		      }
			  catch (InterruptedException e)
		      {
		      }
		   }
		   
		   if (_calls.isEmpty())
		   {
			   throw new TPRMTesterException("timeout");
		   }
		   
		   resp = _calls.pop();
		}
		 // Validation runs outside the lock and consumes the call even when it fails.
		 validateCallParams(expectedParams,resp.getCallParams());
		
	}
	
	private void LogStmt(String stmt)
	{
		MkvLogger.getLogger().add(stmt);
	}
	
	// Returns the FunctionCallResponse that should be returned to the calling function
	protected FunctionCallResponse getFunctionCallResponse(MkvFunctionCallEvent event,
														   Object[] callArgs) throws MkvException, TPRMTesterException
	{
		// Looks up the response by the exact call arguments and falls back to the default
		// response. Returns null when neither exists.
		FunctionCallResponse response = null;
		
		
		// use the actual args as a KEY to find the response to return
		FunctionResponseKey key = new FunctionResponseKey(callArgs);
		
		this.LogStmt( "FunctionServer:" + "Function Call from {" + event.getCaller() + "} FCall Id{" + event.getId() + "} Args{"+ key.toString() + "} HashCode{" + key.hashCode() + "}"); 
				
		// Map access is guarded by this object's lock, the same lock the synchronized setResponse
		// methods use.
		synchronized(this)
		{
		    // Find the reponse. 
			response = mResponseMap.get(key);
			if (response != null)
			{
				this.LogStmt("FunctionServer:" + "Response returned using key{" + key.toString() + "} response{" + response.toString() + "}");
			}
			else 
			{
				// If the response cannot be found then check if there is default response registered
                this.LogStmt("FunctionServer:" + "Response NOT found for key {" + key.toString() + "}"); 
				if (mDefaultResponseKey != null) 
				{
					response = mResponseMap.get(mDefaultResponseKey);
					if (response != null)
					{
						this.LogStmt("FunctionServer:" + "Response returned using DEFAULT key{" + mDefaultResponseKey.toString() + "} response{" + response.toString() + "}");
					}
				}

			}
		}
	
		return response;
	}
	
	
	/**
	 * A null response is answered immediately with an error. A sleep of -1 sends no reply at all.
	 * Any other response is sent on a new thread once get_Sleep milliseconds have passed, so the
	 * Mkv callback is not blocked.
	 */
	protected void sendFunctionResponse(final MkvFunctionCallEvent event,
			 							final FunctionCallResponse response) throws MkvException, TPRMTesterException
	{
			
			// if there is a sleep then dont send response until delay is completed
			if (response == null)
			{
				event.setError((byte)-1, "Function Server Response Not Set");
				this.LogStmt("FunctionServer: " + "Response {Response not set}");
				return;
			}
			if (response.getNeverReturn())
			{
				this.LogStmt("FunctionServer: " + "Response {Never Return}");
				return;
			}
	
		    
		    // Send the response in the methods overriding this method may call this method
		    // if a delay is needed 
			new Thread(
					new DelayedRunnable(response.get_Sleep()) {
					    @Override
					    protected void onDelayCompleted() 
					    {
							try {
								// Response with a result object
								if (response.get_resMsg().startsWith("-1")) {
									if (response.get_resMsg().length() > 2) { 
										event.setError((byte) -1, response.get_resMsg());
										Log("Response Error {%s}",response.get_resMsg());
										
									} else {
										String notSetMessage = "Function Server Error Message Not Set";
										event.setError((byte) -1, notSetMessage);
										Log("Response Error {%s}",notSetMessage);
									}
									
								} else {
									// A success with no parameters sends no result.
									if (response.get_responseParams() != null) {
												
										MkvSupply supp = MkvSupplyFactory.create(response.get_responseParams().toArray ());
										event.setResult(supp);
									
								   } 
								}
							} catch (MkvException e) {
								// This runs on its own thread, so failures are logged and not
								// thrown.
								Log(e.toString());
							}
					    }
					    @Override
						public String toString()
						{
					    	return String.format("FunctionResponse Id {%d} Delay {%d} FuncName {%s}",event.getId(),delayMSecs,_publishedFunctionName);
						}				
					}
				).start();
		
	}
	
	// this overrides a parent class method
	// it is called from Mkv to notify callers when a call is made to the published function
	
	@Override
	protected void manageResponse(MkvFunctionCallEvent event,
								  Object[] callArgs) throws MkvException, TPRMTesterException
	{
		
		// Get the response that has been registered for this function based on the params specified by caller
		FunctionCallResponse response = getFunctionCallResponse(event,callArgs);
		synchronized(this)
		{
			_calls.add(new CallResponse(response, callArgs));
			notifyAll();
		}

		sendFunctionResponse(event,response);
		
	}
	
	// Method to check function call parameters against expected given by the calling application 
	private void validateCallParams(Object[] expectedParams, Object[] callParams) throws TPRMTesterException
	{
		// A null or empty expected array skips validation.
		if(expectedParams == null) return;
		
		if (expectedParams.length > 0)
		{
			// Only the call parameters are walked. More call parameters than expected throws,
			// while expected entries beyond the call's length go unchecked.
			for(int idx = 0; idx < callParams.length ; idx++) 
			{
				if (idx>= expectedParams.length)
				{
					throw new TPRMTesterException(String.format("invalid number of params. Expected %d",expectedParams.length));
				}
			
				Object callParam = callParams[idx];
				// Parameters are compared by their string forms.
				if (callParam == null || !callParam.toString().equals(expectedParams[idx].toString()))
				{
					if (callParam == null )
					{
						callParam = "null";
					}
					
					throw new TPRMTesterException(String.format("param #{%d} differs from expected: Expected {%s} Provided {%s}",idx,expectedParams[idx], callParam));
				}
			}
		}
	}
	
	/* 
	 * Set the default response to use for all function call
	 */
	public synchronized void setResponse(FunctionCallResponse res) 
	{
		// The default key is created once, so later calls replace the default response. A call
		// whose arguments are exactly "DefaultKey", "No Response" finds this response directly.
		if (mDefaultResponseKey == null)
		{
			mDefaultResponseKey = new FunctionResponseKey(new Object[]{"DefaultKey","No Response"});
		}
		// Add the response to the map using the default key
		mResponseMap.put(mDefaultResponseKey,res);
		
		this.LogStmt( "FunctionServer:" + "Response Added key {" + mDefaultResponseKey.toString() + "} Response{" + res.get_resMsg() + "}");
	}
	
	/* 
	 * Set the response to use based on the parameters specified by the calling application
	 */
	public synchronized void setResponse(Object[] keys, FunctionCallResponse res) 
	{
		
		// Registering equal keys again replaces the earlier response.
		FunctionResponseKey key = new FunctionResponseKey(keys);
		
		// Add the response to the map using the caller specified key
		mResponseMap.put(key,res);
		
		this.LogStmt( "FunctionServer:" + "Response Added key {" + key.toString() + "} Response{" + res.toString() + "} HashCode={" + key.hashCode() +"}");
	}
	
}
