package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Queue actions with codes 0 to 7. The constructor is private, so the eight constants are the only
 * instances and can be compared with ==.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvMQAction {

	/** Undefined action on the queue */
	public final static int UNDEFINED_code = 0;

	/**
	 * Queue operation adding a message to the queue, assigning a new linear id
	 * to the message, or reusing the previous deleted one
	 */
	public final static int ADD_code = 1;

	/**
	 * Queue operation rewriting a message to the queue, using the same message
	 * id of the previous deleted message
	 */
	public final static int REWRITE_code = 2;

	/**
	 * Queue operation deleting a message from the queue, without resending it
	 */
	public final static int DELETE_code = 3;

	/** Queue operation killing the queue and its contents */
	public final static int KILL_code = 4;

	/**
	 * Marker placed on the queue at the starting point of a batch subscription
	 */
	public final static int BATCHSTART_code = 5;

	/**
	 * Marker placed on the queue at the ending point of a batch subscription
	 */
	public final static int BATCHEND_code = 6;

	/**
	 * Queue operation adding a user message to the queue, assigning a new
	 * linear id to the message, or reusing the previous deleted one
	 */
	public final static int USER_code = 7;

	/** Undefined action on the queue */
	public final static MkvMQAction UNDEFINED = new MkvMQAction(
			UNDEFINED_code, "UNDEFINED");

	/**
	 * Queue operation adding a message to the queue, assigning a new linear id
	 * to the message, or reusing the previous deleted one
	 */
	public final static MkvMQAction ADD = new MkvMQAction(ADD_code, "ADD");

	/**
	 * Queue operation rewriting a message to the queue, using the same message
	 * id of the previous deleted message
	 */
	public final static MkvMQAction REWRITE = new MkvMQAction(REWRITE_code,
			"REWRITE");

	/**
	 * Queue operation deleting a message from the queue, without resending it
	 */
	public final static MkvMQAction DELETE = new MkvMQAction(DELETE_code,
			"DELETE");

	/** Queue operation killing the queue and its contents */
	public final static MkvMQAction KILL = new MkvMQAction(KILL_code, "KILL");

	/**
	 * Marker placed on the queue at the starting point of a batch subscription
	 */
	public final static MkvMQAction BATCHSTART = new MkvMQAction(
			BATCHSTART_code, "BATCHSTART");

	/**
	 * Marker placed on the queue at the ending point of a batch subscription
	 */
	public final static MkvMQAction BATCHEND = new MkvMQAction(BATCHEND_code,
			"BATCHEND");

	/**
	 * Queue operation adding a user message to the queue, assigning a new
	 * linear id to the message, or reusing the previous deleted one
	 */
	public final static MkvMQAction USER = new MkvMQAction(USER_code, "USER");

	private final int code;

	private final String label;

	/**
	 * @return int value associated to actual object
	 */
	public final int intValue() {
		return code;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Each case returns the instance whose intValue() equals the key, so get(a.intValue()) == a
	 * holds for all eight actions.
	 */
	public static MkvMQAction get(int code) {
		switch (code) {
		// 0 yields UNDEFINED, a real instance. It is not what unknown codes return.
		case UNDEFINED_code:
			return UNDEFINED;

		case ADD_code:
			return ADD;

		case REWRITE_code:
			return REWRITE;

		case DELETE_code:
			return DELETE;

		case KILL_code:
			return KILL;

		case BATCHSTART_code:
			return BATCHSTART;

		case BATCHEND_code:
			return BATCHEND;

		case USER_code:
			return USER;
		}
		// Any code outside 0 to 7, e.g. 8 or -1, returns null. Callers must check the result
		// before calling methods on it.
		return null;
	}

	private MkvMQAction(int code, String label) {
		this.code = code;
		this.label = label;
	}

}
