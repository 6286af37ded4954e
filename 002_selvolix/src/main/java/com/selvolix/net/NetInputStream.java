/*
 * Decodes one incoming packet at a time into a callback on a NetInputStreamListener.
 * parsePacketMessage reads the leading type byte, then readFields walks the rest as tag, length
 * and value records and stores each value in the shared MkvMsgPacketFields slot chosen by the tag,
 * with the wire kind taken from the F_TYPES row for that type. The matching listener method is
 * called with those slots, some kinds then bump a counter in StatLast, and finally the slots are
 * reset so the next packet starts from zeros, empty strings and null arrays.
 */
package com.selvolix.net;

import com.selvolix.table.CT_CONNECTION_STAT_Record;
import com.selvolix.utils.InputByteBuffer;

import java.io.IOException;

/**
 * Convert bytes received from a remote machine into a natural event, to be
 * passed as function call on a listener runnable class.
 */

public class NetInputStream {

	/**
	 * These are the wire kinds of a field value: INT reads four bytes, BYT one, PTR a pooled byte
	 * array, IPT and VPT a pooled int array, STR a zero-terminated string and BYB a byte range
	 * given to an InputByteBuffer; no F_ row below uses VPT.
	 */
	static final int INT = 0;
	static final int PTR = 1;
	static final int IPT = 2;
	static final int VPT = 3;
	static final int BYT = 4;
	static final int STR = 5;
	static final int BYB = 6;

	/**
	 * Each F_ row gives the kind of every tag for one message, with the position in the row as the
	 * tag number; for example F_LOGRES { STR, BYT, INT } makes tag 0 a string, tag 1 a byte and
	 * tag 2 an int, and readFields skips negative tags and tags past the row's end.
	 */
	static final int[] F_NULL = { PTR };

	static final int[] F_CONNEC = { PTR }; 

	static final int[] F_DISCON = { PTR };

	static final int[] F_REGREQ = { STR, PTR, STR, STR, INT, STR, INT, INT };

	static final int[] F_REGRES = { STR, BYT, INT, INT, INT, INT, STR, STR,
			STR, INT, STR };

	static final int[] F_LOGREQ = { STR, PTR, STR, BYT, BYT, BYT, INT, STR,
			STR, INT };

	static final int[] F_LOGRES = { STR, BYT, INT };

	static final int[] F_P2PREQ = { STR, STR, STR, BYB, INT, STR };

	static final int[] F_P2PRES = { STR, STR, STR, BYB, INT, BYT, STR };

	static final int[] F_PUB = { STR, STR, STR, STR, BYT, BYT, BYT, STR, STR,
			INT, INT, BYT, INT };

	static final int[] F_PUBIDLE = { STR, INT };

	static final int[] F_SUBSCR = { STR, IPT, BYT, BYT, BYT, INT, INT, BYT,
			INT };

	static final int[] F_SUPPLY = { STR, BYB, IPT, BYT, BYT, INT, BYT, STR,
			INT, BYT, INT };

	static final int[] F_PUBDWL = { INT, INT, STR, STR, STR, STR, BYT, BYT,
			BYT, BYT, BYB };

	static final int[] F_RTGUPD = { PTR };

	static final int[] F_P2PREM = { PTR };

	static final int[] F_CHNUPD = { STR, STR, INT, BYT, INT };

	static final int[] F_FCREQ = { STR, STR, STR, INT, INT, BYB, BYB, BYB, INT };

	static final int[] F_FCRES = { STR, STR, STR, INT, BYT, STR, BYB, INT, BYB,
			BYB, BYB, INT };

	static final int[] F_TRREQ = { STR, BYT, INT, STR, STR, BYB, INT, BYT, INT };

	static final int[] F_TRRES = { INT, STR, STR, BYT, STR };

	static final int[] F_RNDTD = { BYT, INT };

	static final int[] F_DBRST = { STR, INT };

	static final int[] F_UNREG = {STR,INT};

	static final int[] F_AUTHREQ1 = { STR };

