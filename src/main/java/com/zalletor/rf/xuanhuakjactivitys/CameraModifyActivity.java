/*
 * Lets the user rename a camera and move it to another room, sends that change to the control
 * module, and saves it locally only after the module confirms it. onCreate reads the camera from
 * the intent, loads rooms and cameras through the DAOs and registers the broadcast receiver.
 * setRoomsView draws a horizontal strip of room labels with two invisible cells at each end, so
 * strip position p maps to rooms_list index p - 2. Arrow buttons, taps and drag releases all
 * update currentRoomNo and currentRoomPos and then redraw the strip. Saving builds a request,
 * shows a progress popup and schedules resend and timeout messages on the handler; the receiver
 * cancels those messages when a "tm" reply arrives.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Camera;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.ReadTableManage;
import com.zalletor.rf.core.TableManage;
import com.zalletor.rf.dao.CameraDao;
import com.zalletor.rf.dao.RoomDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.ToastUtil;
import com.zalletor.rf.view.RateHScrollView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

public class CameraModifyActivity extends Activity {

	/**
	 * Set to this in initObject, which must run before the receiver is registered in onCreate.
	 */
	private Context context;

	private EditText camera_Name_et;
	private RateHScrollView rooms_hs;
	private LinearLayout room_ll;

	/**
	 * Width of one strip cell; it is also the step used to turn a scroll offset into a position.
	 * With SCREEN_WIDTH 960 it is 143 px and roomHeight is 960*70/640 = 105 px.
	 */
	private int roomWidth;
	private int roomHeight;

	private PopupWindow popupWindow;

	private CameraDao cameraDao;
	private RoomDao roomDao;
	private List<Room> rooms_list;
	private List<Camera> cameras_list;
	private Camera currentCamera;
	private Room room;
	/**
	 * Snapshot of the camera before editing; currentCamera itself is changed on save, so only
	 * these values show whether anything was edited.
	 */
	private String savedName;
	private int savedRoomNo;

	/**
	 * Index of the selected cell in room_ll, counting the two leading placeholder cells, so the
	 * first room is at 2.
	 */
	private int currentRoomPos = 2;
	/**
	 * Room number of the selection; setRoomsView derives currentRoomPos from it.
	 */
	private int currentRoomNo;

	private CameraModifyReceiver cameraModifyReceiver;
	private HorizontalScrollViewListener scrollListener;
	private PicOnClickListener picOnClickListener;
	private SelectRoomListener selectRoomListener;

	private HashMap<Integer, HashMap<Integer, Integer>> tables_map;
	/**
	 * Last request built on save; the handler's resend thread sends this same array again.
	 */
	private byte[] cmd;

	private String TAG = "CameraModifyActivity";
	private static final int NORMALOLOR = 0xFFC3C3DE; // 未选中房间的字体颜色
	private static final int SELECTEDCOLOR = 0xFF0091FF; // 选中房间的字体颜色

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_add_update);
		// Reset here; only the receiver sets it to 33, after a confirmed modification.
		Constat.FLAGFEEDBACK = 0;
		roomWidth = ScreenPixel.SCREEN_WIDTH * 143 / 960;
		roomHeight = ScreenPixel.SCREEN_WIDTH * 70 / 640;
		initObject();
		// Registered after initObject because that method creates cameraModifyReceiver and sets
		// context.
		BroadcastUtil.recBroadcast(cameraModifyReceiver, context,
				Constat.CAMERAMODIFY_ACTION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZalletorApplication.getInstance().setActivityFlag(Constat.CAMERAMODIFYACTIVITY);

		setRoomsView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending resend and timeout messages so they cannot send cmd or show toasts after
		// the activity is gone.
		handler.removeCallbacksAndMessages(null);
		PopupWindowUtil.disPopup(popupWindow);
		BroadcastUtil.unregisterBroadcast(cameraModifyReceiver, context);
	}

	private void initObject() {
		context = this;
		selectRoomListener = new SelectRoomListener();

		// The "camera" extra is required; without it the getName call below throws.
		currentCamera = (Camera) getIntent().getSerializableExtra("camera");
		camera_Name_et = (EditText) findViewById(R.id.camera_name);
		camera_Name_et.setText(currentCamera.getName());
		savedName = currentCamera.getName();
		savedRoomNo = currentCamera.getRoomNo();

		room_ll = (LinearLayout) findViewById(R.id.rooms_ll);
		rooms_hs = (RateHScrollView) findViewById(R.id.camera_hs);
		rooms_hs.setOnTouchListener(new MoveSelectRooomListener());
		scrollListener = new HorizontalScrollViewListener();
		picOnClickListener = new PicOnClickListener();
		cameraModifyReceiver = new CameraModifyReceiver();
		cameraDao = new CameraDao(context);
		cameras_list = cameraDao.selAllCamera();
		roomDao = new RoomDao(context);
		rooms_list = roomDao.selAllRoom();
		// The initial selection is the camera's current room.
		room = roomDao.selRoomByRoomNo(currentCamera.getRoomNo());
		currentRoomNo = room.getRoomNo();
		Log.d(TAG, "修改的摄像头为" + currentCamera.toString());
	}

	public void showHideRoom(View v) {
		Log.d(TAG, "showHideRoom()-currentRoomSelectedPos=" + currentRoomPos
				+ ",rooms_list=" + rooms_list);
		if (v.getId() == R.id.showLeftRoom_ib) { // 点击向左箭头按钮
			// Positions run from 2 to roomSize + 1. With 3 rooms that is 2..4, so left stops at 2
			// and right stops at 4.
			if (currentRoomPos - 1 >= 2) {
				currentRoomPos--;
				currentRoomNo = rooms_list.get(currentRoomPos - 2).getRoomNo();
				setRoomsView();
			}
		} else { // 点击向右箭头按钮
			int roomSize = rooms_list.size();
			if (currentRoomPos + 1 <= (roomSize - 1 + 2)) {
				currentRoomPos++;
				currentRoomNo = rooms_list.get(currentRoomPos - 2).getRoomNo();
				setRoomsView();
			}
		}
	}

	private void setRoomsView() {
		// The whole strip is rebuilt on every change, including in onResume.
		room_ll.removeAllViews();
		room_ll.addView(getRoomView(null, null, null, false, false));
		room_ll.addView(getRoomView(null, null, null, false, false));

		int roomSize = rooms_list.size();
		// Position is incremented before use, so room i gets position i + 2; the third room (i =
		// 2) is at 4. If no room matches currentRoomNo, currentRoomPos keeps its old value.
		int position = 1;
		for (int i = 0; i < roomSize; i++) {
			position++;
			Room room = rooms_list.get(i);
			int roomNo = room.getRoomNo();
			if (roomNo == currentRoomNo) {
				Log.d(TAG, "currentRoomNo=" + currentRoomNo);
				currentRoomPos = position;
			}
			Log.d(TAG, "setRoomsView()-room=" + room + ",position=" + position);
			// The tag "roomNo|position" is parsed back by SelectRoomListener.
			room_ll.addView(getRoomView(selectRoomListener, room.getName(),
					roomNo + "|" + position, true, currentRoomNo == roomNo));
		}

		room_ll.addView(getRoomView(null, null, null, false, false));
		room_ll.addView(getRoomView(null, null, null, false, false));

		// The 50 ms delay lets the new children be laid out before scrolling. Position 4 scrolls
		// to 2 * 143 = 286 px, which leaves the two cells before it visible on the left.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				rooms_hs.smoothScrollTo((currentRoomPos - 2) * roomWidth, 0); // 让选中的房间水平居中
			}
		}, 50);
	}

	private TextView getRoomView(SelectRoomListener selectRoomListener,
			String roomName, String tag, boolean isRoom, boolean isSelected) {
		TextView textView = new TextView(getApplicationContext());
		textView.setLayoutParams(new RelativeLayout.LayoutParams(roomWidth,
				roomHeight));
		// Placeholder cells are invisible but still take up roomWidth, so the first and last rooms
		// can still be scrolled to the middle.
		if (!isRoom && selectRoomListener == null) {
			textView.setVisibility(TextView.INVISIBLE);
		} else {
			textView.setOnClickListener(selectRoomListener); // 设置点击监听器
			textView.setBackgroundDrawable(null); // 清除背景
			textView.setTag(tag); // 设置标志
			textView.setGravity(Gravity.CENTER); // 文字居中
			textView.setText(roomName); // 设置房间名称
		}
		if (isSelected) { // 如果是选中的房间
			textView.setTextSize(18); // 设置选中的房间名称字体颜色及大小
			textView.setTextColor(SELECTEDCOLOR);
		} else {
			textView.setTextSize(14);
			textView.setTextColor(NORMALOLOR);
		}

		return textView;
	}

	/**
	 * Inflates a room item whose tag is the room number as an Integer, which is what
	 * PicOnClickListener reads; at 960 px wide the item is 120 px wide with a 28 px left margin.
	 */
	private View getView(int roomNum, boolean isSelected) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.camera_room_item, null);
		int width = ScreenPixel.SCREEN_WIDTH * 120 / 960;
		int height = ScreenPixel.SCREEN_HEIGHT * 62 / 640;
		int leftMargin = ScreenPixel.SCREEN_WIDTH * 28 / 960;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(leftMargin, 0, 0, 0);
		TextView room_tv = (TextView) view.findViewById(R.id.room);
		room_tv.setLayoutParams(params);
		room_tv.setOnClickListener(picOnClickListener);
		room_tv.setTag(roomNum);
		if (isSelected) {
			room_tv.requestFocus();
			room_tv.setTextColor(SELECTEDCOLOR);
		} else {
			room_tv.setTextColor(NORMALOLOR);
		}
		// 给一个房间TextView设置值
		for (int i = 0; i < rooms_list.size(); i++) {
			int num = rooms_list.get(i).getRoomNo();
			if (roomNum == num) {
				room_tv.setText(rooms_list.get(i).getName());
				break;
			}
		}

		return view;
	}

	public void TopOnClick(View view) {
		System.out.println("返回和情景修改单击事件");
		switch (view.getId()) {
		case R.id.banner_back_bt:
			finish();
			break;
		case R.id.addDevice_ib:
			if (MinaService.getSocketType() == SocketType.TCP) {
				ToastUtil.showToast(context, R.string.tcp_cannot_set); // 如果是TCP的话不能设置
			} else {
				String cameraName = camera_Name_et.getText().toString();
				if (cameraName == null || cameraName.equals("")) {
					Log.d(TAG, "情景名称不能为空");
					ToastUtil.showToast(context, "摄像头名称不能为空");
					return;
				}

				byte[] cameraNameBytes = null;
				try {
					// In GBK a Chinese character takes 2 bytes and ASCII takes 1, so the 16-byte
					// limit allows 8 Chinese or 16 Latin characters.
					cameraNameBytes = cameraName.getBytes("GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (cameraNameBytes.length > 16) {
					Log.d(TAG, "摄像头名称过长，大于16个字节");
					ToastUtil.showToast(context, "摄像头名称过长，大于16个字节");
					return;
				}
				// A new name or another room is a modification; with neither it is refused.
				int roomNum = rooms_list.get(currentRoomPos - 2).getRoomNo();
				if (cameraName.equals(savedName) && roomNum == savedRoomNo) {
					Log.e(TAG, "cameraName" + cameraName + "cameraName"
							+ currentCamera.getName());
					ToastUtil.showToast(context, R.string.update_camera_error);
					Log.e(TAG, "摄像头信息没有修改");
					return;
				} else {
					// Only the in-memory camera changes here; the database is written only when
					// the receiver gets result 0.
					currentCamera.setName(cameraName);
					currentCamera.setRoomNo(roomNum);
					TableManage tableManage = new TableManage();
					try {
						cmd = tableManage.getTableManagementReq(
								1, currentCamera, "camera"); // 修改Camera内容
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					handler.removeMessages(What.CTRL_RESENT_WHAT); // 先清空，防止多次点击事件
					handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
					// Closes any earlier progress popup before opening a new one, so repeated taps
					// leave a single popup.
					PopupWindowUtil.disPopup(popupWindow);
					popupWindow = null;
					popupWindow = PopupWindowUtil.showProgressPopup(context,
							popupWindow);
					// On UDP the resend fires at 1 s and the timeout at 2 s; on TCP they fire at 3
					// s and 5 s. Either way there is one resend before the timeout.
					handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT,
							MinaService.getSocketType() == SocketType.UDP ? (1 * 1000)
									: (3 * 1000)); // 如果UDP1秒后重发，TCP3秒后重发
					handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT,
							MinaService.getSocketType() == SocketType.UDP ? (2 * 1000)
									: (5 * 1000)); // 如果UDP2秒后超时，TCP5秒后超时
					// A non-zero return from send triggers one immediate retry.
					int sendFlag = MinaService.send(cmd);
					if (sendFlag != 0) {
						MinaService.send(cmd);
					}
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * 房间监听器 房间左右移动监听器，左右移动到房间中间 防止移动到两个房间直接
	 * 
	 */
	private class MoveSelectRooomListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(final View view, final MotionEvent event) {
			final int action = event.getAction();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (action == MotionEvent.ACTION_UP) {
						// 1.获取scrollview左顶点所在的x坐标
						int scrollX = view.getScrollX();
						Log.d(TAG, "onTouch()-scrollX=" + scrollX
								+ ",roomWidth=" + roomWidth);
						// Snaps to the nearest cell. With roomWidth 143, scrollX 300 gives num 2
						// and remainder 14 (not over 71), so the position is 4; scrollX 360 gives
						// remainder 74, so the position is 5.
						int num = scrollX / roomWidth;
						int temp = scrollX % roomWidth;
						if (temp == 0) { // 如果是屏幕左顶点刚好是一个view开头

							currentRoomPos = num + 2;
						} else if (temp > roomWidth / 2) { // 取出多余scrollView左顶点的多余坐标
															// 与 alienview的宽度的一半比较
							currentRoomPos = num + 3;
						} else {
							currentRoomPos = num + 2;
						}
						currentRoomNo = rooms_list.get(currentRoomPos - 2)
								.getRoomNo(); // 选择中的房间号
						setRoomsView();
					}
				}
			}, 70);

			return false;
		}
	}

	private class HorizontalScrollViewListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			System.out.println("触发滚动--------");
			return false;
		}

	}

	/**
	 * Handler,处理控制指令重发、控制超时、丢包检查及读表超时
	 * */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The resend runs on a new thread so the send stays off the UI thread. Each message
			// resends only once and schedules nothing further.
			if (msg.what == What.CTRL_RESENT_WHAT) {
				Log.w(TAG, "重新发送控制指令");
				new Thread() {
					public void run() {
						int sendFlag = MinaService.send(cmd);
						if (sendFlag != 0) {
							MinaService.send(cmd);
						}
					}
				}.start();
			} else if (msg.what == What.CTRL_TIMEOUT_WHAT) {
				Log.e(TAG, "控制超时");
				handler.removeMessages(What.CTRL_RESENT_WHAT);
				handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, "添加摄像头超时");
			} else if (msg.what == What.CHECK_PACKETS_LOSE_WHAT) {
				Log.e(TAG, "检查包丢失");
				// Lost packets are re-read only while a read-tables timeout is still pending,
				// using tables_map.
				if (handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)) {
					Log.e(TAG, "处理完发现有包丢失，进行丢包处理");
					ReadTableManage.reReadLosePacket(context, handler,
							tables_map, null, false);
				}
			} else if (msg.what == What.READ_TABLES_TIMEOUT_WHAT) {
				Log.e(TAG, "读表超时");
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, R.string.fail);
			}

		}
	};

	private class CameraModifyReceiver extends BroadcastReceiver {
		private byte[] buf;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-修改camera接收到返回广播----------------");
			int flag = intent.getIntExtra("flag", -1);
			buf = intent.getByteArrayExtra("receData");
			// A reply is accepted only with flag 255 and a buffer whose bytes 4 and 5 are 't' and
			// 'm'. Byte 7 is the result: 0 saves and finishes, 1 reports failure. Any other value
			// closes the popup but leaves the resend and timeout messages pending.
			if (flag == 255 && buf != null) {
				char first = (char) (buf[4] & 0xff);
				char second = (char) (buf[5] & 0xff);
				if (first == 't' && second == 'm') { // 接收控制模块返回的控制结果
					int retResult = buf[7] & 0xff;
					Log.d(TAG, "返回tm结果[" + retResult + "]");
					System.out.println("检测是否有数据返回");
					PopupWindowUtil.disPopup(popupWindow);
					if (retResult == 0) { // 接收控制返回结果
						handler.removeMessages(What.CTRL_RESENT_WHAT); // 控制完成，则移除之前的消息
						handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
						cameraDao.updCamera(currentCamera); // 更新数据库中的摄像头数据
						Constat.FLAGFEEDBACK = 33; // 摄像头修改完成
						finish();
					} else if (retResult == 1) {
						handler.removeMessages(What.CTRL_RESENT_WHAT);
						handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
						ToastUtil.showToast(context, "摄像头修改失败");
					}
				}
			}
		}
	}

	private class PicOnClickListener implements View.OnClickListener { // 选择房间事件监听器
		@Override
		public void onClick(View v) {
			// Reads the Integer tag set in getView; a matching room sets currentRoomPos to its
			// list index.
			int roomNum = (Integer) v.getTag();
			for (int i = 0; i < rooms_list.size(); i++) {
				int id = rooms_list.get(i).getRoomNo();
				if (roomNum == id) {
					currentRoomPos = i;
				}
			}
		}
	}

	private class SelectRoomListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// For tag "7|3", the text before '|' gives currentRoomNo 7 and the text after it gives
			// currentRoomPos 3.
			String tag = (String) v.getTag(); // tag = 房间号|位置
			Log.d(TAG, "onClick()-选择房间-tag=" + tag);
			int splite = tag.indexOf("|");
			String roomNoStr = tag.substring(0, splite);
			currentRoomNo = Integer.valueOf(roomNoStr);
			currentRoomPos = Integer.valueOf(tag.substring(splite + 1));
			setRoomsView();
		}
	}
}
