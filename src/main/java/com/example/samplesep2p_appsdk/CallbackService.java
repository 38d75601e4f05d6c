/*
 * Installs one static router as the P2P SDK's callback while the service runs, and lets screens
 * plug listeners into static fields that the router reads on the SDK thread. Listeners can be set
 * before or after the service starts, and they get callbacks only while the router is installed
 * and the matching static flag is on. The slots and flags are plain statics, so they keep their
 * values across service restarts until something changes them.
 */
package com.example.samplesep2p_appsdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.p2p.SEP2P_AppSDK;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the P2P SDK's callbacks while it runs (registered in onCreate, removed in onDestroy)
 * and routes them: messages to every regIMsg listener and, while msgCameraCallBackSetOn, to the
 * camera screen's slot; stream packets to the stream slot while msgCameraCallBackSetOn; LAN-search
 * results to the search slot while msgSearchCallBackSetOn. Callbacks arrive on an SDK thread.
 */
public class CallbackService extends Service {
	public interface IMsg {
		void onMsg(String did, int msgType, byte[] msg, int msgSize, int userData);
	}

	public interface IStream {
		void onStream(String did, byte[] data, int dataSize, int userData);
	}

	public interface ILANSearch {
		void onLANSearch(byte[] data, int dataSize);
	}

	public static volatile boolean msgCameraCallBackSetOn = false;
	public static volatile boolean msgSearchCallBackSetOn = false;

	/**
	 * Copy-on-write, so regIMsg and unregIMsg called from other threads never disturb the loop in
	 * onMsg. A listener removed during a dispatch may still get that one message.
	 */
	private static final CopyOnWriteArrayList<IMsg> m_listIMsg = new CopyOnWriteArrayList<IMsg>();
	/**
	 * Single-listener slots. Each setter replaces the previous listener, and null empties the
	 * slot.
	 */
	private static volatile IMsg m_myMsg = null;
	private static volatile IStream m_stream = null;
	private static volatile ILANSearch m_lanSearch = null;

	private static final SEP2P_AppSDK.ICallback m_router = new SEP2P_AppSDK.ICallback() {
		public void onMsg(String did, int msgType, byte[] msg, int msgSize, int userData)
		{
			for(IMsg listener : m_listIMsg)
			{
				// A RuntimeException from one listener is printed and the loop goes on, so later
				// listeners still get the message.
				try
				{
					listener.onMsg(did, msgType, msg, msgSize, userData);
				}
				catch(RuntimeException e)
				{
					e.printStackTrace();
				}
			}
			// Read once into a local, so a concurrent set to null between the check and the call
			// cannot throw. The contains test stops a listener that is both registered and in this
			// slot from getting the message twice.
			IMsg my = m_myMsg;
			if(my != null && msgCameraCallBackSetOn && !m_listIMsg.contains(my))
				my.onMsg(did, msgType, msg, msgSize, userData);
		}

		public void onStream(String did, byte[] data, int dataSize, int userData)
		{
			IStream stream = m_stream;
			if(stream != null && msgCameraCallBackSetOn)
				stream.onStream(did, data, dataSize, userData);
		}

		public void onLANSearch(byte[] data, int dataSize)
		{
			ILANSearch search = m_lanSearch;
			if(search != null && msgSearchCallBackSetOn)
				search.onLANSearch(data, dataSize);
		}
	};

	public static void regIMsg(IMsg listener)
	{
		if(listener != null)
			m_listIMsg.addIfAbsent(listener);
	}

	public static void unregIMsg(IMsg listener)
	{
		m_listIMsg.remove(listener);
	}

	public static void setMyMessageInterface(IMsg listener)
	{
		m_myMsg = listener;
	}

	public static void setStreamInterface(IStream listener)
	{
		m_stream = listener;
	}

	public static void setLANSearchInterface(ILANSearch listener)
	{
		m_lanSearch = listener;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		SEP2P_AppSDK.SEP2P_SetCallback(m_router);
	}

	@Override
	public void onDestroy()
	{
		// Unset before super.onDestroy. The static slots and flags are not reset here.
		SEP2P_AppSDK.SEP2P_SetCallback(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
