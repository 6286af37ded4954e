/*
 * Bridges the callbacks of one remote function call back to the FCallExecutor that made it. Both
 * callbacks wrap the outcome in an IontesterResult with null user data and hand it over, which
 * wakes the waiting execute.
 */
package com.selvolix.robotframework.iontesterbot.application;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;

public class IonTesterFunctionListener implements MkvFunctionCallListener {
    private FCallExecutor _fCallExecutor;

    public IonTesterFunctionListener(FCallExecutor fCallExecutor) {
	this._fCallExecutor = fCallExecutor;
    }

    @Override
    public void onError(MkvFunctionCallEvent mkvFunctionCallEvent,
	    byte errCode, String errStr) {
	// Error results carry the given code and text but no result supply.
	IontesterResult result = new IontesterResult(mkvFunctionCallEvent,
		errCode, errStr, null);
	_fCallExecutor.setIontesterResult(result);
    }

    @Override
    public void onResult(MkvFunctionCallEvent mkvFunctionCallEvent,
	    MkvSupply mkvSupplyResult) {
	// The constructor parses the supply's first field as "code:message" and keeps the whole
	// supply.
	IontesterResult mkvResult = new IontesterResult(mkvFunctionCallEvent,
		mkvSupplyResult, null);
	_fCallExecutor.setIontesterResult(mkvResult);
    }

}
