/*
 * Serializes outgoing protocol messages and hands each finished message to the socket block writer
 * as one packet. Each public writer follows the same path: getOutBlock fetches the calling
 * thread's buffer, startMessage resets it and writes a one-byte message class, and field records
 * of a one-byte id, a four-byte length and a payload are appended. stopMessage then passes the
 * buffer's bytes to writeMsgPacket. startMessage has to come first because it clears the buffer.
 * Some writers compare the assembled size against the writer's maximum block size before sending,
 * and either return false or throw. The statistics record and the counters dwl_id and p2p_id are
 * the only mutable state shared between calls; both counters are updated under the instance lock.
 */
package com.selvolix.mkv;

import com.selvolix.OSP.ASocketChannelDTBlockWriter;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.net.CLS;
import com.selvolix.table.CT_CONNECTION_STAT_Record;
import com.selvolix.utils.Bits;
import com.selvolix.utils.Dea;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.MkvStringBuffer;
import com.selvolix.utils.MkvUnicodeBuffer;
import com.selvolix.utils.OutputByteBuffer;

import java.io.IOException;
import java.nio.charset.Charset;

class NetOutputStream {
	
	private static final byte PSH_SUPPLY_ERR_TRUNCATED_DATA = 23;
	/**
	 * Used to measure the UTF-8 byte length of String field values when the Mkv instance reports
	 * Unicode support.
	 */
	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	/**
	 * Last ID returned by publishIdleGetID; it is read and replaced under the instance lock so
	 * successive IDs strictly increase.
	 */
	private int dwl_id; 
	private final ASocketChannelDTBlockWriter out;
	private final Mkv mkv;
	/**
	 * Default mode for the no-argument flush, read once in the constructor.
	 */
	private final boolean tcp_synchsend;
	/**
	 * One OutputByteBuffer per calling thread, so messages built concurrently by different threads
	 * never share a staging buffer. Each buffer is reused for every message that thread sends, and
	 * startMessage clears it.
	 */
	private final ThreadLocal dout_tls = 
		new ThreadLocal() {
			protected synchronized Object initialValue() {
				OutputByteBuffer res	= new OutputByteBuffer(mkv);
				return res;
			}
	};
	/**
	 * Outgoing message counters. They are incremented only after stopMessage returns, so a message
	 * rejected by a size check or failing in the writer is not counted.
	 */
	private final CT_CONNECTION_STAT_Record stat = new CT_CONNECTION_STAT_Record();
	private final OutputByteBuffer getOutBlock() {
		return (OutputByteBuffer) dout_tls.get();
	}

	/**
	 * Derives an ID from the local time divided by 1000, but never returns a value at or below the
	 * previous one. Example: if the time yields 1000 and dwl_id is already 1000, the result is
	 * 1001, and a third call in that second gives 1002.
	 */
	private synchronized int publishIdleGetID() {
		int now = (int)Math.abs(MkvDate.getLocaltime() / 1000);
		if (now <= dwl_id)
			now = dwl_id + 1;
		dwl_id = now;
		return now;
	}

	public NetOutputStream(Mkv mkv, ASocketChannelDTBlockWriter out) {
		super();
		this.out = out;
		this.mkv = mkv;
		// Only the value 1 of the "dtsyncsend" property enables synchronous flushing; any other
		// value leaves it off.
		this.tcp_synchsend = mkv.getProperties().getIntProperty("dtsyncsend") == 1 ? true : false;
	}

	
	/**
	 * Returns the connection statistics
	 * @return
	 */
	public final CT_CONNECTION_STAT_Record getStat() {
		// Returns the live record that the write methods keep incrementing, so callers see later
		// updates.
		return stat;
	}

	/** Close stream
	 */
	public void close() {
		out.close();
	}

	public void flush() throws IOException {
		// Uses the mode fixed at construction from the "dtsyncsend" property.
		flush(tcp_synchsend);
	}

	public void flush(boolean tcpsynch) throws IOException {
		// The argument overrides the configured mode for this one flush only.
		out.flush(tcpsynch);
	}

	/**
	 * This and the queue and size getters below delegate straight to the block writer and keep no
	 * state of their own.
	 */
	public boolean isCongested() {
		return out.isCongested();
	}

	public int getPending() {
		return out.getPendingBytes();
	}
	
	public int getQueuePoolSize() {
		return out.getQueuePoolSize();
	}
	
	public void setMaxqueuesize(int newsize) {
		out.setMaxqueuesize(newsize);
	}

	public int getMaxqueuesize() {
		return out.getMaxqueuesize();
	}

	/**
	 * This is the limit that writePublish, writeFunCallReq, writeFunCallRes and
	 * writeTransactionReq compare the assembled message size against.
	 */
	public int getMaxBlockSize() {
		return out.getMaxBlocksize();
	}

	// ------------------------------------------------------------------------- //
	//                          Private utilities  
	// ------------------------------------------------------------------------- //
	private final void startMessage(OutputByteBuffer dout, int cls)
		throws IOException {
		// Discards whatever the previous message left in this thread's reused buffer; anything
		// appended before this call is lost.
		dout.reset();
		// The class byte is the first byte of every packet and precedes all field records.
		dout.writeByte(cls);
	}

	private final void stopMessage(OutputByteBuffer dout) 
		throws IOException {
		// Sends the whole buffer from offset 0, so the packet includes the class byte written by
		// startMessage.
		out.writeMsgPacket(dout.getByteArray(),0,dout.size()); 
	}
	
	/**
	 * Field layout is id byte, four-byte length, payload. For a byte value the length is 1, so id
	 * 3 with value 5 adds 6 bytes.
	 */
	private final void writeFieldByte(OutputByteBuffer dout, int fId, byte value) 
		throws IOException {
		dout.writeByte(fId);
		dout.writeInt(1);
		dout.writeByte(value);
	}

	/**
	 * An int field always declares length 4 and adds 9 bytes in total.
	 */
	private final void writeFieldInt(OutputByteBuffer dout, int fId, int value)	
		throws IOException {
		dout.writeByte(fId);
		dout.writeInt(4);
		dout.writeInt(value);
	}

	/**
	 * A null array writes nothing, so the field is absent from the message. The length is the
	 * element count times 4; two ints declare 8.
	 */
	private final void writeFieldIntArray(OutputByteBuffer dout, int fId, int[] value)
		throws IOException {
		if(value == null) return;
		dout.writeByte(fId);
		dout.writeInt(value.length * 4);
		dout.writeInts(value);
	}


	/**
	 * A double field declares length 8 and adds 13 bytes.
	 */
	private final void writeFieldReal(OutputByteBuffer dout, int fId, double value) 
		throws IOException {
		dout.writeByte(fId);
	    dout.writeInt(8);
		dout.writeDouble(value);
	}

