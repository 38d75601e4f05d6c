/*
 * Shows each DeviceInfo as a row with a type icon and the device name. The first row and the last
 * row get different background selectors from the middle rows, so the list reads as one rounded
 * block. getView reuses rows through a holder kept in the view's tag.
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

import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.utils.DeviceUtil;
import com.zalletor.rf.xuanhuakjactivitys.R;

import java.util.List;

public class DevicesAdapter extends BaseAdapter {

	private List<DeviceInfo> deviceInfos_list;
	private LayoutInflater inflater;
	private int itemWidth;
	private int itemHeight;
	/**
	 * Cached count used only to detect the last row; it is refreshed only by the constructor and
	 * setData.
	 */
	private int size = 0;
	private Context context;

	public DevicesAdapter(Context context, List<DeviceInfo> deviceInfos_list) {
		this.context = context;
		this.deviceInfos_list = deviceInfos_list;
		// Also fixes the last-row background; if the list is changed in place without calling
		// setData, the background still follows the old count while getCount uses the new one.
		size = deviceInfos_list.size();
		inflater = LayoutInflater.from(context);

		// For example, a 1920 by 1080 screen gives rows 1748 by 141 pixels.
		itemWidth = ScreenPixel.SCREEN_WIDTH * 874 / 960;
		itemHeight = ScreenPixel.SCREEN_HEIGHT * 84 / 640;
	}

	public void setData(List<DeviceInfo> deviceInfos_list) {
		this.deviceInfos_list = deviceInfos_list;
		size = deviceInfos_list.size();
	}

	@Override
	public int getCount() {
		return deviceInfos_list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return deviceInfos_list.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with no parent so the layout params set below decide the row size.
			convertView = inflater.inflate(R.layout.devices_item, null);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth, itemHeight);
			convertView.setLayoutParams(param);
			holder.devicePic_iv = (ImageView) convertView.findViewById(R.id.devicePic_iv);
			holder.deviceName_tv = (TextView) convertView.findViewById(R.id.deviceName_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 如果是第一项
		if (position == 0) {
			convertView.setBackgroundResource(R.drawable.setting_top_item_selector);
		} 
		//如果是倒数第一项
		else if (position== size-1) {
			convertView.setBackgroundResource(R.drawable.setting_down_item_selector);
		} else {
			convertView.setBackgroundResource(R.drawable.setting_middle_item_selector);
		}

		DeviceInfo deviceInfo = deviceInfos_list.get(position);
		// This overload of DeviceUtil takes the context and returns a drawable rather than a
		// resource id.
		holder.devicePic_iv.setImageDrawable(DeviceUtil.getDevicePicIdByDeviceType(context, deviceInfo.getDeviceType()));
		holder.deviceName_tv.setText(deviceInfo.getDeviceName());
		return convertView;
	}

	private static class ViewHolder {
		/**
		 * 设备的名字
		 * 
		 */
		private TextView deviceName_tv;
		/**
		 * 设备的图标
		 * 
		 */
		private ImageView devicePic_iv;
	}
}
