package com.zalletor.rf.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 广播工具类
 *
 */
public class BroadcastUtil {
	
	/**
	 * 注册一个广播接收器
	 * @param broadcastReceiver 广播接收器实例
	 * @param context
	 * @param filterName 广播接收器过滤名称
	 * 
	 */
	public static void recBroadcast(BroadcastReceiver broadcastReceiver,
			Context context,
			String filterName)
	{
		IntentFilter f = new IntentFilter();
		f.addAction(filterName);

		LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, f);
	}

    /**
     * Unregistered a BroadcastReceiver
     *
     * @param broadcastReceiver
     * @param context
     */
    public static void unregisterBroadcast(BroadcastReceiver broadcastReceiver,
            Context context)
    {
    	 LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);

	}
    /***
     * 发送一个广播
     * @category sendBroadcast
     * @param context
     * @param flag 标识符
     * @param name 广播名字
     */
    public static void sendBroadcast(Context context,int flag,String name){
    	Intent toHomeFragment_intent = new Intent(name);
		toHomeFragment_intent.putExtra("flag", flag);
		LocalBroadcastManager.getInstance(context).sendBroadcast(toHomeFragment_intent);
    }
    /***
     * 发送一个带事件标识符的广播
     * @category sendBroadcast
     * @param context
     * @param flag 标识符
     * @param event 事件标识符
     * @param name 广播名字
     */
    public static void sendBroadcast(Context context,int event,int flag,String name){
    	Intent toService_intent = new Intent(name);
		toService_intent.putExtra("flag", flag);
		toService_intent.putExtra("event", event);
		LocalBroadcastManager.getInstance(context).sendBroadcast(toService_intent);
    }


}
