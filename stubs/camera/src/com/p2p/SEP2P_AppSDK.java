// Stand-in for the vendor P2P camera SDK (com.p2p) and the camera device behind it: own code,
// written from the app's callers. Plain Java; no native library, no network.
package com.p2p;

import com.utility.Convert;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's entry points (0 = success, negative = failure) and the simulated cameras.
 * <p>
 * Cameras: the system property {@code rf.cameras}, comma-separated {@code DID@ip} entries (e.g.
 * {@code VIEW-000001-ABCDE@10.86.0.2}); none when unset. It is read at each search and connect.
 * A search reports each of them (SEARCH_RESP bytes) every 2 s until stopped. A connect reports
 * message 256 with status 0 (connecting), then 11 (connected) for a named camera with user
 * admin and password 123456, 8 for another user or password, 6 (not online) for any other DID.
 * <p>
 * Messages to a connected camera: 272 starts 10 frames a second of a moving test pattern
 * (codec id 2, decoded by SE_VideoCodec), 273 stops them, 274/275 (audio) are accepted and send
 * nothing, 276 is answered with 277 (byte 0 = 0), 279 ends talk, 290 sets the video size and is
 * answered with 291 (int 0), 294 moves the picture one step and is answered with 295 (byte 0 = 0).
 * <p>
 * Every callback runs on one SDK thread ("SEP2P"), through the ICallback set with SEP2P_SetCallback.
 */
public class SEP2P_AppSDK {
	/** Receives everything the SDK reports; the app's CallbackService registers one. */
	public interface ICallback {
		void onMsg(String did, int msgType, byte[] msg, int msgSize, int userData);
		void onStream(String did, byte[] data, int dataSize, int userData);
		void onLANSearch(byte[] data, int dataSize);
	}

	static final String PROP_CAMERAS = "rf.cameras";
	static final String USER = "admin";
	static final String PASSWORD = "123456";
	static final int CONNECT_DELAY_MS = 300;
	static final int SEARCH_PERIOD_MS = 2000;
	static final int FRAME_PERIOD_MS = 100;
	static final int[][] SIZES = { { 320, 240 }, { 640, 480 }, { 640, 360 } };
	private static final short[] PALETTE = { (short)0xFFFF, (short)0xFFE0, 0x07FF, 0x07E0, (short)0xF81F,
			(short)0xF800, 0x001F, 0x0000 };

	private static volatile ICallback callback = null;
	private static ScheduledThreadPoolExecutor executor = null;
	private static ScheduledFuture<?> search = null;
	private static volatile int searchGen = 0;
	private static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	public static void SEP2P_SetCallback(ICallback cb)
	{
		callback = cb;
	}

	public static int SEP2P_Initialize(ArrayList<INIT_STR> initStr)
	{
		executor();
		return 0;
	}

	public static int SEP2P_GetSDKVersion(byte[] desc, int max)
	{
		byte[] s = "SEP2P stand-in 1.0.0".getBytes(Charset.forName("US-ASCII"));
		if(desc != null && max > 0)
		{
			int n = Math.min(s.length, Math.min(max, desc.length) - 1);
			System.arraycopy(s, 0, desc, 0, Math.max(n, 0));
			if(n >= 0)
				desc[n] = 0;
		}
		return 0x01000000;
	}

	public static int SEP2P_DeInitialize()
	{
		SEP2P_StopSearch();
		for(String did : sessions.keySet())
			SEP2P_Disconnect(did);
		return 0;
	}

	public static int SEP2P_Connect(String did, String user, String pwd)
	{
		if(did == null || did.trim().length() == 0)
			return -1;
		SEP2P_Disconnect(did);
		final Session s = new Session(did);
		sessions.put(did, s);
		String ip = cameras().get(did.trim().toUpperCase());
		final int result = ip == null ? 6 : (USER.equals(user) && PASSWORD.equals(pwd) ? 11 : 8);
		s.post(0, new Runnable() {
			public void run()
			{
				s.status(0);
			}
		});
		s.post(CONNECT_DELAY_MS, new Runnable() {
			public void run()
			{
				s.status(result);
			}
		});
		return 0;
	}

	public static int SEP2P_Disconnect(String did)
	{
		Session s = did == null ? null : sessions.remove(did);
		if(s == null)
			return -1;
		s.close();
		return 0;
	}

