package com.zalletor.rf.utils;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Fixed-width GBK strings, integers to and from bytes, and the choice of a free table index.
 */
public class Tools {

	private static final String CHARSET = "GBK";

	/**
	 * The GBK bytes of s, cut or zero-padded to exactly len bytes; null gives zeros.
	 */
	public static byte[] StringToBytes(String s, int len) {
		byte[] buf = new byte[len];
		if (s != null) {
			try {
				byte[] b = s.getBytes(CHARSET);
				System.arraycopy(b, 0, buf, 0, Math.min(len, b.length));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return buf;
	}

	/**
	 * Decodes a fixed-width GBK field up to its first zero byte.
	 */
	public static String bytesToString(byte[] b) {
		int n = 0;
		while (n < b.length && b[n] != 0) {
			n++;
		}
		try {
			return new String(b, 0, n, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return new String(b, 0, n);
		}
	}

	public static String bytesToHexString(byte[] b) {
		return StringUtil.bytes2HexString(b);
	}

	/**
	 * Four bytes from off as "a.b.c.d".
	 */
	public static String bytes2IpString(byte[] b, int off) {
		return (b[off] & 0xff) + "." + (b[off + 1] & 0xff) + "." + (b[off + 2] & 0xff) + "."
				+ (b[off + 3] & 0xff);
	}

	/**
	 * Four bytes little-endian, unsigned.
	 */
	public static long byteTolong2(byte[] b, int off) {
		return StringUtil.bytes2Int2(b, off) & 0xffffffffL;
	}

	/**
	 * v as n bytes, big-endian.
	 */
	public static byte[] itob(int v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[n - 1 - i] = (byte) (v >> (8 * i));
		}
		return b;
	}

	/**
	 * v as n bytes, little-endian.
	 */
	public static byte[] itoReverseb(int v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (v >> (8 * i));
		}
		return b;
	}

	/**
	 * The smallest index from 1 up that is not in used; used may be null.
	 */
	public static int getAvailableIndex(List<Integer> used) {
		int i = 1;
		while (used != null && used.contains(i)) {
			i++;
		}
		return i;
	}

	/**
	 * As getAvailableIndex; with fiveBit the index must fit in 5 bits (1 to 31, a dimmer's number),
	 * and -1 says that none is free.
	 */
	public static int getAvailableIndex(List<Integer> used, boolean fiveBit) {
		int i = getAvailableIndex(used);
		return fiveBit && i > 31 ? -1 : i;
	}
}
