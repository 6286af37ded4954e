/*
 * Answers incoming transaction calls by invoking Python callbacks registered per record name. A
 * single lazily created instance registers itself as transaction listener; create and destroy add
 * or remove callbacks in _callbackMap, and setDelayCallback sets one optional Python function that
 * is consulted before each answer. onCall flattens the call into the record name plus field
 * name/value pairs and asks the delay callback how long to wait. It then invokes the record's
 * callback at once, on a new thread after the delay, or never, and sets the event result from the
 * callback's return value.
 */
package com.selvolix.iontesterrobotlib.trades;

import com.selvolix.iontesterrobotlib.RecordTransactionExecuter;
import com.selvolix.iontesterrobotlib.TPRMTesterException;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.events.MkvTransactionCallEvent;
import com.selvolix.mkv.events.MkvTransactionListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.python.PythonHelper;
import com.selvolix.tprm.robotframework.RFException;
import com.selvolix.tprm.util.DelayedRunnable;
import com.selvolix.tprm.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.python.core.PyMethod;
import org.python.core.PyObject;

public class TransactionCallback extends RecordTransactionExecuter 
implements MkvTransactionListener {

    /**
     * One delay function serves the whole instance and is shared by every record; null means
     * answer at once.
     */
    private PyObject delayCallback;
    private PyObject callbackTransaction;
    
    private Map<String, PyMethod> _callbackMap = new HashMap<String, PyMethod>();

    /**
     * Registers itself as transaction listener once. A failure is printed and thrown, so no
     * instance is kept.
     */
    private TransactionCallback() {
        try {
          Mkv.getInstance().getPublishManager().addTransactionListener(this);  
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Could not register transaction listener", e);
        }
    }
    
    private void fillTransactionFieldIndexValuePairs(String record, MkvSupply supply, ArrayList<Object> callArgs) throws MkvException {
        // build args to pass for callback
        MkvType mkvType = Mkv.getInstance().getPublishManager().getMkvRecord(record).getMkvType();
        // Walks the supplied field indexes until nextIndex gives -1, adding each field's name from
        // the record's type followed by its value. A call with Qty=5 therefore adds "Qty", 5 after
        // the record name.
        for (int index = supply.firstIndex(); index != -1; index = supply.nextIndex(index)) {
            callArgs.add(mkvType.getFieldName(index));
            callArgs.add(supply.getObject(index));
        }
    }
    
    /**
     * A record can hold only one callback; registering a second throws until removeCallback is
     * called.
     */
    public void addCallback(PyMethod callbackFunction, String recordId) throws RFException {
        if (_callbackMap.get(recordId) != null){
            throw new RFException(String.format("Keyword %s already registered for %s", callbackFunction, recordId));
        }
        _callbackMap.put(recordId, callbackFunction);
    }
    
    /**
     * Removing a record with no callback does nothing.
     */
    public void removeCallback(String recordId) throws RFException{
        _callbackMap.remove(recordId);
    }
    
    private int invokeDelayCallback(Object[] args) throws TPRMTesterException {
        if (delayCallback == null) {
            // no delay by default
            return 0;
        }
        // The Python result is cast to Integer. Any other type throws ClassCastException, which
        // onCall catches and prints, so no result is set.
        int delayMSecs = (Integer) PythonHelper.callPythonFunction(delayCallback, args);
        // Values below -1 are only logged; onCall then matches none of its branches and sets no
        // result.
        if (delayMSecs < -1) {
            Log("Delay must be -1: Never Return, 0: NoDelay, >0: Milliseconds to delay");
        }
        
        return delayMSecs;
    }
    private void invokeDelayedTransactionCallback(int delayMSecs, Object[] args, MkvTransactionCallEvent event) {
    	DelayedTransactionCallback delayedCallback = new DelayedTransactionCallback(delayMSecs, args, event);
    	new Thread(delayedCallback).start();
        
    }
    
	@Override
	public void onCall(MkvTransactionCallEvent event) {
	    
	    try{
            String record = event.getRecord().getName();
            // Kept for the log line below; invokeCallbackTransaction looks the callback up by the
            // record name in the args when it runs. It is null if no callback is registered for
            // the record.
            callbackTransaction = _callbackMap.get(record);

            // build the callback arguments
            ArrayList<Object> callArgs = new ArrayList<Object>();
            callArgs.add(record);
            fillTransactionFieldIndexValuePairs(record, event.getSupply(), callArgs);
            Object[] callArgsArray = callArgs.toArray();
            
            Log("Id {%d} Evt {%s} Rec {%s} KW {%s} Args {%s}", 
                    event.getId(),
                    "onCall Enter",
                    record,
                    callbackTransaction,
                    callArgs.toString());
            // -1 leaves the call unanswered, 0 answers on this thread, and a positive value
            // answers from a separate thread after that many milliseconds.
            int delayMSecs = invokeDelayCallback(callArgsArray);
            if (delayMSecs == -1) {
                Log("Id {%d} Evt {%s}", event.getId(), "Never Return");
            }
            else if (delayMSecs > 0) {
	            Log("Id {%d} Evt {%s} Delay {%d}", event.getId(), "Delay Response", delayMSecs);
	            invokeDelayedTransactionCallback(delayMSecs, callArgsArray, event);
            }
            else if (delayMSecs == 0) {
                invokeTransactionCallbackAndSetResponse(callArgsArray, event);
            }
	    } 
		catch (Exception e) {
			// Exceptions here are printed and not answered; the leave line is logged in every
			// case.
			e.printStackTrace();
		}
	    Log("Id {%d} Evt {%s}", event.getId(), 
	            "onCall Leave");
        
	}
	
	/**
	 * Created on first use by getInstance. If the constructor throws, this stays null and the next
	 * call tries again.
	 */
	private static TransactionCallback _transactionCallback = null;
	public static TransactionCallback getInstance(){
		if( _transactionCallback == null){
			_transactionCallback = new TransactionCallback();
		}
		return _transactionCallback;
	}
	
	public static void create(PyMethod callbackFunction, String recordId) throws RFException{
		getInstance().addCallback(callbackFunction, recordId);		
	}
	
	public static void destroy(String recordId) throws RFException{
		getInstance().removeCallback(recordId);
	}
	
    /**
     * Carries one call's args and event to a new thread, where onDelayCompleted invokes the
     * callback and sets the response. logContext fixes the id and args for toString at
     * construction.
     */
    class DelayedTransactionCallback extends DelayedRunnable {
    	private final Object[] args;
		private final MkvTransactionCallEvent event;
		private final String logContext;
     	
		public DelayedTransactionCallback(int delayMSecs, Object[] args, MkvTransactionCallEvent event) {
			super(delayMSecs);
			this.args = args;
			this.event = event;
			this.logContext = createLogContextString();
		}
		
		private String createLogContextString() {
	    	StringBuilder sb = new StringBuilder();
	    	sb.append(String.format("Id {%d}", event.getId()));
	    	sb.append(" Args {");
	    	UtilString.appendArrayAsCommaSeparatedStrings(args, sb);
	    	sb.append("}");
			return sb.toString();
		}
		

		@Override
		protected void onDelayCompleted() {
			invokeTransactionCallbackAndSetResponse(args, event);
		}
		
        @Override
        public String toString() {
        	return logContext;
        }
		
    }
    
	/**
	 * If setting the -1 result itself fails, that second error is only printed.
	 */
	private void invokeTransactionCallbackAndSetResponse(Object[] args,
			MkvTransactionCallEvent event) {
		try{
			invokeCallbackTransaction(args, event);
		}
		catch(MkvException mkvException){
			// An MkvException from the callback is answered with result code -1. Other exceptions
			// are printed and also answered with result code -1.
			setErrorResponse(mkvException, event);
		}
		catch(Exception e){
        	e.printStackTrace();
        	try {
        		event.setResult((byte) -1, "Transaction Failure: " + e);
        	} catch (MkvException e1) {
        		e1.printStackTrace();
        	}
        }
	}
	
    private void setErrorResponse(MkvException mkvException, MkvTransactionCallEvent event){
    	try {
            // problem invoking callback - return error
            event.setResult((byte) -1, "Transaction Failure: " + mkvException);
        } catch (MkvException e1) {
            e1.printStackTrace();
        }
    }
    
    private void invokeCallbackTransaction(Object[] callArgs, MkvTransactionCallEvent event) 
    		throws TPRMTesterException, NumberFormatException, MkvException {
        // The callback is looked up by callArgs[0], the record name, at call time. A callback
        // removed or replaced during a delay therefore changes what runs.
        Object resObj = PythonHelper.callPythonFunction(_callbackMap.get(callArgs[0]), callArgs);
        boolean isResultAnArray = (resObj instanceof Object[]);
        
        // Only an array return sets a result: [0, "OK"] sets code 0 with message OK. The code is
        // parsed as an int and then cast to byte, so 300 becomes 44. A non-number throws
        // NumberFormatException, which is answered with -1, and any other kind of return sets no
        // result.
        if (isResultAnArray) {
            // returning something in the form of Object [] - code, message
            Object[] resArray = (Object[])resObj;
            event.setResult((byte)Integer.parseInt(resArray[0].toString()), resArray[1].toString());
        }
    }
    
	private void Log(String fmt, Object... args) {
		MkvLogger logger = MkvLogger.getLogger();
		logger.add("TransactionCallback> "+String.format(fmt, args));
	}
	
    private PyMethod getRegisteredTransactionCallback(String recordId){
        return _callbackMap.get(recordId);
    }

	public static void setDelayCallback(PyObject delayCallback, String recordId) throws RFException{

		// Requires a callback for recordId, but the delay function is stored for the whole
		// instance, not for that record.
		PyMethod tc = getInstance().getRegisteredTransactionCallback(recordId);
		if ( tc == null ){
			throw new RFException(String.format("No transaction call back registered for %s; call createTransactionCallback first.", recordId));
		}
		getInstance().setDelayCallback(delayCallback);
		
	}

	private void setDelayCallback(PyObject delayCallback) {
		this.delayCallback = delayCallback;	
	}
    
}
