/*
 * Wraps one camera session over the SEP2P SDK. Static calls set up and tear down the SDK, setInfo
 * stores the device ID and two credential pairs, and connectDev picks one pair and registers this
 * object with CallbackService so replies reach onMsg. Video, audio, talk and PTZ requests go out
 * as SDK messages keyed by the stored device ID, so setInfo must run first. In onMsg, connect
 * status 11 caches the audio codec ID, and a zero talk reply starts a ThreadSpeak that records,
 * encodes and sends microphone audio until stopTalk ends it. initAudioDev and deinitAudioDev
 * manage a playback AudioTrack guarded by a flag shared by all instances.
 */
package com.example.samplesep2p_appsdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.p2p.AV_PARAMETER;
import com.p2p.INIT_STR;
import com.p2p.MSG_CONNECT_STATUS;
import com.p2p.MSG_PTZ_CONTROL_REQ;
import com.p2p.SEP2P_AppSDK;
import com.utility.SE_AudioCodec;

import java.util.ArrayList;
import java.util.Arrays;

public class CamObj implements CallbackService.IMsg{
	/**
	 * Fields start as empty strings, so calls made before setInfo pass "" rather than null to the
	 * SDK.
	 */
	String m_strDID = "";
	String m_strVistor = "";
	String m_strAdmin = "";
	String m_strVistorPwd = "";
	String m_strAdminPwd = "";
	/**
	 * Registers a single INIT_STR entry labelled "VIEW" and returns the SDK status code unchanged.
	 */
	public static int initAPI()
	{
		int nRet = -1;
		ArrayList<INIT_STR> arrInitStr = new ArrayList<INIT_STR>();
		INIT_STR initStr = new INIT_STR("VIEW", "EBGAEPBPKFJHGLJHECGBFDEMHOMIHGNLGBFHBICIBHJPLDLJCKAACLOLHJLFJOKIAAMGLACPODMEAICEJFNKJA");
		arrInitStr.add(initStr);
		nRet = SEP2P_AppSDK.SEP2P_Initialize(arrInitStr);
		return nRet;
	}
	public static int getAPIVer()
	{
		// The description written into this buffer is dropped; only the integer returned by the
		// SDK reaches the caller.
		byte[] bytDesc = new byte[255];
		Arrays.fill(bytDesc, (byte)0);
		return SEP2P_AppSDK.SEP2P_GetSDKVersion(bytDesc, bytDesc.length);
	}	
	public static int deinitAPI()
	{
		return SEP2P_AppSDK.SEP2P_DeInitialize();
	}
	public int connectDev(boolean bAdmin)
	{
		// Registration comes before the connect call so the connect-status message handled in
		// onMsg can reach this object.
		CallbackService.regIMsg(this);
		int nRet;
		if(bAdmin)
		{
			nRet = SEP2P_AppSDK.SEP2P_Connect(m_strDID, m_strAdmin, m_strAdminPwd);
			System.out.println("connect nRet----"+ nRet);
		}
		else
		{
			nRet = SEP2P_AppSDK.SEP2P_Connect(m_strDID, m_strVistor, m_strVistorPwd);
		}
		return nRet;
	}
	public void disconnectDev()
	{
		SEP2P_AppSDK.SEP2P_Disconnect(m_strDID);
		CallbackService.unregIMsg(this);
	}
	public void startSearchInLAN()
	{
		System.out.println("CamObj] startSearchInLAN");
		SEP2P_AppSDK.SEP2P_StartSearch();
	}
	
	public void stopSearchInLAN()
	{
		System.out.println("CamObj] stopSearchInLAN");
		SEP2P_AppSDK.SEP2P_StopSearch();	
	}
	
	public int PTZCtrol(int PTZnHandle){
		CallbackService.regIMsg(this);
		// The int is narrowed to a byte, so values outside -128..127 wrap; for example 256 becomes
		// 0.
		byte[] ptz_up_data = MSG_PTZ_CONTROL_REQ.toBytes((byte)PTZnHandle, (byte)0);
		// 294: PTZ control request
		return SEP2P_AppSDK.SEP2P_SendMsg(m_strDID, 294, ptz_up_data, ptz_up_data.length);
	}
	
