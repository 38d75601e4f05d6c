package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalletor.rf.adapter.SelectRoomAdapter;
import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.bo.DeviceInfrared;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.constat.Table;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.CmdManage;
import com.zalletor.rf.core.ReadTableManage;
import com.zalletor.rf.core.TableManage;
import com.zalletor.rf.dao.DeviceInfoDao;
import com.zalletor.rf.dao.DeviceInfraredDao;
import com.zalletor.rf.dao.RoomDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.NetUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.ToastUtil;
import com.zalletor.rf.utils.Tools;
import com.zalletor.rf.view.AirScroView;
import com.zalletor.rf.view.verSeekBar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance shows one room's air conditioners at a time: air_list holds the type-5 devices for
 * Constat.ROOMNO and AirPos indexes the one held in ac.
 */
public class AirActivity extends Activity {
	
	private static final String TAG = "AirActivity";
	
	/** 表格数据包集合Mao,tableNo代表键，表格packetNum代表值*/
	private HashMap<Integer, HashMap<Integer, Integer>> tables_map;
	
	/**上一次点击的时间*/
	private static long pressTime = 0;
	
	/**上一次点击的Order*/
	private static String oldOrder;
	/**达到新模式功能Order*/
	private String ORDER;
	/**当前空调在列表中的位置*/
	private static int AirPos = 0;

	private Context context;
	/**
	 * Air conditioner being controlled; null when the loaded room has no type-5 device, and set
	 * back to null by selRoom when the new room has none.
	 */
	private DeviceInfo ac;
	private TextView			airName_tv;
	/**房间列表*/
	private List<Room>	rooms_list;
	/**设备列表*/
	private List<DeviceInfo>	air_list;
	private DeviceInfoDao	deviceInfoDao;
	/**
	 * Infrared record being learned: prepared by doNext or rebuilt by processReceData, sent in the
	 * add request by addInfraredRecord, and written to the local database only when the 'tm' reply
	 * reports success; the learn thread in AirReceiver also reads its IR number.
	 */
	private DeviceInfrared	deviceInfrared;
	private DeviceInfraredDao	deviceInfraredDao;
	
	/**当前设置的温度*/
	private static int temp = 26;
	private verSeekBar	leftBar;
	private verSeekBar rightBar;
	private TextView	hFan_tv;
	private TextView	mFan_tv;
	private TextView	lFan_tv;
	private TextView	auto_fan_tv;
	private TextView	dry_tv;
	private TextView	fan_tv;
	private TextView	cold_tv;
	private TextView	hot_tv;

	/**
	 * Single slot shared by the room list popup and the progress popup, so showing or dismissing
	 * one replaces or closes whichever was there.
	 */
	private PopupWindow popupWindow;
	
	private AirScroView	temp_sv;
	private LinearLayout	temp_ll;
	/**判断是否是房间是否有Air*/
	private static boolean isHasAir = false;
	private Button powerOnBtn, powerOffBtn, stopFanBtn, autoFanBtn;// 开关，自动，停止
	
	// 设备 的控制指令
	private byte[]	ctrlCmd;
	
	/**
	 * nextDialog opens a learning step and okDialog confirms it; both are built in initAirView,
	 * and the seek bar listeners skip sending a control command while nextDialog is showing.
	 */
	private Dialog	nextDialog;
	private Dialog	okDialog;
	private AirReceiver	airReceiver;

	/**
	 * Value the handler and receiver branch on: the IR number of the last control command, 0xff
	 * while the first learning send is pending, and 0xfe for delete results. It is static, so it
	 * outlives the activity instance.
	 */
	private static int airAction;
	
	/**左边滑动条是否可以滑动*/
	private boolean isSeekBarMoving = false;
	/**是否进入学习阶段*/
	private boolean	isLearning	= false;
	/** 是否是第一次学习按钮*/
	private boolean isButtonFirstLearn	= false;
		
	/** 右边滑动条*/
	private static final int RIGHTBAR_WHAT = 51;
	
	private static final int LEFTBAR_WHAT =50;
	
	/** 白色*/
	private static final int WHITE_COLOR = 0xffffffff;
	/** 选中控制后的颜色*/
	private static final int SELECTED_COLOR = 0xff0099ff;
	/** 灰色*/
	private static final int GRAY_COLOR = 0xffb4b4b4;
	
	/**当前温度的宽*/
	private static int tempW;
	/**当前温度的高*/
	private static int tempH;
	/**选中的温度宽*/
	private static int selectedTempW;
	/**选中的温度高*/
	private static int selectedTempH;

	/**
	 * Shared listener instances: setTempView rebuilds every temperature TextView and attaches
	 * these same two objects to each one.
	 */
	private LearnLongClick	learnLongClick;
	private CurrentTempClick	currentTempClick;
	
