package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.onbehalfof.MkvCallerInfoImpl;
import com.selvolix.utils.SetMultiMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Tracks outstanding function calls. Calls from registerCall are indexed by id, and calls from
 * addRemoteCall and addLocalCall are kept in localCalls. Every call is also grouped under its
 * function for unpublish handling. All changes to these collections happen under this object's
 * lock.
 */
class FunctionCallRegistry
{
    private final Mkv mkv;

    private final HashSet localCalls = new HashSet();

    private final HashMap callsById = new HashMap();
    private final SetMultiMap callsByFunction = new SetMultiMap();
    private int callCounter = 0;

    FunctionCallRegistry(Mkv mkv)
    {
        this.mkv = mkv;
    }

    /*
     * Registers a new function call, storing both the caller argument list, the
     * caller user data and the listener for results
     */
    synchronized FunctionCall registerCall(MkvFunction fun, String path,
        MkvSupply args, MkvCallerInfoImpl info, MkvFunctionCallListener mfl)
    {
        // Shared by registerCall and addLocalCall, so their ids start at 1 and stay distinct until
        // the int counter wraps past Integer.MAX_VALUE.
        callCounter++;

        double muts = Mkv.milliTime();
        int ts = mkv.timeStamp.fromMUTS(muts);

        FunctionCall fr = new FunctionCall(fun, path, callCounter, null, args,
            info, mfl, ts, muts);
        callsById.put(new Integer(fr.callId), fr);
        callsByFunction.add(fun, fr);
        return fr;
    }

    /*
     * Removes a call from the registry in a single operation, returning null
     * if the call has been already removed by a function unpublish
     */
    synchronized FunctionCall removeCall(int id)
    {
        FunctionCall res = (FunctionCall)callsById.remove(new Integer(id));
        if (res != null) {
            callsByFunction.remove(res.function, res);
        }
        return res;
    }

    synchronized FunctionCall addRemoteCall(MkvFunction fun, String path,
        int net_id, String remote, MkvSupply args, MkvCallerInfoImpl info)
    {
        FunctionCall fr = new FunctionCall(fun, path, net_id, remote, args,
            info, null, 0, 0);
        callsByFunction.add(fun, fr);
        localCalls.add(fr);
        return fr;
    }

    synchronized FunctionCall addCallToDefaultPath(MkvFunction fun,
        MkvSupply args, MkvCallerInfoImpl info, MkvFunctionCallListener mfl)
    {
        String path = mkv.getProperties().defaultPath;
        return addLocalCall(fun, path, args, info, mfl);
    }

    synchronized FunctionCall addLocalCall(MkvFunction fun, String path,
        MkvSupply args, MkvCallerInfoImpl info, MkvFunctionCallListener mfl)
    {
        callCounter++;
        FunctionCall fr = new FunctionCall(fun, path, callCounter, null, args,
            info, mfl, 0, 0);
        callsByFunction.add(fun, fr);
        localCalls.add(fr);
        return fr;
    }

    /*
     * Removes a call from the local calls and from the calls of its function,
     * returning false if it was not a local call.
     */
    synchronized boolean removeLocalCall(FunctionCall fr)
    {
        // False when the call was never local, or was already removed by an unpublish or an
        // earlier answer.
        if (this.localCalls.remove(fr)) {
            callsByFunction.remove(fr.function, fr);
            return true;
        }
        return false;
    }

    /*
     * Set the processing flag on a call.
     */
    synchronized boolean setCallProcessing(FunctionCall fr, boolean processing)
    {
        if (this.localCalls.contains(fr)) {
            // Returns false when the flag already has the requested value, so two callers cannot
            // both set it to true.
            if (fr.processing != processing) {
                fr.processing = processing;
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    
    void onFunctionUnpublished(String functionName)
    {
        MkvFunction function = null;

        // if in shutting down mode, don't notify listeners
        if (mkv.isShutdownRequested())
            return;

        try {
            function = mkv.getPublishManager().getMkvFunction(functionName);

            if (function == null)
                return;

        } catch (Exception e) {
            return;
        }

        synchronized (function) {
            // The function is marked not callable before its calls are extracted.
            function.setCallable(false);
        }

        // Extract the callsByFunction list only in case of unpublish
        Set callsToRemove;
        synchronized (this) {
            // local calls are dropped from the local calls, remote ones from
            // the calls by id
            callsToRemove = (Set)callsByFunction.removeKey(function);
            if (this.hasCalls(callsToRemove)) {
                for (Iterator iterator = callsToRemove.iterator(); iterator
                    .hasNext();) {
                    FunctionCall call = (FunctionCall)iterator.next();
                    if (function.isLocal()) {// remove the call from the local
                                             // calls
                        this.localCalls.remove(call);
                    } else {// remove the call from the callById list
                        this.callsById.remove(Integer.valueOf(call.getId()));
                    }
                }
            }
        }

        // after removed all the FunctionCall from lists
        // notify unpublish event to the call listeners
        if (this.hasCalls(callsToRemove)) {
            for (Iterator iterator = callsToRemove.iterator(); iterator
                .hasNext();) {
                FunctionCall call = (FunctionCall)iterator.next();

                // if is a local function but the call has no listeners don't
                // notify a unpublish
                if (!function.isLocal() || call.hasListener()) {

                    if (mkv.log != null && mkv.isLevelEnabled(50)) {
                        StringBuffer log = new StringBuffer(
                            "PSH::Func      IN  [RES] <-- ").append(call.getPath())
                            .append(" fcID [-1] fcName [").append(
                                function.getName()).append("]")
                            .append(" fcobj_local_id [").append(
                                function.getLocalId()).append("]")
                            .append(" fcobj_remote_id [").append(
                                function.getRemoteId()).append("]")
                            .append(" fcOwner [").append(function.getOrig())
                            .append("]").append(" fcSender [")
                            .append(call.getPath()).append("]")
                            .append(" fcSenderID [").append(call.getId()).append(
                                "]");

                        mkv.log.add(50, log.toString());
                    }

                    try {
                        // (byte)0xFF is -1. Being nonzero, it sends notifyListeners down the error
                        // path.
                        call
                            .notifyListeners(
                                null,
                                (byte)0xFF,
                                "received unpublish event before function call return",
                                mkv);
                    } catch (Throwable t) {
                        if (mkv.isLogEnabled(100)) {
                            mkv.log
                                .add(100,
                                    "PSH::ERROR Exception in user-defined listener",
                                    t);
                        }
                    }
                }
            }

            callsToRemove.clear();
            callsToRemove = null;
        }

    }

    /**
     * Only null counts as no calls; an empty set passes and is simply iterated.
     */
    private boolean hasCalls(Set callsToRemove)
    {
        return callsToRemove != null;
    }

}
