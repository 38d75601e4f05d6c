/*
 * Lists known gateways on a login screen, showing each gateway's own name, or its id when the name
 * is blank. Rows are reused through a holder, and their backgrounds depend on position and on a
 * gateway count that the constructor and setData keep updated. It also ignores null observers when
 * unregistering.
 */
package com.zalletor.rf.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.xuanhuakjactivitys.R;

import java.util.List;

public class GatewayAdapter extends BaseAdapter {

	private List<Gateway> gateways_list;
	/**
	 * Static, so it is shared by every GatewayAdapter; the most recent constructor or setData call
	 * sets it for all of them.
	 */
	private static int gatewayCount;
	private LayoutInflater inflater;
	private int itemHeight;
	private int itemWidth;

	public GatewayAdapter(Context context, List<Gateway> gateways_list) {
		this.gateways_list = gateways_list;
		gatewayCount = gateways_list.size();
		inflater = LayoutInflater.from(context);
		// Sized from the 960 by 640 design grid; a 1920 by 1080 screen gives rows 994 wide and 121
		// high.
		itemHeight = ScreenPixel.SCREEN_HEIGHT * 72 / 640;
		itemWidth = ScreenPixel.SCREEN_WIDTH * 497 / 960;
	}

	@Override
	public int getCount() {
		return gateways_list.size();
	}

	@Override
	public Object getItem(int position) {
		return gateways_list.get(position);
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
			convertView = inflater.inflate(R.layout.login_gatewayid_lv_item, null);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth, itemHeight);
			convertView.setLayoutParams(param);
			holder.gatewayIdTv = (TextView) convertView.findViewById(R.id.login_gatewayid_name_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 如果是第一项
		if (position == 0) {
			convertView.setBackgroundResource(R.drawable.udp_login_item_up_selector);
		} 
		// 如果是最后一项
		else if (position == gatewayCount - 1&& position>4) {
			convertView.setBackgroundResource(R.drawable.udp_login_item_down_selector);
		} else {
			convertView.setBackgroundResource(R.drawable.udp_login_item_middle_selector);
		}

		Gateway gateway = gateways_list.get(position);
		// The name is trimmed, so a name made only of spaces counts as empty and the id is shown.
		String name = gateway.getMyName().trim();
		if ("".equals(name)) {
			holder.gatewayIdTv.setText(gateway.getGatewayId());
		} else {
			holder.gatewayIdTv.setText(name);
		}

		return convertView;
	}

	private static class ViewHolder {
		public TextView gatewayIdTv;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// The base observable throws IllegalArgumentException for a null observer, so a null one
		// is dropped here.
		if (observer != null) {//只在observer不为空的时候调用
			super.unregisterDataSetObserver(observer);
		}
	}
	
	/**
	 * Also updates the shared static count that the last-row background test reads.
	 */
	public void setData(List<Gateway> gateways_list) {
		this.gateways_list = gateways_list;
		gatewayCount = gateways_list.size();
	}
}
