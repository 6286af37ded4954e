package com.selvolix.mkv;

import com.selvolix.connection.PshConnection;
import com.selvolix.decoder.MessageListener;
import com.selvolix.decoder.RecordBuffer;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.onbehalfof.CallerInfoFactory;
import com.selvolix.mkv.onbehalfof.MkvCallerInfoImpl;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.MkvDataOutput;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;

public class MkvConnection {

    private final Mkv mkv;

    private final MkvPublishManager publishManager;

    private final MkvPlatform platform;

    private final MkvLog log;

    private final MkvConnectionQoS connectionQoS;

    private final PshConnection connectionInfo;

    /**
     * The connection handler
     */
    protected MessageEncoder connection;

    /**
     * Local component name
     */
    private final String localComponent;

    /**
     * Throttle tick of this connection
     */
    private volatile int throttleTick = 0;

    /**
     * Remote component name
     */
    private String remoteComponent;

    private boolean autoRegister;

    boolean active;

    private boolean hasLookupIds = false;

    MkvConnectionDir direction;

    boolean dataReady = true;

    final NoOpRecordListener buffer = new NoOpRecordListener();

    private boolean isLocalRoute = false;

    private boolean exclusive = false;

    private SocketChannel socket;

    // Protocol flag bits
    static final byte FLAG_1 = 0x1;

    static final byte BIT_TWO = 0x2;

    static final byte BIT_FOUR = 0x4;

    /**
     * Holds the optimizedProtocolMask taken from the login result.
     */
    private int flags;

    HashMap<String, HashSet<Pair<String, String>>> originRecords = new HashMap<String, HashSet<Pair<String, String>>>();

    /**
     * Writes a record into an output buffer.
     */
    interface RecordSerializer {
        boolean write(MkvDataOutput out, MkvRecord record, int[] fields, boolean full) throws IOException;
    }

    /**
     * Supplies record serializers.
     */
    interface RecordSerializerFactory {
        RecordSerializer create(boolean full, boolean optimized, int start, int count);

        void update(int start, int count);

        void reset();
    }

    /**
     * Per-thread timestamp, taken lazily on first use after each reset.
     */
    static class LazyClock {
        private static ThreadLocal instances = new ThreadLocal() {
            @Override
            protected synchronized Object initialValue() {
                return new LazyClock();
            }
        };
        private long timestamp = 0L;

        private LazyClock() {}

        /**
         * Each call clears the cached time, so the next millis() reads the clock again. All
         * millis() calls until the next current() return that one value.
         */
        public static LazyClock current() {
            LazyClock res = (LazyClock) instances.get();
            res.timestamp = 0L;
            return res;
        }

        long millis() {
            // 0 means no time has been taken yet since the last reset.
            if (timestamp == 0L) {
                timestamp = System.currentTimeMillis();
            }
            return timestamp;
        }
    }

    static class LongHolder {
        /**
         * volatile makes a write on one thread visible to reads on other threads.
         */
        volatile long value;

        LongHolder(long value) {
            this.value = value;
        }
    }

    public class ObjectBuilder implements MessageListener {

        private final RecordBuffer decoder = new RecordBuffer();

