/*
 * Maps the numeric device type IDs to a list icon resource, a detail Drawable and a fixed Chinese
 * label. The three lookups cover slightly different sets of IDs and handle unknown ones
 * differently, so callers must check each result in its own way.
 */
package com.zalletor.rf.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zalletor.rf.xuanhuakjactivitys.R;

/**
 * 设备图片和设备类型的方法类
 * @category DeviceUtil
 */
public class DeviceUtil {
	/**
	 * 通过设备类型获设备图标资源地址
	 * @category getDevicePicIdByDeviceType
	 * @param int 设备类型的ID
	 * @return 设备图标的地址
	 */
		public static int getDevicePicIdByDeviceType(int deviceType){
			int devicePicId;
			// Types 0 and 1 share the light icon. Types 3 and 7, 9-12, and any other unmatched
			// value give -1, so callers should test for it before loading a resource.
			if(deviceType==0){//调光灯
				devicePicId=R.drawable.light_n;
			}else if(deviceType==1){//普通灯
				devicePicId=R.drawable.light_n;
			}else if(deviceType==2){//门锁
				devicePicId=R.drawable.lock_n;
			}else if(deviceType==4){//插座   
				devicePicId=R.drawable.socket_n;
			}else if(deviceType==5){//空调
				devicePicId=R.drawable.air_n;
			}else if(deviceType==6){//电视
				devicePicId=R.drawable.tv_n;
			}else if(deviceType==8){//窗帘
				devicePicId=R.drawable.curtain_n;
			}else if(deviceType==13){//场景模式
				devicePicId=R.drawable.scene_n;
			}else if(deviceType==14){//摄像头（监控）
				devicePicId=R.drawable.camera_n;
			}else if(deviceType==15){//幕布
				devicePicId=R.drawable.d_screen_n;
			}else{
				devicePicId=-1;
			}
			return devicePicId;	
		}
		/**
		 * This overload takes a Context and resolves the detail "d_" icon to a Drawable. Type 13
		 * and every unknown type fall through to the same screen icon as 15, so it never signals
		 * an unknown type.
		 */
		public static Drawable getDevicePicIdByDeviceType(Context context,int deviceType){
			int devicePicId;
			Log.d("DeviceUtil", "deviceType="+deviceType);
			if(deviceType==0){//调光灯
				devicePicId=R.drawable.d_light_n;
			}else if(deviceType==1){//普通灯
				devicePicId=R.drawable.d_light_n;
			}else if(deviceType==2){//门锁
				devicePicId=R.drawable.d_lock_n;
			}else if(deviceType==4){//插座   
				devicePicId=R.drawable.d_socket_n;
			}else if(deviceType==5){//空调
				devicePicId=R.drawable.d_air_n;
			}else if(deviceType==6){//电视
				devicePicId=R.drawable.d_tv_n;
			}else if(deviceType==8){//窗帘
				devicePicId=R.drawable.d_curtain_n;
			}
			else if(deviceType==14){//摄像头（监控）
				devicePicId=R.drawable.d_camera_n;
			}else if(deviceType==15){
				devicePicId=R.drawable.d_screen_n;
			}
			else{
				devicePicId=R.drawable.d_screen_n;
			}
			return context.getResources().getDrawable(devicePicId);	
		}
		/**
		 * 通过设备类型获设备类型名称
		 * @category getDeviceTypeName
		 * @param int 设备类型的ID
		 * @return 设备类型名称
		 */
		public static String getDeviceTypeName(int deviceType){
			// The labels are hard-coded rather than read from resources, so they do not follow the
			// device language. Unknown types return null.
			String deviceTypeName=null;
			switch(deviceType){
			case 0:
				deviceTypeName="调光灯";
			    break;
			case 1:
				deviceTypeName="普通灯光";
				break;
			case 2:
				deviceTypeName="门锁";
				break;
			case 4:
				deviceTypeName="插座";
				break;
			case 5:
				deviceTypeName="空调";
				break;
			case 6:
				deviceTypeName="电视";
				break;
			case 8:
				deviceTypeName="窗帘";
				break;
			case 13:
				deviceTypeName="情景模式";
				break;
			case 14:
				deviceTypeName="摄像头";
				break;
			case 15:
				deviceTypeName="幕布";
				break;
				default:
					break;
			}
			return deviceTypeName;
		}

}
