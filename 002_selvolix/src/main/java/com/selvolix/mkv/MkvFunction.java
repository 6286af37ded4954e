/*
 * Describes a function object with typed arguments and typed return arguments. It is either
 * created locally, with a listener that services calls, or stands for a function published by
 * another component. Every constructor funnels into the last one, filling in this component's name
 * as source and origin, an empty help or package where none is given, and a fresh timestamp. A
 * call checks the supply against the declared argument types under the object's lock and registers
 * with the function call manager to obtain an id. It then either runs the local listener directly
 * or sends the call over the connection to the publishing component.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.events.MkvFunctionListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.io.IOException;

/**
 * This class represents a callable/local function.
 */

@Keep
@KeepPublicClassMemberNames
public class MkvFunction extends MkvObject {

    private final MkvFieldType RetType;
    /**
     * Flags are stored as given and only reported through isVarArg and isVarRetArg; call() does
     * not consult them.
     */
    private final boolean isVarArg;
    private final boolean isVarRetArg;
    /**
     * Argument descriptors built once in the constructor from parallel name and type arrays; each
     * FunArg pairs a name with its type, and the arrays are never resized.
     */
    private final FunArg[] Args;
    private final FunArg[] RetArgs;
    private final String help;
    private final String funPackage;
    private final MkvFunctionListener lner;
    /**
     * Cleared through setCallable; while false, call() rejects with MkvObjectNotAvailableException
     * even if the object is still valid.
     */
    private boolean callable;

    /**
     * Create a new callable function.
     * @param name the name of the function
     * @param rettype the return type
     * @param args the names of the function arguments
     * @param types the types of the function arguments
     * @param lner the listener to notify when <code>call()</code> is invoked
     * @exception MkvException <code>args</code> and <code>types</code> have
     *                         different length
     */

    public MkvFunction(String name,
                       MkvFieldType rettype,
                       String [] args,
                       MkvFieldType [] types,
                       MkvFunctionListener lner) throws MkvException {
        // Public constructors bind to the library instance from Mkv.getInstance_int() and default
        // the variable-argument flag to false where it is omitted.
        this(Mkv.getInstance_int(), name, rettype, false, args,types,"","", lner);
    }

    public MkvFunction(String name,
    		MkvFieldType rettype,
    		boolean isvararg,
    		String [] args,
    		MkvFieldType [] types,
    		MkvFunctionListener lner) throws MkvException {
    	this(Mkv.getInstance_int(), name, rettype, isvararg, args,types,"","", lner);
    }

    public MkvFunction(String name,
                       MkvFieldType rettype,
                       String [] args,
                       MkvFieldType [] types,
                       String help,
                       MkvFunctionListener lner) throws MkvException {
        this(Mkv.getInstance_int(), name, rettype, false, args,types, help,"", lner);
    }

    public MkvFunction(String name,
    		MkvFieldType rettype,
    		boolean isvararg,
    		String [] args,
    		MkvFieldType [] types,
    		String help,
    		MkvFunctionListener lner) throws MkvException {
    	this(Mkv.getInstance_int(), name, rettype, isvararg, args, types, help, "", lner);
    }

    public MkvFunction(String name,
    		MkvFieldType rettype,
    		boolean isvararg,
    		String [] args,
    		MkvFieldType [] types,
    		boolean isrvararg,
    		String [] rargs,
    		MkvFieldType [] rtypes,
    		String help,
    		MkvFunctionListener lner) throws MkvException {
    	this(Mkv.getInstance_int(), name, rettype, isvararg, args, types, isrvararg, rargs, rtypes, help, "", lner);
    }

    MkvFunction(Mkv mkv,
                String name,
                MkvFieldType rettype,
    		boolean isvararg,
    		String [] args,
    		MkvFieldType [] types,
    		boolean isrvararg,
    		String [] rargs,
    		MkvFieldType [] rtypes,
    		String help,
    		MkvFunctionListener lner) throws MkvException {
    	this(mkv, name, mkv.getProperties().component_name, mkv.getProperties().component_name, rettype, isvararg,  args, types, isrvararg,  rargs, rtypes, help, "", lner, MkvObject.getTimeStamp());
    }


    MkvFunction(Mkv mkv,
                String name,
                MkvFieldType rettype,
                boolean isvararg,
                String [] args,
                MkvFieldType [] types,
                String help,
                String pkg,
                MkvFunctionListener lner) throws MkvException {
        this(mkv, name, mkv.getProperties().component_name, mkv.getProperties().component_name, rettype, isvararg,  args, types, false,  new String[0], new MkvFieldType[0], help, pkg, lner, MkvObject.getTimeStamp());
    }

