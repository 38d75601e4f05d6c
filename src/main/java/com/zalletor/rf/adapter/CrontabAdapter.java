/*
 * Turns a list of timer entries into rows that show the timer's name, its time, whether it runs
 * once or on a weekly pattern, an icon, and the device or scene it targets. getView reuses row
 * views through a holder kept in each view's tag. It then uses the entry's device type to decide
 * how to read the entry's cmd and data fields, and looks up the target's name in DeviceInfoDao or
 * SceneDao. The list given to the constructor or setData is held by reference and read on every
 * call, so changes show only after notifyDataSetChanged.
 */
package com.zalletor.rf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletor.rf.bo.Crontab;
import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.bo.Scene;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.dao.DeviceInfoDao;
import com.zalletor.rf.dao.SceneDao;
import com.zalletor.rf.utils.DeviceUtil;
import com.zalletor.rf.utils.SceneUtil;
import com.zalletor.rf.utils.WeekUtil;
import com.zalletor.rf.xuanhuakjactivitys.R;

import java.util.List;

public class CrontabAdapter extends BaseAdapter{
	/**
	 * Backing list read directly by getCount, getItem and getView; a null list makes getCount
	 * throw.
	 */
	private List<Crontab> timming_list;
	/**
	 * 上下文
	 */
	private Context context;
	/**
	 * item的宽度
	 */
	private int itemWidth;
	/**
	 * item的高度
	 */
	private int itemHeight;
	
	/**
	 * Both DAOs are created once per adapter and queried again on every row bind in getView.
	 */
	private SceneDao sceneDao;
	private DeviceInfoDao deviceInfoDao;
	
	public CrontabAdapter(List<Crontab> timming_list, Context context) {
		this.timming_list = timming_list;
		this.context = context;
		
		// Rows are scaled from a 960 by 640 design grid with integer division; on a 1920 by 1080
		// screen this gives 1920*874/960 = 1748 wide and 1080*84/640 = 141 high.
		itemWidth = ScreenPixel.SCREEN_WIDTH*874/960;
		itemHeight = ScreenPixel.SCREEN_HEIGHT*84/640;
		
		sceneDao = new SceneDao(context);
		deviceInfoDao = new DeviceInfoDao(context);
		
		System.out.println("打印定时信息"+timming_list);
		// Debug output only, but it runs a query for all device numbers each time an adapter is
		// built.
		System.out.println("打印设备编号信息"+deviceInfoDao.queryAllDeviceInfoNos());
	}
	
	public List<Crontab> getData() {
		return timming_list;
	}
	
	public void setData(List<Crontab> timming_list) {
		this.timming_list = timming_list;
	}

	@Override
	public int getCount() {
		return timming_list.size();
	}

	@Override
	public Object getItem(int position) {
		return timming_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CrontabHolder holder= null;
		if(convertView == null) {
			holder = new CrontabHolder();
			// Inflated with no parent, so the size comes only from the AbsListView.LayoutParams
			// set next.
			convertView=LayoutInflater.from(context).inflate(R.layout.timing_item, null);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth, itemHeight);
			convertView.setLayoutParams(param);
			holder.icon_Img = (ImageView) convertView.findViewById(R.id.timing_icon);
			holder.time_TV = (TextView) convertView.findViewById(R.id.timing_time_tv);
			holder.deviceType_TV = (TextView) convertView.findViewById(R.id.timing_deviceType_tv);
			holder.clockDescrible_TV = (TextView)convertView.findViewById(R.id.timing_describle_tv);
			holder.timing_circle_TV = (TextView) convertView.findViewById(R.id.timing_circle_tv);
			holder.deviceOnOff_Img = (ImageView) convertView.findViewById(R.id.timing_OnOff_iv);
			holder.direction_Img = (ImageView) convertView.findViewById(R.id.timing_direction_iv);
			convertView.setTag(holder);
		}else {
			holder = (CrontabHolder) convertView.getTag();
		}
		
		// The icon from DeviceUtil is a default; the switch below replaces it for some types, and
		// a scene row replaces it again.
		int deviceType = timming_list.get(position).getDeviceType();
		holder.icon_Img.setImageResource(DeviceUtil.getDevicePicIdByDeviceType(deviceType));
		
		int year = timming_list.get(position).getYear();
		int month = timming_list.get(position).getMonth();
		int day = timming_list.get(position).getDay();
		
		int hour = timming_list.get(position).getHour();
		int miniute = timming_list.get(position).getMinute();
		int second = timming_list.get(position).getSecond();
		
		// Each time part is padded to two digits, so 7:5:9 becomes "07:05:09"; year, month and day
		// are not padded.
		String hourStr = hour +"";
		String miniuteStr = miniute + "";
		String secondStr = second +"";
		if(hour<10) {
			hourStr = "0" + hourStr;
		}
		if(miniute<10) {
			miniuteStr = "0" + miniute;
		}
		if(second< 10) {
			secondStr = "0" + second;
		}
		
		String crontabName = timming_list.get(position).getName();
		holder.deviceType_TV.setText(crontabName);
		
		int week = timming_list.get(position).getWeek();
		
