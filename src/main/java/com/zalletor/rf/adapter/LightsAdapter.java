/*
 * Supplies the light grid with one fixed-size cell per DeviceInfo, inflating the dimmer layout for
 * device type 0 and the plain on/off layout for every other type. Each cell's views are cached in
 * a holder kept as the cell's tag, so a recycled cell is rebound without another findViewById
 * pass. Binding writes the row position as text into the content descriptions of the on, off and
 * seek bar controls, and attaches the status ImageView as their tag, so the handlers on those
 * controls can tell which device was touched and which icon to change. Rows whose deviceInfoNo is
 * -1 keep their slot but are hidden.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.xuanhuakjactivitys.LightActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;

import java.util.List;

/**
 * 
 * @ClassName: LightsAdapter
 * @Decription: 灯展示列表适配器
 * 
 */
public class LightsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private static final String TAG = "LightsAdapter";
	private List<DeviceInfo> deviceInfos_list = null;
	/**
	 * One listener is shared by every dimmer row's seek bar; rows are told apart only by the
	 * position stored in the seek bar's content description.
	 */
	private LightActivity.DimmerLightListener dimmerLightListener = null;

	private int itemW, itemH;

	public LightsAdapter(Context context,
			LightActivity.DimmerLightListener dimmerLightListener,
			List<DeviceInfo> deviceInfos_list) {
		this.dimmerLightListener = dimmerLightListener;
		this.deviceInfos_list = deviceInfos_list;
		inflater = LayoutInflater.from(context);
		// Cell size is scaled from a 960x640 reference and integer division truncates, so a
		// 1920x1080 screen gives 1920*302/960 = 604 wide and 1080*277/640 = 467 high.
		itemW = ScreenPixel.SCREEN_WIDTH * 302 / 960;
		itemH = ScreenPixel.SCREEN_HEIGHT * 277 / 640;
		Log.d(TAG, "itemW=" + itemW + ",itemH=" + itemH);
	}

	/**
	 * Only swaps the list reference; it does not call notifyDataSetChanged, so the grid shows the
	 * new list only once that is called.
	 */
	public void setData(List<DeviceInfo> deviceInfos_list) {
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

	/**
	 * Two view types make the list hand back only a recycled cell of the same kind, which the
	 * holder casts in getView rely on.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 maps to the dimmer layout and every other device type to the plain layout;
		// without this split a plain cell could be passed in for a dimmer row and the cast of its
		// tag would throw ClassCastException.
		return deviceInfos_list.get(position).getDeviceType() == 0 ? 0 : 1;
	}

	// 普通灯的holder类
	private class LightHolder {
		private ImageView lightStatus_iv;
		private TextView lightName_tv;
		private TextView lightOn_tv;
		private TextView lightOff_tv;
	}

	// 调光灯的holder类
	private static class DimmerLightHolder {
		private ImageView lightStatus_iv;
		private TextView lightName_tv;
		private SeekBar dimmerLight_sb;
		private TextView lightOn_tv;
		private TextView lightOff_tv;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		LightHolder lightHolder = null;
		DimmerLightHolder dimmerLightHolder = null;
		DeviceInfo deviceInfo = deviceInfos_list.get(position);
		int deviceInfoNo = deviceInfo.getDeviceInfoNo();
		int deviceType = deviceInfo.getDeviceType();
		String lightName = deviceInfo.getDeviceName();

		Log.d(TAG, "deviceInfo=" + deviceInfo + ",position="
				+ position);

		// deviceType = 0 为调光灯
		if (convertview == null) {
			if (deviceType == 0) {
				dimmerLightHolder = new DimmerLightHolder();
				// Inflated with no parent, so the layout's own root size is dropped and the fixed
				// cell size has to be set explicitly.
				convertview = inflater.inflate(R.layout.dimmer_light_item, null);
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(
						itemW, itemH);
				convertview.setLayoutParams(param);
				dimmerLightHolder.lightStatus_iv = (ImageView) convertview
						.findViewById(R.id.lightStatus_iv);
				dimmerLightHolder.lightName_tv = (TextView) convertview
						.findViewById(R.id.lightName_tv);
				dimmerLightHolder.dimmerLight_sb = (SeekBar) convertview
						.findViewById(R.id.dimmerLight_sb);
				dimmerLightHolder.lightOn_tv = (TextView) convertview
						.findViewById(R.id.lightOn_tv);
				dimmerLightHolder.lightOff_tv = (TextView) convertview
						.findViewById(R.id.lightOff_tv);
				convertview.setTag(dimmerLightHolder);
			} else {
				lightHolder = new LightHolder();
				convertview = inflater.inflate(R.layout.light_item, null);
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(
						itemW, itemH);
				convertview.setLayoutParams(param);
				lightHolder.lightStatus_iv = (ImageView) convertview
						.findViewById(R.id.lightStatus_iv);
				lightHolder.lightName_tv = (TextView) convertview
						.findViewById(R.id.lightName_tv);
				lightHolder.lightOn_tv = (TextView) convertview
						.findViewById(R.id.lightOn_tv);
				lightHolder.lightOff_tv = (TextView) convertview
						.findViewById(R.id.lightOff_tv);
				convertview.setTag(lightHolder);
			}

		} else {
			if (deviceType == 0) {
				dimmerLightHolder = (DimmerLightHolder) convertview.getTag();
			} else {
				lightHolder = (LightHolder) convertview.getTag();
			}
		}

		// deviceInfoNo = -1标识没值
		if (deviceInfoNo == -1) {
			// INVISIBLE rather than GONE keeps the empty cell's space, so the grid positions of
			// the other devices do not shift.
			convertview.setVisibility(View.INVISIBLE);
		} else {
			convertview.setVisibility(View.VISIBLE);
			// 设置控件的值，位置存入contentDescription供点击时取用
			if (deviceType == 0) {
				// Set on every bind, so a freshly inflated seek bar gets the shared listener as
				// well.
				dimmerLightHolder.dimmerLight_sb
						.setOnSeekBarChangeListener(dimmerLightListener);

				dimmerLightHolder.lightName_tv.setText(lightName);
				// The position is stored as a string, e.g. the fourth cell gets "3", for the on,
				// off and seek bar handlers to read back the row.
				dimmerLightHolder.lightOn_tv.setContentDescription((position)
						+ "");
				dimmerLightHolder.lightOff_tv.setContentDescription((position)
						+ "");
				dimmerLightHolder.dimmerLight_sb
						.setContentDescription((position) + "");

				// Each control carries the cell's own status icon as its tag, letting a handler
				// update that icon without looking the cell up.
				dimmerLightHolder.lightOn_tv.setTag(dimmerLightHolder.lightStatus_iv);
				dimmerLightHolder.lightOff_tv.setTag(dimmerLightHolder.lightStatus_iv);
				dimmerLightHolder.dimmerLight_sb.setTag(dimmerLightHolder.lightStatus_iv);
			} else {

				// Every value is rewritten on bind because a recycled cell still shows the
				// previous row's name and descriptions.
				lightHolder.lightName_tv.setText(lightName);
				lightHolder.lightOn_tv
						.setContentDescription((position) + "");
				lightHolder.lightOff_tv
						.setContentDescription((position) + "");
				

				lightHolder.lightOn_tv.setTag(lightHolder.lightStatus_iv);
				lightHolder.lightOff_tv.setTag(lightHolder.lightStatus_iv);
			}
		}

		return convertview;
	}

}
