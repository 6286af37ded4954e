/*
 * Sends trade transactions for a currency and source to records named
 * curr.TRADEACTION.source.ACTION, with one method each for new, edit, split and cancel. Each
 * method builds the record name, runs the inherited execTransaction with the timeout and params,
 * and returns the inherited _transRes that execTransaction leaves behind.
 */
package com.selvolix.iontesterrobotlib.trades;

import com.selvolix.iontesterrobotlib.RecordTransactionExecuter;
import com.selvolix.iontesterrobotlib.TPRMTesterException;
import com.selvolix.mkv.exceptions.MkvException;

public class TradeactionExecuter extends RecordTransactionExecuter{
	
	public String NewTradeTransaction (String curr, String source, long timeout, String[] params) throws MkvException, TPRMTesterException{
		execTransaction(curr + ".TRADEACTION." + source + ".NEW_TRADE", timeout, params);
		return _transRes;
	}
	
	public String EditTradeTransaction (String curr, String source, long timeout, String[] params) throws MkvException, TPRMTesterException{
		execTransaction(curr + ".TRADEACTION." + source + ".EDIT_TRADE", timeout, params);
		return _transRes;
	}
	
	public String editTradeSplitTransaction (String curr, String source, long timeout, String[] params) throws MkvException, TPRMTesterException{
		execTransaction(curr + ".TRADEACTION." + source + ".NEW_TRADESPLIT", timeout, params);
		return _transRes;
	}
	
	
	@Override
	protected boolean validateTransCode(int transCode) {
		if (transCode==0 || transCode==1)
			return true;
		return false;
	}

	public String CancelTradeTransaction(String curr, String source, long timeout, String[] params) throws MkvException,TPRMTesterException {
		execTransaction(curr + ".TRADEACTION." + source + ".CANCEL_TRADE", timeout, params);
		return _transRes;
	}

	
}