	/**
	 * The array must be non-null here; its full length is written and copied.
	 */
	private final void writeFieldBytes(OutputByteBuffer dout, int fId, byte[] value)
		throws IOException {
		dout.writeByte(fId);
		dout.writeInt(value.length);
		dout.write(value,0,value.length);
	}


	/**
	 * The id byte is always written. When count is zero or negative the field carries length 0 and
	 * no payload; otherwise count bytes starting at start are copied.
	 */
	private final void writeFieldBytes(OutputByteBuffer dout, int fId, byte[] value, int start, int count)
		throws IOException {
		dout.writeByte(fId);
		if(dout == null || count <= 0){ 
			dout.writeInt(0);
		} else { 
			dout.writeInt(count);
			dout.write(value,start, count); 
		}
	}

	/**
	 * A null value omits the field entirely. The length counts the trailing zero byte and uses the
	 * char count, so "abc" declares 4.
	 */
	private final void writeFieldString(OutputByteBuffer dout, int fId, String value) 
		throws IOException {
		if(value == null) return;
		dout.writeByte(fId);
		dout.writeInt(value.length() + 1);
		dout.writeCString(value);
	}

	/**
	 * Same framing as the String overload; the length comes from the buffer's length() plus one
	 * for the terminator.
	 */
	private final void writeFieldString(OutputByteBuffer dout, int fId, MkvStringBuffer value) 
		throws IOException {
		if(value == null) return;
		dout.writeByte(fId);
		dout.writeInt(value.length() + 1);
		dout.writeCString(value);
	}

	/**
	 * For an MkvUnicodeBuffer the length is its encoded byte count plus one, so multi-byte
	 * characters are counted by size. Any other sequence uses the char count plus one.
	 */
	private final void writeFieldString(OutputByteBuffer dout, int fId, CharSequence value) 
	throws IOException {
		if(value == null) return;
		dout.writeByte(fId);
		if (value instanceof MkvUnicodeBuffer) {
			dout.writeInt(((MkvUnicodeBuffer)value).byteArrayLength() + 1);
		} else {
			dout.writeInt(value.length() + 1);
		}
		dout.writeCString(value);
	}
	
	/**
	 * Copies another buffer's bytes and appends a zero byte, so the declared length is size()+1.
	 * An empty buffer therefore yields a one-byte field.
	 */
	private final void writeFieldString(OutputByteBuffer dout, int fId, OutputByteBuffer value) 
		throws IOException {
		if(value == null) return;
		dout.writeByte(fId);
		dout.writeInt(value.size() + 1);
		dout.write(value);
		dout.writeByte(0);
	}

	// ------------------------------------------------------------------------- //
	//                            Public write
	// ------------------------------------------------------------------------- //
	/** Writes a registration request on the connection
	 *
	 * @parm  User       l'user des clients
	 * @parm  Pwd        password des usagers
	 * @parm  Comp       Nom du "object space"
	 * @parm  Host       nom de la machine hote
	 * @parm  port       port TCP/IP d'ecoute
	 * @parm  Type       Type du component
	 * @parm  vers       Version du protocole
	 * @parm  applVers   Version du protocole specifique
	 * @parm  pubkey     cle du composant 
	 * @parm  hwinfo     Hardware Info
	 * @parm  pid        ID of this system process
	 * @parm  services   Registered services
	 * @parm  regmask    registration mask
	 * @parm  bridge     this component is a bridge
	 */
	final void
	writeRegReq(String  User,
				String  Pwd,
				String  Comp,
				String  Host,
				int port,
				String  Type,
				int vers,
				int applVers,
				boolean supports_routing,
				String version,
				String pubkey, 
				String hwinfo, 
				int pid, 
				String services, 
				int regmask, 
				boolean bridge) 
		throws IOException {
		// Field ids 0 to 19 are written in fixed order. The password appears twice, in the two
		// forms produced below.
		OutputByteBuffer dout = getOutBlock();
		// Field 1 carries the bytes of the Dea object's toString. Field 19 carries its
		// toFullString after a literal prefix.
		Dea pdea = new Dea(Pwd,true);
		byte[] p = pdea.toString().getBytes();
		String pext = "mkvdes:" + pdea.toFullString();

		startMessage(dout, CLS.NET_EVN_REGISTRATION_REQ);
		writeFieldString(dout, 0, User);
		writeFieldBytes(dout, 1, p);
		writeFieldString(dout, 2, Comp);
		writeFieldString(dout, 3, Host);
		writeFieldInt(dout, 4, port);
		writeFieldString(dout, 5, Type);
		writeFieldInt(dout, 6, vers);
		writeFieldInt(dout, 7, applVers);
		// Fields 8 and 12 are constant bytes (0 and 1), and field 9 is the constant string "CS";
		// none depends on the arguments.
		writeFieldByte(dout, 8, (byte)0);
		writeFieldString(dout, 9, "CS");
		// Booleans are sent as four-byte ints holding 1 or 0.
		writeFieldInt(dout, 10, supports_routing ? 1 : 0);
		writeFieldString(dout, 11, version);
		writeFieldByte(dout, 12, (byte)1);
		writeFieldString(dout, 13, pubkey);
		writeFieldString(dout, 14, hwinfo);
		writeFieldInt(dout, 15, pid);
		writeFieldString(dout, 16, services);
		writeFieldInt(dout, 17, regmask);
		writeFieldInt(dout, 18, bridge ? 1 : 0);
		writeFieldString(dout, 19, pext);
		stopMessage(dout);
	}

	/** Writes a unregistration request on the connection
	 *
	 */
	public final void writeUnRegReq(String Comp)
		throws IOException {
		OutputByteBuffer dout = getOutBlock();
		// The message holds only the component name. If Comp is null it has no fields at all.
		startMessage(dout, CLS.NET_EVN_UNREGISTRATION_REQ);
		writeFieldString(dout, 0, Comp);
		stopMessage(dout);
	}

	/** Writes a login request on the connection
	 */
	public final void writeLoginReq(String User, String Pwd,
									String Comp,
									MkvConnectionDir Dir,
									String comptype,
									String host,
									int regmask) throws IOException {
		OutputByteBuffer dout = getOutBlock();
		// The password is sent only in the Dea toString form, unlike writeRegReq, which also sends
		// the prefixed full form.
		byte[] p = new Dea(Pwd,true).toString().getBytes();
		startMessage(dout, CLS.NET_EVN_LOGIN_REQ);
		writeFieldString(dout, 0, User);
		writeFieldBytes(dout, 1, p);
		writeFieldString(dout, 2, Comp);
		// The direction's intValue is narrowed to a single byte.
		writeFieldByte(dout, 3, (byte)Dir.intValue());
		// Fields 4, 5 and 6 are fixed zeros regardless of the arguments.
		writeFieldByte(dout, 4, (byte)0);
		writeFieldByte(dout, 5, (byte)0);
		writeFieldInt(dout, 6, 0);
		writeFieldString(dout, 7, comptype);
		writeFieldString(dout, 8, host);
		writeFieldInt(dout, 9, regmask);
		stopMessage(dout);
	}

