/*
 * Reports connectivity through the system ConnectivityManager and finds a local IPv4 address by
 * walking the network interfaces. checkNet and judgeNetConnect share one body and the same -1, 1
 * and 2 codes.
 */
package com.zalletor.rf.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 网络的工具方法类
 * @category NetUtil
 */
public class NetUtil {
	
	/**
	 * 检测网络状态
	 * @category checkNet
	 * @param Context 
	 * @return 网络状态，-1为未连接到网络，1为wifi状态，2为移动网络
	 */
	public static int checkNet(Context context) {
		ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = con.getActiveNetworkInfo();
		// No active network, or one that is unavailable or not yet connected, counts as offline.
		if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected())
		{
			return -1;
		}
		else {
			// Every connected type other than Wi-Fi reports 2, not just mobile data.
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				return 1;
			}
			else
			{
				return 2;
			}
		}
	}

	/**
	 * @category judgeNetConnect
	 * @param context
	 * @return 网络状态，-1为未连接到网络，1为wifi状态，2为移动网络
	 */
	public static int judgeNetConnect(Context context) {
		ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = con.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected())
		{
			return -1;
		}
		else {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				return 1;
			}
			else
			{
				return 2;
			}
		}
	}
	
	/**
	* 获取移动设备本地IP
	* @return
	*/
	public static String getPsdnIp(){
		
		try {
			// Returns the first non-loopback IPv4 address in enumeration order. With several
			// active interfaces, the choice depends on the order in which the system lists them.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception e) {
		}
		// Reached when no address matches or an exception was swallowed.
		return "";
	}


}