    MkvFunction(Mkv mkv,
                String name,
                MkvFieldType rettype,
                boolean isvararg,
                String [] args,
                MkvFieldType [] types,
                boolean isrvararg,
                String [] rargs,
                MkvFieldType [] rtypes,
                String help,
                String pkg,
                MkvFunctionListener lner) throws MkvException {
        this(mkv, name, mkv.getProperties().component_name, mkv.getProperties().component_name, rettype, isvararg,  args, types, isrvararg,  rargs, rtypes, help, pkg, lner, MkvObject.getTimeStamp());
    }


    MkvFunction(Mkv mkv,
                String name,
                String from,
                String orig,
                MkvFieldType rettype,
                boolean isvararg,
                String [] args,
                MkvFieldType [] types,
                boolean isrvararg,
                String [] rargs,
                MkvFieldType [] rtypes,
                String help,
                String pkg,
                MkvFunctionListener lner,
                int ts) throws MkvException {
        super(mkv, name, from, orig, MkvObjectType.FUNCTION, ts);

        // A local function must have a listener, because call() runs it directly; a remote one may
        // have none. help must be non-null, while pkg is stored as given.
        if (args == null || types == null || help == null ||
            (isLocal() && lner == null)) {
            throw new NullPointerException();
        }

        // Names and types are parallel arrays, so a length mismatch is reported as an MkvException
        // before any descriptor is built. The return arrays are walked by rargs.length, and each
        // name and type pair is checked for null.
        if (args.length != types.length)
            throw new MkvException("Bad parameters");

        this.lner = lner;

        isVarArg = isvararg;
        isVarRetArg = isrvararg;
        Args = new FunArg[args.length];
        RetArgs = new FunArg[rargs.length];
        RetType = rettype;

        for (int i=0;i<args.length;i++) {
            if (args[i] == null || types[i] == null)
                throw new NullPointerException();
            Args[i] = new FunArg(args[i], types[i]);
        }

        for (int i=0;i<rargs.length;i++) {
            if (rargs[i] == null || rtypes[i] == null)
                throw new NullPointerException();
            RetArgs[i] = new FunArg(rargs[i], rtypes[i]);
        }

        this.help = help;
        this.funPackage = pkg;
        // A new function starts callable; setCallable may withdraw this later.
        this.callable = true;
    }

    /**
     * Return the number of function's arguments.
     * @return the number of function's arguments.
     */

    public int getArgNum() {
        return Args.length;
    }

    public int getRetArgNum() {
        return RetArgs.length;
    }

    public boolean isVarArg() {
        return isVarArg;
    }

    public boolean isVarRetArg() {
        return isVarRetArg;
    }

    /**
     * Return an argument name.
     * @param index the argument index, this must be
     *              &gt;=0 and &lt;<code>getArgNum()</code>
     * @exception IndexOutOfBoundsException <code>index</code>
     *                                      is not in the range
     * @return an argument name.
     */

    public String getArgName(int index) {
        // Indexes follow declaration order: for a function declared with arguments x and y, index
        // 0 is x, index 1 is y, and index 2 throws.
        if (index < 0 || index >= Args.length)
            throw new IndexOutOfBoundsException();
        return Args[index].name;
    }

    public String getRetArgName(int index) {
        if (index < 0 || index >= RetArgs.length)
            throw new IndexOutOfBoundsException();
        return RetArgs[index].name;
    }

    /**
     * Return an argument type.
     * @param index the argument index, this must be
     *              &gt;=0 and &lt;<code>getArgNum()</code>
     * @exception IndexOutOfBoundsException <code>index</code>
     *                                      is not in the range
     * @return an argument type.
     */

    public MkvFieldType getArgType(int index) {
        if (index < 0 || index >= Args.length)
            throw new IndexOutOfBoundsException();
        return Args[index].type;
    }

    public MkvFieldType getRetArgType(int index) {
        if (index < 0 || index >= RetArgs.length)
            throw new IndexOutOfBoundsException();
        return RetArgs[index].type;
    }

    /**
     * Return the return type of this function.
     * @return the return type of this function.
     */

    public MkvFieldType getRetType() {
        return RetType;
    }

    /**
     * Return the help string associated to this function.
     * @return the help string associated to this function.
     */

    public String getHelp() {
        return help;
    }

    public String getPackage() {
        return funPackage;
    }

    public void call(MkvSupply supply, MkvFunctionCallListener mfl) throws MkvObjectNotAvailableException,MkvInvalidSupplyException, MkvConnectionException {
        // call and callWithId both use this component's name as the caller; only callWithId hands
        // back the id assigned by the function call manager.
        call(supply, mkv.getProperties().component_name, mfl);
    }

