/*
 * Supplies fixed-size curtain tiles for a list of DeviceInfo entries, each inflated from
 * curtain_item. getView reuses tiles through a holder kept in the view's tag and binds no
 * per-device content, so every tile looks the same.
 */
package com.zalletor.rf.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.xuanhuakjactivitys.R;

import java.util.List;

/**
 * 窗帘列表的Adapter
 * 
 */
public class CurtainsAdapter extends BaseAdapter {

	private static final String TAG = "CurtainsAdapter";
	/**
	 * Held by reference; getCount and getItem read whatever list was set last.
	 */
	private List<DeviceInfo> deviceInfos_list;
	private LayoutInflater inflater;
	private int itemW;
	private int itemH;

	public CurtainsAdapter(Context context, List<DeviceInfo> deviceInfos_list) {
		this.deviceInfos_list = deviceInfos_list;
		inflater = LayoutInflater.from(context);
		// 此处的图片都是设计图中的比例
		itemW = ScreenPixel.SCREEN_WIDTH * 473 / 960;
		itemH = ScreenPixel.SCREEN_HEIGHT * 370 / 640;
		Log.d(TAG, "itemW=" + itemW + ",itemH=" + itemH);
	}
	
	/**
	 * 设置数据源
	 * @param deviceInfos_list
	 */
	public void setData(List<DeviceInfo> deviceInfos_list) {
		// Only swaps the reference; notifyDataSetChanged is still needed for the view to redraw.
		this.deviceInfos_list = deviceInfos_list;
	}

	@Override
	public int getCount() {
		return deviceInfos_list.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceInfos_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceInfo info = deviceInfos_list.get(position);
		CurtainHolder curtainHolder = null;
		if (convertView == null) {
			curtainHolder = new CurtainHolder();
			// Inflated without a parent, so the explicit layout params on the next lines decide
			// the tile size.
			convertView = inflater.inflate(R.layout.curtain_item, null);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemW, itemH);
			convertView.setLayoutParams(param);
			curtainHolder.curtainStatus_iv = (ImageView) convertView.findViewById(R.id.curtainStatus_iv);
			convertView.setTag(curtainHolder);
		} else {
			curtainHolder = (CurtainHolder) convertView.getTag();
		}
		return convertView;
	}

	private class CurtainHolder {
		private ImageView curtainStatus_iv;
	}

}
