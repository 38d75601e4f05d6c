// Stand-in for the vendor P2P camera SDK (com.p2p): own code, written from the app's callers.
package com.p2p;

/** What a connected device supports; filled by SEP2P_AppSDK.SEP2P_GetAVParameterSupported. */
public class AV_PARAMETER {
	/** 256 = ADPCM, 257 = G.726; 0 until filled. */
	int audioCodecID = 0;

	public AV_PARAMETER()
	{
	}

	public int getAudioCodecID()
	{
		return audioCodecID;
	}
}
