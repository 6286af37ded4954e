/*
 * Encodes outgoing protocol messages and hands each finished message to a BufferedSocketWriter. A
 * typical send method takes the calling thread's reusable MkvDataOutput, resets it and writes a
 * message class byte (beginMessage), appends fields through the writeField overloads as a field id
 * byte, a 4-byte length and the value, then passes the bytes to the writer (flushMessage). The
 * per-thread buffer, the msgSeq counter, the lastTimestamp clock and the StatCounters are shared
 * by all methods. Intermediate data is built in pooled buffers from the connection manager,
 * because the thread buffer is reset at the start of every message. Record updates are handed to a
 * RecordFilter, which decides whether and when the bytes are sent.
 */
package com.selvolix.mkv;

import com.selvolix.connection.BufferedSocketWriter;
import com.selvolix.mkv.RecordDispatcher.RecordFilter;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.onbehalfof.MkvCallerInfoImpl;
import com.selvolix.registry.StatCounters;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.MkvDataOutput;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.MkvUnicodeBuffer;
import com.selvolix.utils.PasswordCipher;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Encodes protocol messages into a per-thread buffer and sends them on the connection.
 * Each message starts with its message class byte, followed by fields written as
 * field id, length and value.
 */

class MessageEncoder {
	private static final byte MSG_VERSION = 23;
	/**
	 * Used only by writeSupply, to count the UTF-8 bytes of String values when the connection
	 * supports Unicode.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	// -----------------------
	// Buffer manager
	// -----------------------
	private int msgSeq = 0;
	/**
	 * Holds the last value handed out by nextTimestamp. It is read and written only inside that
	 * synchronized method, which keeps the values strictly increasing.
	 */
	private int lastTimestamp;
	private final BufferedSocketWriter out;
	private final Mkv mkv; 
	/**
	 * Set once from configuration and true only when the integer property "dtsyncsend" equals 1.
	 * flushDefault passes it on as the synchronous-flush flag.
	 */
	private final boolean dtSyncSend;
	
	/**
	 * Gives each thread its own encoding buffer, so threads that send at the same time never
	 * interleave bytes while a message is being built. A thread can build only one message at a
	 * time. A nested send on the same thread would reset the buffer underneath the outer message.
	 */
	private final ThreadLocal threadBuffer = new ThreadLocal() {
	    protected synchronized Object initialValue() {
	        return new MkvDataOutput(mkv);
	    }
	};
	/**
	 * Per-encoder traffic counters. They are incremented only after a message has been handed to
	 * the writer or to a RecordFilter, never for messages rejected by a size check.
	 */
	private final StatCounters counters = new StatCounters();
	
	private final MkvDataOutput getBuffer() {
		return (MkvDataOutput)threadBuffer.get();
	}
	
	/**
	 * Returns whole units of MkvDate.getLocaltime() divided by 1000, made non-negative and cast to
	 * int, but never returns a value at or below the previous one. For example, if the last value
	 * was 100 and the clock still gives 100, the call returns 101, and a further call within the
	 * same unit returns 102. Synchronization keeps two threads from getting the same value.
	 */
	private synchronized int nextTimestamp() {
		int now = (int)Math.abs(MkvDate.getLocaltime() / 1000L);
		if (now <= lastTimestamp) {
			now = lastTimestamp + 1;
		}
		lastTimestamp = now;
		return now;
	}
	
	
    public MessageEncoder(Mkv mkv, BufferedSocketWriter out) {
		this.out = out;
		this.mkv = mkv;
		// The property is read once here, so changing it later has no effect on this encoder.
		this.dtSyncSend = mkv.getProperties().getIntProperty("dtsyncsend")==1;
	}
    
    public final StatCounters getCounters() {
        return counters;
    }
    
	/** Close the encoder, possibly releasing some resources
	 */
	public void flush() {
		out.close();
	}
	
	/** Sends all pending output, possibly waiting
	 * synchronously for socket to flush to the wire
	 */
	public void flushDefault() throws IOException {
		// Uses the configured default, so callers need not know whether synchronous flushing was
		// enabled.
		flushSync(dtSyncSend);
	}

	/**
	 * @param tcpsynch
	 * @throws IOException
	 */
	public void flushSync(boolean tcpsynch) throws IOException {
		out.flush(tcpsynch);
	}
	
	
	/** return true if the buffer has space for more data
	 */
	public boolean isWritable() {
		return out.isWritable();
	}
	
	/** return the amount of data in the current buffer
	 */
	public int getPendingBytes() {
		return out.getPendingBytes();
	}
	
	/** return the amount of buffers available on the queue
	 */
	public int getPendingCount() {
		// Returns the writer's free block count, not the number of queued blocks.
		return out.getFreeBlockCount();
	}
	
	/** set the allowed amount of pending data
	 */
	public void setBufferSize(int newsize) {
		out.setQueueSize(newsize);
	}
	
	/** return the allowed amount of pending data
	 */
	public int getBufferSize() {
		return out.getMaxQueueSize();
	}
	
	public int getMaxSize() {
		// This block size is the same limit that publishObject, the function-call methods and
		// sendRequestStatus compare finished messages against.
		return out.getDtBlockSize();
	}
	
	/**
	 * The reset drops whatever the thread left in its buffer, including a message that failed a
	 * size check. Every message must therefore start here, with the class byte as the first byte.
	 */
	private final void beginMessage(MkvDataOutput dout, int cls) throws IOException {
		dout.reset();
		dout.writeByte(cls);
	}
		
	/**
	 * Sends bytes from zero up to the current size. The buffer is not reset here; the next
	 * beginMessage on this thread does that.
	 */
	private final void flushMessage(MkvDataOutput dout) throws IOException {
		out.sendPacket(dout.getBuffer(), 0, dout.size());
	}
		
	// FIELD WRITING
	
	// Byte
	private final void writeField(MkvDataOutput dout, int fId, byte value) throws IOException {
		dout.writeByte(fId);
		dout.writeInt(1);
		dout.writeByte(value);
	}

	// Integer
	private final void writeField(MkvDataOutput dout, int fId, int value) throws IOException {
		dout.writeByte(fId);
		dout.writeInt(4);
		dout.writeInt(value);
	}

	// Integer array
	private final void writeField(MkvDataOutput dout, int fId, int[] value) throws IOException {
		if (value == null) return;
		dout.writeByte(fId);
		dout.writeInt(value.length*4);
		dout.writeIntArray(value);
	}
	
	// Double
	private final void writeField(MkvDataOutput dout, int fId, double value) throws IOException {
		dout.writeByte(fId);
		dout.writeInt(8);
		dout.writeDouble(value);
	}

	// Byte array
	private final void writeField(MkvDataOutput dout, int fId, byte[] value) throws IOException {
		dout.writeByte(fId);
		dout.writeInt(value.length);
		dout.write(value, 0, value.length);
	}
	
	// Byte array
	private final void writeField(MkvDataOutput dout, int fId, byte[] value, int start, int count) throws IOException {
		dout.writeByte(fId);
        if (dout != null && count > 0) {
            dout.writeInt(count);
            dout.write(value, start, count);
        }
        else
            dout.writeInt(0);
	}
	
	// C String
	private final void writeField(MkvDataOutput dout, int fId, String value) throws IOException {
		if (value == null) return;
		dout.writeByte(fId);
		dout.writeInt(value.length()+1);
		dout.writeCString(value);
	}
	
