/*
 * Lets the user build one timed task and send it to the gateway over the Mina connection, saving
 * it in the local database only after the gateway accepts it. The form collects a name, a device
 * or scene picked from a popup list, an open or close state for devices, and a time from wheel
 * popups with either weekday boxes or a single-run date. Circle_map carries the weekday and
 * single-run choices from the checkbox callbacks to addCrontab, and the year-to-second fields
 * carry wheel values from closeTimingPopup and the scroll listener. addCrontab encodes the Crontab
 * through TableManage, sends it and queues a resend and a timeout message on the handler; the
 * broadcast receiver cancels both when a crontab-table reply arrives, then inserts the record and
 * closes the screen on success. The receiver is registered in onCreate and unregistered in
 * onDestroy, which also drops any queued messages.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Crontab;
import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.bo.Scene;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.ReadTableManage;
import com.zalletor.rf.core.TableManage;
import com.zalletor.rf.dao.CrontabDao;
import com.zalletor.rf.dao.DeviceInfoDao;
import com.zalletor.rf.dao.SceneDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.DateUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.ToastUtil;
import com.zalletor.rf.utils.Tools;
import com.zalletor.rf.wheel.timing.NumericWheelAdapter;
import com.zalletor.rf.wheel.timing.OnWheelScrollListener;
import com.zalletor.rf.wheel.timing.WheelView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述: 定时任务添加界面
 */
@SuppressLint("NewApi")
public class CrontabAddActivity extends Activity {

	/**
	 * 定时周期数(用来在map中设置定时周期所用)
	 */
	private final int TimingCircleCount = 8;

	/** 当前类名 */
	private String TAG = "CrontabAddActivity";

	/** 上下文对象 */
	private Context context;

	/** 返回 */
	private Button banner_back_bt;

	/** 标题 */
	private TextView banner_title_tv;

	/** 添加或保存 */
	private ImageButton banner_add_ib;

	/** 编辑定时名称 */
	private EditText crontab_editname_et;

	/** 选择设备类型 */
	private TextView crontab_device_select_btn;

	/** 选择状态类型 */
	private TextView crontab_status_select_bt;

	/** 定时时间选择or显示 */
	private TextView crontab_time_select_bt;

	/** 开关状态 */
	private ImageView crontab_status_openclose_bt;

	/** banner栏按钮监听实例 */
	private BannerOnClick bannerOnClick;

	/** 广播管理 */
	private CrontabAddReceiver crontabAddReceiver;

	/** 数据库交互对象 */
	private CrontabDao crontabDao;

	/** 定时对象 */
	private Crontab crontab;

	/** ListView */
	private ListView cront_device_selcet_lv;

	/** 定时设备类型设置Adapter */
	private CrontabDeviceSelectAdapter crontabDeviceSelectAdapter;

	/** 设备列表 */
	private List<DeviceInfo> deviceInfos_list;

	/** 场景列表 */
	private List<Scene> scene_list;

	/** 设备交互对象 */
	private DeviceInfoDao deviceInfoDao;

	/** 场景交互对象 */
	private SceneDao sceneDao;

	/** 日期选择Popup */
	private PopupWindow timePopup;
	/** 日期选择view */
	private View timeView;

	/** 发送的指令 */
	private byte[] cmd;

	/** loading提示框 */
	private PopupWindow popupWindow;

	/** 设备名称列表 */
	private List<String> name_list;

	/** 设备类型选择对话框 */
	private PopupWindow devicePopup;

	/** 设备选择框View */
	private View deviceView;

	/** 当前设备信息对象 */
	private DeviceInfo currentDeviceInfo;

	/** 当前场景对象 */
	private Scene currentScene;

	/** 当前类型标志,0:表示场景，1:表示设备 */
	private int type;

	/** 设备状态标志(添加定时时选择的)==0:表示关闭，1:表示打开 */
	private int deviceStatusFlag;

	/** 业务表实体 */
	private HashMap<Integer, HashMap<Integer, Integer>> tables_map;

	/** 设备名称 */
	private String deviceName;

	/** 定时周期选择界面 */
	/** 周日 */
	private CheckBox sundayCB;
	/** 周一 */
	private CheckBox mondayCB;
	/** 周二 */
	private CheckBox tuesdayCB;
	/** 周三 */
	private CheckBox wednesdayCB;
	/** 周四 */
	private CheckBox thursdayCB;
	/** 周五 */
	private CheckBox fridayCB;
	/** 周六 */
	private CheckBox saturdayCB;
	/** 单次执行 */
	private CheckBox singleOnceCB;
	/** 存放定时周期选择框控制 */
	private Map<Integer, Integer> Circle_map;

	/** 时间选择控制 */
	/** 小时 */
	private WheelView hourWheel;
	/** 分钟 */
	private WheelView miniuteWheel;
	/** 秒 */
	private WheelView secondWheel;
	/**
	 * Chosen hour, minute and second, written by closeTimingPopup and the scroll listener; the 00
	 * literals are simply zero, so an untouched wheel yields 0.
	 */
	private int hour = 00;
	private int miniute = 00;
	private int second = 00;