	/** Writes a login response on the connection
	 *
	 */
	public final void writeLoginRes(String Comp, byte res, int regmask) 
		throws IOException {
		OutputByteBuffer dout = getOutBlock();
		// Carries the component name, a one-byte result and the registration mask.
		startMessage(dout, CLS.NET_EVN_LOGIN_RES);
		writeFieldString(dout, 0, Comp);
		writeFieldByte(dout, 1, res);
		writeFieldInt(dout, 2, regmask);
		stopMessage(dout);
	}
	
	/** Writes a P2P response on the connection
	 *
	 */
	public final void writeP2PRes(CharSequence sender, 
			CharSequence receiver, CharSequence msgtype, int progr, byte err,
			String errstr, CharSequence reqReceiver) throws IOException {
		OutputByteBuffer dout = getOutBlock();
		// Null string arguments such as errstr or reqReceiver omit their fields, while progr and
		// err are always present.
		startMessage(dout, CLS.NET_EVN_P2P_RES);
		writeFieldString(dout, 0, sender);
		writeFieldString(dout, 1, receiver);
		writeFieldString(dout, 2, msgtype);
		writeFieldString(dout, 3, errstr);
		writeFieldInt(dout, 4, progr);
		writeFieldByte(dout, 5, err);
		writeFieldString(dout,6, reqReceiver);
		stopMessage(dout);
	}


	/**
	 * Counter for P2P request IDs; the first request gets 1.
	 */
	private int p2p_id = 0;
	
	/**
	 * Appends header fields 0, 1, 2, 4 and 5 to the current thread's buffer without resetting or
	 * sending it. Callers therefore call startMessage first and add field 3 and stopMessage
	 * afterwards. The increment happens under the instance lock, so concurrent callers receive
	 * distinct IDs.
	 */
	public final void writeP2PReqHeader(String sender, String receiver, String type, String remote) throws IOException {
		int req_id;
		synchronized(this) {
			req_id = ++p2p_id;
		}
		OutputByteBuffer dout = getOutBlock();
		writeFieldString(dout, 0, sender);
		writeFieldString(dout, 1, receiver);
		writeFieldString(dout, 2, type);
		writeFieldInt(dout, 4, req_id);
		writeFieldString(dout, 5,remote);
	}

	/**
	 * Entry names used inside the field 3 payload of writeSysMsg.
	 */
	private final static String MKV_MSG = "MKV_MSG";
	private final static String MKV_EL = "MKV_EL";
	private final static String MKV_TS = "MKV_TS";
	
	/**
	 * Field 3 is a nested list of entries, each a zero-terminated name, a four-byte length and a
	 * value. Its total length must be computed by hand because the entries bypass the writeField
	 * helpers.
	 */
	public final void writeSysMsg(String caller, int errLevel, int tStamp, String message) throws IOException {
		OutputByteBuffer dout = getOutBlock();
		startMessage(dout, CLS.NET_EVN_P2P_REQ);
		writeP2PReqHeader(caller,"CS", "MKV_SYSERR", "");
		
		// The 12 covers the three four-byte entry lengths, and the two explicit 4s the int values.
		// For message "hi": 12+7+4+7+4+8+2+1 = 45, matching 7+4+4 + 7+4+4 + 8+4+3 bytes actually
		// written.
		int ml = 12 + MKV_EL.length() + 1 + 4 + MKV_TS.length() + 1 + 4 + MKV_MSG.length() + 1 + message.length() + 1;
	    dout.writeByte(3);
	    dout.writeInt(ml);
	    
	    dout.writeCString(MKV_EL);
	    dout.writeInt(4);
	    dout.writeInt(errLevel);
	    
	    dout.writeCString(MKV_TS);
	    dout.writeInt(4);
	    dout.writeInt(tStamp);
		    
	    dout.writeCString(MKV_MSG);
	    // The message length uses the char count plus the terminator, consistent with the total
	    // computed above.
	    dout.writeInt(message.length() + 1);
	    dout.writeCString(message);
	    stopMessage(dout);
	}
    
	
	/**
	 * Sends an MKV_REQUEST P2P message whose field 3 holds an MKV_FT entry and an MKV_TNAME entry.
	 * For table "T" the declared length is 7+4+4+10+4+2 = 31.
	 */
	public final void writeTableSubscribe(String caller, String receiver, String tab) throws IOException {
		OutputByteBuffer dout = getOutBlock();
		startMessage(dout, CLS.NET_EVN_P2P_REQ);
		writeP2PReqHeader(caller,receiver, "MKV_REQUEST", "");
		
		int ml = "MKV_FT" . length() +1+ 4 + 4 + "MKV_TNAME".length() + 1 + 4 + tab.length() + 1;
	    dout.writeByte(3);
	    dout.writeInt(ml);
	    dout.writeCString("MKV_FT");
	    dout.writeInt(4);
	    // The MKV_FT entry's value is the constant 3.
	    dout.writeInt(3);
	    
	    dout.writeCString("MKV_TNAME");
	    dout.writeInt(tab.length() + 1);
	    dout.writeCString(tab);
	    
	    stopMessage(dout);
	}
	
	/**
	 * Sends an MKV_UPDATE P2P message with four entries: action, download flag, table name and
	 * serialized record. The declared length must match the bytes written below.
	 */
	public final void writeTableUpdate(String sender, String receiver, int action, int isDwl, String table, byte[] record) throws IOException {
		OutputByteBuffer dout = getOutBlock();
		String remote = "";
		
		startMessage(dout,CLS.NET_EVN_P2P_REQ);
		writeP2PReqHeader(sender,receiver, "MKV_UPDATE", remote);
		// Example: for table "T" and a 10-byte record this part gives 15+18+16 = 49, and the
		// MKV_REC part below adds 8+4+10, for 71.
		int ml = "MKV_AT".length() +1+ 4 + 4 + "MKV_ISDWL".length() + 1 + 4 + 4 + "MKV_TNAME" . length() + 1 + 4 + table.length()+1;
		// For IDL and KIL actions record is not read, so it may be null then; every other action
		// needs a non-null record.
		if ( action == MkvTableManager.IDL || action == MkvTableManager.KIL ) {
			ml += "MKV_REC" . length() + 1 + 4 + 0;
		} else {
			ml += "MKV_REC" . length() + 1 + 4 + record.length;
		}
	    dout.writeByte(3);
	    dout.writeInt(ml);
	    // action
	    dout.writeCString("MKV_AT");
	    dout.writeInt(4);
	    dout.writeInt(action);
	    // dwl
	    dout.writeCString("MKV_ISDWL");
	    dout.writeInt(4);
	    dout.writeInt(isDwl);
	    // table
	    dout.writeCString("MKV_TNAME");
	    dout.writeInt(table.length() + 1);
	    dout.writeCString(table);
	    // serialized record
	    dout.writeCString("MKV_REC");
	    // Repeats the test used for ml, so the declared length and the bytes written stay in step.
	    if ( action == MkvTableManager.IDL || action == MkvTableManager.KIL ) {
	    	dout.writeInt(0);
	    } else {
	    	dout.writeInt(record.length);
	    	dout.write(record, 0, record.length);
	    }
	    stopMessage(dout);
	}
	
