/*
 * Mutable bean for a message-queue control record: id, action, status, sequence number and ack
 * flag. Each can be set and read, and action and status can be read both as their enum and as an
 * int code.
 */
package com.selvolix.mkv.proxybeans;

import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.enums.MkvMQStatus;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvMQControl{

	private String _Id;
	private MkvMQAction _Action;
	private MkvMQStatus _Status;
	private int         _SeqNo;
	private int         _AckFlag; 
	
	public final int get_AckFlag() {
		return _AckFlag;
	}
	public final void set_AckFlag(int atFlag) {
		this._AckFlag = atFlag;
	}
	/**
	 * Throws NullPointerException until an action has been set, because _Action starts out null.
	 */
	public final int get_Action() {
		return _Action.intValue();
	}
	public final MkvMQAction get_MkvMessageQueueAction() {
		return this._Action;
	}
	/**
	 * If MkvMQAction.get yields null for the code, the action is set to UNDEFINED instead.
	 */
	public final void set_Action(int actionCode) {
		this._Action = MkvMQAction.get(actionCode);
		if (this._Action == null) {
			this._Action = MkvMQAction.UNDEFINED;
		}
	}
 	public final void set_Action(MkvMQAction action) {
		this._Action = action;
	}
	public final String get_Id() {
		return _Id;
	}
	public final void set_Id(String _id) {
		this._Id = _id;
	}
	public final int get_SeqNo() {
		return _SeqNo;
	}
	public final void set_SeqNo(int no) {
		this._SeqNo = no;
	}
	/**
	 * Like get_Action, this throws NullPointerException until a status has been set.
	 */
	public final int get_Status() {
		return _Status.intValue();
	}
	public final MkvMQStatus get_MkvMessageQueueStatus() {
		return this._Status;
	}
	/**
	 * Codes 1 to 4 map to CLOSE, DOWNLOAD, REPLAY and IDLE in that order. Any other code, e.g. 0
	 * or 5, becomes UNDEFINED.
	 */
	public final void set_Status(int mk) {
		switch(mk) {
		 case 1:
			   _Status = MkvMQStatus.CLOSE;
		 	   break;
		 case 2:
			   _Status = MkvMQStatus.DOWNLOAD;
			   break;
		 case 3:
			   _Status = MkvMQStatus.REPLAY;
		  	   break;
		 case 4:
			   _Status = MkvMQStatus.IDLE;
		 	   break;
		 default:	   
			   _Status = MkvMQStatus.UNDEFINED;
			   break;
		}
	}
}
