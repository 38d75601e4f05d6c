/*
 * Lets the user rename a device and move it to another room, then pushes the change to the remote
 * side over MinaService and mirrors it in the local database. save() validates the name, shows a
 * progress popup and sends a "tm" table-management request. The main-thread handler resends that
 * request after 1 s and gives up after 2 s. DeviceInfoReceiver reads the reply: code 0 stores the
 * edit and closes the screen; 250 or 251 starts re-reading tables, whose "rt" packets go to a
 * worker-thread handler and then to processReceData(). When every requested table is complete,
 * processReceData() either closes the screen, retries the request under a new device number, or
 * reports failure.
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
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
import com.zalletor.rf.core.ReadTableManage;
import com.zalletor.rf.core.TableManage;
import com.zalletor.rf.dao.DeviceInfoDao;
import com.zalletor.rf.dao.RoomDao;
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

/**
 * 修改设备信息
 *
 */
public class DeviceModifyActivity extends Activity {
	
	private static final String TAG = "DeviceModifyActivity";
	
	/*** 设备名称输入框 ***/
	private EditText deviceInfoName_et;
	
	/*** 房间 ***/
	private RateHScrollView rooms_hs;
	/**
	 * Loaded once in onCreate; slot position p in room_ll maps to rooms_list index p-2.
	 */
	private List<Room> rooms_list;
	/**
	 * Both sizes are scaled from the screen width only, e.g. width 1080 gives roomWidth
	 * 1080*143/960 = 160 and roomHeight 1080*70/640 = 118.
	 */
	private int roomWidth, roomHeight;
	private LinearLayout room_ll;				//房间的层
	private int currentRoomNo;					//当前选中房间编号
	/**
	 * Static, so its value outlives one instance and is reused by the next one until setRoomsView
	 * finds the current room again. Valid slots run from 2 to rooms_list.size()+1.
	 */
	private static int currentRoomSelectedPos = 2;		//当前选中房间的位置，从2开始，在rooms_ll里面，前2个位置是不显示的空位
	
	/*** 房间选择事件 **/
	private SelectRoomListener selectRoomListener;

	/*** 保存到本地数据库的设备 ***/
	private DeviceInfo deviceInfo;
	private DeviceInfoDao deviceInfoDao;								//设备信息操作类
	/**
	 * Registered in onCreate and unregistered in onDestroy; it receives both "tm" replies and "rt"
	 * table data.
	 */
	private DeviceInfoReceiver deviceInfoReceiver;
	
	/** 要读的表及其已读的包 	**/
	private HashMap<Integer, HashMap<Integer, Integer>> tables_map;
	
	/*** 连接时弹出的进度对话框 **/
	private PopupWindow popupWindow;
	
	private String oldDeviceInfoName;									//记录未进行修改名称
	
	//房间管理的指令
	private byte[] tmCmd;
	
	private List<Integer> deviceTyps_list;
	
	//tm返回Index已存在时为true
	private boolean isFB;
	
	/**
	 * Colour and 18sp size mark the selected room; NORMALOLOR with 14sp marks the others.
	 */
	private static final int SELECTEDCOLOR = 0xff0091ff;
	private static final int NORMALOLOR = 0xffc3c3de;
	
	/** 重新发送TM指令的消息	  */
	private static final int TM_RESENT_WHAT = 91;
	
	/** 发送TM指令超时的消息	  */
	private static final int TM_TIMEOUT_WHAT = 92;
	
	/**
	 * Held so the inner listeners, the receiver and the handlers can reach toasts, DAOs and the
	 * popup helpers.
	 */
	private Context context;
	