	/** Writes a publish request on the connection
	 *
	 */
	public final boolean writePublish(String objname, String compname, String origname,
							  String descr, MkvObjectType type, boolean start, boolean dwl,
							  String help, String pkg, int checksum, int tstamp,
							  MkvObjectType tunneledType, int id) 
		throws IOException {
		// Returns false without sending when the message exceeds the block limit; the built bytes
		// are then discarded by the next startMessage and no statistic is counted.
		OutputByteBuffer dout = getOutBlock();
		startMessage(dout, CLS.NET_EVN_PUBLISH);
		writeFieldString(dout, 0, objname);
		writeFieldString(dout, 1, compname);
		writeFieldString(dout, 2, origname);
		writeFieldString(dout, 3, descr);
		// Enum types are narrowed to one byte and booleans are written as byte 1 or 0.
		writeFieldByte(dout, 4, (byte)type.intValue());
		writeFieldByte(dout, 5, start ? (byte)1 : (byte)0);
		writeFieldByte(dout, 6, dwl ? (byte)1 : (byte)0);
		writeFieldString(dout, 7, help);
		writeFieldString(dout, 8, pkg);
		writeFieldInt(dout, 9, checksum);
		writeFieldInt(dout, 10, tstamp);	
		writeFieldByte(dout, 11, (byte)tunneledType.intValue());
		writeFieldInt(dout, 12, id);
		// The size compared includes the class byte, the same bytes that stopMessage would send.
		if(dout.size() > (out.getMaxBlocksize())){
			return false;
		}
		stopMessage(dout);
		stat.incrPUBout();
		return true;
	}

	/** Writes a DB reset request on the connection
	 *
	 */
	public final void DBReset(String comp)
		throws IOException {
		OutputByteBuffer dout = getOutBlock();
		startMessage(dout, CLS.NET_EVN_DBRESET);
		writeFieldString(dout, 0, comp);
		// The reset scope is always CLS.NET_RESET_ALL; callers cannot choose another.
		writeFieldInt(dout, 1, CLS.NET_RESET_ALL); 
		stopMessage(dout);
	}

	/** Writes a publish idle request on the connection
	 *
	 */
	public final void writePublishIdle(String comp)
		throws IOException {
		OutputByteBuffer dout = getOutBlock();
		startMessage(dout, CLS.NET_EVN_PUBLISH_IDLE);
		writeFieldString(dout, 0, comp);
		// The ID comes from publishIdleGetID, so successive idle messages carry increasing IDs
		// even within one second.
		writeFieldInt(dout, 1, publishIdleGetID());
		stopMessage(dout);
	}

	/** Writes a publish download request on the connection
	 *
	 */
	public final void writePublishDwl(int avg, int num, OutputByteBuffer objs, 
									  String comp, String orig,
									  String descr, MkvObjectType type, byte sep, byte start, 
									  byte pri, int[] ids)
		throws IOException {
		// objs is copied as a zero-terminated field, and a null ids array omits field 10. The
		// statistic grows by num rather than by one.
		OutputByteBuffer dout = getOutBlock();
		startMessage(dout, CLS.NET_EVN_PUBLISH_DWL);
		writeFieldInt(dout, 0, avg);
		writeFieldInt(dout, 1, num);
		writeFieldString(dout, 2, objs);
		writeFieldString(dout, 3, comp);
		writeFieldString(dout, 4, orig);
		writeFieldString(dout, 5, descr);
		writeFieldByte(dout, 6, (byte)type.intValue());
		writeFieldByte(dout, 7, sep);
		writeFieldByte(dout, 8, start);
		writeFieldByte(dout, 9, pri);
		writeFieldIntArray(dout, 10, ids);
		stopMessage(dout);
		stat.addPUBout(num);
	}

	/** Writes a subscription request
	 *
	 * @param obj
	 * @param id
	 * @param mask
	 * @param type
	 * @param start
	 * @param snapshot
	 * @param checksum
	 * @param timestamp
	 * @param tunneledType
	 */
	public final void writeSubscribe(String obj, 
				int id, int[] mask, byte type, byte start, byte snapshot, int checksum, int timestamp, byte tunneledType)
		throws IOException  {
		OutputByteBuffer dout = getOutBlock();
		// A null mask omits field 1; the remaining fields are always present.
		startMessage(dout, CLS.NET_EVN_SUBSCRIBE);
		writeFieldString(dout, 0, obj);
		writeFieldIntArray(dout, 1, mask);
		writeFieldByte(dout, 2, type);
		writeFieldByte(dout, 3, start);
		writeFieldByte(dout, 4, snapshot);
		writeFieldInt(dout,5, checksum);
		writeFieldInt(dout,6,timestamp);
		writeFieldByte(dout, 7, tunneledType);
		writeFieldInt(dout, 8, id);
		stopMessage(dout);
		stat.incrSUBout();
	}


	/** Writes a supply request
	 *
	 */
	public final void writeSupply(String obj, OutputByteBuffer message, int[] mask,
		   byte type, byte snapshot, byte errcode, CharSequence errmsg,
		   byte tunnelled_type, int obj_id)
		throws IOException {
		// The timestamp and checksum are passed as 0, so writeSupplyInt leaves out fields 5 and 8.
		OutputByteBuffer dout = getOutBlock();

		startMessage(dout, CLS.NET_EVN_SUPPLY);
		writeSupplyInt(dout, obj, message, mask, type, snapshot,
					   0, errcode, errmsg, 0, tunnelled_type, obj_id);			
		stopMessage(dout);		
		stat.incrSUPout();
	}

