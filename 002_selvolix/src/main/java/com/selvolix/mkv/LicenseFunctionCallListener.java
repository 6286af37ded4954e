package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;

/**
 * Receives the reply to a license function call. onResult and onError both funnel into
 * internalHandler, which records the granted count on the cached entry and notifies the manager's
 * listeners.
 */
class LicenseFunctionCallListener implements MkvFunctionCallListener {

	private final Mkv mkv;
    private final MkvLicenseManager manager;
    final int userRequestedLicenses;

    LicenseFunctionCallListener(Mkv mkv, MkvLicenseManager manager, int userRequestedLicenses) {
        this.mkv = mkv;
        this.manager = manager;
        this.userRequestedLicenses = userRequestedLicenses;
    }

    /**
     * If the feature name or its cache entry cannot be read, this returns without notifying
     * anyone. After that point every parse failure is reported as CANNOT_PARSE_RESPONSE.
     */
    void internalHandler(MkvFunctionCallEvent event, byte errcode, String error) {
        String feature;
        CacheValue cacheValue;
        try {
            feature = event.getArgs().getString(0);
            cacheValue = manager.getCachedValue(feature);
        } catch (Exception e) {
            return;
        }
        try {
        	switch (errcode) {
        	case 0:
        		String newProtocolAcquiredLicenseNumberToken = getNewProtocolAcquiredLicenseNumberToken(error);
        		if (null == newProtocolAcquiredLicenseNumberToken) {
        			// no number of licenses specified, just give the user what they asked for
        			cacheValue.lock = userRequestedLicenses;
        		} else {
        			// new-protocol response with the number of licenses acquired
        			// OK if this fails with a numberformat exception - that would mean the response is garbled!
        			cacheValue.lock = Integer.parseInt(newProtocolAcquiredLicenseNumberToken);
        		}

                if (mkv.checkLog(100))
                    mkv.log.add(100, "PSH::Acquired feature [" + feature + "] [" + cacheValue.lock + "/" + cacheValue.req + "]");
                manager.notifyListenersOnLicenseAquired(new MkvLicenseEvent_Impl(feature, cacheValue.req, cacheValue.lock));
                break;
        	case 5:
        		//simply retry
        		manager.callLicenseFunction(feature, userRequestedLicenses, true);
        		break;
        	case 9:
        		// Code 9 must carry a count token. Without one, parseInt(null) throws and the
        		// outer catch reports CANNOT_PARSE_RESPONSE.
        		cacheValue.lock = Integer.parseInt(getNewProtocolAcquiredLicenseNumberToken(error));
                if (mkv.checkLog(100))
                    mkv.log.add(100, "PSH::Acquired feature [" + feature + "] [" + cacheValue.lock + "/" + cacheValue.req + "]");
                manager.notifyListenersOnLicenseAquired(new MkvLicenseEvent_Impl(feature, cacheValue.req, cacheValue.lock));
        		break;
        	default:
                if (mkv.checkLog(100))
                    mkv.log.add(100, "PSH::ERROR Couldn't acquire feature [" + feature + "] [" + error + "]");
                manager.notifyListenersOnLicenseAquireFailed(new MkvLicenseEvent_Impl(feature, cacheValue.req, cacheValue.lock), MkvLicenseError.get(errcode).toString());
                break;
        	}
        } catch (Exception e) {
            if (mkv.checkLog(100))
                mkv.log.add(100, "PSH::ERROR Couldn't parse result for feature [" + feature + "] [" + error + "]");
            manager.notifyListenersOnLicenseAquireFailed(new MkvLicenseEvent_Impl(feature, cacheValue.req, cacheValue.lock), "CANNOT_PARSE_RESPONSE");
        }
    }

    public void onError(MkvFunctionCallEvent event, byte errcode, String error) {
    	internalHandler(event, errcode, error);
    }
    
	/**
	 * check the error message for a token that describes the number of new-protocol licenses acquired
	 * but only to determine if there *is* a number specified or not i.e. no number or a number
	 * @param in error message from server
	 * @return string representation of the number of acquired licenses, or null if nothing specified
	 * @throws java.lang.NumberFormatException error message is garbled
	 */
	String getNewProtocolAcquiredLicenseNumberToken(String in)
	throws java.lang.NumberFormatException {

		// expected format: errCode:token1, token2
		// any further tokens are ignored

		String res = in + " ";
		// The trailing space keeps a second token after a final colon. "0:" becomes ["0", " "]
		// rather than ["0"], which would make tokens[1] throw.
		String[] tokens =res.split(":");
		Integer.parseInt(tokens[0]); // to force NumberFormatException
		// With "0:3, x", the token is "3" and the method returns "3". With "0:ok", there is no
		// comma, so it returns null. The token is not trimmed, so "0: 3,x" yields " 3" and a later
		// parseInt fails.
		tokens = tokens[1].split(",");

		if (tokens.length == 1) {
			// no licenses token found
			return null;
		} else {
			return tokens[0];
		}
		
	}
    public void onResult(MkvFunctionCallEvent event, MkvSupply result) {
        try {
        	// the leading token of the result is the error code
        	String res = result.getString(0);
        	// Byte.parseByte rejects codes outside -128..127 as well as non-numbers, and either
        	// case lands in the catch below. The full result string is passed on as the message.
        	byte b = Byte.parseByte(res.split(":")[0]);
        	internalHandler(event,b, res);
        } catch (Exception e) {
            // Reaching this catch means internalHandler was not entered, so the feature is looked
            // up again here to report the failure.
            String feature;
            CacheValue cacheValue;
            try {
                feature = event.getArgs().getString(0);
                cacheValue = manager.getCachedValue(feature);
            } catch (Exception x) {
                return;
            }

            if (mkv.checkLog(100))
                mkv.log.add(100, "PSH::ERROR Couldn't parse result for feature [" + feature + "]");
            manager.notifyListenersOnLicenseAquireFailed(new MkvLicenseEvent_Impl(feature, cacheValue.req, cacheValue.lock), "CANNOT_PARSE_RESPONSE");
        }
    }
}
