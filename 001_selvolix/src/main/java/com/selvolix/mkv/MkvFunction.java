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
 * <p>
 * <code>MkvFunction</code> represents a function in the MKV platform. A
 * function takes a supply as input and has a name, a return type, a list of
 * named and typed arguments, an optional list of return arguments, a help
 * string and a package.
 * </p>
 * 
 * <p>
 * A local function needs a <code>MkvFunctionListener</code>, which is invoked
 * whenever the function is called. Calls to a remote function are sent over
 * the connection to the component that published it.
 * </p>
 * 
 * <p>
 * Variadic functions:<br>
 * A function can be flagged as accepting a variable number of arguments
 * (isVarArg) or of return arguments (isVarRetArg), as specified in the
 * constructors. When the function is called, the values of the supply are
 * checked for compatibility against the declared argument types; values beyond
 * the declared arguments are not checked.
 * </p>
 */
@Keep
@KeepPublicClassMemberNames
public class MkvFunction extends MkvObject {

	/**
	 * Return type; no constructor checks it for null.
	 */
	private final MkvFieldType RetType;

	private final boolean isVarArg;

	private final boolean isVarRetArg;

	/**
	 * Input arguments in declaration order. In call, the n-th supply value is checked against the
	 * n-th entry.
	 */
	private final FunArg[] Args;

	/**
	 * Return arguments; empty, never null, when built without them.
	 */
	private final FunArg[] RetArgs;

	private final String help;

	private final String funPackage;

	/**
	 * Invoked by onCall. It may be null only for a function that is not local.
	 */
	private final MkvFunctionListener lner;

	/**
	 * Construct a new Function with name and the array of arguments and
	 * relative types
	 * 
	 * @param name
	 *            the name of the function
	 * @param rettype
	 *            the return type of the function
	 * @param args
	 *            the array of arguments of the function
	 * @param types
	 *            the array of types of the arguments of the function
	 * @param lner
	 *            listener to be invoked when this function is invoked
	 * @throws MkvException
	 */
	public MkvFunction(String name, MkvFieldType rettype, String[] args,
			MkvFieldType[] types, MkvFunctionListener lner) throws MkvException {
		// Uses the default Mkv instance, with empty help and package and no return arguments.
		this(Mkv.getInstance_int(), name, rettype, false, args, types, "", "",
				lner);
	}

	/**
	 * Construct a new Function with name and the array of arguments and
	 * relative types
	 * 
	 * @param name
	 *            the name of the function
	 * @param rettype
	 *            the return type of the function
	 * @param isvararg
	 *            set to true to accept a variable number of arguments
	 * @param args
	 *            the array of arguments of the function
	 * @param types
	 *            the array of types of the arguments of the function
	 * @param lner
	 *            listener to be invoked when this function is invoked
	 * @throws MkvException
	 */
	public MkvFunction(String name, MkvFieldType rettype, boolean isvararg,
			String[] args, MkvFieldType[] types, MkvFunctionListener lner)
			throws MkvException {
		this(Mkv.getInstance_int(), name, rettype, isvararg, args, types, "",
				"", lner);
	}

	/**
	 * Construct a new Function with name, the help string and the array of
	 * arguments and relative types
	 * 
	 * @param name
	 *            the name of the function
	 * @param rettype
	 *            the return type of the function
	 * @param args
	 *            the array of arguments of the function
	 * @param types
	 *            the array of types of the arguments of the function
	 * @param help
	 *            the help string for describing the function
	 * @param lner
	 *            listener to be invoked when this function is invoked
	 * @throws MkvException
	 */
	public MkvFunction(String name, MkvFieldType rettype, String[] args,
			MkvFieldType[] types, String help, MkvFunctionListener lner)
			throws MkvException {
		this(Mkv.getInstance_int(), name, rettype, false, args, types, help,
				"", lner);
	}

	/**
	 * Construct a new Function with name, the help string and the array of
	 * arguments and relative types
	 * 
	 * @param name
	 *            the name of the function
	 * @param rettype
	 *            the return type of the function
	 * @param isvararg
	 *            set to true to accept a variable number of arguments
	 * @param args
	 *            the array of arguments of the function
	 * @param types
	 *            the array of types of the arguments of the function
	 * @param help
	 *            the help string for describing the function
	 * @param lner
	 *            listener to be invoked when this function is invoked
	 * @throws MkvException
	 */
	public MkvFunction(String name, MkvFieldType rettype, boolean isvararg,
			String[] args, MkvFieldType[] types, String help,
			MkvFunctionListener lner) throws MkvException {
		this(Mkv.getInstance_int(), name, rettype, isvararg, args, types, help,
				"", lner);
	}