	/**
	 * Writes field values back to back without ids: strings with a length prefix and terminator,
	 * doubles and ints raw. An index is emitted only when its bit is set in the mask and the
	 * supply has it set.
	 */
	private final void supply_serialize(OutputByteBuffer bb, MkvSupply sup, int[] mask) throws MkvException {
		// Example: a two-word mask covers 64 indexes, so with lastIndex 9 the loop visits indexes
		// 0 to 9.
		int lastIndex = Math.min(mask.length * 32, sup.lastIndex() + 1);
		
		for(int i = 0; i < lastIndex; i++){
			//Support of sparse mask
			if(Bits.isbitset(mask, i) && sup.isSet(i)){
				switch(sup.getType(i).intValue()){
				case MkvFieldType.STR_code :
					CharSequence s;
					s = sup.getCharSequence(i);
					if (s instanceof String) {
						// With Unicode support a String's length is its UTF-8 byte count plus one,
						// so "é" declares 3; without it the char count plus one.
						if (mkv.supportsUnicode()) {
							bb.writeInt(((String)s).getBytes(UTF8_CHARSET).length + 1);
						} else {
							bb.writeInt(s.length() + 1);
						}
					} else if (s instanceof MkvUnicodeBuffer) {
						bb.writeInt(((MkvUnicodeBuffer)s).byteArrayLength() + 1);
					} else {
						bb.writeInt(s.length() + 1);
					}
					bb.writeCString(s);
					break;
				case MkvFieldType.REAL_code :
					bb.writeDouble(sup.getDouble(i));
					break;
				case MkvFieldType.INT_code :
				case MkvFieldType.DATE_code :
				case MkvFieldType.TIME_code :
					bb.writeInt(sup.getInt(i));
					break;
				}
			}
		}
	}
	
	/**
	 * Estimates the size of a supply message: a fixed 64, the name plus terminator, the payload
	 * size, four bytes per mask word and the error text plus terminator. Example: name "ABC", no
	 * payload, two mask words and no error give 64+4+0+8 = 76.
	 */
	int
	supplySizeOfExt(String objName,  // optional
			int msg_sz,
			int maskLen,
			String errMsg) {         // optional          

		int  len = 0;
		int sizeof_NETSupply = 64; 
	    
		len += sizeof_NETSupply;
		if (objName != null) {
			len += objName.length() + 1;
		}
		len += msg_sz;
		len += maskLen * 4;
		if (errMsg != null) {
			len += errMsg.length() + 1;
		}
		return len;
	}


	/** Writes a supply of a record
	 *
	 */
	public final void writeSupply(MkvRecord rec,
			int[] mask, int[] cmask, byte snapshot, int obj_id, String remote_component)
		throws IOException, MkvException {
		// Borrows a pooled buffer for the serialized fields; the finally block returns it even
		// when serialization throws.
		OutputByteBuffer dout = getOutBlock();
		final OutputByteBuffer sup_buffer = mkv.getSOutputByteBufferPool().pop();
		
		MkvStringBuffer err_msg = null; 
		try {
			String supdet = null;
		
			// Holding the record's lock keeps its fields, error state, timestamp and checksum
			// consistent between serialization and sending.
			synchronized(rec) {
				// The budget is the block size minus 13 bytes minus twice the estimate. With a
				// 65536-byte block and an estimate of 76 it is 65536-13-152 = 65371. Fields that
				// do not fit are skipped and only reported in the log.
				int nSkippedFields = rec.serialize(sup_buffer, mask, out.getMaxBlocksize() - 12 - 1 -
						2 * supplySizeOfExt(rec.getName(),0,mask.length, rec.getErrorMessage()));
				if(nSkippedFields != 0){
					if(mkv.log != null && mkv.checkLogLevel(90)){
						mkv.log.add(90,"PSH::PSH::ERROR Skipped " + nSkippedFields + " fields in supplying {" 
								+ rec . getName() + "} due to max size limit on connection"); 
					}
				}
				byte err_code = rec.getErrorCode();
				// Only a non-empty error text is copied; the copy is pushed to the ASCII string
				// buffer pool in the finally block.
				if(rec.getErrorMessage() != null){
					if (rec.getErrorMessage().length() > 0) {
						err_msg = new MkvStringBuffer();
						err_msg.set(rec.getErrorMessage());
					}
				}
				
				// Formatting the supply details is done only when log level -1 is active, so the
				// cost is avoided otherwise.
				if (mkv.checkLog(-1)) {
					supdet = MkvSupply_Impl.RTDBSupplyFieldsToString(rec.getMkvType(), rec.getSupply(), false, snapshot != 0, cmask, mask);
				}
				if (mkv.checkLog(-1)) {
					mkv.log.add(-1, "PSH::"
							+ "SUP " + rec.getName() + " --> " + remote_component + " "
							+ (supdet != null ? supdet : ""));
				}
				
				// Nothing is sent when no field was serialized and there is no error text.
				if (sup_buffer.size() > 0 || err_msg != null) {
					startMessage(dout, CLS.NET_EVN_SUPPLY);
					// The type and tunneled type are fixed at 1, and the record's timestamp and
					// checksum fill fields 5 and 8 when they are nonzero.
					writeSupplyInt(dout, rec.getName(), sup_buffer, mask, (byte) 1,
							snapshot, rec.getLastTStamp(), err_code, err_msg, rec.getChecksum(), (byte) 1, obj_id);
					stopMessage(dout);
					stat.incrSUPout();
				}
			}
		} finally {
			if (err_msg != null)
				mkv.getASCIIStringBufferPool().push(err_msg);
			mkv.getSOutputByteBufferPool().push(sup_buffer);
		}
	}

	/** Writes the fields of a supply message
	 *
	 */
	public final void writeSupplyInt(OutputByteBuffer out, String obj,
			OutputByteBuffer message, int[] mask, byte type, byte snapshot,
			int tstamp, byte errcode, CharSequence errmsg, int checksum,
			byte tunneledtype, int obj_id) throws IOException {
		
		// The parameter named out shadows the block-writer field, so this method only fills the
		// given buffer. The name field 0 is written only when no object ID is given; a nonzero
		// obj_id goes into field 10 instead.
		if(obj != null && obj_id == 0) {
			out.writeByte(0);
			out.writeInt(obj.length() + 1);
			out.writeCString(obj);
		}
		out.writeByte(1);
		// message and mask must be non-null; fields 1, 2 and 3 are always written.
		out.writeInt(message.size());
		out.write(message.getByteArray(), 0, message.size());
		out.writeByte(2);
		out.writeInt(mask.length * 4);
		out.writeInts(mask);
		out.writeByte(3);
		out.writeInt(1);
		out.writeByte(type);
		if(snapshot != 0){
			out.writeByte(4);
			out.writeInt(1);
			out.writeByte(snapshot);
		}
		if(tstamp != 0){
			out.writeByte(5);
			out.writeInt(4);
			out.writeInt(tstamp);
		}
		if(errcode != 0){
			out.writeByte(6);
			out.writeInt(1);
			out.writeByte(errcode);
			// A nonzero error code with an empty or null text substitutes "error", so field 6 is
			// always followed by field 7.
			if(errmsg == null || errmsg.length() == 0) {
				errmsg = "error";
			}
		}
		if(errmsg != null && errmsg.length() > 0){
			out.writeByte(7);
			// The length is the char count plus the terminator.
			out.writeInt(errmsg.length() + 1);
			out.writeCString(errmsg);
		}
		if(checksum != 0){
			out.writeByte(8);
			out.writeInt(4);
			out.writeInt(checksum);
		}
		if(tunneledtype != 0){
			out.writeByte(9);
			out.writeInt(1);
			out.writeByte(tunneledtype);
		}
		if(obj_id != 0){
			out.writeByte(10);
			out.writeInt(4);
			out.writeInt(obj_id);
		}
	}