	static final int[] F_AUTHRES1 = { STR, STR, BYT };

	static final int[] F_AUTHREQ2 = { STR, STR };

	static final int[] F_AUTHRES2 = { STR, STR, BYT };

	static final int[] F_AUTHLICREQ = { STR, STR, INT };

	static final int[] F_AUTHLICRES = { STR, STR, INT, BYT };

	static final int[] F_AUTHUNLICREQ = { STR, STR, INT };

	static final int[] F_AUTHUNLICRES = { STR, STR, INT, BYT };

	/**
	 * Because these rows are empty, readFields skips every field of these messages.
	 */
	static final int[] F_AUTHREGREQ = {};

	static final int[] F_AUTHREGRES = { STR, STR, BYT };

	static final int[] F_AUTHUNREGREQ = {};

	static final int[] F_AUTHUNREGRES = { STR, STR, BYT };

	/**
	 * The table is indexed by CLS event number, so entry n must be the row for NET_EVN value n;
	 * entries 0, 7 and 8 hold F_NULL, and the 38 entries end at NET_EVN_AUTH_UNREGISTRATION_RES.
	 */
	static final int[][] F_TYPES = { F_NULL, F_CONNEC, F_DISCON, F_REGREQ,
			F_REGRES, F_LOGREQ, F_LOGRES, F_NULL, F_NULL, F_P2PREQ, F_P2PRES,
			F_PUB, F_PUBIDLE, F_SUBSCR, F_SUPPLY, F_PUBDWL, F_RTGUPD, F_P2PREM,
			F_CHNUPD, F_FCREQ, F_FCRES, F_TRREQ, F_TRRES, F_RNDTD, F_DBRST,
			F_UNREG, F_AUTHREQ1, F_AUTHRES1, F_AUTHREQ2, F_AUTHRES2,
			F_AUTHLICREQ, F_AUTHLICRES, F_AUTHUNLICREQ, F_AUTHUNLICRES, F_AUTHREGREQ,
			F_AUTHREGRES, F_AUTHUNREGREQ, F_AUTHUNREGRES };

	/**
	 * The listener is set once in the constructor and called for each decoded message with no null
	 * check, so a null listener fails with NullPointerException on the first handled packet.
	 */
	NetInputStreamListener listener;

	/**
	 * One instance is reused for every packet, so the strings, arrays and buffers passed to the
	 * listener are cleared or recycled as soon as parsePacketMessage finishes that packet.
	 */
	MkvMsgPacketFields _packedfields = new MkvMsgPacketFields();
	
	/**
	 * These counters are updated after the publish, subscribe, supply, download, chain, function
	 * call and transaction request callbacks; getStat returns this same object, not a copy, so a
	 * reader sees it change as packets arrive.
	 */
	CT_CONNECTION_STAT_Record StatLast = new CT_CONNECTION_STAT_Record();
	
	/**
	 * Get the stats.
	 * 
	 * @return statistics for the network connection.
	 */
	public final CT_CONNECTION_STAT_Record getStat()
	{
		return StatLast;
	}
	