	/**
	 * Construct a new Function with name, the help string and the array of
	 * arguments and relative types
	 * 
	 * @param name
	 *            the name of the function
	 * @param rettype
	 *            the return type of the function
	 * @param isvararg
	 *            set to true to accept a variable number of arguments
	 * @param args
	 *            the array of arguments of the function
	 * @param types
	 *            the array of types of the arguments of the function
	 * @param isrvararg
	 *            set to true to accept a variable number of return arguments
	 * @param rargs
	 *            the array of return arguments of the function
	 * @param rtypes
	 *            the array of types of the return arguments of the function
	 * @param help
	 *            the help string for describing the function
	 * @param lner
	 *            listener to be invoked when this function is invoked
	 * @throws MkvException
	 */
	public MkvFunction(String name, MkvFieldType rettype, boolean isvararg,
			String[] args, MkvFieldType[] types, boolean isrvararg,
			String[] rargs, MkvFieldType[] rtypes, String help,
			MkvFunctionListener lner) throws MkvException {
		// Uses the default Mkv instance and an empty package.
		this(Mkv.getInstance_int(), name, rettype, isvararg, args, types,
				isrvararg, rargs, rtypes, help, "", lner);
	}

	/**
	 * Construct a new Function with name, the help string and the array of
	 * arguments and relative types
	 * 
	 * @param mkv
	 *            the <code>Mkv</code> instance associated to this function
	 * @param name
	 *            the name of the function
	 * @param rettype
	 *            the return type of the function
	 * @param isvararg
	 *            set to true to accept a variable number of arguments
	 * @param args
	 *            the array of arguments of the function
	 * @param types
	 *            the array of types of the arguments of the function
	 * @param isrvararg
	 *            set to true to accept a variable number of return arguments
	 * @param rargs
	 *            the array of return arguments of the function
	 * @param rtypes
	 *            the array of types of the return arguments of the function
	 * @param help
	 *            the help string for describing the function
	 * @param lner
	 *            listener to be invoked when this function is invoked
	 * @throws MkvException
	 */
	MkvFunction(Mkv mkv, String name, MkvFieldType rettype, boolean isvararg,
			String[] args, MkvFieldType[] types, boolean isrvararg,
			String[] rargs, MkvFieldType[] rtypes, String help,
			MkvFunctionListener lner) throws MkvException {
		// The function is both published and originated by this component, with an empty package
		// and a fresh time stamp.
		this(mkv, name, mkv.getProperties().component_name, mkv
				.getProperties().component_name, rettype, isvararg, args,
				types, isrvararg, rargs, rtypes, help, "", lner, MkvObject
						.getTimeStamp());
	}

	/**
	 * Construct a new Function with name, the help string, the package and the
	 * array of arguments and relative types, without return arguments
	 * 
	 * @param mkv
	 *            The <code>Mkv</code> instance associated to this function
	 * @param name
	 *            the name of the function
	 * @param rettype
	 *            the return type of the function
	 * @param isvararg
	 *            set to true to accept a variable number of arguments
	 * @param args
	 *            the array of arguments of the function
	 * @param types
	 *            the array of types of the arguments of the function
	 * @param help
	 *            the help string for describing the function
	 * @param pkg
	 *            the package to which this function belongs
	 * @param lner
	 *            listener to be invoked when this function is invoked
	 * @throws MkvException
	 */
	MkvFunction(Mkv mkv, String name, MkvFieldType rettype, boolean isvararg,
			String[] args, MkvFieldType[] types, String help, String pkg,
			MkvFunctionListener lner) throws MkvException {
		// Empty return argument arrays keep RetArgs non-null, so getRetArgNum returns 0.
		this(mkv, name, mkv.getProperties().component_name, mkv
				.getProperties().component_name, rettype, isvararg, args,
				types, false, new String[0], new MkvFieldType[0], help, pkg,
				lner, MkvObject.getTimeStamp());
	}