        /**
         * Decodes a function result and delivers it to the listeners of the
         * pending request.
         * 
         * @param function
         *        The MkvFunction object
         */
        void deliverFunctionResult(MkvFunction function, int id,
                byte errcode, AsciiBuffer err, BinaryReader resvalue,
                int argc, BinaryReader types, BinaryReader values) {

            FunctionCall freq = mkv.getTimerManager().getRequest(
                    id);

            // No pending request matches this id, so the result is dropped without notice.
            if (null == freq) {
                return;
            }
            MkvSupply resval = null;

            Object[] res = new Object[argc + 1];
            try {
                int index = 0;
                // Slot 0 holds the return value, typed by the function and read from resvalue.
                // Slots 1..argc are typed by one byte each from types and read from values, so
                // argc 2 gives an array of 3.
                for (/* no init */; index < argc + 1; index++) {

                    switch (index == 0 ? function.getRetType().intValue()
                            : (int) types.readByte()) {

                        case 0: {
                            res[index] = ((index == 0) ? resvalue
                                    : values).readCString();
                            break;
                        }
                        case 1: {

                            double d1 = ((index == 0) ? resvalue : values).readDouble();
                            res[index] = new Double(d1);
                            break;
                        }
                        // Type codes 2, 3 and 4 are all delivered as Integer here. decodeTypedArgs
                        // turns 3 and 4 into date and time values instead.
                        case 2:
                        case 3:
                        case 4:
                            res[index] = new Integer(((index == 0) ? resvalue
                                    : values).readInt());
                            break;
                        // An unknown type code leaves its slot null and reads nothing from values.
                        default:
                            break;
                    }

                }

            } catch (IOException e1) {
            }

            // If decoding stopped on an IOException, the slots not yet read stay null and the
            // result is still delivered.
            resval = MkvSupplyFactory.create(res);
            if (resval == null) {
                resval = MkvSupplyFactory.empty();
            }

            // deliver the result to the user
            recordLatency(freq);

            // Global listeners run before the request's own listener. An exception from any of
            // them skips the rest, including the request listener, and is only logged.
            try {
                if (errcode == 0) {
                    for (GlobalEventListener g : mkv
                            .getGlobalEventListners()) {
                        g.onResult(freq, remoteComponent, resval);
                    }
                    freq.listener.onResult(freq, resval);
                } else {
                    for (GlobalEventListener g : mkv
                            .getGlobalEventListners()) {
                        g.onError(freq, remoteComponent, errcode, err
                                .toString());
                    }
                    freq.listener.onError(freq, errcode, err.toString());
                }
            } catch (Throwable t) {

                if (log != null && mkv.isLevelEnabled(100)) {
                    log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }

        /**
         * Handles a function result message
         */
        @Override
        public void onFunctionResult(AsciiBuffer fun, AsciiBuffer path,
                AsciiBuffer rem, int id, byte errcode, AsciiBuffer err,
                BinaryReader resvalue, int argc, BinaryReader types,
                BinaryReader lenghts, BinaryReader values, int obj_id) {

            MkvFunction function = null;

            MkvObject fobj = findObjectByName(fun, obj_id);
            try {
                function = (MkvFunction) fobj;

                // Falls back to a lookup by name only when no lookup id was sent (obj_id 0).
                if (function == null && obj_id == 0) {
                    function = publishManager.getMkvFunction(fun);
                }

            } catch (ClassCastException cce) {

                logObject(100, fobj, fun, obj_id,
                        "PSH::Func RES IN ERR <-- "
                        + remoteComponent + " [class cast exception] ");
            }

            if (function == null) {
                logObject(100, fobj, fun, obj_id,
                        "PSH::Func RES IN ERR <-- "
                        + remoteComponent + " ");
                return;
            } else {
                if (log != null && mkv.isLevelEnabled(50)) {
                    log.add(50,
                            "PSH::Func      IN"
                            + "  [RES] <-- "
                            + remoteComponent
                            + " fcID [-1"
                            + "] fcName [" + function.getName() + "]"
                            + " fcobj_local_id ["
                            + function.getLocalId() + "]"
                            + " fcobj_remote_id ["
                            + function.getRemoteId() + "]"
                            + " fcOwner [" + function.getOrig() + "]"
                            + " fcSender [" + path + "]" + " fcSenderID ["
                            + id + "]");

                }
                //check if foreign component call
                if (!function.isLocal()
                && mkv.isRouting()) {

                    getPathTracker(path);

                    // destBuf and componentBuf are read after getPathTracker(path). When the
                    // destination is this component, the result is delivered here.
                    if (destBuf.equals(mkv.getProperties()
                    .getComponentName())) {
                        deliverFunctionResult(function,
                                id, errcode,
                                err, resvalue, argc,
                                types, values);
                        return;
                    }

                    MkvConnection cout = platform.getClientManager()
                    .findConnection(destBuf);
                    if (cout == null) {

                        if (log != null
                                && mkv.isLevelEnabled(50)) {
                            log.add(50,
                                    "PSH::Func      IN"
                                    + "  [ERR] <-- "
                                    + remoteComponent
                                    + " fcID [-1"
                                    + "] fcName ["
                                    + function.getName() + "]"
                                    + " new_dest ["
                                    + destBuf
                                    + "] not found!"

                            );

                        }
                        return;
                    }
                    // These buffers are fields reused by every call on this builder, so each call
                    // must finish sending before the next one refills them. addMask carries
                    // resvalue, deleteMask the type codes, lengthArgs the lengths and pendingBuf
                    // the values.
                    addMask.reset();
                    addMask.writeFrom(resvalue);
                    deleteMask.reset();
                    deleteMask.writeFrom(types);
                    lengthArgs.reset();
                    lengthArgs.writeFrom(lenghts);
                    pendingBuf.reset();
                    pendingBuf.writeFrom(values);

                    if (log != null
                            && mkv.isLevelEnabled(50)) {
                        log.add(50,
                                "PSH::Func      OUT"
                                + " [RES] --> "
                                + cout.getRemoteComponent()
                                + " fcID [-1"
                                + "] fcName ["
                                + function.getName() + "]"
                                + " fcobj_local_id ["
                                + function.getLocalId()
                                + "]"
                                + " fcobj_remote_id ["
                                + function.getRemoteId()
                                + "]"
                                + " fcOwner ["
                                + function.getOrig()
                                + "]"
                                + " fcSender ["
                                + componentBuf + "]"
                                + " fcSenderID [" + id + "]");

                    }

                    try {
                        // A peer that has sent lookup ids gets the local id and no name. Any other
                        // peer gets the name and id 0.
                        cout.connection
                        .sendFunctionResult(
                                cout.hasLookupIds ? null
                                        : function.getName(),
                                        componentBuf, rem, id, errcode,
                                        err, addMask, argc,
                                        deleteMask, lengthArgs,
                                        pendingBuf,
                                        cout.hasLookupIds ? function
                                                .getLocalId()
                                                : 0);

                        platform.recordFlushCandidate(cout);
                    } catch (MkvInvalidSupplyException e1) {
                        if (log != null
                                && mkv
                                .isLevelEnabled(100)) {
                            log.add(100,
                                    "PSH::PSH::ERROR function result for {"
                                    + function.getName()
                                    + "} exceeds max size"
                                    + " for connection to component {"
                                    + cout.getRemoteComponent()
                                    + "}");
                        }

                    } catch (IOException e1) {
                        // A send failure breaks the outgoing connection, not this one.
                        cout.onConnectionBroken(e1);
                    }
                    return;
                }

                deliverFunctionResult(function, id,
                        errcode, err, resvalue, argc,
                        types, values);
            }
        }

        private final AsciiBuffer componentBuf = new AsciiBuffer(64);

        private final AsciiBuffer destBuf = new AsciiBuffer(64);

        private final MkvDataOutput addMask = new MkvDataOutput(
                mkv);
        private final MkvDataOutput deleteMask = new MkvDataOutput(
                mkv);
        private final MkvDataOutput lengthArgs = new MkvDataOutput(
                mkv);

        private final MkvDataOutput pendingBuf = new MkvDataOutput(
                mkv);

        private final Object[] decodeTypedArgs(int numArgs,
                BinaryReader types, BinaryReader lens, BinaryReader values) {

            Object[] args = new Object[numArgs];
            try {

                for (int i = 0; i < numArgs; i++) {

                    int t = types.readByte();
                    int l1 = lens.readInt();
                    switch (t) {

                        case 0: {
                            // The length counts the trailing terminator byte, so "abc" arrives as
                            // 4: read 3 UTF-8 bytes, then skip the terminator. A length of 0 or
                            // less gives "" and reads nothing from values.
                            if (l1 > 0) {
                                args[i] = values.readUtf8(l1 - 1);
                                values.readByte();
                            } else {
                                args[i] = "";
                            }

                            break;
                        }
                        case 1: {
                            args[i] = new Double(values.readDouble());
                            break;
                        }
                        case 2: {
                            args[i] = new Integer(values.readInt());
                            break;
                        }
                        case 3: {
                            args[i] = (MkvValue.createAsDate(values
                                    .readInt()));
                            break;
                        }
                        case 4: {
                            args[i] = (MkvValue.createAsTime(values
                                    .readInt()));
                            break;
                        }

                    }
                }
            } catch (IOException e1) {
                return null;
            }

            return args;
        }

        /**
         * Same layout as decodeTypedArgs, but everything comes from one blob: a type byte, then
         * the payload, with a string's length inline just before its bytes.
         */
        private final Object[] decodeArgsFromBlob(int numArgs,
                BinaryReader blob) {

            Object[] args = new Object[numArgs];
            try {

                for (int i = 0; i < numArgs; i++) {

                    int t = blob.readByte();
                    switch (t) {

                        case 0: {
                            int l1 = blob.readInt();
                            if (l1 > 0) {
                                args[i] = blob.readUtf8(l1 - 1);
                                blob.readByte();
                            } else {
                                args[i] = "";
                            }

                            break;
                        }
                        case 1: {
                            args[i] = new Double(blob.readDouble());
                            break;
                        }
                        case 2: {
                            args[i] = new Integer(blob.readInt());
                            break;
                        }
                        case 3: {
                            args[i] = (MkvValue.createAsDate(blob
                                    .readInt()));
                            break;
                        }
                        case 4: {
                            args[i] = (MkvValue.createAsTime(blob
                                    .readInt()));
                            break;
                        }

                    }
                }
            } catch (IOException e1) {

                return null;
            }

            return args;
        }

        /**
         * Chooses the decoder. Arguments with no lengths are packed into one blob that arrives in
         * the types reader. With numArgs 0 the typed path returns an empty array.
         */
        private final Object[] decodeArguments(int numArgs,
                BinaryReader types, BinaryReader lens, BinaryReader values) {

            final Object[] ret;

            // without lengths, all arguments are packed into a single blob
            if (numArgs != 0
                    && lens.remaining() == 0) {
                ret = decodeArgsFromBlob(numArgs, types);
            } else {
                ret = decodeTypedArgs(numArgs, types, lens, values);
            }

            return ret;
        }

        /**
         * create function request from network message and dispatch it to the
         * corresponding adapter
         */
        @Override
        public void onFunctionCall(AsciiBuffer fun, AsciiBuffer rem, AsciiBuffer path,
                int id, int numarg, BinaryReader types, BinaryReader lens,
                BinaryReader values, int obj_id, AsciiBuffer callerName, AsciiBuffer registrationToken, AsciiBuffer inetAddress) {

            // Any nonzero lookup id from the peer switches this connection to id-based addressing.
            // Nothing in this class clears the flag afterwards.
            if (obj_id != 0) {
                hasLookupIds = true;
            }

            MkvObject fobj = publishManager.findMkvObjectByLocId(fun, obj_id);
            MkvFunction function = null;

            try {
                function = (MkvFunction) fobj;
            } catch (ClassCastException cce) {

                logObject(100, fobj, fun, obj_id,
                        "PSH::Func IN ERR <-- "
                        + remoteComponent + " [class cast exception] ");
                return;
            }

            if (path != null && function != null) {
                MkvCallerInfoImpl info = null;

                // Caller info is built only when at least one of the three fields is non-empty.
                // The three buffers must be non-null.
                if (callerName.length() != 0 || registrationToken.length() != 0 || inetAddress.length() != 0) {
                    info = CallerInfoFactory.createCallerInfo(callerName.toString(), registrationToken.toString(), inetAddress.toString());
                }

                if (log != null && mkv.isLevelEnabled(50)) {
                    String extendedInfo = info != null ? info.toString() : "";
                    log.add(50,
                            "PSH::Func      IN"
                            + "  [REQ] <-- "
                            + remoteComponent + " fcID [-1"
                            + "] fcName [" + function.getName() + "]"
                            + " fcOwner [" + function.getOrig() + "]"
                            + " fcSender [" + path + "] fcSenderID [" + id + "]"
                            + " fcCallerInfo [" + extendedInfo + "]");
                }

                // Calls to a function owned by another component are forwarded to the connection
                // it came from. A missing connection drops the call.
                if (!function.isLocal() && mkv.isRouting()) {
                    final MkvConnection cout = platform
                    .getClientManager().getConnection(
                            function.getFrom());
                    if (cout == null) {
                        return;
                    }
                    // The forwarded sender path is the incoming path plus "/" and this component's
                    // name: path "A/B" on component "C" gives "A/B/C".
                    deleteMask.reset();
                    deleteMask.writeByteSource(path);
                    deleteMask.writeByte('/');
                    deleteMask.writeBytes(mkv.getProperties()
                            .getComponentName());
                    componentBuf.assign(deleteMask.getBuffer(), 0,
                            deleteMask.size());

                    // deleteMask is reused: after building the path it is refilled with the type
                    // codes.
                    deleteMask.reset();
                    deleteMask.writeFrom(types);
                    lengthArgs.reset();
                    lengthArgs.writeFrom(lens);
                    pendingBuf.reset();
                    pendingBuf.writeFrom(values);

                    if (log != null
                            && mkv.isLevelEnabled(50)) {
                        String extendedInfo = info != null ? info.toString() : "";
                        log.add(50,
                                "PSH::Func      OUT"
                                + " [REQ] --> "
                                + function.getFrom()
                                + " fcID [-1"
                                + "] fcName ["
                                + function.getName() + "]"
                                + " fcOwner ["
                                + function.getOrig() + "]"
                                + " fcSender ["
                                + componentBuf + "]"
                                + " fcSenderID [" + id + "]"
                                + " fcCallerInfo [" + extendedInfo + "]");
                    }

                    try {
                        cout.connection.sendFunctionCall(function.getName(), rem,
                                componentBuf, id, numarg, deleteMask,
                                lengthArgs, pendingBuf, function
                                .getRemoteId(), info);

                        platform.recordFlushCandidate(cout);
                    } catch (IOException e1) {
                        cout.onConnectionBroken(e1);
                    } catch (MkvInvalidSupplyException e1) {
                        if (log != null
                                && mkv
                                .isLevelEnabled(100)) {
                            log.add(100,
                                    "PSH::ERROR function arguments for {"
                                    + function.getName()
                                    + "} exceed max size for connection to component {"
                                    + cout.getRemoteComponent()
                                    + "}");
                        }
                    } catch (MkvException e1) {
                    }

                    return;
                }

                // Arguments are decoded only for calls that are not forwarded. A decode failure is
                // logged and the call is dropped.
                Object[] args = decodeArguments(numarg, types, lens, values);
                if (null == args) {
                    if (log != null
                            && mkv.isLevelEnabled(100)) {
                        log.add(100,
                                "PSH::ERROR function arguments for {"
                                + function.getName() + "} error deserializing");
                    }
                    return;
                }
                MkvSupply sup = MkvSupplyFactory.create(args, mkv.getQoS().getPublisherUsesDateTimeObjects());

                FunctionCall fcreq = mkv.getTimerManager().createRequest(
                        function, path.toString(), id, rem.toString(),
                        sup, info);
                // A non-local function reaches this point only when routing is off. Its request is
                // created, but only local functions are dispatched, after the global listeners are
                // told.
                if (function.isLocal()) {
                    for (GlobalEventListener g : mkv
                            .getGlobalEventListners()) {
                        g.onFunCall(fcreq, remoteComponent);
                    }
                    function.dispatchCall(fcreq);
                }
            } else {
                logObject(100, fobj, fun, obj_id,
                        "PSH::Func IN ERR <-- "
                        + remoteComponent
                        + (path == null ? " [null path] " : " "));
            }

        }

        /**
         * Applies one change sent by the peer to a chain subscribed here. Unknown, non-chain,
         * invalid or unsubscribed targets are ignored.
         */
        @Override
        public void onChainUpdate(AsciiBuffer chain,
                AsciiBuffer record_buf, int pos, byte action, int obj_id) {

            MkvObject mkvObject = findObjectByName(chain, obj_id);
            if (mkvObject == null) {
                logObject(100, null, chain, obj_id,
                        "PSH::CHAIN UPD ERR <-- "
                        + remoteComponent + " CHAIN ");
                return;
            }

            MkvChain c = null;

            try {
                c = (MkvChain) mkvObject;
            } catch (ClassCastException cce) {
                logObjectPrefix(100, mkvObject,
                        "PSH::CHAIN UPD ERR <-- "
                        + remoteComponent
                        + " [class cast exception] CHAIN [lookup_id="
                        + obj_id + "] ");
                return;
            }

            if (c == null || !c.isValid() || !c.isSubscribed()) {
                return;
            }

            // A chain that is not idle is signalled before the change is applied.
            if (!c.isIdle()) {
                onChainEvent(c);
            }
            String record = record_buf.toString();

            // take action depending on the request type
            MkvChainAction act = null;
            switch (action) {

                case 0x00:// Remove
                    if (log != null && mkv.isLevelEnabled(30)) {
                        log.add(30,
                                "CHAIN::Remove [" + c.getName() + "] [local_id="
                                + c.getLocalId() + "] [remote_id="
                                + c.getRemoteId() + "] [" + record + "] [" + pos
                                + "] <-- " + remoteComponent);

                    }
                    try {
                        // The record stored at pos replaces the one from the message, so listeners
                        // get the record that was actually removed. A failure leaves the chain as
                        // it was and notifies no one.
                        record = (String) c.get(pos);

                        c.removeRecordAt(pos);
                    } catch (Throwable e1) {
                        // error, do nothing for now
                        return;
                    }

                    act = MkvChainAction.DELETE;

                    break;
                case 0x01:// Insert

                    if (log != null && mkv.isLevelEnabled(30)) {
                        log.add(30,
                                "CHAIN::Insert [" + c.getName() + "] [local_id="
                                + c.getLocalId() + "] [remote_id="
                                + c.getRemoteId() + "] [" + record + "] ["
                                + pos + "] <-- " + remoteComponent);
                    }
                    if (record == null) {
                        if (log != null
                                && mkv
                                .isLevelEnabled(100)) {
                            log.add(100,
                                    "CHAIN::ERROR [INSERT] [" + c.getName()
                                    + "] [local_id=" + c.getLocalId()
                                    + "] [remote_id=" + c.getRemoteId()
                                    + "] <-- " + remoteComponent
                                    + " Msg[Record not specified]");
                        }
                        return;
                    }
                    // A failed insert returns without notifying listeners.
                    try {
                        c.insertRecord(record, pos);
                    } catch (Throwable e1) {
                        // error, do nothing for now
                        return;
                    }
                    act = MkvChainAction.INSERT;

                    break;

                // Append adds the record at the end. pos is passed to listeners unchanged.
                case 0x02:

                    if (log != null && mkv.isLevelEnabled(30)) {
                        log.add(30,
                                "CHAIN::Append [" + c.getName() + "] [local_id="
                                + c.getLocalId() + "] [remote_id="
                                + c.getRemoteId() + "] [" + record + "] <-- "
                                + remoteComponent);
                    }
                    if (record == null) {

                        if (log != null
                                && mkv
                                .isLevelEnabled(100)) {
                            log.add(100,
                                    "CHAIN::ERROR [APPEND] [" + c.getName()
                                    + "] [local_id=" + c.getLocalId()
                                    + "] [remote_id=" + c.getRemoteId()
                                    + "] <-- " + remoteComponent
                                    + " Msg[Record not specified]");
                        }
                        return;
                    }
                    c.appendRecord(record);

                    act = MkvChainAction.APPEND;
                    break;

                case 0x03:
                    if (log != null && mkv.isLevelEnabled(30)) {
                        log.add(30,
                                "CHAIN::Reset [" + c.getName() + "] [local_id="
                                + c.getLocalId() + "] [remote_id="
                                + c.getRemoteId() + "] <-- "
                                + remoteComponent);
                    }
                    c.clearRecords();
                    // A reset carries no record, so listeners get null.
                    record = null;
                    act = MkvChainAction.RESET;

                    break;

                default:
                    if (log != null
                            && mkv.isLevelEnabled(100)) {

                        // should never happen
                        log.add(100,
                                "CHAIN::ERROR Supply    IN  [UNKNOWN ACTION] "
                                + c.getName() + "]" + " [local_id="
                                + c.getLocalId() + "]" + " [remote_id="
                                + c.getRemoteId() + "] <-- "
                                + remoteComponent);
                    }

                    return;

            }

            // Local chains, or any chain when not routing, notify through the subscribe manager.
            // Routed remote chains fire to their own listeners.
            if (c.isLocal() || !mkv.isRouting()) {
                mkv.getSubscribeManager().notifyChainAction(c, record, pos, act);
            } else {
                c.fireRecordAction(record, pos, act);
            }
        }

        /**
         * Finishes the handshake. Each refusal shuts the connection down and returns before the
         * connection is registered.
         */
        @Override
        public void onLoginResult(AsciiBuffer comp, byte res,
                int mask, int optimizedProtocolMask) {
            if (res != 0x01) {
                // login refused

                if (log != null && mkv.isLevelEnabled(100)) {
                    log.add(100,
                            "PSH::Login refused '" + localComponent
                            + "' -> " + remoteComponent + "["
                            + connectionInfo.getName()
                            + "] (" + mkv.getProperties().endpoint + ")"
                    );
                }

                shutdown();
                return;
            }

            // Check if not allowed due to having backup components
            if (mkv.getPlatform().getClientManager().isBackupActive(comp.toString())) {

                if (log != null
                        && mkv.isLevelEnabled(100)) {
                    log.add(
                            100,
                            "PSH::Login refused '" + localComponent + "' -> "
                            + remoteComponent + "["
                            + connectionInfo.getName() + "] ("
                            + mkv.getProperties().endpoint + ") duplicate backup");
                }
                shutdown();
                return;
            }

            // Allow login.
            try {
                // On the first login the peer's name comes from the message. If the name is
                // already known, the reply must match it.
                if (remoteComponent == null) { 
                    remoteComponent = platform.internValue(comp);
                    isLocalRoute = publishManager.isComponent(
                            remoteComponent);
                } else if (!comp.equals(remoteComponent)) {
                    if (log != null && mkv.isLevelEnabled(100)) {
                        log.add(100,
                                "PSH::Login res refused '" + localComponent
                                + "' -> " + getDisplayName() + " BAD CREDENTIALS ("
                                + comp + ")");
                    }
                    shutdown();
                    return;
                }
                // The peer's protocol mask is stored before the handler is set up.
                flags = optimizedProtocolMask;

                // Initialize handler

                initHandler(mkv, socket, autoRegister);

                throttleTick = ComponentThrottleProperty.readThrottle(mkv, MkvConnection.this);

                // A component-specific throttle wins. The component-type throttle is used only
                // when that is 0.
                if (0 == throttleTick) {
                    throttleTick = ComponentTypeThrottleProperty.readTypeThrottle(mkv, MkvConnection.this);
                }

                // Registration fails when the component is already connected. In that case the
                // refusal also goes out as a system message.
                if (!platform.getClientManager().addConnection(MkvConnection.this)) {
                    if (log != null && mkv.isLevelEnabled(100)) {
                        log.add(100, "PSH::Login res refused '" + localComponent
                                + "' -> " + remoteComponent + " ALREADY LOGGED");
                    }
                    shutdown();
                    platform.sysMessage(200, "Login res refused '" + localComponent
                            + "' -> " + remoteComponent + " ALREADY LOGGED");
                    return;
                }
                if (log != null && mkv.isLevelEnabled(100)) {
                    log.add(100, "PSH::Login accepted '" + localComponent
                            + "' -> " + remoteComponent + "["
                            + connectionInfo.getName() + "] ("
                            + mkv.getProperties().endpoint + "), throttle tick ["
                            + throttleTick + "] optimizedProtocolMask ["
                            + BitMaskUtil.toBinaryString(optimizedProtocolMask) + "]");
                }

                // Bit 0 of mask marks the connection exclusive.
                if ((mask & 1) != 0) {
                    exclusive = true;
                }

                mkv.getEventDispatcher().setComponentConnected(getRemoteComponent(), true);

                // Start publishing if necessary
                synchronized (publishManager) {
                    if (direction.isOut()) {
                        publishManager.downloadAll(MkvConnection.this);
                        dataReady = false;
                    }
                }
            } catch (Exception e1) {
                if (log != null && mkv.isLevelEnabled(100)) {
                    log.add(100,
                            "PSH::ERROR Failed to react to login res: " + comp, e1);
                }
                e1.printStackTrace();
            }
        }

    }
}
