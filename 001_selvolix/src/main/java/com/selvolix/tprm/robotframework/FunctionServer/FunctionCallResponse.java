/*
 * Holds the reply to one function call: a status message defaulting to "0:OK", optional result
 * values and a delay in milliseconds.
 */
package com.selvolix.tprm.robotframework.FunctionServer;

import com.selvolix.iontesterrobotlib.TPRMTesterException;

import java.util.ArrayList;

/*
 * Encapsulates the response to be returned by FunctionServer in reponse to a MKV function call
 */
		
public class FunctionCallResponse
	{
		private ArrayList<Object> _responseParams = null;
		
		public void set_responseParams(ArrayList<Object> _responseParams) {
			this._responseParams = _responseParams;
		}

		public ArrayList<Object> get_responseParams() {
			return _responseParams;
		}

		private String _resMsg = "0:OK";
		private int _sleep  = 0;
		
		public void set_resMsg(String _resMsg) {
			this._resMsg = _resMsg;
		}

		public String get_resMsg() {
			return _resMsg;
		}
		
		public int get_Sleep()
		{
			return _sleep;
		}
		
		public void set_Sleep(int msSleep) throws TPRMTesterException
		{
			// Only -1 and upward are accepted, so the one negative value allowed is the
			// never-answer marker.
			if (msSleep < -1)
			{
				throw new TPRMTesterException("Function Call Response Sleep must be >= -1");
			}
			_sleep = msSleep;
		}
		
		public String toString()
		{
			String resStr = get_resMsg() + ":";
			if (get_responseParams() != null)
			{
				for(Object val : get_responseParams() )
				{

					// Each value is followed by a comma, so message "0:OK" with values [5, x]
					// gives "0:OK:5,x,", while null values give just "0:OK:".
					resStr += val.toString();
					resStr += ",";
				}
			}
			return resStr;
		}
		// A sleep of -1 means the call is never answered
		public boolean getNeverReturn()
		{
			if (_sleep == -1)
			{
				return true;
			}
			return false;
		}
	}