	/**更新UI的handler*/
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int msgWhat = msg.what;
			if (msgWhat == What.CTRL_RESENT_WHAT) {// 重发指令
				Log.w(TAG, "重新发送控制指令");
				// One more attempt with the ctrlCmd built by the last sender, on a worker thread,
				// with a second send straight away when MinaService.send returns nonzero.
				new Thread() {
				
					@Override
					public void run() {
						int sentRet = MinaService.send(AirActivity.this.ctrlCmd);
						if (sentRet != 0) {
							MinaService.send(AirActivity.this.ctrlCmd);
						}
					}
				}.start();
			}
			else if (msgWhat == What.CTRL_TIMEOUT_WHAT) {// 控制超时
				Log.e(TAG, "控制超时");
				// Clears both pending messages so no resend follows the failure, and a late reply
				// finds no timeout pending, which makes AirReceiver log and ignore it.
				AirActivity.this.handler.removeMessages(What.CTRL_RESENT_WHAT);
				AirActivity.this.handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				
				int toastId;
				// The failure text follows the step in progress: 0xff is the first learning send,
				// 0xfe a delete, isLearning the second learning send (cleared here so the next
				// reply is not read as learning), and anything else a plain control.
				if (airAction == 0xff) {// 正在学习
					toastId = R.string.learn_fail;
				}
				else if (airAction == 0xfe) {// 正在删除
					toastId = R.string.delete_fail;
				}
				else if (AirActivity.this.isLearning) {// 正在学习，红外编码重新学习
					AirActivity.this.isLearning = false;
					toastId = R.string.learn_fail;
				}
				else {
					toastId = R.string.ctrl_fail;
				}
				ToastUtil.showToast(AirActivity.this.context, toastId);
			}
			else if (msgWhat == What.CHECK_PACKETS_LOSE_WHAT) {// 检查是否有包丢失
				// Lost packets are re-requested only while the table read is still inside its
				// timeout window; once READ_TABLES_TIMEOUT_WHAT has fired or been removed, this
				// does nothing.
				if (handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)) {
					ReadTableManage.reReadLosePacket(context, handler, tables_map, null, false);
				}
			}
			else if (msgWhat == RIGHTBAR_WHAT) {
				int progress = rightBar.getProgress();
				// Snaps the bar to one of four stops by integer division: 0-24 gives 0, 25-49
				// gives 25, 50-74 gives 75 and 75-99 gives 100. Since 100/25 = 4 matches no case,
				// the bar and ORDER keep their values. Example: progress 60 gives 2, so the bar
				// moves to 75 and ORDER becomes 311000. Every case here resets all four mode
				// labels to white.
				switch (progress / 25) {
				case 0:
					rightBar.setProgress(0);
					ORDER = "311001";
					dry_tv.setTextColor(WHITE_COLOR);
					fan_tv.setTextColor(WHITE_COLOR);
					cold_tv.setTextColor(WHITE_COLOR);
					hot_tv.setTextColor(WHITE_COLOR);

					break;
				case 1:
					rightBar.setProgress(25);
					ORDER = "311002";
					dry_tv.setTextColor(WHITE_COLOR);
					fan_tv.setTextColor(WHITE_COLOR);
					cold_tv.setTextColor(WHITE_COLOR);
					hot_tv.setTextColor(WHITE_COLOR);
					break;
				case 2:
					rightBar.setProgress(75);
					ORDER = "311000";
					dry_tv.setTextColor(WHITE_COLOR);
					fan_tv.setTextColor(WHITE_COLOR);
					cold_tv.setTextColor(WHITE_COLOR);
					hot_tv.setTextColor(WHITE_COLOR);
					break;
				case 3:
					rightBar.setProgress(100);
					ORDER = "311003";
					dry_tv.setTextColor(WHITE_COLOR);
					fan_tv.setTextColor(WHITE_COLOR);
					cold_tv.setTextColor(WHITE_COLOR);
					hot_tv.setTextColor(WHITE_COLOR);
					break;
				}
				// ctrlAir runs even in the unmatched case, sending whatever ORDER already held.
				ctrlAir();
			}
			else if(msgWhat == LEFTBAR_WHAT){
				int progress = leftBar.getProgress();
				Log.i("leftSeekBar", "handleMessage()-progress=" + progress);
				// Same /25 buckets as the right bar, but each stop highlights one fan label.
				// Example: progress 30 gives 1, which snaps to 25, highlights mFan_tv and sets
				// order 311006.
				switch (progress / 25) {
				case 0:
					leftBar.setProgress(0);
					hFan_tv.setTextColor(SELECTED_COLOR);
					mFan_tv.setTextColor(WHITE_COLOR);
					lFan_tv.setTextColor(WHITE_COLOR);
					auto_fan_tv.setTextColor(WHITE_COLOR);
					ORDER = "311007";
					break;
				case 1:
					leftBar.setProgress(25);
					hFan_tv.setTextColor(WHITE_COLOR);
					mFan_tv.setTextColor(SELECTED_COLOR);
					lFan_tv.setTextColor(WHITE_COLOR);
					auto_fan_tv.setTextColor(WHITE_COLOR);
					ORDER = "311006";
					break;
				case 2:
					leftBar.setProgress(75);
					hFan_tv.setTextColor(WHITE_COLOR);
					mFan_tv.setTextColor(WHITE_COLOR);
					lFan_tv.setTextColor(SELECTED_COLOR);
					auto_fan_tv.setTextColor(WHITE_COLOR);
					ORDER = "311005";
					break;
				case 3:
					leftBar.setProgress(100);
					hFan_tv.setTextColor(WHITE_COLOR);
					mFan_tv.setTextColor(WHITE_COLOR);
					lFan_tv.setTextColor(WHITE_COLOR);
					auto_fan_tv.setTextColor(SELECTED_COLOR);
					ORDER = "311008";
					break;
				default:
					break;
				}
				ctrlAir();
			}
			else if (msgWhat == What.AC_LONG_CLICK_WHAT) {
				// Fires 1 s after a seek bar touch starts. If the finger is still down
				// (isSeekBarMoving) and ORDER is still the string captured at touch start, the
				// hold counts as a long press: airAction becomes 0xff and nextDialog opens. The
				// open dialog also keeps onStopTrackingTouch from sending a control command.
				AirActivity.this.handler.removeMessages(What.AC_LONG_CLICK_WHAT);
				Log.d(TAG, "handlemessage oldOrder="+oldOrder+" ORDER="+ORDER);
				if (isSeekBarMoving && oldOrder == ORDER ) {
					if(ac!=null){
						airAction = 0xff;
						if (nextDialog != null && !nextDialog.isShowing()) {
							nextDialog.show();
						}
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.air);
		context = this;
		airReceiver = new AirReceiver();
		// The receiver stays registered until onDestroy unregisters it, so every reply broadcast
		// under Constat.AIR_ACTION reaches AirReceiver while the screen exists.
		BroadcastUtil.recBroadcast(airReceiver, context, Constat.AIR_ACTION);

		deviceInfoDao = new DeviceInfoDao(context);
		deviceInfraredDao = new DeviceInfraredDao(context);
		rooms_list = new RoomDao(context).selAllRoom();
		// With no room chosen yet, the first room becomes current; if there are no rooms at all,
		// ROOMNO stays -1 and the device query below runs with it.
		if (Constat.ROOMNO == -1) {
			if (rooms_list.size() > 0)
				Constat.ROOMNO = rooms_list.get(0).getRoomNo();
		}

		airName_tv = (TextView) findViewById(R.id.airName_tv);
		// isHasAir and AirPos are static, so they are reset here rather than carried over from an
		// earlier instance.
		isHasAir = false;
		airName_tv.setText("");
		AirPos = 0;
		// Device type 5 selects air conditioners. When the room has none, ac stays null and
		// isHasAir false, which ctrlAir and LearnLongClick check.
		air_list = deviceInfoDao.queryDeviceInfoByDeviceTypeAndRoomNo(5,
				Constat.ROOMNO);
		int size = air_list.size();
		if (size == 0) {
			ToastUtil.showToast(context, R.string.noAir);
		}
		else {
			isHasAir = true;
			ac = air_list.get(0);
			airName_tv.setText(ac.getDeviceName());
			setAirView();
		}
		// initTempSize must run first, because initAirView calls setTempView, whose TextViews are
		// sized from tempW, tempH and their selected counterparts.
		initTempSize();
		initAirView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this screen as the active one in the application object each time it comes to the
		// front.
		ZalletorApplication.getInstance().setActivityFlag(Constat.AIRACTIVITY);
	}
	public void ctrlAir(View v) {
		// The clicked view's tag must be the order string; it becomes ORDER before the shared send
		// path runs.
		ORDER = (String) v.getTag();
		ctrlAir();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops every pending resend, timeout and long-press message and every posted scroll
		// runnable, so none of them runs against this finished instance.
		handler.removeCallbacksAndMessages(null);
		PopupWindowUtil.disPopup(popupWindow);
		BroadcastUtil.unregisterBroadcast(airReceiver, context);
	}

	public void showHideAir(View v) {
		// The previous arrow steps back and any other view steps forward. Both stop at the list
		// ends without wrapping; e.g. with three devices and AirPos 2, a forward tap changes
		// nothing.
		if (v.getId() == R.id.previouCurtain_iv) {
			if (AirPos > 0) {
				AirPos--;
				isHasAir = true;
				ac = air_list.get(AirPos);
				airName_tv.setText(ac.getDeviceName());
				setAirView();
			}
		}
		else {// 点击
			int airCount = air_list.size();
			if (airCount > 0) {
				if (AirPos + 1 < airCount) {// 标志为小于设备数量
					AirPos++;
					isHasAir = true;
					ac = air_list.get(AirPos);
					airName_tv.setText(ac.getDeviceName());
					setAirView();
				}
			}
		}
	}

	private void setAirView() {}
	/**
	 * 升高或降低温度
	 */
	public void tempCtrl(View v) {
		boolean isNeedScroll = false;
		if (v.getId() == R.id.add_ib) {
			// Temperature stays within 16 to 30; at either limit nothing is redrawn or sent, e.g.
			// temp 30 plus add leaves temp at 30.
			if (temp < 30) {
				temp += 1;
				isNeedScroll = true;
			}
		}
		else {
			if (temp > 16) {
				temp -= 1;
				isNeedScroll = true;
			}
		}
		Log.d("temp", "temperature="+temp);
		if (isNeedScroll) {
			setTempView();
			// The scroll waits 100 ms so the rebuilt list can lay out. The offset is (temp-16)
			// rows of tempH plus a small margin cha: on a 640-pixel-high screen tempH is 60 and
			// cha is 7, so temp 20 scrolls to 4*60+7 = 247.
			handler.postDelayed(new Runnable() {
			
				@Override
				public void run() {
					int cha = ScreenPixel.SCREEN_HEIGHT*7/640;
					temp_sv.smoothScrollTo(0, (temp-16)*tempH+cha);
				}
			}, 100);
			// Temperature orders are "3110" plus the degrees, e.g. 25 gives 311025, matching the
			// tags set in getTempView.
			ORDER = "3110" +temp;
			ctrlAir();
		}
	}
	
	/**
	 * 选择房间
	 */
	public void selectRoom(View v) {
		if (rooms_list == null || rooms_list.size() == 0) {
			ToastUtil.showToast(context, R.string.noRoom);
			Log.e(TAG, "没有房间");
			return;
		}
		View view = LayoutInflater.from(context).inflate(R.layout.select_room_popup, null);
		ListView selectRoom_lv = (ListView) view.findViewById(R.id.selectRoom_lv);
		SelectRoomAdapter selectRoomAdapter = new SelectRoomAdapter(context, rooms_list);
		selectRoom_lv.setAdapter(selectRoomAdapter);

		// Position and size are scaled from a 960 by 640 layout; e.g. on a 960-wide screen the
		// popup starts at x = 692 and is 254 wide.
		int x = ScreenPixel.SCREEN_WIDTH*692/960;
		int y = ScreenPixel.SCREEN_HEIGHT*66/640;
		int width = ScreenPixel.SCREEN_WIDTH*254/960;
		int height = ScreenPixel.SCREEN_HEIGHT*241/640;
		popupWindow = null;
		popupWindow = new PopupWindow(view, width, height);
		PopupWindowUtil.initPopup(popupWindow, context.getResources().getDrawable(R.drawable.popup_bg));
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);

	}

	public void selRoom(View v) {
		// The tapped view's tag must be an Integer index into rooms_list. The chosen room becomes
		// the static Constat.ROOMNO, so it is also the room this screen opens with next time.
		int roomIndex = (Integer) v.getTag();
		Room room = rooms_list.get(roomIndex);
		Constat.ROOMNO = room.getRoomNo();
		airName_tv.setText("");
			
		// The device list is reloaded for the new room and the position is reset to its first
		// entry.
		AirPos = 0;
		air_list.clear();
		air_list = null;
		air_list = deviceInfoDao.queryDeviceInfoByDeviceTypeAndRoomNo(5,
				Constat.ROOMNO);
		int size = air_list.size();
		if (size == 0) {
			isHasAir = false;
			ac = null;
			ToastUtil.showToast(context, R.string.noAir);
		}
		else {
			isHasAir = true;
			ac = air_list.get(0);
			airName_tv.setText(ac.getDeviceName());
			setAirView();
		}
		PopupWindowUtil.disPopup(popupWindow);
	}

	public void back(View v) {
		onDestroy();
		finish();
	}
	
	
	/**
	 * 处理表格传过来的数据(每一个表都获取完了才直接往下进行)
	 */
	private void processReceData(byte[] receData) {
		Log.i(TAG, "start processReceData()");
		// Packet layout read here: length at offset 2, table number at 8 and packet number at 10
		// (both via byte2Int2), and the end flag in byte 12, where 0 marks the last packet.
		int packageLen = StringUtil.byte2Int(receData, 2);
		int tableNo = StringUtil.byte2Int2(receData, 8);
		int packetNum = StringUtil.byte2Int2(receData, 10);
		int endFlag = receData[12] & 0xff;
		Log.i(TAG, "processReceData()-packageLen=" + packageLen + ",tableNo=" + tableNo + ",packetNum=" + packetNum
				+ ",endFlag=" + endFlag);
		// Table 1 skips the duplicate check. For other tables, a packet number already in the
		// table's map is ignored, so a resent packet is not parsed twice.
		if (tableNo != 1) {// 版本表只有一个包
			HashMap<Integer, Integer> map = tables_map.get(tableNo);
			if (map != null && map.containsKey(packetNum)) {
				Log.e(TAG, tableNo + "表的第" + packetNum + "个包已经读取过！");
				return;
			}
		}
		else {
			handler.removeMessages(2);
		}
		// Only table 5 is parsed, by ReadTableManage.dealDeviceInfrared; packets of other tables
		// are still counted below.
		switch (tableNo) {
			case 5:
				ReadTableManage.dealDeviceInfrared(receData, packageLen, context);
				break;
			default:
				break;
		}
		Log.e(TAG, "处理完第" + packetNum + "个数据包,endFlag=" + endFlag + ",tableNo=" + tableNo);
		// Tables 2 to 9 are tracked: each packet number is stored under itself, and the last
		// packet's number is also stored under key -1. If this table has no inner map, put throws,
		// the exception is logged, and the null test below skips the completion check.
		if (tableNo != 1 && tableNo <= 9){
			HashMap<Integer, Integer> packets_map = tables_map.get(tableNo);
			try {
				packets_map.put(packetNum, packetNum);
				if (endFlag == 0)
					packets_map.put(-1, packetNum);
				tables_map.put(tableNo, packets_map);// 存入MAP中，下次用
			}
			catch (Exception e) {
				Log.i(TAG, "processReceData()-packets_map=" + packets_map + ",tableNo=" + tableNo + ",tables_map.size()="
						+ tables_map.size());
				e.printStackTrace();
			}
			
			// 判断是否读取完，发送下一条读取指令
			if (packets_map != null && packets_map.containsKey(-1)) {
				// The read is complete when the number of distinct packets equals the last packet
				// number plus one, i.e. packets numbered from 0. Example: packets 0, 1, 2, 3 with
				// the last one 3 give keys 0..3 and -1, size 5, and 5 - 2 = 3 matches.
				int packetsCount = packets_map.size()-2;// 减的2是因为集合中存在key为-1的元素，代表总包个数。
				if (packetsCount == packets_map.get(-1)) {// 已经读取完了所有包
					tables_map.remove(tableNo);
					Log.i(TAG, "读取完[" + Table.getTableNameByTableNo(tableNo) + "]");
					// Only when every requested table has been removed from tables_map is the
					// infrared record rebuilt and the add request sent again. In this class, that
					// read is started by a 'tm' reply of 0xfb.
					if (tables_map.size() == 0) {
						Log.e(TAG, "***************所有表数据包都处理完***************");
						handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
						handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
						// Builds a fresh record for the current device and ORDER, passing the
						// numbers already stored to Tools.getAvailableIndex for both
						// deviceInfraredNo and irNo; list stays null if its query throws.
						TableManage tableManage = new TableManage();
						deviceInfrared = null;
						if (deviceInfrared == null)
							deviceInfrared = new DeviceInfrared();
						List<Integer> list = null;
						try {
							list = deviceInfraredDao.selAllDeviceInfraredNos();
						}
						catch (Exception e1) {
							e1.printStackTrace();
						}
						int index = Tools.getAvailableIndex(list);
						deviceInfrared.setDeviceInfraredNo(index);

						int infraredDeviceNum = ac.getDeviceInfoNo();
						deviceInfrared.setDeviceIndex(infraredDeviceNum);
						List<Integer> irNoList = new ArrayList<Integer>();
						List<DeviceInfrared> deviceInfrareds = deviceInfraredDao.selAllDeviceInfrared();
						for (int i = 0; i < deviceInfrareds.size(); i++) {
							irNoList.add(deviceInfrareds.get(i).getIrNo());
						}
						int irNo = Tools.getAvailableIndex(irNoList);
						deviceInfrared.setIrNo(irNo);
						deviceInfrared.setOrder(ORDER);
						try {
							// The add request gets the same resend (1 s over UDP, 3 s otherwise)
							// and timeout (2 s or 5 s) as a control command; the 'tm' reply clears
							// both.
							ctrlCmd = tableManage.getTableManagementReq(0, deviceInfrared, "deviceInfrared");
							handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT,
									MinaService.getSocketType() == SocketType.UDP ? 1000 : 3000);
							handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT,
									MinaService.getSocketType() == SocketType.UDP ? 2000 : 5000);
							int flag = MinaService.send(ctrlCmd);
							if (flag != 0) {
								MinaService.send(ctrlCmd);
							}
						}
						catch (UnsupportedEncodingException e2) {
							e2.printStackTrace();
						}
						// Returning here skips re-arming the packet checks below, because the read
						// is finished.
						return;
					}
				}
			}
			// Messages 9 and 10 are re-armed after every packet that does not complete the read.
			handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
			handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, MinaService.getSocketType() == SocketType.UDP ? 2000 : 3000);
			handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
			handler.sendEmptyMessageDelayed(What.READ_TABLES_TIMEOUT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 2000 : 3000);
		}
	}
	
	/**
	 * 控制空调
	 */
	private void ctrlAir() {
			// checkNet returning -1 means no network; nothing is sent and no messages are armed.
			if (NetUtil.checkNet(context) == -1) {
				ToastUtil.showToast(context, R.string.net_error);
				Log.e(TAG, "无网络");
				return;
			}
			else if (!isHasAir) {// 没有空调，弹出提示信息
				ToastUtil.showToast(context, R.string.noAir);
				return;
			}
			// The order must already have a learned infrared record for this device; without one,
			// only a toast is shown and nothing is sent.
			DeviceInfrared deviceInfrared = deviceInfraredDao.selectAcByDeviceInfoNo(ac.getDeviceInfoNo(), ORDER);
			if (deviceInfrared == null) {
				ToastUtil.showToast(context, R.string.no_ir);
			}
			else {
				airAction = deviceInfrared.getIrNo();
				Log.d(TAG, "控制的设备编号:"+ac.getDeviceInfoNo()+ " order:"+ORDER + " 红外码编号:"+airAction);
				// Any resend or timeout from an earlier command is cancelled first, so its failure
				// toast cannot land on this command.
				handler.removeMessages(What.CTRL_RESENT_WHAT);
				handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				popupWindow = null;
				popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);
			
				// Resend (1 s over UDP, 3 s otherwise) and timeout (2 s or 5 s) are armed before
				// the send, because AirReceiver accepts a 'dc' reply only while the timeout is
				// pending. In both cases the timeout comes after the resend, so one resend goes
				// out before failure is reported.
				new Thread() {
				
					@Override
					public void run() {
						handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT,
								MinaService.getSocketType() == SocketType.UDP ? 1000 : 3000);
						handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT,
								MinaService.getSocketType() == SocketType.UDP ? 2000 : 5000);
						// Command type 3 carries the IR number held in airAction; the send is
						// tried a second time at once when the first returns nonzero.
						AirActivity.this.ctrlCmd = CmdManage.getCtrlCmd(3, airAction);
						int sendRet = MinaService.send(AirActivity.this.ctrlCmd);
						if (sendRet != 0) {
							MinaService.send(AirActivity.this.ctrlCmd);
						}
					}
				}.start();
			}
	}
	
	private void initTempSize()
	{
		// Scaled from a 960 by 640 layout, where an entry is 179 by 60; selected and plain entries
		// get the same box.
		tempW = ScreenPixel.SCREEN_WIDTH*179/960;
		tempH = ScreenPixel.SCREEN_HEIGHT*60/640;
		
		selectedTempW = ScreenPixel.SCREEN_WIDTH*179/960;
		selectedTempH = ScreenPixel.SCREEN_HEIGHT*60/640;
	}

	private void initAirView() {
		leftBar = (verSeekBar) findViewById(R.id.left_seekbar);
		// Both bars share isSeekBarMoving, which their listeners set while a finger is down.
		leftBar.setOnSeekBarChangeListener(new LeftBarListener());
		rightBar = (verSeekBar) findViewById(R.id.right_seekbar);
		rightBar.setOnSeekBarChangeListener(new RightBarListener());

		// The starting highlight is hFan_tv and dry_tv; nothing here reads the device's state.
		hFan_tv = (TextView) findViewById(R.id.hFan_tv);
		hFan_tv.setTextColor(SELECTED_COLOR);
		mFan_tv = (TextView) findViewById(R.id.mFan_tv);
		mFan_tv.setTextColor(WHITE_COLOR);
		lFan_tv = (TextView) findViewById(R.id.lFan_tv);
		lFan_tv.setTextColor(WHITE_COLOR);
		auto_fan_tv = (TextView) findViewById(R.id.auto_fan_tv);
		auto_fan_tv.setTextColor(WHITE_COLOR);
		
		dry_tv = (TextView) findViewById(R.id.dry_tv);
		dry_tv.setTextColor(SELECTED_COLOR);
		fan_tv = (TextView) findViewById(R.id.fan_tv);
		fan_tv.setTextColor(WHITE_COLOR);
		cold_tv = (TextView) findViewById(R.id.cold_tv);
		cold_tv.setTextColor(WHITE_COLOR);
		hot_tv = (TextView) findViewById(R.id.hot_tv);
		hot_tv.setTextColor(WHITE_COLOR);

		temp_sv = (AirScroView) findViewById(R.id.temp_sv);
		// SelectTempListener snaps the scroll to a whole row and sends that temperature when the
		// finger lifts.
		temp_sv.setOnTouchListener(new SelectTempListener());
		temp_ll = (LinearLayout) findViewById(R.id.temp_ll);
		
		learnLongClick = new LearnLongClick();
		currentTempClick = new CurrentTempClick();

		// Long-pressing any of these buttons starts learning for the order in its tag, so each
		// button's tag must be an order string.
		autoFanBtn = (Button) findViewById(R.id.autoFan_btn);
		autoFanBtn.setOnLongClickListener(learnLongClick);
		powerOnBtn = (Button) findViewById(R.id.powerOn_btn);
		powerOnBtn.setOnLongClickListener(learnLongClick);
		powerOffBtn = (Button) findViewById(R.id.powerOff_btn);
		powerOffBtn.setOnLongClickListener(learnLongClick);
		stopFanBtn = (Button) findViewById(R.id.stopFan_btn);
		stopFanBtn.setOnLongClickListener(learnLongClick);
		
		
		// Both learning dialogs are centred and sized from a 960 by 640 layout to 564 by 385.
		int width = ScreenPixel.SCREEN_WIDTH*564/960;
		int height = ScreenPixel.SCREEN_HEIGHT*385/640;
		View next_v = LayoutInflater.from(context).inflate(R.layout.tv_learn1, null);
		View ok_v = LayoutInflater.from(context).inflate(R.layout.tv_learn2, null);

		nextDialog = new Dialog(context, R.style.Dialog);
		nextDialog.setContentView(next_v);
		okDialog = new Dialog(context, R.style.Dialog);
		okDialog.setContentView(ok_v);
		// 获取窗口管理实例
		Window dialogWindow = nextDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取窗口属性
		// 窗口居中显示
		dialogWindow.setGravity(Gravity.CENTER);
		lp.width = width; // 窗口宽度
		lp.height = height; // 窗口高度
		dialogWindow.setAttributes(lp); // 属性设置到窗口中

		// 获取窗口管理实例
		Window dialogWindow2 = okDialog.getWindow();
		WindowManager.LayoutParams lp2 = dialogWindow2.getAttributes(); // 获取窗口属性
		// 窗口居中显示
		dialogWindow2.setGravity(Gravity.CENTER);
		lp2.width = width; // 窗口宽度
		lp2.height = height; // 窗口高度
		dialogWindow2.setAttributes(lp2); // 属性设置到窗口中
		
		// Builds the temperature list, then scrolls to the stored temp after 100 ms, the same way
		// tempCtrl does.
		setTempView();
		handler.postDelayed(new Runnable() {
		
			@Override
			public void run() {
				int cha = ScreenPixel.SCREEN_HEIGHT*7/640;
				temp_sv.smoothScrollTo(0, (temp-16)*tempH+cha);	
			}
		}, 100);
	}
	
	/**
	 * 初始化
	 */
	private void setTempView() {
		try{
			temp_ll.removeAllViews();
		}catch(Exception e){
		}

		// An invisible spacer at each end surrounds 15 entries for 16 to 30, 17 views in all, and
		// only the entry equal to temp is drawn as selected. Since every row is tempH high, the
		// scroll offset (temp-16)*tempH lands the chosen entry one row below the top, after the
		// leading spacer.
		temp_ll.addView(getTempView(-1, false));
		for (int i = 16; i < 31; i++) {
			temp_ll.addView(getTempView(i, i == temp ? true : false));
		}
		temp_ll.addView(getTempView(-1, false));
	}
	

	/**
	 * Temperature view 
	 */
	private TextView getTempView(int temp, boolean isSelected) {
		// The parameter temp shadows the static field. The tag "3110"+temp is the order that
		// LearnLongClick learns for this entry; the spacers get "3110-1" but stay invisible.
		TextView textView = new TextView(getApplicationContext());
		textView.setTag("3110"+temp);
		textView.setOnClickListener(currentTempClick);
		textView.setOnLongClickListener(learnLongClick);
		textView.setLayoutParams(new RelativeLayout.LayoutParams(selectedTempW, selectedTempH));
		if (temp != -1) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(temp+"");
			textView.setTypeface(null, Typeface.BOLD);
			if (isSelected) {
				textView.setLayoutParams(new RelativeLayout.LayoutParams(selectedTempW, selectedTempH));
				// 0xff0099ff is the same value as SELECTED_COLOR, and 0xffb4b4b4 the same as
				// GRAY_COLOR.
				textView.setTextColor(0xff0099ff);
				textView.setTextSize(28);
			}
			else {
				textView.setLayoutParams(new RelativeLayout.LayoutParams(tempW, tempH));
				textView.setTextColor(0xffb4b4b4);
				textView.setTextSize(20);
			}
			textView.setBackgroundDrawable(null);
			textView.setGravity(Gravity.CENTER);
		}
		else {
			textView.setVisibility(View.INVISIBLE);
		}
		return textView;
	}
	
	/**
	 * 点击确定键
	 * @param view
	 */
	public void doNext(View view){	
		// ac must be non-null here. An existing record for this device and ORDER means the code is
		// being relearned and no add request is needed; otherwise a new record is prepared and
		// isButtonFirstLearn tells addInfraredRecord to send it.
		deviceInfrared = deviceInfraredDao.selectAcByDeviceInfoNo(ac.getDeviceInfoNo(), ORDER);
		if (deviceInfrared == null) {
			isButtonFirstLearn = true;
			deviceInfrared = new DeviceInfrared();
			List<Integer> list = null;
			try {
				list = deviceInfraredDao.selAllDeviceInfraredNos();
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
			int index = Tools.getAvailableIndex(list);
			deviceInfrared.setDeviceInfraredNo(index);
			deviceInfrared.setDeviceIndex(ac.getDeviceInfoNo());
			// irNo stays 1 only when fetching or picking the IR numbers throws.
			int irNo = 1;
			try {
				irNo = Tools.getAvailableIndex(deviceInfraredDao.selAllIrNos());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			deviceInfrared.setIrNo(irNo);
			deviceInfrared.setOrder(ORDER);
		}
		else {
			isButtonFirstLearn = false;
		}
		Log.e(TAG, "doNext() isButtonFirstLearn=" + isButtonFirstLearn);
		handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(popupWindow);
		popupWindow = null;
		popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);

		// Sends the command for airAction, 0xff as set by the long press, with the usual resend
		// and timeout; its successful 'dc' reply makes AirReceiver send the second command with
		// the record's IR number.
		new Thread() {

			@Override
			public void run() {

				ctrlCmd = CmdManage.getCtrlCmd(3, airAction);
				handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT,
						MinaService.getSocketType() == SocketType.UDP ? 1000 : 3000);
				handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT,
						MinaService.getSocketType() == SocketType.UDP ? 2000 : 5000);
				ctrlCmd = CmdManage.getCtrlCmd(3, airAction);
				int sendRet = MinaService.send(ctrlCmd);
				if (sendRet != 0) {
					MinaService.send(ctrlCmd);
				}
			}
		}.start();
	}
	/**
	 * 关闭学习对话框
	 * @param view
	 */
	public void doCloseInfraredLearn(View view){
		// Only closes the dialog; airAction keeps 0xff until the next control command overwrites
		// it.
		if (nextDialog != null && nextDialog.isShowing()) {
			nextDialog.dismiss();
		}
	}
	
	/**
	 * 确定学习成功
	 * @param view
	 */
	public void addInfraredRecord(View view) {
		try {
			// A new record is sent as a table add request, and the dialog stays open until the
			// 'tm' reply reports success; a relearned code already has its record, so the dialog
			// just closes.
			if (isButtonFirstLearn) {
				TableManage tableManage = new TableManage();
				ctrlCmd = tableManage.getTableManagementReq(0, deviceInfrared, "deviceInfrared");
				handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT,
						MinaService.getSocketType() == SocketType.UDP ? 1000 : 3000);
				handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT,
						MinaService.getSocketType() == SocketType.UDP ? 2000 : 5000);
				System.out.println("添加的红外记录：" + deviceInfrared);
				int flag = MinaService.send(ctrlCmd);
				if (flag != 0) {
					MinaService.send(ctrlCmd);
				}
			}
			else {
				if (okDialog != null & okDialog.isShowing()) {
					okDialog.dismiss();
				}
				ToastUtil.showToast(context, R.string.learn_success);
			}
		}
		catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * 取消学习
	 * @param view
	 */
	public void caneceAddInfraredRecord(View view){
		// Only closes the dialog; no add request is sent from here, so the prepared record is not
		// stored.
		if (okDialog != null && okDialog.isShowing()) {
			okDialog.dismiss();
		}
	}
	
	private class AirReceiver extends BroadcastReceiver {

		private byte[]	buf;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-接收到广播");
			int flag = intent.getIntExtra("flag", -1);
			buf = intent.getByteArrayExtra("receData");
			if (flag == 0xff) {// 数据传递
				if (buf == null) {// 数据处理过了
					return;
				}
				
				// Reply layout used here: bytes 4 and 5 hold a two-letter command pair ('dc', 'tm'
				// or 'rt'), and byte 7 holds the status.
				char first = (char) (buf[4] & 0xff);// cmdType
				char second = (char) (buf[5] & 0xff);// 设备类型
				if (first == 'd' && second == 'c') {// DC指令
					// A 'dc' reply counts only while the control timeout is pending; once it has
					// fired, or when no command is waiting, the reply is just logged.
					if (handler.hasMessages(What.CTRL_TIMEOUT_WHAT)) {
						AirActivity.this.handler.removeMessages(What.CTRL_RESENT_WHAT);
						AirActivity.this.handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
						PopupWindowUtil.disPopup(popupWindow);

						int status = buf[7] & 0xff;
						int toastId = -1;// toast 内容的resId
						if (status == 0) {// 成功
							// First learning send succeeded: on a worker thread, isLearning is set
							// and after 2 s the second command goes out with the prepared record's
							// IR number, armed with a timeout but no resend; returning skips the
							// toast.
							if (airAction == 0xff) {// 学习发送0x03后再发送0xff(学习)
								new Thread() {

									@Override
									public void run() {
										AirActivity.this.isLearning = true;
										try {
											Thread.sleep(2000L);
										}
										catch (InterruptedException e) {
											e.printStackTrace();
										}
										airAction = AirActivity.this.deviceInfrared.getIrNo();// 带学习的红外编码
										handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT,
												MinaService.getSocketType() == SocketType.UDP ? 2000 : 5000);
										AirActivity.this.ctrlCmd = CmdManage.getCtrlCmd(3, airAction);
										int sendRet = MinaService.send(AirActivity.this.ctrlCmd);
										if (sendRet != 0) {
											MinaService.send(AirActivity.this.ctrlCmd);
										}
									}
								}.start();
								return;
							}
							else if (airAction == 0xfe) {// 删除
								toastId = R.string.delete_success;
							}
							else if (isLearning) {// 学习直接发送0x03
								// Second learning send succeeded: nextDialog closes and okDialog
								// asks the user to confirm the learned code, and the return skips
								// the toast.
								AirActivity.this.isLearning = false;
								if (nextDialog != null && nextDialog.isShowing())
									nextDialog.dismiss();

								if (okDialog != null && !okDialog.isShowing()) {
									okDialog.show();
									return;
								}
							}
							else {
								toastId = R.string.ctrl_success;
							}
						}
						else {// 失败
							if (airAction == 0xff) {
								toastId = R.string.learn_fail;
							}
							else if (airAction == 0xfe) {
								toastId = R.string.delete_fail;
							}
							else if (isLearning) {
								AirActivity.this.isLearning = false;
								toastId = R.string.learn_fail;
							}
							else {
								toastId = R.string.ctrl_fail;
							}
						}
						ToastUtil.showToast(context, toastId);
					}
					else {
						Log.e(TAG, "过了控制超时时间");
					}
				}
				// 'tm' answers the add request; its resend and timeout are cleared whatever the
				// status.
				if (first == 't' && second == 'm') {
					int retResult = buf[7] & 0xff;
					Log.d(TAG, "返回tm结果["+retResult+"]");
					System.out.println("检测是否有数据返回");
					AirActivity.this.handler.removeMessages(What.CTRL_RESENT_WHAT);
					AirActivity.this.handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
					if (retResult == 0) {// 成功
						// Success confirms the add request, so the record sent (prepared in doNext,
						// or rebuilt after a re-read) is stored locally only at this point.
						try {
							deviceInfraredDao.insDeviceInfrared(deviceInfrared);
						}
						catch (Exception e1) {
							e1.printStackTrace();
						}
						if (okDialog != null & okDialog.isShowing()) {
							okDialog.dismiss();
						}
						ToastUtil.showToast(context, R.string.learn_success);
					}
					else if (retResult == 0xfb) {// 需要重新读取红外表
						// 0xfb starts a fresh read of table 5 with an emptied tables_map. The
						// packets come back as 'rt', and processReceData rebuilds and resends the
						// add request once they are complete.
						if (tables_map == null)
							tables_map = new HashMap<Integer, HashMap<Integer, Integer>>();
						else
							tables_map.clear();
						ReadTableManage.readTables(context, handler, tables_map, new int[] {5});
					}
				}
				else if (first == 'r' && second == 't') {// 表格信息
					// Table packets are taken only while the read timeout is pending. Both read
					// messages are cleared here, and processReceData re-arms them for the tables
					// it tracks unless the read is complete.
					if (AirActivity.this.handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)) {
						AirActivity.this.handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
						AirActivity.this.handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
						byte[] bs = new byte[buf.length];
						System.arraycopy(buf, 0, bs, 0, buf.length);
						AirActivity.this.processReceData(bs);
					}
				}
			}
		}
	}

	/**
	 * Slide bar
	 *
	 */
	private class LeftBarListener implements verSeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(verSeekBar vBar, int progress, boolean fromUser) {
			// While a finger is down, the label and ORDER follow the bar in bands: up to 20 gives
			// hFan_tv with 311007, up to 50 mFan_tv with 311006, up to 80 lFan_tv with 311005, and
			// above that auto_fan_tv with 311008. These bands differ from the /25 buckets in the
			// handler; e.g. progress 22 gives 311006 here but case 0 there.
			Log.d("leftSeekBar", "onProgressChanged()-progress=" + progress);
			if(isSeekBarMoving == true){
				leftBar.setProgress(progress);
				if (progress <= 20) {
					hFan_tv.setTextColor(SELECTED_COLOR);
					mFan_tv.setTextColor(WHITE_COLOR);
					lFan_tv.setTextColor(WHITE_COLOR);
					auto_fan_tv.setTextColor(WHITE_COLOR);
					ORDER = "311007";
				}
				else if (progress <= 50) {
					hFan_tv.setTextColor(WHITE_COLOR);
					mFan_tv.setTextColor(SELECTED_COLOR);
					lFan_tv.setTextColor(WHITE_COLOR);
					auto_fan_tv.setTextColor(WHITE_COLOR);
					ORDER = "311006";
				}
				else if (progress <= 80) {
					hFan_tv.setTextColor(WHITE_COLOR);
					mFan_tv.setTextColor(WHITE_COLOR);
					lFan_tv.setTextColor(SELECTED_COLOR);
					auto_fan_tv.setTextColor(WHITE_COLOR);
					ORDER = "311005";
				}
				else{
					hFan_tv.setTextColor(WHITE_COLOR);
					mFan_tv.setTextColor(WHITE_COLOR);
					lFan_tv.setTextColor(WHITE_COLOR);
					auto_fan_tv.setTextColor(SELECTED_COLOR);
					ORDER = "311008";
				}
			}
			
		}

		@Override
		public void onStartTrackingTouch(verSeekBar vBar) {
			// Touch start arms the 1 s long-press check and records the starting order in both
			// oldOrder and ORDER with the same bands, so the handler can tell whether ORDER has
			// changed before the second passes.
			int progress = vBar.getProgress();
			isSeekBarMoving = true;
			Log.i("leftSeekBar", "onStartTrackingTouch()-progress=" + progress);
			pressTime = System.currentTimeMillis();
			AirActivity.this.handler.removeMessages(What.AC_LONG_CLICK_WHAT);
			AirActivity.this.handler.sendEmptyMessageDelayed(What.AC_LONG_CLICK_WHAT, 1000);
			if (progress <= 20) {
				oldOrder = "311007";
				ORDER = "311007";
			}
			else if (progress <= 50) {
				oldOrder = "311006";
				ORDER = "311006";
			}
			else if (progress <= 80) {
				oldOrder = "311005";
				ORDER = "311005";
			}
			else{
				oldOrder = "311008";
				ORDER = "311008";
			}
			Log.d(TAG, "oldOder["+oldOrder+"] ORDER["+ORDER+"]");
		}

		@Override
		public void onStopTrackingTouch(verSeekBar vBar) {
			// Releasing snaps the bar to 0, 25, 75 or 100 and sends the order, unless nextDialog
			// is open because the hold started learning. The snapped positions fall back into the
			// same bands on the next touch: 25 is within 50 and 75 within 80.
			int progress = vBar.getProgress();
			Log.i("leftSeekBar", "onStopTrackingTouch()-progress=" + progress);
			isSeekBarMoving = false;
				if (progress <= 20) {
					ORDER = "311007";
					leftBar.setProgress(0);
				}
				else if (progress <= 50) {
					ORDER = "311006";
					leftBar.setProgress(25);
				}else if (progress <= 80) {
					ORDER = "311005";
					leftBar.setProgress(75);
				}
				else{
					ORDER = "311008";
					leftBar.setProgress(100);
				}
				Log.d(TAG, "onStopTrackingTouch oldOrder="+oldOrder+" ORDER="+ORDER);
				
				if (nextDialog != null && !nextDialog.isShowing()) {
					ctrlAir();
				}
		}
	}
	
	/**
	 * Mode bar with the same bands as the fan bar: up to 20 gives dry_tv with 311001, up to 50
	 * fan_tv with 311002, up to 80 cold_tv with 311000, and above that hot_tv with 311003.
	 */
	private class RightBarListener implements verSeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(verSeekBar vBar, int progress, boolean fromUser) {
			Log.d("rightBar", "onProgressChanged()-progress=" + progress+" fromUser="+fromUser);
			
			if (isSeekBarMoving == true) {
				rightBar.setProgress(progress);
				if (progress <= 20) {
					dry_tv.setTextColor(SELECTED_COLOR);
					fan_tv.setTextColor(WHITE_COLOR);
					cold_tv.setTextColor(WHITE_COLOR);
					hot_tv.setTextColor(WHITE_COLOR);
					ORDER = "311001";
				}
				else if (progress <= 50) {
					dry_tv.setTextColor(WHITE_COLOR);
					fan_tv.setTextColor(SELECTED_COLOR);
					cold_tv.setTextColor(WHITE_COLOR);
					hot_tv.setTextColor(WHITE_COLOR);
					ORDER = "311002";
				}
				else if(progress <= 80){
					dry_tv.setTextColor(WHITE_COLOR);
					fan_tv.setTextColor(WHITE_COLOR);
					cold_tv.setTextColor(SELECTED_COLOR);
					hot_tv.setTextColor(WHITE_COLOR);
					ORDER = "311000";
				}
				else{
					dry_tv.setTextColor(WHITE_COLOR);
					fan_tv.setTextColor(WHITE_COLOR);
					cold_tv.setTextColor(WHITE_COLOR);
					hot_tv.setTextColor(SELECTED_COLOR);
					ORDER = "311003";
				}
			}
		}

		@Override
		public void onStartTrackingTouch(verSeekBar vBar) {
			// Same long-press arming and starting-order capture as the fan bar.
			int progress = vBar.getProgress();
			isSeekBarMoving = true;
			Log.i("rightBar", "onStartTrackingTouch()-progress=" + progress);
			pressTime = System.currentTimeMillis();
			AirActivity.this.handler.removeMessages(What.AC_LONG_CLICK_WHAT);
			AirActivity.this.handler.sendEmptyMessageDelayed(What.AC_LONG_CLICK_WHAT, 1000);
			if (progress <= 20) {
				oldOrder = "311001";
				ORDER = "311001";
			}
			else if (progress <= 50) {
				oldOrder = "311002";
				ORDER = "311002";
			}
			else if(progress <= 80){
				oldOrder = "311000";
				ORDER = "311000";
			}
			else
			{
				oldOrder = "311003";
				ORDER = "311003";
			}
			Log.d(TAG, "初始order:"+oldOrder);
		
		}

		@Override
		public void onStopTrackingTouch(verSeekBar seekBar) {
			// Same snapping and sending as the fan bar; e.g. progress 65 gives cold_tv's order
			// 311000, and the bar moves to 75.
			int progress = seekBar.getProgress();
			Log.i("rightBar", "onStopTrackingTouch()-progress=" + progress);

			isSeekBarMoving = false;
			if (progress <= 20) {
					ORDER = "311001";
					rightBar.setProgress(0);
			}
			else if (progress <= 50) {
				ORDER = "311002";
				rightBar.setProgress(25);
			}
			else if(progress <= 80){
				ORDER = "311000";
				rightBar.setProgress(75);
			}
			else{
				ORDER = "311003";
				rightBar.setProgress(100);
			}
			
			if (nextDialog != null && !nextDialog.isShowing()) {
				ctrlAir();
			}
		
		}
	}
	
	/**
	 * touch scrollView
	 *
	 */
	private class SelectTempListener implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.d(TAG, "SelectTempListener ACTION_UP");
				// After 100 ms the scroll position is divided by the row height to get a row
				// index, and the temperature becomes index + 16. Example with tempH 60: scrollY
				// 250 gives index 4 remainder 10, so temp 20, and the view snaps to 4*60 + cha.
				// The remainder is dropped, so scrollY 299 still gives 20.
				handler.postDelayed(new Runnable() {
					
                    @Override
                    public void run() {
						int Y = v.getScrollY();
					    int shang = Y/tempH;
					    int yu = Y%tempH;
					    Log.d("temp", "Y="+Y+",tempH="+tempH+",shang="+shang+",yu="+yu);
					    int cha = ScreenPixel.SCREEN_HEIGHT*7/640;
					    temp_sv.smoothScrollTo(0, tempH*(shang)+cha);
					    temp = shang+16;
					    setTempView();
					    ORDER = "3110"+temp;
					    ctrlAir();
                    }
                }, 100);
			}
			// Returning false leaves the scroll view to handle the touch itself, so scrolling and
			// flinging still work.
			return false;
		}	
	}

	public class LearnLongClick implements View.OnLongClickListener
	{

		@Override
		public boolean onLongClick(View v) {
			// Without a device nothing is learned, and returning false leaves the long press
			// unconsumed.
			if (ac == null) {
				Log.e(TAG, "deviceInfo=null");
				return false;
			}
			// The view's tag must be the order string. airAction 0xff marks the coming send as the
			// first learning step, and returning true consumes the long press.
			ORDER = (String) v.getTag();
			Log.d(TAG, "温度学习：ORDER = "+ORDER);
			airAction = 0xff;
			if (nextDialog != null && !nextDialog.isShowing()) {
				nextDialog.show();
			}
			return true;
		}
		
	}
	
	public class CurrentTempClick implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			// Sends the order for the stored temp, whichever entry was tapped; only the scroll
			// listener and tempCtrl change temp.
			setTempView();
			ORDER = "3110"+temp;
			Log.d(TAG, "点击当前温度tv："+"ORDER = "+ORDER);
			ctrlAir();
		}
		
	}
}