	/** Writes a chain update on the connection
	 *
	 */
	public final void writeChainUpdate(String chain, String record, int pos, byte type, int obj_id)
		throws IOException {
		OutputByteBuffer dout = getOutBlock();
		startMessage(dout,CLS.NET_EVN_SUPPLYCHAIN);
		// The chain is identified by name in field 0 when obj_id is 0, otherwise by ID in field 4,
		// never both.
		if(obj_id == 0) writeFieldString(dout, 0, chain);
		// A null record is sent as an empty string, giving a one-byte field that holds only the
		// terminator.
		writeFieldString(dout, 1, (record == null ? "" : record));
		writeFieldInt(dout, 2, pos);
		writeFieldByte(dout, 3, type);
		if(obj_id != 0) writeFieldInt(dout, 4, obj_id);
		stopMessage(dout);
		stat.incrCHAINout();
	}	

	/** Writes an function call request on the connection
	 *
	 */
	public final void writeFunCallReq(CharSequence fun, CharSequence remote, CharSequence path, int id, int argc,
			OutputByteBuffer types, OutputByteBuffer lenghts, OutputByteBuffer values, int obj_id)
		throws IOException, MkvException {
		// Sends the argument types, lengths and values as three raw byte fields. When the result
		// exceeds the block limit it throws MkvInvalidSupplyException before sending, and the
		// statistic is not counted.
		OutputByteBuffer dout = getOutBlock();
		startMessage(dout, CLS.NET_EVN_FCREQ);
		if(obj_id == 0) writeFieldString(dout, 0, fun);
		writeFieldString(dout, 1, remote);
		writeFieldString(dout, 2, path);
		writeFieldInt(dout, 3, id);
		writeFieldInt(dout, 4, argc);
		writeFieldBytes(dout, 5, types.getByteArray(), 0, types.size());
		writeFieldBytes(dout, 6, lenghts.getByteArray(), 0, lenghts.size());
		writeFieldBytes(dout, 7, values.getByteArray(), 0, values.size());
		if(obj_id != 0) writeFieldInt(dout, 8, obj_id);
		if(dout.size() > (out.getMaxBlocksize())){
			throw new MkvInvalidSupplyException("Supply too long");
		}
		stopMessage(dout);
		stat.incrFCout();
	}	

	/** Writes an function call request on the connection
	 * @param freq 
	 * @param sup 
	 *
	 */
	public final void writeFunCallReq(MkvFunctionCallEvent_Impl freq, MkvSupply sup)
		throws IOException, MkvException {
		// Converts the supply into three parallel pooled buffers: one type byte per argument, one
		// four-byte length per argument, and the concatenated values.
		MkvFunction fun = freq.getFunction();
		OutputByteBuffer types   = mkv.getSOutputByteBufferPool().pop(); 
		OutputByteBuffer lenghts = mkv.getSOutputByteBufferPool().pop(); 
		OutputByteBuffer values  = mkv.getSOutputByteBufferPool().pop(); 
		try {
			int argc = 0;
			int i = sup.firstIndex();
			// Walks the set indexes from firstIndex via nextIndex until a negative index; argc
			// counts every index visited.
			while (i >= 0) {
				int type = sup.getType(i).intValue();
				switch (type) {
				case MkvFieldType.STR_code:
					CharSequence s;
					s = sup.getCharSequence(i);
					if (s instanceof String) {
						if (mkv.supportsUnicode()) {
							lenghts.writeInt(((String) s).getBytes(UTF8_CHARSET).length + 1);
						} else {
							lenghts.writeInt(s.length() + 1);
						}
					} else if (s instanceof MkvUnicodeBuffer) {
						lenghts.writeInt(((MkvUnicodeBuffer)s).byteArrayLength() + 1);
					} else {
						lenghts.writeInt(s.length() + 1);
					}
					types.writeByte(type);
					values.writeCString(s);
					break;
				case MkvFieldType.REAL_code:
					// Doubles always declare 8 bytes, while ints, dates and times declare 4.
					lenghts.writeInt(8);
					types.writeByte(type);
					values.writeDouble(sup.getDouble(i));
					break;
				case MkvFieldType.INT_code:
				case MkvFieldType.DATE_code:
				case MkvFieldType.TIME_code:
					lenghts.writeInt(4);
					types.writeByte(type);
					values.writeInt(sup.getInt(i));
					break;
				}
				i = sup.nextIndex(i);
				argc++;
			}

			// The function's remote ID becomes obj_id; when it is nonzero the lower writer sends
			// the ID instead of the name.
			writeFunCallReq(fun.getName(), freq.getRemote(), freq.getPath(),
					freq.getId(), argc, types, lenghts, values, fun.getRemote_id());
		} finally {
			// All three pooled buffers go back to the pool even when building or sending throws.
			mkv.getSOutputByteBufferPool().push(types);
			mkv.getSOutputByteBufferPool().push(lenghts);
			mkv.getSOutputByteBufferPool().push(values);
		}
	}

	/** Writes a function call response on the connection
	 *
	 */
	public final void writeFunCallRes(CharSequence fun, CharSequence path, CharSequence remote, int id, byte errcode,
			CharSequence err, OutputByteBuffer res, int argc, OutputByteBuffer types, OutputByteBuffer lenghts, OutputByteBuffer values, int obj_id)
		throws IOException, MkvInvalidSupplyException {
		// res must be non-null; a null types, lengths or values buffer, or a null err, simply
		// omits that field.
		OutputByteBuffer dout = getOutBlock();
		startMessage(dout, CLS.NET_EVN_FCRES);
		if(obj_id == 0) writeFieldString(dout, 0, fun);
		writeFieldString(dout, 1, path);
		writeFieldString(dout, 2, remote);
		writeFieldInt(dout, 3, id);
		writeFieldByte(dout, 4, errcode);
		if(err != null) writeFieldString(dout, 5, err);
		writeFieldBytes(dout, 6, res.getByteArray(), 0, res.size());
		writeFieldInt(dout, 7, argc);
		if(types != null) writeFieldBytes(dout, 8, types.getByteArray(), 0, types.size());
		if(lenghts != null) writeFieldBytes(dout, 9, lenghts.getByteArray(), 0, lenghts.size());
		if(values != null) writeFieldBytes(dout, 10, values.getByteArray(), 0, values.size());
		if(obj_id != 0) writeFieldInt(dout, 11, obj_id);
		if(dout.size() > (out.getMaxBlocksize())){
			throw new MkvInvalidSupplyException("Supply too long");
		}
		stopMessage(dout);
	}	

	
	
