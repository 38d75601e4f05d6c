// Stand-in for the vendor P2P camera SDK (com.p2p): own code, written from the app's callers.
package com.p2p;

import com.utility.Convert;

/**
 * The 24-byte header in front of every stream packet (all little-endian):
 * 0 int codec id (1 MJPEG, 2 H.264, 256 ADPCM, 257 G.726), 4 byte parameter (0 = key frame),
 * 5-7 reserved, 8 int payload length, 12 long timestamp in ms, 20 int frame number.
 */
public class STREAM_HEAD {
	static final int SIZE = 24;

	private int codecID;
	private byte parameter;
	private int streamDataLen;
	private long timestamp;

	public STREAM_HEAD()
	{
	}

	public void setData(byte[] packet)
	{
		if(packet == null || packet.length < SIZE)
		{
			codecID = 0;
			parameter = 0;
			streamDataLen = 0;
			timestamp = 0;
			return;
		}
		codecID = Convert.byteArrayToInt_Little(packet, 0);
		parameter = packet[4];
		streamDataLen = Convert.byteArrayToInt_Little(packet, 8);
		timestamp = (Convert.byteArrayToInt_Little(packet, 12) & 0xFFFFFFFFL)
				| ((long)Convert.byteArrayToInt_Little(packet, 16) << 32);
	}

	public int getCodecID()
	{
		return codecID;
	}

	public byte getParameter()
	{
		return parameter;
	}

	public int getStreamDataLen()
	{
		return streamDataLen;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	/** A packet: this header followed by the payload. */
	static byte[] packet(int codecID, byte parameter, long timestamp, int frameNo, byte[] payload)
	{
		byte[] b = new byte[SIZE + payload.length];
		SEP2P_AppSDK.putIntLE(codecID, b, 0);
		b[4] = parameter;
		SEP2P_AppSDK.putIntLE(payload.length, b, 8);
		SEP2P_AppSDK.putIntLE((int)timestamp, b, 12);
		SEP2P_AppSDK.putIntLE((int)(timestamp >>> 32), b, 16);
		SEP2P_AppSDK.putIntLE(frameNo, b, 20);
		System.arraycopy(payload, 0, b, SIZE, payload.length);
		return b;
	}
}
