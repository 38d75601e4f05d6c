package com.zalletor.rf.utils;

import java.util.regex.Pattern;

/**
 * Byte and hex helpers for the "hd" gateway frames, and checks of user input. A frame's length
 * (bytes 2-3) is big-endian; the fields after the header are little-endian. Text is GBK.
 */
public class StringUtil {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * Two bytes big-endian, unsigned (the frame length).
	 */
	public static int byte2Int(byte[] b, int off) {
		return (b[off] & 0xff) << 8 | (b[off + 1] & 0xff);
	}

	/**
	 * Two bytes little-endian, unsigned.
	 */
	public static int byte2Int2(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
	}

	/**
	 * Four bytes little-endian.
	 */
	public static int bytes2Int2(byte[] b, int off) {
		return byte2Int2(b, off) | byte2Int2(b, off + 2) << 16;
	}

	/**
	 * Writes value as two bytes little-endian at buf[off].
	 */
	public static void intTobyte2(byte[] buf, int value, int off) {
		buf[off] = (byte) value;
		buf[off + 1] = (byte) (value >> 8);
	}

	/**
	 * len bytes from off as upper-case hex digits, two a byte, no separators.
	 */
	public static String bytesToHexString(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++) {
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}

	public static String bytes2HexString(byte[] b) {
		return bytesToHexString(b, 0, b.length);
	}

	/**
	 * The inverse of bytesToHexString; either letter case is read.
	 */
	public static byte[] hexStringToBytes(String hex) {
		hex = hex == null ? "" : hex.trim();
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/**
	 * A zero-filled frame of len bytes: head, len big-endian, the command, and b6 at byte 6.
	 */
	public static byte[] getCmdBytes(String head, int len, String cmd, int b6) {
		byte[] buf = new byte[len];
		buf[0] = (byte) head.charAt(0);
		buf[1] = (byte) head.charAt(1);
		buf[2] = (byte) (len >> 8);
		buf[3] = (byte) len;
		buf[4] = (byte) cmd.charAt(0);
		buf[5] = (byte) cmd.charAt(1);
		buf[6] = (byte) b6;
		return buf;
	}

	/**
	 * The GBK bytes of s, cut to max bytes and not padded.
	 */
	public static byte[] getData(String s, int max) {
		byte[] b = Tools.StringToBytes(s, max);
		int n = 0;
		while (n < b.length && b[n] != 0) {
			n++;
		}
		byte[] data = new byte[n];
		System.arraycopy(b, 0, data, 0, n);
		return data;
	}

	/**
	 * Reads a string of '0' and '1', most significant bit first.
	 */
	public static int binaryToDecimal(String bits) {
		return Integer.parseInt(bits, 2);
	}

	/**
	 * 1 when s holds a character other than a letter (Chinese included), a digit, '_' or '-',
	 * else 0.
	 */
	public static int checkInvalidChars(String s) {
		for (char c : s.toCharArray()) {
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '-') {
				return 1;
			}
		}
		return 0;
	}

	public static boolean containsChinese(String s) {
		for (char c : s.toCharArray()) {
			if (c >= '\u4e00' && c <= '\u9fa5') {
				return true;
			}
		}
		return false;
	}

	public static boolean checkEmailOK(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}
}