    public int callWithId(MkvSupply supply, MkvFunctionCallListener mfl) throws MkvObjectNotAvailableException,MkvInvalidSupplyException, MkvConnectionException {
        return call(supply, mkv.getProperties().component_name, mfl);
    }

    void route_call(MkvSupply supply, String path,  MkvFunctionCallListener mfl) throws MkvObjectNotAvailableException,MkvInvalidSupplyException, MkvConnectionException {
        // Forwarded calls extend the caller path with this component's name; for example, path A/B
        // from component C becomes A/B/C.
        call(supply, path + "/" + mkv.getProperties().component_name, mfl);
    }

    private int call(MkvSupply supply, String from, MkvFunctionCallListener mfl) throws MkvObjectNotAvailableException,MkvInvalidSupplyException, MkvConnectionException {
        MkvFunctionCallEvent_Impl fcreq;
        MkvSupply args;
        // Validation and registration happen together under the object's lock, so the callable and
        // validity checks and the manager entry are made as one step. The listener call or network
        // send runs after the lock is released.
        synchronized(this) {
            if (supply == null || mfl == null)
                throw new NullPointerException();

            if (!isCallable())
                throw new MkvObjectNotAvailableException(getName());

            if (!isValid())
                throw new MkvObjectNotAvailableException(getName());

            // Supply positions are walked in order from firstIndex until nextIndex gives a
            // negative index. Only the first Args.length positions are type-checked. For a
            // two-argument function, a three-value supply has values 0 and 1 checked, and the
            // third passes unchecked.
            int idx=0;
            try {
                int i = supply.firstIndex();
                while (i >= 0) {
                    if (idx < Args.length && !(supply.getType(i).isCompatible(getArgType(idx)))) {
                        throw new MkvInvalidSupplyException("Type not compatible");
                    }
                    i = supply.nextIndex(i);
                    idx++;
                }
            } catch (MkvException e) {
                throw new MkvInvalidSupplyException("Malformed Supply", e);
            }

            // The call works with the supply built by MkvSupplyFactory from the caller's supply.
            args = MkvSupplyFactory.create(supply);

            // Local functions are registered as incoming calls; remote ones are registered as
            // outgoing calls tagged with the caller path.
            if (this.isLocal()) {
                fcreq = mkv.getFunctionCallManager().addInLocal(this, args, mfl);
            } else {
                fcreq = mkv.getFunctionCallManager().addOut(this, from, args, mfl);
            }
        }

        int id = fcreq.getId();

        // For a local function, the event gets the arguments and global listeners are told of the
        // call. This function's listener then runs on the calling thread before the id is
        // returned.
        if (this.isLocal()) {
            fcreq.args = args;
            for (GlobalEventListener g : mkv.getGlobalEventListners()) {
                g.onFunCall(fcreq, this.getFrom());
            }
            onCall(fcreq);
        } else {
            MkvConnection conn = mkv.getPlatform().getConnectionManager().find(getFrom());
            // Without a live connection to the publishing component, the outgoing entry is removed
            // so no pending call is left behind, and the caller gets an MkvConnectionException.
            if (conn == null) {
                mkv.getFunctionCallManager().removeOut(fcreq.getId());
                throw new MkvConnectionException("Not longer connected to " + getFrom());
            }
            for (GlobalEventListener g : mkv.getGlobalEventListners()) {
                g.onFunCall(fcreq, this.getFrom());
            }
            // An IOException during the send closes the connection. Supply errors remove the
            // outgoing entry: an MkvInvalidSupplyException is rethrown as is, and other
            // MkvExceptions are wrapped.
            try {
                conn.functionCall(fcreq, args);
            } catch (IOException ioe) {
                conn.close();
                throw new MkvConnectionException("Not longer connected to " + getFrom());
            } catch (MkvInvalidSupplyException e) {
                mkv.getFunctionCallManager().removeOut(fcreq.getId());
                throw e;
            } catch (MkvException e) {
                mkv.getFunctionCallManager().removeOut(fcreq.getId());
                throw new MkvInvalidSupplyException("Malformed supply", e);
            }
        }
        return id;
    }

    /**
     * Runs the listener given at construction, logging any Throwable at level 100 so a failing
     * listener cannot break the caller; final, so subclasses cannot change this.
     */
    final void onCall(MkvFunctionCallEvent e) {
        try {
            lner.onCall(e);
        } catch (Throwable t) {
            if (mkv.checkLog(100)) {
                mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
            }
        }
    }

    void setCallable(boolean callable) {
        this.callable = callable;
    }

    private boolean isCallable() {
        return this.callable;
    }

}