	/**
	 * Construct a new Function with name, the help string and the array of
	 * arguments and relative types
	 * 
	 * @param mkv
	 *            The <code>Mkv</code> instance associated to this function
	 * @param name
	 *            the name of the function
	 * @param rettype
	 *            the return type of the function
	 * @param isvararg
	 *            set to true to accept a variable number of arguments
	 * @param args
	 *            the array of arguments of the function
	 * @param types
	 *            the array of types of the arguments of the function
	 * @param isrvararg
	 *            set to true to accept a variable number of return arguments
	 * @param rargs
	 *            the array of return arguments of the function
	 * @param rtypes
	 *            the array of types of the return arguments of the function
	 * @param help
	 *            the help string for describing the function
	 * @param pkg
	 *            the package to which this function belongs
	 * @param lner
	 *            listener to be invoked when this function is invoked
	 * @throws MkvException
	 */
	MkvFunction(Mkv mkv, String name, MkvFieldType rettype, boolean isvararg,
			String[] args, MkvFieldType[] types, boolean isrvararg,
			String[] rargs, MkvFieldType[] rtypes, String help, String pkg,
			MkvFunctionListener lner) throws MkvException {
		this(mkv, name, mkv.getProperties().component_name, mkv
				.getProperties().component_name, rettype, isvararg, args,
				types, isrvararg, rargs, rtypes, help, pkg, lner, MkvObject
						.getTimeStamp());
	}

