// Stand-in for the vendor P2P camera SDK (com.p2p): own code, written from the app's callers.
package com.p2p;

import com.utility.Convert;

/**
 * Body of message 256: the connect status as a little-endian int at offset 0.
 * 0 connecting, 1 initialising, 2 online, 3 connect failed, 4 disconnected, 5 invalid id,
 * 6 device not online, 7 timeout, 8 wrong user/password, 9 invalid request, 10 too many users, 11 connected.
 */
public class MSG_CONNECT_STATUS {
	/** Returned when the message is missing or too short. */
	static final int STATUS_UNKNOWN = -1;

	private final int status;

	public MSG_CONNECT_STATUS(byte[] msg)
	{
		if(msg == null || msg.length < 4)
			status = STATUS_UNKNOWN;
		else
			status = Convert.byteArrayToInt_Little(msg, 0);
	}

	public int getConnectStatus()
	{
		return status;
	}

	static byte[] toBytes(int status)
	{
		byte[] b = new byte[4];
		SEP2P_AppSDK.putIntLE(status, b, 0);
		return b;
	}
}
