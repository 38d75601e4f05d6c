/*
 * Builds the settings-style room list: each Room becomes a wide row showing its name, with a
 * background chosen by position so the rows look like one grouped block of top, middle and bottom
 * pieces. The row count that decides the bottom piece is cached in size, set in the constructor
 * and again in setData.
 */
package com.zalletor.rf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalletor.rf.bo.Room;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.xuanhuakjactivitys.R;

import java.util.List;

/**
 * 描述：房间列表适配器
 */
public class RoomsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int size = 0; // 房间列表长度
	private List<Room> rooms_list = null;
	private int itemWidth, itemHeight;

	public RoomsAdapter(Context context, List<Room> rooms_list) {
		this.rooms_list = rooms_list;
		size = rooms_list.size();
		inflater = LayoutInflater.from(context);

		// A 1920x1080 screen gives 1920*874/960 = 1748 wide and 1080*84/640 = 141 high, the
		// fraction being truncated.
		itemWidth = ScreenPixel.SCREEN_WIDTH * 874 / 960;
		itemHeight = ScreenPixel.SCREEN_HEIGHT * 84 / 640;
	}

	public void setData(List<Room> rooms_list) {
		this.rooms_list = rooms_list;
		size = rooms_list.size();
	}

	@Override
	public int getCount() {
		return rooms_list.size();
	}

	@Override
	public Object getItem(int position) {
		return rooms_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {
		private TextView roomName_tv;
		private TextView deleteRoom_tv;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertview == null) {
			holder = new ViewHolder();
			convertview = inflater.inflate(R.layout.rooms_item, null);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					itemWidth, itemHeight);
			convertview.setLayoutParams(param);

			holder.roomName_tv = (TextView) convertview
					.findViewById(R.id.roomName_tv);
			holder.deleteRoom_tv = (TextView) convertview
					.findViewById(R.id.deleteRoom_tv);
			convertview.setTag(holder);
		} else {
			holder = (ViewHolder) convertview.getTag();
		}

		// The first match wins: with three rooms positions 0, 1 and 2 get top, middle and bottom,
		// while with a single room position 0 is also size - 1 but takes the top piece.
		if (position == 0) {
			convertview
					.setBackgroundResource(R.drawable.setting_top_item_selector);
		} else if (position == size - 1) {
			convertview
					.setBackgroundResource(R.drawable.setting_down_item_selector);
		} else {
			convertview
					.setBackgroundResource(R.drawable.setting_middle_item_selector);
		}

		Room room = rooms_list.get(position);
		// The name is set on every bind because a recycled row still shows the previous room's
		// name.
		holder.roomName_tv.setText(room.getName());

		return convertview;
	}

}
