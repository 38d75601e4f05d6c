// Stand-in for the vendor P2P camera SDK's video decoder (com.utility): own code, written from the app's callers.
package com.utility;

import java.util.HashSet;
import java.util.Set;

/**
 * Decodes the stand-in camera's video payload (sent under codec id 2, "H.264") into RGB565.
 * Payload: 'S','V','R','1', width and height as little-endian unsigned 16-bit, then runs of
 * (count 1..255, RGB565 pixel as little-endian 16-bit) in row order.
 */
public class SE_VideoCodec {
	static final short TYPE_H264 = 1;

	private static final Set<Integer> handles = new HashSet<Integer>();
	private static int nextHandle = 1;

	public static synchronized int SEVideo_Create(short type, int[] handle)
	{
		if(handle == null || type != TYPE_H264)
			return -1;
		handle[0] = nextHandle++;
		handles.add(handle[0]);
		return 0;
	}

	/**
	 * Writes width*height*2 bytes of RGB565 (native little-endian order) into out; inOutLen[0] is the
	 * capacity going in and the bytes written coming out. A negative return is an error.
	 */
	public static int SEVideo_Decode2RGB565(int handle, byte[] in, int inLen, byte[] out, int[] inOutLen, int[] width, int[] height)
	{
		synchronized(SE_VideoCodec.class)
		{
			if(!handles.contains(handle))
				return -1;
		}
		if(in == null || out == null || inOutLen == null || inLen < 8 || inLen > in.length
				|| in[0] != 'S' || in[1] != 'V' || in[2] != 'R' || in[3] != '1')
			return -2;
		int w = (in[4] & 0xFF) | ((in[5] & 0xFF) << 8);
		int h = (in[6] & 0xFF) | ((in[7] & 0xFF) << 8);
		int size = w * h * 2;
		if(w == 0 || h == 0 || size > inOutLen[0] || size > out.length)
			return -3;
		int o = 0;
		for(int i = 8; i + 2 < inLen && o < size; i += 3)
		{
			int n = in[i] & 0xFF;
			byte lo = in[i + 1], hi = in[i + 2];
			for(int k = 0; k < n && o < size; k++)
			{
				out[o++] = lo;
				out[o++] = hi;
			}
		}
		if(o != size)
			return -4;
		inOutLen[0] = size;
		if(width != null)
			width[0] = w;
		if(height != null)
			height[0] = h;
		return 0;
	}

	public static synchronized int SEVideo_Destroy(int[] handle)
	{
		if(handle == null || !handles.remove(handle[0]))
			return -1;
		handle[0] = -1;
		return 0;
	}
}