	// C String
	private final void writeField(MkvDataOutput dout, int fId, AsciiBuffer value) throws IOException {
		if (value == null) return;
		dout.writeByte(fId);
		dout.writeInt(value.length()+1);
		dout.writeZeroTerminated(value);
	}
	
	// C String
	private final void writeField(MkvDataOutput dout, int fId, CharSequence value) throws IOException {
		if (value == null) return;
		dout.writeByte(fId);
		if (value instanceof MkvUnicodeBuffer) {
			dout.writeInt(((MkvUnicodeBuffer)value).byteArrayLength()+1);
		} else {
			dout.writeInt(value.length()+1);
		}
		dout.writeZeroTerminated(value);
	}
	
	// Object buffer
	private final void writeField(MkvDataOutput dout, int fId, MkvDataOutput value) throws IOException {
		if (value == null) return;
		dout.writeByte(fId);
		dout.writeInt(value.size()+1);
		dout.writeBufferContents(value);
		dout.writeByte(0); // The trailing zero
	}
	
	// Map of Strings
	private final void writeField(MkvDataOutput dout, int fId, Map<String,String> map) throws IOException {
		dout.writeByte(fId);
		dout.writeInt(map.size());
		for (Map.Entry<String,String> entry : map.entrySet()) {
			dout.writeInt(entry.getKey().length()+1);
			dout.writeCString(entry.getKey());
			dout.writeInt(MkvDataOutput.encodedLength((CharSequence) entry.getValue(), mkv.supportsUnicode()));
			dout.writeCString(entry.getValue());
		}
	}
	
	// MkvSupply
	private final void writeField(MkvDataOutput dout, int fId, MkvSupply sup) throws IOException, MkvException {
		dout.writeSupplyRecord(sup, fId, mkv.supportsUnicode());
	}
	
	
	/**
	 * Builds the login message (class 3). The password is never sent as given. Field 1 carries the
	 * bytes of the PasswordCipher's string form, using the platform default charset of getBytes().
	 * Field 19 carries the prefix "mkvdes:" followed by the cipher's digest. String fields that
	 * are null are skipped by writeField, so only the int and byte fields are sure to be present.
	 */
	final void sendLogin(String User , String Pwd , String Comp , String Host , int port , String Type , int vers , int applVers , boolean  routing , String config , String pubkey , String  hwinfo , int pid , String  services , int regmask, boolean bridge, String lictype) throws IOException
		{
		MkvDataOutput dout = getBuffer();
		PasswordCipher  pdea  = new PasswordCipher(Pwd, true);
		byte[] p = pdea.toString().getBytes();
		String pext = "mkvdes:"+pdea.getDigest();
		beginMessage(dout, 3);
		
		writeField(dout, 0 , User                             );
		writeField(dout, 1 , p                                );
		writeField(dout, 2 , Comp                             );
		writeField(dout, 3 , Host                             );
		writeField(dout, 4 , port                             );
		writeField(dout, 5 , Type                             );
		writeField(dout, 6 , vers                             );
		writeField(dout, 7 , applVers                         );
		writeField(dout, 8 , (byte) 0                         );
		// A constant value, sent on every login. sendSessionLogin sends the same constant in its
		// field 8.
		writeField(dout, 9 , "CS"                             );
		writeField(dout, 10, routing ? 1 : 0                  );
		writeField(dout, 11, config                           );
		writeField(dout, 12, (byte) 1                         );
		writeField(dout, 13, pubkey                           );
		writeField(dout, 14, hwinfo                           );
		writeField(dout, 15, pid                              );
		writeField(dout, 16, services                         );
		writeField(dout, 17, regmask                          );
		writeField(dout, 18, bridge ? 1 : 0                   );
		writeField(dout, 19, pext                             );
		// When lictype is null, field 24 is absent and no other field takes its place.
		if (lictype != null)
		    writeField(dout, 24, lictype                  );
		flushMessage(dout);
	}

	/**
	 * A null cluster or environment name leaves its field out of the message.
	 */
	final void sendClusterInfo(String clusterName, String environmentName) throws IOException {
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 52);
		