	/**
	 * Construct a new Function with name, the help string and the array of
	 * arguments and relative types
	 * 
	 * @param mkv
	 *            The <code>Mkv</code> instance associated to this function
	 * @param name
	 *            the name of the function
	 * @param from
	 *            the name of the module which has publish this object
	 * @param orig
	 *            the name of the module which has originally create this object
	 * @param rettype
	 *            the return type of the function
	 * @param isvararg
	 *            set to true to accept a variable number of arguments
	 * @param args
	 *            the array of arguments of the function
	 * @param types
	 *            the array of types of the arguments of the function
	 * @param isrvararg
	 *            set to true to accept a variable number of return arguments
	 * @param rargs
	 *            the array of return arguments of the function
	 * @param rtypes
	 *            the array of types of the return arguments of the function
	 * @param help
	 *            the help string for describing the function
	 * @param pkg
	 *            the package to which this function belongs
	 * @param lner
	 *            listener to be invoked when this function is invoked, required
	 *            for local functions
	 * @param ts
	 *            the time stamp
	 * @throws MkvException
	 */
	MkvFunction(Mkv mkv, String name, String from, String orig,
			MkvFieldType rettype, boolean isvararg, String[] args,
			MkvFieldType[] types, boolean isrvararg, String[] rargs,
			MkvFieldType[] rtypes, String help, String pkg,
			MkvFunctionListener lner, int ts) throws MkvException {

		super(mkv, name, from, orig, MkvObjectType.FUNCTION, ts);

		// help must not be null, but pkg, rettype and the return argument arrays are not checked
		// here; a null rargs fails when RetArgs is sized. A listener is required only when the
		// function is local.
		if (args == null || types == null || help == null
				|| (isLocal() && lner == null)) {
			throw new NullPointerException();
		}
		// Names and types pair up by index; for example, 2 names with 3 types is rejected. The
		// return arrays get no such check, so rtypes must be at least as long as rargs.
		if (args.length != types.length) {
			throw new MkvException("Bad parameters");
		}

		this.lner = lner;
		this.isVarArg = isvararg;
		this.isVarRetArg = isrvararg;
		this.Args = new FunArg[args.length];
		this.RetArgs = new FunArg[rargs.length];
		this.RetType = rettype;

		// A null name or type in either list aborts construction with NullPointerException.
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null || types[i] == null) {
				throw new NullPointerException();
			}
			this.Args[i] = new FunArg(args[i], types[i]);
		}

		for (int i = 0; i < rargs.length; i++) {
			if (rargs[i] == null || rtypes[i] == null) {
				throw new NullPointerException();
			}
			this.RetArgs[i] = new FunArg(rargs[i], rtypes[i]);
		}

		this.help = help;
		this.funPackage = pkg;
	}

	/**
	 * Returns the numbers of this function's input arguments
	 * 
	 * @return number of this function's input arguments
	 */
	public int getArgNum() {
		return Args.length;
	}

	/**
	 * Returns the numbers of this function's return arguments
	 * 
	 * @return number of this function's output arguments
	 */
	public int getRetArgNum() {
		return RetArgs.length;
	}

	/**
	 * Returns <code>true</code> if the function accepts variable number of
	 * arguments.
	 * 
	 * @return <code>true</code> if the function is variadic, otherwise
	 *         <code>false</code> it has a fixed number of arguments.
	 */
	public boolean isVarArg() {
		return isVarArg;
	}

	/**
	 * Returns <code>true</code> if the function accepts variable number of
	 * return arguments.
	 * 
	 * @return <code>true</code> if the function has a variable number of
	 *         return arguments, otherwise <code>false</code> it has a fixed
	 *         number of return arguments.
	 */
	public boolean isVarRetArg() {
		return isVarRetArg;
	}

	/**
	 * Returns index-th of this function's input arguments' name
	 * 
	 * @param index
	 *            the index of the argument
	 * @return the index-th input argument's name
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is out of range (
	 *             {@code index < 0 || index >= getArgNum()}) .
	 */
	public String getArgName(int index) {
		// The explicit range check gives callers IndexOutOfBoundsException, as documented, for
		// negative or too large indexes.
		if (index < 0 || index >= Args.length) {
			throw new IndexOutOfBoundsException();
		}
		return Args[index].name;
	}

	/**
	 * Returns index-th of this function's return arguments' name
	 * 
	 * @param index
	 *            the index of the argument
	 * @return the index-th return argument's name
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is out of range (
	 *             {@code index < 0 || index >= getRetArgNum()}) .
	 */
	public String getRetArgName(int index) {
		if (index < 0 || index >= RetArgs.length) {
			throw new IndexOutOfBoundsException();
		}
		return RetArgs[index].name;
	}

	/**
	 * Returns index-th of this function's input arguments' type
	 * 
	 * @param index
	 *            the index of the argument
	 * @return the index-th input argument's type
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is out of range (
	 *             {@code index < 0 || index >= getArgNum()}) .
	 */
	public MkvFieldType getArgType(int index) {
		if (index < 0 || index >= Args.length) {
			throw new IndexOutOfBoundsException();
		}
		return Args[index].type;
	}

	/**
	 * Returns index-th of this function's return arguments' type
	 * 
	 * @param index
	 *            the index of the argument
	 * @return the index-th return argument's type
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is out of range (
	 *             {@code index < 0 || index >= getRetArgNum()}) .
	 */
	public MkvFieldType getRetArgType(int index) {
		if (index < 0 || index >= RetArgs.length) {
			throw new IndexOutOfBoundsException();
		}
		return RetArgs[index].type;
	}

	/**
	 * Returns function's return type
	 * 
	 * @return function's return type
	 */
	public MkvFieldType getRetType() {
		return RetType;
	}

	/**
	 * Gets the help string of the function
	 * 
	 * @return the help string of the function
	 */
	public String getHelp() {
		return help;
	}

	/**
	 * Gets the package of the function
	 * 
	 * @return the package of the function
	 */
	public String getPackage() {
		return funPackage;
	}

	/**
	 * Calls this function from the origin to the destination.
	 * 
	 * @param supply
	 *            the input argument of the call
	 * @param mfl
	 *            the callback of this request
	 * @throws MkvObjectNotAvailableException
	 *             for subscribe or call operation on an object which is not
	 *             existing
	 * @throws MkvInvalidSupplyException
	 *             if the supply is formed incorrectly or is not compatible with
	 *             this function
	 * @throws MkvConnectionException
	 *             if the connection is closed
	 */
	public void call(MkvSupply supply, MkvFunctionCallListener mfl)
			throws MkvObjectNotAvailableException, MkvInvalidSupplyException,
			MkvConnectionException {
		// The call path starts at this component, and the request id is dropped.
		call(supply, mkv.getProperties().component_name, mfl);
	}

	/**
	 * Calls this function from the origin to the destination.
	 * 
	 * @param supply
	 *            the input argument of the call
	 * @param mfl
	 *            the callback of this request
	 * @return request id
	 * @throws MkvObjectNotAvailableException
	 *             for subscribe or call operation on an object which is not
	 *             existing
	 * @throws MkvInvalidSupplyException
	 *             if the supply is invalid, there is type mismatch or the
	 *             supply is formed incorrectly or not compatible with this
	 *             function
	 * @throws MkvConnectionException
	 *             if the connection is closed
	 */
	public int callWithId(MkvSupply supply, MkvFunctionCallListener mfl)
			throws MkvObjectNotAvailableException, MkvInvalidSupplyException,
			MkvConnectionException {
		// Same call as above, but the request id is kept for the caller.
		return call(supply, mkv.getProperties().component_name, mfl);
	}

	/**
	 * Calls this function from an intermediate node to the destination.
	 * 
	 * @param supply
	 *            the input argument of the call
	 * @param from
	 *            the path of the call so far, to which this component's name
	 *            is appended
	 * @param mfl
	 *            the callback of this request
	 * @throws MkvObjectNotAvailableException
	 *             for subscribe or call operation on an object which is not
	 *             existing
	 * @throws MkvInvalidSupplyException
	 *             if the supply is invalid, there is type mismatch or the
	 *             supply is formed incorrectly or not compatible with this
	 *             function
	 * @throws MkvConnectionException
	 *             if the connection is closed
	 */
	void route_call(MkvSupply supply, String from, MkvFunctionCallListener mfl)
			throws MkvObjectNotAvailableException, MkvInvalidSupplyException,
			MkvConnectionException {
		// The path grows by one hop per node; for example, from "A" at component "B" becomes
		// "A/B".
		call(supply, from + "/" + mkv.getProperties().component_name, mfl);
	}

	private int call(MkvSupply supply, String from, MkvFunctionCallListener mfl)
			throws MkvObjectNotAvailableException, MkvInvalidSupplyException,
			MkvConnectionException {

		// Null arguments are rejected before anything is registered or sent.
		if (supply == null || mfl == null) {
			throw new NullPointerException();
		}
		// A function that is no longer valid cannot be called, locally or remotely.
		if (!isValid()) {
			throw new MkvObjectNotAvailableException(getName());
		}

		/*
		 * Check the supply values against the declared argument types; values
		 * beyond the declared arguments are not checked.
		 */
		int idx = 0;
		// idx counts values in supply order, independent of the supply's own index numbers;
		// nextIndex signals the end with a negative value. Example: with 2 declared arguments and
		// 3 values, the first two are checked against the arguments at positions 0 and 1, and the
		// third is accepted unchecked. A supply with fewer values than declared arguments is not
		// rejected here.
		try {
			int i = supply.firstIndex();
			while (i >= 0) {
				if (idx < Args.length) {
					if (!supply.getType(i).isCompatible(getArgType(idx))) {
						throw new MkvInvalidSupplyException(
								"Type not compatible");
					}
				}
				i = supply.nextIndex(i);
				idx++;
			}
		} catch (MkvException e) {
			// Errors raised while reading the supply are reported as a malformed supply, with the
			// cause kept.
			throw new MkvInvalidSupplyException("Malformed Supply", e);
		}

		/*
		 * Build the supply passed on to the call
		 */
		supply = MkvSupplyFactory.create(supply);

		int id;

		// Local call: the request is registered, global listeners are told, then the listener runs
		// on the calling thread before call returns.
		if (isLocal()) {

			MkvFunctionCallEvent_Impl fcreq = mkv.getFunctionCallManager()
					.addInLocal(this, supply, mfl);
			// The id is taken before the listener runs, so it is returned even if the listener
			// fails.
			id = fcreq.getId();

			fcreq.args = supply;

			for (GlobalEventListener g : mkv.getGlobalEventListners()) {
				g.onFunCall(fcreq, getFrom());
			}
			onCall(fcreq);

		} else {

			// Remote call: the request is registered under the full call path before the
			// connection is looked up.
			MkvFunctionCallEvent_Impl fcreq = mkv.getFunctionCallManager()
					.addOut(this, from, supply, mfl);
			id = fcreq.getId();

			MkvConnection conn = mkv.getPlatform().getConnectionManager()
					.find(getFrom());
			// The component that published the function must still be connected.
			if (conn == null) {
				mkv.getFunctionCallManager().removeOut(fcreq.getId());
				throw new MkvConnectionException("Not longer connected to "
						+ getFrom());
			}

			// Global listeners are notified before sending, so they see the call even if the send
			// below fails.
			for (GlobalEventListener g : mkv.getGlobalEventListners()) {
				g.onFunCall(fcreq, getFrom());
			}

			try {
				conn.functionCall(fcreq, supply);
			} catch (IOException ioe) {
				// A write failure closes the connection and reaches the caller as
				// MkvConnectionException.
				conn.close();
				throw new MkvConnectionException("Not longer connected to "
						+ getFrom());
			} catch (com.selvolix.mkv.exceptions.MkvInvalidSupplyException e) {
				// The pending request is removed when the supply cannot be sent, so no reply is
				// awaited for it. The exception is rethrown unchanged rather than wrapped.
				mkv.getFunctionCallManager().removeOut(fcreq.getId());
				throw e;
			} catch (MkvException e) {
				// Other platform errors also remove the pending request and are reported as a
				// malformed supply, with the cause kept.
				mkv.getFunctionCallManager().removeOut(fcreq.getId());
				throw new MkvInvalidSupplyException("Malformed supply", e);
			}
		}
		// For a local call, the listener has already run by the time this id is returned.
		return id;
	}

	/**
	 * Invokes the function listener; exceptions thrown by it are logged.
	 * 
	 * @param e
	 *            the function call event
	 */
	final void onCall(MkvFunctionCallEvent e) {
		// Anything thrown by the listener, Errors included, is logged at level 100 and never
		// reaches the caller of call.
		try {
			lner.onCall(e);
		} catch (Throwable t) {
			if (mkv.checkLog(100)) {
				mkv.log.add(100,
						"PSH:ERROR Exception in user-defined listener", t);
			}
		}
	}
}
