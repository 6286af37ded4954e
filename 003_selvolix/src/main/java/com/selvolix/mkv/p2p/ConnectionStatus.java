/*
 * Three shared status instances that callers compare by identity, with int codes so a switch can
 * branch on them; the private constructor keeps these three the only ones.
 */
package com.selvolix.mkv.p2p;

class ConnectionStatus {
	public static final int STOPPED_CODE = 1;
	public static final int CONNECTED_CODE = 2;
	public static final int CLOSED_CODE = 3;
	public static final ConnectionStatus STOPPED = new ConnectionStatus(STOPPED_CODE);
	public static final ConnectionStatus CONNECTED = new ConnectionStatus(CONNECTED_CODE);
	public static final ConnectionStatus CLOSED = new ConnectionStatus(CLOSED_CODE);
	
    private final int code;

    private ConnectionStatus(int code) {
        this.code = code;
    }

    public int getCode() {
		return code;
	}
}
