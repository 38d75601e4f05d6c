// Stand-in for the vendor P2P camera SDK's utility classes (com.utility): own code, written from the app's callers.
package com.utility;

public class Convert {
	/** The 4 bytes at off as a little-endian int. */
	public static int byteArrayToInt_Little(byte[] b, int off)
	{
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
	}
}
