package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;

/**
 * Callback notified of the replies to license function calls;
 * updates the cached license state and notifies the license
 * manager's listeners depending on the result.
 */
class LicenseCallListener implements MkvFunctionCallListener {
    
    private final Mkv mkv;
    private final MkvLicenseManager manager;
    
    /**
     * The number of licenses that the the user has asked to
     * acquire.
     */
    final int licenses;
    
    /**
     * licenses is the requested count, used as the fallback lock count and for forced retries.
     */
    LicenseCallListener(Mkv mkv, MkvLicenseManager man, int userRequestedLicenses) {
        this.mkv = mkv;
        manager = man;
        licenses = userRequestedLicenses;
    }

    void handleResult(MkvFunctionCallEvent event, byte errcode, String error) {

        String feature;
        CacheValue cacheValue;

        // If the feature or its cached state cannot be read, the reply is dropped without
        // notifying any listener.
        try {
            feature = event.getArgs().getString(0);
            cacheValue = manager.getCachedValue(feature);
        } catch (Exception x) {
            return;
        }
        try {
            String token;
            switch (errcode) {
            case 0:
                // license acquired
                token = parseLicenseToken(error);
                // A reply without a comma-separated token falls back to the number of licenses the
                // user asked for.
                if (null == token) {
                    // no token in the reply: use the requested number
                    cacheValue.lock = licenses;
                }
                else
                {
                    cacheValue.lock = Integer.parseInt(token);
                }
                if (mkv.checkLog(100)) {
                    mkv.log.add(100,
                            "PSH::Acquired feature [" + feature + "] [" + cacheValue.lock +
                            "/" + cacheValue.req + "]");
                }
                manager.notifyListenersOnLicenseAquired(new LicenseEventImpl(feature,
                        cacheValue.req, cacheValue.lock));
                break;
            // Nothing is notified here; the outcome arrives with the reply to the forced call.
            case 5:
                // call again but force now
                manager.callLicenseFunction(feature, licenses, true);
                break;
            // Unlike code 0 there is no fallback. A missing token makes parseInt fail, and the
            // failure is reported as CANNOT_PARSE_RESPONSE below.
            case 9:
                // license acquired, number taken from the reply
                token = parseLicenseToken(error);
                cacheValue.lock = Integer.parseInt(token);
                if (mkv.checkLog(100)) {
                    mkv.log.add(100,
                            "PSH::Acquired feature [" + feature + "] [" + cacheValue.lock +
                            "/" + cacheValue.req + "]");
                }
                manager.notifyListenersOnLicenseAquired(new LicenseEventImpl(feature,
                        cacheValue.req, cacheValue.lock));
                break;
            default:
                // license not acquired
                if (mkv.checkLog(100)) {
                    mkv.log.add(100,
                            "PSH::ERROR Couldn't acquire feature [" + feature + "] ["
                            + error + "]");
                }
                manager.notifyListenersOnLicenseAquireFailed(
                        new LicenseEventImpl(feature, cacheValue.req, cacheValue.lock),
                                MkvLicenseError.get(errcode).toString());
                break;
            }
        } catch (Exception x) {
            // most probably parse error
            if (mkv.checkLog(100)) {
                mkv.log.add(
                        100,
                        "PSH::ERROR Couldn't parse result for feature ["
                                + feature + "] [" + error + "]");
            }
            // Any exception inside the switch, including a NumberFormatException from the token,
            // is reported as a failed acquisition.
            manager.notifyListenersOnLicenseAquireFailed(
                    new LicenseEventImpl(feature, cacheValue.req, cacheValue.lock),
                            "CANNOT_PARSE_RESPONSE");
        }
    }
    
    @Override
    public void onError(MkvFunctionCallEvent event, byte errcode, String error) {
        // The error code comes directly from the event here; only onResult has to parse it out of
        // the text.
        handleResult(event, errcode, error);
    }

    /**
     * Extract a token contained in License string; format is "number:token,..."
     * e.g. "1: xxx.yy.zz, left=..., ..." 
     * @param in string in the specified format
     * @throws NumberFormatException if number field is not a number 
     * @return the extracted token string (null if nothing found)
     */
    String parseLicenseToken(String in) throws NumberFormatException {
        // The trailing space keeps a second field after splitting on ':'. Otherwise split drops
        // the trailing empty string for input such as "5:" and tokens[1] would not exist.
        String res = in + " ";
        String[] tokens = res.split(":");
        // Parsed only to validate the leading number; the result is discarded.
        Integer.parseInt(tokens[0]);
        tokens = tokens[1].split(",");
        // With no comma the result is null. Otherwise it is the text before the first comma,
        // including any surrounding spaces, which makes a later Integer.parseInt fail.
        return (tokens.length == 1) ? null : tokens[0];
    }
    
    @Override
    public void onResult(MkvFunctionCallEvent event, MkvSupply result) {

        try {
            String res = result.getString(0);
            // The leading number before ':' is the error code, and the whole reply is passed on as
            // the error text. A code outside the byte range, or an exception escaping
            // handleResult, ends in the catch below.
            handleResult(event, Byte.parseByte(res.split(":")[0]), res);
        } catch (Exception e) {
            String feature;
            CacheValue cacheValue;
            try {
                feature = event.getArgs().getString(0);
                cacheValue = manager.getCachedValue(feature);
            } catch (Exception x) {
                return;
            }
            if (mkv.checkLog(100)) {
                mkv.log.add(100,
                        "PSH::ERROR Couldn't parse result for feature [" + feature + "]");
            }
            manager.notifyListenersOnLicenseAquireFailed(new LicenseEventImpl(feature,
                    cacheValue.req, cacheValue.lock), "CANNOT_PARSE_RESPONSE");
        }
    }
}
