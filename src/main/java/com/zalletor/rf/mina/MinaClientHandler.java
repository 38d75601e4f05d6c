/*
 * Receives raw byte packets from a MINA session and turns UDP gateway discovery replies into
 * stored gateway records. messageReceived can drop UDP packets from unknown hosts. It then decodes
 * 'qa' replies into a Gateway saved through GatewayDao, and 'qg' replies into an IP update. Both
 * paths write the shared gateway-to-IP map and MinaService.udpHost. Every accepted packet not
 * stopped by an early return is then handed to DealResultUtil.dealReceData3 with the current
 * activity flag. The instance must be obtained through getInstances with a Context before packets
 * arrive, since the DAO and the dispatch both use that context.
 */
package com.zalletor.rf.mina;

import android.content.Context;
import android.util.Log;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.dao.GatewayDao;
import com.zalletor.rf.utils.DateUtil;
import com.zalletor.rf.utils.DealResultUtil;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.Tools;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class MinaClientHandler extends IoHandlerAdapter{

	private String TAG = "MinaClientHandler";
	private static MinaClientHandler minaClientHandler = null;
	/**
	 * Shared cache from gateway id to the IP it last answered from; both qa and qg replies fill
	 * it, and other classes can read it.
	 */
	public static Map<String, String> gatewayIdToIpMap = new HashMap<String, String>();
	private Context context;
	private ZalletorApplication application = ZalletorApplication.getInstance();
	
	private MinaClientHandler() {
	}
	
	/**
	 * 采用单例模式,获取处理Mina服务的实例对象
	 * @param context
	 * @return
	 */
	public static MinaClientHandler getInstances(Context context) {
		// Only the first caller's context is kept; later calls return the existing instance and
		// ignore their argument.
		if (minaClientHandler == null) {
			minaClientHandler = new MinaClientHandler();
			minaClientHandler.context = context;
		}
		return minaClientHandler;
	}

	/**
	 * 异常处理的方法
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		// Only logs; the cause is not rethrown and the session is left to MINA.
		System.out.println("捕获到异常，服务端关闭了连接");
		cause.printStackTrace();
	}


	/**
	 * 用来接收数据
	 */
	@Override
	public void messageReceived(IoSession session, final Object message) throws Exception {
		InetSocketAddress isa = (InetSocketAddress) session.getRemoteAddress();
		String ip = isa.getAddress().getHostAddress();		// 接收数据的主机IP
		int port = isa.getPort();	// 接收数据的主机端口
		// The session is expected to deliver byte arrays; the loop builds a comma-separated hex
		// dump for logging only, without zero padding, so bytes 0x0A and 0xFF print as "a,ff,".
		byte[] inputBuf = (byte[])message;
		String inputByte = "";
		for(int i = 0; i<inputBuf.length; i++){
			inputByte+=Integer.toHexString(inputBuf[i] & 0xFF)+",";
		}
		
		
		System.out.println("接收到十六进制字符串:" + inputByte + " 数据来自" + " IP:" + session.getRemoteAddress());
		
		// The host lock applies only to UDP: with it on, a packet is dropped unless it came from
		// the recorded UDP host or the TCP host.
		if(MinaService.getSocketType() == SocketType.UDP && application.isLockUdpHost() && !ip.equals(MinaService.udpHost) && !ip.equals(MinaService.tcpHost)){
			Log.e(TAG, "其它主机发送过来的数据，拒绝接收！");
		}else{
			try {
				if(MinaService.getSocketType() == SocketType.UDP){
					// The length field is read from offset 2 and bytes 4 and 5 hold the two-letter
					// command; any parse exception, including one from a too-short buffer, is
					// caught below and only logged.
					int len =StringUtil.byte2Int(inputBuf, 2);
					if(inputBuf[4] == 0x71 && inputBuf[5] == 0x61){	// qa 中的q~a
						
						// A qa packet of length 6 is the app's own broadcast echoed back;
						// returning here also skips the dispatch at the end of the method.
						if(len == 6){
							Log.w(TAG, "自己发送查询所有主机的广播，不用处理");
							return;
						}
						
						// Only a reply whose byte 6 is zero is parsed; id and password are read
						// from offsets 7 and 19, model from 31 (6 bytes), name from 37 (16 bytes)
						// and time from 53 to 56.
						if(inputBuf[6] == 0){
							String gatewayId = StringUtil.bytesToHexString(inputBuf, 7, 12).trim();	// gatewayId
							String localPassword = StringUtil.bytesToHexString(inputBuf, 19, 12).trim();	// localPassword
							gatewayIdToIpMap.put(gatewayId, ip);	// 缓存 GateId - IP
							// Recording this IP also lets the host lock above accept later packets
							// from this gateway.
							MinaService.udpHost = ip;		// 记录发送udp过来的主机IP
							
							byte[] modelB = new byte[6];
							System.arraycopy(inputBuf, 31, modelB, 0, 6);	// 37-31
							byte[] nameB = new byte[16];
							System.arraycopy(inputBuf, 37, nameB, 0, 16);	// 53-37
							
							String model;	// model
							String name;	// 主机名称
							// GBK decoding is tried first; if it throws, the platform default
							// charset is used instead.
							try {
								model = (new String(modelB,"GBK")).trim();
								name = (new String(nameB,"GBK")).trim();
								
							} catch (Exception e) {
								model = (new String(modelB)).trim();
								name = (new String(nameB)).trim();
							}
							
							// A first name byte of 0xFF marks an unset name, so any decoded text
							// is discarded.
							if((nameB[0] & 0xFF)==0xFF){
								name = "";		// 若是第一个byte为十六进制FF,则没有设置名称，直接返回空串
							}
							
							// Replies whose model does not start with RFG, case-insensitively, are
							// rejected; a model shorter than three characters makes substring
							// throw, which lands in the outer catch.
							if(!model.substring(0,3).toUpperCase().toUpperCase().equals("RFG")){
								Log.e(TAG, "其它产品[" + model + "]发送过来的qa指令");
								return;
							}
							
							byte[] timeBuf = new byte[4];	// 主机时间 byte数组
							for(int i=53;i<=56;i++){
								timeBuf[i-53] = inputBuf[i];
							}
							// The host time in seconds is only logged beside the phone time and
							// stored on the gateway; neither clock is changed here.
							long time = (Tools.byteTolong2(timeBuf,0));	// 主机时间 秒
							long phoneTime = System.currentTimeMillis();
							
							Log.e("时钟同步","手机时间：" + (phoneTime/1000) + "[" + DateUtil.millisecondToDateStr(phoneTime) + "]，主机时间：" + (time) + "[" + DateUtil.millisecondToDateStr((time - 2208988800L) * 1000) + "]");
							
							// A known id is updated in place, so fields not set below keep their
							// stored values; otherwise a fresh Gateway is built.
							GatewayDao gatewayDao = new GatewayDao(context);
							Gateway gateway = gatewayDao.selGatewayByGatewayId(gatewayId);
							boolean isNull = false;
							if(gateway == null){
								isNull = true;
								gateway = new Gateway();
							}else{
								Log.d(TAG, "获取到查询所有主机数据：原来的gateway = " + gateway);
							}
							gateway.setGatewayNo(1); // 一条udp只返回一个网关
							gateway.setGatewayId(gatewayId);
							gateway.setLocalPassword(localPassword);
							gateway.setUdpIp(ip);
							gateway.setUdpPort(port);
							gateway.setMyName(name);
							gateway.setModel(model);
							gateway.setTime(time);
							
							Log.d(TAG, "主机返回的网关：" + gateway);
							
							// The query-all flag is 1 only for a gateway first seen in this reply,
							// and is reset to 0 when a known one answers again.
							if(isNull){
								// 插入新的Gateway
								gateway.setQueryAllGatewayFlag(1);
								gatewayDao.insGateway(gateway);
							}else{
								gateway.setQueryAllGatewayFlag(0);
								gatewayDao.updGateway(gateway);
							}
	                    }
						
					}else if(inputBuf[4] == 0x71 && inputBuf[5] == 0x67){	// qg 中的q~g
						
						// A qg packet of length 18 is the app's own query echoed back.
						if(len == 18){
							Log.w(TAG, "自己发送查询指定主机的广播，不用处理");
							return;
						}
						
						// Byte 6 zero with length 33 counts as the queried gateway's answer. The
						// reply's own id is not parsed, so the IP is tied to the application's
						// current gateway id, and nothing is cached when that id is null.
						if((inputBuf[6] == 0) && (len == 33)){
							Log.d(TAG, "查询指定网关返回结果，更新IP和PORT");
							String gatewayId = application.getGatewayId();
							if(gatewayId != null){
								gatewayIdToIpMap.put(gatewayId, ip);	// 缓存 GateId - IP
								MinaService.udpHost = ip;		// 记录发送udp过来的主机IP
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "exception:" + e.getMessage());
			}
			
			// Dispatch runs for every accepted packet, TCP included, unless a return above ended
			// the method.
			System.err.println("activityFlag=" + application.getActivityFlag() + "发送广播给当前Activity-----------");
			DealResultUtil.dealReceData3(context, inputBuf,application.getActivityFlag());
		}
	}


	// 当一个新客户端连接后触发此方法
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		System.out.println("客户端连接上服务器");
	}

	// 当一个客户端关闭时, 触发此方法.
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
	}
}
