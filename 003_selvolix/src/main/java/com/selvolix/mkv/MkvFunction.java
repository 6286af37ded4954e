/*
 * Describes a function object with named, typed arguments and optional named, typed return fields,
 * and carries out calls on it. Every constructor funnels into the full one, which validates the
 * signature and builds the FieldDefinition arrays. The public call, callWithId and route_call
 * methods all go through invokeCall. It checks availability and argument types, converts the
 * supply and registers the request with the timer manager. A local function then hands the request
 * to its own listener through dispatchCall, while a remote one sends it over the connection named
 * by getFrom().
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
import com.selvolix.mkv.onbehalfof.MkvCallerInfoImpl;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepName;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.io.IOException;

@Keep
@KeepPublicClassMemberNames
public class MkvFunction extends MkvObject {

    /**
     * Receives local calls in dispatchCall; the constructor requires it only when the object is
     * local, so a remote instance may hold null.
     */
    private final MkvFunctionListener listener;

    /**
     * Declared argument signature, built from the constructor's name and type arrays in the same
     * order; invokeCall matches it against supply values by position.
     */
    private final FieldDefinition[] args;

    /**
     * Named, typed return fields; an empty array when a constructor without return-argument lists
     * is used.
     */
    private final FieldDefinition[] retArgs;

    private final String help;

    private final boolean varArg;

    private final boolean varRetArg;

    private final MkvFieldType retType;

    private final String packageName;

    /**
     * Starts true; once cleared through setCallable, invokeCall rejects new calls with
     * MkvObjectNotAvailableException.
     */
    private boolean callable;

    /**
     * Fixed at construction; each constructor other than the full one passes true.
     */
    private boolean compressedCallAllowed;

    /**
     * Public constructors bind to Mkv.defaultInstance() and use an empty package name; when
     * omitted, help defaults to an empty string and isvararg to false.
     */
    public MkvFunction(String name, MkvFieldType rettype, String[] args, MkvFieldType[] types, MkvFunctionListener lner) throws MkvException {
        this(Mkv.defaultInstance(), name, rettype, false, args, types, "", "", lner);
    }

    public MkvFunction(String name, MkvFieldType rettype, boolean isvararg, String[] args, MkvFieldType[] types, MkvFunctionListener lner) throws MkvException {
        this(Mkv.defaultInstance(), name, rettype, isvararg, args, types, "", "", lner);
    }

    public MkvFunction(String name, MkvFieldType rettype, String[] args, MkvFieldType[] types, String help, MkvFunctionListener lner) throws MkvException {
        this(Mkv.defaultInstance(), name, rettype, false, args, types, help, "", lner);
    }

    public MkvFunction(String name, MkvFieldType rettype, boolean isvararg, String[] args, MkvFieldType[] types, String help, MkvFunctionListener lner) throws MkvException {
        this(Mkv.defaultInstance(), name, rettype, isvararg, args, types, help, "", lner);
    }

    /**
     * Only public form that declares return arguments.
     */
    public MkvFunction(String name, MkvFieldType rettype, boolean isvararg, String[] args, MkvFieldType[] types, boolean isrvararg, String[] rargs, MkvFieldType[] rtypes, String help, MkvFunctionListener lner) throws MkvException {
        this(Mkv.defaultInstance(), name, rettype, isvararg, args, types, isrvararg, rargs, rtypes, help, "", lner);
    }

    MkvFunction(Mkv mkv, String name, MkvFieldType rettype, boolean isvararg, String[] args, MkvFieldType[] types, boolean isrvararg, String[] rargs, MkvFieldType[] rtypes, String help, MkvFunctionListener lner) throws MkvException {
        // Package-level constructors use INIT_TAG as both from and orig and take a fresh timestamp
        // from MkvObject.nextTimeStamp.
        this(mkv, name, mkv.getProperties().INIT_TAG, mkv.getProperties().INIT_TAG, rettype, isvararg, args, types, isrvararg, rargs, rtypes, help, "", lner, MkvObject.nextTimeStamp(), true);
    }

    MkvFunction(Mkv mkv, String name, MkvFieldType rettype, boolean isvararg, String[] args, MkvFieldType[] types, String help, String pkg, MkvFunctionListener lner) throws MkvException {
        // Empty return arrays are passed so that retArgs becomes an empty array rather than null.
        this(mkv, name, mkv.getProperties().INIT_TAG, mkv.getProperties().INIT_TAG, rettype, isvararg, args, types, false, new String[0], new MkvFieldType[0], help, pkg, lner, MkvObject.nextTimeStamp(), true);
    }

    MkvFunction(Mkv mkv, String name, MkvFieldType rettype, boolean isvararg, String[] args, MkvFieldType[] types, boolean isrvararg, String[] rargs, MkvFieldType[] rtypes, String help, String pkg, MkvFunctionListener lner) throws MkvException {
        this(mkv, name, mkv.getProperties().INIT_TAG, mkv.getProperties().INIT_TAG, rettype, isvararg, args, types, isrvararg, rargs, rtypes, help, pkg, lner, MkvObject.nextTimeStamp(), true);
    }

    MkvFunction(Mkv mkv, String name, String from, String orig, MkvFieldType rettype, boolean isvararg, String[] args, MkvFieldType[] types, boolean isrvararg, String[] rargs, MkvFieldType[] rtypes, String help, String pkg, MkvFunctionListener lner, int ts, boolean allowsCompressedCallSerialization) throws MkvException {
        super(mkv, name, from, orig, MkvObjectType.FUNCTION, ts);
        // Help must be non-null even when empty; a listener is mandatory only for a local object,
        // because only local calls reach it. isLocal is evaluated after the super constructor has
        // run.
        if (args == null || types == null || help == null || (isLocal() && lner == null))
        {
            throw new NullPointerException();
        }
        // Names and types pair by index, so for example three names with two types is rejected.
        if (args.length != types.length)
        {
            throw new MkvException("Bad parameters");
        }
        if (rettype == null)
        {
            throw new MkvException("Invalid MkvFunction return type");
        }
        this.listener = lner;
        this.varArg = isvararg;
        this.varRetArg = isrvararg;
        this.args = new FieldDefinition[args.length];
        // A null rargs throws NullPointerException here when its length is read; rtypes is indexed
        // by rargs positions, so it must be at least as long as rargs.
        this.retArgs = new FieldDefinition[rargs.length];
        this.retType = rettype;
        // Any null name or type entry aborts construction with NullPointerException.
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null || types[i] == null) {
                throw new NullPointerException();
            }
            this.args[i] = new FieldDefinition(args[i], types[i]);
        }
        for (int i = 0; i < rargs.length; i++) {
            if (rargs[i] == null || rtypes[i] == null) {
                throw new NullPointerException();
            }
            this.retArgs[i] = new FieldDefinition(rargs[i], rtypes[i]);
        }

        this.help = help;
        this.packageName = pkg;
        this.callable = true;
        this.compressedCallAllowed = allowsCompressedCallSerialization;
    }

    public int getArgNum() {
    return this.args.length;
    }

    public int getRetArgNum() {
        return this.retArgs.length;
        }

    public boolean isVarArg() {
        return this.varArg;
    }

    public boolean isVarRetArg() {
            return this.varRetArg;
    }

    /**
     * Indexes must lie in 0 to getArgNum()-1; anything else throws IndexOutOfBoundsException
     * before the array is touched.
     */
    public String getArgName(int index) {
        if (index < 0 || index >= this.args.length)
        {
            throw new IndexOutOfBoundsException();
        }
        return this.args[index].name;
    }

    /**
     * Same bounds rule as getArgName, applied against getRetArgNum().
     */
    public String getRetArgName(int index) {
        if (index < 0 || index >= this.retArgs.length)
        {
          throw new IndexOutOfBoundsException();
        }
        return this.retArgs[index].name;
      }

    public MkvFieldType getArgType(int index) {
        if (index < 0 || index >= this.args.length)
        {
            throw new IndexOutOfBoundsException();
        }
        return this.args[index].type;
    }

    public MkvFieldType getRetArgType(int index) {
        if (index < 0 || index >= this.retArgs.length)
        {
            throw new IndexOutOfBoundsException();
        }
        return this.retArgs[index].type;
    }

    public MkvFieldType getRetType() {
        return this.retType;
    }

    public String getHelp() {
        return this.help;
    }

    public String getPackage() {
        return this.packageName;
    }

    /**
     * Both call and callWithId start from INIT_TAG as the caller path; call simply discards the
     * request id that callWithId returns.
     */
    public void call(MkvSupply supply, MkvFunctionCallListener mfl) throws MkvObjectNotAvailableException, MkvInvalidSupplyException, MkvConnectionException {
        invokeCall(supply, this.mkv.getProperties().INIT_TAG, null, mfl);
    }

    public int callWithId(MkvSupply supply, MkvFunctionCallListener mfl) throws MkvObjectNotAvailableException, MkvInvalidSupplyException, MkvConnectionException {
        return invokeCall(supply, this.mkv.getProperties().INIT_TAG, null, mfl);
    }

    /**
     * info must be null or an MkvCallerInfoImpl, otherwise invokeCall throws
     * IllegalArgumentException.
     */
    public int callWithId(MkvSupply supply, MkvCallerInfo info, MkvFunctionCallListener mfl) throws MkvObjectNotAvailableException, MkvInvalidSupplyException, MkvConnectionException {
        return invokeCall(supply, this.mkv.getProperties().INIT_TAG, info, mfl);
    }

    public void call(MkvSupply supply, MkvCallerInfo info, MkvFunctionCallListener mfl) throws MkvObjectNotAvailableException, MkvInvalidSupplyException, MkvConnectionException {
        invokeCall(supply, this.mkv.getProperties().INIT_TAG, info, mfl);
    }

    @KeepName
    int route_call(MkvSupply supply, String path, MkvFunctionCallListener mfl) throws MkvObjectNotAvailableException, MkvInvalidSupplyException, MkvConnectionException {
        // Appends INIT_TAG to the given path, so a path "a/b" is recorded as "a/b/" followed by
        // INIT_TAG as the from value of the call.
        return invokeCall(supply, path + "/" + this.mkv.getProperties().INIT_TAG, null, mfl);
    }

    @KeepName
    int route_call(MkvSupply supply, String path, MkvCallerInfo info, MkvFunctionCallListener mfl) throws MkvObjectNotAvailableException, MkvInvalidSupplyException, MkvConnectionException {
        return invokeCall(supply, path + "/" + this.mkv.getProperties().INIT_TAG, info, mfl);
    }

    /**
     * Checks, conversion and registration run while holding this object's monitor; listener
     * dispatch or the network send runs after the monitor is released. Returns the id the timer
     * manager assigned to the request.
     */
    private int invokeCall(MkvSupply supply, String from, MkvCallerInfo info, MkvFunctionCallListener mfl) throws MkvObjectNotAvailableException, MkvInvalidSupplyException, MkvConnectionException {
        MkvSupply convertedSupply;
        FunctionCallRequest fcreq;
        synchronized (this) {

            // Argument checks come first, then availability, both through the callable flag and
            // through isValid; each failure throws before anything is registered.
            if (supply == null || mfl == null)
            {
                throw new NullPointerException();
            }
            if (!getCallable())
            {
                throw new MkvObjectNotAvailableException(getName());
            }
            if (!isValid())
            {
                throw new MkvObjectNotAvailableException(getName());
            }
            if (info != null && !(info instanceof MkvCallerInfoImpl))
            {
                throw new IllegalArgumentException("Called Info is not a valid instance");
            }

            // i follows the supply's own indexes via firstIndex and nextIndex until it goes
            // negative, while idx counts positions to match against args.
            int idx = 0;
            try {
                int i = supply.firstIndex();
                // only the declared arguments are type-checked; extra ones pass through
                while (i >= 0) {
                    if (idx < this.args.length && !supply.getType(i).isCompatible(getArgType(idx))) {
                        // The message reports the supply index i, which can differ from the
                        // argument position idx.
                        throw new MkvInvalidSupplyException("Type not compatible: Parameter Idx {" + i + "} Expected Type {" + getArgType(idx) + "} Actual {" + supply.getType(i) + "}");
                    }

                    i = supply.nextIndex(i);
                    ++idx;
                }
            } catch (MkvException e) {
                // Errors raised while reading the supply are rethrown as MkvInvalidSupplyException
                // with the original kept as cause.
                throw new MkvInvalidSupplyException("Malformed Supply: " + e.getMessage(), e);
            }

            // For a local function the date-time flag comes from the publisher QoS setting; a
            // remote call always passes true.
            convertedSupply = MkvSupplyFactory.create(supply, isLocal() ? this.mkv.getQoS().getPublisherUsesDateTimeObjects() : true);
            // The cast is guarded by the instanceof check above, which leaves only null or an
            // MkvCallerInfoImpl.
            MkvCallerInfoImpl infoImpl = (MkvCallerInfoImpl)info;

            // Local and remote calls are registered through separate timer-manager methods; either
            // returns the request whose id goes back to the caller.
            if (isLocal()) {
                fcreq = this.mkv.getTimerManager().registerLocalCall(this, from, convertedSupply, infoImpl, mfl);
            } else {
                fcreq = this.mkv.getTimerManager().registerRemoteCall(this, from, convertedSupply, infoImpl, mfl);
            }
        }

        int id = fcreq.getId();

        if (isLocal()) {

            // The converted supply is attached before global listeners and the local listener see
            // the request.
            fcreq.args = convertedSupply;
            for (GlobalEventListener g : this.mkv.getGlobalEventListners())
            {
                g.onFunCall(fcreq, getFrom());
            }
            // The local listener runs on the calling thread, so the id is returned only after
            // onCall finishes.
            dispatchCall(fcreq);
        } else {

            MkvConnection conn = this.mkv.getPlatform().getConnectionManager().getConnectionByName(getFrom());
            // When the owner's connection is gone, the just-registered call is removed so no
            // pending entry remains, and the failure is reported.
            if (conn == null) {
                this.mkv.getTimerManager().removeCall(fcreq.getId());
                throw new MkvConnectionException("Not longer connected to " + getFrom());
            }

            // Global listeners are notified before the send, so they see the call even when
            // sending then fails.
            for (GlobalEventListener g : this.mkv.getGlobalEventListners())
            {
                g.onFunCall(fcreq, getFrom());
            }

            try {
                conn.supplyFunctionRequest(fcreq, convertedSupply);
            } catch (IOException ioe) {

                // An I/O failure shuts the whole connection down and reports the owner as
                // disconnected.
                conn.shutdown();
                throw new MkvConnectionException("Not longer connected to " + getFrom());
            } catch (MkvInvalidSupplyException e) {
                // Supply errors from the send keep their type, while other MkvExceptions are
                // wrapped; both paths remove the registered call first.
                this.mkv.getTimerManager().removeCall(fcreq.getId());
                throw e;
            } catch (MkvException e) {
                this.mkv.getTimerManager().removeCall(fcreq.getId());
                throw new MkvInvalidSupplyException("Malformed supply", e);
            }
        }
        return id;
    }

    final void dispatchCall(MkvFunctionCallEvent e) {
        // Any Throwable from the user listener, Errors included, is caught so it never reaches the
        // caller; it is logged only when logging at level 100 is enabled.
        try {
            this.listener.onCall(e);
        } catch (Throwable t) {
            if (this.mkv.isLogEnabled(100)) {
                this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
            }
        }
    }

    /**
     * Turning this off makes later invokeCall attempts fail; requests already registered are left
     * alone here.
     */
    void setCallable(boolean callable) {
        this.callable = callable;
    }

    boolean getCallable() {
        return this.callable;
    }

    boolean getCompressedCallAllowed() {
        return this.compressedCallAllowed;
      }
}
