/*
 * Shows the lights of one chosen room in a horizontally scrolling grid and sends on/off and
 * dimming commands for them through MinaService. Each control path (ctrlLight, ctrlDimLight and
 * the seek bar release) cancels the previous command's timers and shows a progress popup. It then
 * highlights the switch image and, on a worker thread, builds the shared static ctrlCmd, schedules
 * a resend and a timeout on the handler, and sends. LightCtrlReceiver accepts a reply only while
 * the timeout message is still queued; otherwise the handler's timeout reports failure. The chosen
 * room lives in the static Constat.ROOMNO, which setLightsView reads on every resume and after a
 * room pick.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletor.rf.adapter.LightsAdapter;
import com.zalletor.rf.adapter.SelectRoomAdapter;
import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.CmdManage;
import com.zalletor.rf.dao.DeviceInfoDao;
import com.zalletor.rf.dao.RoomDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.NetUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.ToastUtil;

import java.util.List;

/**
 * 控制灯光的Activity
 */
public class LightActivity extends Activity {
	private final static String TAG = "LightActivity";
	/** 上下文 */
	private Context context;
	/** View加载器 */
	private LayoutInflater inflater;
	/** 我的设备数据库操作类 */
	private DeviceInfoDao deviceInfoDao;
	/** 控制灯光时广播接收器 */
	private LightCtrlReceiver lightCtrlReceiver;
	/** 加载进度条 */
	private PopupWindow popupWindow;
	/** 显示房间名称的文本框 */
	private TextView room_tv;
	/** 灯光列表滚动框 */
	private HorizontalScrollView lights_hs;
	/** 用户的房间 */
	private List<Room> rooms_list;
	/** 当前房间下的灯光数据 */
	private List<DeviceInfo> lights_list;
	/** 当前选中的房间 */
	private Room room;
	/**
	 * Rebuilt on each setLightsView call around the freshly queried lights_list.
	 */
	private LightsAdapter lightsAdapter;
	/** 点击开关下方的文字时，imageview */
	private ImageView imageView;
	/** true-亮，false-灭 */
	private boolean isOn;
	/** 控制指令 */
	private static byte[] ctrlCmd;