	/** Sends a response to a FunctionCall
	 *@param freq		the request to which answer
	 *@param errcode		0 if ok, an error code otherwise
	 *@param err		an error description if error
	 *@param res		the function result return
	 * @param obj_id 
	 *
	 * errcode, err and res are optional	
	 */
	public final void writeFunCallRes(MkvFunctionCallEvent_Impl freq, byte errcode, String err, MkvSupply res, int obj_id)
		throws IOException, MkvException {
		// Index 0 of the result supply becomes the single result value. Each later index becomes
		// an extra argument, with its type, its byte length and its value kept in parallel
		// buffers.
		OutputByteBuffer value   = mkv.getSOutputByteBufferPool().pop(); 
		int   argc		= 0;
		OutputByteBuffer values  = mkv.getSOutputByteBufferPool().pop();
		OutputByteBuffer types   = mkv.getSOutputByteBufferPool().pop();
		OutputByteBuffer lenghts = mkv.getSOutputByteBufferPool().pop();
		
		try { 
			if (res != null) {
				try {
					// The type of index 0 is read directly, so a non-null result must have index 0
					// set.
					switch (res.getType(0).intValue()) {
					case MkvFieldType.STR_code:
						value.writeCString(res.getCharSequence(0));
						break;

					case MkvFieldType.REAL_code:
						value.writeDouble(res.getDouble(0));
						break;

					case MkvFieldType.INT_code:
					case MkvFieldType.DATE_code:
					case MkvFieldType.TIME_code:
						value.writeInt(res.getInt(0));
						break;
					}
					
					int marker = 0;
					int idx = res.nextIndex(0);
					while (idx != -1) {
						switch (res.getType(idx).intValue()) {
						case MkvFieldType.STR_code:
							values.writeCString(res.getCharSequence(idx));
							types.writeByte(MkvFieldType.STR_code);
							break;
						case MkvFieldType.REAL_code:
							values.writeDouble(res.getDouble(idx));
							types.writeByte(MkvFieldType.REAL_code);
							break;
						case MkvFieldType.INT_code:	
							values.writeInt(res.getInt(idx));
							types.writeByte(MkvFieldType.INT_code);
							break;
						case MkvFieldType.DATE_code:
							values.writeInt(res.getInt(idx));
							types.writeByte(MkvFieldType.DATE_code);
							break;
						case MkvFieldType.TIME_code:
							values.writeInt(res.getInt(idx));
							types.writeByte(MkvFieldType.TIME_code);
							break;
						}
						// Each length is the growth of values since the previous argument.
						// Example: an int and then the string "ab" give lengths 4 and 3.
						lenghts.writeInt(values.size() - marker);
						marker = values.size();
						idx = res.nextIndex(idx);
						argc++;				
					}

				} catch (MkvException mkve) {
					throw mkve;
				}
			}

			// With a nonzero obj_id the function name is passed as null; the lower writer also
			// omits field 0 in that case.
			writeFunCallRes(
					(obj_id != 0 ? null : freq.function.getName()), freq.getResPath(), freq.getRemote(),
					freq.getId(), errcode, err, value, argc, types, lenghts, values, obj_id);
		} finally {
			// The four pooled buffers are returned even when writing fails.
			mkv.getSOutputByteBufferPool().push(lenghts);
			mkv.getSOutputByteBufferPool().push(types);
			mkv.getSOutputByteBufferPool().push(values);
			mkv.getSOutputByteBufferPool().push(value);
		}
	}
	
	/**
	 * Writes a transaction request on the connection	 
     *
	 * @param obj 
     * @param code 
     * @param path 
	 * @param remote 
     * @param id 
     * @param supply 
     * @param tunnelledtype 
     * @param obj_id 
	 * @throws MkvException 
	 * @throws MkvInvalidSupplyException 
	 * @throws IOException 
     */
	public final void writeTransactionReq(CharSequence obj, 
			byte code, CharSequence path, CharSequence remote, int id, OutputByteBuffer supply, byte tunnelledtype, int obj_id)
		throws IOException, MkvException {
		// The object name is sent only without an ID. Field 6 is not written here, and the size
		// check throws before anything is sent.
		OutputByteBuffer dout = getOutBlock();
		
		startMessage(dout, CLS.NET_EVN_TRREQ);
		if (obj_id == 0) writeFieldString(dout, 0, obj);
		writeFieldByte(dout, 1, code);
		writeFieldInt(dout, 2, id);
		writeFieldString(dout, 3, path);
		writeFieldString(dout, 4, remote);
		writeFieldBytes(dout, 5, supply.getByteArray(), 0, supply.size());
		writeFieldByte(dout, 7, tunnelledtype); 
		if(obj_id != 0) writeFieldInt(dout, 8, obj_id);
		if(dout.size() > (out.getMaxBlocksize())){
			throw new MkvInvalidSupplyException("Supply too long");
		}
		stopMessage(dout);
		stat.incrTRout();
	}

	/**
	 * Writes a transaction request on the connection
	 * 
	 * @param obj 
     * @param caller 
     * @param id 
     * @param supply 
	 * @param mask 
	 * @throws MkvException 
	 * @throws MkvInvalidSupplyException 
	 * @throws IOException 
     */
	public final void writeTransactionReq(MkvRecord obj, 
			String caller, int id, MkvSupply supply, int[] mask)
		throws IOException, MkvException {
		// Builds a complete supply message, with its class byte and fields, inside supply_message.
		// That message is then embedded as the raw field 5 of a transaction request.
		OutputByteBuffer sup_buffer = mkv.getSOutputByteBufferPool().pop();
		OutputByteBuffer supply_message = mkv.getSOutputByteBufferPool().pop();
		
		try {
			supply_serialize(sup_buffer, supply, mask);
			supply_message.writeByte(CLS.NET_EVN_SUPPLY);
			// The nested supply always carries the record name, since obj_id is passed as 0, and
			// uses type 1 with no snapshot, timestamp, error or checksum.
			writeSupplyInt(supply_message, obj.getName(), sup_buffer, mask, (byte)1, (byte)0, 0, (byte)0, null, 0, (byte)0, 0);
			// Sends code 1, an empty remote and tunnelled type 1, and identifies the outer request
			// by the record's remote ID.
			writeTransactionReq(obj.getName(), (byte)1, caller, "", id, supply_message, (byte)1, obj.getRemote_id());
		} finally {
			// Both pooled buffers are returned even if serialization or the size check throws.
			mkv.getSOutputByteBufferPool().push(sup_buffer);
			mkv.getSOutputByteBufferPool().push(supply_message);
		}
	}
	