	/** 日期选择控制 */
	/** 年 */
	private WheelView yearWheelView;
	/** 月 */
	private WheelView monthWheelView;
	/** 天 */
	private WheelView dayWheelView;
	/**
	 * Chosen date, still 0 until a date wheel is read; addCrontab copies them into the Crontab
	 * even for weekly schedules, where the date wheels are hidden.
	 */
	private int year;
	private int month;
	private int day;
	/** 年月日背景 */
	private View yearView;
	/**
	 * These background and label views are shown or hidden as one group by resetView, so the date
	 * part of the time popup appears only in single-run mode.
	 */
	private View monthView;
	private View dayView;
	private View yearView3;
	private View monthView3;
	private View dayView3;
	private TextView yearTextView;
	private TextView monthTextView;
	private TextView dayTextView;
	/** 时间是否被选中 */
	private boolean isTimeSelect = false;

	/**
	 * initObject must run before registration because it creates crontabAddReceiver and sets
	 * context; registering first would pass nulls to BroadcastUtil.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crontab_add);
		initObject();
		/* 注册定时添加广播 */
		BroadcastUtil.recBroadcast(crontabAddReceiver, context,
				Constat.CRONTABADD_ACTION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
		// Records this screen as the active one in the application object.
		ZalletorApplication.getInstance().setActivityFlag(Constat.CRONTABADDACTIVITY);
		// Devices and scenes are re-read each time the screen comes to the front, so items changed
		// on other screens show up in the picker.
		deviceInfos_list = null;
		deviceInfos_list = deviceInfoDao.queryAllCrontabDevice();

		scene_list = null;
		scene_list = sceneDao.selAllScene();

		// name_list is the same list object the adapter holds, so it is cleared and refilled in
		// place; devices go first and scenes after, the order onItemClick uses to map a position
		// back to its source list.
		name_list.clear();
		for (DeviceInfo deviceInfo : deviceInfos_list) {
			name_list.add(deviceInfo.getDeviceName());
		}
		for (Scene s : scene_list) {
			name_list.add(s.getSceneName());
		}
		crontabDeviceSelectAdapter.notifyDataSetChanged();

		// Restores the status text from the selected scene or deviceStatusFlag whenever the screen returns to the front.
		if (type == 0 && currentScene != null) {
			crontab_status_select_bt.setText(context.getResources().getString(
					R.string.scene_ctl));
		} else if (deviceStatusFlag == 0) {
			crontab_status_select_bt.setText(context.getResources().getString(
					R.string.crontab_status_close));
		} else {
			crontab_status_select_bt.setText(context.getResources().getString(
					R.string.crontab_status_open));
		}
		System.gc();
	}

