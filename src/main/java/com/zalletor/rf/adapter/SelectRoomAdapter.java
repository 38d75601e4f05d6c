/*
 * Fills the room picker used when assigning a device to a room: one fixed-size row per Room
 * showing its name. The row position is kept as the name TextView's tag, so a tap on the name can
 * be mapped back to an entry of rooms_list.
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
 * 描述：设备进行房间选择列适配器
 */
public class SelectRoomAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int size;
	private int roomNo;
	private List<Room> rooms_list = null;
	private int itemWidth, itemHeight;

	public SelectRoomAdapter(Context context, List<Room> rooms_list) {
		this.rooms_list = rooms_list;
		size = rooms_list.size();
		inflater = LayoutInflater.from(context);

		// A 1920x1080 screen gives 1920*254/960 = 508 wide and 1080*57/640 = 96 high after
		// truncation.
		itemWidth = ScreenPixel.SCREEN_WIDTH * 254 / 960;
		itemHeight = ScreenPixel.SCREEN_HEIGHT * 57 / 640;
	}

	public void setData(int roomNo) {
		this.roomNo = roomNo;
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
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertview == null) {
			holder = new ViewHolder();
			// Inflated with no parent, so the row size is applied through the
			// AbsListView.LayoutParams below.
			convertview = inflater.inflate(R.layout.select_room_item, null);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					itemWidth, itemHeight);
			convertview.setLayoutParams(param);

			holder.roomName_tv = (TextView) convertview
					.findViewById(R.id.roomName_tv);
			convertview.setTag(holder);
		} else {
			// The holder cached on first inflation is reused, skipping findViewById for recycled
			// rows.
			holder = (ViewHolder) convertview.getTag();
		}

		if (position < size - 1) {
			convertview
					.setBackgroundResource(R.drawable.select_splite);
		} else {
			convertview
					.setBackgroundResource(R.drawable.select_splite);
		}

		Room room = rooms_list.get(position);
		room.getRoomNo();
		// The tag is the list position, not the room number; the Room itself is found again with
		// rooms_list.get on that tag.
		holder.roomName_tv
				.setTag((position));
		holder.roomName_tv.setText(room.getName());

		return convertview;
	}
}
