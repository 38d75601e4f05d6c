// Stand-in for the vendor P2P camera SDK (com.p2p): own code, written from the app's callers.
package com.p2p;

/**
 * Body of message 290 (set camera parameters): nine little-endian ints.
 * [0] video size: 0 = 320x240, 1 = 640x480, 2 = 640x360 (other values leave the size as it is);
 * [1..8] brightness, contrast, hue, saturation, flip, mirror, OSD, IR: accepted and ignored.
 */
public class MSG_SET_CAMERA_PARAM_REQ {
	static final int SIZE = 36;

	public MSG_SET_CAMERA_PARAM_REQ()
	{
	}

	public byte[] getBytes(int resolution, int brightness, int contrast, int hue, int saturation,
			int flip, int mirror, int osd, int ir)
	{
		int[] v = { resolution, brightness, contrast, hue, saturation, flip, mirror, osd, ir };
		byte[] b = new byte[SIZE];
		for(int i = 0; i < v.length; i++)
			SEP2P_AppSDK.putIntLE(v[i], b, i * 4);
		return b;
	}
}
