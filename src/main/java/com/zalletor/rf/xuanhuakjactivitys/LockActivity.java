/*
 * Shows the door-lock devices of one room in a grid and sends on or off commands to them over
 * MinaService, then waits for a reply broadcast. onCreate picks the room from the shared
 * Constat.ROOMNO, and every onResume or room choice calls setLocksView to query that room's
 * devices again. ctrlSocket shows a progress popup, builds a command on a worker thread and queues
 * two handler messages. The first message resends the command and the second gives up and reports
 * failure. LockCtrlReceiver ends the wait early when a matching reply arrives before the second
 * message fires, so the handler's queue is the state both paths share.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalletor.rf.adapter.LockAdapter;
import com.zalletor.rf.adapter.SelectRoomAdapter;
import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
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
 * 门锁控制页面
 */
public class LockActivity extends Activity {

	private static final String TAG = "LockActivity";

	private TextView room_tv;

	private LockAdapter locksAdapter;

	// 当前房间下的所有门锁设备
	private List<DeviceInfo> locks_list;
	// 当前房间
	private Room room;
	// 房间列表
	private List<Room> rooms_list;
	/**
	 * The highlighted button image of the command in flight; it is reset to the normal image on
	 * reply, on timeout, or when a new command starts.
	 */
	private ImageView imageView;
	/**
	 * Static and shared with the handler, which resends this exact command on CTRL_AGAIN.
	 */
	private static byte[] ctrlCmd;
	/**
	 * Only chooses the on or off wording of the result toast.
	 */
	private boolean isOn;
	private LayoutInflater inflater;

