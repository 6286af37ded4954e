/*
 * Three fixed session states that are compared by identity. The int codes let SessionTask.run
 * switch on them, because the constants are objects and not an enum.
 */
package com.selvolix.mkv.p2p;

class MkvSessionStatus {
	public final static int CONNECTING_code = 1;
	public final static int RUNNING_code = 2;
	public final static int CLOSED_code = 3;
	
	public final static MkvSessionStatus CONNECTING = new MkvSessionStatus(CONNECTING_code);
	public final static MkvSessionStatus RUNNING = new MkvSessionStatus(RUNNING_code);
	public final static MkvSessionStatus CLOSED = new MkvSessionStatus(CLOSED_code);
	
	private final int code;
	/**
	 * The private constructor keeps the three constants as the only instances, so == comparisons
	 * hold.
	 */
	private MkvSessionStatus(int code) {
		this.code = code;
	}
	public int getCode() {
		return code;
	}
}
