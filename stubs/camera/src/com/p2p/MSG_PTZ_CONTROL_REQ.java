// Stand-in for the vendor P2P camera SDK (com.p2p): own code, written from the app's callers.
package com.p2p;

/**
 * Body of message 294 (PTZ control), 4 bytes: command, parameter, 2 reserved.
 * Commands: 1 up, 2 down, 3 left, 4 right; parameter 0 = one step.
 */
public class MSG_PTZ_CONTROL_REQ {
	static final byte CMD_UP = 1;
	static final byte CMD_DOWN = 2;
	static final byte CMD_LEFT = 3;
	static final byte CMD_RIGHT = 4;

	public static byte[] toBytes(byte cmd, byte param)
	{
		return new byte[] { cmd, param, 0, 0 };
	}
}
