/*
 * Searches the local network for cameras, lists those not already saved, and opens the add screen
 * for a chosen one. onCreate registers this activity for search answers, starts the search behind
 * a progress dialog and arms a timer. Each answer is moved to the main thread and merged into the
 * shared DeviceList by loadDeviceList. The search ends when a DID shows up a second time or when
 * the timer first fires after six seconds; either way one handler message stops the search,
 * refreshes the list and hides the dialog, and stopSearchBit lets that happen once. Picking a row
 * remembers the camera so onResume can drop it after a successful add, and onDestroy unregisters
 * the callback and stops the timer and any running search.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.samplesep2p_appsdk.CallbackService;
import com.p2p.SEARCH_RESP;
import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Camera;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.dao.CameraDao;
import com.zalletor.rf.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LanSearchActivity extends Activity implements CallbackService.ILANSearch {
	private String TAG = "LanSearchActivity";
	/**
	 * Changed on the main thread only, where the list view reads it: onLANSearch hands each answer
	 * over to that thread.
	 */
	public static List<Camera> DeviceList = Collections
			.synchronizedList(new ArrayList<Camera>());
	/**
	 * The only message the handler acts on; it closes the search.
	 */
	private static final int MSG_Succ = 1;
	private static String STR_USER;
	private static String STR_PWD;
	/**
	 * Carry the latest answer from onLANSearch into loadDeviceList; both are written and read on
	 * the main thread.
	 */
	private static String STR_DID_V;
	private static String STR_IP_V;
	private TextView banner_title_tv;
	private ListView camera_lv;
	private CameraDao cameraDao;
	private List<Camera> cameras_list;
	private CameraAdapter camerasAdapter;
	private Context context;
	private Handler handler;
	private Timer myTimer;
	private ProgressDialog pdDoing;
	/**
	 * The row last opened, kept so onResume can remove it from DeviceList once it has been added.
	 */
	private Camera settedCamera = null;
	/**
	 * Set by the first path that ends the search (repeat DID, timer or onDestroy), so
	 * stopSearchInLAN is asked for once per search.
	 */
	private boolean stopSearchBit = false;

	private void cameraInit() {
		// 设置P2P，监控消息回调
		CallbackService.setLANSearchInterface(this);
		CallbackService.msgSearchCallBackSetOn = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.camera_lansearch);
		// DeviceList is static and outlives earlier instances, so it is emptied before a new
		// search fills it.
		DeviceList.clear();
		// Reset so a flag left from an earlier screen cannot trigger the success branch in
		// onResume.
		Constat.FLAGFEEDBACK = 0;
		cameraDao = new CameraDao(this);
		// Saved cameras are read once here; loadDeviceList skips any answer whose DID matches one
		// of them.
		cameras_list = cameraDao.selAllCamera();
		pdDoing = new ProgressDialog(this);
		pdDoing.setMessage(getString(R.string.msg_doing));
		camerasAdapter = new CameraAdapter(this, DeviceList);
		camera_lv = (ListView) findViewById(R.id.lancamera_lv);
		banner_title_tv = (TextView) findViewById(R.id.lanbanner_title_tv);
		// 设置标题
		banner_title_tv.setText(getString(R.string.camera_lan_add));
		camera_lv.setAdapter(camerasAdapter);
		camera_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long id) {
				// 摄像头列表
				Intent intent = new Intent(LanSearchActivity.this,
						CameraAddActivity.class);
				// The position indexes DeviceList directly, since the adapter shows that same list
				// in order.
				settedCamera = DeviceList.get(postion);
				intent.putExtra("lancamera", settedCamera);
				LanSearchActivity.this.startActivity(intent);
			}
		});
		camera_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int postion, long id) {
				// 摄像头列表
				Intent intent = new Intent(LanSearchActivity.this,
						CameraAddActivity.class);
				settedCamera = DeviceList.get(postion);
				intent.putExtra("lancamera", settedCamera);
				LanSearchActivity.this.startActivity(intent);
				// Returning true consumes the long press, so the plain click handler does not open
				// the screen a second time.
				return true;
			}
		});
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_Succ:
					MainActivity.m_objCam.stopSearchInLAN();
					camerasAdapter.notifyDataSetChanged();
					pdDoing.dismiss();
					break;
				default:
					break;
				}
			}
		};
		// The callback is registered before the search starts so early answers are not lost.
		cameraInit();
		pdDoing.show();
		// 开始局域网搜索摄像头
		MainActivity.m_objCam.startSearchInLAN();
		stopSearchBit = false;
		myTimer = new Timer();
		// First run after 6000 ms, then every 6000 ms; later runs find stopSearchBit set and do
		// nothing.
		myTimer.schedule(new MyTimerTask(), 6000, 6000);
	}

	public void quit() {
		finish();
	}

	public void back(View v) {
		quit();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// The value 20 in the shared flag marks a successful add; the toast is shown, the chosen
		// camera leaves the list and a fresh adapter is bound before the flag is cleared.
		if (Constat.FLAGFEEDBACK == 20) {
			ToastUtil.showToast(context, "添加摄像头成功");
			DeviceList.remove(settedCamera);
			camerasAdapter = null;
			camerasAdapter = new CameraAdapter(this, DeviceList);
			camera_lv.setAdapter(camerasAdapter);
			Constat.FLAGFEEDBACK = 0;
		}
		ZalletorApplication.getInstance().setActivityFlag(Constat.LANSEARCHACTIVITY);
	}

	@Override
	protected void onDestroy() {
		// Unregistered first, so no answer reaches this activity while it is being torn down.
		CallbackService.msgSearchCallBackSetOn = false;
		CallbackService.setLANSearchInterface(null);
		if (myTimer != null) {
			myTimer.cancel();
			myTimer = null;
		}
		// Stops a search that neither a repeat DID nor the timer has ended yet.
		if (!stopSearchBit) {
			stopSearchBit = true;
			MainActivity.m_objCam.stopSearchInLAN();
			camerasAdapter.notifyDataSetChanged();
			pdDoing.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes the activity and is still passed to the superclass.
		case KeyEvent.KEYCODE_BACK:
			this.quit();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLANSearch(byte[] pData, int nDataSize) {
		// Called off the main thread; only the trimmed DID and IP are taken out before the
		// hand-over.
		SEARCH_RESP objSearchResp = new SEARCH_RESP(pData);
		System.out.println("Searched: DID=" + objSearchResp.getDID() + ", ip="
				+ objSearchResp.getIpAddr());
		final String pMyDID = objSearchResp.getDID().trim();
		final String pMyIp = objSearchResp.getIpAddr().trim();
		runOnUiThread(new Runnable() {
			public void run() {
				STR_DID_V = pMyDID;
				STR_IP_V = pMyIp;
				loadDeviceList();
			}
		});
	}

	private void stopSearchDevice() {
		handler.sendEmptyMessage(MSG_Succ);
	}

	private void loadDeviceList() {
		boolean camhadaddbit = false;
		boolean hasfindbit = false;
		int cnt;

		for (cnt = 0; cnt < cameras_list.size(); cnt++) {
			Camera dev = cameras_list.get(cnt);
			// DIDs are compared ignoring case, so "ABC" and "abc" count as the same camera.
			if (dev.getUrl().equalsIgnoreCase(STR_DID_V)) {
				camhadaddbit = true;
				break;
			}
		}

		if (!camhadaddbit) {

			for (cnt = 0; cnt < DeviceList.size(); cnt++) {
				Camera dev = DeviceList.get(cnt);
				if (dev.getUrl().equalsIgnoreCase(STR_DID_V)) {
					hasfindbit = true;
					break;
				}
			}
			// A DID already listed means the network has answered twice, which ends the search
			// early.
			if (hasfindbit) {
				if (!stopSearchBit) {
					stopSearchBit = true;
					stopSearchDevice();
				}
				return;
			}

			// The DID serves as both url and display name; uid, user and password get fixed
			// values.
			Camera cameralan = new Camera();
			cameralan.setUrl(STR_DID_V);
			cameralan.setIp(STR_IP_V);
			cameralan.setUid("examplecam188");
			cameralan.setName(STR_DID_V);
			cameralan.setUser("admin");
			cameralan.setPassword("123456");
			DeviceList.add(cameralan);
			// Notified at once, on the main thread, so no layout sees the new size first.
			camerasAdapter.notifyDataSetChanged();
		}
	}

	public class CameraAdapter extends BaseAdapter {
		private List<Camera> cameras_list;
		private LayoutInflater inflater;
		private int size = 0;
		private int itemWidth;
		private int itemHeight;

		public CameraAdapter(Context context, List<Camera> cameras_list) {
			this.cameras_list = cameras_list;
			size = cameras_list.size();
			inflater = LayoutInflater.from(context);
			// Rows scale with the screen, as on a 960 by 640 layout: width 1080 gives 1080*874/960
			// = 983 and height 1920 gives 1920*84/640 = 252, with integer division dropping
			// remainders.
			itemWidth = ScreenPixel.SCREEN_WIDTH * 874 / 960;
			itemHeight = ScreenPixel.SCREEN_HEIGHT * 84 / 640;
		}

		public void setData(List<Camera> cameras_list) {
			this.cameras_list = cameras_list;
			size = cameras_list.size();
		}

		@Override
		public int getCount() {
			// Reads the list's live size, so rows added to DeviceList appear on the next
			// notifyDataSetChanged.
			return cameras_list.size();
		}

		@Override
		public Object getItem(int position) {
			return cameras_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and then reused; the holder keeps their child views so
			// lookups are skipped on reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.camera_item, null);
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth, itemHeight);
				convertView.setLayoutParams(param);

				holder.cameraPic_iv = (ImageView) convertView
						.findViewById(R.id.cameraPic_iv);
				holder.cameraName_tv = (TextView) convertView
						.findViewById(R.id.cameraName_tv);
				holder.editorPic_iv = (ImageView) convertView
						.findViewById(R.id.edit_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 设置不同位置的摄像头项目的背景
			if (position == 0) {
				// Position 0 is tested first, so a single-row list gets the top background rather
				// than the bottom one.
				convertView.setBackgroundResource(R.drawable.setting_top_item_selector);
			} else if (position == cameras_list.size() - 1) {
				convertView
						.setBackgroundResource(R.drawable.setting_down_item_selector);
			} else {
				convertView
						.setBackgroundResource(R.drawable.setting_middle_item_selector);
			}
			Camera cameraInfo = cameras_list.get(position);
			holder.cameraName_tv.setText(cameraInfo.getName().trim());
			holder.editorPic_iv.setImageResource(R.drawable.edit_icon);
			return convertView;
		}

		private class ViewHolder {
			private ImageView cameraPic_iv, editorPic_iv;
			private TextView cameraName_tv;
		}

	}

	public class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the timer thread; the handler message moves the stop onto the main thread.
			if (!stopSearchBit) {
				stopSearchBit = true;
				stopSearchDevice();
			}
		}
	}

}
