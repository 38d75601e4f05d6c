/*
 * Keeps the app's link to a gateway over either UDP or TCP through Apache MINA, and switches
 * between them as the network changes. Static state (socketType, the TCP session and connector,
 * the UDP acceptor and the cached udpHost) is shared by static send and connect helpers, so other
 * code can send without holding the service. setSocketType records the mode and then rebuilds the
 * transport through makeConnect. Each request that expects a reply arms a 5-second timeOutMsg on a
 * Handler bound to netThread, and the matching hb, cl or qg reply cancels it. A timeout or failed
 * send is then resolved by whatAction, which picks between logging, a TCP login and re-probing the
 * network.
 */
package com.zalletor.rf.mina;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.core.CmdManage;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.NetUtil;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.ToastUtil;
import com.zalletor.rf.xuanhuakjactivitys.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MinaService extends Service {

	public Context context = this;
	/**
	 * The single TCP session shared by connect, send, isConnected and the heartbeat; null until
	 * the first connect() and replaced on every reconnect.
	 */
	public static IoSession session;
	public static ConnectFuture cf;
	/**
	 * Created here when the class loads and again in onCreate, which adds the codec filter, a
	 * 10-second connect timeout and the handler; only the onCreate instance is fully set up.
	 */
	public static NioSocketConnector tcpConnector = new NioSocketConnector();// 创建连接
	/**
	 * TCP relay address, taken from the rf.relay.host system property once, when the class loads.
	 */
	public static String tcpHost = System.getProperty("rf.relay.host", "203.0.113.10");
	public static int tcpPort = 8099;
	/**
	 * Receives UDP replies once makeConnect binds it to udpPort; outgoing datagrams go through
	 * udpSend's own sockets instead.
	 */
	public static IoAcceptor udpAcceptor = new NioDatagramAcceptor();
	/**
	 * Empty means not yet known: udpSend then takes the gateway's UDP IP and stores it here for
	 * later sends.
	 */
	public static String udpHost = "";
	public static int udpPort = 8086;
	public static String TAG = "MinaService";

	/**
	 * Transport mode read by every static helper; change it only through setSocketType so the
	 * transport is rebuilt to match.
	 */
	private static SocketType socketType = SocketType.UDP;

	public static int DEVICEJOININACTIVITY_RUN_TYPE = 0;

	private HeartbeetThread heartbeetThread;

	/**
	 * Sends a heartbeat every three minutes until the app exits, reconnecting TCP first when
	 * needed; each successful send arms a 5-second timeOutMsg that an hb reply cancels.
	 */
	public class HeartbeetThread extends Thread {

		public HeartbeetThread() {
			// Each new thread also registers a new NetStateReceiver; passing handler as the
			// scheduler makes its onReceive run on netThread, where blocking sends and connects
			// are allowed.
			netStateReceiver = new NetStateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.setPriority(1000);
			registerReceiver(netStateReceiver, filter, null, handler);
		}

		@Override
		public void run() {
			// Set once and never cleared, so after the first thread starts, later flag-2
			// broadcasts only clear pending messages.
			isRunning = true;
			Log.d(MinaService.TAG, "启动心跳包 ");
			while (!application.isExit()) {
				Log.d(MinaService.TAG, "****************开始循环一次心跳包线程****************");
				try {
					// The sleep comes first, so the first heartbeat goes out 3 minutes after
					// start. An interrupt cuts this sleep short; the loop ends through
					// application.isExit(), or here once the destroyed service has let it go.
					Thread.sleep(1000 * 60 * 3);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					if (heartbeetThread != this) {
						break;
					}
				}

				// 没有网络，不用发心跳包，休眠
				if (NetUtil.judgeNetConnect(MinaService.this) == -1) {
					Log.w(TAG, "没有网络，不用发心跳包，休眠...");
					continue;
				}
				// TCP模式下如果没有连接上服务器，先重新连接
				if (socketType == SocketType.TCP
						&& (session == null || !session.isConnected())) {
					// Only TCP needs a live session here; in UDP mode every send opens its own
					// socket.
					Log.d(TAG, "心跳包线程中，判断是否连接上服务器");
					int ret = MinaService.reConnect();
					if (ret != 0) {
						Log.e(TAG, "心跳包线程中，客户端没有连接上服务器");
					} else {
						Log.d(TAG, "心跳包线程中，客户端连接上了服务器");
					}
				}
				// 判断应用是否退出，如果退出了，就需要中断线程
				if (application.getActivityFlag() == Constat.LOGINACTIVITY
						&& application.isExit()) {
					Log.e(TAG, "已经退出app");
					if (MinaService.this.handler != null) {
						MinaService.this.handler.removeMessages(sendCmdFailMsg);
						MinaService.this.handler.removeMessages(timeOutMsg);
					}
					break;
				} else {
					// 发送心跳包
					whatAction = 1;
					currentCmd = CmdManage.getHeartBeetCmd();
					if (MinaService.send(currentCmd) != 0) {
						if (MinaService.this.handler != null) {
							MinaService.this.handler.sendEmptyMessage(sendCmdFailMsg);
						}
						Log.e(MinaService.TAG, "发送一个心跳包失败");
					} else {
						Log.i(MinaService.TAG, "发送一个心跳包成功");
						if (MinaService.this.handler != null) {
							// Removing before arming keeps a single 5-second timeout pending at a
							// time.
							MinaService.this.handler.removeMessages(timeOutMsg);
							MinaService.this.handler.sendEmptyMessageDelayed(timeOutMsg, 5000);
						}
					}
				}
			}
			Log.e(TAG, "ViHome已经退出，中断心跳包线程");
		}
	}
	private MinaReceiver receiver;
	/**
	 * Message.what codes for the handler: 1 when no reply arrives within 5 seconds, 2 when a
	 * heartbeat send fails.
	 */
	private final int timeOutMsg = 1;
	private final int sendCmdFailMsg = 2;
	/**
	 * Names the operation the pending timeout belongs to; set only after a send succeeds, and read
	 * by the handler when timeOutMsg or sendCmdFailMsg arrives.
	 */
	private int whatAction = -1;
	private boolean isRunning = false;
	private final boolean isDebug = false;
	private NetStateReceiver netStateReceiver;
	/**
	 * Last heartbeat command, resent by reSendCmd after a successful cl or qg reply; null until
	 * the first heartbeat is built.
	 */
	private byte[] currentCmd;
	private ZalletorApplication application;

	@Override
	public void onCreate() {
		super.onCreate();
		application = ZalletorApplication.getInstance();
		// Makes InetAddress lookups, such as udpSend's getByName, prefer IPv4 addresses.
		System.setProperty("java.net.preferIPv6Addresses", "false");// 禁止IPV6
		// The new acceptor is not bound here; it only starts listening when makeConnect runs in
		// UDP mode.
		udpAcceptor = new NioDatagramAcceptor();
		if (udpAcceptor.getHandler() == null) {
			udpAcceptor.setHandler(MinaClientHandler.getInstances(context));
			udpAcceptor.getFilterChain().addLast("codec",new ProtocolCodecFilter(new CodecFactory()));
		}
		tcpConnector = new NioSocketConnector();
		// 添加过滤器
		tcpConnector.getFilterChain().addLast("codec",new ProtocolCodecFilter(new CodecFactory()));
		tcpConnector.setConnectTimeoutMillis(10000);// 设置连接超时
		// 设定消息处理器
		if (tcpConnector.getHandler() == null) {
			tcpConnector.setHandler(MinaClientHandler.getInstances(context));
		}
		// Keeps only one MinaReceiver registered: LOGIN_ACTION carries the control flags, and
		// MINASERVICE_ACTION the hb, cl and qg replies that DealResultUtil hands to this service.
		if (receiver != null) {
			BroadcastUtil.unregisterBroadcast(receiver, context);
			receiver = null;
		}
		receiver = new MinaReceiver();
		BroadcastUtil.recBroadcast(receiver, this, Constat.LOGIN_ACTION);
		BroadcastUtil.recBroadcast(receiver, this, Constat.MINASERVICE_ACTION);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_REDELIVER_INTENT asks the system to recreate the service after it is killed and
		// redeliver the last start intent.
		return Service.START_REDELIVER_INTENT;
	}

	public static int reConnect() {
		// Returns connect()'s 0 or -1, and -1 as well if closing the old session throws.
		int result = -1;
		try {
			if (null != session) {
				if (session.isConnected()) {
					// close(false) lets queued writes flush before the session closes, unlike
					// makeConnect's immediate close(true).
					session.close(false);
				}
			}
			result = connect();
		} catch (Exception e) {
			Log.e(TAG, "reConnect()" + e.getMessage());
		}
		return result;
	}

	public static int connect() {
		// Blocks the caller until the connect completes or reaches the 10-second timeout set in
		// onCreate, so it must run off the main thread; a failed connect makes getSession throw,
		// which the catch turns into -1.
		int result = -1;
		try {
			cf = null;
			cf = tcpConnector.connect(new InetSocketAddress(tcpHost, tcpPort));// 创建连接
			cf.awaitUninterruptibly();// 等待连接创建成功
			session = null;
			session = cf.getSession();
			if (session.isConnected()) {
				result = 0;
			}
		} catch (Exception e) {
			Log.e(TAG, "connect()" + e.getMessage());
		}
		return result;
	}

	public static boolean isConnected() {
		// UDP mode reports whether the acceptor is bound; TCP mode reads session directly, so it
		// needs an earlier connect() to have set one.
		if (socketType == SocketType.UDP) {
			return udpAcceptor.isActive();
		} else {
			return session.isConnected();
		}
	}

	/**
	 * 发送消息
	 * 
	 * @param out
	 * @return 0-发送成功
	 */
	public static int send(byte[] out) {
		// Routes by socketType: UDP goes to udpHost, TCP goes through the shared session, which is
		// reconnected once when down. For TCP, 0 means MINA accepted the write, which completes
		// asynchronously, so it does not prove delivery.
		int result = -1;
		try {
			if (socketType == SocketType.UDP) {
				result = udpSend(out, udpHost);
			} else if (socketType == SocketType.TCP) {
				// 登录指令中含有密码，只记录长度
				Log.i(MinaService.TAG, "tcpSend()-" + (out == null ? 0 : out.length) + " bytes");
				// Short-circuit: reConnect runs only when no connected session exists, and a
				// failed reconnect leaves result at -1.
				if ((session != null && session.isConnected())
						|| reConnect() == 0) {
					session.write(out);
					result = 0;
				}
			} else {
				Log.e(TAG, "socketType未设置");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 发送UDP请求
	 * 
	 * @param buf
	 * @param ip
	 * @return 0-发送成功
	 */
	public static int udpSend(byte[] buf, String ip) {
		// Sends one datagram to ip on Constat.UDPPORT, not udpPort, which is the local port
		// replies arrive on. With a null or empty ip the gateway's UDP IP is used and cached in
		// MinaService.udpHost; with no gateway or no IP it returns -1 without sending.
		int result = -1;
		if (null == ip || ip.length() == 0) {
			Log.e(TAG, "目标IP为null，尝试从全局网关对象中获取ip");
			Gateway gateway = ZalletorApplication.getInstance().getCurrentGateway();
			if (gateway == null) {
				Log.e(TAG, "全局网关对象也被回收掉，重新启动service");
				return result;
			}
			String udpHost = gateway.getUdpIp();
			if (udpHost == null || udpHost.length() == 0) {
				Log.e(TAG, "全局网关对象中的udpIp字段为空");
				return result;
			}
			ip = udpHost;
			MinaService.udpHost = udpHost;
		}
		Log.i(TAG, "udpSend()-" + StringUtil.bytes2HexString(buf) + ",udpHost=" + ip);
		DatagramSocket ds = null;
		try {
			// Each call opens a fresh socket on an ephemeral local port, closed again below.
			ds = new DatagramSocket();// 创建客户端
		} catch (SocketException e) {
			e.printStackTrace();
			return result;
		}
		InetAddress serverAddress = null;
		try {
			serverAddress = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// Each early return closes the socket opened above; the finally does the same after a
			// send attempt.
			ds.close();
			return result;
		}
		DatagramPacket dp = new DatagramPacket(buf, buf.length,serverAddress,Constat.UDPPORT);
		try {
			ds.send(dp);
			result = 0;
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			ds.close();
		}
		return result;
	}

	public static int sendBroadcast(byte[] out) {
		// Sends to the address in the rf.broadcast system property, by default the IPv4
		// limited-broadcast address, and only in UDP mode; TCP mode returns -1 without sending.
		int result = -1;
		try {
			if (socketType == SocketType.UDP) {
				result = udpSend(out, System.getProperty("rf.broadcast", "255.255.255.255"));
			} else {
				Log.e(TAG, "socketType未设置");
			}
		} catch (Exception e) {
			Log.e(TAG, "sendBroadcast()-" + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	public static int sendBroadcast(byte[] out, Context context,int activityFlag) {
		// Sends exactly as sendBroadcast(out) does.
		int result = -1;
		try {
			if (socketType == SocketType.UDP) {
				result = udpSend(out, System.getProperty("rf.broadcast", "255.255.255.255"));
			} else {
				Log.e(TAG, "socketType未设置");
			}
		} catch (Exception e) {
			Log.e(TAG, "sendBroadcast()-" + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart()~~~");
		super.onStart(intent, startId);
	}

	public static void makeConnect(Context context) {
		// Rebuilds the transport for the current socketType. UDP: the TCP session is closed at
		// once, and the acceptor is disposed, recreated with the shared handler and codec, then
		// bound to udpPort. TCP: the acceptor is disposed and a fresh session opened through
		// reConnect, whose result is only logged.
		try {
			if (socketType == SocketType.UDP) {
				if (tcpConnector != null && MinaService.session != null
						&& MinaService.session.isConnected()) {
					MinaService.session.close(true);
				}
				if (udpAcceptor != null) {
					udpAcceptor.dispose();
					udpAcceptor = null;
				}
				udpAcceptor = new NioDatagramAcceptor();
				if (udpAcceptor.getHandler() == null) {
					udpAcceptor.setHandler(MinaClientHandler
							.getInstances(context));
					udpAcceptor
							.getFilterChain()
							.addLast(
									"codec",
									new ProtocolCodecFilter(
											new CodecFactory()));
				}
				// A bind failure surfaces as the IOException caught below and leaves the new
				// acceptor unbound.
				udpAcceptor.bind(new InetSocketAddress(udpPort));
			} else if (socketType == SocketType.TCP) {
				if (udpAcceptor != null) {
					udpAcceptor.dispose();
				}
				int ret = reConnect();
				Log.e(TAG, "ret=" + ret + ",tcpConnector" + tcpConnector);
			} else {
				Log.e(TAG, "socketType未设置");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reacts to connectivity changes once the user is past login, choosing UDP on Wi-Fi and TCP
	 * otherwise.
	 */
	private class NetStateReceiver extends BroadcastReceiver {
		private long currentTime = System.currentTimeMillis();
		private long oldTime = System.currentTimeMillis();
		/**
		 * The first broadcast after registration is skipped: this sticky action reports the
		 * current state at registration rather than a change.
		 */
		private boolean isFirstReceive = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (application.getActivityFlag() == Constat.LOGINACTIVITY) {// 处于登录界面
				Log.e(TAG, "当前界面处于登录界面，不用发送查询指定网关指令");
			} else {
				String action = intent.getAction();
				Log.i(TAG, "PfDataTransReceiver receive action " + action);
				if (TextUtils.equals(action,ConnectivityManager.CONNECTIVITY_ACTION)) {
					if (this.isFirstReceive) {
						this.isFirstReceive = false;
						Log.e(TAG, "刚刚登录进来，不用处理！");
						return;
					} else {
						Log.e(TAG, "网络变化了");
					}
					Gateway gateway = application.getCurrentGateway();
					int netState = NetUtil.judgeNetConnect(MinaService.this);
					// The branches treat -1 as no network, 1 as Wi-Fi and 2 as any other
					// connection.
					if (netState == -1) {
						this.currentTime = System.currentTimeMillis();
						// Events closer together than the threshold (50 ms here, 20 ms below) are
						// ignored, and oldTime moves on either way: with three events 15 ms apart,
						// only the first is handled.
						if (this.currentTime - this.oldTime > 50L) {
							Log.d(TAG, "无网络");
							if (application.isExit()) {
								ToastUtil.showToast(MinaService.this,R.string.net_error);
							}
						}
						this.oldTime = this.currentTime;
						return;
					}
					if (netState == 1) {
						this.currentTime = System.currentTimeMillis();
						if (this.currentTime - this.oldTime > 20L) {
							Log.d(TAG, "连接的是WIFI");
							// 网络类型变为了WIFI，使用UDP进行通信
							if (getSocketType() == SocketType.TCP) {
								Log.d(TAG, "当前连接的是外网");
								// Switching to UDP is tried only when the gateway has an ID and a
								// local password; otherwise the mode stays TCP.
								if (gateway == null
										|| gateway.getGatewayId() == null
										|| gateway.getLocalPassword() == null) {
									Log.e(TAG,
											"外网不能切换到内网，原因：gateway = " + gateway);
								} else {
									// The mode changes before the query so sendBroadcast runs in
									// UDP mode. Action 2 makes a missing qg reply fall back to TCP
									// login through the handler, and a failed send (1) returns to
									// TCP at once; a return of 2 (exited or no gateway ID)
									// triggers neither.
									MinaService.setSocketType(SocketType.UDP, MinaService.this);
									int ret = queryAssignGateway(gateway, 2);
									if (ret == 1) {// 发送查询指定网关指令失败
										Log.e(MinaService.TAG,
												"原来TCP-切换UDP失败-将再切换回TCP");
										ret = tcpLogin(gateway, -1);
										if (ret == 1) {
											Log.e(MinaService.TAG, "再切换回TCP时失败");
										}
									}
								}
							} else if (getSocketType() == SocketType.UDP) {// 原来通信模式是UDP的
								Log.d(TAG, "当前连接的是内网");
								// With a null gateway the query returns 2 and no fallback runs.
								int ret = MinaService.this.queryAssignGateway(gateway,2);
								if (ret == 1) {
									Log.e(TAG, "查询指定网关失败，将切换TCP");
									ret = MinaService.this.tcpLogin(gateway, -1);
									if (ret == 1) {
										Log.e(MinaService.TAG, "切换到TCP登录失败");
									}
								}
							}
						}
						this.oldTime = this.currentTime;
						return;
					}
					if (netState == 2) {
						this.currentTime = System.currentTimeMillis();
						if (this.currentTime - this.oldTime > 20L) {
							Log.d(TAG, "连接上网络但不是WIFI");
							// 网络类型变为了其他类型，使用TCP进行通信
							if (getSocketType() == SocketType.UDP) {// 原来通信模式是UDP的
								Log.d(TAG, "当前连接的是内网");
								// Leaving UDP needs the remote credentials; checking them first
								// keeps the mode at UDP when they are missing.
								if (gateway != null
										&& gateway.getUserName() != null
										&& gateway.getPassword() != null) {
									MinaService.setSocketType(SocketType.TCP,MinaService.this);
									Log.d(TAG, "切换到TCP模式");
									// msg 2 means a missing cl reply makes the handler call
									// tcpLogin again with -1, whose own timeout only logs.
									int ret = MinaService.this.tcpLogin(application.getCurrentGateway(),2);
									if (ret == 1) {
										Log.e(MinaService.TAG, "发送远程登录请求失败");
									}
								}
							} else {// 原来就是TCP通信，直接发送重新登录请求
								Log.d(TAG, "当前连接的是外网");
								// Already TCP: the login is sent again, and send reconnects first
								// if the session dropped.
								int ret = MinaService.this.tcpLogin(application.getCurrentGateway(),2);
								if (ret == 1) {
									Log.e(MinaService.TAG,"当前连接的是外网，发送重新登录请求失败");
								} else {
									Log.i(MinaService.TAG,"当前连接的是外网，发送重新登录请求成功");
								}
							}
						}
						this.oldTime = this.currentTime;
						return;
					}
				}
			}
		}
	}

	/**
	 * Handles the app's control flags and the gateway replies forwarded to the service; it does
	 * nothing while the login screen is showing.
	 */
	private class MinaReceiver extends BroadcastReceiver {
		private long currentTime;
		private long oldTime = System.currentTimeMillis();

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "MinaService接收到广播");
			if (application != null) {
				if (application.getActivityFlag() == Constat.LOGINACTIVITY) {// 处于登录界面
					Log.e(TAG, "登录时发送过来的广播，不用处理");
					return;
				}
				byte[] receData = intent.getByteArrayExtra("receData");
				if (receData == null) {
					Log.d(TAG, "MinaService接收到广播数据为空");
					int activityFlag = intent.getIntExtra("flag", -1);
					if (activityFlag == 2) {
						if (!MinaService.this.isRunning) {
							this.currentTime = System.currentTimeMillis();
							// Same debounce as NetStateReceiver: a flag-2 broadcast within 20 ms
							// of the previous one is ignored.
							if (this.currentTime - this.oldTime > 20L) {
								Log.e(TAG, "主界面发送过来的通知：启动心跳线程");
								Gateway gateway = application.getCurrentGateway();
								if (gateway != null && gateway.getGatewayId() != null && gateway.getModel() != null) {
									String model = gateway.getModel();
									// The model must have at least six characters; '1' or '2' at
									// index 5 starts no heartbeat thread, and any other character
									// starts one.
									char c = model.charAt(5);
									if (c == '2' || c == '1') {
										Log.d(TAG,"以前版本主机，不用发送心跳包,model = "+ model);
									} else {
										Log.d(TAG,"主机升级了心跳包,model = " + model);
										if (heartbeetThread != null) {
											try {
												heartbeetThread.notify();
											} catch (Exception e) {
												e.printStackTrace();
											}
											heartbeetThread = null;
										}
										heartbeetThread = new HeartbeetThread();
										heartbeetThread.start();
									}
								} else {
									Log.e(TAG, "启动心跳线程失败，原因如下：");
									if (gateway == null) {
										Log.e(TAG, "当前用户信息为null");
									} else {
										Log.e(TAG, "gateway=" + gateway);
									}
								}
							}
							this.oldTime = this.currentTime;
						} else {
							// With the heartbeat already running, flag 2 only cancels pending
							// timeout and failure handling.
							MinaService.this.handler.removeMessages(timeOutMsg);
							MinaService.this.handler.removeMessages(sendCmdFailMsg);
						}
					} else if (activityFlag == 9) {
						// 切换帐号，注销所有广播和停止心跳包线程
						Log.e(TAG, "切换帐号，注销所有广播和停止心跳包线程,"+ application.isExit());
						MinaService.this.handler.removeMessages(timeOutMsg);
						MinaService.this.handler.removeMessages(sendCmdFailMsg);
						// Exit is set first, so the handler, tcpLogin, queryAssignGateway and the
						// heartbeat loop's condition all see it.
						application.setExit(true);
						// Unregister failures, such as a receiver already removed, are swallowed
						// so the rest of the teardown still runs.
						try {
							LocalBroadcastManager.getInstance(MinaService.this).unregisterReceiver(MinaService.this.receiver);
						} catch (Exception e) {
						}
						try {
							unregisterReceiver(MinaService.this.netStateReceiver);
						} catch (Exception e) {
						}
						if (heartbeetThread != null) {
							try {
								heartbeetThread.interrupt();
							} catch (Exception e) {
								e.printStackTrace();
							}
							heartbeetThread = null;
						}
					} else if (activityFlag == 2) {
						if (isRunning && MinaService.this.handler != null) {
							MinaService.this.handler.removeMessages(timeOutMsg);
						}
					}
				} else {
					if (application.isExit()) {
						Log.e(TAG, "已经退出app");
						return;
					}
					// Replies carry a two-letter type in bytes 4 and 5 and a result code in byte 6
					// (byte 7 for hb), where 0 means success; hb data needs at least 8 bytes.
					char left1 = (char) (receData[4] & 0xff);
					char right1 = (char) (receData[5] & 0xff);
					if (left1 == 'h' && right1 == 'b') {
						Log.d(MinaService.TAG, "接收到心跳包数据");
						if (MinaService.this.handler != null) {
							MinaService.this.handler.removeMessages(timeOutMsg);
						}
						if ((receData[7] & 0xff) == 0) {// 返回包成功
							Log.i(MinaService.TAG,"返回心跳包处理结果-成功");
						} else {
							Log.e(MinaService.TAG,"返回心跳包处理结果-失败");
						}
					} else if (left1 == 'c' && right1 == 'l') {

						Log.d(MinaService.TAG, "接收到登录返回数据");
						Log.d(TAG, "onReceive()-返回登录结果");
						if (MinaService.this.handler != null) {
							MinaService.this.handler
									.removeMessages(timeOutMsg);
						}
						int result = receData[6] & 0xff;
						if (result == 0) {// 登录成功
							Log.i(TAG, "onReceive()-返回用户验证成功结果");
							// Login accepted: the last heartbeat is resent with the current
							// whatAction, so its timeout is handled the same way as before.
							if (currentCmd != null) {
								reSendCmd(whatAction);
							}
						} else {// 登录失败
							Log.e(TAG, "onReceive()-返回用户验证失败结果");
						}
					} else if (left1 == 'q' && right1 == 'g') {
						Log.d(MinaService.TAG, "接收到查询指定网关返回数据");
						byte result = receData[6];
						if (result == 0) {// 查询成功
							Log.i(TAG, "onReceive()-返回查询指定网关成功结果");
							// Answered: the timeout must not fall back to TCP.
							if (MinaService.this.handler != null) {
								MinaService.this.handler.removeMessages(timeOutMsg);
							}
							if (currentCmd != null) {
								reSendCmd(whatAction);
							}
						} else {// 查询失败
							Log.e(TAG, "onReceive()-返回查询指定网关失败结果");
						}
					}
				}
			} else {
				Log.e(TAG, "登录时发送过来的广播，不用处理");
				return;
			}
		}
	}

	/**
	 * 发送TCP登录请求
	 * 
	 * @param gateway
	 * @param msg
	 * @return 0-发送登录请求成功
	 */
	private int tcpLogin(Gateway gateway, int msg) {
		// Returns 0 once the login command is sent and a 5-second timeout armed with whatAction =
		// msg, else 1. Missing credentials stop it before anything changes; in UDP mode it first
		// switches to TCP through setSocketType, which disposes the acceptor and connects.
		int result = 1;
		if (gateway == null || gateway.getUserName() == null
				|| gateway.getPassword() == null) {
			Log.e(MinaService.TAG, "3" + "发送TCP登录请求失败");
			return result;
		}
		if (getSocketType() == SocketType.UDP) {
			if (application.isExit()) {
				return result;
			}
			MinaService.setSocketType(SocketType.TCP, this);
		}
		byte[] buf = CmdManage.getLoginCmd(gateway.getUserName(),gateway.getPassword());
		// Exit can be set while the TCP switch above blocks on connecting, so it is checked again
		// before sending.
		if (application.isExit()) {
			return result;
		}
		if (null != buf) {
			int ret = send(buf);
			if (ret == 0) {
				whatAction = msg;
				Log.i(MinaService.TAG, "发送TCP登录请求成功");
				if (MinaService.this.handler != null) {
					MinaService.this.handler.removeMessages(this.timeOutMsg);
					MinaService.this.handler.sendEmptyMessageDelayed(this.timeOutMsg, 5000); // 5s
				}
				return 0;
			} else {
				Log.e(MinaService.TAG, "1" + "发送TCP登录请求失败");
				return result;
			}
		} else {
			Log.e(MinaService.TAG, "2" + "发送TCP登录请求失败");
			return result;
		}
	}

	/**
	 * 发送查询指定网关指令
	 * 
	 * @param gateway
	 * @param action
	 * @return 0-发送查询指定网关指令成功
	 */
	private int queryAssignGateway(Gateway gateway, int action) {
		// Returns 0 when the query broadcast is sent, 1 when the send fails, and 2 when the app
		// has exited or the gateway has no ID; callers fall back to TCP only on 1. On success
		// whatAction becomes action and a 5-second timeout is armed.
		int result = 2;
		if (application.isExit()) {
			Log.e(MinaService.TAG,"已经退出APP，不能在Service里面查询指定主机");
			return result;
		}
		if (gateway == null || gateway.getGatewayId() == null) {
			return result;
		}
		byte[] buf = CmdManage.getQueryAssignGatewayCmd(gateway.getGatewayId());
		int ret = sendBroadcast(buf);
		if (ret == 0) {
			Log.i(MinaService.TAG, "发送查询指定网关[" + gateway.getGatewayId()+ "]请求成功");
			whatAction = action;
			if (handler != null) {
				handler.removeMessages(timeOutMsg);
				handler.sendEmptyMessageDelayed(timeOutMsg, 5000);
			}
			result = 0;
		} else {
			Log.e(MinaService.TAG, "发送查询指定网关[" + gateway.getGatewayId()
					+ "]请求失败");
			result = 1;
		}
		return result;
	}

	/**
	 * 重新发送登录成功后的指令
	 * 
	 * @param action
	 * @return 0-发送成功
	 */
	private int reSendCmd(int action) {
		// Callers check that currentCmd is non-null. On success whatAction is set to action and a
		// fresh 5-second timeout armed, so a missing reply is handled like one for the original
		// command.
		int result = 1;
		int ret = send(currentCmd);
		if (ret == 0) {
			Log.i(MinaService.TAG, "reSendCmd()-重新发送请求成功");
			whatAction = action;
			if (MinaService.this.handler != null) {
				MinaService.this.handler.removeMessages(this.timeOutMsg);
				MinaService.this.handler.sendEmptyMessageDelayed(this.timeOutMsg, 5000); // 5s
			}
			result = 0;
		} else {
			Log.e(MinaService.TAG, "reSendCmd()-重新发送请求失败");
		}
		return result;
	}

	/**
	 * Runs the handler below and NetStateReceiver: their sends and TCP connects block, so they
	 * stay off the main thread.
	 */
	private final HandlerThread netThread = new HandlerThread(TAG);
	{
		// Started here, before the handler field below is initialized, because
		// HandlerThread.getLooper() returns null for a thread not yet started; initializers run in
		// textual order.
		netThread.start();
	}

	/**
	 * Created while the service is constructed, on netThread's Looper. Meaning of
	 * whatAction on timeout or send failure: -1, 3 and 4 only log; 2 falls back to TCP login; any
	 * other value (1 from the heartbeat) re-checks the network and re-establishes UDP or TCP.
	 */
	final Handler handler = new Handler(netThread.getLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (MinaService.this.handler != null) {
				// Once the app has exited or the login screen is showing, pending work is dropped
				// rather than retried.
				if (application.isExit() || application.getActivityFlag() == Constat.LOGINACTIVITY) {// 已经退出app或处于登录界面
					Log.e(TAG, "APP已经退出或处于登录界面");
					return;
				}
				int l = msg.what;
				if (l == timeOutMsg || l == sendCmdFailMsg) {
					String errorMsg = null;
					if (l == timeOutMsg) {
						// Clears any duplicate timeout so one failure is not handled twice.
						MinaService.this.handler.removeMessages(timeOutMsg);
						errorMsg = "发送心跳包操作超时";
					} else {
						errorMsg = "发送心跳包请求失败";
					}
					if (whatAction == -1) {
						Log.e(MinaService.TAG, "1" + errorMsg);
					} else if (whatAction == 2) {
						Log.e(MinaService.TAG, "2" + errorMsg + "-将切换TCP登录");
						// -1 makes a missing reply to this login only log, which ends the chain.
						int ret = MinaService.this
								.tcpLogin(application.getCurrentGateway(), -1);
						if (ret == 1) {
							Log.e(MinaService.TAG, "2" + errorMsg + "-切换TCP失败");
						}
					} else if (whatAction == 3) {
						Log.e(MinaService.TAG, "3" + errorMsg);
					} else if (whatAction == 4) {
						Log.e(MinaService.TAG, "4" + errorMsg);
					} else {
						Gateway gateway = application.getCurrentGateway();
						Log.d(MinaService.TAG, "当前用户：" + gateway);
						// l is reused for the network state: -1 none, 1 Wi-Fi, 2 other.
						l = NetUtil.judgeNetConnect(MinaService.this);
						if (l == -1) {
							Log.e(MinaService.TAG, "-1" + "网络错误");
						} else if (l == 1) {
							int ret;
							if (MinaService.getSocketType() == SocketType.UDP) {// 原来通信模式是UDP的
								Log.d(MinaService.TAG,"原来UDP模式，将查询指定网关ID");
								// Action 4 makes a missing reply to this query only log, so a
								// silent gateway does not start another cycle.
								ret = MinaService.this.queryAssignGateway(gateway, 4);
								if (ret == 1) {
									Log.e(MinaService.TAG, "查询指定网关失败");
								}
							} else {
								Log.d(MinaService.TAG,"原来TCP模式，将切换UDP");
								// From TCP on Wi-Fi: the mode switches to UDP and the query uses
								// action 2, so a missing qg reply falls back to TCP login here.
								MinaService.setSocketType(SocketType.UDP,MinaService.this);
								ret = MinaService.this.queryAssignGateway(gateway, 2);
								if (ret == 1) {
									Log.e(MinaService.TAG,"原来TCP-切换UDP失败-将再切换回TCP");
									ret = MinaService.this.tcpLogin(gateway, -1);
									if (ret == 1) {
										Log.e(MinaService.TAG, "1" + "再切换回TCP时失败");
									}
								}
								return;
							}
						} else if (l == 2) {
							Log.d(MinaService.TAG, "连接了网络但不是WIFI");
							// 网络类型变为了其他类型，使用TCP进行通信
							if (MinaService.getSocketType() == SocketType.UDP) {// 原来通信模式是UDP的
								Log.d(MinaService.TAG, "切换到TCP模式");
								// tcpLogin switches to TCP itself when in UDP mode; -1 limits its
								// timeout to a log line.
								int ret = MinaService.this.tcpLogin(gateway,-1);
								if (ret == 1) {
									Log.e(MinaService.TAG, "2" + errorMsg);
								}
							} else {
								Log.d(TAG, "重新发送登录请求");
								// Already TCP: the login is sent again with action 2, so a missing
								// cl reply leads to one more tcpLogin with -1.
								int ret = MinaService.this.tcpLogin(application.getCurrentGateway(),2);
								if (ret == 1) {
									Log.e(MinaService.TAG, "当前连接的是外网，发送重新登录请求失败");
								} else {
									Log.i(MinaService.TAG,"当前连接的是外网，发送重新登录请求成功");
								}
							}
						}
					}
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: binding returns null.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind()");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// After netThread.quit() below, messages posted to handler are no longer delivered.
		Log.e(TAG, "MinaService onDestroy()");
		if (handler != null) {
			handler.removeMessages(this.timeOutMsg);
			handler.removeMessages(this.sendCmdFailMsg);
		}
		// Let go before the interrupt, so the woken heartbeat loop sees it and ends.
		if (heartbeetThread != null) {
			Thread beat = heartbeetThread;
			heartbeetThread = null;
			beat.interrupt();
		}
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					this.receiver);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			unregisterReceiver(this.netStateReceiver);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		netThread.quit();
		System.gc();
		super.onDestroy();
	}

	public static SocketType getSocketType() {
		return socketType;
	}

	public static void setSocketType(SocketType socketType, Context context) {
		// The mode is stored before makeConnect builds the matching transport; this call blocks
		// while a TCP connect is in progress.
		MinaService.socketType = socketType;
		makeConnect(context);
	}

	private static final boolean isScreenLocked(Context context) {
		KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}
}