	public NetInputStream(NetInputStreamListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads records until the bytes consumed reach din's count at entry minus one; each record is
	 * a tag byte, a four-byte length and then length bytes of value. A length below zero or above
	 * what remains raises IOException before anything is stored. A field absent from the packet
	 * keeps what its slot already held, which after reset is zero, empty or null.
	 */
	public static final void readFields(InputByteBuffer din, int type,
			MkvMsgPacketFields res_f) throws IOException {
		int len, length, offset = 0;
		byte tag;
		int[] types = F_TYPES[type];

		// reduce one for the msg type
		len = din.available() - 1;
		while (offset < len) {
			// tag
			tag = din.readByte();
			// length
			length = din.readInt();
			if (length < 0 || length > din.available())
				throw new IOException("Invalid field length " + length
						+ " for tag " + tag + " in message type " + type);
			// The offset counts whole records, five header bytes plus the value, so a STR record
			// of length 6 adds 11, and the loop bound is compared with what was consumed rather
			// than with din.available().
			offset += 5 + length; // tag + length + value
			// Skipping an unknown tag's value keeps din on the next tag, so the known tags of a
			// packet still decode when it carries extra ones.
			if (tag < 0 || tag >= types.length) {
				// skip
				din.skipBytes(length);
				continue;
			}
			switch (types[tag]) {
			case BYT:
				// BYT and INT read exactly one and four bytes whatever the declared length, so
				// their length field must be 1 and 4 for din to stay aligned.
				res_f.b[tag] = din.readByte();
				break;
			case INT:
				res_f.i[tag] = din.readInt();
				break;
			case IPT:
			// Takes length/4 ints from the pool and fills them, so a length of 12 yields three
			// ints; the slot owns the array until reset pushes it back.
			case VPT: {
				int[] ip = res_f.ipool.popz(length / 4);
				for (int j = 0; j < length / 4; ++j)
					ip[j] = din.readInt();
				res_f.ip[tag] = ip;
			}
				break;
			case PTR:
				// The array comes from the pool even for a zero length; readFully runs only when
				// length is positive.
				res_f.p[tag] = res_f.bpool.popz(length);
				if (length > 0)
					din.readFully(res_f.p[tag]);
				break;
			case STR:
				// The length counts the terminating zero, so length-1 bytes go into the string
				// buffer and the extra readByte consumes the zero; a zero length clears the buffer
				// and leaves an empty string.
				if (length > 0) {
					// read without the final zero and skip it
					din.readStringBytes(res_f.s[tag], length - 1);
					din.readByte();
				} else {
					res_f.s[tag].reset();
				}
				break;
			case BYB:
				// set receives din and the length, and then skip moves din past the value so the
				// next tag is read from the right position.
				res_f.bb[tag].set(din, length);
				din.skip(length);
				break;
			}
		}
	}

	public void parsePacketMessage(InputByteBuffer din) throws IOException {
		// The mask turns the signed byte into 0 to 255, so a type byte above 127 does not become a
		// negative event number.
		int messageType = (din.readByte() & 0x000000ff);

		// A type not listed here, including 0 and any number above 37, passes through with no
		// callback and its remaining bytes unread.
		switch (messageType) {
		case CLS.NET_EVN_REGISTRATION_REQ:
			// Each decoding case reads first and then calls the listener with values from the
			// shared slots; an IOException from readFields skips the final reset, so the partly
			// filled slots stay until a later reset reaches them.
			readFields(din, messageType, _packedfields);
			listener.onRegisterReq(/* psz_UserName */_packedfields.s[0],
					/* psd_Id */_packedfields.p[1],
					/* psz_Component */_packedfields.s[2],
					/* psz_Password */_packedfields.s[3],
					/* ui_Features */_packedfields.i[4],
					/* psz_Details */_packedfields.s[5],
					/* ui_DaemonFeatures */_packedfields.i[6],
					/* ui_RegistrationType */_packedfields.i[7]);
			break;
		case CLS.NET_EVN_REGISTRATION_RES:
			readFields(din, messageType, _packedfields);
			listener.onRegisterRes(/* psz_UserName */_packedfields.s[0],
					/* psz_Result */_packedfields.b[1],
					/* ui_Features */_packedfields.i[2],
					/* ui_ExtFeatures */_packedfields.i[3],
					/* ui_DurationSec */_packedfields.i[4],
					/* ui_AbsLastCounter */_packedfields.i[5],
					/* psz_MachineId */_packedfields.s[6],
					/* psz_DaemonId */_packedfields.s[7],
					/* psz_SchemaHash */_packedfields.s[8],
					/* ui_AuthMode */_packedfields.i[9],
					/* psz_Details */_packedfields.s[10]);
			break;
		case CLS.NET_EVN_LOGIN_REQ:
			readFields(din, messageType, _packedfields);
			listener.onLoginReq(/* psz_UserName */_packedfields.s[0],
					/* psd_Id */_packedfields.p[1],
					/* psz_Password */_packedfields.s[2],
					/* b_AskRouting */_packedfields.b[3],
					/* b_AskAccess */_packedfields.b[4],
					/* b_Downloadondemand */_packedfields.b[5],
					/* ui_Features */_packedfields.i[6],
					/* psz_Details */_packedfields.s[7],
					/* psz_AuthString */_packedfields.s[8],
					/* ui_AuthMode */_packedfields.i[9]);
			break;
		case CLS.NET_EVN_LOGIN_RES:
			readFields(din, messageType, _packedfields);
			listener.onLoginRes(/* psz_UserName */_packedfields.s[0],
					/* psz_Result */_packedfields.b[1],
					/* ui_LoginRes */_packedfields.i[2]);
			break;
		case CLS.NET_EVN_P2P_REQ:
			readFields(din, messageType, _packedfields);
			listener.onP2PReq(/* user_from */_packedfields.s[0],
					/* user_to */_packedfields.s[1],
					/* comp_from */_packedfields.s[2],
					/* Message */_packedfields.bb[3],
					/* ui_Flags */_packedfields.i[4],
					/* psz_Name */_packedfields.s[5]);
			break;
		case CLS.NET_EVN_P2P_RES:
			readFields(din, messageType, _packedfields);
			listener.onP2PRes(/* user_from */_packedfields.s[0],
					/* user_to */_packedfields.s[1],
					/* comp_from */_packedfields.s[2],
					/* Message */_packedfields.bb[3],
					/* ui_Flags */_packedfields.i[4],
					/* f_Result */_packedfields.b[5],
					/* psz_Name */_packedfields.s[6]);
			break;
		case CLS.NET_EVN_PUBLISH:
			readFields(din, messageType, _packedfields);
			listener.onPublish(/* psz_Chain */_packedfields.s[0],
					/* psz_Record */_packedfields.s[1],
					/* psz_Field */_packedfields.s[2],
					/* psz_Value */_packedfields.s[3],
					/* f_ValueType */_packedfields.b[4],
					/* f_Flags */_packedfields.b[5],
					/* b_Remove */_packedfields.b[6],
					/* psz_Date */_packedfields.s[7],
					/* psz_Time */_packedfields.s[8],
					/* counter */_packedfields.i[9],
					/* chain_counter */_packedfields.i[10],
					/* b_Status */_packedfields.b[11],
					/* ui_CounterId */_packedfields.i[12]);
			// The counter goes up only after the listener returns; if the listener throws, neither
			// the count nor the slot reset below happens.
			this.StatLast.incrPUBin();
			break;
		case CLS.NET_EVN_PUBLISH_IDLE:
			readFields(din, messageType, _packedfields);
			listener.onPublishIdle(/* psz_Chain */_packedfields.s[0],
					/* ui_CounterId */_packedfields.i[1]);
			break;
		case CLS.NET_EVN_SUBSCRIBE:
			readFields(din, messageType, _packedfields);
			listener.onSubscribe(/* psz_Chain */_packedfields.s[0],
					/* ul_CounterBase */_packedfields.ip[1],
					/* f_Remove */_packedfields.b[2],
					/* f_DontDelete */_packedfields.b[3],
					/* f_UseCounter */_packedfields.b[4],
					/* counter */_packedfields.i[5],
					/* chain_counter */_packedfields.i[6],
					/* f_KeepAlive */_packedfields.b[7],
					/* q_MicroTime */_packedfields.i[8]);
			this.StatLast.incrSUBin();
			break;
		case CLS.NET_EVN_SUPPLY:
			readFields(din, messageType, _packedfields);
			listener.onSupply(/* psz_Chain */_packedfields.s[0],
					/* psz_Name */_packedfields.bb[1],
					/* ul_CounterBase */_packedfields.ip[2],
					/* f_UseCounter */_packedfields.b[3],
					/* f_KeepAlive */_packedfields.b[4],
					/* counter */_packedfields.i[5],
					/* chain_counter */_packedfields.b[6],
					/* psz_Field */_packedfields.s[7],
					/* ui_TQ */_packedfields.i[8],
					/* f_SnapshotEnd */_packedfields.b[9],
					/* ui_Status */_packedfields.i[10]);
			this.StatLast.incrSUPin();
			break;
		case CLS.NET_EVN_PUBLISH_DWL:
			readFields(din, messageType, _packedfields);
			listener.onPublishDwl(/* ui_Result */_packedfields.i[0],
					/* ui_Status */_packedfields.i[1],
					/* psz_Chain */_packedfields.s[2],
					/* psz_Record */_packedfields.s[3],
					/* psz_Field */_packedfields.s[4],
					/* psz_Value */_packedfields.s[5],
					/* f_ValueType */_packedfields.b[6],
					/* f_Flags */_packedfields.b[7],
					/* b_Remove */_packedfields.b[8],
					/* f_DateAndTime */_packedfields.b[9],
					/* COUNTER_ID */_packedfields.bb[10]);
			// Adds the status value from slot i[1] rather than one, read before reset clears that
			// slot.
			this.StatLast.addPUBin(_packedfields.i[1]);
			break;
		// These kinds, and the request kinds below with no readFields call, are accepted without
		// reading fields or calling the listener; reset still runs for them at the end because
		// their numbers are valid indexes.
		case CLS.NET_EVN_CONNECTED:
			break;
		case CLS.NET_EVN_DISCONNECTED:
			break;
		case CLS.NET_EVN_ROUTING_REQ:
			break;
		case CLS.NET_EVN_ROUTING_RES:
			break;
		case CLS.NET_EVN_ROUTING_UPD:
			break;
		case CLS.NET_EVN_P2P_REMOTE:
			break;
		case CLS.NET_EVN_SUPPLYCHAIN:
			readFields(din, messageType, _packedfields);
			listener.onChainUpdate(/* psz_Chain */_packedfields.s[0],
					/* psz_Message */_packedfields.s[1],
					/* b_Remove */_packedfields.i[2],
					/* b_UserChange */_packedfields.b[3],
					/* f_Direction */_packedfields.i[4]);
			this.StatLast.incrCHAINin();
			break;
		case CLS.NET_EVN_FCREQ:
			readFields(din, messageType, _packedfields);
			listener.onFunctionCall(/* psz_ProviderFlow */_packedfields.s[0],
					/* psz_Caller */_packedfields.s[1],
					/* psz_Function */_packedfields.s[2],
					/* b_NeedReply */_packedfields.i[3],
					/* f_Duration */_packedfields.i[4],
					/* Descr */_packedfields.bb[5],
					/* First */_packedfields.bb[6],
					/* Second */_packedfields.bb[7],
					/* COUNTER */_packedfields.i[8]);
			this.StatLast.incrFCin();
			break;
		case CLS.NET_EVN_FCRES:
			readFields(din, messageType, _packedfields);
			listener.onFunctionRes(/* psz_Consumer */_packedfields.s[0],
					/* psz_ProviderFlow */_packedfields.s[1],
					/* psz_Function */_packedfields.s[2],
					/* COUNTER */_packedfields.i[3],
					/* f_Terminator */_packedfields.b[4],
					/* psz_ErrorString */_packedfields.s[5],
					/* Result */_packedfields.bb[6],
					/* c_InfoType */_packedfields.i[7],
					/* Param1 */_packedfields.bb[8],
					/* Param2 */_packedfields.bb[9],
					/* Param3 */_packedfields.bb[10],
					/* ui_Progress */_packedfields.i[11]);
			break;
		case CLS.NET_EVN_TRREQ:
			readFields(din, messageType, _packedfields);
			listener.onTransactionReq(/* psz_Caller */_packedfields.s[0],
					/* f_Flags */_packedfields.b[1],
					/* ui_TQuadro */_packedfields.i[2],
					/* psz_Manager */_packedfields.s[3],
					/* psz_Function */_packedfields.s[4],
					/* Request */_packedfields.bb[5],
					/* b_NeedReply */_packedfields.b[7],
					/* COUNTER */_packedfields.i[8]);
			this.StatLast.incrTRin();
			break;
		case CLS.NET_EVN_TRRES:
			readFields(din, messageType, _packedfields);
			listener.onTransactionRes(/* COUNTER */_packedfields.i[0],
					/* psz_Description */_packedfields.s[1],
					/* psz_ExtraInfo */_packedfields.s[2],
					/* c_InfoType */_packedfields.b[3],
					/* psz_Result */_packedfields.s[4]);
			break;
		case CLS.NET_EVN_RTDELAY:
			readFields(din, messageType, _packedfields);
			listener.onRoundTripDelay(/* f_Res */_packedfields.b[0],
					/* ui_Delay */_packedfields.i[1]);
			break;
		case CLS.NET_EVN_DBRESET:
			readFields(din, messageType, _packedfields);
			listener.onDBReset(/* psz_Chain */_packedfields.s[0],
					/* ui_CounterId */_packedfields.i[1]);
			break;
		case CLS.NET_EVN_UNREGISTRATION_REQ:
			break;
		case CLS.NET_EVN_AUTH_REQ1:
			break;
		case CLS.NET_EVN_AUTH_RES1:
			readFields(din, messageType, _packedfields);
			listener.onAuthRes1(/* psz_UserName */_packedfields.s[0],
					/* psz_Error */_packedfields.s[1],
					/* b_NeedReply */_packedfields.b[2]);
			break;
		case CLS.NET_EVN_AUTH_REQ2:
			break;
		case CLS.NET_EVN_AUTH_RES2:
			readFields(din, messageType, _packedfields);
			listener.onAuthRes2(/* psz_UserName */_packedfields.s[0],
					/* psz_Error */_packedfields.s[1],
					/* f_last */_packedfields.b[2]);
			break;
		case CLS.NET_EVN_AUTH_LICENSE_REQ:
			break;
		case CLS.NET_EVN_AUTH_LICENSE_RES:
			readFields(din, messageType, _packedfields);
			listener.onAuthLicenseRes(/* psz_Location */_packedfields.s[0],
					/* psz_User */_packedfields.s[1],
					/* ui_ReqId */_packedfields.i[2],
					/* b_Result */_packedfields.b[3]);
			break;
		case CLS.NET_EVN_AUTH_UNLICENSE_REQ:
			break;
		case CLS.NET_EVN_AUTH_UNLICENSE_RES:
			readFields(din, messageType, _packedfields);
			listener.onAuthUnLicenseRes(/* psz_Location */_packedfields.s[0],
					/* psz_User */_packedfields.s[1],
					/* ui_ReqId */_packedfields.i[2],
					/* b_Result */_packedfields.b[3]);
			break;
		case CLS.NET_EVN_AUTH_REGISTRATION_REQ:
			break;
		case CLS.NET_EVN_AUTH_REGISTRATION_RES:
			readFields(din, messageType, _packedfields);
			listener.onAuthRegisterRes(/* psz_Location */_packedfields.s[0],
					/* psz_User */_packedfields.s[1],
					/* b_Result */_packedfields.b[2]);
			break;
		case CLS.NET_EVN_AUTH_UNREGISTRATION_REQ:
			break;
		case CLS.NET_EVN_AUTH_UNREGISTRATION_RES:
			readFields(din, messageType, _packedfields);
			listener.onAuthUnRegisterRes(/* psz_Location */_packedfields.s[0],
					/* psz_User */_packedfields.s[1],
					/* b_Result */_packedfields.b[2]);
			break;

		}
		// Reset runs only for type numbers that index F_TYPES, clearing as many slots as that row
		// has tags plus one, so NET_EVN_PUBLISH with a 13-entry row gives reset(14); no row has
		// more than 13 entries, so cs stays within the 32 slots.
		int cs;
		if (messageType >= 0 && messageType < F_TYPES.length) {
			cs = F_TYPES[messageType].length + 1;
			_packedfields.reset(cs);
		}
	}

}
