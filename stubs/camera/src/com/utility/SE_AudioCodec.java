// Stand-in for the vendor P2P camera SDK's audio codec (com.utility): own code, written from the app's callers.
package com.utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts 16-bit mono little-endian PCM both ways.
 * Type 1: IMA ADPCM, 4 bits a sample, low nibble first (1024 bytes of PCM -> 256 bytes).
 * Type 2: a G.726-16-like adaptive 2-bit scheme, first sample in the low bits (320 bytes -> 40 bytes).
 * A handle keeps separate encoder and decoder state across calls, so packets must come in order.
 */
public class SE_AudioCodec {
	static final short TYPE_ADPCM = 1;
	static final short TYPE_G726 = 2;

	private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
	private static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
			37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279,
			307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
			1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132,
			7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086,
			29794, 32767 };

	/** Predictor and step state of one direction. */
	private static class State {
		int pred = 0;
		int index = 0;
		int step = 16;
	}

	private static class Codec {
		final int type;
		final State enc = new State();
		final State dec = new State();

		Codec(int type)
		{
			this.type = type;
		}
	}

	private static final Map<Integer, Codec> codecs = new HashMap<Integer, Codec>();
	private static int nextHandle = 1;

	public static synchronized int SEAudio_Create(short type, int[] handle)
	{
		if(handle == null || (type != TYPE_ADPCM && type != TYPE_G726))
			return -1;
		handle[0] = nextHandle++;
		codecs.put(handle[0], new Codec(type));
		return 0;
	}

	public static synchronized int SEAudio_Destroy(int[] handle)
	{
		if(handle == null || codecs.remove(handle[0]) == null)
			return -1;
		handle[0] = -1;
		return 0;
	}

	private static synchronized Codec get(int handle)
	{
		return codecs.get(handle);
	}

	/** Encodes pcmLen bytes of PCM into out (as much as out holds); outLen[0] = bytes produced (0 on failure). */
	public static int SEAudio_Encode(int handle, byte[] pcm, int pcmLen, byte[] out, int[] outLen)
	{
		Codec c = get(handle);
		if(c == null || pcm == null || out == null || outLen == null || pcmLen < 0 || pcmLen > pcm.length)
		{
			if(outLen != null)
				outLen[0] = 0;
			return -1;
		}
		int perByte = c.type == TYPE_ADPCM ? 2 : 4;
		int n = Math.min(pcmLen / 2, out.length * perByte);
		synchronized(c)
		{
			for(int i = 0; i < n; i++)
			{
				int s = (short)((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
				int code = c.type == TYPE_ADPCM ? imaEncode(c.enc, s) : twoBitEncode(c.enc, s);
				int shift = (i % perByte) * (8 / perByte);
				if(shift == 0)
					out[i / perByte] = 0;
				out[i / perByte] |= (byte)(code << shift);
			}
		}
		outLen[0] = (n + perByte - 1) / perByte;
		return 0;
	}

	/** Decodes inLen bytes into 16-bit PCM in out (as much as out holds); inOutLen[0] = bytes written (0 on failure). */
	public static int SEAudio_Decode(int handle, byte[] in, int inLen, byte[] out, int[] inOutLen)
	{
		Codec c = get(handle);
		if(c == null || in == null || out == null || inOutLen == null || inLen < 0 || inLen > in.length)
		{
			if(inOutLen != null)
				inOutLen[0] = 0;
			return -1;
		}
		int perByte = c.type == TYPE_ADPCM ? 2 : 4;
		int bits = 8 / perByte;
		int n = Math.min(inLen * perByte, out.length / 2);
		synchronized(c)
		{
			for(int i = 0; i < n; i++)
			{
				int code = (in[i / perByte] >> ((i % perByte) * bits)) & ((1 << bits) - 1);
				int s = c.type == TYPE_ADPCM ? imaDecode(c.dec, code) : twoBitDecode(c.dec, code);
				out[2 * i] = (byte)s;
				out[2 * i + 1] = (byte)(s >> 8);
			}
		}
		inOutLen[0] = n * 2;
		return 0;
	}

	private static int imaEncode(State st, int sample)
	{
		int step = STEP_TABLE[st.index];
		int diff = sample - st.pred;
		int code = 0;
		if(diff < 0)
		{
			code = 8;
			diff = -diff;
		}
		if(diff >= step)
		{
			code |= 4;
			diff -= step;
		}
		if(diff >= step >> 1)
		{
			code |= 2;
			diff -= step >> 1;
		}
		if(diff >= step >> 2)
			code |= 1;
		imaDecode(st, code);
		return code;
	}

	private static int imaDecode(State st, int code)
	{
		int step = STEP_TABLE[st.index];
		int diff = step >> 3;
		if((code & 4) != 0)
			diff += step;
		if((code & 2) != 0)
			diff += step >> 1;
		if((code & 1) != 0)
			diff += step >> 2;
		st.pred = clamp((code & 8) != 0 ? st.pred - diff : st.pred + diff);
		st.index = Math.max(0, Math.min(88, st.index + INDEX_TABLE[code]));
		return st.pred;
	}

	/** Bit 1: sign; bit 0: large (1.5 steps, step grows) or small (0.5 step, step shrinks). */
	private static int twoBitEncode(State st, int sample)
	{
		int diff = sample - st.pred;
		int code = (diff < 0 ? 2 : 0) | (Math.abs(diff) >= st.step ? 1 : 0);
		twoBitDecode(st, code);
		return code;
	}

	private static int twoBitDecode(State st, int code)
	{
		int delta = (code & 1) != 0 ? st.step + st.step / 2 : st.step / 2;
		st.pred = clamp((code & 2) != 0 ? st.pred - delta : st.pred + delta);
		st.step = (code & 1) != 0 ? Math.min(16384, st.step + st.step / 2) : Math.max(16, st.step - st.step / 4);
		return st.pred;
	}

	private static int clamp(int v)
	{
		return Math.max(-32768, Math.min(32767, v));
	}
}
