/*
 * Describes a transaction call against a record: its id, caller, remote, caller info and supplied
 * values. setResult answers the call with a reply byte and a message and may throw MkvException.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvCallerInfo;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvTransactionCallEvent {
    public abstract MkvRecord getRecord();

    public abstract int getId();

    public abstract String getCaller();

    public abstract String getRemote();

    public abstract MkvSupply getSupply();

    public abstract void setResult(byte reply, String message) throws MkvException;

    public abstract MkvCallerInfo getCallerInfo();
}
