/*
 * Lets the user add a room or rename an existing one by sending a table-management request through
 * MinaService and waiting for the device's reply. save() checks the name, builds the request and
 * arms a resend after one second and a timeout after two. RoomReceiver takes the tm reply only
 * while that timeout is pending. A result of 0 stores the room in RoomDao and closes the screen,
 * while 250 or 251 starts a table re-read whose packets go to a looper thread; the READ_FINISH
 * message on the main handler then decides whether to resend. The handler, receiver and thread
 * share room, cmd, isAddRoom and tables_map.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.ReadTableManage;
import com.zalletor.rf.core.TableManage;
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

/**
 * 房间管理
 */
public class RoomActivity extends Activity {

	private static final String TAG = "RoomActivity";
	
	// 表管理重发的what
	private static final int TM_RESENT_WHAT = 91;
	
	// 表管理超时的what
	private static final int TM_TIMEOUT_WHAT = 92;
	
	private Context context;
	
	/**
	 * Room being added or renamed; in add mode it stays null until save() creates it, and
	 * READ_FINISH may replace its room number.
	 */
	private Room room;
	
	/**
	 * True sends op 0 (add), false sends op 1 (rename); READ_FINISH can switch a rename into an
	 * add.
	 */
	private boolean isAddRoom = false;
	
	// 处理超时和接收包的handler
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			int msgWhat = msg.what;
			