	/**
	 * Created with no looper argument, so it runs on the thread that builds the activity; messages
	 * sent from the worker threads are therefore handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int msgWhat = msg.what;

			// Message 16 resends the last control command after a short wait, and once more if the
			// send returns nonzero. Message 17 is the final timeout.
			if (msgWhat == What.CTRL_RESENT_WHAT) {
				Log.w(TAG, "重新发送控制指令");
				int sentRet = MinaService.send(ctrlCmd);
				if (sentRet != 0) {
					MinaService.send(ctrlCmd);
				}
			} else if (msgWhat == What.CTRL_TIMEOUT_WHAT) {
				Log.e(TAG, "控制超时");
				// Clearing both codes means that after a failure is reported no queued resend or
				// second timeout from this command can still run.
				handler.removeMessages(What.CTRL_RESENT_WHAT);
				handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				// isOn was set by the worker thread that built the command, so the message matches
				// the last requested state.
				ToastUtil.showToast(context, isOn ? R.string.light_on_fail : R.string.light_off_fail);
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.light_ctrl_n));
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light);

		context = this;
		// 注册Receiver
		lightCtrlReceiver = new LightCtrlReceiver();
		// Registered before any command can be sent, so a reply is never missed for lack of a
		// receiver.
		BroadcastUtil.recBroadcast(lightCtrlReceiver, context, Constat.LIGHT_ACTION);

		inflater = LayoutInflater.from(context);
		deviceInfoDao = new DeviceInfoDao(context);

		room_tv = (TextView) findViewById(R.id.room_tv);
		lights_hs = (HorizontalScrollView) findViewById(R.id.lights_hs);
		lights_hs.setOnTouchListener(new LightPagerListener());//设置滑动事件
		
		rooms_list = new RoomDao(context).selAllRoom();

		// ROOMNO is static, so a choice made here or in selRoom survives later instances of this
		// activity; -1 means nothing has been chosen yet.
		if (Constat.ROOMNO == -1 && rooms_list.size() > 0) {
			room = rooms_list.get(0);
			Constat.ROOMNO = rooms_list.get(0).getRoomNo();// 如果第一次进入控制灯光界面，就默认选中第一个房间
		} else {
			for (Room r : rooms_list) {
				if (r.getRoomNo() == Constat.ROOMNO) {
					room = r;
					break;
				}
			}
		}
		// With no rooms, or when the chosen room has been deleted, room stays null and no name is set.
		if (room != null) {
			room_tv.setText(room.getName());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZalletorApplication.getInstance().setActivityFlag(Constat.LIGHTACTIVITY);
		// Runs on every resume, so lights added or removed elsewhere appear when the user returns.
		setLightsView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending resend and timeout messages so they cannot touch views or popups after the
		// activity is gone.
		handler.removeCallbacksAndMessages(null);
		PopupWindowUtil.disPopup(popupWindow);
		BroadcastUtil.unregisterBroadcast(lightCtrlReceiver, context);
	}

	/**
	 * 选择房间
	 * 
	 * @param v
	 *            点击的控件
	 */
	public void selectRoom(View v) {
		if (rooms_list == null || rooms_list.size() == 0) {
			ToastUtil.showToast(context, R.string.noRoom);
			Log.e(TAG, "没有房间");
			return;
		}
		View view = inflater.inflate(R.layout.select_room_popup, null);
		ListView selectRoom_lv = (ListView) view.findViewById(R.id.selectRoom_lv);
		// 填充ListView适配器
		SelectRoomAdapter selectRoomAdapter = new SelectRoomAdapter(context, rooms_list);
		selectRoom_lv.setAdapter(selectRoomAdapter);
		// Positions scale with the screen; for a 1920x1280 screen this gives x 1384, y 132, width
		// 508 and height 482, with integer division truncating.
		final int x = ScreenPixel.SCREEN_WIDTH * 692 / 960;
		final int y = ScreenPixel.SCREEN_HEIGHT * 66 / 640;
		final int width = ScreenPixel.SCREEN_WIDTH * 254 / 960;
		final int height = ScreenPixel.SCREEN_HEIGHT * 241 / 640;

		// The room list and the progress popup share this field, so whichever popup is showing is
		// the one later dismissed by selRoom or the control paths.
		popupWindow = null;
		popupWindow = new PopupWindow(view, width, height);
		PopupWindowUtil.initPopup(popupWindow, context.getResources().getDrawable(R.drawable.popup_bg));
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * 确定房间
	 * 
	 * @param v
	 *            点击的控件
	 */
	public void selRoom(View v) {
		// Expects the clicked row's tag to be an Integer index into rooms_list.
		int position = (Integer) (v.getTag());
		room = rooms_list.get(position);
		// Stored before setLightsView because that method queries lights by ROOMNO, not by the
		// room field.
		Constat.ROOMNO = room.getRoomNo();
		room_tv.setText(room.getName());
		setLightsView();
		PopupWindowUtil.disPopup(popupWindow);
	}

	/**
	 * 灯光开关
	 * 
	 * @param v
	 *            点击的控件
	 */
	public void ctrlLight(final View v) {
		// A result of -1 from checkNet stops the command before any timer or popup is started.
		if (NetUtil.checkNet(context) == -1) {
			ToastUtil.showToast(context, R.string.net_error);
			Log.e(TAG, "无网络");
			return;
		}

		// Cancelling the previous command's timers here keeps only the newest command's resend and
		// timeout queued.
		handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(popupWindow);
		popupWindow = null;
		popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);
		// Resets the switch highlighted by the previous command before the new one takes over
		// imageView.
		if (imageView != null) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.light_ctrl_n));
		}
		final int vId = v.getId();
		// The clicked text carries its switch ImageView as tag and its list position as a numeric
		// String content description; Integer.valueOf throws if that text is not a number.
		imageView = (ImageView) v.getTag();// 获得控制灯的开关背景图
		final int pos = Integer.valueOf((String) v.getContentDescription());
		final DeviceInfo light = lights_list.get(pos);
		Log.d(TAG, "控制的灯光：" + light);
		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.light_ctrl_p));
		// 发送控制指令
		new Thread() {
			@Override
			public void run() {
				// The "on" text sends state 1; any other view sends 0.
				if (vId == R.id.lightOn_tv) {
					isOn = true;
					ctrlCmd = CmdManage.getCtrlCmd(1, light.getDeviceInfoNo());
				} else {
					isOn = false;
					ctrlCmd = CmdManage.getCtrlCmd(0, light.getDeviceInfoNo());
				}
				// Over UDP the resend fires at 1000 ms and the timeout at 2000 ms, otherwise at
				// 3000 and 5000 ms, so the resend always comes before the timeout.
				handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 1000
						: 3000);
				handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 2000
						: 5000);
				// A nonzero result from send is retried once at once, apart from the timed resend.
				int sentRet = MinaService.send(ctrlCmd);
				if (sentRet != 0) {
					MinaService.send(ctrlCmd);
				}
			};
		}.start();
	}
	
	
	/**
	 * 调光
	 * @param v
	 */
	public void ctrlDimLight(final View v) {
		// Follows the same steps as ctrlLight but always uses command type 2.
		if (NetUtil.checkNet(context) == -1) {
			ToastUtil.showToast(context, R.string.net_error);
			Log.e(TAG, "无网络");
			return;
		}

		handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(popupWindow);
		popupWindow = null;
		popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);
		if (imageView != null) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.light_ctrl_n));
		}
		final int vId = v.getId();
		imageView = (ImageView) v.getTag();// 获得控制灯的开关背景图
		final int pos = Integer.valueOf((String) v.getContentDescription());
		final DeviceInfo light = lights_list.get(pos);
		Log.d(TAG, "控制的灯光：" + light);
		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.light_ctrl_p));
		// 发送控制指令
		new Thread() {
			@Override
			public void run() {
				// 开：灯号加160；关：只发灯号
				if (vId == R.id.lightOn_tv) {					
					isOn = true;
					// For light number 5, "on" sends 165 and "off" sends 5.
					ctrlCmd = CmdManage.getCtrlCmd(2, light.getDeviceInfoNo() + 160);
				} else {
					isOn = false;
					ctrlCmd = CmdManage.getCtrlCmd(2, light.getDeviceInfoNo());
				}
				handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 1000
						: 3000);
				handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 2000
						: 5000);
				int sentRet = MinaService.send(ctrlCmd);
				if (sentRet != 0) {
					MinaService.send(ctrlCmd);
				}
			};
		}.start();
		
	}
	

	/**
	 * 返回
	 * @param v 点击的控件
	 */
	public void back(View v) {
		// Tears down timers, popup and receiver right away before finishing.
		onDestroy();
		finish();
	}

	/**
	 * 设置显示房间里面的灯
	 */
	private void setLightsView() {


		// The old list is emptied and dropped before the query replaces it.
		if (lights_list != null) {
			lights_list.clear();
			lights_list = null;
		}
		
		
		
		// When there are no rooms ROOMNO can still be -1 here, and the query is made with that
		// value.
		lights_list = deviceInfoDao.queryLightsByRoomNo(Constat.ROOMNO);
		Log.d(TAG, Constat.ROOMNO + "房间下的灯光\n" + lights_list.toString());
		int lightsCount = lights_list.size();
		if (lightsCount == 0) {
			ToastUtil.showToast(context, R.string.noDevice);
		}
		// Rounds up to half the light count: 5 lights give 3 columns, so the grid holds two rows.
		int count = lightsCount / 2;
		if ((lightsCount % 2) != 0) {
			count++;
		}

		// With a 960x640 screen and 3 columns this gives 906 pixels wide and 554 high.
		int allWidth = ScreenPixel.SCREEN_WIDTH * 302 * count / 960;
		int height = ScreenPixel.SCREEN_HEIGHT * 554 / 640;
		Log.d(TAG, "lightsCount=" + lightsCount + ",count=" + count + ",allWidth=" + allWidth + ",height=" + height + ", ScreenPixel.SCREEN_WIDTH="
				+ ScreenPixel.SCREEN_WIDTH);
		lightsAdapter = null;
		// The adapter receives DimmerLightListener so each dimmer seek bar reports its release
		// here.
		lightsAdapter = new LightsAdapter(context, new DimmerLightListener(),lights_list);
		GridView lights_gv = (GridView) findViewById(R.id.lights_gv);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth, height);
		// Setting the columns to count with a fixed height lays the lights out in two rows that
		// lights_hs scrolls sideways.
		lights_gv.setNumColumns(count);
		lights_gv.setLayoutParams(params);
		lights_gv.setAdapter(lightsAdapter);
	}
	
	/**
	 * 调光灯的滑动条
	 */
	public class DimmerLightListener implements SeekBar.OnSeekBarChangeListener{

		/**
		 * Left empty; a dimming command is sent only when the user releases the bar.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			Log.d(TAG, "调光灯");
			// Same start as ctrlLight: cancel old timers, show progress and move the highlight to
			// this bar's image.
			handler.removeMessages(What.CTRL_RESENT_WHAT);
			handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
			PopupWindowUtil.disPopup(popupWindow);
			popupWindow = null;
			popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);
			if (imageView != null) {
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.light_ctrl_n));
			}
			// Each seek bar's tag holds its switch ImageView, and its content description holds
			// its list position.
			imageView = (ImageView) seekBar.getTag();
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.light_ctrl_p));
			
			new Thread(){
				@Override
				public void run() {
					int pos = Integer.valueOf((String) seekBar.getContentDescription());
					DeviceInfo light = lights_list.get(pos);
					int lightNo = light.getDeviceInfoNo();
					int value = seekBar.getProgress();
					// Progress 0 counts as off, which decides the success or failure text later.
					if(value==0){
						isOn = false;
					}else{
						isOn = true;
					}
					// 亮度档位乘32后加上灯号
					byte data = (byte)(lightNo+value*32);
					ctrlCmd = CmdManage.getCtrlCmd(2, data);
					handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 1000
							: 3000);
					handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 2000
							: 5000);
					int sentRet = MinaService.send(ctrlCmd);
					if (sentRet != 0) {
						MinaService.send(ctrlCmd);
					}					
				};
			}.start();
		}
	}

	/**
	 * 收到之前发送的灯光命令
	 * 
	 */
	private final class LightCtrlReceiver extends BroadcastReceiver {
		/** 接收数据的数组 */
		private byte[] buf;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-接收到广播");
			// A missing flag reads as -1, so only broadcasts flagged 255 with a byte array are
			// examined.
			int flag = intent.getIntExtra("flag", -1);
			buf = intent.getByteArrayExtra("receData");
			// 收到之前发送的灯光命令
			if (flag != 255 || buf == null) {
				return;
			}

			// Reading indexes 4, 5 and 7 requires a reply of at least eight bytes.
			char first = (char) (buf[4] & 0xff);
			char second = (char) (buf[5] & 0xff);
			if (first == 'd' && second == 'c') {
				// 判断控制超时有没有发生
				if (handler.hasMessages(What.CTRL_TIMEOUT_WHAT)) {
					handler.removeMessages(What.CTRL_RESENT_WHAT);
					handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
					PopupWindowUtil.disPopup(popupWindow);
					int toastId;
					// Byte 7 equal to 0 is taken as success, any other value as failure.
					if ((buf[7] & 0xff) == 0) {
						if (isOn) {
							toastId = R.string.light_on_success;
						} else {
							toastId = R.string.light_off_success;
						}
					} else {
						if (isOn) {
							toastId = R.string.light_on_fail;
						} else {
							toastId = R.string.light_off_fail;
						}
					}
					imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.light_ctrl_n));
					ToastUtil.showToast(context, toastId);
				} else {
					Log.e(TAG, "过了控制超时时间");
				}
			}
		}
	}

	/**
	 * 选择灯光列表的触摸事件
	 * 
	 */
	private class LightPagerListener implements View.OnTouchListener {
		// 滑动时滚动条的位置
		int startX;
		// 每屏幕移动宽度
		final int cellWidth = ScreenPixel.SCREEN_WIDTH * 302 / 960;

		@Override
		public boolean onTouch(final View view, final MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				startX = view.getScrollX();
			}
			final int action = event.getAction();
			// Each event posts a 30 ms delayed runnable, but only the one from ACTION_UP reads the
			// scroll position, after the scroll view has handled that event.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (action == MotionEvent.ACTION_UP) {
						// 获取水平方向滑动的一个像素值
						int scrollX = view.getScrollX();
						// 对齐到所在子view的位置，滑动超过十分之一格宽时再移动一格
						int sX = scrollX / cellWidth * cellWidth;
						// Example with cellWidth 302, an up at scrollX 700 rounds down to 604. Moving
						// back (startX 760) it stays at 604, the cell edge behind; moving on (startX
						// 640) it goes one cell further to 906, as 60 is over the 30-pixel threshold
						// and 700 is not on a cell edge.
						if (startX > scrollX && ((startX - scrollX) > (cellWidth / 10)) && (scrollX % cellWidth != 0)) {
							// Moving back leaves sX on the rounded-down cell edge.
							Log.d("event", "左滑动");
						} else if (startX <= scrollX && ((scrollX - startX) > (cellWidth / 10)) && (scrollX % cellWidth != 0)) {
							sX += cellWidth;
							Log.d("event", "右滑动");
						}
						Log.w("event", "scrollX=" + scrollX + ",startX=" + startX + ",sX=" + sX + ",(cellWidth / 5)=" + (cellWidth / 10));
						// Every release snaps the view to a cell edge, even when neither branch
						// moved it.
						lights_hs.smoothScrollTo(sX, 0);
					}

				}
			}, 30);

			// Returning false lets HorizontalScrollView still handle the touch and scroll by
			// itself.
			return false;
		}
	}
}