	/**
	 * 用户创建和显示界面
	 * 在这个方法中，一般完成界面的设置工作，如：调用setContentView(int)方法加载界面布局资源；初始化activity所需数据等
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.deviceinfo_modify);
		
		context = this;
		
		//注册广播接受者
		deviceInfoReceiver = new DeviceInfoReceiver();
		// Registered before anything is sent, so a reply to a request started from this screen has
		// a listener.
		BroadcastUtil.recBroadcast(deviceInfoReceiver, context, Constat.DEVICE_MODIFY_ACTION);
		//获取列表Activity传过来的设备信息
		Intent intent = this.getIntent();
		// The list screen must pass a serialized DeviceInfo under "deviceInfo"; the calls right
		// after it dereference it without a null check.
		deviceInfo = (DeviceInfo)intent.getSerializableExtra("deviceInfo");
		//数据库操作类
		deviceInfoDao = new DeviceInfoDao(context);
		
		//初始化控件
		deviceInfoName_et = (EditText)this.findViewById(R.id.deviceInfoName_et);
		
		//初始化信息
		oldDeviceInfoName = deviceInfo.getDeviceName().trim();
		// Starts the room picker on the device's current room; setRoomsView later turns this
		// number into a slot position.
		currentRoomNo = deviceInfo.getRoomNo();
		deviceInfoName_et.setText(oldDeviceInfoName);
		// Puts the cursor after the last character of the prefilled name.
		deviceInfoName_et.setSelection(oldDeviceInfoName.length());
		
		//获取房间组件
		rooms_hs = (RateHScrollView)this.findViewById(R.id.rooms_hs);
		// Snaps the scroll position to the nearest room when the finger lifts.
		rooms_hs.setOnTouchListener(new MoveSelectRooomListener());
		room_ll = (LinearLayout)this.findViewById(R.id.rooms_ll);
		
		//房间选择
		selectRoomListener = new SelectRoomListener();
		
		//初始化按钮文字的宽度和高度
		roomWidth = ScreenPixel.SCREEN_WIDTH * 143 / 960;
		roomHeight = ScreenPixel.SCREEN_WIDTH * 70 / 640;
		
		deviceTyps_list = new ArrayList<Integer>();
		deviceTyps_list.add(0);
		deviceTyps_list.add(1);
		deviceTyps_list.add(2);
		deviceTyps_list.add(4);
		deviceTyps_list.add(5);
		deviceTyps_list.add(6);
		deviceTyps_list.add(8);
		deviceTyps_list.add(14);
		
		RoomDao roomDao = new RoomDao(context);
		// Must be filled before onResume, because setRoomsView and the move handlers index into
		// this list.
		rooms_list = roomDao.selAllRoom();
	}
	
	/**
	 * 在onCreate()后执行，用户重新进入活动中
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Records this screen as the active one in the application object.
		ZalletorApplication.getInstance().setActivityFlag(Constat.DEVICEMODIFYACTIVITY);
		//显示房间
		this.setRoomsView();
	}
	
	/**
	 * 在退出activity时执行
	 * 调用顺序：onPause()→onStop()→onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any pending TM resend and timeout so they do not fire after the screen is gone.
		handler.removeMessages(TM_RESENT_WHAT);
		handler.removeMessages(TM_TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(popupWindow);
		//取消广播监听
		BroadcastUtil.unregisterBroadcast(deviceInfoReceiver, context);
	}

	/**
	 * 保存修改信息
	 * @param v
	 */
	public void save(View v) {
		//验证查询账号来连接的连接类型
		this.checkConnect();
		//检验名称
		String deviceInfoName = this.getDeviceName();
		// getDeviceName returns null after showing its own toast, so an invalid name ends the save
		// here. checkConnect above only shows a warning and never stops the save.
		if(deviceInfoName != null) {
			// The popup stays up until a reply, a timeout or an error path dismisses it.
			popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);
			this.modifyDevice();
		}
	}

	/**
	 * 房间选择向左或右移动
	 * @param v
	 */
	public void showHideRoom(View v) {
		Log.d(TAG, "showHideRoom()-currentRoomSelectedPos="+currentRoomSelectedPos+",rooms_list="+rooms_list);
		// Each arrow shifts the selection by one slot. For example, with 3 rooms the valid slots
		// are 2..4, so left stops at 2 and right stops at 4.
		if(v.getId() == R.id.showLeftRoom_ib) {
			//向左移动
			if(currentRoomSelectedPos-1 >= 2) {
				// The new slot maps back to the room at rooms_list index slot-2, whose number
				// becomes the pending selection.
				currentRoomSelectedPos--;
				currentRoomNo = rooms_list.get(currentRoomSelectedPos-2).getRoomNo();
				//重新显示房间
				this.setRoomsView();
			}
		} else {
			//向右移动
			int roomSize = rooms_list.size();
			// The bound roomSize-1+2 is the last real slot, so the two trailing blank slots are
			// never selected.
			if(currentRoomSelectedPos+1 <= roomSize-1+2) {
				currentRoomSelectedPos++;
				currentRoomNo = rooms_list.get(currentRoomSelectedPos-2).getRoomNo();
				//重新显示房间
				this.setRoomsView();
			}
		}
	}

	/**
	 * 返回到设备列表
	 * @param v
	 */
	public void back(View v) {
		this.backToDevicesList();
	}
	
	/**
	 * 处理读表返回的数据
	 * @param receData
	 */
	private void processReceData(byte[] receData) {
		Log.i(TAG, "start processReceData()");
		//解析数据
		int packageLen = StringUtil.byte2Int(receData, 2);			// 解析数据长度
		// Header layout: length from offset 2, table number from offset 8, packet number from
		// offset 10, and the end flag in byte 12, where 0 marks the last packet.
		int tableNo = StringUtil.byte2Int2(receData, 8);			// 表号
		int packetNum = StringUtil.byte2Int2(receData, 10);			// 包号
		int endFlag = receData[12] & 0xFF;	   						// 是否是最后一包
		Log.i(TAG, "processReceData()-packageLen="+packageLen+",tableNo="+tableNo
				+",packetNum="+packetNum+",endFlag="+endFlag);
		
		//检查是不是有已经读取过的包
		if (tableNo != 1) {
			// Drops a packet when its table was not requested or when that packet number was
			// already recorded. This keeps duplicate packets from being handled twice.
			HashMap<Integer, Integer> map = tables_map.get(tableNo);
			if(map == null || map.containsKey(packetNum)) {
				Log.e(TAG, tableNo+"表的第"+packetNum+"个包已经读取过！");
				return ;
			}
		} else {
			handler.removeMessages(2);
		}
		
		//处理数据
		switch (tableNo) {
			// Tables 2, 3 and 6 are handed to ReadTableManage, which writes their contents
			// locally. Other table numbers fall through with no processing.
			case 2:// 设备属性表
				// 处理设备信息
				ReadTableManage.dealDeviceInfo(receData, packageLen, context);
				break;
			case 3:// 房间信息表
				// 处理房间数据
				ReadTableManage.dealRoom(receData, packageLen, context);
				break;
			case 6:// 定时器表
				ReadTableManage.dealCrontab(receData, packageLen, context);
				break;
		}
		Log.e(TAG, "处理完第"+packetNum+"个数据包,endFlag="+endFlag+",tableNo="+tableNo);
		//保存读取过的包信息和检查是否所有包都读完了
		if (tableNo != 1 && tableNo <= 9) {
			// 获取已读的包的集合
			HashMap<Integer, Integer> packets_map = tables_map.get(tableNo);
			//把此包标记为已读取
			try {
				// tables_map holds, per table, the packet numbers seen so far. It is a map of
				// packet number to itself, plus key -1 holding the last packet number once the end
				// packet arrives.
				packets_map.put(packetNum, packetNum);
				if (endFlag == 0) { // 获取到最后一包
					// The key -1 holds the last packet's number. The completion test below depends
					// on it.
					packets_map.put(-1, packetNum);
				}
				//保存起来
				tables_map.put(tableNo, packets_map);
			} catch (Exception e) {
				Log.i(TAG, "processReceData()-packets_map="+packets_map+",tableNo="+tableNo+",tables_map.size()="+tables_map.size());
				e.printStackTrace();
			}

			//若包集合含有末包并且读完了所有包
			if (packets_map.containsKey(-1) && (packets_map.size()-2) == packets_map.get(-1)) {
				// Finished tables are removed, so an empty tables_map means every requested table
				// has been read.
				tables_map.remove(tableNo);
				Log.i(TAG, "读取完["+Table.getTableNameByTableNo(tableNo)+"]");
				if (tables_map.isEmpty()) {
					Log.e(TAG, "***************所有表数据包都处理完***************");
					// Stops the loss check and read timeout, then ends the worker looper, before
					// acting on the refreshed data.
					handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
					handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
					if (progressReadDataHandler != null) {
						//退出处理读表数据的Handler
						progressReadDataHandler.getLooper().quit();
						progressReadDataHandler = null;
					}
					// isFB is true after reply 251, when only the device table was re-read, and
					// false after reply 250.
					if (isFB) {
						DeviceInfo device = deviceInfoDao.queryDeviceInfoByDeviceInfoNo(deviceInfo.getDeviceInfoNo());
						// If the re-read device table already shows the edited name, type and
						// room, the change is in place and the screen closes.
						if (device != null && device.getDeviceName().equals(deviceInfo.getDeviceName()) && device.getDeviceType() == deviceInfo.getDeviceType()&& device.getRoomNo() == deviceInfo.getRoomNo()) {
							PopupWindowUtil.disPopup(popupWindow);
							this.backToDevicesList();
						} else {
							List<Integer> deviceNos = deviceInfoDao.queryAllDeviceInfoNos();
							// Picks a device number not in the local list, passing whether the
							// type is 0. The request is then rebuilt with operation code 0 instead
							// of the 1 used by modifyDevice.
							int deviceInfoNo = Tools.getAvailableIndex(deviceNos, deviceInfo.getDeviceType() == 0);
							deviceNos.clear();
							deviceInfo.setDeviceInfoNo(deviceInfoNo);
							try {
								tmCmd = new TableManage().getTableManagementReq(0, deviceInfo, "deviceInfo");
								int sentRet = MinaService.send(tmCmd);
								if(sentRet != 0) {
									// One immediate retry when the first send returns non-zero.
									sentRet = MinaService.send(tmCmd);
								}
								// On success, the same 1 s resend and 2 s timeout as modifyDevice
								// guard the new request.
								if(sentRet != 0) {
									Log.e(TAG, "重新发送添加设备["+deviceInfo+"]失败");
									PopupWindowUtil.disPopup(popupWindow);
									ToastUtil.showToast(context, R.string.fail);
								} else {
									Log.i(TAG, "重新发送添加设备["+deviceInfo+"]成功");
									//如果超时了，则重发TM指令
									handler.sendEmptyMessageDelayed(TM_RESENT_WHAT, 1000);
									//超时它
									handler.sendEmptyMessageDelayed(TM_TIMEOUT_WHAT, 2000);
								}
							} catch (UnsupportedEncodingException e) {
								PopupWindowUtil.disPopup(popupWindow);
								ToastUtil.showToast(context, R.string.fail);
							}
						}
					} else {
						DeviceInfo device = deviceInfoDao.queryDeviceInfoByDeviceInfoNo(deviceInfo.getDeviceInfoNo());
						// After reply 250 and a full re-read, a missing local record means the
						// device no longer exists on the remote side, so the screen closes.
						if (device == null) {
							Log.e(TAG, "其它客户端删除了["+deviceInfo+"]设备");
				    		ToastUtil.showToast(context, R.string.deviceDeleted);
				    		PopupWindowUtil.disPopup(popupWindow);
				    		this.backToDevicesList();
						} else {
							Log.e(TAG, "不知道为何返回index不存在");
							ToastUtil.showToast(context, R.string.fail);
							PopupWindowUtil.disPopup(popupWindow);
						}
					}
					return;
				}
			}
			
			// 如果接收数据出错要进行重新读表处理
			handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
			// Each incomplete packet re-arms the loss check: 2 s under UDP, 3 s otherwise. A lost
			// packet is only re-requested after that quiet period.
			handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, MinaService.getSocketType()==SocketType.UDP?2000:3000);
		}
	}
	
	/**
	 * 显示所有房间，前后各加2个不显示的空位
	 */
	private void setRoomsView() {
		// Rebuilt from scratch on every selection change.
		room_ll.removeAllViews();
		//加入前2个空房间
		room_ll.addView(this.getRoomView(null, null, null, false, false));
		room_ll.addView(this.getRoomView(null, null, null, false, false));
		//加入所有房间
		int roomSize = rooms_list.size();
		// Starts at 1 and is incremented before use, so the first real room gets slot 2.
		int position = 1;
		for (int i = 0; i < roomSize; i++) {
			position++;
			Room room = rooms_list.get(i);
			int roomNo = room.getRoomNo();
			if(roomNo == currentRoomNo) {
				// Keeps the static slot in step with currentRoomNo. If no room matches, the
				// previous slot value stays.
				currentRoomSelectedPos = position;
			}
			Log.d(TAG, "setRoomsView()-room="+room+",position="+position);
			// The tag "roomNo|position" is what SelectRoomListener parses to restore both values.
			room_ll.addView(this.getRoomView(selectRoomListener, room.getName(), roomNo+"|"+position, true, (currentRoomNo == roomNo)));
		}
		//加入后2个空房间
		room_ll.addView(this.getRoomView(null, null, null, false, false));
		room_ll.addView(this.getRoomView(null, null, null, false, false));
		
		//滚动房间到选中的
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// For example, slot 4 scrolls to 2*roomWidth. The 50 ms delay lets the new views
				// be laid out before scrolling.
				rooms_hs.smoothScrollTo((currentRoomSelectedPos-2)*roomWidth, 0);
			}
		}, 50);
	}
	
	/**
	 * 获取有房间的布局
	 * @param selectRoomListener	房间选择事件
	 * @param roomName				房间名称
	 * @param tag					房间编号|位置
	 * @param hasRoom				是否有房间
	 * @param isSelectedRoom		是否选中
	 */
	private TextView getRoomView(SelectRoomListener selectRoomListener, String roomName, String tag, boolean hasRoom, boolean isSelectedRoom) {
		// Every slot gets the same fixed size, which the scroll arithmetic in the touch listener
		// relies on.
		TextView textView = new TextView(this.getApplicationContext());
		textView.setLayoutParams(new RelativeLayout.LayoutParams(roomWidth, roomHeight));
		// Placeholders pass no listener and hasRoom false; they stay invisible but still take up
		// width.
		if(!hasRoom && selectRoomListener == null) {
			//不显示的房间
			textView.setVisibility(View.INVISIBLE);
		} else {
			textView.setOnClickListener(selectRoomListener);
			textView.setBackgroundDrawable(null);
			textView.setTag(tag);
			textView.setGravity(Gravity.CENTER);
			textView.setText(roomName);
		}
		// Placeholders always pass false, so only the chosen real room is enlarged and coloured.
		if(isSelectedRoom) {
			//选中
			textView.setTextSize(18);
			textView.setTextColor(SELECTEDCOLOR);
		} else {
			//没选中
			textView.setTextSize(14);
			textView.setTextColor(NORMALOLOR);
		}
		return textView;
	}
	
	/**
	 * 房间选择监听事件
	 *
	 */
	private class SelectRoomListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			//获取编号和位置
			String tag = (String)v.getTag();
			Log.d(TAG, "onClick()-选择房间-tag="+tag);
			// Splits at the first '|': the left part is the room number and the right part is the
			// slot.
			int splite = tag.indexOf("|");
			String roomNoStr = tag.substring(0, splite);
			currentRoomNo = Integer.valueOf(roomNoStr);
			currentRoomSelectedPos = Integer.valueOf(tag.substring(splite+1));
			//重新显示房间
			DeviceModifyActivity.this.setRoomsView();
		}
		
	}
	
	/**
	 * 滚动房间后自动找到最接近的房间
	 *
	 */
	private class MoveSelectRooomListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(final View view, final MotionEvent event) {
			// Captured before posting, because the event object is read 70 ms later inside the
			// runnable.
			final int action = event.getAction();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The delay lets the scroll view settle first. Only a finger lift, with rooms
					// present, triggers snapping.
					if(action == MotionEvent.ACTION_UP && !rooms_list.isEmpty()) {
						//获取滚动位置
						int scrollX = view.getScrollX();
						Log.d(TAG, "onTouch()-scrollX="+scrollX+",roomWidth="+roomWidth);
						// Rounds the offset to the nearest slot. For example, with roomWidth 160,
						// scrollX 250 gives num 1 and remainder 90 > 80, so slot 4, which is
						// rooms_list index 2.
						int num = scrollX/roomWidth;
						int temp = scrollX%roomWidth;
						if(temp == 0) {
							currentRoomSelectedPos = 2+num;
						} else if(temp > (roomWidth/2)) {
							currentRoomSelectedPos = 3+num;
						} else {
							currentRoomSelectedPos = 2+num;
						}
						//根据位置获取房间编号
						currentRoomNo = rooms_list.get(currentRoomSelectedPos-2).getRoomNo();
						//重新显示房间
						DeviceModifyActivity.this.setRoomsView();
					}
				}
			}, 70);
			// Returning false lets the scroll view still handle the touch and scroll normally.
			return false;
		}
		
	}
	
	/**
	 * 执行修改设备
	 */
	private void modifyDevice() {
		//验证查询账号来连接的连接类型
		this.checkConnect();
		//检验名称
		String deviceInfoName = this.getDeviceName();
		if(deviceInfoName != null) {
			// Clears timers from an earlier request so they cannot act on this new one.
			handler.removeMessages(TM_RESENT_WHAT);
			handler.removeMessages(TM_TIMEOUT_WHAT);
			DeviceInfo device = deviceInfoDao.queryDeviceInfoByDeviceInfoNo(deviceInfo.getDeviceInfoNo());
			// Compares against the stored record, not the intent copy, so an unchanged name and
			// room skip the network round trip.
			if(device.getDeviceName().equals(deviceInfoName)  && device.getRoomNo() == currentRoomNo) {
				//没有修改名称和归属房间
				Log.e(TAG, "修改设备时需要判断名称是否没有修改");
				ToastUtil.showToast(context, R.string.deviceNotModify);
				PopupWindowUtil.disPopup(popupWindow);
			} else {
				try {
					// The edited values are written into deviceInfo before sending. The receiver
					// stores this object on success, and the isFB path compares the re-read record
					// with it.
					deviceInfo.setRoomNo(currentRoomNo);				//修改后的房间号
					deviceInfo.setDeviceName(deviceInfoName);			//修改后的设备名称
					//修改设备
					tmCmd = new TableManage().getTableManagementReq(1, deviceInfo, "deviceInfo");
					if(tmCmd == null) {
						//获取不到管理房间指令
						Log.e(TAG, "系统错误，获取不到管理房间指令");
						PopupWindowUtil.disPopup(popupWindow);
					} else {
						// A send is counted as successful only on return value 0, with one
						// immediate retry on failure.
						int sendRet = MinaService.send(tmCmd);
						if(sendRet != 0) {
							//重发
							sendRet = MinaService.send(tmCmd);
						}
						// The TM_TIMEOUT_WHAT message queued here doubles as the "still waiting"
						// flag checked by the receiver.
						if(sendRet != 0) {
							//发送失败
							Log.e(TAG, "发送管理房间请求失败"+popupWindow);
							ToastUtil.showToast(context, R.string.net_error);
							PopupWindowUtil.disPopup(popupWindow);
						} else {
							//如果超时了，则重发TM指令
							handler.sendEmptyMessageDelayed(TM_RESENT_WHAT, 1000);
							//超时它
							handler.sendEmptyMessageDelayed(TM_TIMEOUT_WHAT, 2000);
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
	 * 接收信息的广播接收者
	 *
	 */
	private final class DeviceInfoReceiver extends BroadcastReceiver {
		
		private byte[] buf;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-房间接收到广播");
			//获取标志
			int flag = intent.getIntExtra("flag", -1);
			// Only flag 255 with a payload is handled. Bytes 4–5 hold a two-letter command and,
			// for "tm", byte 7 holds the result.
			buf = intent.getByteArrayExtra("receData");
			if(flag == 255 && buf != null) {
				//判断是否是tm指令
				char tm_1 = (char)(buf[4] & 0xff);
				char tm_2 = (char)(buf[5] & 0xff);
				if(tm_1 == 't' && tm_2 == 'm') {
					//tm指令
					int retResult = buf[7] & 0xff;
					Log.d(TAG, "返回tm结果["+retResult+"]");
					//如果还没有超时，则处理返回结果
					if(handler.hasMessages(TM_TIMEOUT_WHAT)) {
						handler.removeMessages(TM_TIMEOUT_WHAT);
						handler.removeMessages(TM_RESENT_WHAT);
						if(retResult == 0) {
							PopupWindowUtil.disPopup(popupWindow);
							// Saves the edit locally with an insert followed by an update of name
							// and room by device number, then leaves.
							deviceInfoDao.insDeviceInfo(deviceInfo);
							deviceInfoDao.updDeviceNameAndRoomNoByDeviceNo(deviceInfo.getDeviceInfoNo(), deviceInfo.getDeviceName(), deviceInfo.getRoomNo());
							
							//返回到设备列表
							DeviceModifyActivity.this.backToDevicesList();
						} else if(retResult == 250) {
							//不存在该Index，有可能是房间或设备不存在，重新读表时需要读取房间表，设备信息表和定时表
							Log.e(TAG, "不存在该Index，有可能是房间或设备不存在，重新读表时需要读取房间表，设备信息表和定时表");
							// false makes processReceData check afterwards whether the device
							// still exists locally.
							isFB = false;
							//开启读数据线程处理读表数据
							if(progressReadDataHandler != null) {
								//退出之前的Handler
								progressReadDataHandler.getLooper().quit();
								progressReadDataHandler = null;
							}
							// A new worker looper is started for this read. The earlier one was
							// quit above so only one is live.
							new ProgressReadDataThread().start();
							// Reset so no packets recorded by an earlier read count toward this
							// one.
							if(tables_map == null) {
								tables_map = new HashMap<Integer, HashMap<Integer, Integer>>();
							} else {
								tables_map.clear();
							}
							// Device, room and timer tables, each with its own packet map.
							ReadTableManage.readTables(context, handler, tables_map, new int[] {2, 3, 6});
						} else if(retResult == 251) {
							//Index 已存在，只需要读取设备表
							Log.e(TAG, "Index 已存在，只需要读取设备表");
							// true makes processReceData compare the re-read device with the edit,
							// and if they differ, retry under a new number.
							isFB = true;
							//开启读数据线程处理读表数据
							if(progressReadDataHandler != null) {
								//退出之前的Handler
								progressReadDataHandler.getLooper().quit();
								progressReadDataHandler = null;
							}
							new ProgressReadDataThread().start();
							if(tables_map == null) {
								tables_map = new HashMap<Integer, HashMap<Integer, Integer>>();
							} else {
								tables_map.clear();
							}
							// Only the device table (2) is re-read in this case.
							ReadTableManage.readTables(context, handler, tables_map, new int[] {2});
						} else {
							ToastUtil.showToast(context, R.string.system_error);
							PopupWindowUtil.disPopup(popupWindow);
						}
					} else {
						Log.e(TAG, "过了表管理tm超时时间");
					}
				} else if(tm_1 == 'r' && tm_2 == 't') {
					//读表指令
					//如果还没有超时，则处理读表数据
					if(handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)) {
						// 清除定时及超时处理
						handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
						handler.removeMessages(8);
						// 保存本次得到的数据
						byte[] bs = new byte[buf.length];
						// The incoming array itself, not a copy, is put into the bundle.
						byte[] buff = buf;
						if(progressReadDataHandler != null) {
							//转发给Handler处理
							Message msg = progressReadDataHandler.obtainMessage();
							//数据封装到Bundle中
							Bundle bundle = new Bundle();
							bundle.putByteArray("receData",buff);
							//将数据塞进Message中并处理
							msg.setData(bundle);
							// handleMessage is called directly, so processReceData runs on the
							// thread that delivered this broadcast, not through the worker's
							// queue.
							progressReadDataHandler.handleMessage(msg);
						} else {
							Log.e(TAG, "没有启动处理读表数据线程");
						}
					} else {
						Log.e(TAG, "过了读表超时时间");
					}
				}
			}
		}

	}
	
	/** 
	 * 处理读表数据的Handler
	 */
	private Handler progressReadDataHandler;
	/** 
	 * 开启读表返回数据处理线程
	 */
	private class ProgressReadDataThread extends Thread {
		
		@Override
		public void run() {
			//准备Looper对象
			Looper.prepare();
			//创建处理读表数据的Handler
			progressReadDataHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d(TAG, "接收到要处理的读表的数据");
					//获取要处理的数据，然后调用processReceData()方法
					byte[] buf = msg.getData().getByteArray("receData");
					DeviceModifyActivity.this.processReceData(buf);
				}
			};
			//启动循环
			Looper.loop();
		}
	}
	
	/**
	 * Created during construction on the main thread, so it uses the main looper; every TM and
	 * read-table timer runs here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int msgWhat = msg.what;
			// Resends the stored request once, with one retry if the send fails. It is not
			// rescheduled, so each request gets at most one timed resend.
			if(msgWhat == TM_RESENT_WHAT) {
				Log.w(TAG, "重新发送房间管理指令");
				handler.removeMessages(TM_RESENT_WHAT);
				//重新发送指令
				int sendRet = MinaService.send(tmCmd);
				if(sendRet != 0) {
					//发送失败，则重发
					sendRet = MinaService.send(tmCmd);
				}
			} else if(msgWhat == TM_TIMEOUT_WHAT) {
				// Closes the popup and cancels the pending resend, ending the request as failed.
				Log.e(TAG, "房间管理超时");
				PopupWindowUtil.disPopup(popupWindow);
				handler.removeMessages(TM_RESENT_WHAT);
				handler.removeMessages(TM_TIMEOUT_WHAT);
				ToastUtil.showToast(context, R.string.fail);
			} else if(msgWhat == What.CHECK_PACKETS_LOSE_WHAT) {
				// 丢包检查
				Log.e(TAG, "检查包丢失");
				// 还没有超时则处理丢包
				if (handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)) {
					// Re-requests missing packets for the tables still in tables_map, but only
					// while the overall read timeout has not fired.
					Log.e(TAG, "处理完发现有包丢失，进行丢包处理");
					// 重新读取丢包
					ReadTableManage.reReadLosePacket(context, handler, tables_map, null, false);
				}
			} else if(msgWhat == What.READ_TABLES_TIMEOUT_WHAT) {
				Log.e(TAG, "读表超时");
				// On read timeout, loss checks stop, the worker looper is quit and the popup is
				// closed.
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				if (progressReadDataHandler != null) {
					//退出处理读表数据的Handler
					progressReadDataHandler.getLooper().quit();
					progressReadDataHandler = null;
				}
				ToastUtil.showToast(context, R.string.fail);
				PopupWindowUtil.disPopup(popupWindow);
			}
		};
	};
	
	/**
	 * 验证查询账号来连接的连接类型
	 */
	private void checkConnect() {
		// Returns nothing and only shows toasts, e.g. -1 for no network or 2 for a mobile
		// connection. Callers continue either way.
		int netStatus = NetUtil.checkNet(context);
		if(netStatus == -1) {
			//无网络
			Log.e(TAG, "无网络");
			ToastUtil.showToast(context, R.string.net_error);
		} else if(netStatus == 2) {
			//连接的是2G/3G，不能进行房间管理
			Log.e(TAG, "连接的是2G/3G，不能进行房间管理");
			ToastUtil.showToast(context, R.string.not_connect_wifi);
		} else {
			// Under TCP it only shows the not_local toast.
			if(MinaService.getSocketType() == SocketType.TCP) {
				//连接的是TCP模式
				Log.e(TAG, "连接的是TCP模式");
				ToastUtil.showToast(context, R.string.not_local);
			} else {
				if(popupWindow != null && popupWindow.isShowing()) {
					Log.d(TAG, "进度对话框还没有消失");
				}
			}
		}
	}
	
	/**
	 * 检查名称
	 */
	private String getDeviceName() {
		// A name that is empty after trimming is rejected below.
		String deviceInfoName = deviceInfoName_et.getText().toString().trim();
		int len = 0;
		try {
			// Length is counted in GBK bytes, where a Chinese character takes 2 bytes. For
			// example, 8 Chinese characters give 16 bytes and pass, while 9 give 18 and fail.
			len = deviceInfoName.getBytes("GBK").length;
		} catch (Exception e) {
			// Falls back to the platform default charset when GBK cannot be used.
			len = deviceInfoName.getBytes().length;
		}
		boolean isDismissPopup = false;
		if(deviceInfoName == null || deviceInfoName.equals("")) {
			//设备名称为空
			Log.e(TAG, "save()-设备名称为空");
			ToastUtil.showToast(context, R.string.nameNull);
			isDismissPopup = true;
		} else if(len > 16) {
			//设备名称过长
			Log.e(TAG, "save()-设备名称过长");
			// More than 16 bytes is rejected; 16 exactly is allowed.
			ToastUtil.showToast(context, R.string.nameTooLong);
			isDismissPopup = true;
		} else {
			//判断是否含有非法字符
			int ret = StringUtil.checkInvalidChars(deviceInfoName);
			if(ret != 0) {
				//设备名称含有非法字符
				Log.e(TAG, "save()-设备名称有非法字符");
				ToastUtil.showToast(context, R.string.nameIllegalCharacter);
				isDismissPopup = true;
			}
		}
		// Any rejection also closes a progress popup that may already be showing and returns null
		// to the caller.
		if(isDismissPopup) {
			//关闭对话框
			PopupWindowUtil.disPopup(popupWindow);
			deviceInfoName = null;
		}
		return deviceInfoName;
	}
	
	/**
	 * 回到设备列表
	 */
	private void backToDevicesList() {
		Log.d(TAG, "返回设备列表");
		// Runs the cleanup in onDestroy right away, removing TM timers and the popup and
		// unregistering the receiver, before finish() closes the screen.
		onDestroy();
		this.finish();
	}
	
}
