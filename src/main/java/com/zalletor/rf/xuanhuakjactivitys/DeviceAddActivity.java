/*
 * Lets the user name a new device, pick its type and room from two horizontal scrolling strips,
 * and send a table-management request for it over MinaService. DeviceInfoReceiver handles the
 * replies. A 'tm' result of 0 stores the device locally and closes the screen. A first result of
 * 251 reads table 2 back through processReceData and, once every tracked table is complete,
 * resends the request with a fresh number. The main-thread handler drives the resend (1 s),
 * timeout (2 s) and packet-loss checks. Selection state (currentRoomNo, currentDeviceType and
 * their strip positions) is shared by the arrow buttons, touch and click listeners and the two
 * view builders.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.constat.Table;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.CmdManage;
import com.zalletor.rf.core.ReadTableManage;
import com.zalletor.rf.core.TableManage;
import com.zalletor.rf.dao.DeviceInfoDao;
import com.zalletor.rf.dao.RoomDao;
import com.zalletor.rf.dao.VersionDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.NetUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.ToastUtil;
import com.zalletor.rf.utils.Tools;
import com.zalletor.rf.view.RateHScrollView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceAddActivity extends Activity {

	private static final String TAG = "DeviceAddActivity";
	private EditText deviceInfoName_et;
	private RateHScrollView deviceTypes_hs, rooms_hs;
	private DeviceInfoReceiver deviceInfoReceiver;
	private DeviceInfo deviceInfo;
	private DeviceInfoDao deviceInfoDao;
	private Context context;
	private LayoutInflater inflater;
	private LinearLayout deviceType_ll, room_ll;
	/**
	 * currentDeviceType starts at 4, which is in deviceTyps_list. currentRoomNo starts at 0, which
	 * addDevice treats as "no room chosen". The cell sizes are set in onCreate.
	 */
	private int currentDeviceType = 4, roomWidth, roomHeight, deviceTypeWidth,
			deviceTypeHeight, currentRoomNo;
	/**
	 * Holds the last table-management request, so that TM_RESENT_WHAT can send the same bytes
	 * again.
	 */
	private byte[] tmCmd;
	/**
	 * This is a child index in room_ll. Two invisible padding cells take indexes 0 and 1, so
	 * rooms_list entry i sits at i + 2. Because the field is static, it keeps its value across
	 * instances of the activity.
	 */
	private static int currentRoomSelectedPos = 2;
	private static final int NORMALOLOR = -3947554, SELECTEDCOLOR = -16739841;
	private List<Integer> deviceTyps_list;
	private List<Room> rooms_list;
	private SelectRoomListener selectRoomListener;
	private SelectDeviceTypeListener selectDeviceTypeListener;
	private PopupWindow popupWindow;
	/**
	 * Uses the same +2 indexing as the room strip. The default 4 matches type 4, which is at list
	 * index 2.
	 */
	private static int currentDeviceTypeSelectedPos = 4;

	private static final int TM_RESENT_WHAT = 91, TM_TIMEOUT_WHAT = 92;

	/**
	 * save sets this to true. It allows only one fallback table read when the reply is 251; a
	 * second 251 ends with a failure toast.
	 */
	private boolean isFirstTm;

	/**
	 * Bound to the Looper of ProgressReadDataThread. It is null while no reader thread is running.
	 */
	private Handler progressReadDataHandler;

	/**
	 * Maps a table number to the packet numbers received for it. Key -1 holds the number of the
	 * packet whose end flag is 0. A table is removed once it is complete, so an empty map means
	 * every table is done.
	 */
	private HashMap<Integer, HashMap<Integer, Integer>> tables_map;

	/**
	 * getCmd sets this as the argument for getCtrlCmd. For types 5, 6 and 14, getCmd leaves it
	 * unchanged, so the previous value is reused.
	 */
	private static int data;

	// used to process message
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int msgWhat = msg.what;

			// Resends the same tmCmd, with one immediate retry on a nonzero return. The timeout
			// message stays queued, so the 2 s limit still applies.
			if (msgWhat == TM_RESENT_WHAT) {
				Log.w(TAG, "重新发送房间管理指令");
				handler.removeMessages(TM_RESENT_WHAT);
				int sendRet = MinaService.send(tmCmd);
				if (sendRet != 0)
					MinaService.send(tmCmd);
			} else if (msgWhat == TM_TIMEOUT_WHAT) {
				// No 'tm' reply arrived within 2 s. This cancels the pending resend and closes the
				// progress popup.
				Log.e(TAG, "房间管理超时");
				PopupWindowUtil.disPopup(popupWindow);
				handler.removeMessages(TM_RESENT_WHAT);
				handler.removeMessages(TM_TIMEOUT_WHAT);
				ToastUtil.showToast(context, R.string.fail);
			}
			// 检查包丢失
			else if (msgWhat == What.CHECK_PACKETS_LOSE_WHAT) {
				Log.e(TAG, "检查包丢失");
				// The loss check acts only while a read is still in progress, that is, while the
				// read timeout is still queued. It hands tables_map to
				// ReadTableManage.reReadLosePacket.
				if (handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)) {
					Log.e(TAG, "处理完发现有包丢失，进行丢包处理");
					ReadTableManage.reReadLosePacket(context, handler,
							tables_map, null, false);
				}
			} else if (msgWhat == What.READ_TABLES_TIMEOUT_WHAT) {
				// Stops the loss checks and closes the popup. tables_map is left as it is.
				Log.e(TAG, "读表超时");
				// 删除数据包检验
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				ToastUtil.showToast(context, R.string.fail);
				PopupWindowUtil.disPopup(popupWindow);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deviceinfo_add);
		context = this;
		deviceInfoReceiver = new DeviceInfoReceiver();
		// The receiver for DEVICE_ADD_ACTION is registered here and unregistered in onDestroy.
		BroadcastUtil.recBroadcast(deviceInfoReceiver, context,
				Constat.DEVICE_ADD_ACTION);
		deviceInfo = new DeviceInfo();
		deviceInfoDao = new DeviceInfoDao(context);
		inflater = LayoutInflater.from(context);
		deviceInfoName_et = (EditText) findViewById(R.id.deviceInfoName_et);
		deviceTypes_hs = (RateHScrollView) findViewById(R.id.devices_hs);
		deviceTypes_hs.setOnTouchListener(new MoveSelectDeviceTypeListener());
		rooms_hs = (RateHScrollView) findViewById(R.id.rooms_hs);
		rooms_hs.setOnTouchListener(new MoveSelectRooomListener());
		deviceType_ll = (LinearLayout) findViewById(R.id.devices_ll);
		room_ll = (LinearLayout) findViewById(R.id.rooms_ll);
		selectRoomListener = new SelectRoomListener();
		selectDeviceTypeListener = new SelectDeviceTypeListener();
		// Cell sizes scale with the screen width. For example, a width of 960 gives room cells of
		// 143x75 and device cells of 143x165.
		roomWidth = ScreenPixel.SCREEN_WIDTH * 143 / 960;
		roomHeight = ScreenPixel.SCREEN_WIDTH * 50 / 640;
		deviceTypeWidth = ScreenPixel.SCREEN_WIDTH * 143 / 960;
		deviceTypeHeight = ScreenPixel.SCREEN_WIDTH * 110 / 640;

		// 设备类型，支持的设备类型
		deviceTyps_list = new ArrayList<Integer>();
		// The order of this list sets the order of the strip, and strip position minus 2 is the
		// index into it.
		deviceTyps_list.add(0);
		deviceTyps_list.add(1);
		deviceTyps_list.add(4);
		deviceTyps_list.add(5);
		deviceTyps_list.add(6);
		deviceTyps_list.add(8);
		// Rooms are loaded once, here; onResume rebuilds the views from this same list.
		rooms_list = new RoomDao(context).selAllRoom();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZalletorApplication.getInstance().setActivityFlag(Constat.DEVICEADDACTIVITY);
		// Rebuilding both strips re-derives the static selected positions from currentRoomNo and
		// currentDeviceType.
		setRoomsView();
		setDeviceTypesView();
	}

	/**
	 * checkConnect only shows warnings; the flow continues either way. getDeviceName returns null,
	 * and closes the popup, when the name is rejected, and addDevice validates the name again
	 * before building the request.
	 */
	public void save(View v) {
		checkConnect();
		String deviceInfoName = getDeviceName();
		if (deviceInfoName != null) {
			// Reset on every save, so that each new attempt may fall back to a table read once.
			isFirstTm = true;
			popupWindow = PopupWindowUtil.showProgressPopup(context,
					popupWindow);
			// 检查当前房号是否为空
			addDevice();
		}
	}

	public void showHideRoom(View v) {
		Log.d(TAG, "showHideRoom()-currentRoomSelectedPos="
				+ currentRoomSelectedPos + ",rooms_list=" + rooms_list);
		// The left arrow stops at position 2, the first room. The right arrow stops at roomSize +
		// 1, the last room; with 3 rooms the valid positions are 2 to 4. Each move also updates
		// currentRoomNo from rooms_list.
		if (v.getId() == R.id.showLeftRoom_ib) {
			if ((currentRoomSelectedPos - 1) >= 2) {
				currentRoomSelectedPos--;
				currentRoomNo = rooms_list.get(currentRoomSelectedPos - 2)
						.getRoomNo();
				setRoomsView();
			}
		} else {
			int roomSize = rooms_list.size();
			if ((currentRoomSelectedPos + 1) <= (roomSize - 1 + 2)) {
				currentRoomSelectedPos++;
				currentRoomNo = rooms_list.get(currentRoomSelectedPos - 2)
						.getRoomNo();
				setRoomsView();
			}
		}
		Log.d(TAG, "showHideRoom()-currentRoomNo=" + currentRoomNo);
	}

	public void showHideDeviceType(View v) {
		// The same bounds apply as for rooms. With six types, the valid positions are 2 to 7.
		if (v.getId() == R.id.showLeftDevice_ib) {
			if (currentDeviceTypeSelectedPos > 2) {
				currentDeviceTypeSelectedPos--;
				currentDeviceType = deviceTyps_list
						.get(currentDeviceTypeSelectedPos - 2);
				setDeviceTypesView();
			}
		} else {
			int size = deviceTyps_list.size();
			if ((currentDeviceTypeSelectedPos + 1) < (size + 2)) {
				currentDeviceTypeSelectedPos++;
				currentDeviceType = deviceTyps_list
						.get(currentDeviceTypeSelectedPos - 2);
				setDeviceTypesView();
			}
		}
	}

	/**
	 * Sends a control command for the selected type, built by getCmd and CmdManage. The 'dc' reply
	 * handled in DeviceInfoReceiver closes the popup that is shown here.
	 */
	public void doNext(View v) {
		PopupWindowUtil.disPopup(popupWindow);
		popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);
		List<Integer> deviceInfoNos_list = deviceInfoDao.queryAllDeviceInfoNos();
		// Tools.getAvailableIndex picks a number from the numbers already stored; the second
		// argument is true only for type 0.
		int deviceInfoNo = Tools.getAvailableIndex(deviceInfoNos_list,
				currentDeviceType == 0);

		if (deviceInfo == null)
			deviceInfo = new DeviceInfo();

		deviceInfo.setDeviceInfoNo(deviceInfoNo);
		deviceInfo.setDeviceType(currentDeviceType);
		// getCmd must run after setDeviceInfoNo, because for types 1, 4 and 8 it copies that
		// number into data.
		int cmd = getCmd();
		byte[] ctrlCmd = CmdManage.getCtrlCmd(cmd, data);
		int sentRet = MinaService.send(ctrlCmd);
		// One retry on a nonzero return. If the retry also fails, a network-error toast is shown
		// and the popup is closed.
		if (sentRet != 0)
			sentRet = MinaService.send(ctrlCmd);

		if (sentRet != 0) {
			ToastUtil.showToast(context, R.string.net_error);
			Log.e(TAG, "doNext()-添加设备->发送控制设备请求失败");
			PopupWindowUtil.disPopup(popupWindow);
		}
	}

	public void back(View v) {
		backToDeviceList();
	}

	/**
	 * The receiver calls progressReadDataHandler.handleMessage directly, so this method runs on
	 * the receiver's thread. It records each packet of table 2 to 9 in tables_map until all tables
	 * are complete.
	 */
	private void processReceData(byte[] receData) {
		Log.i(TAG, "start processReceData()");
		// The header needs at least 13 bytes: the length is read at offset 2, the table number at
		// 8, the packet number at 10 and the end flag at byte 12.
		if (receData == null || receData.length < 13) {
			Log.e(TAG, "processReceData()-数据包长度不足");
			return;
		}
		int packageLen = StringUtil.byte2Int(receData, 2);
		// 获取表编号
		int tableNo = StringUtil.byte2Int2(receData, 8);
		// 获取包序号
		int packetNum = StringUtil.byte2Int2(receData, 10);
		int endFlag = receData[12] & 0x0ff;// 结束标记
		Log.i(TAG, "processReceData()-packageLen=" + packageLen + ",tableNo="
				+ tableNo + ",packetNum=" + packetNum + ",endFlag=" + endFlag);

		// A packet number that is already recorded for its table is ignored, so repeated packets
		// are processed only once.
		if (tableNo != 1) {
			// 如果该数据包已经处理过了，则不再处理，只处理第一次收到的包
			HashMap<Integer, Integer> map = tables_map.get(tableNo);
			if (map != null) {
				if (map.containsKey(packetNum)) {
					Log.e(TAG,
							tableNo + "表的第" + packetNum + "个包已经读取过！");
					return;
				}
			}
		} else
			handler.removeMessages(2);

		// 处理这一个数据包
		switch (tableNo) {
		case 2:
			ReadTableManage.dealDeviceInfo(receData, packageLen, context);
			break;
		case 3:
			ReadTableManage.dealRoom(receData, packageLen, context);
			break;
		case 6:
			ReadTableManage.dealCrontab(receData, packageLen, context);
			break;
		}

		Log.e(TAG, "处理完第" + packetNum + "个数据包,endFlag=" + endFlag + ",tableNo="
				+ tableNo);
		// 处理完一个后，从list中移除这个表，直到所有的表都读取完，才显示到界面
		if (tableNo != 1 && tableNo <= 9) {
			HashMap<Integer, Integer> packets_map = tables_map.get(tableNo);
			try {
				packets_map.put(packetNum, packetNum);
				if (endFlag == 0) {
					// An end flag of 0 marks the last packet, and its number is stored under key
					// -1.
					packets_map.put(-1, packetNum);
				}
				tables_map.put(tableNo, packets_map);
			} catch (Exception e) {
				Log.i(TAG, "processReceData()-packets_map=" + packets_map
						+ ",tableNo=" + tableNo + ",tables_map.size()="
						+ tables_map.size());
				e.printStackTrace();
			}
			if (packets_map != null && packets_map.containsKey(-1)) {
				// -2减的是那个末尾表的flag在里面
				int packetsCount = packets_map.size() - 2;
				if (packetsCount == packets_map.get(-1)) {
					tables_map.remove(tableNo);
					Log.i(TAG,
							"读取完[" + Table.getTableNameByTableNo(tableNo) + "]");
					// Every table is complete: the timers stop and the reader thread's Looper is
					// told to quit.
					if (tables_map.size() == 0) {
						Log.e(TAG,
								"***************所有表数据包都处理完***************");

						// 当所有表的包都处理完了，则移除检查包丢失和处理读表的handler
						handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
						handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
						if (progressReadDataHandler != null) {
							progressReadDataHandler.getLooper().quit();
							progressReadDataHandler = null;
						}

						// 如果数据库存在相同的设备就不再插入了
						DeviceInfo device = deviceInfoDao
								.queryDeviceInfoByDeviceInfoNo(deviceInfo
										.getDeviceInfoNo());
						// If the refreshed database already holds a device with this number, name,
						// type and room, the add counts as done and the screen closes.
						if (device != null
								&& device.getDeviceName().equals(
										deviceInfo.getDeviceName())
								&& device.getDeviceType() == deviceInfo
										.getDeviceType()
								&& device.getRoomNo() == deviceInfo.getRoomNo()) {
							PopupWindowUtil.disPopup(popupWindow);
							backToDeviceList();
							return;
						}
						// 把比较后的数据库数据赋给一个新对象；从新处理为当前
						List<Integer> deviceNos = deviceInfoDao
								.queryAllDeviceInfoNos();
						// Otherwise a number is picked from the refreshed list and the request is
						// sent again. isFirstTm is now false, so another 251 ends in failure.
						int deviceInfoNo = Tools.getAvailableIndex(deviceNos,
								currentDeviceType == 0);
						deviceNos.clear();

						deviceInfo.setDeviceInfoNo(deviceInfoNo);
						try {
							tmCmd = new TableManage().getTableManagementReq(
									0, deviceInfo, "deviceInfo");
							int sentRet = MinaService.send(tmCmd);
							if (sentRet != 0)
								sentRet = MinaService.send(tmCmd);

							if (sentRet != 0) {
								Log.e(TAG, "重新发送添加设备[" + deviceInfo + "]失败");
								PopupWindowUtil.disPopup(popupWindow);
								ToastUtil.showToast(context, R.string.fail);
								return;
							} else {
								Log.i(TAG, "重新发送添加设备[" + deviceInfo + "]成功");
								// 1秒后重发，2秒后超时，如果收不到回送指令
								handler.sendEmptyMessageDelayed(TM_RESENT_WHAT,
										1000L);
								handler.sendEmptyMessageDelayed(
										TM_TIMEOUT_WHAT, 2000L);
							}
						} catch (UnsupportedEncodingException e) {
							PopupWindowUtil.disPopup(popupWindow);
							ToastUtil.showToast(context, R.string.fail);
						}
						return;
					}
				}
			}

			handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
			// The packet did not finish everything, so the loss check restarts: 2 s over UDP, 3 s
			// otherwise.
			handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT,
					MinaService.getSocketType() == SocketType.UDP ? 2000
							: 3000);
		}
	}

	/**
	 * Rebuilds the strip with two invisible cells at each end, so that the first and last rooms
	 * can scroll into the selected slot. Each room's tag is "roomNo|position". If currentRoomNo
	 * matches no room, currentRoomSelectedPos is left unchanged.
	 */
	private void setRoomsView() {
		room_ll.removeAllViews();
		room_ll.addView(getRoomView(null, null, null, false, false));
		room_ll.addView(getRoomView(null, null, null, false, false));
		int roomSize = rooms_list.size();
		int position = 1;
		for (int i = 0; i < roomSize; i++) {
			position++;
			Room room = rooms_list.get(i);
			int roomNo = room.getRoomNo();
			if (roomNo == currentRoomNo)
				currentRoomSelectedPos = position;
			room_ll.addView(getRoomView(selectRoomListener, room.getName(),
					new StringBuilder().append(roomNo).append("|")
							.append(position).toString(), true,
					currentRoomNo == roomNo));
		}
		room_ll.addView(getRoomView(null, null, null, false, false));
		room_ll.addView(getRoomView(null, null, null, false, false));

		// 所有添加完后，延迟50毫秒将其移动到当前点击的位置
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Scrolls to (position - 2) cells. For example, position 4 with a width of 143
				// scrolls to x = 286.
				rooms_hs.smoothScrollTo((currentRoomSelectedPos - 2)
						* roomWidth, 0);
			}
		}, 50);
	}

	/**
	 * Works the same way as setRoomsView, with tags of the form "type|position". A
	 * currentDeviceType of -1 is reset to 1 before the loop.
	 */
	private void setDeviceTypesView() {
		deviceType_ll.removeAllViews();
		deviceType_ll.addView(getDeviceTypeView(null, null, -1, false));
		deviceType_ll.addView(getDeviceTypeView(null, null, -1, false));
		if (-1 == currentDeviceType)
			currentDeviceType = 1;
		int deviceTypeSize = deviceTyps_list.size();
		int position = 1;
		for (int i = 0; i < deviceTypeSize; i++) {
			position++;
			int deviceType = deviceTyps_list.get(i);
			if (deviceType == currentDeviceType)
				currentDeviceTypeSelectedPos = position;

			deviceType_ll.addView(getDeviceTypeView(selectDeviceTypeListener,
					new StringBuilder().append(deviceType).append("|")
							.append(position).toString(), deviceType,
					deviceType == currentDeviceType));
			Log.d(TAG, "deviceType=" + deviceType + " position=" + position);
		}
		deviceType_ll.addView(getDeviceTypeView(null, null, -1, false));
		deviceType_ll.addView(getDeviceTypeView(null, null, -1, false));

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				deviceTypes_hs
						.smoothScrollTo((currentDeviceTypeSelectedPos - 2)
								* deviceTypeWidth, 0);
			}
		}, 50);
	}

	/**
	 * 滚动改变选择的房间样式
	 */
	private TextView getRoomView(SelectRoomListener onClickListener,
			String roomName, String tag, boolean isRoom, boolean isSelected) {
		// Spacer cells, with no listener and no room, are invisible but keep their width, so the
		// scroll offsets still line up with positions. The selected room uses 18sp text and the
		// others 14sp.
		TextView textView = new TextView(getApplicationContext());
		textView.setLayoutParams(new RelativeLayout.LayoutParams(roomWidth,
				roomHeight));
		if (isRoom || onClickListener != null) {
			textView.setOnClickListener(onClickListener);
			textView.setBackgroundDrawable(null);
			textView.setTag(tag);
			textView.setText(roomName);
			textView.setGravity(Gravity.CENTER);
		} else {
			textView.setVisibility(View.INVISIBLE);
		}

		if (isSelected) {
			textView.setTextSize(18);
			textView.setTextColor(SELECTEDCOLOR);
		} else {
			textView.setTextSize(14);
			textView.setTextColor(NORMALOLOR);
		}
		return textView;
	}

	/**
	 * 滚动改变选择的设备样式
	 */
	private View getDeviceTypeView(
			SelectDeviceTypeListener onClickListener, String tag,
			int deviceType, boolean isSelected) {
		View view = inflater.inflate(R.layout.devicetype_item, null);
		view.setLayoutParams(new RelativeLayout.LayoutParams(deviceTypeWidth,
				deviceTypeHeight));
		// A deviceType of -1 together with a null listener produces an invisible spacer of full
		// cell size.
		if (-1 != deviceType || onClickListener != null) {
			view.setOnClickListener(onClickListener);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			TextView textView = (TextView) view.findViewById(R.id.textView);
			view.setTag(tag);
			imageView.setImageDrawable(getDevicePic(deviceType, isSelected));
			textView.setText(getDeviceTypeName(deviceType));
			if (isSelected) {
				textView.setTextSize(18);
				textView.setTextColor(SELECTEDCOLOR);
			} else {
				textView.setTextSize(14);
				textView.setTextColor(NORMALOLOR);
			}
		} else
			view.setVisibility(View.INVISIBLE);
		return view;
	}

	/**
	 * 根据设备类型返回选择和未选择的图标
	 */
	private Drawable getDevicePic(int deviceType, boolean isSelected) {
		// Returns null for any type without a case. Types 0 and 1 share the light icons.
		Drawable d = null;
		Resources res = context.getResources();
		if (isSelected) {
			switch (deviceType) {
			case 0:
				d = res.getDrawable(R.drawable.d_light_p);
				break;
			case 1:
				d = res.getDrawable(R.drawable.d_light_p);
				break;
			case 8:
				d = res.getDrawable(R.drawable.d_curtain_p);
				break;
			case 4:
				d = res.getDrawable(R.drawable.d_socket_p);
				break;
			case 6:
				d = res.getDrawable(R.drawable.d_tv_p);
				break;
			case 5:
				d = res.getDrawable(R.drawable.d_air_p);
				break;
			case 14:
				d = res.getDrawable(R.drawable.d_camera_p);
				break;
			}
		} else {
			switch (deviceType) {
			case 0:
				d = res.getDrawable(R.drawable.d_light_n);
				break;
			case 1:
				d = res.getDrawable(R.drawable.d_light_n);
				break;
			case 8:
				d = res.getDrawable(R.drawable.d_curtain_n);
				break;
			case 4:
				d = res.getDrawable(R.drawable.d_socket_n);
				break;
			case 6:
				d = res.getDrawable(R.drawable.d_tv_n);
				break;
			case 5:
				d = res.getDrawable(R.drawable.d_air_n);
				break;
			case 14:
				d = res.getDrawable(R.drawable.d_camera_n);
				break;
			}
		}
		return d;
	}

	/**
	 * 根据设备类型返回设备名称
	 */
	private String getDeviceTypeName(int deviceType) {
		// Any type without a case keeps the generic fallback name.
		String name = "设备";
		switch (deviceType) {
		case 0:
			name = "调光灯";
			break;
		case 1:
			name = "普通灯光";
			break;
		case 8:
			name = "窗帘";
			break;
		case 4:
			name = "插座";
			break;
		case 6:
			name = "电视";
			break;
		case 5:
			name = "空调";
			break;
		case 14:
			name = "摄像头";
			break;
		}

		return name;
	}

	private void addDevice() {
		checkConnect();
		String deviceInfoName = getDeviceName();
		if (deviceInfoName != null) {
			// 房号不能为空
			if (currentRoomNo == 0) {
				ToastUtil.showToast(context, R.string.pleaseSelectRoom);
				if (popupWindow != null && popupWindow.isShowing())
					popupWindow.dismiss();
			} else {
				Log.e(TAG, "addDevice() - currentDeviceType = "
						+ currentDeviceType);
				// Any resend or timeout left from an earlier attempt is cancelled before the new
				// request is scheduled.
				handler.removeMessages(TM_RESENT_WHAT);
				handler.removeMessages(TM_TIMEOUT_WHAT);
				List<Integer> deviceInfoNos_list = deviceInfoDao
						.queryAllDeviceInfoNos();
				int deviceInfoNo = Tools.getAvailableIndex(deviceInfoNos_list,
						currentDeviceType == 0);
				deviceInfoNos_list.clear();

				if (deviceInfo == null)
					deviceInfo = new DeviceInfo();

				deviceInfo.setDeviceInfoNo(deviceInfoNo);
				deviceInfo.setDeviceType(currentDeviceType);
				try {
					deviceInfo.setRoomNo(currentRoomNo);
					deviceInfo.setDeviceName(deviceInfoName);
					// Operation 0 with "deviceInfo" builds the request. Its 'tm' reply is handled
					// in DeviceInfoReceiver, which also cancels both timers.
					tmCmd = new TableManage().getTableManagementReq(
							0, deviceInfo, "deviceInfo");
					// A null request closes the popup without a toast.
					if (tmCmd == null) {
						Log.e(TAG, "系统错误，获取不到管理房间指令");
						PopupWindowUtil.disPopup(popupWindow);
					} else {
						int sendRet = MinaService.send(tmCmd);
						if (sendRet != 0)
							sendRet = MinaService.send(tmCmd);

						if (sendRet != 0) {
							Log.e(TAG, "发送管理房间请求失败" + popupWindow);
							ToastUtil.showToast(context, R.string.net_error);
							PopupWindowUtil.disPopup(popupWindow);
						} else {
							handler.sendEmptyMessageDelayed(TM_RESENT_WHAT,
									1000L);
							handler.sendEmptyMessageDelayed(TM_TIMEOUT_WHAT,
									2000L);
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					PopupWindowUtil.disPopup(popupWindow);
				}
			}
		}
	}

	/**
	 * 检查网络连接状况
	 */
	private void checkConnect() {
		// Only warns and returns nothing. Status -1 is logged as no network, 2 as a 2G/3G link,
		// and a TCP socket type as not local.
		int netStatus = NetUtil.checkNet(context);
		if (netStatus == -1) {
			Log.e(TAG, "无网络");
			ToastUtil.showToast(context, R.string.net_error);
		} else if (netStatus == 2) {
			Log.e(TAG, "连接的是2G/3G，不能进行房间管理");
			ToastUtil.showToast(context, R.string.not_connect_wifi);
		} else if (MinaService.getSocketType() == SocketType.TCP) {
			Log.e(TAG, "连接的是TCP模式");
			ToastUtil.showToast(context, R.string.not_local);
		} else if (popupWindow != null && popupWindow.isShowing())
			Log.d(TAG, "进度对话框还没有消失");
	}

	/**
	 * 获取设备名称
	 */
	private String getDeviceName() {
		String deviceInfoName = deviceInfoName_et.getText().toString().trim();
		int len;
		try {
			// The length is counted in GBK bytes, with a limit of 16. For example, 8 Chinese
			// characters take 16 bytes and pass, while 9 take 18 and fail. The platform charset is
			// used if GBK is unavailable.
			len = deviceInfoName.getBytes("GBK").length;
		} catch (Exception e) {
			len = deviceInfoName.getBytes().length;
		}
		boolean isDismissPopup = false;
		if (deviceInfoName == null || deviceInfoName.equals("")) {
			Log.e(TAG, "save()-设备名称为空");
			ToastUtil.showToast(context, R.string.nameNull);
			isDismissPopup = true;
		} else if (len > 16) {
			Log.e(TAG, "save()-设备名称过长");
			ToastUtil.showToast(context, R.string.nameTooLong);
			isDismissPopup = true;
		} else if (StringUtil.checkInvalidChars(deviceInfoName) != 0) {
			Log.e(TAG, "save()-设备名称有非法字符");
			ToastUtil.showToast(context, R.string.nameIllegalCharacter);
			isDismissPopup = true;
		}
		if (isDismissPopup) {
			PopupWindowUtil.disPopup(popupWindow);
			deviceInfoName = null;
		}
		return deviceInfoName;
	}

	/**
	 * Type 0 gives cmd 2 with data 6. Types 1, 4 and 8 give cmd 1 with the device number. Types 5
	 * and 6 give cmd 3, and type 14 gives cmd 1. Any other type also gets cmd 1, and data keeps
	 * its old value.
	 */
	private int getCmd() {
		int cmd = 0x00000001;
		switch (currentDeviceType) {
		case 0:
			cmd = 2;
			data = 6;
			break;
		case 1:
			cmd = 1;
			data = deviceInfo.getDeviceInfoNo();
			break;
		case 8:
			cmd = 1;
			data = deviceInfo.getDeviceInfoNo();
			break;
		case 4:
			cmd = 1;
			data = deviceInfo.getDeviceInfoNo();
			break;
		case 6:
			cmd = 3;
			break;
		case 5:
			cmd = 3;
			break;
		case 14:
			cmd = 1;
			break;
		}
		return cmd;
	}

	private void backToDeviceList() {
		Log.d(TAG, "返回设备列表");
		// Runs the cleanup in onDestroy (timers, popup, receiver, reader thread) before finish.
		onDestroy();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(TM_RESENT_WHAT);
		handler.removeMessages(TM_TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(popupWindow);

		if (tables_map != null) {
			tables_map.clear();
			tables_map = null;
		}

		BroadcastUtil.unregisterBroadcast(deviceInfoReceiver, context);
		if (progressReadDataHandler != null) {
			progressReadDataHandler.getLooper().quit();
			progressReadDataHandler = null;
		}
	}

	/**
	 * Accepts broadcasts with flag 0xFF and more than 7 bytes. Bytes 4 and 5 are two letters that
	 * select the reply kind: 'tm', 'dc' or 'rt'.
	 */
	private final class DeviceInfoReceiver extends BroadcastReceiver {
		private byte[] buf;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-房间接收到广播");
			int flag = intent.getIntExtra("flag", -1);
			buf = intent.getByteArrayExtra("receData");
			if (flag == 0xFF && buf != null && buf.length > 7) {
				char first = (char) (buf[4] & 0xff);
				char second = (char) (buf[5] & 0xff);
				if (first == 't' && second == 'm') {
					// 获取指令执行结果
					int retResult = buf[7] & 0xff;
					Log.d(TAG, "返回tm结果[" + retResult + "]");

					// A reply counts only while its timeout is still queued; later replies are
					// only logged.
					if (handler.hasMessages(TM_TIMEOUT_WHAT)) {
						handler.removeMessages(TM_TIMEOUT_WHAT);
						handler.removeMessages(TM_RESENT_WHAT);
						if (retResult == 0) {
							PopupWindowUtil.disPopup(popupWindow);
							deviceInfoDao.insDeviceInfo(deviceInfo);
							backToDeviceList();
						} else if (retResult == 251) {
							// Index已存在，只需要读取设备表
							Log.e(TAG, "Index 已存在，只需要读取设备表");
							if (!isFirstTm) {
								PopupWindowUtil.disPopup(popupWindow);
								deviceInfoDao.insDeviceInfo(deviceInfo);
								ToastUtil.showToast(context, R.string.fail);
							} else {
								isFirstTm = false;
								if (progressReadDataHandler != null) {
									progressReadDataHandler.getLooper().quit();
									progressReadDataHandler = null;
								}
								// The new thread sets progressReadDataHandler once it has prepared
								// its Looper. Any previous reader thread is told to quit first.
								new ProgressReadDataThread().start();
								if (tables_map == null)
									tables_map = new HashMap<Integer, HashMap<Integer, Integer>>();
								else
									tables_map.clear();

								handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
								handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
								handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, 1000L);
								handler.sendEmptyMessageDelayed(What.READ_TABLES_TIMEOUT_WHAT, 2000L);
								HashMap<Integer, Integer> packets_map = new HashMap<Integer, Integer>();
								// Seeds table 2 with key 0, so that it counts as pending.
								// processReceData subtracts this entry when it checks whether the
								// table is complete.
								packets_map.put(0, 2);
								tables_map.put(2, packets_map);

								byte[] rtCmd = CmdManage.getReadTableCmd(0,
										2, 0, 0, 0);
								int sendRet = MinaService.send(rtCmd);
								if (sendRet != 0)
									sendRet = MinaService.send(rtCmd);
								// The local table 2 data is deleted only after the read command
								// has been sent.
								if (sendRet == 0)
									new VersionDao(context)
											.delTableAllDataByTableName(2);
							}
						} else {
							ToastUtil.showToast(context,
									R.string.system_error);
							PopupWindowUtil.disPopup(popupWindow);
						}
					} else
						Log.e(TAG, "过了表管理tm超时时间");
				} else if (first == 'd' && second == 'c') {
					// The reply to the "next" test step closes its progress popup.
					PopupWindowUtil.disPopup(popupWindow);
				} else if (first == 'r' && second == 't') {
					// Read-table packets count only while the read timeout is queued. The buffer
					// goes in a Bundle to handleMessage, which is called directly rather than
					// queued.
					if (handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)) {
						handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
						handler.removeMessages(8);

						byte[] bs = new byte[buf.length];
						byte[] buff = buf;
						if (progressReadDataHandler != null) {
							Message msg = progressReadDataHandler
									.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putByteArray("receData", buff);
							msg.setData(bundle);
							progressReadDataHandler.handleMessage(msg);
						} else
							Log.e(TAG, "没有启动处理读表数据线程");
					} else
						Log.e(TAG, "过了读表超时时间");
				}
			}
		}
	}

	private class MoveSelectDeviceTypeListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(final View view, final MotionEvent event) {

			// The action is read at the touch and handled 70 ms later. Returning false lets the
			// scroll view still handle the event. A remainder above half a cell moves to the next
			// cell. For example, width 143 and scrollX 300 give num 2 and remainder 14, so position
			// 4 and list index 2.
			final int action = event.getAction();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (action == MotionEvent.ACTION_UP) {
						int scrollX = view.getScrollX();
						Log.d(TAG, "onTouch()-scrollX=" + scrollX
								+ ",deviceTypeWidth=" + deviceTypeWidth);
						int num = scrollX / deviceTypeWidth;
						int temp = scrollX % deviceTypeWidth;
						if (temp == 0) {
							currentDeviceTypeSelectedPos = num + 2;
						} else if (temp > (deviceTypeWidth / 2)) {
							currentDeviceTypeSelectedPos = num + 2 + 1;
						} else {
							currentDeviceTypeSelectedPos = num + 2;
						}

						currentDeviceType = deviceTyps_list
								.get(currentDeviceTypeSelectedPos - 2);
						setDeviceTypesView();
					}
				}
			}, 70);
			return false;
		}
	}

	/**
	 * Uses the same snapping as the device-type strip, with roomWidth. It is skipped when
	 * rooms_list is empty, because the position is turned into a list index.
	 */
	private class MoveSelectRooomListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(final View view, final MotionEvent event) {
			final int action = event.getAction();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (action == MotionEvent.ACTION_UP && !rooms_list.isEmpty()) {
						int scrollX = view.getScrollX();
						Log.d(TAG, "onTouch()-scrollX=" + scrollX
								+ ",roomWidth=" + roomWidth);
						int num = scrollX / roomWidth;
						int temp = scrollX % roomWidth;
						if (temp == 0) {
							currentRoomSelectedPos = num + 2;
						} else if (temp > (roomWidth / 2)) {
							currentRoomSelectedPos = num + 2 + 1;
						} else {
							currentRoomSelectedPos = num + 2;
						}
						currentRoomNo = rooms_list
								.get(currentRoomSelectedPos - 2).getRoomNo();
						setRoomsView();
					}
				}
			}, 70);
			return false;
		}
	}

	private class SelectRoomListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Splits the tag at the first "|". For example, "12|3" selects room 12 at position 3.
			// Spacer cells have no listener, so their tag is never read.
			String tag = (String) v.getTag();
			Log.d(TAG, "onClick()-选择房间-tag=" + tag);
			int splite = tag.indexOf("|");
			String roomNoStr = tag.substring(0, splite);
			currentRoomNo = Integer.valueOf(roomNoStr);
			currentRoomSelectedPos = Integer.valueOf(tag.substring(splite + 1));
			setRoomsView();
		}
	}

	private class SelectDeviceTypeListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Works like the room tag. For example, "4|4" selects type 4 at position 4.
			String tag = (String) v.getTag();
			Log.d(TAG, "onClick()-选择设备类型-tag=" + tag);
			int splite = tag.indexOf("|");
			String deviceTypeStr = tag.substring(0, splite);
			currentDeviceType = Integer.valueOf(deviceTypeStr);
			currentDeviceTypeSelectedPos = Integer.valueOf(tag
					.substring(splite + 1));
			setDeviceTypesView();
		}
	}

	/**
	 * Prepares a Looper, publishes progressReadDataHandler, and loops until quit is called from
	 * processReceData, onDestroy, or a new 251 reply.
	 */
	private class ProgressReadDataThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			progressReadDataHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d(TAG, "接收到要处理的读表的数据");
					byte[] buf = msg.getData().getByteArray("receData");
					processReceData(buf);
				}
			};
			Looper.loop();
		}
	}
}
