/*
 * Shows the devices of the selected room in a list and lets the user switch rooms, add a device,
 * open one for editing or delete one. A delete sends a table-management request through
 * MinaService, with a resend after one second and a timeout after two seconds, both queued on the
 * main-thread handler. The gateway's reply comes back as a broadcast to DeviceReceiver. When the
 * gateway answers 0xFA and the device has timers, the device and timer tables are read again. Each
 * returned packet is passed to processReceData, which records packet numbers per table in
 * tables_map while the handler schedules loss checks and an overall read timeout.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalletor.rf.adapter.DevicesAdapter;
import com.zalletor.rf.adapter.SelectRoomAdapter;
import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Crontab;
import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.constat.Table;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.ReadTableManage;
import com.zalletor.rf.core.TableManage;
import com.zalletor.rf.dao.CrontabDao;
import com.zalletor.rf.dao.DeviceInfoDao;
import com.zalletor.rf.dao.DeviceInfraredDao;
import com.zalletor.rf.dao.RoomDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.ToastUtil;
import com.zalletor.rf.view.FilpperListvew;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

/**
 * 类描述：管理设备列表
 */
public class DevicesListActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String TAG = "DevicesListActivity";
	private Context context;
	private DeviceInfoDao deviceInfoDao;
	private RoomDao roomDao;
	private DeviceInfraredDao deviceInfraredDao;
	/**
	 * Devices of the room in Constat.ROOMNO, shared with devicesAdapter; a confirmed delete
	 * removes the entry at currentDelDeviceInfoIndex from this same list and then refreshes the
	 * adapter.
	 */
	private List<DeviceInfo> deviceInfos_list;
	private DevicesAdapter devicesAdapter;
	/**
	 * Reloaded from roomDao on each room query; selRoom indexes into it, so it has to be the list
	 * the room popup was built from.
	 */
	private List<Room> rooms_list;
	private SelectRoomAdapter selectRoomAdapter;
	/**
	 * Holds either the room picker or the progress popup, whichever was shown last; timeouts,
	 * replies and onDestroy dismiss whatever it currently refers to.
	 */
	private PopupWindow popupWindow;
	private DeviceReceiver deviceReceiver;
	/** 等待响应超时 */
	private final static int TIMEOUT_WHAT = 92;
	/** 等待响应重新发送 */
	private final static int RESENT_WHAT = 91;
	/**
	 * Static so the RESENT_WHAT branch of the handler can send exactly the bytes of the last
	 * delete request again.
	 */
	private static byte[] cmd;
	private static byte[] delInfraredcmd;
	// 用来分辨超时处理的方式
	private static int typeflag = -1;

	/** 选中房间按钮 */
	private Button selectRoom_btn;

	/**
	 * Horizontal distance a swiped row slides in the delete animation.
	 */
	private static int width;

	/**
	 * Device number whose deletion started the table reread; once every table has arrived it is
	 * looked up again to see whether the device still exists.
	 */
	private int deviceInfoNo;
	/** 当前删除设备信息序号 */
	private int currentDeviceInfoNo;
	/** 当前删除设备信息下标 */
	private int currentDelDeviceInfoIndex;
	/** 当前删除设备类型 */
	private int currentDeviceType;
	/** 丢包检测：每个表已收到的包序号 */
	private HashMap<Integer, HashMap<Integer, Integer>> tables_map;
	/** 丢包循环处理读数据 */
	private Handler progressReadDataHandler;
	
	/**
	 * Created on the main thread, so its messages run on the main looper. The delayed messages it
	 * receives act as timers for sending deletes and for reading tables, and the senders remove
	 * them again when a reply arrives.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int msgWhat = msg.what;
			if (msgWhat == RESENT_WHAT) {
				Log.w(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\u677f\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u5757\ufffd\u5bf8\ufffd\uff04\ufffd\ufffd\ufffd\ufffd\ufffd\u6d60\ufffd");
				// Clears any other queued resend so a single RESENT_WHAT produces one resend.
				handler.removeMessages(RESENT_WHAT);
				// A nonzero result from send counts as a failure; one immediate retry follows, and
				// its result is not checked.
				int sendRet = MinaService.send(cmd);
				if (sendRet != 0) {
					MinaService.send(cmd);
				}
			} else if (msgWhat == TIMEOUT_WHAT) {
				Log.e(TAG, "\ufffd\ufffd\u5757\ufffd\u5bf8\ufffd\uff04\ufffd\ufffd\u74d2\ufffd\ufffd\ufffd\ufffd");
				PopupWindowUtil.disPopup(popupWindow);
				// Both delete timers are cleared so no resend happens after the failure toast.
				handler.removeMessages(RESENT_WHAT);
				handler.removeMessages(TIMEOUT_WHAT);
				ToastUtil.showToast(context, R.string.fail);
			} else if (msgWhat == What.CHECK_PACKETS_LOSE_WHAT) {
				// 如果走到这个里面就是开始处理丢包事件
				Log.e(TAG, "\u59ab\ufffd\ufffd\ufffd\u30e5\ufffd\ufffd\u6d93\u3220\u3051");

				// Missing packets are requested again only while the overall read timeout is still
				// queued; once it has fired or been removed, the read is over.
				if (handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)) {
					Log.e(TAG, "\u6fb6\ufffd\ufffd\ufffd\ufffd\u7039\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7248\ufffd\ufffd\ufffd\ufffd\ufffd\u6d93\u3220\u3051\u951b\ufffd\u6769\ufffd\u741b\ufffd\u6d93\u3220\ufffd\ufffd\u6fb6\ufffd\ufffd\ufffd\ufffd");
					// tables_map holds, per table still being read, the packet numbers received so
					// far, which tells the re-read which ones are missing.
					ReadTableManage.reReadLosePacket(context, handler,
							tables_map, null, false);
				}
			} else if (msgWhat == What.READ_TABLES_TIMEOUT_WHAT) {
				// 丢包失败
				Log.e(TAG, "\u7487\u660f\u3003\u74d2\ufffd\ufffd\ufffd\ufffd");
				// Stops the packet-loss checks and ends the reader thread's looper; nulling the
				// field routes later read packets to the log branch in DeviceReceiver.
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				if (progressReadDataHandler != null) {
					progressReadDataHandler.getLooper().quit();
					progressReadDataHandler = null;
				}
				ToastUtil.showToast(context, R.string.fail);
				PopupWindowUtil.disPopup(popupWindow);
			}
		}
	};

	/**
	 * Registers the receiver for Constat.DEVICESLIST_ACTION before any request can be sent, so no
	 * reply is missed, and creates the DAOs that the list and the delete steps use.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.devices_manage);
		context = this;
		deviceReceiver = new DeviceReceiver();
		BroadcastUtil.recBroadcast(deviceReceiver, context,
				Constat.DEVICESLIST_ACTION);
		deviceInfoDao = new DeviceInfoDao(context);
		deviceInfraredDao = new DeviceInfraredDao(context);
		roomDao = new RoomDao(context);
		selectRoom_btn = (Button) findViewById(R.id.selectRoom_btn);
		Log.d(TAG, "onCreate()");
	}

	/**
	 * Marks this screen as the active one and reloads the list, so rooms and devices changed on
	 * the add or modify screens show on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ZalletorApplication.getInstance().setActivityFlag(Constat.DEVICESLISTACTIVITY);
		setDevicesList();
		Log.d(TAG, "onResume()");
	}

	/**
	 * Cancels pending delete timers, dismisses the popup, unregisters the receiver and quits the
	 * reader looper if one is running.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(RESENT_WHAT);
		handler.removeMessages(TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(popupWindow);
		BroadcastUtil.unregisterBroadcast(deviceReceiver, context);
		if (progressReadDataHandler != null) {
			progressReadDataHandler.getLooper().quit();
			progressReadDataHandler = null;
		}
	}

	/**
	 * 楼层变量对应的PopupWindow,根据屏幕分辨率高度，宽度算大小
	 * 
	 * @param view
	 */
	public void selectRoom(View view) {
		// The old list is cleared and replaced by a fresh query, so the popup always lists the
		// rooms currently stored.
		if (rooms_list != null) {
			rooms_list.clear();
			rooms_list = null;
		}
		rooms_list = roomDao.selAllRoom();
		// With no rooms stored, only a toast appears and no popup opens.
		if (rooms_list.size() <= 0) {
			ToastUtil.showToast(context, R.string.noRoom);
			Log.e(TAG, "\u5a0c\u2103\ufffd\ufffd\ufffd\ufffd\u5757\ufffd\ufffd");
		} else {
			View roomView = LayoutInflater.from(context).inflate(
					R.layout.select_room_popup, null);
			// Sizes and positions scale from a 960x640 layout with integer division; on a
			// 1920x1080 screen w = 1920*254/960 = 508, h = 1080*242/640 = 408, x = 670 and y =
			// 121.
			int w = ScreenPixel.SCREEN_WIDTH * 254 / 960;
			int h = ScreenPixel.SCREEN_HEIGHT * 242 / 640;
			int x = ScreenPixel.SCREEN_WIDTH * 335 / 960;
			int y = ScreenPixel.SCREEN_HEIGHT * 72 / 640;
			popupWindow = new PopupWindow(roomView, w, h);
			PopupWindowUtil.initPopup(popupWindow, context.getResources()
					.getDrawable(R.drawable.select_popup_bg));
			popupWindow.showAtLocation(roomView, Gravity.NO_GRAVITY, x, y);
			selectRoomAdapter = null;
			selectRoomAdapter = new SelectRoomAdapter(context, rooms_list);
			ListView rooms_lv = (ListView) roomView
					.findViewById(R.id.selectRoom_lv);
			rooms_lv.setAdapter(selectRoomAdapter);
		}
	}

	/**
	 * 选择房间 
	 * 
	 * @param view
	 */
	public void selRoom(View view) {
		// The tapped row's tag is read as its index into rooms_list, so the tag and the list have
		// to come from the same query.
		int position = (Integer) view.getTag();
		Room room = rooms_list.get(position);
		Log.d(TAG, "selRoom()-room=" + room);
		/** 记录默认选中房间号 */
		Constat.ROOMNO = room.getRoomNo();
		setDevicesList();
		PopupWindowUtil.disPopup(popupWindow);
	}

	/** 添加设备 response:onClick="addDevice" */
	public void addDevice(View view) {
		// Adding a device requires at least one stored room; otherwise only a toast is shown.
		if (rooms_list != null) {
			rooms_list.clear();
			rooms_list = null;
		}
		rooms_list = roomDao.selAllRoom();
		if (rooms_list.size() <= 0) {
			ToastUtil.showToast(context, R.string.noRoom);
			Log.e(TAG, "\u5a0c\u2103\ufffd\ufffd\ufffd\ufffd\u5757\ufffd\ufffd");
		} else {
			startActivity(new Intent(DevicesListActivity.this,
					DeviceAddActivity.class));
		}
	}

	/** 返回 response:onClick="back" */
	public void back(View view) {
		onDestroy();
		finish();
	}

	/** listView点击事件 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "onItemClick()-" + position);
		enterDevice(position);
	}

	/**
	 * Opens a confirmation dialog; only the positive button starts deleteDeviceInfo for the
	 * long-pressed position.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		Log.d(TAG, "onItemLongClick()-" + position);
		final int pos = position;
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(context)
				.setPositiveButton(
						getResources().getString(R.string.delete_gateway_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 确定按钮
								Log.d(TAG, "onClick()-\u5bee\ufffd\u6fee\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
								deleteDeviceInfo(pos);
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.delete_gateway_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						})
				.setTitle(
						getResources().getString(R.string.delete_device_tip));
		localBuilder.create().show();
		// Returning true consumes the long press so onItemClick does not also open the device.
		return true;
	}

	/** 处理接收到的数据 */
	private void processReceData(byte[] receData) {
		Log.i(TAG, "start processReceData()");
		// Header fields are read at fixed offsets: total length from offset 2, table number at 8,
		// packet number at 10 and the end flag at byte 12.
		int packageLen = StringUtil.byte2Int(receData, 2);// 收到的信息总长度
		int tableNo = StringUtil.byte2Int2(receData, 8);// 业务数据库表
		int packetNum = StringUtil.byte2Int2(receData, 10);// 大包序号
		int endFlag = receData[12] & 0xFF;// 结束标志
		Log.i(TAG, "processReceData()-packageLen=" + packageLen + ",tableNo="
				+ tableNo + ",packetNum=" + packetNum + ",endFlag=" + endFlag);
		// Table 1 skips the duplicate check and the packet bookkeeping further down.
		if (tableNo == 1) {// 表信息表
			handler.removeMessages(2);
		} else {
			HashMap<Integer, Integer> map = tables_map.get(tableNo);
			// A packet of a table no longer being read, or one already recorded, is dropped
			// before it reaches the database code, so a resent packet is not stored twice.
			if (map == null || map.containsKey(packetNum)) {
				Log.e(TAG, tableNo + "\u741b\u3127\ufffd\ufffd\u7ed7\ufffd" + packetNum
						+ "\u6d93\ufffd\ufffd\ufffd\ufffd\u5bb8\u832c\ufffd\ufffd\u7487\u8bf2\ufffd\ufffd\u6769\ufffd\u951b\ufffd");
				return;
			}
		}
		// Only tables 3, 2 and 6 are written to the database here; any other table number is only
		// logged.
		switch (tableNo) {
		case 3:// 楼层表
			ReadTableManage.dealRoom(receData, packageLen, context);
			break;
		case 2:// 设备信息表
			ReadTableManage.dealDeviceInfo(receData, packageLen, context);
			break;
		case 6:
			ReadTableManage.dealCrontab(receData, packageLen, context);
		}
		Log.e(TAG, "\u6fb6\ufffd\ufffd\ufffd\ufffd\u7039\ufffd\u7ed7\ufffd" + packetNum
				+ "\u6d93\ufffd\ufffd\ufffd\u7248\ufffd\ufffd\ufffd\ufffd\ufffd,endFlag=" + endFlag
				+ ",tableNo=" + tableNo);
		// For each table up to 9 other than 1, every packet number is stored as its own key, and
		// the packet carrying endFlag 0 also stores its number under key -1.
		if (tableNo != 1 && tableNo <= 9) {
			HashMap<Integer, Integer> packets_map = tables_map.get(tableNo);
			try {
				packets_map.put(packetNum, packetNum);
				if (endFlag == 0) {
					packets_map.put(-1, packetNum);
				}
				tables_map.put(tableNo, packets_map);
			} catch (Exception e) {
				Log.i(TAG, "processReceData()-packets_map=" + packets_map
						+ ",tableNo=" + tableNo + ",tables_map.size()="
						+ tables_map.size());
				e.printStackTrace();
			}
			if (packets_map.containsKey(-1)) {
				// Completion test: with five keys, the -1 entry among them, the count is 3 and
				// matches an end packet numbered 3, so the table is done and removed from
				// tables_map.
				int packetsCount = packets_map.size() - 2;// 减去两个标记项
				if (packetsCount == packets_map.get(-1)) {
					tables_map.remove(tableNo);
					Log.i(TAG, "\u7487\u8bf2\ufffd\ufffd\u7039\ufffd[" + Table.getTableNameByTableNo(tableNo)
							+ "]");
					// An empty tables_map means every requested table is complete, so the loss
					// checks, the read timeout and the reader looper are all stopped.
					if (tables_map.size() == 0) {
						Log.e(TAG, "***************\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u741b\u3126\ufffd\u7248\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u85c9\ufffd\ufffd\ufffd\ufffd\ufffd\u7039\ufffd***************");
						handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
						handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
						if (progressReadDataHandler != null) {
							progressReadDataHandler.getLooper().quit();
							progressReadDataHandler = null;
						}
						DeviceInfo device = deviceInfoDao
								.queryDeviceInfoByDeviceInfoNo(deviceInfoNo);
						// The reread decides the result: if the device is gone from the database,
						// the toast reports it as deleted; otherwise the delete is reported as
						// failed.
						if (device == null) {
							Log.e(TAG, "\ufffd\ufffd\u8dfa\ufffd\ufffd\u7039\u3221\ufffd\u98ce\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u3084\ufffd\ufffd["
									+ deviceInfoNo + "]\u7481\u60e7\ufffd\ufffd");
							ToastUtil.showToast(context, R.string.deviceDeleted);
							PopupWindowUtil.disPopup(popupWindow);
							return;
						} else {
							Log.e(TAG, "\u6d93\ufffd\ufffd\ufffd\u30e9\ufffd\ufffd\u6d93\u8f70\ufffd\ufffd\u6769\ufffd\ufffd\ufffd\ufffdindex\u6d93\ufffd\u701b\ufffd\ufffd\ufffd\ufffd");
							ToastUtil.showToast(context, R.string.fail);
							PopupWindowUtil.disPopup(popupWindow);
							return;
						}
					}
				}
			}
			// Each packet that does not complete the read pushes the loss check back, so it fires
			// only after a quiet gap of 2 s over UDP or 3 s otherwise.
			handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
			handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT,
					MinaService.getSocketType() == SocketType.UDP ? 2000 : 3000);
		}
	}

	/** 设置设置列表 */
	private void setDevicesList() {
		// Rooms are reloaded before the device query so the selection button can show the current
		// room name.
		if (rooms_list != null) {
			rooms_list.clear();
			rooms_list = null;
		}
		rooms_list = roomDao.selAllRoom();
		// With a room already chosen, the button shows its name; if no stored room matches, the
		// button keeps its previous text.
		if (Constat.ROOMNO != -1) {
			for (Room r : rooms_list) {
				if (r.getRoomNo() == Constat.ROOMNO) {
					selectRoom_btn.setText(r.getName());/** 楼层名字 */
					break;
				}
			}
		} else {
			// With no room chosen yet, the first stored room becomes the default; with no rooms at
			// all, ROOMNO stays -1 and the device query below uses that value.
			if (rooms_list.size() <= 0) {
				ToastUtil.showToast(context, R.string.noRoom);
				Log.w(TAG, "\u6769\ufffd\u5a0c\u2103\ufffd\ufffd\u7481\u60e7\ufffd\ufffd");
			} else {
				// 记录默认选中房间号
				Room room = rooms_list.get(0);
				Constat.ROOMNO = room.getRoomNo();
				selectRoom_btn.setText(room.getName());
			}
		}
		deviceInfos_list = deviceInfoDao
				.queryDeviceInfoByRoomNo(Constat.ROOMNO);
		Log.d(TAG, "deviceInfos_list=" + deviceInfos_list);
		if (deviceInfos_list.size() == 0) {
			ToastUtil.showToast(context, R.string.noDevice);
			Log.e(TAG, "\u5a0c\u2103\ufffd\ufffd\u7481\u60e7\ufffd\ufffd");
		}
		// The adapter and list listeners are set up once; later calls only swap the data and
		// notify.
		if (devicesAdapter == null) {
			devicesAdapter = new DevicesAdapter(context, deviceInfos_list);
			ListView devices_lv = (ListView) findViewById(R.id.devices_lv);
			devices_lv.setOnItemClickListener(DevicesListActivity.this);
			devices_lv.setOnItemLongClickListener(DevicesListActivity.this);
			devices_lv.setAdapter(devicesAdapter);
		} else {
			devicesAdapter.setData(deviceInfos_list);
			devicesAdapter.notifyDataSetChanged();
		}
	}

	/** 进入设备，修改信息 */
	private void enterDevice(int position) {
		// putExtra accepts the DeviceInfo object only as Serializable or Parcelable, and
		// DeviceModifyActivity receives it under the key "deviceInfo".
		Intent intent = new Intent();
		intent.setClass(DevicesListActivity.this, DeviceModifyActivity.class);
		intent.putExtra("deviceInfo", deviceInfos_list.get(position));
		startActivity(intent);
	}

	/** 删除设备 */
	private void deleteDeviceInfo(int position) {
		// Timers from an earlier delete are cleared first, so an old timeout cannot fail this new
		// request.
		handler.removeMessages(RESENT_WHAT);
		handler.removeMessages(TIMEOUT_WHAT);
		popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);
		try {
			DeviceInfo deviceInfo = deviceInfos_list.get(position);
			// Number, list index and type are saved in fields because the reply arrives later in
			// DeviceReceiver, which has no other way to know which row to remove.
			currentDeviceInfoNo = deviceInfo.getDeviceInfoNo();
			currentDelDeviceInfoIndex = position;
			currentDeviceType = deviceInfo.getDeviceType();
			// Builds the request for table 2, the device table, keyed by the device number.
			cmd = new TableManage().getTableManagementReq(2, currentDeviceInfoNo,
					"deviceInfo");
			if (cmd == null) {
				Log.e(TAG, "\u7eef\u8364\ufffd\ufffd\ufffd\ufffd\ufffd\u7487\ufffd\u951b\ufffd\ufffd\ufffd\u5cf0\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u3086\ufffd\u5757\ufffd\u5b58\ufffd\ufffd\u6d60\u3084\u8d1f\u7ecc\ufffd");
				PopupWindowUtil.disPopup(popupWindow);
			} else {
				// Tries the send twice; only a successful send starts the 1 s resend and 2 s
				// timeout timers, and typeflag 1 tells the reply handler this was a device delete.
				int sentRet = MinaService.send(cmd);
				if (sentRet != 0) {
					sentRet = MinaService.send(cmd);
				}
				if (sentRet != 0) {
					Log.e(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u3088\ufffd\u60e7\ufffd\ufffd[" + deviceInfo
							+ "]\u7487\u950b\ufffd\ufffd\u6fb6\u8fab\u89e6");
					PopupWindowUtil.disPopup(popupWindow);
				} else {
					typeflag = 1;
					handler.sendEmptyMessageDelayed(RESENT_WHAT, 1000);
					handler.sendEmptyMessageDelayed(TIMEOUT_WHAT, 2000);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}


	/** 删除红外设备 */
	private void deleteDeviceInfrared() {
		// Same send, retry and timer pattern as deleteDeviceInfo, but for the "deviceInfrared"
		// table of currentDeviceInfoNo, with typeflag 2.
		handler.removeMessages(RESENT_WHAT);
		handler.removeMessages(TIMEOUT_WHAT);
		PopupWindowUtil.showProgressPopup(context, popupWindow);
		popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);
		try {
			delInfraredcmd = new TableManage().getTableManagementReq(2,
					currentDeviceInfoNo, "deviceInfrared");
			if (delInfraredcmd == null) {
				Log.e(TAG, "\u7487\u30e8\ufffd\u60e7\ufffd\ufffd\u5a0c\u2103\ufffd\ufffd\u6769\ufffd\u741b\ufffd\u7efe\u3220\ufffd\ufffd\u701b\ufffd\u6d94\ufffd");
			} else {
				int sentRet = MinaService.send(delInfraredcmd);
				if (sentRet != 0) {
					sentRet = MinaService.send(delInfraredcmd);
				}
				if (sentRet != 0) {
					Log.e(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u3088\ufffd\u60e7\ufffd\ufffd\u7efe\u3220\ufffd\ufffd\ufffd\ufffd\ufffd\u741b\u3128\ufffd\u950b\ufffd\ufffd\u6fb6\u8fab\u89e6");
					PopupWindowUtil.disPopup(popupWindow);
				} else {
					Log.e(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u3088\ufffd\u60e7\ufffd\ufffd\u7efe\u3220\ufffd\ufffd\ufffd\ufffd\ufffd\u741b\u3128\ufffd\u950b\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
					typeflag = 2;
					handler.sendEmptyMessageDelayed(RESENT_WHAT, 1000);
					handler.sendEmptyMessageDelayed(TIMEOUT_WHAT, 2000);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/** 删除设备信息接口 */
	private class DeleteDeviceInfoListener implements FilpperListvew.FilpperDeleteListener {
		private FilpperListvew filpperListvew;

		/**
		 * 构造方法
		 * 
		 * @param filpperListvew
		 */
		public DeleteDeviceInfoListener(FilpperListvew filpperListvew) {
			this.filpperListvew = filpperListvew;
		}

		@Override
		public void filpperDelete(float xPosition, float yPosition) {
			if (filpperListvew.getChildCount() != 0) {
				// pointToPosition gives an adapter position; subtracting the first visible
				// position turns it into the child index that getChildAt expects.
				final int index = filpperListvew.pointToPosition(
						(int) xPosition, (int) yPosition);
				int firstVisiblePostion = filpperListvew
						.getFirstVisiblePosition();
				View view = filpperListvew
						.getChildAt(index - firstVisiblePostion);
				TranslateAnimation tranAnimation = new TranslateAnimation(0,
						width, 0, 0);
				tranAnimation.setDuration(500);
				// setFillAfter keeps the row shifted off-screen after the 500 ms slide until the
				// list refreshes.
				tranAnimation.setFillAfter(true);
				view.startAnimation(tranAnimation);

				tranAnimation
						.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								deleteDeviceInfo(index);
							}
						});
			}
		}

	}

	/** 设备列表广播接收器：处理删除设备回执和读表返回 */
	private final class DeviceReceiver extends BroadcastReceiver {
		private byte[] buf;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-\ufffd\ufffd\u5757\ufffd\u5b58\ufffd\u30e6\ufffd\u8dfa\ufffd\u677f\u7b8d\ufffd\ufffd\ufffd");
			int flag = intent.getIntExtra("flag", -1);
			buf = intent.getByteArrayExtra("receData");
			if (flag == 255 && buf != null) {
				char head1 = (char) (buf[4] & 0xff);
				char head2 = (char) (buf[5] & 0xff);
				if (head1 == 't' && head2 == 'm') {
					byte retResult = buf[7];
					Log.d(TAG, "\u6769\ufffd\ufffd\ufffd\ufffdtm\u7f01\ufffd\ufffd\ufffd\ufffd[" + retResult + "]");
					// 删除设备返回结果码
					if (handler.hasMessages(TIMEOUT_WHAT)) {
						handler.removeMessages(TIMEOUT_WHAT);
						handler.removeMessages(RESENT_WHAT);
						// Result 0 with typeflag 1 removes the device from the database and from
						// the shown list, then refreshes the adapter.
						if (retResult == (byte) 0) {
							Log.e(TAG, "typeflag" + typeflag);
							if (typeflag == 1) {
								Log.d(TAG, " \ufffd\ufffd\ufffd\ufffd\ufffd\u3086\ufffd\ufffd\ufffd\ufffd\ufffd,\ufffd\ufffd\ufffd\ufffd\ufffd\u3087\ufffd\ufffd\u7481\u60e7\ufffd\ufffd\u7f02\ufffd\ufffd\ufffd\u8702\u8d1f\u951b\ufffd"
										+ currentDeviceInfoNo);
								// 删除数据库中的设备
								deviceInfoDao
										.delDeviceByDeviceNo(currentDeviceInfoNo);
								deviceInfos_list
										.remove(currentDelDeviceInfoIndex);
								devicesAdapter.notifyDataSetChanged();
								PopupWindowUtil.disPopup(popupWindow);
								ToastUtil.showToast(context,
										R.string.del_success);
							}
						} else if (retResult == (byte) 0xFA) {
							// 设备关联定时时，重新读取设备表和定时表
							Log.e(TAG, "\u6d93\ufffd\u701b\ufffd\ufffd\ufffd\u3128\ufffd\ufffdIndex\u951b\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u82a5\ufffd\ufffd\ufffd\ufffd\u5757\ufffd\u5b58\ufffd\ufffd\u7481\u60e7\ufffd\ufffd\u6d93\ufffd\u701b\ufffd\ufffd\ufffd\ufffd\u951b\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u62cc\ufffd\u660f\u3003\ufffd\ufffd\u5815\ufffd\ufffd\u7455\ufffd\u7487\u8bf2\ufffd\ufffd\ufffd\ufffd\u5757\ufffd\u78cb\u3003\u951b\ufffd\u7481\u60e7\ufffd\ufffd\u6dc7\u2103\ufffd\ufffd\u741b\u3125\ufffd\ufffd\u7039\ufffd\ufffd\ufffd\u60f0\u3003");
							CrontabDao crontabDao = new CrontabDao(context);
							deviceInfoNo = currentDeviceInfoNo;
							List<Crontab> crontabs = crontabDao.selCrontabByDeviceNo(deviceInfoNo);
							// With no local timers there is nothing to synchronise, so the device
							// is removed locally and the method returns, dismissing the popup
							// itself.
							if(crontabs==null||crontabs.size()==0){
								//没有定时,不用同步
								Log.e(TAG, "\ufffd\ufffd\u7248\ufffd\ufffd\u6434\ufffd\u5a0c\u2103\ufffd\ufffd\u7487\u30e8\ufffd\u60e7\ufffd\ufffd\u7035\u7470\ufffd\ufffd\ufffd\ufffd\ufffd\u7039\ufffd\ufffd\ufffd\u60f0\ufffd\u677f\ufffd\ufffd\u951b\ufffd\ufffd\ufffd\u5b58\ufffd\u30e5\ufffd\ufffd\ufffd\ufffd\u3088\ufffd\u30e8\ufffd\u60e7\ufffd\ufffd");
								deviceInfoDao.delDeviceByDeviceNo(currentDeviceInfoNo);
								deviceInfos_list.remove(currentDelDeviceInfoIndex);
								devicesAdapter.notifyDataSetChanged();
								ToastUtil.showToast(context, R.string.delete_room_success);
								PopupWindowUtil.disPopup(popupWindow);
								return;
							}else{
								crontabs.clear();
							}
							// A reader thread left from an earlier read is stopped before a new
							// one starts.
							if (progressReadDataHandler != null) {
								progressReadDataHandler.getLooper().quit();
								progressReadDataHandler = null;
							}
							new ProgressReadDataThread().start();
							// tables_map is emptied before readTables so packets of an earlier
							// read cannot count toward this one.
							if (tables_map == null) {
								tables_map = new HashMap<Integer, HashMap<Integer, Integer>>();
							} else {
								tables_map.clear();
							}
							// Device and timer tables, each with its own packet map.
							ReadTableManage.readTables(context, handler, tables_map, new int[] {2, 6});
						} else {
							ToastUtil.showToast(context, R.string.system_error);
						}
						// Reached by every tm outcome except the no-timer return, which dismisses
						// the popup itself.
						PopupWindowUtil.disPopup(popupWindow);
					} else {
						Log.e(TAG, "\u6769\ufffd\u6d5c\ufffd\u741b\u3127\ufffd\uff04\ufffd\ufffdtm\u74d2\ufffd\ufffd\ufffd\u8235\ufffd\u5815\ufffd\ufffd");
					}
				} else if (head1 == 'r' && head2 == 't') {
					// 读表返回结果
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
							// handleMessage is called directly instead of sending the message, so
							// processReceData runs synchronously on the thread that delivers the
							// broadcast, not on the looper thread.
							progressReadDataHandler.handleMessage(msg);
						} else {
							Log.e(TAG, "\u5a0c\u2103\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u3125\ufffd\ufffd\ufffd\ufffd\ufffd\u7487\u660f\u3003\ufffd\ufffd\u7248\ufffd\ufffd\u7efe\u8de8\ufffd\ufffd");
						}
					} else {
						Log.e(TAG, "\u6769\ufffd\u6d5c\ufffd\u7487\u660f\u3003\u74d2\ufffd\ufffd\ufffd\u8235\ufffd\u5815\ufffd\ufffd");
					}
				}
			}
		}
	}

	/** 读数据线程 */
	private class ProgressReadDataThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			progressReadDataHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d(TAG, "\ufffd\ufffd\u30e6\ufffd\u8dfa\ufffd\u62cc\ufffd\ufffd\u6fb6\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7487\u660f\u3003\ufffd\ufffd\ufffd\ufffd\ufffd\u7248\ufffd\ufffd");
					// Reads the packet back out of the "receData" bundle entry that DeviceReceiver
					// stored.
					byte[] buf = msg.getData().getByteArray("receData");
					processReceData(buf);
				}
			};
			Looper.loop();
		}
	}
}
