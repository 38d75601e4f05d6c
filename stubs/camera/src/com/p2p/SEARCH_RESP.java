// Stand-in for the vendor P2P camera SDK (com.p2p): own code, written from the app's callers.
package com.p2p;

import java.nio.charset.Charset;

/**
 * One LAN-search answer, 80 bytes: DID (ASCII, NUL-padded, 64 bytes) then IP address
 * (ASCII, NUL-padded, 16 bytes).
 */
public class SEARCH_RESP {
	static final int DID_LEN = 64;
	static final int IP_LEN = 16;
	static final int SIZE = DID_LEN + IP_LEN;
	private static final Charset ASCII = Charset.forName("US-ASCII");

	private final String did;
	private final String ip;

	public SEARCH_RESP(byte[] data)
	{
		did = field(data, 0, DID_LEN);
		ip = field(data, DID_LEN, IP_LEN);
	}

	public String getDID()
	{
		return did;
	}

	public String getIpAddr()
	{
		return ip;
	}

	private static String field(byte[] data, int off, int len)
	{
		if(data == null || data.length <= off)
			return "";
		int end = off;
		int max = Math.min(data.length, off + len);
		while(end < max && data[end] != 0)
			end++;
		return new String(data, off, end - off, ASCII);
	}

	static byte[] toBytes(String did, String ip)
	{
		byte[] b = new byte[SIZE];
		byte[] d = did.getBytes(ASCII);
		byte[] a = ip.getBytes(ASCII);
		System.arraycopy(d, 0, b, 0, Math.min(d.length, DID_LEN - 1));
		System.arraycopy(a, 0, b, DID_LEN, Math.min(a.length, IP_LEN - 1));
		return b;
	}
}
