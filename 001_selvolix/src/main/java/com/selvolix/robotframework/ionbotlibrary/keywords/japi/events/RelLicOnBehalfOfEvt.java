package com.selvolix.robotframework.ionbotlibrary.keywords.japi.events;

import com.selvolix.mkv.enums.MkvLicenseError;

/**
 * This class keeps information related with an onBehalOf event doing Release On
 * Behalf Of.
 *
 */
public class RelLicOnBehalfOfEvt {

    private final String license;
    /**
     * err must be non-null; getErrMsg, getErrCode and toString all call methods on it. Both fields
     * are set once in the constructor.
     */
    private final MkvLicenseError err;

    /**
     * Initialize the Class with the parameteres for an Onbehalf Of.
     *
     * @param license
     *            License
     * @param err
     *            ErrorCode associated with the Relese OnBehalfOf Action
     */
    public RelLicOnBehalfOfEvt(String license, MkvLicenseError err) {
        this.license = license;
        this.err = err;
    }

    /**
     *
     * @return the License.
     */
    public final String getLicense() {
        return license;
    }

    /**
     *
     * @return the associated Error Message.
     */
    public final String getErrMsg() {
        return err.toString();
    }

    /**
     * An int containing the corresponding MkvLicenseError int representation.
     *
     * @return the associated Error Code.
     */
    public final int getErrCode() {
        return err.intValue();
    }

    /**
     *
     * @return a String Allowing to identifying the Error.
     */
    @Override
    public String toString() {
        // ErrCode and ErrMsg are the int and text forms of the same err, matching getErrCode and
        // getErrMsg.
        return String.format("{License= %s, ErrCode= %d, ErrMsg= %s}",
                license, err.intValue(), err);
    }

}