		writeField(dout, 0, clusterName);
		writeField(dout, 1, environmentName);
		flushMessage(dout);
	}
	
	
	/** Send a message specifying the name of this component
	 * to the middleware
	 */
	public final void sendComponentName(String Comp) throws IOException
		{
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 25);
		writeField(dout, 0	 , Comp				    );
		flushMessage(dout);
	}
	

	/** Send a message to the middleware to request the connection
	 * identified by name Comp
	 */
	public final void sendConnect(String User, String Pwd, String Comp,
			MkvConnectionDir Dir, String comptype, String host, 
			int mask) throws IOException {
		MkvDataOutput dout = getBuffer();
		// Same password transformation as sendLogin, but without the digest field.
		byte[] p = new PasswordCipher(Pwd, true).toString().getBytes();
		beginMessage(dout, 5);
		writeField(dout, 0, User );
		writeField(dout, 1, p );
		writeField(dout, 2, Comp);
		// The direction is narrowed to a byte, so only its low eight bits reach the wire.
		writeField(dout, 3, (byte) Dir.intValue());
		writeField(dout, 4, (byte)0);
		writeField(dout, 5, (byte)0);
		writeField(dout, 6, 0);
		writeField(dout, 7, comptype);
		writeField(dout, 8, host);
		writeField(dout, 9, mask);
		// Field 10 is always the constant 6. sendStatus sends the same constant in its field 3.
		writeField(dout, 10, 6);
		flushMessage(dout);
	}
	
	
	/** Sends a status message for the component Comp with the given
	 * result code and mask.
	 */
	public final void sendStatus(String Comp, byte res, int mask) throws IOException
		{
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 6);
		writeField(dout, 0	 , Comp				    );
		writeField(dout, 1	 , res				    );
		writeField(dout, 2	 , mask				    );
		writeField(dout, 3, 6);
		flushMessage(dout);
	}
	

    /**
     * A per-thread reusable MkvUnicodeBuffer. sendReply wraps the error text in it so that the
     * field length is counted in encoded bytes rather than characters.
     */
    public final ThreadLocal<MkvUnicodeBuffer> unicodeBuffer = new ThreadLocal<MkvUnicodeBuffer>() {
        // Synchronized on the anonymous ThreadLocal instance. Each thread still gets its own
        // buffer through initialValue.
        protected synchronized MkvUnicodeBuffer newBuffer() {
            return new MkvUnicodeBuffer(mkv);
        }
        protected MkvUnicodeBuffer initialValue() { return newBuffer(); } 
    };
    
	/**
	 * Sends a reply message with the given sender, receiver, message type,
	 * progressive number, error code and error text.
	 */
	public final void sendReply(CharSequence sender, CharSequence receiver, 
			CharSequence msgtype, int progr, byte err, String errstr, 
			CharSequence reqReceiver) throws IOException {
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 10);

		writeField(dout, 0, sender );
		writeField(dout, 1, receiver);
		writeField(dout, 2, msgtype );
		MkvUnicodeBuffer buffer = unicodeBuffer.get();
		// The buffer belongs to this thread and is overwritten on every reply, so its contents are
		// only valid until the next sendReply on the same thread.
		buffer.set(errstr);
		writeField(dout, 3, buffer);
		writeField(dout, 4, progr );
		writeField(dout, 5, err);
		writeField(dout, 6, reqReceiver);
		flushMessage(dout);
	}
	
	/**
	 * Writes the routing header fields (sender, receiver, message type,
	 * message sequence number and remote proxy) into the current buffer.
	 */
	public final void sendRoutingHeader(String sender, String receiver, String type, String remote) throws IOException {
		// The sequence number is taken under the encoder's lock, so concurrent headers never share
		// a value. The first header gets 1, and after Integer.MAX_VALUE the value wraps to
		// negative numbers.
		int seq;
		synchronized (this) {
			seq = ++msgSeq;
		}
		// This method does not call beginMessage. It appends to the thread's current buffer, so
		// the caller must begin the message first and send it afterwards, as sendSysError,
		// sendTableRequest and sendTableUpdate do.
		MkvDataOutput dout = getBuffer();
		writeField(dout, 0, sender);
		writeField(dout, 1, receiver);
		writeField(dout, 2, type);
		// Field id 3 is not used here. The callers append their body as field 3 right after the
		// header.
		writeField(dout, 4, seq);
		writeField(dout, 5, remote);
	}

	/** Sends a system error message with error level, timestamp and text.
	 */
	public final void sendSysError(String caller, int errLevel, int tStamp, CharSequence message) throws IOException
	{
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 9);
		
		// This call must follow beginMessage, because it writes into the same thread buffer.
		sendRoutingHeader(caller, "CS", "MKV_SYSERR","");
		
		int messageLen;
		if (message instanceof MkvUnicodeBuffer)
			messageLen = ((MkvUnicodeBuffer)message).byteArrayLength();
		else
			messageLen = message.length();
		
		// ml is the body length. Each named term counts only its name, its terminator and its
		// value, and the leading 12 covers the three 4-byte length prefixes. For a 4-character
		// message: 12 + 11 + 11 + (8 + 4 + 1) = 47, which matches the bytes written below (15 + 15
		// + 17).
		int ml = 12 + "MKV_EL".length() + 1 + 4 + "MKV_TS".length() + 1 + 4; 
		ml += "MKV_MSG".length() + 1 + messageLen + 1;
		
		// The body is field 3 of the routing message. It holds name/length/value triples whose
		// names are zero-terminated strings rather than id bytes.
		dout.writeByte(3);
		dout.writeInt(ml);
		dout.writeCString("MKV_EL");
		dout.writeInt(4);
		dout.writeInt(errLevel);
		dout.writeCString("MKV_TS");
		dout.writeInt(4);
		dout.writeInt(tStamp);
		dout.writeCString("MKV_MSG");
		dout.writeInt(messageLen+1);
		dout.writeZeroTerminated(message);
		
		flushMessage(dout);
		
	}

	/** Send a table schema request for table tab.
	 */
	public final void sendTableRequest(String caller,String receiver, String tab ) throws IOException {
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 9);
		
		sendRoutingHeader(caller, receiver, "MKV_REQUEST","");
		
		// Unlike sendSysError, each term here includes its own 4-byte length prefix. For table
		// "px": 15 + (9 + 1 + 4 + 3) = 32, which equals the 7+4+4 and 10+4+3 bytes written below.
		int ml = "MKV_FT".length() + 1 + 4 + 4;
		ml += "MKV_TNAME".length() + 1 + 4 + tab.length() + 1;
		
		dout.writeByte(3);
		dout.writeInt(ml);
		dout.writeCString("MKV_FT");
		dout.writeInt(4);
		// MKV_FT is always the constant 3.
		dout.writeInt(3);
		dout.writeCString("MKV_TNAME");
		dout.writeInt(tab.length() + 1);
		dout.writeCString(tab);
		
		flushMessage(dout);

	}
	
	
	/**
	 * Sends a table update for the given action. Actions 4 and 5 carry an
	 * empty record.
	 */
	public final void sendTableUpdate(String sender, String receiver, int action, int isDwl, String table, byte[] record) 
	throws IOException {
		MkvDataOutput dout = getBuffer();
		// The remote proxy field is always sent empty from this method.
		String remote = "";
		beginMessage(dout, 9);
		
		sendRoutingHeader(sender, receiver, "MKV_UPDATE", remote);
	
		int ml = "MKV_AT".length() + 1 + 4 + 4;
		ml += "MKV_ISDWL".length() + 1 + 4 + 4;
		ml += "MKV_TNAME".length() + 1 + 4 + table.length() + 1;
		
		// For actions 4 and 5 the record is not read at all, so a null record is accepted only for
		// those actions. Any other action needs a non-null record.
		if (action == 5 || action == 4)
		    ml += "MKV_REC".length() + 1 + 4 + 0;
		else
            ml += "MKV_REC".length() + 1 + 4 + record.length;
		
		dout.writeByte(3);
		dout.writeInt(ml);
		dout.writeCString("MKV_AT");
		dout.writeInt(4);
		dout.writeInt(action);
		dout.writeCString("MKV_ISDWL");
		dout.writeInt(4);
		dout.writeInt(isDwl);
		dout.writeCString("MKV_TNAME");
		dout.writeInt(table.length() + 1);
		dout.writeCString(table);
		dout.writeCString("MKV_REC");
		// The length written must match the count used for ml above, or the declared body length
		// would disagree with the bytes.
		if (action == 5 || action == 4) {
		    dout.writeInt(0);
		} else {
	        dout.writeInt(record.length);
            dout.write(record, 0, record.length);
		}
	
		flushMessage(dout);
	}
	
	
	/**
	 * Publish a new object.
	 */
	public final boolean publishObject(String objname,
			String compname,
			String origname,
			String descr,
			MkvObjectType type,
			boolean start,
			boolean dwl,
			String help,
			String pkg,
			int checksum,
			int tstamp,
			MkvObjectType tunneledType,
			int id,
			byte allowRouterToAcceptAllSubscriptions

	) throws IOException
	{
		// Delegates with optimizedCallProtocol false and no MQ subscriber.
		return publishObject(objname, compname, origname, descr, type, start, dwl, help, pkg, checksum, tstamp, tunneledType, id, false, allowRouterToAcceptAllSubscriptions, null);
	}

	/**
	 * Publish a new object.
	 */
	public final boolean publishObject(String objname,
			String compname,
			String origname,
			String descr,
			MkvObjectType type,
			boolean start,
			boolean dwl,
			String help,
			String pkg,
			int checksum,
			int tstamp,
			MkvObjectType tunneledType,
			int id,
			byte allowRouterToAcceptAllSubscriptions,
			String mqSubscriber
	
	) throws IOException
	{
		// Same as the overload above, but passes the MQ subscriber through.
		return publishObject(objname, compname, origname, descr, type, start, dwl, help, pkg, checksum, tstamp, tunneledType, id, false, allowRouterToAcceptAllSubscriptions, mqSubscriber);
	}

	/** Publish a new object if the buffer has the space necessary for it.*/	

	public final boolean publishObject(String objname,
			String compname,
			String origname,
			String descr,
			MkvObjectType type,
			boolean start,
			boolean dwl,
			String help,
			String pkg,
			int checksum,
			int tstamp,
			MkvObjectType tunneledType,
			int id,
			boolean optimizedCallProtocol,
			byte allowRouterToAcceptAllSubscriptions,
			String mqSubscriber) throws IOException

	{
		// Builds the publication (class 11). type and tunneledType must be non-null because their
		// intValue is read. Fields 13 and 14 appear only when set to a non-default value, and
		// field 16 only when mqSubscriber is non-null.
		MkvDataOutput dout = getBuffer();
		
		beginMessage(dout, 11);
		writeField(dout, 0, objname);
		writeField(dout, 1, compname);
		writeField(dout, 2, origname);
		writeField(dout, 3, descr);
		writeField(dout, 4, (byte) type.intValue());
		writeField(dout, 5, start ? (byte) 1 : (byte) 0);
		writeField(dout, 6, dwl ? (byte) 1 : (byte) 0);
		writeField(dout, 7, help);
		writeField(dout, 8, pkg);
		writeField(dout, 9, checksum);
		writeField(dout, 10, tstamp);
		writeField(dout, 11, (byte) tunneledType.intValue());
		writeField(dout, 12, id);
		if (optimizedCallProtocol)
		    writeField(dout, 13, (byte)1);
		if (allowRouterToAcceptAllSubscriptions != 0)
		    writeField(dout, 14, allowRouterToAcceptAllSubscriptions);
        writeField(dout, 16, mqSubscriber);
        // An oversized message is not sent and the counters are not changed. The method returns
        // false, and the encoded bytes stay in the thread buffer until the next beginMessage
        // discards them.
        if (dout.size() > out.getDtBlockSize())
            return false;
		flushMessage(dout);
		counters.incPubOut();
        return true;
}
	
	/**
	 * Sends a chain request for component comp with a count of 65535.
	 */

	public final void sendChainRequestAndBlock(String comp) throws IOException {
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 24);
		writeField(dout, 0, comp);
		// This method only hands the request to the writer and returns. Nothing in it waits for a
		// reply.
		writeField(dout, 1, 65535);
		flushMessage(dout);
	}

	public final void sendPing(String comp) throws IOException {
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 12);
		writeField(dout, 0, comp);
		// Each ping carries a strictly increasing stamp from nextTimestamp, even when several
		// pings are sent within the same clock unit.
		writeField(dout, 1, nextTimestamp());
		flushMessage(dout);
	}

	/**
	 * Sends a batch publication of num objects.
	 */
	public final void sendBatch(int avg, int num, MkvDataOutput objs, String comp, String orig, String descr, MkvObjectType type,
			byte sep, byte start, byte pri, int[] ids) throws IOException {
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 15);
		writeField(dout, 0, avg);
		writeField(dout, 1, num);
		// The object buffer is sent with an added trailing zero (see the MkvDataOutput overload).
		// A null ids array leaves field 10 out.
		writeField(dout, 2, objs);
		writeField(dout, 3, comp);
		writeField(dout, 4, orig);
		writeField(dout, 5, descr);
		writeField(dout, 6, (byte) type.intValue());
		writeField(dout, 7, sep);
		writeField(dout, 8, start);
		writeField(dout, 9, pri);
		writeField(dout, 10, ids);
		flushMessage(dout);
		// The counter grows by num, the declared object count, not by one per call.
		counters.addPubOut(num);
	}

	/**
	 * Sends a subscription request for object obj with the given field mask.
	 */

	public final void sendSubscribeRequest(String obj,
			int id,
			int[] mask,
			byte type, 
			byte start, 
			byte snapshot, 
			int checksum, 
			int timestamp,
			byte tunneledType,
			CharSequence path,
			int[] requestedMask,
			int[] prefetchMask,
			String actualSubscriber) throws IOException
	{
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 13);
		// Null masks, path or actualSubscriber leave their fields out, so the receiver sees only
		// the fields that were given.
		writeField(dout, 0 , obj	    							        );
		writeField(dout, 1 , mask    								    );
		writeField(dout, 2 , type    								            );
		writeField(dout, 3 , start   								            );
		writeField(dout, 4 , snapshot								            );
		writeField(dout, 5 , checksum								            );
		writeField(dout, 6 , timestamp                                        );
		writeField(dout, 7 , tunneledType                                  );
        writeField(dout, 8 , id                                                   );
        writeField(dout, 9 , path                                );
        writeField(dout, 10, requestedMask                             );
        writeField(dout, 11, prefetchMask);
        writeField(dout, 12, actualSubscriber);
		flushMessage(dout);
		counters.incSubOut();
	}
	
	/**
	 * Writes a record update message with the given supply buffer and hands
	 * it to sender.
	 */
	
	public final void sendRecordUpdate(String obj,
			MkvDataOutput message,
			int[] mask,
			byte type,
			byte snapshot,
			byte errcode,
			CharSequence errmsg,
			byte tunnelled_type,
			int obj_id,
			String path,
			int[] acceptedMask,
			MkvRecord rec,
			boolean prefetch,
			RecordFilter sender,
			boolean supportOptimization) throws IOException
	{
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 14);
		// Timestamp, checksum and modification stamp are passed as zero, so writeRecordFields
		// leaves those fields out.
		writeRecordFields(dout, obj, message, mask, type, snapshot, 0, errcode, errmsg, 0, tunnelled_type, obj_id, 0, path, acceptedMask, prefetch, supportOptimization);
		// Sending is left to the filter: DirectSender sends at once, while other filters may hold
		// or drop the message. The counter below is incremented whatever accept returns.
		sender.accept(dout, rec, mask, snapshot != 0);
		counters.incSupOut();
	}

	public final void sendObjectPrefetch(int objId, CharSequence path, int[] prefetchMask) throws IOException {
	    MkvDataOutput dout = getBuffer();
	    beginMessage(dout, 46);
		writeField(dout, 0, objId);
		writeField(dout, 1, path);
		writeField(dout, 2, prefetchMask );
		flushMessage(dout);
	}

	
	/**
	 * Writes bare values with no field ids or type bytes. Only strings get a length prefix. The
	 * loop stops at the smaller of the mask's bit count and the supply's last index plus one: a
	 * two-int mask covers 64 bits, so a supply whose last index is 9 is scanned over indices 0 to
	 * 9. An index is written only when set in both the mask and the supply.
	 */
	private final void writeSupply(MkvDataOutput bb, MkvSupply sup, int[] mask) throws MkvException {
        int lastIndex = Math.min(mask.length*32, sup.lastIndex()+1);
        for(int i=0;i<lastIndex;i++) {
            if ( BitMaskUtil.isSet(mask, i) && sup.isSet(i) ) {
                switch(sup.getType(i).intValue()) {
                case 0: {
                    CharSequence s = sup.getCharSequence(i);
                    if (s instanceof String) {
                        // With Unicode support a String's length is its UTF-8 byte count. Without
                        // it, the character count is used. One is added in both cases for the
                        // terminator.
                        if (mkv.supportsUnicode()) {
                            bb.writeInt(((String)s).getBytes(UTF8).length+1);
                        }
                        else {
                            bb.writeInt(s.length()+1);
                        }                            
                    }
                    else if (s instanceof MkvUnicodeBuffer) {
                        bb.writeInt(((MkvUnicodeBuffer)s).byteArrayLength()+1);
                    }
                    else {
                        bb.writeInt(s.length()+1);
                    }
                    bb.writeZeroTerminated(s);
                    break;
                }
                case 1: 
                    bb.writeDouble(sup.getDouble(i));
                    break;
                // Types 2, 3 and 4 share the 4-byte int encoding. Types the switch does not list
                // write nothing.
                case 2: 
                case 3: 
                case 4: 
                    bb.writeInt(sup.getInt(i));
                    break;
                }
            }
        }		
	}

	/**
	 * A rough upper bound made of a fixed 64-byte allowance, the name and error text with
	 * terminators, msgLen and four bytes per mask int. For name "ABC", msgLen 0, a two-int mask
	 * and no error text: 64 + 4 + 0 + 8 = 76.
	 */
	int estimateSize(String objName, int msgLen, int maskLen, CharSequence errMsg) {
		int len = 0;
		int sizeof_NETSupply = 64;
		len += sizeof_NETSupply;
		if (objName!=null) len += objName.length()+1;
		len += msgLen;
		len += maskLen * 4;
		if (errMsg!=null) len += errMsg.length()+1;
		return len;
	}
	
	/** Public method for estimating the space left in a buffer
	 */
	public final int availableSpace(String name, int[] mask, CharSequence errorMessage)
	{
		// Subtracts 13 bytes and twice the estimate from the block size. With a block size of 8192
		// and the 76 above, the result is 8192 - 13 - 152 = 8027. sendRecord passes this as the
		// limit for reading record fields.
		return out.getDtBlockSize() - 12 - 1 - 2 * estimateSize(name, 0, mask.length, errorMessage);
	}

    /**
     * A RecordFilter that sends the encoded buffer immediately and always returns true. It ignores
     * the record, mask and snapshot flag.
     */
    public class DirectSender implements RecordFilter {
        
        @Override
        public boolean accept(MkvDataOutput buffer, MkvRecord rec, int[] mask,
                boolean snapshot) throws IOException {
            flushMessage(buffer);
            return true;
        }
    }

    /**
     * A shared instance. It holds no state, so every caller can pass the same object.
     */
    public DirectSender directSender = new DirectSender();

	
	/**
	 * Delegates with errchanged and prefetch false.
	 */
	public final void sendRecord(MkvRecord rec, int[] mask, int[] cmask, byte snapshot, int obj_id, String remote_component, String path, int[] acceptedMask, RecordFilter sender, boolean supportOptmization)
	    throws IOException, MkvException {
	    sendRecord(rec, mask, cmask, snapshot, obj_id, remote_component, path, acceptedMask, false, false, sender, supportOptmization);
	}
	
	public final void sendRecord(MkvRecord rec, int[] mask, int[] cmask,
	        byte snapshot, int obj_id, String remote_component,
	        CharSequence path, int[] acceptedMask, boolean errchanged, boolean prefetch, RecordFilter sender, boolean supportOptmization) throws IOException, MkvException {
	    // Takes the error code and message from the record itself.
	    sendRecord(rec, mask, cmask, snapshot, obj_id, remote_component, path, acceptedMask, errchanged, rec.getErrorCode(), rec.getErrorMessage(), 
	            prefetch, sender, supportOptmization);
	}
	
	/**
	 * Writes the record fields selected by mask and hands the message to
	 * sender. Nothing is sent when there is no field data, no error and
	 * errchanged is false.
	 */
	
	public final void sendRecord(MkvRecord rec, int[] mask, int[] cmask,
	        byte snapshot, int obj_id, String remote_component,
	        CharSequence path, int[] acceptedMask, boolean errchanged, byte err_code, CharSequence err_message, boolean prefetch, RecordFilter sender, boolean supportOptmization) throws IOException, MkvException {
		MkvDataOutput dout = getBuffer();

		// The field values are read into a pooled buffer, because the thread buffer is reset by
		// beginMessage below. The finally block returns it to the pool on every path, including
		// exceptions.
		MkvDataOutput sup_buffer = mkv.getConnectionManager().acquire();
		AsciiBuffer err_msg = null;
		try {
			String supdet = null;
			// Holding the record's lock keeps the field read, the logged description and the name,
			// timestamps and checksum written below consistent with one another while other
			// threads change the record.
			synchronized (rec) {
				// readFrom stops at the space returned by availableSpace and reports how many
				// selected fields it left out. That count is only logged, and the partial update
				// is still sent.
				int nSkippedFields = rec.readFrom(sup_buffer, mask, availableSpace(rec.getName(), mask, err_message));
				if (nSkippedFields != 0 && (mkv.log != null && mkv.isLevelEnabled(100))) {
					mkv.log.add(100, 
							"PSH::ERROR Skipped "+nSkippedFields+" fields in supplying {" + rec.getName()+"} due to max size limit on connection");
				}
		        
				// An error buffer is created only when there is error text or a non-zero code. A
				// null message becomes an empty string, and writeRecordFields then substitutes its
				// default text when the code is non-zero.
				if ((err_message != null && err_message.length() > 0) || err_code != 0) {
				    err_msg = new AsciiBuffer();
				    err_msg.setChars(err_message != null ? err_message : "");
				}
				
				if (mkv.isLogLevelOrTraced(-1, rec)) {
					supdet = MkvRecordImpl.describe(
							rec.getMkvType(), rec.getSupply(),
							false, snapshot != 0, cmask, mask);
					mkv.log
					.add("PSH::SUP " + rec.getName() + " --> "
							+ remote_component + " "
							+ (supdet != null ? supdet : ""));				
				}
				
				// A message is built only if it carries field data, an error, or an explicit error
				// change. A clean update with nothing selected produces no traffic.
				if (sup_buffer.size() > 0 || err_msg != null || errchanged) {
					// Write the message header in the output buffer:
					beginMessage(dout, 14);
							
					writeRecordFields(dout, rec.getName(), sup_buffer, mask,
							(byte) 1, snapshot, rec.getLastTStamp(), err_code, err_msg, 
							rec.getChecksum(), (byte) 1, obj_id, rec.getLastMUTStamp(), path, acceptedMask, rec.isForceName(), prefetch, supportOptmization);	
					sender.accept(dout, rec, mask, snapshot != 0);
					counters.incSupOut();
				}
			}
		} finally {
		    // The error buffer is released to the session manager and the field buffer to the
		    // connection manager, each only when it was obtained in this call.
		    if (err_msg != null) mkv.getSessionManager().release(err_msg);
			mkv.getConnectionManager().release(sup_buffer);
		}
	}

	/**
	 * Writes the record message fields (name, supply buffer, mask and the
	 * optional attributes that are set) into out.
	 * @throws IOException
	 */
	
    public final void writeRecordFields(MkvDataOutput out, String obj,
            MkvDataOutput message, int[] mask,
            byte type, byte snapshot, int tstamp,
            byte errcode, CharSequence errmsg,
            int checksum, byte tunnelledtype, int obj_id,
            double muts, String path, int[] acceptedMask, boolean prefetch, boolean supportOptmization) throws IOException {
        // Delegates with forceName false. The String path is accepted here as a CharSequence.
        writeRecordFields(out, obj, message, mask, type, snapshot, tstamp, errcode, errmsg, checksum, tunnelledtype, obj_id, muts, path, acceptedMask, false, prefetch, supportOptmization);
    }
	
	/**
	 * The parameter out is the message buffer and hides the socket-writer field of the same name
	 * inside this method. Field ids 0 to 14 are written in ascending order. Fields 1, 2 and 3 are
	 * always present, and the rest appear only when non-zero, non-null or true.
	 */
	public final void writeRecordFields(MkvDataOutput out, String obj,
	        MkvDataOutput message, int[] mask,
	        byte type, byte snapshot, int tstamp,
	        byte errcode, CharSequence errmsg,
	        int checksum, byte tunnelledtype, int objId,
	        double muts, CharSequence path, int[] acceptedMask, boolean forceName, boolean prefetch, boolean supportOptimization) throws IOException {
		if (obj != null) {
		    // The name is sent only when there is no object id or the caller forces it, so a
		    // receiver that knows the id gets the shorter form.
		    if (objId == 0 || forceName) {
		        out.writeByte(0);
		        out.writeInt(obj.length() + 1);
		        out.writeCString(obj);
		    }
		}
		// The field data is copied as-is, with its exact size and no trailing zero, unlike
		// writeField's MkvDataOutput overload.
		out.writeByte(1);
		out.writeInt(message.size());
		out.write(message.getBuffer(), 0, message.size());
		out.writeByte(2);
		// The mask's encoding, including any length it needs, is chosen inside writeMaskedInts
		// according to supportOptimization. This method writes only the id byte before it.
		out.writeMaskedInts(supportOptimization, mask);
		out.writeByte(3);
		out.writeInt(1);
		out.writeByte(type);
		if (snapshot != 0) {
			out.writeByte(4);
			out.writeInt(1);
			out.writeByte(snapshot);
		}
		if (tstamp != 0) {
		    out.writeByte(5);
		    out.writeInt(4);
		    out.writeInt(tstamp);
		}
		if (errcode != 0) {
			out.writeByte(6);
			out.writeInt(1);
			out.writeByte(errcode);
			// A non-zero code with no text gets the text "error", so field 7 always follows field
			// 6. For code 5 and a null message, field 7 is sent with length 6.
			if (errmsg == null || errmsg.length() == 0) errmsg = "error";
		}
        if (errmsg != null && errmsg.length() > 0) {
		    out.writeByte(7);
			// The length is the character count plus one, so this count is exact only for text
			// where each character takes one byte.
			out.writeInt(errmsg.length()+1);
		    out.writeZeroTerminated(errmsg);
		}
		if (checksum != 0) {
			out.writeByte(8);
			out.writeInt(4);
			out.writeInt(checksum);
		}
		if (tunnelledtype != 0) {
			out.writeByte(9);
			out.writeInt(1);
			out.writeByte(tunnelledtype);
		}
		if (objId != 0) {
			out.writeByte(10);
			out.writeInt(4);
			out.writeInt(objId);
		}
		// A modification stamp of exactly 0.0 means none, and the field is omitted.
		if (muts != 0) {
		    out.writeByte(11);
		    out.writeInt(8);
		    out.writeDouble(muts);
		}
		if (path != null && path.length() != 0) {
		    out.writeByte(12);
		    out.writeInt(path.length()+1);
		    out.writeZeroTerminated(path);
		}
		if (acceptedMask != null) {
			out.writeByte(13);
			out.writeInt(acceptedMask.length*4);
			out.writeIntArray(acceptedMask);
		}
		if (prefetch) {
		    out.writeByte(14);
		    out.writeInt(1);
		    out.writeByte((byte)1);
		}
	}

	/**
	 * Sends a chain request; the chain name is sent only when obj_id is 0,
	 * otherwise the object id is sent.
	 */
	public final void sendChainRequest(String chain, String record, int pos, byte type, int obj_id) throws IOException {
		// The chain is identified either by name in field 0 or by id in field 4, never both. A
		// null record name is sent as an empty string, so field 1 is always present.
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 18);
		if (obj_id == 0)
		    writeField(dout, 0, chain);
		writeField(dout, 1, record == null ? "" : record);
		writeField(dout, 2, pos);
		writeField(dout, 3, type);
		if (obj_id != 0)
		    writeField(dout, 4, obj_id);
		flushMessage(dout);
		counters.incChainOut();
	}

	/**
	 * This function is a convenience method that permits to perform a function
	 * call using an MkvSupply object holding the arguments of the function.
	 */
	
	public final void sendFunctionCall(CharSequence fun, CharSequence remote, CharSequence path, int id, MkvSupply sup, int obj_id, MkvCallerInfoImpl info) throws IOException,
	        MkvException
	{
		// Builds the function call (class 19). The name is left out when the remote object id is
		// known. The arguments are written as a supply record in field 4, and caller information
		// is appended as fields 9 to 11 when provided.
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 19);
		if (obj_id == 0) 
			// Function name
		    writeField(dout, 0, fun);
		writeField(dout, 1, remote);
		writeField(dout, 2 , path);
		writeField(dout, 3,
		        id); // The id of the request
		writeField(dout, 4, sup); // The function
						// arguments
		
		if (obj_id != 0) {
		    writeField(dout, 8, obj_id);
		}
		
		if (info != null) {
		    writeCallerInfo(dout, info);
		}

		// The size is checked only after the whole message is encoded. An oversized call throws
		// before anything reaches the writer, and the counter is not incremented.
		if (dout.size() > out.getDtBlockSize()) throw new MkvInvalidSupplyException("Supply too long"); 
		flushMessage(dout);
		counters.incFcOut();
	}
	
	/**
	 * Sends a function call whose arguments are given as separate buffers of
	 * types, lengths and values. Throws MkvInvalidSupplyException when the
	 * message exceeds the maximum block size.
	 */
	
	public final void sendFunctionCall(CharSequence fun, CharSequence remote, CharSequence path, int id , int argc, MkvDataOutput types, MkvDataOutput lenghts, MkvDataOutput values, int obj_id, MkvCallerInfoImpl info) throws IOException,
	        MkvException
	{
		// The argument-list form of the call. Fields 5, 6 and 7 copy the types, lengths and values
		// buffers byte for byte. An empty buffer still produces its field, with length zero.
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 19);
		if (obj_id == 0)
		    writeField(dout, 0, fun);		// Function name
		writeField(dout, 1, remote);
		writeField(dout, 2, path);
		writeField(dout, 3, id); // The id of the request
		writeField(dout, 4, argc); // The number of
						// arguments
		writeField(dout, 5, types.getBuffer(), 0, types.size());
		writeField(dout, 6, lenghts.getBuffer(), 0, lenghts.size());
		writeField(dout, 7, values.getBuffer(), 0, values.size());
		if (obj_id != 0)
		    writeField(dout, 8, obj_id);
        if (info != null) {
            writeCallerInfo(dout, info);
        }

		// Same limit and behaviour as the supply-based overload: the call is rejected before
		// sending.
		if (dout.size() > out.getDtBlockSize()) throw new MkvInvalidSupplyException("Supply too long"); 
		flushMessage(dout);					
		counters.incFcOut();
	}

    /**
     * Shared by both sendFunctionCall overloads. sendRequestStatus writes the same three fields
     * inline.
     */
    private void writeCallerInfo(MkvDataOutput dout, MkvCallerInfoImpl info) throws IOException,
            MkvException {
        writeField(dout, 9, info.getCallerName());
        writeField(dout, 10, info.getRegistrationToken());
        writeField(dout, 11, info.getInetAddress());
    }

    public final void sendFunction(FunctionCall freq, MkvSupply sup) throws IOException, MkvException
	{
		MkvFunction fun = freq.getFunction();
		// Functions that allow compressed calls send their arguments as one supply record. The
		// others get the three parallel buffers built by sendFunctionArgs.
		if (fun.getCompressedCallAllowed()) {
			sendFunctionSupply(freq, sup);
		}
		else {
			sendFunctionArgs(freq, sup);
		}
	}
	
	final void sendFunctionSupply(FunctionCall freq, MkvSupply sup) throws IOException, MkvException {
		MkvFunction fun = freq.getFunction();
		// The name, remote id and caller information come from the call request. The remote id
		// decides whether the name is sent.
		sendFunctionCall(fun.getName(), freq.getRemote(),
				freq.getPath(),freq.getId(), sup, fun.getRemoteId(), (MkvCallerInfoImpl)freq.getCallerInfo());
	}
	
	final void sendFunctionArgs(FunctionCall freq, MkvSupply sup) throws IOException, MkvException {
		MkvFunction fun = freq.getFunction();
	
		// Three pooled buffers collect one type byte, one 4-byte length and one value per
		// argument. They are released in the finally block even if encoding throws.
		MkvDataOutput types = mkv.getConnectionManager().acquire();
		MkvDataOutput lenghts = mkv.getConnectionManager().acquire();
		MkvDataOutput values = mkv.getConnectionManager().acquire();
		try {

			int argc = 0;
			int i = sup.firstIndex();
			// Walks the supply from firstIndex through nextIndex until a negative index comes
			// back. For a string "ab" followed by an int 7, types receives 0 then 2, lengths
			// receives the string's encoded length then 4, values receives "ab" with its
			// terminator then 7, and argc ends at 2.
			while (i>=0) {
				int type = sup.getType(i).intValue();
				switch(type) { 
				case 0: { // Char* String
					CharSequence s = sup.getCharSequence(i);
					lenghts.writeInt(MkvDataOutput.encodedLength(s, mkv.supportsUnicode()));
					types.writeByte(type);
					values.writeZeroTerminated(s);
					break; }
				case 1: 
					lenghts.writeInt(8);
					types.writeByte(type);
					values.writeDouble(sup.getDouble(i));
					break;
				case 2: 
				case 3: 
				case 4: 
					lenghts.writeInt(4);
					types.writeByte(type);
					values.writeInt(sup.getInt(i));
					break;
				}
				i = sup.nextIndex(i);
				argc ++;
			}	
			sendFunctionCall(fun.getName(), freq.getRemote(),
					freq.getPath(),freq.getId(), argc, types, lenghts, values, fun.getRemoteId(), (MkvCallerInfoImpl)freq.getCallerInfo());
		}
		finally {
			mkv.getConnectionManager().release(types);
			mkv.getConnectionManager().release(lenghts);
			mkv.getConnectionManager().release(values);
		}
	}

	/**
	 * Writes and sends a function result message with the result value and
	 * the additional arguments given as types, lengths and values buffers.
	 */
	
	public final void writeFunctionResult(CharSequence fun, CharSequence path, CharSequence remote, int id , byte errcode, CharSequence err, MkvDataOutput res, int argc, MkvDataOutput types, MkvDataOutput lenghts, MkvDataOutput values, int obj_id) throws IOException, MkvInvalidSupplyException
	{
		// Builds the result message (class 20). res must be non-null, since its buffer is always
		// copied into field 6. The types, lengths and values fields are optional, and the name is
		// left out when the remote object id is non-zero.
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 20);
		if (obj_id == 0) writeField(dout, 0, fun); // Function name
		writeField(dout, 1, path);
		writeField(dout, 2, remote);
		writeField(dout, 3, id); // The id of the request
		writeField(dout, 4, errcode); // The error code
		if (err != null) writeField(dout, 5, err); // The error
						// message
		writeField(dout, 6, res.getBuffer(), 0, res.size()); // The
										// function
										// result
		writeField(dout, 7, argc); // The number of
						// arguments
		if (types != null)
			writeField(dout, 8, types.getBuffer(), 0, types.size());
		if (lenghts != null)
			writeField(dout, 9, lenghts.getBuffer(), 0, lenghts.size());
		if (values != null)
			writeField(dout, 10, values.getBuffer(), 0, values.size());
		
		if (obj_id != 0) {
			writeField(dout, 11, obj_id);
		}
		
		// Checked after encoding, so an oversized result throws and nothing is sent.
		if (dout.size() > out.getDtBlockSize()) throw new MkvInvalidSupplyException("Supply too long");
		flushMessage(dout);
		
	}
	
	/**
	 * Send function result.
	 */
	public final void sendFunctionResult(FunctionCall freq, byte errcode, String err, MkvSupply res, int obj_id) throws IOException, MkvException {
		// Four pooled buffers hold the first result value, the extra values, their type bytes and
		// their lengths. All four are released in the finally block.
		MkvDataOutput value = mkv.getConnectionManager().acquire();
		int argc = 0;
		MkvDataOutput values = mkv.getConnectionManager().acquire();
		MkvDataOutput types = mkv.getConnectionManager().acquire();
		MkvDataOutput lenghts = mkv.getConnectionManager().acquire();
		try {
			if (res != null) {
				try {
					int idx;
					// Index 0 is the function's return value. It is written without a type byte or
					// length, and type 0 reads it as a character sequence.
					switch(res.getType(0).intValue()) { 
					case 0:
						value.writeZeroTerminated(res.getCharSequence(0));
						break;
					case 1:
						value.writeDouble(res.getDouble(0));
						break;
					case 2: 
					case 3: 
					case 4:
						value.writeInt(res.getInt(0));
						break;
					}
					
					// marker records where the previous extra value ended, so each length is the
					// number of bytes that value really took, terminator included. A string taking
					// 3 bytes followed by an int gives lengths 3 then 4.
					int marker = 0;
					for(idx = res.nextIndex(0); idx!=-1; idx = res.nextIndex(idx)) {
						switch(res.getType(idx).intValue()) { 
						case 0:
							values.writeZeroTerminated(res.getCharSequence(idx));
							types.writeByte(0);
							break;
						case 1:
							values.writeDouble(res.getDouble(idx));
							types.writeByte(1);
							break;
						case 2:
							values.writeInt(res.getInt(idx));
							types.writeByte(2);
							break;
						case 3:
							values.writeInt(res.getInt(idx));
							types.writeByte(3);
							break;
						case 4:
							values.writeInt(res.getInt(idx));
							types.writeByte(4);
							break;
						}
						lenghts.writeInt(values.size()-marker);
						marker = values.size();
						argc++;
					}
				} catch (MkvException e) {
					throw e;
				}
			}			
			// The name is passed as null when the remote object id is set, which also drops field
			// 0. The path comes from the request's parent path.
			writeFunctionResult(obj_id != 0 ? null : freq.function
					.getName(), freq.getParentPath(), freq.getRemote(), freq
					.getId(), errcode, err, value, argc, types, lenghts,
					values, obj_id);

		} finally {
			mkv.getConnectionManager().release(lenghts);
			mkv.getConnectionManager().release(types);
			mkv.getConnectionManager().release(values);
			mkv.getConnectionManager().release(value);
		}
	}
	
	/**
	 * Sends a request status message for object obj with the given status
	 * code and supply buffer. Throws MkvInvalidSupplyException when the
	 * message exceeds the maximum block size.
	 */
	
	public final void sendRequestStatus(CharSequence obj, byte code, CharSequence path, CharSequence remote, int id, MkvDataOutput supply, byte tunnelledtype, int obj_id, MkvCallerInfoImpl info) throws IOException,
	        MkvException
	{
		// Builds the request status message (class 21). The object name is sent only without an
		// object id. The supply buffer is copied as field 5, and caller information is appended as
		// fields 9 to 11 when given.
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 21);
		if (obj_id == 0)
		    writeField(dout, 0, obj); // Object name
		writeField(dout, 1, code); // Status code
		writeField(dout, 2, id);
		writeField(dout, 3, path);
		writeField(dout, 4, remote);
		writeField(dout, 5, supply.getBuffer(), 0, supply.size()); // Supply record
		writeField(dout, 7, tunnelledtype);
		if (obj_id != 0)
		    writeField(dout, 8, obj_id);
		
		if (info != null) {
		    writeField(dout, 9, info.getCallerName());
		    writeField(dout, 10, info.getRegistrationToken());
		    writeField(dout, 11, info.getInetAddress());
		}

		
		
		// An oversized status throws before sending, and the counter is not incremented.
		if (dout.size() > out.getDtBlockSize()) throw new MkvInvalidSupplyException("Supply too long");
		flushMessage(dout);
		counters.incTrOut();
	}
	
	/**
	 * Sends a request status message carrying the fields of supply selected
	 * by mask for the record obj.
	 */
	
	public final void sendRecordSupply(MkvRecord obj, String caller, int id, MkvSupply supply, int[] mask, MkvCallerInfoImpl info) throws IOException, MkvException
	{
	    MkvDataOutput sup_buffer = mkv.getConnectionManager().acquire();
	    MkvDataOutput supply_message = mkv.getConnectionManager().acquire();
	    try {
	        // The selected values go into one pooled buffer. A second pooled buffer then wraps
	        // them in a complete record-update message, starting with class byte 14.
	        writeSupply(sup_buffer, supply, mask);
	        supply_message.writeByte(14);
	        // Object id 0 here forces the name into the nested record, so the nested record can be
	        // read without the outer message's id.
	        writeRecordFields(supply_message, obj.getName(), sup_buffer, mask, (byte) 1, (byte)0, 0, (byte)0, null, 0, (byte)0, 0, 0, null, null, false, false);
	        // The caller's name is passed in the path slot (field 3) and the remote as an empty
	        // string. The nested record message becomes field 5 of the status.
	        sendRequestStatus(obj.getName(), (byte) 1, caller,
	                "", id, supply_message, (byte) 1, obj.getRemoteId(), info);
	    }
	    finally {
	        mkv.getConnectionManager().release(sup_buffer);
	        mkv.getConnectionManager().release(supply_message);
	    }
	    
	}

	/**
	 * Sends a function error reply for request id with the given code and
	 * message.
	 */
	
	public final void sendFunctionError(int id, CharSequence path, CharSequence rem, byte code, CharSequence msg) throws IOException,
	        MkvInvalidSupplyException
	{
		// Builds the error reply (class 22). A null path, remote or message leaves its field out.
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 22);
		writeField(dout, 0, id);
		writeField(dout, 1, path);
		writeField(dout, 2, rem);
		writeField(dout, 3, code);
		writeField(dout, 4, msg);
		// Rejected before sending when larger than the block size.
		if (dout.size() > out.getDtBlockSize()) throw new MkvInvalidSupplyException("Supply too long");
		flushMessage(dout);
	}

	public final void sendTimeRequest(byte req, int time) throws IOException
	{
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 23);
		writeField(dout, 0, req);
		writeField(dout, 1, time);
		flushMessage(dout);
	}

	public final void sendKey(String key) throws IOException {
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 26);
		writeField(dout, 0, key);
		flushMessage(dout);
	}

	public final void sendLoginWithToken(String key, String tempToken, String host, String license, int isRemote ,  String otp ) throws IOException {
		MkvDataOutput dout = getBuffer();
		beginMessage(dout, 28);

		writeField(dout, 0, key);
		writeField(dout, 1, tempToken);
		// Null host and one-time-password values become empty strings, so fields 2 and 5 are
		// always present. Null key, token or license omit their fields.
		writeField(dout, 2, host != null ? host : "");

		writeField(dout, 3, license);
		writeField(dout, 4, isRemote);
		writeField(dout, 5, otp != null ? otp : "");

		flushMessage(dout);
	}
	
	/**
	 * The four parameter messages share one layout and differ only in class byte: 38, 40, 42 and
	 * 44.
	 */
	public final void sendRequestParams(int requestId, Map<String,String> requestParameters) throws IOException {
	    writeRequestParams(38, requestId, requestParameters);
	}
	
    public final void sendReplyParams(int requestId, Map<String,String> requestParameters) throws IOException {
        writeRequestParams(40, requestId, requestParameters);
    }
    
    public final void sendRequestStatusParams(int requestId, Map<String,String> requestParameters) throws IOException {
        writeRequestParams(42, requestId, requestParameters);
    }
    
    public final void sendReplyStatusParams(int requestId, Map<String,String> requestParameters) throws IOException {
        writeRequestParams(44, requestId, requestParameters);
    }

    public final void sendServiceRequest(int requestId, String replyURL, String context, String serviceId, String compType, String host,
            String hwInfo, String extraParameters) throws IOException {
        MkvDataOutput dout = getBuffer();
        beginMessage(dout, 50);

        writeField(dout, 0, requestId );
        writeField(dout, 1, replyURL);
        writeField(dout, 2, context);
        writeField(dout, 3, serviceId);
        writeField(dout, 4, compType);
        writeField(dout, 5, host );
        writeField(dout, 6, hwInfo );
        // Field 7 is always the constant 0.
        writeField(dout, 7, 0);
        writeField(dout, 8, extraParameters);
        flushMessage(dout);
    }

    /**
     * Writes the request id and the map-of-strings field. The map has no null check here, so
     * callers must pass a map, even an empty one.
     */
    private final void writeRequestParams(int messageType, int requestId, Map<String,String> requestParameters)
            throws IOException {
        MkvDataOutput dout = getBuffer();
        beginMessage(dout, messageType);
        
        writeField(dout, 0, requestId);
        writeField(dout, 1, requestParameters);

        flushMessage(dout);
    }

    /**
     * Request and release share the same three fields and differ only in class byte, 30 versus 32.
     */
    public final void sendLicenseRequest(String token, String license, int nlicense) throws IOException {
        MkvDataOutput dout = getBuffer();
        beginMessage(dout, 30);

        writeField(dout, 0, token );
        writeField(dout, 1, license);
        writeField(dout, 2, nlicense);
        flushMessage(dout);
    }

    public final void sendLicenseRelease(String token, String license, int nlicense) throws IOException {
        MkvDataOutput dout = getBuffer();
        beginMessage(dout, 32);
        
        writeField(dout, 0, token );
        writeField(dout, 1, license);
        writeField(dout, 2, nlicense);
        flushMessage(dout);
    }

    /**
     * Builds the session login (class 34). It has the same fields as sendLogin minus the password,
     * so every later id is one lower. It adds an on-behalf-of flag byte in field 18 and the token
     * in field 19.
     */
    final void sendSessionLogin(String User, String Comp, String Host,
            int port, String Type, int vers, int applVers, boolean routing,
            String config, String pubKey, String hwinfo, int pid, String services, 
            int regmask, boolean bridge, boolean onBehalfOf, String token) throws IOException {
        MkvDataOutput dout = getBuffer();
        beginMessage(dout, 34);
        
        writeField(dout, 0, User);
        writeField(dout, 1, Comp);
        writeField(dout, 2, Host);
        writeField(dout, 3, port);
        writeField(dout, 4, Type);
        writeField(dout, 5, vers);
        writeField(dout, 6, applVers);
        writeField(dout, 7, (byte) 0);
        writeField(dout, 8, "CS");
        writeField(dout, 9, routing ? 1 : 0);
        writeField(dout, 10, config);
        writeField(dout, 11, (byte) 1);
        writeField(dout, 12, pubKey);
        writeField(dout, 13, hwinfo);
        writeField(dout, 14, pid);
        writeField(dout, 15, services);
        writeField(dout, 16, regmask);
        writeField(dout, 17, bridge ? 1 : 0);
        writeField(dout, 18, (byte) (onBehalfOf ? 1 : 0));
        writeField(dout, 19, token);
        flushMessage(dout);

    }
    
    /**
     * A null token or component name leaves its field out.
     */
    final void sendTokenRequest(String token, String Comp) throws IOException {
        MkvDataOutput dout = getBuffer();
        beginMessage(dout, 36);

        writeField(dout, 0, token);
        writeField(dout, 1, Comp);
        flushMessage(dout);
    }

}