	/**
	 * Writes a transaction response on the connection
	 *
	 * @param id 
     * @param path 
     * @param rem 
     * @param code 
     * @param msg 
	 * @throws MkvInvalidSupplyException 
	 * @throws IOException 
	 */
	public final void writeTransactionRes(int id, CharSequence path,
			CharSequence rem, byte code, CharSequence msg)
		throws IOException, MkvInvalidSupplyException {
		OutputByteBuffer dout = getOutBlock();
		startMessage(dout, CLS.NET_EVN_TRRES);
		writeFieldInt(dout, 0, id);
		writeFieldString(dout, 1, path);
		writeFieldString(dout, 2, rem);
		writeFieldByte(dout, 3, code);
		writeFieldString(dout, 4, msg);
		// An oversized response throws before sending, so no packet goes out.
		if(dout.size() > (out.getMaxBlocksize())){
			throw new MkvInvalidSupplyException("Supply too long");
		}
		stopMessage(dout);	
	}

	/** Writes a round trip delay computation
	 * @param req_resp request/response
	 * @param time a 32 bit time value
	 *
	 */
	public final void writeRoundTripDelay(byte req_resp, int time)
		throws IOException {
		OutputByteBuffer dout = getOutBlock();
		startMessage(dout, CLS.NET_EVN_RTDELAY);
		// Carries the request/response flag as one byte and the 32-bit time as an int.
		writeFieldByte(dout, 0, req_resp);
		writeFieldInt(dout, 1, time);
		stopMessage(dout);		
	}
	

	// Authentication push services
	
	/**
     *@short writes an authentication request 1
	 *@param key client key
	 */
	public final void writeAuthenticationRequest1(String key) throws IOException  {
		OutputByteBuffer dout = getOutBlock();
		// A null key gives a message with only the class byte.
		startMessage(dout, CLS.NET_EVN_AUTH_REQ1);
		writeFieldString(dout, 0, key);
		stopMessage(dout);
	}
	
	/**
     *@short writes an authentication request 2
	 *@param key authentication key
     *@param tempToken temporary token
     */
	public final void writeAuthenticationRequest2(String key, String tempToken) throws IOException  {
		OutputByteBuffer dout = getOutBlock();
		// Null arguments omit their fields.
		startMessage(dout, CLS.NET_EVN_AUTH_REQ2);
		writeFieldString(dout, 0, key);
		writeFieldString(dout, 1, tempToken);
		stopMessage(dout);
	}
	
	/**
 	 * @short writes an authenticated license request
 	 * @param authtoken Authentication token
 	 * @param nickname  License name
 	 * @param nid       Number of license to allocate
 	 */
	public final void writeAuthenticatedLicenseRequest(String authtoken,String nickname,int nid) throws IOException  {
		OutputByteBuffer dout = getOutBlock();
		// The class byte here is the literal 30 rather than a CLS constant.
		startMessage(dout,30);
		writeFieldString(dout,0,authtoken);
		writeFieldString(dout,1,nickname);
		writeFieldInt(dout,2,nid);
		stopMessage(dout);
	}

	/**
 	 * @short writes an authenticated license unrequest	
 	 * @param authtoken Authentication token
 	 * @param nickname  License name
 	 * @param nid   Number of license to be deallocated
 	 */
	public final void writeAuthenticatedUnLicenseRequest(String authtoken,String nickname,int nid) throws IOException {
		OutputByteBuffer dout = getOutBlock();
		// The class byte here is the literal 32, and the field layout matches the license request.
		startMessage(dout,32);
		writeFieldString(dout,0,authtoken);
		writeFieldString(dout,1,nickname);
		writeFieldInt(dout,2,nid);
		stopMessage(dout);
	}

	/**
 	 * @short writes an authenticated component registration request	
	 *
	 *@param User       l'user des clients
	 *@param Comp       Nom du "object space"
	 *@param Host       nom de la machine hote
	 *@param port       port TCP/IP d'ecoute
	 *@param Type       Type du component
	 *@param vers       Version du protocole
	 *@param applVers   Version du protocole specifique
	 *@param pubkey     Cle du composant 
	 *@param hwinfo     Hardware Info
	 *@param pid        ID of this system process
	 *@param services   Registered services
	 *@param regmask    registration mask
	 *@param bridge     this component is a bridge
	 *@param onBehalfOf is true if the registration request is on behalf of another component
	 *@param token      authentication token
	 */
	final void writeAuthenticatedRegistrationReq(
				String  User,
				String  Comp,
				String  Host,
				int port,
				String  Type,
				int vers,
				int applVers,
				boolean supports_routing,
				String version,
				String pubkey, 
				String hwinfo, 
				int pid, 
				String services, 
				int regmask, 
				boolean bridge, 
				boolean onBehalfOf,
				String token) 
		throws IOException {
		// Follows the writeRegReq layout without the password fields, so every later id is one
		// lower. Field 18 carries the onBehalfOf flag as a byte and field 19 the token.
		OutputByteBuffer dout = getOutBlock();
		startMessage(dout, CLS.NET_EVN_AUTH_REGISTRATION_REQ);
		writeFieldString(dout, 0, User);
		writeFieldString(dout, 1, Comp);
		writeFieldString(dout, 2, Host);
		writeFieldInt(dout, 3, port);
		writeFieldString(dout, 4, Type);
		writeFieldInt(dout, 5, vers);
		writeFieldInt(dout, 6, applVers);
		writeFieldByte(dout, 7, (byte)0);
		writeFieldString(dout, 8, "CS");
		writeFieldInt(dout, 9, supports_routing ? 1 : 0);
		writeFieldString(dout, 10, version);
		writeFieldByte(dout, 11, (byte)1);
		writeFieldString(dout, 12, pubkey);
		writeFieldString(dout, 13, hwinfo);
		writeFieldInt(dout, 14, pid);
		writeFieldString(dout, 15, services);
		writeFieldInt(dout, 16, regmask);
		writeFieldInt(dout, 17, bridge ? 1 : 0);
		writeFieldByte(dout, 18, (byte)(onBehalfOf ? 1 : 0));
		writeFieldString(dout, 19, token);
		stopMessage(dout);
	}

	/** Writes a authenticated unregistration request on the connection
	 *
	 */
	final void writeAuthenticatedUnRegistrationReq(String token,String Comp)
		throws IOException {
		OutputByteBuffer dout = getOutBlock();
		// The token precedes the component name, and null arguments omit their fields.
		startMessage(dout, CLS.NET_EVN_AUTH_UNREGISTRATION_REQ);
		writeFieldString(dout, 0, token);
		writeFieldString(dout, 1, Comp);
		stopMessage(dout);
	}

	
}
