/*
 * Reads the device-type names from the R.array.device_type resource. It either returns them as a
 * list or translates one name into the numeric type ID that DeviceUtil also switches on.
 */
package com.zalletor.rf.utils;

import android.content.Context;

import com.zalletor.rf.xuanhuakjactivitys.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 获得设备类别数据的方法类
 * @category DeviceTypeUtil
 */
public class DeviceTypeUtil {

	  /**
	   * 获得全部的设备类型集合
	   * @category getAllDeviceType
	   * @param Context 上下文
	   * @return 设备类型名称集合
	   */
	public static List<String> getAllDeviceType(Context context){
		// Each call fills a new list in resource order.
		List<String> deviceType_list=new ArrayList<String>();
		String[] deviceTypeArr = context.getResources().getStringArray(R.array.device_type);
		for(String deviceTypeName:deviceTypeArr)
		{
			deviceType_list.add(deviceTypeName);
		}
		return deviceType_list;
		
	}
	 /**
	  * 通过设备类型名称获得设备类型ID
	  * @category getDeviceTypeByDeviceTypeName
	  * @param String 设备名称
	  * @param Context
	  * @return 设备ID(设备改变时需同步改变这里)
	  */
	public static int getDeviceTypeByDeviceTypeName(String name,Context context){
		int deviceType=-1;
		String[] deviceTypeArr = context.getResources().getStringArray(R.array.device_type);
		
		// Array positions 0-8 map to IDs 0, 1, 4, 5, 6, 8, 13, 14 and 15, so a name equal to the
		// third entry gives 4. The first matching position wins, and a null or unmatched name
		// gives -1.
		if(name!=null&&deviceTypeArr[0].equals(name)){//调光灯
			deviceType=0;
		}else if(name!=null&&deviceTypeArr[1].equals(name)){//普通灯
           deviceType=1;
		}else if(name!=null&&deviceTypeArr[2].equals(name)){//插座
	          deviceType=4;
			}else if(name!=null&&deviceTypeArr[3].equals(name)){//空调
				deviceType=5;
		}else if(name!=null&&deviceTypeArr[4].equals(name)){//电视
	          deviceType=6;
		}else if(name!=null&&deviceTypeArr[5].equals(name)){//窗帘
	          deviceType=8;
		}else if(name!=null&&deviceTypeArr[6].equals(name)){//场景模式
			deviceType=13;
		}else if(name!=null&&deviceTypeArr[7].equals(name)){//摄像头（监控）
		  deviceType=14;
		}else if(name!=null&&deviceTypeArr[8].equals(name)){//幕布
		  deviceType=15;
		}
		return deviceType;
		
	}
	
	

}