	// PopupWindow
	private PopupWindow popupWindow;
	private Context context;
	private DeviceInfoDao deviceInfoDao;
	/**
	 * Gates ctrlSocket. onCreate sets it from whether a room number is known; setLocksView then
	 * resets it from the device count on every resume.
	 */
	private static boolean hasLocks = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so replies are only handled while this
	 * screen exists.
	 */
	private LockCtrlReceiver lockCtrlReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock);
		context = this;
		lockCtrlReceiver = new LockCtrlReceiver();
		BroadcastUtil.recBroadcast(lockCtrlReceiver, context,
				Constat.LOCK_ACTION);
		inflater = LayoutInflater.from(context);
		deviceInfoDao = new DeviceInfoDao(context);

		room_tv = (TextView) findViewById(R.id.room_tv);

		RoomDao roomDao = new RoomDao(context);
		rooms_list = roomDao.selAllRoom();

		/**
		 * 下面的操作首先判断房间号是否为默认值-1：
		 * ①如果是，则房间号设置为查询出的列表中的第一个房间，如果列表不为空
		 * ②如不是，则判断该房间号对应的房间是否在查询出的列表中：如果不在，则不进行任何操作
		 */
		if (Constat.ROOMNO == -1 && rooms_list.size() > 0) {
			room = rooms_list.get(0);
			Constat.ROOMNO = rooms_list.get(0).getRoomNo();
		} else {
			for (Room r : rooms_list) {
				if (r.getRoomNo() == Constat.ROOMNO) {
					room = r;
					break;
				}
			}
		}
		// A room still in the table counts as having devices here, even before any device has been
		// queried.
		if (room != null) {
			hasLocks = true;
			room_tv.setText(room.getName());
		} else
			hasLocks = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZalletorApplication.getInstance().setActivityFlag(Constat.LOCKACTIVITY);
		// Re-queried on every resume so devices added or removed on other screens show up.
		setLocksView();
	}

	/**
	 * 选择房间下拉框
	 */
	public void selectRoom(View v) {

		if (rooms_list == null || rooms_list.size() == 0) {
			ToastUtil.showToast(context, R.string.noRoom);
			Log.e(TAG, "没有房间");
			return;
		}
		View view = inflater.inflate(R.layout.select_room_popup, null);
		ListView selectRoom_lv = (ListView) view
				.findViewById(R.id.selectRoom_lv);

		SelectRoomAdapter selectRoomAdapter = new SelectRoomAdapter(context,
				rooms_list);
		selectRoom_lv.setAdapter(selectRoomAdapter);
		// 按屏幕比例计算PopupWindow的位置和大小
		int x = ScreenPixel.SCREEN_WIDTH * 692 / 960;
		int y = ScreenPixel.SCREEN_HEIGHT * 66 / 640;
		int width = ScreenPixel.SCREEN_WIDTH * 254 / 960;
		int height = ScreenPixel.SCREEN_HEIGHT * 241 / 640;
		popupWindow = null;
		popupWindow = new PopupWindow(view, width, height);
		PopupWindowUtil.initPopup(popupWindow,
				context.getResources().getDrawable(R.drawable.popup_bg));
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * selectRoom弹出框处理事件
	 */
	public void selRoom(View v) {
		// The tag must hold an Integer index into rooms_list.
		int position = (Integer) v.getTag();
		room = rooms_list.get(position);
		// setLocksView queries by Constat.ROOMNO, so it must be updated before the refresh.
		Constat.ROOMNO = room.getRoomNo();
		room_tv.setText(room.getName());
		// 刷新设备视图
		setLocksView();
		PopupWindowUtil.disPopup(popupWindow);
	}

	/**
	 * 门锁按钮控制事件
	 */
	public void ctrlSocket(View v) {
		// A result of -1 is taken as no network.
		if (NetUtil.checkNet(context) == -1) {
			ToastUtil.showToast(context, R.string.net_error);
			Log.e(TAG, "无网络");
		} else {

			if (!hasLocks) {
				ToastUtil.showToast(context, R.string.noDevice);
			} else {

				// Kept in popupWindow so the reply receiver or the timeout handler can dismiss it.
				popupWindow = PopupWindowUtil.showProgressPopup(context,
						popupWindow);
				// 取消控制超时相关的未响应的消息
				handler.removeMessages(CTRL_AGAIN);
				handler.removeMessages(CTRL_TIMEOUT);

				// Returns the previously pressed button to its normal image before highlighting
				// the new one.
				if (imageView != null)
					imageView.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.lock_ctrl_n));
				final int vId = v.getId();
				imageView = (ImageView) v.getTag();
				// The content description must be a decimal string that indexes locks_list, and
				// the tag must be the ImageView to highlight.
				int pos = Integer.valueOf((String) v.getContentDescription());
				final DeviceInfo lock = locks_list.get(pos);
				Log.d(TAG, "控制的灯光：" + lock);
				imageView.setImageDrawable(context.getResources().getDrawable(
						R.drawable.lock_ctrl_p));
				// The command is built and sent off the UI thread, and both timers are queued
				// before the first send.
				new Thread() {
					@Override
					public void run() {
						/*
						 * 1:判断vId的值，如果是“ON”即1，如果是“OFF”即为0 2:根据deviceId生成控制指令 3：调用socket发送命令
						 */
						if (vId == R.id.lockOn_tv) {
							isOn = true;
							ctrlCmd = CmdManage.getCtrlCmd(1,
									lock.getDeviceInfoNo());
						} else {
							isOn = false;
							ctrlCmd = CmdManage.getCtrlCmd(0,
									lock.getDeviceInfoNo());
						}
						// 添加控制超时的处理
						handler.sendEmptyMessageDelayed(CTRL_AGAIN, MinaService
								.getSocketType() == SocketType.UDP ? 1000
								: 3000);// 第一次超时
						handler.sendEmptyMessageDelayed(CTRL_TIMEOUT,
								MinaService.getSocketType() == SocketType.UDP ? 2000
										: 5000);// 第二次超时

						// A nonzero result triggers one immediate second send, and its result is
						// not checked.
						int sentRet = MinaService.send(ctrlCmd);
						if (sentRet != 0) {
							MinaService.send(ctrlCmd);
						}
					}
				}.start();
			}
		}
	}

	/**
	 * 界面退出
	 */
	public void back(View v) {
		this.onDestroy();
		finish();
	}

	/**
	 * 接收控制指令信息广播事件处理函数
	 * 
	 */
	private final class LockCtrlReceiver extends BroadcastReceiver {
		private byte[] buf;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-接收到广播");
			int flag = intent.getIntExtra("flag", -1);
			buf = intent.getByteArrayExtra("receData");
			// A reply needs flag 0xFF and a buffer of at least 8 bytes, since bytes 4, 5 and 7 are
			// read.
			if (flag == 0xFF && buf != null) {
				char first = (char) (buf[4] & 0xFF);
				char second = (char) (buf[5] & 0xFF);
				if (first == 'd' && second == 'c') {
					int toastId = 0;
					// CTRL_TIMEOUT is still queued only while the wait is open, because the
					// timeout handler removes it when it fires. A later reply is only logged.
					if (handler.hasMessages(CTRL_TIMEOUT)) {// 判断是否过了控制的超时时间
						handler.removeMessages(CTRL_AGAIN);
						handler.removeMessages(CTRL_TIMEOUT);
						PopupWindowUtil.disPopup(popupWindow);
						// Byte 7 holds the status, and 0 means the command succeeded.
						if ((buf[7] & 0xFF) == 0) {// 控制成功
							if (isOn) {
								toastId = R.string.lock_on_success;
							} else {
								toastId = R.string.lock_off_success;
							}
						} else {// 控制失败
							if (isOn) {
								toastId = R.string.lock_on_fail;
							} else {
								toastId = R.string.lock_off_fail;
							}
						}
						imageView.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.lock_ctrl_n));
						ToastUtil.showToast(context, toastId);
					} else {
						Log.e(TAG, "过了控制超时时间");
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the grid for Constat.ROOMNO and resets hasLocks from the device count, with two
	 * devices per column.
	 */
	private void setLocksView() {
		// 查询当前房间下的设备并刷新视图

		if (locks_list != null) {
			locks_list.clear();
			locks_list = null;
		}
		// Queries type-2 devices of the current room, and the result must not be null because
		// size() is called on it.
		locks_list = deviceInfoDao.queryDeviceInfoByDeviceTypeAndRoomNo(2, Constat.ROOMNO);

		Log.d(TAG, Constat.ROOMNO + "房间下的插座" + "\n" + locks_list);
		int locksCount = locks_list.size();
		// 当前房间下没有设备
		if (locksCount == 0) {
			ToastUtil.showToast(context, R.string.noDevice);
			hasLocks = false;
		} else
			hasLocks = true;
		// The column count is the device count divided by two, rounded up: 5 devices give 5/2 = 2,
		// plus 1 for the remainder, so 3 columns.
		int count = locksCount / 2;
		if(locksCount%2!=0){
			count++;
		}
		// 根据列数，设定GridView的总宽度
		int allWidth = ScreenPixel.SCREEN_WIDTH * 302 * count / 960;
		// 设定GridView的高度
		int height = ScreenPixel.SCREEN_HEIGHT * 554 / 640;

		Log.d(TAG, "locksCount=" + locksCount + ",count=" + count
				+ ",allWidth=" + allWidth + ",height=" + height);
		// 设置适配器
		locksAdapter = null;
		locksAdapter = new LockAdapter(context, locks_list);
		GridView locks_gv = (GridView) findViewById(R.id.lock_gv);
		// The grid's parent must be a LinearLayout for these params to apply.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth, height);
		locks_gv.setNumColumns(count);
		locks_gv.setLayoutParams(params);
		locks_gv.setAdapter(locksAdapter);
	}

	/**
	 * Message codes for the give-up timer and the resend timer queued by ctrlSocket.
	 */
	private final static int CTRL_TIMEOUT = 17;
	private final static int CTRL_AGAIN = 16;
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread and
	 * can touch views.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == CTRL_AGAIN) {
				Log.w(TAG, "重新发送控制指令");
				// Resends on a worker thread while CTRL_TIMEOUT stays queued, so a reply can still
				// be accepted.
				new Thread() {
					@Override
					public void run() {
						int sentRet = MinaService.send(ctrlCmd);
						if (sentRet != 0) {
							MinaService.send(ctrlCmd);
						}
					}
				}.start();
			} else if (msg.what == CTRL_TIMEOUT) {
				Log.e(TAG, "控制超时");
				// Removing CTRL_TIMEOUT here closes the window that LockCtrlReceiver checks.
				handler.removeMessages(CTRL_AGAIN);
				handler.removeMessages(CTRL_TIMEOUT);
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, isOn ? R.string.lock_on_fail
						: R.string.lock_off_fail);
				imageView.setImageDrawable(context.getResources().getDrawable(
						R.drawable.lock_ctrl_n));
			}

		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending timers are removed so no resend or timeout toast runs after the screen is gone.
		handler.removeMessages(CTRL_AGAIN);
		handler.removeMessages(CTRL_TIMEOUT);
		if (popupWindow != null)
			popupWindow.dismiss();
		BroadcastUtil.unregisterBroadcast(lockCtrlReceiver, context);
	}
}