	public static synchronized int SEP2P_StartSearch()
	{
		SEP2P_StopSearch();
		final int gen = searchGen;
		search = executor().scheduleWithFixedDelay(new Runnable() {
			public void run()
			{
				for(Map.Entry<String, String> e : cameras().entrySet())
				{
					ICallback cb = callback;
					byte[] b = SEARCH_RESP.toBytes(e.getKey(), e.getValue());
					if(cb != null && gen == searchGen)
					{
						try
						{
							cb.onLANSearch(b, b.length);
						}
						catch(RuntimeException ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		}, CONNECT_DELAY_MS, SEARCH_PERIOD_MS, TimeUnit.MILLISECONDS);
		return 0;
	}

	public static synchronized int SEP2P_StopSearch()
	{
		searchGen++;
		if(search != null)
		{
			search.cancel(false);
			search = null;
		}
		return 0;
	}

	public static int SEP2P_SendMsg(String did, int type, byte[] data, int len)
	{
		final Session s = connected(did);
		if(s == null)
			return -1;
		final byte[] body = new byte[data == null ? 0 : Math.max(0, Math.min(len, data.length))];
		if(data != null)
			System.arraycopy(data, 0, body, 0, body.length);
		switch(type)
		{
		case 272:
			s.startVideo();
			return 0;
		case 273:
			s.stopVideo();
			return 0;
		case 274:
		case 275:
			return 0;
		case 276:
			s.talking = true;
			s.reply(277, new byte[] { 0, 0, 0, 0 });
			return 0;
		case 279:
			s.talking = false;
			return 0;
		case 290:
			s.post(0, new Runnable() {
				public void run()
				{
					int size = body.length >= 4 ? Convert.byteArrayToInt_Little(body, 0) : -1;
					if(size >= 0 && size < SIZES.length)
					{
						s.width = SIZES[size][0];
						s.height = SIZES[size][1];
					}
				}
			});
			s.reply(291, new byte[] { 0, 0, 0, 0 });
			return 0;
		case 294:
			s.post(0, new Runnable() {
				public void run()
				{
					int cmd = body.length > 0 ? body[0] : 0;
					int step = s.width / 16;
					int limit = s.width;
					if(cmd == MSG_PTZ_CONTROL_REQ.CMD_UP)
						s.panY = Math.max(-limit, s.panY - step);
					else if(cmd == MSG_PTZ_CONTROL_REQ.CMD_DOWN)
						s.panY = Math.min(limit, s.panY + step);
					else if(cmd == MSG_PTZ_CONTROL_REQ.CMD_LEFT)
						s.panX = Math.max(-limit, s.panX - step);
					else if(cmd == MSG_PTZ_CONTROL_REQ.CMD_RIGHT)
						s.panX = Math.min(limit, s.panX + step);
					byte result = (byte)(cmd >= 1 && cmd <= 4 ? 0 : 1);
					s.deliverMsg(295, new byte[] { result, 0, 0, 0 });
				}
			});
			return 0;
		default:
			return -1;
		}
	}

	public static int SEP2P_SendTalkData(String did, byte[] data, int len, long timestampMs)
	{
		Session s = connected(did);
		if(s == null || !s.talking || data == null || len <= 0 || len > data.length)
			return -1;
		return 0;
	}

	public static int SEP2P_GetAVParameterSupported(String did, AV_PARAMETER out)
	{
		if(connected(did) == null || out == null)
			return -1;
		out.audioCodecID = 256;
		return 0;
	}

	static void putIntLE(int v, byte[] b, int off)
	{
		b[off] = (byte)v;
		b[off + 1] = (byte)(v >> 8);
		b[off + 2] = (byte)(v >> 16);
		b[off + 3] = (byte)(v >> 24);
	}

	private static Session connected(String did)
	{
		Session s = did == null ? null : sessions.get(did);
		return s != null && s.status == 11 ? s : null;
	}

	private static synchronized ScheduledThreadPoolExecutor executor()
	{
		if(executor == null)
		{
			executor = new ScheduledThreadPoolExecutor(1, r -> {
				Thread t = new Thread(r, "SEP2P");
				t.setDaemon(true);
				return t;
			});
			executor.setRemoveOnCancelPolicy(true);
		}
		return executor;
	}

	/** The cameras rf.cameras names: upper-case DID to IP address, in order. */
	static Map<String, String> cameras()
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		for(String e : System.getProperty(PROP_CAMERAS, "").split(","))
		{
			int at = e.indexOf('@');
			String did = (at < 0 ? e : e.substring(0, at)).trim().toUpperCase();
			if(did.length() > 0)
				m.put(did, at < 0 ? "0.0.0.0" : e.substring(at + 1).trim());
		}
		return m;
	}

	/** One connection to one DID; its state changes on the SDK thread, except the flags. */
	static class Session {
		final String did;
		volatile boolean open = true;
		volatile int status = -1;
		volatile boolean talking = false;
		volatile boolean videoOn = false;
		ScheduledFuture<?> video = null;
		int width = SIZES[0][0];
		int height = SIZES[0][1];
		int panX = 0;
		int panY = 0;
		int frameNo = 0;

		Session(String did)
		{
			this.did = did;
		}

		void post(long delayMs, final Runnable r)
		{
			executor().schedule(new Runnable() {
				public void run()
				{
					if(open)
						r.run();
				}
			}, delayMs, TimeUnit.MILLISECONDS);
		}

		void status(int code)
		{
			status = code;
			deliverMsg(256, MSG_CONNECT_STATUS.toBytes(code));
		}

		void reply(final int type, final byte[] body)
		{
			post(0, new Runnable() {
				public void run()
				{
					deliverMsg(type, body);
				}
			});
		}

		void deliverMsg(int type, byte[] body)
		{
			ICallback cb = callback;
			if(cb == null || !open)
				return;
			try
			{
				cb.onMsg(did, type, body, body.length, 0);
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}
		}

		synchronized void startVideo()
		{
			if(videoOn)
				return;
			videoOn = true;
			video = executor().scheduleAtFixedRate(new Runnable() {
				public void run()
				{
					sendFrame();
				}
			}, FRAME_PERIOD_MS, FRAME_PERIOD_MS, TimeUnit.MILLISECONDS);
		}

		synchronized void stopVideo()
		{
			videoOn = false;
			if(video != null)
			{
				video.cancel(false);
				video = null;
			}
		}

		void close()
		{
			open = false;
			stopVideo();
		}

		void sendFrame()
		{
			ICallback cb = callback;
			if(!open || !videoOn || cb == null)
				return;
			byte[] p = STREAM_HEAD.packet(2, (byte)0, System.currentTimeMillis(), frameNo, encodeFrame());
			frameNo++;
			try
			{
				cb.onStream(did, p, p.length, 0);
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * The picture: diagonal colour tiles shifted by the PTZ position, and a white square that
		 * moves to and fro. Encoded as SE_VideoCodec reads it ("SVR1", width, height, runs).
		 */
		byte[] encodeFrame()
		{
			int w = width, h = height, tile = w / 8, box = h / 6;
			int span = 2 * (w - box);
			int pos = (frameNo * 4) % span;
			int bx = pos < w - box ? pos : span - pos;
			int by = (h - box) / 2;
			ByteArrayOutputStream out = new ByteArrayOutputStream(8 + h * 64);
			out.write('S');
			out.write('V');
			out.write('R');
			out.write('1');
			out.write(w);
			out.write(w >> 8);
			out.write(h);
			out.write(h >> 8);
			int run = 0;
			short last = 0;
			for(int y = 0; y < h; y++)
			{
				for(int x = 0; x < w; x++)
				{
					short c;
					if(x >= bx && x < bx + box && y >= by && y < by + box)
						c = (x < bx + 2 || x >= bx + box - 2 || y < by + 2 || y >= by + box - 2) ? 0 : (short)0xFFFF;
					else
						c = PALETTE[Math.floorMod(Math.floorDiv(x + panX, tile) + Math.floorDiv(y + panY, tile), 8)];
					if(run > 0 && (c != last || run == 255))
					{
						out.write(run);
						out.write(last);
						out.write(last >> 8);
						run = 0;
					}
					last = c;
					run++;
				}
			}
			out.write(run);
			out.write(last);
			out.write(last >> 8);
			return out.toByteArray();
		}
	}
}