		// With bit 0x80 clear the entry runs once and shows its full date; with it set only the
		// time is shown, plus weekday text built by WeekUtil.
		if((week & 0x80) == 0) {//单次
			holder.time_TV.setText(year + ":"+ month +":"+day+" "+hourStr + ":" + miniuteStr + ":" + secondStr);
			holder.timing_circle_TV.setText(context.getResources().getString(R.string.single_once));
			
		}else {
			holder.time_TV.setText(hourStr + ":" + miniuteStr + ":" + secondStr);
			// The cast keeps the low eight bits of week, including the 0x80 flag tested above.
			String weeks = WeekUtil.getWeek((byte)week,context);
			holder.timing_circle_TV.setText(weeks);
		}
		
		int cmd = timming_list.get(position).getCmd();
		int data = timming_list.get(position).getData();
		// Types 0, 1, 4, 8 and 15 get a fixed drawable in place of the DeviceUtil icon; any other
		// type keeps the default.
		switch (deviceType) {
		case 0:
			holder.icon_Img.setImageResource(R.drawable.d_light_n);
			break;
		case 1:
			holder.icon_Img.setImageResource(R.drawable.light_n);
			break;
		case 4:
			holder.icon_Img.setImageResource(R.drawable.socket_n);
			break;
		case 8:
			holder.icon_Img.setImageResource(R.drawable.curtain_n);
			break;
		case 15:
			holder.icon_Img.setImageResource(R.drawable.curtain_n);
			break;
			default:
				break;
		}
		// Scene rows hide the on/off image; a recycled row shows it again.
		holder.deviceOnOff_Img.setVisibility(View.VISIBLE);
		// Clears what a recycled row showed, because some branches below set neither the image nor
		// the text.
		holder.deviceOnOff_Img.setImageDrawable(null);
		holder.clockDescrible_TV.setText("");
		// Types 5 and 6 keep the cleared state: no on/off picture and an empty description.
		if(deviceType==5 || deviceType == 6) {
			
		}else if(deviceType == 13) {
			holder.deviceOnOff_Img.setVisibility(View.INVISIBLE);
			// For a scene entry, data holds the scene number; the description and icon then come
			// from that scene.
			Scene scene=sceneDao.selSceneBySceneNo(data);
			String sceneName = scene.getSceneName();
			holder.clockDescrible_TV.setText(sceneName);
			holder.icon_Img.setImageResource(SceneUtil.getScenePicId(scene.getPicId()));
		}else if(deviceType == 8) {
			// The timer editors store cmd 0 for close and 1 for open.
			if(cmd == 0) {
				holder.deviceOnOff_Img.setImageResource(R.drawable.close);
			}else {
				holder.deviceOnOff_Img.setImageResource(R.drawable.open);
			}
			// For this type, data is the device number itself.
			DeviceInfo deviceInfo =  deviceInfoDao.queryDeviceInfoByDeviceInfoNo(data);
			if(deviceInfo == null) {
				holder.clockDescrible_TV.setText(R.string.device_not_exist);
			}else {
				holder.clockDescrible_TV.setText(deviceInfo.getDeviceName());
			}
			
		}else if(deviceType == 0 ) {
			if(cmd == 2) {
				// The switch state is read from bits 5 to 7 of data; for data 0x25 this gives 1,
				// so "open" is shown. Any cmd other than 2 leaves the image cleared.
				byte swStatus = (byte) ((byte)data >> 5);
				swStatus &= 0x07;
				if(swStatus == 0x00) {
					holder.deviceOnOff_Img.setImageResource(R.drawable.close);
				}else {
					holder.deviceOnOff_Img.setImageResource(R.drawable.open);
				}
			}
			// The device number is the low five bits; an "on" timer stores it with 0xA0.
			int deviceGroup = data & 0x1F;
			// Continuing the example, 0x25 & 0x1F looks up device 5.
			DeviceInfo deviceInfo =  deviceInfoDao.queryDeviceInfoByDeviceInfoNo(deviceGroup);
			if(deviceInfo == null) {
				holder.clockDescrible_TV.setText(R.string.device_not_exist);
			}else {
				holder.clockDescrible_TV.setText(deviceInfo.getDeviceName());
			}
		}else if(deviceType == 1 || deviceType == 4) {
			if(cmd == 0) {
				holder.deviceOnOff_Img.setImageResource(R.drawable.close);
			}else {
				holder.deviceOnOff_Img.setImageResource(R.drawable.open);
			}
			// Types 1 and 4 treat any nonzero cmd as open and use data directly as the device
			// number.
			DeviceInfo deviceInfo =  deviceInfoDao.queryDeviceInfoByDeviceInfoNo(data);
			if(deviceInfo == null) {
				holder.clockDescrible_TV.setText(R.string.device_not_exist);
			}else {
				holder.clockDescrible_TV.setText(deviceInfo.getDeviceName());
			}
		}
		
		//如果是第一项
		if(position == 0) {
			// A list with one entry gets the top background, because the first test wins.
			convertView.setBackgroundResource(R.drawable.setting_top_item_selector);
		}else if(position == timming_list.size()-1) {//如果是last项
			convertView.setBackgroundResource(R.drawable.setting_down_item_selector);
		}else {
			convertView.setBackgroundResource(R.drawable.setting_middle_item_selector);
		}
		return convertView;
	}
	
	/**
	 * Caches the row's child views so that recycled rows skip findViewById.
	 */
	class CrontabHolder { //用来显示定时列表
		public ImageView icon_Img;//闹铃的图标
		public TextView time_TV;//几点钟几分
		public ImageView deviceOnOff_Img;//闹铃开关状态
		public TextView clockDescrible_TV;//闹铃描述
		public TextView timing_circle_TV;//周几或者单次
		public ImageView direction_Img;
		public TextView deviceType_TV;
	}

}