			if (msgWhat == TM_RESENT_WHAT) {    // 重新发送表管理指令
				
				Log.w(TAG, "重新发送房间管理指令");
				
				// The resend is not posted again, so each request gets at most one resend, at one
				// second, before the two-second timeout.
				handler.removeMessages(TM_RESENT_WHAT);
				
				// A non-zero result from MinaService.send is retried once; the second result is
				// not checked here.
				int sentRet = MinaService.send(cmd);
				if (sentRet != 0) {
					sentRet = MinaService.send(cmd);
				}
				
			} else if (msgWhat == TM_TIMEOUT_WHAT) { // 房间管理超时
				
				Log.e(TAG, "房间管理超时");
				// No tm reply came within two seconds, so the popup closes and any queued resend
				// is dropped.
				PopupWindowUtil.disPopup(progress_popup);
				handler.removeMessages(TM_RESENT_WHAT);
				handler.removeMessages(TM_TIMEOUT_WHAT);
				
				ToastUtil.showToast(RoomActivity.this.context, R.string.fail);
				
			} else if (msgWhat == What.CHECK_PACKETS_LOSE_WHAT) { // 检查包丢失
				
				Log.e(TAG, "检查包丢失");
				
				// Lost packets are re-requested only while the read timeout is still pending,
				// meaning the re-read has neither finished nor failed.
				if (handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)) {
					Log.e(TAG, "处理完发现有包丢失，进行丢包处理");
					ReadTableManage.reReadLosePacket(RoomActivity.this.context, handler, tables_map, 
							null, false);
				}
				
			} else if (msgWhat == What.READ_TABLES_TIMEOUT_WHAT) { // 读取表超时
				
				Log.e(TAG, "读表超时");
				
				// Ends the failed re-read: the loss check is cancelled and the reader thread's
				// looper stops, so no later packets are processed.
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				if (progressReadDataHandler != null) {
					progressReadDataHandler.getLooper().quit();
					progressReadDataHandler = null;
				}
				ToastUtil.showToast(RoomActivity.this.context, R.string.fail);
				PopupWindowUtil.disPopup(progress_popup);
				
			} else if (msgWhat == What.READ_FINISH) { // 表都读完
				
				Log.i(TAG, "接收到读完所有表消息");
				// Both read timers are cleared so a late loss check or timeout cannot fail a read
				// that already finished.
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
				
				if (progressReadDataHandler != null) {
					progressReadDataHandler.getLooper().quit();
					progressReadDataHandler = null;
				}
				
				// After the table re-read, a room with this number and the same name means the
				// request already took effect. Otherwise the request is sent again; a new room, or
				// one no longer stored, is added under a fresh free number.
				Room r = roomDao.selRoomByRoomNo(room.getRoomNo());
				// For example, after renaming room 3 to "Kitchen", a stored room 3 named "Kitchen"
				// closes the screen without sending again.
				if (r != null && r.getName().equals(room.getName())) {
					backToRoomsList();
					PopupWindowUtil.disPopup(progress_popup);
				} else {
					
					// A rename whose room number is no longer stored turns into an add, and the
					// number is taken again from the freshly read room numbers.
					if (isAddRoom || r == null) {
						isAddRoom = true;
						List<Integer> roomNos = roomDao.selAllRoomNos();
						int rNo = Tools.getAvailableIndex(roomNos);
						roomNos.clear();
						room.setRoomNo(rNo);
					}
					try {
						// Op 0 adds and op 1 renames, matching the request built in save().
						cmd = new TableManage().getTableManagementReq(isAddRoom ? 0 : 1, room, "room");
					
						int sentRet = MinaService.send(cmd);
						if (sentRet != 0) {
							sentRet = MinaService.send(cmd);
						}
						
						if (sentRet != 0) {
							Log.e(TAG, "重新发送添加设备["+room+"]失败");
							PopupWindowUtil.disPopup(progress_popup);
							ToastUtil.showToast(context, R.string.fail);
						} else {
							Log.i(TAG, "重新发送添加设备["+room+"]成功");
							// Re-arms the same resend-then-timeout window as save(), so
							// RoomReceiver again accepts the tm reply.
							handler.sendEmptyMessageDelayed(TM_RESENT_WHAT, 1 * 1000);
							handler.sendEmptyMessageDelayed(TM_TIMEOUT_WHAT, 2 * 1000);
						}
						
					} catch (UnsupportedEncodingException e) {
						PopupWindowUtil.disPopup(progress_popup);
						ToastUtil.showToast(context, R.string.fail);
					}
				}
			}
		}
	};

	// 接收广播
    private RoomReceiver roomReceiver;
	
	// 数据库操作类
	private RoomDao roomDao;
	
	// 房间名称
	private EditText roomName_et;
	
	// 原房间名称
	private String oldRoomName;
	
	// 发送的指令
	private byte[] cmd;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room);
		
		context = RoomActivity.this;
		
        // 注册接收广播
        roomReceiver = new RoomReceiver();
        // Registered here and unregistered in onDestroy; tm replies and read-table packets for
        // ROOM_ACTION arrive through RoomReceiver.
        BroadcastUtil.recBroadcast(roomReceiver, context, Constat.ROOM_ACTION);
		
		roomDao = new RoomDao(context);
		
		// A room extra means rename mode; without it the screen adds a room.
		room = (Room) getIntent().getSerializableExtra("room"); // 房间
		
		TextView roomTitle_tv = (TextView) findViewById(R.id.roomTitle_tv);
		roomName_et = (EditText) findViewById(R.id.roomName_et);
		
		if (room != null) {
			isAddRoom = false;
			// The trimmed name is kept so save() can reject a rename that changes nothing.
			oldRoomName = room.getName().trim();
			roomName_et.setText(oldRoomName);
			roomName_et.setSelection(oldRoomName.length());
			roomTitle_tv.setText(R.string.room_modify);
		} else {
			isAddRoom = true;
			roomTitle_tv.setText(R.string.room_add);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Marks this screen in the application object with the ROOMSACTIVITY flag.
		ZalletorApplication.getInstance().setActivityFlag(Constat.ROOMSACTIVITY);
	}
	
	//进度提示对话框
    private PopupWindow progress_popup;

	/**
	 * 点击保存
	 */
	public void save(View v) {
		
		// A visible popup means a request is still in flight, so a second save is ignored.
		if (progress_popup != null && progress_popup.isShowing()) {
			Log.d(TAG, "进度对话框还没有消失");
			return;
		}
		
		// Pending resend and timeout messages are cleared before a new request.
		handler.removeMessages(TM_RESENT_WHAT);
		handler.removeMessages(TM_TIMEOUT_WHAT);
		
		// checkNet returns -1 for no network and 2 for a mobile connection; both stop the save, as
		// does a MinaService socket of type TCP.
		int netStatus = NetUtil.checkNet(context);
		
		if (netStatus == -1) {
			Log.e(TAG, "无网络");
			ToastUtil.showToast(context, R.string.net_error);
			return;
		} else if (netStatus == 2) {
			Log.e(TAG, "连接的是2G/3G，不能进行房间管理");
			ToastUtil.showToast(context, R.string.not_connect_wifi);
			return;
		} else if (MinaService.getSocketType() == SocketType.TCP) {
			Log.e(TAG, "连接的是TCP模式");
			ToastUtil.showToast(context, R.string.not_local);
			return;
		}
		
		// The popup is shown before the checks and dismissed on each rejecting branch below.
		progress_popup = PopupWindowUtil.showProgressPopup(context, progress_popup);
		
		String roomName = roomName_et.getText().toString().trim();
		int len = 0;
		
		try {
			// Length is counted in GBK bytes, falling back to the platform charset; with the
			// 16-byte limit, 8 Chinese characters (2 bytes each) pass and 9 fail.
			len = roomName.getBytes("GBK").length;
		} catch (Exception e) {
			len = roomName.getBytes().length;
		}
		
		boolean isDismissPopup = false;
		
		if (roomName == null || roomName.equals("")) {
			Log.e(TAG, "save()-房间名称为空");
			ToastUtil.showToast(context, R.string.nameNull);
			isDismissPopup = true;
		} else if (len > 16) {  // 房间名称过长
			Log.e(TAG, "save()-房间名称过长");
			ToastUtil.showToast(context, R.string.nameTooLong);
			isDismissPopup = true;
		} else if (StringUtil.checkInvalidChars(roomName) != 0) {  // 名称有非法字符
			Log.e(TAG, "save()-房间名称有非法字符");
			ToastUtil.showToast(context, R.string.nameIllegalCharacter);
			isDismissPopup = true;
		}
		
		if (isDismissPopup) {
			PopupWindowUtil.disPopup(progress_popup);
			return;
		}
		
		if (!isAddRoom && roomName.equals(oldRoomName)) { // 修改房间时需要判断名称是否没有修改
			Log.e(TAG, "修改房间时需要判断名称是否没有修改");
			ToastUtil.showToast(context, R.string.roomNotModify);
			PopupWindowUtil.disPopup(progress_popup);
			return;
		}
		
		if (isAddRoom) { // 添加房间需要获取房间号
			
			List<Integer> roomNos_list = roomDao.selAllRoomNos();
			// Each add attempt takes a number from all stored room numbers via
			// Tools.getAvailableIndex; a retried add reuses the same room object.
			int roomNo = Tools.getAvailableIndex(roomNos_list);
			if (room == null) {
				room = new Room();
			}
			room.setRoomNo(roomNo);
		}
		
		// The name is set on room before sending, but the database changes only after a 0 result.
		room.setName(roomName);
		
		try {  // 发送操作房间
			
			Log.d(TAG, "操作["+room+"]房间");
			// 0：添加，1：修改
			cmd = new TableManage().getTableManagementReq(isAddRoom ? 0 : 1, room, "room");
			// A null command ends the save with only the popup dismissed.
			if (cmd == null) {
				Log.e(TAG, "系统错误，获取不到管理房间指令");
				PopupWindowUtil.disPopup(progress_popup);
			} else {
				Log.d("添加房间编号到底是多少roomNum:", room.getRoomNo()+"");
                int sendRet = MinaService.send(cmd);
                if (sendRet != 0) {
                    sendRet = MinaService.send(cmd);
                }

                if (sendRet != 0) {
                    Log.e(TAG, "发送管理房间请求失败,progress_popup=" + progress_popup);
                    ToastUtil.showToast(context, R.string.net_error);
                    PopupWindowUtil.disPopup(progress_popup);
                } else {
                	// Opens the reply window: resend after 1 s, failure after 2 s unless
                	// RoomReceiver sees a tm reply first.
                	handler.sendEmptyMessageDelayed(TM_RESENT_WHAT, 1 * 1000);
                	handler.sendEmptyMessageDelayed(TM_TIMEOUT_WHAT, 2 * 1000);
                }
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			PopupWindowUtil.disPopup(progress_popup);
		}
	}
	
	/**
	 * 点击返回
	 */
	public void back(View v) {
		backToRoomsList();
	}
	
	private void backToRoomsList() {
		Log.d(TAG, "返回房间列表");
		// Runs onDestroy's cleanup before finish(), clearing timers, the popup, the receiver and
		// the reader thread.
		onDestroy();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending timers are removed so they do not fire on a closed screen.
		handler.removeMessages(TM_RESENT_WHAT);
		handler.removeMessages(TM_TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(progress_popup);
		BroadcastUtil.unregisterBroadcast(roomReceiver, context);
		// Stops the reader thread's looper if a re-read is still running.
		if (progressReadDataHandler != null) {
			progressReadDataHandler.getLooper().quit();
			progressReadDataHandler = null;
		}
	}
	
	// ------------------------------表管理----------------------------------
    // 读表时添加的房间的处理线程
 	private class ProgressReadDataThread extends Thread {
 		
 		@Override
 		public void run() {
 			// Each re-read gets its own looper thread; the receiver quits the previous one before
 			// starting a new one.
 			Looper.prepare();
 			// The field is assigned on this thread, so just after start() it can still be null and
 			// RoomReceiver does not forward packets until it is set.
 			progressReadDataHandler = new Handler() {
 				@Override
 				public void handleMessage(Message msg) {
 					Log.d(TAG, "接收到要处理的读表的数据");
 					byte[] buf = msg.getData().getByteArray("receData");
 					// The re-read skips the version table, so a finished table keeps its stored
 					// version.
 					int tableNo = StringUtil.byte2Int2(buf, 8);
 					HashMap<Integer, Integer> tableVersion_map = new HashMap<Integer, Integer>();
 					tableVersion_map.put(tableNo, new VersionDao(context).selVersionByTableNo(tableNo).getTableVersion());
 					// The main handler and tables_map from readTables are passed along with the
 					// packet and the table's stored version.
 					ReadTableManage.processReceData(context, handler, tables_map, tableVersion_map, null, buf, null);
 				}
 			};
 			Looper.loop();
 		}
 	}

 	// 表管理出来的表映射
 	private HashMap<Integer, HashMap<Integer, Integer>> tables_map;
 	
    // 读表时添加的房间的处理队列
 	private Handler progressReadDataHandler;
 	
 	// 是否是FA tm的结果
 	private boolean isFA;
 	
 	/**
 	 * 接收广播
 	 */
 	private final class RoomReceiver extends BroadcastReceiver {
 		
 		/**
 		 * Holds the packet of the latest broadcast and is overwritten on each one.
 		 */
 		private byte[] buf;
 		
 		@Override
 		public void onReceive(Context context, Intent intent) {
 			
 			Log.i(TAG, "onReceive()-房间接收到广播");
 			
 			int flag = intent.getIntExtra("flag", -1);
 			buf = intent.getByteArrayExtra("receData");
 			
 			// Only flag 255 with data is handled; bytes 4 and 5 hold the two-letter command type.
 			if (flag == 255 && buf != null) {
 			
 				char commandType1, commandType2; // 指令类型
 				
 				commandType1 = (char) (buf[4] & 0xFF);
 				commandType2 = (char) (buf[5] & 0xFF);
 				
 				if (commandType1 == 't' && commandType2 == 'm') { // 接收到表管理回复指令
 					
 					// Byte 7 carries the tm result code.
 					int retResult = buf[7] & 0xFF;
 					Log.d(TAG, "返回tm结果["+retResult+"]");
 					
 					// A pending timeout marks the reply window; a tm reply after it fired, or with
 					// no request out, is only logged.
 					if (handler.hasMessages(TM_TIMEOUT_WHAT)) {
 						
 						handler.removeMessages(TM_TIMEOUT_WHAT);
 						handler.removeMessages(TM_RESENT_WHAT);
 						
 						if (retResult == 0) { // tm操作成功
 							
 							PopupWindowUtil.disPopup(progress_popup);
 							if (isAddRoom) {
								// The room is written only after the device confirms, using the
								// number chosen in save() or READ_FINISH.
								roomDao.insRoom(room);
							} else {
								roomDao.updRoom(room.getName(), room.getRoomNo());
							}
							backToRoomsList();
 							
 						} else if (retResult == 250) { // 表中无 Index，需要重新读表
 							
 							isFA = true;
 							
 							if (progressReadDataHandler != null) {
 								progressReadDataHandler.getLooper().quit();
 								progressReadDataHandler = null;
 							}
 							// 启动读表数据处理线程
 							new ProgressReadDataThread().start();
 							
 							// tables_map is reused across re-reads and emptied so packet tracking
 							// starts fresh.
 							if (tables_map == null) {
 								tables_map = new HashMap<Integer, HashMap<Integer,Integer>>();
 							} else {
 								tables_map.clear();
 							}
 							
 							// Device, room and timer tables, each with its own packet map.
 							ReadTableManage.readTables(context, handler, tables_map, new int[] {2, 3, 6});
 						} else if (retResult == 251) { // Index 已存在，只需要读取设备表
 							
 							Log.e(TAG, "Index 已存在，只需要读取设备表");
 							
 							isFA = false;
 							
 							if (progressReadDataHandler != null) {
 								progressReadDataHandler.getLooper().quit();
 								progressReadDataHandler = null;
 							}
 							// 启动读表数据处理线程
 							new ProgressReadDataThread().start();
 							
 							if (tables_map == null) {
 								tables_map = new HashMap<Integer, HashMap<Integer,Integer>>();
 							} else {
 								tables_map.clear();
 							}
 							
 							// Only table 3 is read when the device reports the index already
 							// exists.
 							ReadTableManage.readTables(context, handler, tables_map, new int[] {3});
 							
 						} else {  // 系统错误
 							// Any other result code ends the request with a system-error toast.
 							ToastUtil.showToast(context, R.string.system_error);
 							PopupWindowUtil.disPopup(progress_popup);
 						}
 					} else {
 						Log.e(TAG, "过了表管理tm超时时间");
 					}
 				} else if (commandType1 == 'r' && commandType2 == 't') { // 读表返回的数据包
 					// Packets of the re-read go to the reading thread's handler while the read
 					// timeout is pending.
 					if (handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT) && progressReadDataHandler != null) {
 						// handleMessage is invoked directly, so the packet is processed
 						// synchronously inside onReceive rather than queued on the reader thread's
 						// looper.
 						Message msg = progressReadDataHandler.obtainMessage();
 						Bundle bundle = new Bundle();
 						bundle.putByteArray("receData", buf);
 						msg.setData(bundle);
 						progressReadDataHandler.handleMessage(msg);
 					}
 				}
 			}
 		}
 	}
}