	/** 活动销毁 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this, a queued resend or timeout could still run after the screen is gone and
		// touch its popup and toast.
		handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
		BroadcastUtil.unregisterBroadcast(crontabAddReceiver, context);
	}

	/**
	 * 初始化全局数据
	 */
	private void initObject() {
		// Set first because every later lookup, DAO and inflater in this method uses context.
		context = this;

		banner_back_bt = (Button) findViewById(R.id.banner_back_bt);
		banner_add_ib = (ImageButton) findViewById(R.id.banner_add_ib);
		banner_add_ib.setImageResource(R.drawable.save_selector);

		banner_title_tv = (TextView) findViewById(R.id.banner_title_tv);
		String timgString = context.getResources().getString(R.string.timing);
		banner_title_tv.setText(timgString);

		crontab_editname_et = (EditText) findViewById(R.id.crontab_editname_et);
		crontab_device_select_btn = (TextView) findViewById(R.id.crontab_device_select_btn);
		crontab_status_select_bt = (TextView) findViewById(R.id.crontab_status_select_bt);
		crontab_time_select_bt = (TextView) findViewById(R.id.crontab_time_select_bt);

		crontab_status_openclose_bt = (ImageView) findViewById(R.id.crontab_status_openclose_bt);

		bannerOnClick = new BannerOnClick();
		banner_back_bt.setOnClickListener(bannerOnClick);
		banner_add_ib.setOnClickListener(bannerOnClick);

		crontabAddReceiver = new CrontabAddReceiver();

		// One Crontab instance serves every save attempt on this screen; addCrontab overwrites its
		// fields and the receiver inserts this same object when the gateway reports success.
		crontabDao = new CrontabDao(context);
		crontab = new Crontab();
		Circle_map = new HashMap<Integer, Integer>();

		deviceInfoDao = new DeviceInfoDao(context);
		deviceInfos_list = deviceInfoDao.queryAllCrontabDevice();
		/** 查询所有场景 */
		sceneDao = new SceneDao(context);
		scene_list = sceneDao.selAllScene();

		// Filled in onResume, which follows at once.
		name_list = new ArrayList<String>();

		// Keys 0 to 6 are Monday through Sunday as checkOnClick writes them, and key 7 belongs to
		// the single-run box; every key starts at 0 so the unboxing comparisons in addCrontab and
		// closeTimingPopup always find a value.
		for (int i = 0; i < TimingCircleCount; i++) {
			// 默认均不选择
			Circle_map.put(i, 0);
		}

		// The device popup built from this view is sized from a 960 by 640 layout, multiplying
		// before dividing: on a 1920-pixel-wide screen its width is 1920 * 254 / 960 = 508 pixels.
		deviceView = LayoutInflater.from(context).inflate(
				R.layout.crontab_device_select, null);
		cront_device_selcet_lv = (ListView) deviceView
				.findViewById(R.id.timing_device_select);
		crontabDeviceSelectAdapter = new CrontabDeviceSelectAdapter(name_list,
				context);
		cront_device_selcet_lv.setAdapter(crontabDeviceSelectAdapter);

		// Positions below the device count are devices and the rest are scenes; with 3 devices and
		// 2 scenes, position 4 selects scene 4 - 3 = 1.
		cront_device_selcet_lv
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						/** 选中的是设备 */
						if (position < deviceInfos_list.size()) {
							type = 1;
							currentDeviceInfo = deviceInfos_list.get(position);
							deviceName = currentDeviceInfo.getDeviceName();
							crontab_device_select_btn.setText(deviceName);
							crontab_status_openclose_bt
									.setVisibility(View.VISIBLE);
							Drawable open = context.getResources().getDrawable(
									R.drawable.close);
							crontab_status_openclose_bt
									.setBackgroundDrawable(open);
							// Picking a device always resets the target state to closed, matching
							// the close icon and text set around it.
							deviceStatusFlag = 0; // 关闭

							crontab_status_select_bt
									.setText(context.getResources().getString(
											R.string.crontab_status_close));
						} else {
							/** 情景选择，则只做执行，无开关状态 */
							type = 0;
							/**
							 * 得到情景数据， 实际索引滑动position再减去devices长度
							 * 索引刚好为该情景在数组中相对于情景数组的索引
							 */
							currentScene = scene_list.get(position
									- deviceInfos_list.size());
							// type 0 makes addCrontab send the scene number, and the open/close
							// icon is hidden because a scene has no on/off state.
							deviceName = currentScene.getSceneName();
							crontab_device_select_btn.setText(deviceName);
							crontab_status_select_bt
									.setText(getResources().getString(
											R.string.scene_ctl));
							crontab_status_openclose_bt
									.setVisibility(View.INVISIBLE);
						}
						// The list closes after either kind of choice.
						disPopup(devicePopup);
					}
				});

		/** 初始化设备选择对话框popuWindow */
		devicePopup = new PopupWindow(deviceView,
				ScreenPixel.SCREEN_WIDTH * 254 / 960,
				ScreenPixel.SCREEN_HEIGHT * 231 / 640);

		/** 时间选择框View */
		timeView = LayoutInflater.from(context).inflate(
				R.layout.crontab_time_selected, null);

		/** 时间选择滚轴 */
		WheelScrollListner wheelScrollListner = new WheelScrollListner();
		/** 初始化小时滚轴 */
		hourWheel = (WheelView) timeView.findViewById(R.id.hour);
		// The hour wheel runs 0 to 23 and minute and second 0 to 59, so the item index equals the
		// value and the time fields take getCurrentItem with no offset.
		NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(0, 23,
				"%02d");
		hourWheel.setAdapter(numericWheelAdapter);
		/** 初始化分钟滚轴 */
		miniuteWheel = (WheelView) timeView.findViewById(R.id.miniute);
		NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(0, 59,
				"%02d");
		miniuteWheel.setAdapter(minuteAdapter);
		/** 初始化秒滚轴 */
		secondWheel = (WheelView) timeView.findViewById(R.id.second);
		NumericWheelAdapter secondAdapter = new NumericWheelAdapter(0, 59,
				"%02d");
		secondWheel.setAdapter(secondAdapter);
		/** 时间滚轴添加滑动监听 */
		hourWheel.addScrollingListener(wheelScrollListner);
		miniuteWheel.addScrollingListener(wheelScrollListner);
		secondWheel.addScrollingListener(wheelScrollListner);

		/** 时间选择对话框popuWindow */
		timePopup = new PopupWindow(timeView, ScreenPixel.SCREEN_WIDTH * 664 / 960,
				ScreenPixel.SCREEN_HEIGHT * 385 / 640);

		/** 初始化周选择布尔值 */
		sundayCB = (CheckBox) timeView.findViewById(R.id.sunday);
		// The weekday and single-run boxes live in the time popup; their clicks reach
		// checkOnClick, which keeps Circle_map in step.
		mondayCB = (CheckBox) timeView.findViewById(R.id.monday);
		tuesdayCB = (CheckBox) timeView.findViewById(R.id.tuesday);
		wednesdayCB = (CheckBox) timeView.findViewById(R.id.wednesday);
		thursdayCB = (CheckBox) timeView.findViewById(R.id.thursday);
		fridayCB = (CheckBox) timeView.findViewById(R.id.friday);
		saturdayCB = (CheckBox) timeView.findViewById(R.id.saturday);
		singleOnceCB = (CheckBox) timeView.findViewById(R.id.singleOnce);

		/** 初始化年月日滚轴 */
		yearWheelView = (WheelView) timeView.findViewById(R.id.year);
		// Years run from the current year to five after it, as on the modify screen; the item index
		// plus the current year is the year, as closeTimingPopup and the scroll listener compute it.
		NumericWheelAdapter yearAdapter = new NumericWheelAdapter(DateUtil.getYear(), DateUtil.getYear() + 5);
		yearWheelView.setAdapter(yearAdapter);
		yearWheelView.addScrollingListener(wheelScrollListner);
		/** 初始化月滚轴 */
		monthWheelView = (WheelView) timeView.findViewById(R.id.month);
		// Months run 1 to 12, so the month is the item index plus 1.
		NumericWheelAdapter monthAdapter = new NumericWheelAdapter(1, 12, "%02d");
		monthWheelView.setAdapter(monthAdapter);
		monthWheelView.addScrollingListener(wheelScrollListner);
		/** 初始化天滚轴 */
		dayWheelView = (WheelView) timeView.findViewById(R.id.day);
		// The day wheel starts with 31 entries; a finished scroll on the month wheel replaces it
		// with one sized for that year and month.
		NumericWheelAdapter dayAdapter = new NumericWheelAdapter(1, 31, "%02d");
		dayWheelView.setAdapter(dayAdapter);
		dayWheelView.addScrollingListener(wheelScrollListner);
		yearView = timeView.findViewById(R.id.year_view2);
		monthView = timeView.findViewById(R.id.month_view2);
		dayView = timeView.findViewById(R.id.day_view2);
		yearView3 = timeView.findViewById(R.id.year_view3);
		monthView3 = timeView.findViewById(R.id.month_view3);
		dayView3 = timeView.findViewById(R.id.day_view3);
		yearTextView = (TextView) timeView.findViewById(R.id.yearT);
		monthTextView = (TextView) timeView.findViewById(R.id.monthT);
		dayTextView = (TextView) timeView.findViewById(R.id.dayT);

		System.gc();
	}

	/**
	 * 添加定时
	 * 
	 * @return void
	 */
	private void addCrontab() {
		// Checks run in the order name, name length, target, schedule; each failure shows a toast
		// and returns before anything is built or sent.
		String timingName = crontab_editname_et.getText().toString();
		if (timingName == null || timingName.equals("")) {
			Log.d(TAG, "定时名称不能为空");
			ToastUtil.showToast(context, R.string.timing_name_not_null);
			return;
		}
		byte[] timeNameArr = null;
		try {
			// The limit is in GBK bytes, not characters: an ASCII letter takes 1 byte and a
			// Chinese character 2, so 8 Chinese characters (16 bytes) pass and 9 (18 bytes) are
			// rejected.
			timeNameArr = timingName.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (timeNameArr.length > 16) {
			Log.d(TAG, "定时名称过长，大于16个字节");
			ToastUtil.showToast(context, R.string.timing_name_too_long);
			return;
		}
		// deviceName stays null until an item is picked in the device list.
		if (deviceName == null) {
			ToastUtil.showToast(context, R.string.timing_device_type_must);
			Log.d(TAG, "定时设备类型必需");
			return;
		}
		Log.d(TAG, "定时设备类型" + deviceName);
		boolean weekFlag = false;
		// Only keys 0 to 6 are scanned, so the single-run key 7 never counts as a chosen weekday.
		for (int index = 0; index < 7; index++) {
			if ((Circle_map.get(index) == 1)) {
				weekFlag = true;
				break;
			}
		}
		/** 周期与单次均未选中，或尚未选择时间 */
		if ((weekFlag == false && singleOnceCB.isChecked() == false) || !isTimeSelect) {
			Log.d(TAG, "单次和周期均未被选中");
			ToastUtil.showToast(context, R.string.single_week_none);
			return;
		}
		String builder;
		int week;
		// A single-run task is sent with week value 1 and no 0x80 bit.
		if (singleOnceCB.isChecked()) {
			week = 1;
		} else {
			// Digits run from Sunday (key 6) down to Monday (key 0), so Monday is the lowest bit:
			// Monday and Wednesday give "0000101", which becomes 5, and Sunday alone gives
			// "1000000", which becomes 64.
			builder = new StringBuilder()
					.append(Circle_map.get(0 + 6)).append(Circle_map.get(0 + 5)).append(Circle_map.get(0 + 4)).append(Circle_map.get(0 + 3))
					.append(Circle_map.get(0 + 2)).append(Circle_map.get(0 + 1)).append(Circle_map.get(0 + 0)).toString();
			week = StringUtil.binaryToDecimal(builder);
			System.out.println("打印周期定时周期时间连接字符串:" + builder + "***");
		}
		// The crontab numbers already stored go to Tools.getAvailableIndex, and its result becomes
		// the new task's number.
		List<Integer> indexList = crontabDao.selAllCrontabNos();
		int num = Tools.getAvailableIndex(indexList);

		System.out.println("打印week:" + week + "***");
		// Repeating schedules carry the 0x80 bit on top of the day bits, Monday alone (1) too,
		// while single-run keeps the value 1. Continuing the example, 5 | 0x80 = 0x85 = 133.
		if (!singleOnceCB.isChecked()) {
			week |= 0x80;
		}
		getYearMonthDay();

		if (type == 0) {/** 场景 */
			// Scenes are sent as device type 13 with command 4 and the scene number as data.
			crontab.setDeviceType(13);
			crontab.setCmd(4);
			crontab.setData(currentScene.getSceneNo());
		} else {/** 设备 */
			int deviceType = currentDeviceInfo.getDeviceType();
			switch (deviceType) {
			case 0:/** 灯带 */
				// Light strips use command 2 and carry the state in the data byte: device number 3
				// is sent as 3 when closing and as 3 | 0xa0 = 0xa3 = 163 when opening.
				crontab.setDeviceType(0);
				crontab.setCmd(2);
				if (deviceStatusFlag == 0) {/** 0表示关，1表示开 */
					crontab.setData(currentDeviceInfo.getDeviceInfoNo());
				} else {
					crontab.setData(currentDeviceInfo.getDeviceInfoNo() | 0xa0);
				}
				break;
			case 1:/** 窗帘 */
				crontab.setDeviceType(1);
				// Curtains, door access and sockets pass deviceStatusFlag straight through as the
				// command, 0 for close and 1 for open, with the device number as data.
				crontab.setCmd(deviceStatusFlag);
				crontab.setData(currentDeviceInfo.getDeviceInfoNo());
				break;
			case 4:
				/** 门禁 */
				crontab.setDeviceType(4);
				crontab.setCmd(deviceStatusFlag);
				crontab.setData(currentDeviceInfo.getDeviceInfoNo());
				break;
			case 5:
			case 6:
				/** 摄像头 */
				break;
			case 8:
				/** 插座 */
				crontab.setDeviceType(8);
				crontab.setCmd(deviceStatusFlag);
				crontab.setData(currentDeviceInfo.getDeviceInfoNo());
				break;
			case 14:
				break;
			case 15:
				/** IRHUB直控定时暂时未做，保留 */
				break;
			// An unlisted device type returns before the progress popup appears, so nothing is
			// sent.
			default:
				/** 不支持的设备类型，不添加定时 */
				return;
			}
		}
		// 唯一标识索引
		crontab.setCrontabNo(num);
		crontab.setName(timingName);
		crontab.setReserved(0);
		crontab.setYear(year);
		crontab.setMonth(month);
		crontab.setDay(day);
		crontab.setHour(hour);
		crontab.setMinute(miniute);
		crontab.setSecond(second);
		// The date fields are sent whatever the schedule; for a weekly task they hold the values
		// last read from the hidden date wheels.
		crontab.setWeek(week);

		// The popup is kept in a field so the receiver or the timeout branch of the handler can
		// dismiss it later.
		popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);

		Log.d(TAG, "创建的定时任务为" + crontab.toString());
		/** 将定时对象封装成byte[] */
		TableManage tm = new TableManage();
		try {
			// Operation code 0 with table name "crontab" builds the add request; cmd stays in a
			// field so the handler's resend thread sends the same bytes.
			cmd = tm.getTableManagementReq(0, crontab, "crontab");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A reply cancels both messages; otherwise 16 resends and 17 gives up.
		handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 1000 : 3000);
		// Over UDP the resend fires after 1 s and the timeout after 2 s; otherwise after 3 s and 5
		// s.
		handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 2000 : 5000);
		/** 透传字节 */
		int flag = MinaService.send(cmd);
		if (flag != 0) {
			MinaService.send(cmd);
		}
	}

	/**
	 * 定时名称输入框点击事件监听回调函数
	 */
	public void crontabOnClick(View v) {
		switch (v.getId()) {
		/** 定时名称输入框 */
		case R.id.crontab_editname_et:
			// A tap on the name box only reads its text; nothing is stored.
			crontab_editname_et.getText().toString();
			break;

		/** 设备图标：设备选择 */
		case R.id.icon_device:
		/** 设备名称横条：设备选择 */
		case R.id.crontab_device_select_btn:
		/** 左指向图标：设备选择 */
		case R.id.arrow_device:
			// The icon, the bar and the arrow all open the same device list.
			showPopup(devicePopup, deviceView);
			break;

		/** 状态图标:设备状态选择 */
		case R.id.icon_status:
		/** 设备状态横条：设备状态选择 */
		case R.id.crontab_status_select_bt:
		/** 开关状态图标：设备状态选择 */
		case R.id.crontab_status_openclose_bt:
			// Taps only toggle the state when a device is selected; type starts at 0 and a scene
			// also sets 0, so before a device is picked, or while a scene is selected, nothing
			// changes.
			if (type == 1) {
				/** 0:表示的是场景控制，没有开关状态 */
				crontab_status_openclose_bt.setVisibility(View.VISIBLE);
				if (deviceStatusFlag == 0) {
					/** 底边下拉框显示控制单品的开的图片 */
					Drawable open = context.getResources().getDrawable(
							R.drawable.open);
					crontab_status_openclose_bt.setBackgroundDrawable(open);
					deviceStatusFlag = 1;
					crontab_status_select_bt.setText(context.getResources()
							.getString(R.string.crontab_status_open));
				} else {
					/** 底边下拉框显示控制单品的关的图片 */
					Drawable open = context.getResources().getDrawable(
							R.drawable.close);
					crontab_status_openclose_bt.setBackgroundDrawable(open);
					deviceStatusFlag = 0;
					crontab_status_select_bt.setText(context.getResources()
							.getString(R.string.crontab_status_close));
				}
			}
			break;

		/** 时间图标:定时时间设置 */
		case R.id.icon_time:
		/** 定时时间横条:定时时间设置 */
		case R.id.crontab_time_select_bt:
		/** 向下指向图标:定时时间设置 */
		case R.id.arrow_time:
			Log.d(TAG, "打印一下单击事件");
			// The icon, the bar and the arrow all open the same time popup.
			showPopup(timePopup, timeView);
			break;
		default:
			break;
		}
	}

	/**
	 * 关闭定时时间选择框
	 * 
	 * @param view
	 */
	public void closeTimingPopup(View view) {
		switch (view.getId()) {
		case R.id.close:
			// Wheel positions are zero-based, so year adds the current year and month and day add 1.
			// Reading every wheel here also picks up wheels the user never scrolled.
			year = yearWheelView.getCurrentItem() + DateUtil.getYear();
			month = monthWheelView.getCurrentItem() + 1;
			day = dayWheelView.getCurrentItem() + 1;
			hour = hourWheel.getCurrentItem();
			miniute = miniuteWheel.getCurrentItem();
			second = secondWheel.getCurrentItem();
			disPopup(timePopup);
			// Key 7 is 0 while single-run is checked and also before any box has been clicked, so
			// the full date is shown in both cases; otherwise only the time is, e.g. 8, 5, 0 gives
			// "08:05:00".
			if (Circle_map.get(0 + 7) == 0) {
				crontab_time_select_bt.setText(String.format(
						"%4d-%02d-%02d %02d:%02d:%02d", year, month, day, hour,
						miniute, second));
			} else {
				crontab_time_select_bt.setText(String.format("%02d:%02d:%02d",
						hour, miniute, second));
			}
			// addCrontab refuses to save until this flag is set, so a saved task always uses wheel
			// values read here at least once.
			isTimeSelect = true;
			break;
		default:
			break;
		}
	}

	/*
	 * 时间记录
	 */
	private class WheelScrollListner implements OnWheelScrollListener {

		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Values are mirrored into the fields as soon as a wheel stops, so they are current
			// even if the popup is left without pressing close.
			switch (wheel.getId()) {
				case R.id.year :
					year = wheel.getCurrentItem() + DateUtil.getYear();
					Log.d(TAG, "year=" + year);
					break;
				/**选择月时会影响到日选择界面的变化*/
				case R.id.month :
					// The year is re-read from its wheel because the day count depends on both
					// year and month; the day wheel is then rebuilt from 1 to
					// DateUtil.getDay(year, month).
					year = yearWheelView.getCurrentItem() + DateUtil.getYear();
					month = wheel.getCurrentItem() + 1;
					Log.d(TAG , "year=" + year + " month=" + month);
					NumericWheelAdapter dayAdapter =  new NumericWheelAdapter(1, DateUtil.getDay(year, month));
					dayWheelView.setAdapter(dayAdapter);
					break;
				case R.id.day :
					day = wheel.getCurrentItem() + 1;
					break;
				case R.id.hour :
					hour = wheel.getCurrentItem();
					break;
				case R.id.miniute :
					miniute = wheel.getCurrentItem();
					break;
				case R.id.second :
					second = wheel.getCurrentItem();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 定时周期选择回调函数
	 * @param view
	 */
	public void checkOnClick(View view) {
		// Each weekday box stores 1 or 0 under its Circle_map key (Monday 0 through Sunday 6) and
		// then calls resetView, which keeps weekdays and single-run mutually exclusive.
		switch (view.getId()) {
		case R.id.sunday:
			if (sundayCB.isChecked()) {
				Circle_map.put(0 + 6, 1);
			} else {
				Circle_map.put(0 + 6, 0);
			}
			resetView(view.getId());
			break;
		case R.id.monday:
			if (mondayCB.isChecked()) {
				Circle_map.put(0 + 0, 1);
			} else {
				Circle_map.put(0 + 0, 0);
			}
			resetView(view.getId());
			break;
		case R.id.tuesday:
			if (tuesdayCB.isChecked()) {
				Circle_map.put(0 + 1, 1);
			} else {
				Circle_map.put(0 + 1, 0);
			}
			resetView(view.getId());
			break;
		case R.id.wednesday:
			if (wednesdayCB.isChecked()) {
				Circle_map.put(0 + 2, 1);
			} else {
				Circle_map.put(0 + 2, 0);
			}
			resetView(view.getId());
			break;
		case R.id.thursday:
			if (thursdayCB.isChecked()) {
				Circle_map.put(0 + 3, 1);
			} else {
				Circle_map.put(0 + 3, 0);
			}
			resetView(view.getId());
			break;
		case R.id.friday:
			if (fridayCB.isChecked()) {
				Circle_map.put(0 + 4, 1);
			} else {
				Circle_map.put(0 + 4, 0);
			}
			resetView(view.getId());
			break;
		case R.id.saturday:
			if (saturdayCB.isChecked()) {
				Circle_map.put(0 + 5, 1);
			} else {
				Circle_map.put(0 + 5, 0);
			}
			resetView(view.getId());
			break;
		case R.id.singleOnce:
			if (singleOnceCB.isChecked()) {
				// Whatever is written to key 7 here, resetView replaces it right away, leaving 0
				// when the box is checked and 1 when it is cleared.
				Circle_map.put(0 + 7, 1);
			} else {
				Circle_map.put(0 + 7, 0);
			}
			resetView(view.getId());
			break;
		default:
			break;
		}
	}
	
	/**
	 * 选择重置有关控件的显示
	 */
	private void resetView (int viewId) {
		// A click on the single-run box clears every weekday box and keys 0 to 6 and shows the
		// date wheels, whether the box was just checked or cleared.
		if (viewId == R.id.singleOnce) {
			saturdayCB.setChecked(false);
			mondayCB.setChecked(false);
			tuesdayCB.setChecked(false);
			wednesdayCB.setChecked(false);
			thursdayCB.setChecked(false);
			fridayCB.setChecked(false);
			sundayCB.setChecked(false);
			// TimingCircleCount - 1 is 7, so this clears keys 0 to 6 and leaves key 7 to the lines
			// below.
			for (int i = 0; i < TimingCircleCount - 1; i++) {
				Circle_map.put(i, 0);
			}
			/**如果单次选择框被选中则重置每周的周期选择状态*/
			if (singleOnceCB.isChecked()) {
				Circle_map.put(0 + 7, 0);
			} else {/** 如果单次选择框没有被选中则重置月日年选择的状态*/
				Circle_map.put(0 + 7, 1);
			}
			yearView.setVisibility(View.VISIBLE);
			yearWheelView.setVisibility(View.VISIBLE);
			monthView.setVisibility(View.VISIBLE);
			monthWheelView.setVisibility(View.VISIBLE);
			dayView.setVisibility(View.VISIBLE);
			dayWheelView.setVisibility(View.VISIBLE);
			yearView3.setVisibility(View.VISIBLE);
			yearTextView.setVisibility(View.VISIBLE);
			monthView3.setVisibility(View.VISIBLE);
			monthTextView.setVisibility(View.VISIBLE);
			dayView3.setVisibility(View.VISIBLE);
			dayTextView.setVisibility(View.VISIBLE);
		} else {
			// A click on any weekday box unchecks single-run, sets key 7 to 1 and hides the date
			// wheels, so closeTimingPopup shows only the time.
			singleOnceCB.setChecked(false);
			Circle_map.put(0 + 7, 1);
			yearView.setVisibility(View.GONE);
			yearWheelView.setVisibility(View.GONE);
			monthView.setVisibility(View.GONE);
			monthWheelView.setVisibility(View.GONE);
			dayView.setVisibility(View.GONE);
			dayWheelView.setVisibility(View.GONE);
			yearView3.setVisibility(View.GONE);
			yearTextView.setVisibility(View.GONE);
			monthView3.setVisibility(View.GONE);
			monthTextView.setVisibility(View.GONE);
			dayView3.setVisibility(View.GONE);
			dayTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示PopupWindow
	 */
	private void showPopup(PopupWindow p, View view) {
		// These flags let a tap outside close the popup; older platforms only do that when the
		// popup also has a background drawable, which is set below.
		p.setOutsideTouchable(true); // 点击 PopupWindow 之外可关闭
        p.setTouchable(true); // 设置 PopupWindow 可触摸
        p.setFocusable(true); // 设置 PopupWindow 可聚焦
        p.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg));  //背景
		// The popup is shown centered only if it is not already visible, so a repeated tap does
		// not open a second copy.
		if (p != null && !p.isShowing() && view != null) {
			p.showAtLocation(view, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * 关闭PopupWindow
	 */
	private void disPopup(PopupWindow p) {
		// Dismissing is skipped when the popup is already hidden, so callers can invoke this
		// unconditionally.
		if (p != null && p.isShowing()) {
			p.dismiss();
		}
	}

	/**
	 * 定时任务鼠标响应
	 */
	private class BannerOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.banner_back_bt:
				CrontabAddActivity.this.finish();
				break;
			case R.id.banner_add_ib:
				// Saving is refused while the connection is TCP; the task is built and sent only
				// over other socket types.
				if (MinaService.getSocketType() == SocketType.TCP) {
					ToastUtil.showToast(context, R.string.tcp_cannot_set);
					return;
				}
				/* 保存定时 */
				addCrontab();
				break;
			default:
				break;
			}
		}

	}

	@SuppressWarnings("unused")
	private void release() {

	}

	/**
	 * 获取系统当前日期
	 * 
	 * @return int[]:
	 *            [数据索引(索引0，保存的是年)(索引1，保存的是月)(索引2，保存的是日)]
	 */
	private int[] getYearMonthDay() {
		// Reads the device clock; Calendar months are zero-based, so arr[1] adds 1 while the log
		// lines print the raw zero-based month.
		int arr[] = new int[3];
		Calendar c = Calendar.getInstance(); // 得到当前时间
		int year = c.get(Calendar.YEAR); // 获取年
		int month = c.get(Calendar.MONTH); // 获取月(0表示1月，1表示2月，依此类推)
		int day = c.get(Calendar.DATE); // 获取日

		arr[0] = year;
		arr[1] = month + 1;
		arr[2] = day;
		Log.d(TAG, "日期：" + year + "年" + month + "月" + day + "日");
		System.out.println("日期：" + year + "年" + month + "月" + day + "日");
		return arr;

	}

	/**
	 * 定时将要被创建时，接收处理广播信息
	 * 
	 */
	private class CrontabAddReceiver extends BroadcastReceiver {
		/**
		 * Holds the payload of the latest broadcast.
		 */
		private byte[] buf;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-添加定时接收到广播");
			// A missing flag reads as -1, which fails the 255 check and is ignored.
			int flag = intent.getIntExtra("flag", -1);
			buf = intent.getByteArrayExtra("receData");
			if (flag == 255 && buf != null) {
				// Bytes 4 and 5 spelling "tm" mark a crontab-table reply. Any other reply is
				// ignored here, and queued messages 16 and 17 stay pending. A result other than 0
				// and 251 is a failure.
				char firstChar = (char) (buf[4] & 0xff);
				char secondChar = (char) (buf[5] & 0xff);
				if (firstChar == 't' && secondChar == 'm') {
					handler.removeMessages(What.CTRL_RESENT_WHAT);
					handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
					/** 定时表添加 */
					/** mina返回添加结果 */
					int result = buf[7] & 0xff;
					Log.d(TAG, "返回tm结果[" + result + "]");
					if (result == 0) {/** 添加定时成功 */
						// The stored record is the same crontab object that addCrontab filled and
						// sent, including the number it chose.
						crontabDao.insCrontab(crontab);
						
						PopupWindowUtil.disPopup(popupWindow);
						ToastUtil.showToast(context, R.string.create_crontab_success);
						CrontabAddActivity.this.finish();
					} else if (result == 251) {/** 添加定时时定时编号已经存在 */
						// A duplicate number keeps the screen open so the user can press save
						// again, which picks a number anew.
						PopupWindowUtil.disPopup(popupWindow);
						/** 提示定时编号已存在 */
						ToastUtil.showToast(context, R.string.add_index_exist);
						
					} else {/** 添加定时时失败 */
						PopupWindowUtil.disPopup(popupWindow);
						/** 提示定时添加失败 */
						ToastUtil.showToast(context, R.string.create_crontab_fail);
					}
				}
			}
		}
	}

	/**
	 * 消息处理Handler
	 *
	 */
	private Handler handler = new Handler() {
		// Created in a field initializer, so the handler runs on the thread that constructs the
		// activity and shares state with the UI callbacks without locking.
		public void handleMessage(Message msg) {
			if (msg.what == What.CTRL_RESENT_WHAT) {// 重新发送
				Log.w(TAG, "重新发送控制指令");
				// The resend runs on a new thread rather than on the handler's thread, and repeats
				// once if the first send returns nonzero.
				new Thread ( ) {
					public void run ( ) {
						int result = MinaService.send(cmd);
						if (result != 0) {
							MinaService.send(cmd);
						}
					} ;
				}.start ( ) ;
			} else if (msg.what == What.CTRL_TIMEOUT_WHAT) {// 超时
				Log.e(TAG, "控制超时");
				// The timeout cancels both messages so no resend follows, and the form stays open
				// for another attempt.
				handler.removeMessages(What.CTRL_RESENT_WHAT);
				handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
				
				/** 关闭loading提示框 */
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, "添加摄像头超时");
				
			} else if (msg.what == What.CHECK_PACKETS_LOSE_WHAT) {// 查询有没有包丢失
				Log.e(TAG, "检查包丢失");
				// The loss check acts only while a read-tables timeout is still queued, passing
				// this handler and tables_map to ReadTableManage.reReadLosePacket.
				if (handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)) {// 处理完后发现有包丢失
					Log.e(TAG, "处理完发现有包丢失，进行丢包处理");
					ReadTableManage.reReadLosePacket(context, handler,
							tables_map, null, false);
				}
			} else if (msg.what == What.READ_TABLES_TIMEOUT_WHAT) {// 读表超时
				Log.e(TAG, "读表超时");
				// A read-tables timeout cancels any pending loss check before closing the loading
				// popup.
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				/** 关闭loading提示框 */
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, R.string.fail);
			}
		}
	};


		/**
		 * 设备类型选择下拉列表Adapter
		 * 
		 *
		 */
		private class CrontabDeviceSelectAdapter extends BaseAdapter {
			/** 上下文对象 */
			private Context context;
			private LayoutInflater inflater;
			private List<String> list;
	
			/**
			 * The adapter keeps the list reference it is given, which is name_list, so refilling
			 * that list and calling notifyDataSetChanged updates the popup.
			 */
			public CrontabDeviceSelectAdapter(List<String> list, Context context) {
				this.list = list;
				this.context = context;
				inflater = LayoutInflater.from(context);

			}
	
			@Override
			public int getCount() {
				return list.size();
			}
	
			@Override
			public Object getItem(int postion) {
				return list.get(postion);
			}
	
			@Override
			public long getItemId(int position) {
				return position;
			}
	
			@Override
			public View getView(int postion, View convertView, ViewGroup parent) {
				// Recycled rows keep their holder in the view tag, so findViewById runs only when
				// a row is first inflated.
				CrontabDeviceSelectHold hold = null;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.crontab_device_type,
							null);
					hold = new CrontabDeviceSelectHold();
					hold.deviceSelect_tv = (TextView) convertView
							.findViewById(R.id.crontab_device_type_tv);
					convertView.setTag(hold);
	
				} else {
					hold = (CrontabDeviceSelectHold) convertView.getTag();
				}
				String deviceName = list.get(postion);
				hold.deviceSelect_tv.setText(deviceName);
				// The row background depends on position: one item gets the middle style, two
				// items get top and bottom, and three or more get top for the first, bottom for
				// the last and middle for the rest.
				int count = getCount();
				if (count < 3) {
					if (count == 1) {
						convertView
								.setBackgroundResource(R.drawable.crontab_device_select_middle_selector);
					} else if (count ==2) {
						if (postion == 0) {
							convertView
							.setBackgroundResource(R.drawable.crontab_device_select_up_selector);
						} else {
							convertView
							.setBackgroundResource(R.drawable.crontab_device_select_down_selector);
						}
					}
				} else {
					if (postion == 0) {
						convertView
								.setBackgroundResource(R.drawable.crontab_device_select_up_selector);
					} else if (postion == list.size() - 1) {
						convertView
								.setBackgroundResource(R.drawable.crontab_device_select_down_selector);
					} else {
						convertView
								.setBackgroundResource(R.drawable.crontab_device_select_middle_selector);
					}
				}
				return convertView;
			}
	
			/**
			 * Holds the single text view of a recycled list row.
			 */
			private class CrontabDeviceSelectHold {
				public TextView deviceSelect_tv;
			}
		}

	
}