	public int startVideo()
	{
		return SEP2P_AppSDK.SEP2P_SendMsg(m_strDID, 272, null, 0);
	}
	
	public void stopVideo()
	{
		SEP2P_AppSDK.SEP2P_SendMsg(m_strDID, 273, null, 0);
	}
	
	public int startAudio()
	{
		return SEP2P_AppSDK.SEP2P_SendMsg(m_strDID, 274, null, 0);
	}
	public void stopAudio()
	{
		SEP2P_AppSDK.SEP2P_SendMsg(m_strDID, 275, null, 0);
	}
	
	public int startTalk()
	{
		return SEP2P_AppSDK.SEP2P_SendMsg(m_strDID, 276, null, 0);
	}
	
	public void stopTalk()
	{
		// The stop message is sent first; stopThread then blocks this caller for at least 800 ms
		// plus the time the loop takes to exit.
		SEP2P_AppSDK.SEP2P_SendMsg(m_strDID, 279, null, 0);
		if(m_threadSpeak != null)
		{
			m_threadSpeak.stopThread();
			m_threadSpeak = null;
		}
	}
	
	/**
	 * Null and empty strings are both treated as missing.
	 */
	private boolean isNullField(String str)
	{
		if(str == null 
			|| str.length() == 0)
			return true;
		return false;
	}
	
	/**
	 * Arguments are stored as given, with no validation; admin values come before visitor values
	 * in the parameter order.
	 */
	public void setInfo(String strDID, String strAdmin, String strAdminPwd, String strVisitor, String strVisitorPwd)
	{
		m_strDID = strDID;
		m_strAdmin = strAdmin;
		m_strAdminPwd = strAdminPwd;
		m_strVistor = strVisitor;
		m_strVistorPwd = strVisitorPwd;
	}
	/**
	 * Static, so the flag is shared across every CamObj. While one instance holds an initialised
	 * track, initAudioDev on any other instance returns false until deinitAudioDev clears the
	 * flag.
	 */
	private static boolean m_bInitAudio = false;
	private AudioTrack m_AudioTrack = null;
	public synchronized boolean initAudioDev(int nSamplesPerSec, int nChannel, int wBitsPerSample)
	{
		boolean bInited = false;
		if(!m_bInitAudio)
		{
			int nAudioTrackChnl;
			int nAudioTrackDataBits;
			
	        // nChannel 1 selects stereo and any other value mono; wBitsPerSample 1 selects 16-bit
	        // and any other value 8-bit.
	        if(nChannel == 1) 
	        {
	        	nAudioTrackChnl = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	        }
	        else
	        { 
	        	nAudioTrackChnl = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	        }

	        if(wBitsPerSample == 1) nAudioTrackDataBits = AudioFormat.ENCODING_PCM_16BIT;
	        else nAudioTrackDataBits = AudioFormat.ENCODING_PCM_8BIT;
	        
			int mMinBufSize = AudioTrack.getMinBufferSize(nSamplesPerSec, nAudioTrackChnl, nAudioTrackDataBits);
	        
			// If the minimum-size query reports an error, no track is created and the method
			// returns false.
			if (mMinBufSize != AudioTrack.ERROR_BAD_VALUE && mMinBufSize != AudioTrack.ERROR) 
			{
				try
				{
					m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, nSamplesPerSec, nAudioTrackChnl, nAudioTrackDataBits,
								mMinBufSize, AudioTrack.MODE_STREAM);
				}
				catch(IllegalArgumentException iae)
				{
					iae.printStackTrace();
					return false;
				}
				
				// Playback starts at once, so PCM written to the track later is played as it
				// arrives.
				m_AudioTrack.play();
				m_bInitAudio = true;
				bInited = true;
	    	}
		}
		return bInited;
	}


	public synchronized void deinitAudioDev()
	{
		if(m_bInitAudio)
		{
			// The flag is cleared only together with a non-null track.
			if(m_AudioTrack != null)
			{
				m_AudioTrack.stop();
				m_AudioTrack.release();
				m_AudioTrack = null;
				m_bInitAudio = false;
			}
		}
	}
	
	// Records microphone audio, encodes it with the codec the device supports and sends it as talk data.
	class ThreadSpeak extends Thread
	{
		/**
		 * At 8000 Hz with 16-bit mono, 320 bytes is 160 samples, or 20 ms of audio, which matches
		 * the 20 ms sleep in the loop.
		 */
		private static final int SAMPLE_RATE_IN_HZ = 8000;
		private static final int SIZE_AUDIO_DECODED_ONE = 320;
		private static final int SIZE_ONE_SPEEX_PACKET = 38;
		private int nMinBufSize = 0;
		private int nReadBytes = 0;
		private int nBytesEncOnce = SIZE_ONE_SPEEX_PACKET;
        byte[] inBuf = new byte[SIZE_AUDIO_DECODED_ONE];  
        byte[] outBuf = new byte[160];
        byte[] tmp = new byte[nBytesEncOnce+2];
        byte[] pcminBuf = new byte[1024];
        int nReadByteNum = 0;
        int nRet = 0 ;
        byte flag = 2;
		/**
		 * Volatile because stopThread writes it from another thread while run reads it.
		 */
		volatile boolean bSpeaking = true;
		public void run()
		{
			System.out.println("---ThreadSpeak going...");
			nMinBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, nMinBufSize);
			recorder.startRecording();
	        AV_PARAMETER stAVParameter = new AV_PARAMETER();
			// The codec ID is read again here, overwriting the value cached in onMsg.
			SEP2P_AppSDK.SEP2P_GetAVParameterSupported(m_strDID, stAVParameter);
			nAudioCodecIDSupported = stAVParameter.getAudioCodecID();
			
			// encoder type 2: G.726
			ppHandleg726[0] = -1;
			SE_AudioCodec.SEAudio_Create((short)2, ppHandleg726);
			
			// encoder type 1: PCM/ADPCM
			ppHandlePCM[0] = -1;
			SE_AudioCodec.SEAudio_Create((short)1, ppHandlePCM);
			

			while(bSpeaking)
			{				
				// codec id 257: G.726
				if (nAudioCodecIDSupported == 257) {
					System.out.println("g726 执行");
					 nReadByteNum = SIZE_AUDIO_DECODED_ONE;
					 // AudioRecord.read returns the number of bytes read or a negative error code,
					 // and that count goes straight to the encoder.
					 nReadBytes = recorder.read(inBuf, 0, nReadByteNum);

					 // The encoder reports its output size through this one-element array, and
					 // that size is the length sent.
					 outG726BufLen[0] = 0;
					SE_AudioCodec.SEAudio_Encode(ppHandleg726[0], inBuf, nReadBytes, outG726Buf, outG726BufLen);				
					nRet = SEP2P_AppSDK.SEP2P_SendTalkData(m_strDID,  outG726Buf, outG726BufLen[0], System.currentTimeMillis());				
				}
	
	
				
				// codec id 256: ADPCM
			  	if(nAudioCodecIDSupported == 256){
			  		System.out.println("====adpcm 执行=====================");
			  		// 1024 bytes is 512 samples, or 64 ms at 8 kHz, per iteration.
			  		nReadByteNum = 1024;
			 		nReadBytes = recorder.read(pcminBuf, 0, nReadByteNum);
			 		SE_AudioCodec.SEAudio_Encode(ppHandlePCM[0], pcminBuf, nReadBytes, outPCMBuf, outPCMBufLen);
			 		nRet = SEP2P_AppSDK.SEP2P_SendTalkData(m_strDID,  outPCMBuf, outPCMBufLen[0], System.currentTimeMillis());	
				 
					System.out.println("pcm nRet----"+ nRet);
					System.out.println("pcminBuf nReadBytes=="+ nReadBytes);
					System.out.println("outPCMBufLen[0]==="+ outPCMBufLen[0]);
			  	}
				// Checked again so a stop request does not wait through another sleep.
				if(!bSpeaking) break;
				try
				{
					Thread.sleep(20);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			// Runs once the loop ends: it releases the microphone, then destroys each codec handle
			// that was created and resets it to -1.
			if(recorder != null)
			{
				recorder.stop();
				recorder.release();
				recorder = null;
			}
	        if(ppHandleg726[0] > -1)
	        {
	            SE_AudioCodec.SEAudio_Destroy(ppHandleg726);
	            ppHandleg726[0] = -1;
	        }
	        if(ppHandlePCM[0] > -1)
	        {
	            SE_AudioCodec.SEAudio_Destroy(ppHandlePCM);
	            ppHandlePCM[0] =-1;
	        }
			System.out.println("===ThreadSpeak exit.");
		}
		
		public void stopThread()
		{
			try
			{
				// The 800 ms wait comes before the flag is cleared, then join blocks until run has
				// finished its cleanup.
				Thread.sleep(800);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			bSpeaking = false;
			try 
			{
				if (this.isAlive()) 
				{
					try 
					{
						this.join();
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			} 
			catch (NullPointerException npe)
			{
				npe.printStackTrace();
			}
			System.out.println("===ThreadSpeak stopThread");
		}
		
	}

	/**
	 * These outer-class fields are shared with ThreadSpeak; the one-element arrays act as
	 * out-parameters for codec handles and encoded lengths.
	 */
	int[] ppHandleg726 = new int[1];
	byte[] outG726Buf = new byte[160*2];
	int[] outG726BufLen = new int[1];

	int[] ppHandlePCM = new int[1];
	byte[] outPCMBuf = new byte[1024];
	int[] outPCMBufLen = new int[1];
	
	AudioRecord recorder = null;
	/**
	 * Non-null while a talk session exists; onMsg starts a new thread only when this is null.
	 */
	private ThreadSpeak m_threadSpeak = null;
	private int nAudioCodecIDSupported = 0;
	
	/**
	 * Dispatches on the message type alone; pDID is not compared with m_strDID.
	 */
	public void onMsg(String pDID, int nMsgType, byte[] pMsg, int nMsgSize, int pUserData)
	{
		// 277: start talk response
		if(nMsgType == 277)
		{
			if(pMsg != null)
			{
				// A first byte of 0 starts a speaker thread unless one already exists, and 1 only
				// logs. Other values, and an empty array, are not handled here.
				if(pMsg[0] == 0 )
				{
					if(m_threadSpeak == null)
					{
						m_threadSpeak = new ThreadSpeak();
						m_threadSpeak.start();
					}
				}
				else if(pMsg[0] == 1 )
				{
					System.out.println("CamObj::onMsg] Other is talking...");
				}
			}
			else
			{
				System.out.println("CamObj::onMsg] Talk failed");
			}
		}
		// 256: connect status
		else if(nMsgType == 256)
		{
			MSG_CONNECT_STATUS stConnectStatus = new MSG_CONNECT_STATUS(pMsg);
			// Only status 11 triggers the codec query; any other status is ignored.
			if(stConnectStatus.getConnectStatus() == 11)
			{
				AV_PARAMETER stAVParameter = new AV_PARAMETER();
				SEP2P_AppSDK.SEP2P_GetAVParameterSupported(m_strDID, stAVParameter);
				nAudioCodecIDSupported = stAVParameter.getAudioCodecID();
				System.out.println("CamObj::onMsg] connected, getAudioCodecID()="+nAudioCodecIDSupported);
			}
			
		}
		// 295: PTZ control response
		else if (nMsgType == 295) {
			if(pMsg != null)
			{
				// Only a first byte of 0 is logged; any other reply is ignored.
				if(pMsg[0] == 0)
				{
					System.out.println("设置成功");
				}
			}
		} 
	}
}
