/*
 * Edits one stored timer, handed in as the "crontab" intent extra, and sends the edited copy to
 * the controller. initObject decodes that record into shared working state: type,
 * deviceStatusFlag, currentDeviceInfo or currentScene, year through second, and Circle_map. The
 * device list popup, status toggle, time wheels and day checkboxes all change that same state. On
 * save, modifyCrontab builds tmpCrontab from the state, sends it through MinaService, and queues a
 * resend message and a timeout message on the handler. CrontabModifyReceiver cancels both messages
 * when a 'tm' reply arrives, and on success writes the new values through CrontabDao and closes
 * the screen.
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
 * 修改定时界面
 * 
 */
@SuppressLint("NewApi")
public class CrontabModifyActivity extends Activity {
	/**
	 * Set to this activity in initObject; the DAOs, resource lookups, toasts and receiver
	 * registration all use it, so nothing may read it before initObject runs.
	 */
	private Context context;
	private String TAG = "CrontabAddActivity";

	/**
	 * Written only from the receiver, after the controller has answered the change with result 0.
	 */
	private CrontabDao crontabDao;
	/**
	 * Built fresh on every save attempt before the request is sent, so the receiver always reads
	 * the values that went out in the most recent request.
	 */
	private Crontab tmpCrontab;// 选择下拉框信息设备类型，命令，数据

	/**
	 * 此界面布局组件
	 */
	private TextView banner_title_tv;// 标题栏显示的内容名称“定时”
	private ImageButton banner_add_ib;// 标题栏保存按钮
	private TextView crontab_status_select_bt;// 状态选择按钮
	private EditText crontab_editname_et;// 输入定时名称编辑框
	private TextView crontab_device_select_btn;// 定时设备类型选择按钮
	private ImageView crontab_status_openclose_bt;// 打开关闭状态选择按钮
	private TextView crontab_time_select_bt;// 单次、周期选择栏的文本显示
	private Button banner_back_bt;
	/**
	 * popupWindow is the progress popup from PopupWindowUtil, which the receiver or the timeout
	 * message closes; devicePopup and timePopup are each built once in initObject and reused.
	 */
	private PopupWindow popupWindow, devicePopup, timePopup;
	private View deviceView;// 设备类型选择布局
	private ListView cront_device_selcet_lv;// 设备类型选择布局中的列表
	private CrontabDeviceSelectAdapter crontabDeviceSelectAdapter;// 下拉框适配器
	private BannerOnClick bannerOnClick;// 顶部方法事件类
	/**
	 * Devices come first, then scenes. The item click listener turns a position back into an entry
	 * using deviceInfos_list.size(), so this order must match those two lists.
	 */
	private List<String> name_list;// 设备和场景名称列表

	private View timeView;// 定时时间选择布局
	private WheelView yearWheelView, monthWheelView, dayWheelView, hourWheel, miniuteWheel, secondWheel;
	/**
	 * These checkboxes mirror Circle_map: the seven day boxes are keys 0 to 6 and singleOnceCB is
	 * tied to key 7.
	 */
	private CheckBox singleOnceCB, sundayCB, mondayCB, tuesdayCB, wednesdayCB, thursdayCB, fridayCB, saturdayCB;
	// 年、月、日布局
	private TextView yearTextView, monthTextView, dayTextView;
	/**
	 * Date labels and spacers that resetView shows for a single run and hides for a weekly one.
	 */
	private View yearView, monthView, dayView, yearView3, monthView3, dayView3;

	/**
	 * 定义广播接收类对象，实现对定时修改结果的查看
	 */
	private CrontabModifyReceiver crontabModifyReceiver;

	/**
	 * initObject creates crontabModifyReceiver, so it must run before the receiver is registered
	 * on the next lines.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crontab_add);
		initObject();
		BroadcastUtil.recBroadcast(crontabModifyReceiver, context, Constat.CRONTABMODIFY_ACTION);
	}

	/**
	 * Runs after onCreate and on every return to this screen. It reloads devices and scenes so
	 * that ones added elsewhere appear in the list, and it restores the status text from type and
	 * deviceStatusFlag.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
		ZalletorApplication.getInstance().setActivityFlag(Constat.CRONTABMODIFYACTIVITY);
		// The item click listener indexes these same two lists, so both are reloaded together with
		// name_list below.
		deviceInfos_list = null;
		deviceInfos_list = deviceInfoDao.queryAllCrontabDevice();
		scene_list = null;
		scene_list = sceneDao.selAllScene();
		// Cleared and refilled in place, not replaced, because crontabDeviceSelectAdapter holds
		// this same list object and notifyDataSetChanged only redraws what that object holds.
		name_list.clear();
		for (DeviceInfo deviceInfo : deviceInfos_list) {
			name_list.add(deviceInfo.getDeviceName());
		}
		for (Scene scene : scene_list) {
			name_list.add(scene.getSceneName());
		}
		crontabDeviceSelectAdapter.notifyDataSetChanged();
		if (type == 0) {
			crontab_status_select_bt.setText(getResources().getString(R.string.scene_ctl));
		} else if (deviceStatusFlag == 0) {
			crontab_status_select_bt.setText(context.getResources().getString(R.string.crontab_status_close));
		} else {
			crontab_status_select_bt.setText(context.getResources().getString(R.string.crontab_status_open));
		}
		System.gc();
	}

	/**
	 * Pending resend and timeout messages are removed so that neither fires, sends or shows a
	 * toast once the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
		BroadcastUtil.unregisterBroadcast(crontabModifyReceiver, context);
	}

	/**
	 * 初始化对象
	 */
	@SuppressWarnings("static-access")
	private void initObject() {
		// Reads the stored timer and fills every field, view and popup that the rest of the
		// activity uses.
		context = this;
		crontabModifyReceiver = new CrontabModifyReceiver();
		crontabDao = new CrontabDao(context);
		Circle_map = new HashMap<Integer, Integer>();
		deviceInfoDao = new DeviceInfoDao(context);
		deviceInfos_list = deviceInfoDao.queryAllCrontabDevice();
		sceneDao = new SceneDao(context);
		scene_list = sceneDao.selAllScene();
		// The caller must supply a Crontab under "crontab"; almost every line below reads it.
		Intent intent = getIntent();
		crontab = (Crontab) intent.getSerializableExtra("crontab");
		// banner
		banner_back_bt = (Button) findViewById(R.id.banner_back_bt);
		banner_add_ib = (ImageButton) findViewById(R.id.banner_add_ib);
		banner_add_ib.setImageResource(R.drawable.save_selector);
		banner_title_tv = (TextView) findViewById(R.id.banner_title_tv);
		String timgString = context.getResources().getString(R.string.timing);
		banner_title_tv.setText(timgString);
		crontab_editname_et = (EditText) findViewById(R.id.crontab_editname_et);
		crontab_editname_et.setText(crontab.getName());
		crontab_device_select_btn = (TextView) findViewById(R.id.crontab_device_select_btn);
		crontab_status_select_bt = (TextView) findViewById(R.id.crontab_status_select_bt);
		crontab_time_select_bt = (TextView) findViewById(R.id.crontab_time_select_bt);
		crontab_status_openclose_bt = (ImageView) findViewById(R.id.crontab_status_openclose_bt);
		// 设备类型选择状态
		if (crontab.getDeviceType() == 0x0d) {
			type = 0;
			currentScene = sceneDao.selSceneBySceneNo(crontab.getData());
			deviceName = currentScene.getSceneName();
			crontab_device_select_btn.setText(deviceName);
			crontab_status_select_bt.setText(getResources().getString(R.string.scene_ctl));
			crontab_status_openclose_bt.setVisibility(View.INVISIBLE);
		} else if (crontab.getDeviceType() == 0x00) {
			type = 1;
			// The low five bits of data are the device number. For example, data 0xa3 gives device
			// 3, and its bits 5 to 7 (0xa0) are not zero, so the timer shows as open.
			int devInfoNo = crontab.getData() & 0x1f;
			currentDeviceInfo = deviceInfoDao.queryDeviceInfoByDeviceInfoNo(devInfoNo);
			deviceName = currentDeviceInfo.getDeviceName();
			crontab_device_select_btn.setText(deviceName);
			crontab_status_openclose_bt.setVisibility(View.VISIBLE);
			// This branch sets the on/off image and the status text from bits 5-7 of the stored
			// data, as the timer list does: all clear shows closed, any set shows open.
			crontab_status_openclose_bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.close));
			if ((crontab.getData() & 0xe0) == 0) {
				deviceStatusFlag = 0;
				crontab_status_openclose_bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.close));
				crontab_status_select_bt.setText(context.getResources().getString(R.string.crontab_status_close));
			} else {
				deviceStatusFlag = 1;
				crontab_status_openclose_bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.open));
				crontab_status_select_bt.setText(context.getResources().getString(R.string.crontab_status_open));
			}
		} else {
			// For other device types, data is the device number itself and cmd holds the state: 0
			// means closed, anything else means open.
			type = 1;
			currentDeviceInfo = deviceInfoDao.queryDeviceInfoByDeviceInfoNo(crontab.getData());
			deviceName = currentDeviceInfo.getDeviceName();
			crontab_device_select_btn.setText(deviceName);
			crontab_status_openclose_bt.setVisibility(View.VISIBLE);
			if (crontab.getCmd() == 0) {
				deviceStatusFlag = 0;
				crontab_status_openclose_bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.close));
				crontab_status_select_bt.setText(context.getResources().getString(R.string.crontab_status_close));
			} else {
				deviceStatusFlag = 1;
				crontab_status_openclose_bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.open));
				crontab_status_select_bt.setText(context.getResources().getString(R.string.crontab_status_open));
			}
		}

		// One listener object handles both banner buttons and tells them apart by view id.
		bannerOnClick = new BannerOnClick();
		banner_back_bt.setOnClickListener(bannerOnClick);
		banner_add_ib.setOnClickListener(bannerOnClick);

		// Filled in onResume, which follows at once.
		name_list = new ArrayList<String>();
		// 初始化年月日时分
		year = crontab.getYear();
		month = crontab.getMonth();
		day = crontab.getDay();
		hour = crontab.getHour();
		miniute = crontab.getMinute();
		second = crontab.getSecond();
		// Inflated once. showPopup shows devicePopup with this same view every time, so list state
		// is kept between openings.
		deviceView = LayoutInflater.from(context).inflate(R.layout.crontab_device_select, null);
		cront_device_selcet_lv = (ListView) deviceView.findViewById(R.id.timing_device_select);

		crontabDeviceSelectAdapter = new CrontabDeviceSelectAdapter(name_list, context);
		cront_device_selcet_lv.setAdapter(crontabDeviceSelectAdapter);
		cront_device_selcet_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 列表前部为设备，其后为场景
				if (position < deviceInfos_list.size()) {
					// A device is chosen. The status is reset to closed, so the user has to toggle
					// it to open again.
					type = 1;
					currentDeviceInfo = deviceInfos_list.get(position);
					deviceName = currentDeviceInfo.getDeviceName();
					crontab_device_select_btn.setText(deviceName);

					crontab_status_openclose_bt.setVisibility(View.VISIBLE);
					crontab_status_openclose_bt.setBackgroundDrawable(context.getResources().getDrawable(
							R.drawable.close));
					deviceStatusFlag = 0;
					crontab_status_select_bt.setText(context.getResources().getString(R.string.crontab_status_close));
				} else {
					type = 0;
					// Scenes follow the devices in the list. For example, with 3 devices and 2
					// scenes, position 4 maps to scene_list.get(1).
					currentScene = scene_list.get(position-deviceInfos_list.size());
					deviceName = currentScene.getSceneName();
					crontab_device_select_btn.setText(deviceName);
					crontab_status_select_bt.setText(getResources().getString(R.string.scene_ctl));
					crontab_status_openclose_bt.setVisibility(View.INVISIBLE);
				}
				// The popup is closed after either choice, so one tap both selects and dismisses.
				disPopup(devicePopup);
			}

		});
		// Size is scaled from a 960 by 640 design. For example, a 1920 by 1080 screen gives
		// 1920*254/960 = 508 wide and 1080*231/640 = 389 high after integer division.
		devicePopup = new PopupWindow(deviceView, ScreenPixel.SCREEN_WIDTH * 254 / 960, ScreenPixel.SCREEN_HEIGHT
				* 231 / 640);
		// 定时界面布局
		timeView = LayoutInflater.from(context).inflate(R.layout.crontab_time_selected, null);
		WheelScrollListner wheelScrollListner = new WheelScrollListner();
		// 时分秒初始化数据
		hourWheel = (WheelView) timeView.findViewById(R.id.hour);
		// Hour, minute and second wheels start at 0, so a wheel index equals its value. That lets
		// setCurrentItem(hour) and getCurrentItem() map straight across.
		NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(0, 23, "%02d");
		hourWheel.setAdapter(numericWheelAdapter);

		miniuteWheel = (WheelView) timeView.findViewById(R.id.miniute);
		NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(0, 59, "%02d");
		miniuteWheel.setAdapter(minuteAdapter);
		secondWheel = (WheelView) timeView.findViewById(R.id.second);
		NumericWheelAdapter secondAdapter = new NumericWheelAdapter(0, 59, "%02d");
		secondWheel.setAdapter(secondAdapter);
		hourWheel.addScrollingListener(wheelScrollListner);
		miniuteWheel.addScrollingListener(wheelScrollListner);
		secondWheel.addScrollingListener(wheelScrollListner);

		// Scaled the same way as devicePopup; at width 1920 this gives 1920*664/960 = 1328 pixels
		// wide.
		timePopup = new PopupWindow(timeView, ScreenPixel.SCREEN_WIDTH * 664 / 960, ScreenPixel.SCREEN_HEIGHT * 385
				/ 640);
		// 周定时设置初始化
		sundayCB = (CheckBox) timeView.findViewById(R.id.sunday);
		mondayCB = (CheckBox) timeView.findViewById(R.id.monday);
		tuesdayCB = (CheckBox) timeView.findViewById(R.id.tuesday);
		wednesdayCB = (CheckBox) timeView.findViewById(R.id.wednesday);
		thursdayCB = (CheckBox) timeView.findViewById(R.id.thursday);
		fridayCB = (CheckBox) timeView.findViewById(R.id.friday);
		saturdayCB = (CheckBox) timeView.findViewById(R.id.saturday);
		singleOnceCB = (CheckBox) timeView.findViewById(R.id.singleOnce);

		yearWheelView = (WheelView) timeView.findViewById(R.id.year);
		// Covers the current year and the five years after it. The wheel index is year minus the
		// current year; for example, a stored year two ahead of now becomes index 2.
		NumericWheelAdapter yearAdapter = new NumericWheelAdapter(DateUtil.getYear(), DateUtil.getYear() + 5);
		yearWheelView.setAdapter(yearAdapter);
		yearWheelView.addScrollingListener(wheelScrollListner);

		monthWheelView = (WheelView) timeView.findViewById(R.id.month);
		// Months 1 to 12 sit at indexes 0 to 11, so the index is month - 1.
		NumericWheelAdapter monthAdapter = new NumericWheelAdapter(1, 12, "%02d");
		monthWheelView.setAdapter(monthAdapter);
		monthWheelView.addScrollingListener(wheelScrollListner);

		dayWheelView = (WheelView) timeView.findViewById(R.id.day);
		// Starts with a fixed range of 1 to 31; a finished scroll on the month wheel replaces this
		// adapter.
		NumericWheelAdapter dayAdapter = new NumericWheelAdapter(1, 31, "%02d");
		dayWheelView.setAdapter(dayAdapter);
		dayWheelView.addScrollingListener(wheelScrollListner);

		yearView = timeView.findViewById(R.id.year_view2);
		monthView = timeView.findViewById(R.id.month_view2);
		dayView = timeView.findViewById(R.id.day_view2);

		// 周期数据按位拆分，位7为0表示单次
		int tmpNum = crontab.getWeek();
		for (int i = 0; i < 8; i++) {
			int flag = (tmpNum >> i) & 1;
			Circle_map.put(i, flag);
		}
		if (Circle_map.get(7) == 0) {
			// A single run is stored as week 1: its bit 0 is no Monday.
			Circle_map.put(0, 0);
			// A single run shows the full date and time. Checking singleOnceCB from code does not
			// call checkOnClick, so Circle_map keeps the decoded values.
			crontab_time_select_bt.setText(String.format("%4d-%02d-%02d %02d:%02d:%02d", year, month, day, hour,
					miniute, second));
			singleOnceCB.setChecked(true);
		} else {
			// A weekly timer shows only the time of day, and here only the three date wheels are
			// hidden.
			crontab_time_select_bt.setText(String.format("%02d:%02d:%02d", hour, miniute, second));
			mondayCB.setChecked(Circle_map.get(0) != 0 ? true : false);
			tuesdayCB.setChecked(Circle_map.get(1) != 0 ? true : false);
			wednesdayCB.setChecked(Circle_map.get(2) != 0 ? true : false);
			thursdayCB.setChecked(Circle_map.get(3) != 0 ? true : false);
			fridayCB.setChecked(Circle_map.get(4) != 0 ? true : false);
			saturdayCB.setChecked(Circle_map.get(5) != 0 ? true : false);
			sundayCB.setChecked(Circle_map.get(6) != 0 ? true : false);
			yearWheelView.setVisibility(View.GONE);
			monthWheelView.setVisibility(View.GONE);
			dayWheelView.setVisibility(View.GONE);
		}
		// Each wheel is positioned using the same index mapping its adapter defines, and
		// closeTimingPopup reverses that mapping when it reads the wheels back.
		yearWheelView.setCurrentItem(year - DateUtil.getYear());
		monthWheelView.setCurrentItem(month - 1);
		dayWheelView.setCurrentItem(day - 1);
		hourWheel.setCurrentItem(hour);
		miniuteWheel.setCurrentItem(miniute);
		secondWheel.setCurrentItem(second);
		// These label views are only ever toggled by resetView, together with the date wheels.
		yearView3 = timeView.findViewById(R.id.year_view3);
		monthView3 = timeView.findViewById(R.id.month_view3);
		dayView3 = timeView.findViewById(R.id.day_view3);
		yearTextView = (TextView) timeView.findViewById(R.id.yearT);
		monthTextView = (TextView) timeView.findViewById(R.id.monthT);
		dayTextView = (TextView) timeView.findViewById(R.id.dayT);
		System.gc();
	}

	/**
	 * 更新定时
	 */
	private void modifyCrontab() {
		// Checks run in this order: name, name length, device choice, schedule. The first check
		// that fails shows a toast and returns, and nothing is sent.
		String timingName = crontab_editname_et.getText().toString();
		if (timingName == null || timingName.equals("")) {
			Log.d(TAG, "定时名称不能为空");
			ToastUtil.showToast(context, R.string.timing_name_not_null);
			return;
		}
		byte[] name = null;
		try {
			// The limit is 16 bytes in GBK, where a Chinese character takes two bytes and an ASCII
			// character one. So 8 Chinese characters pass and 9 (18 bytes) are refused.
			name = timingName.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (name.length > 16) {
			Log.d(TAG, "定时名称过长，大于16个字节");
			ToastUtil.showToast(context, R.string.timing_name_too_long);
			return;
		}
		// Set in initObject for every device type branch, and again whenever a list entry is
		// chosen.
		if (deviceName == null) {
			ToastUtil.showToast(context, R.string.timing_device_type_must);
			Log.d(TAG, "定时设备类型必需");
			return;
		}
		Log.d(TAG, "定时设备类型" + deviceName);
		boolean flag = false;
		// Only keys 0 to 6, the weekdays, count here. Key 7 is the single or weekly marker.
		for (int i = 0; i < 7; i++) {
			if (Circle_map.get(i) == 1) {
				flag = true;
				break;
			}
		}
		if (!flag && !singleOnceCB.isChecked()) {
			Log.d(TAG, "单次和周期均未被选中");
			ToastUtil.showToast(context, R.string.single_week_none);
			return;
		}
		int wk;// 周期数据
		if (singleOnceCB.isChecked()) {
			wk = 1;
		} else {
			// Appended from Sunday (key 6) down to Monday (key 0), so Monday lands in the lowest
			// bit, as initObject decodes it. For example, Monday and Wednesday give the string
			// "0000101".
			StringBuilder builder = new StringBuilder();
			builder.append(Circle_map.get(6));
			builder.append(Circle_map.get(5));// 星期
			builder.append(Circle_map.get(4));
			builder.append(Circle_map.get(3));
			builder.append(Circle_map.get(2));
			builder.append(Circle_map.get(1));
			builder.append(Circle_map.get(0));
			wk = StringUtil.binaryToDecimal(builder.toString());
			System.out.println("打印周期定时周期时间连接字符串:" + builder + "***");
		}
		System.out.println("打印week:" + wk + "***");
		if (!singleOnceCB.isChecked()) {
			// Setting bit 7 marks the timer as weekly, which is the bit initObject tests through
			// Circle_map key 7.
			wk |= 0x80;// 周期最高位为1
		}
		tmpCrontab = new Crontab();
		if (type == 0) {
			// These are the values initObject recognises as a scene: device type 13 (0x0d), with
			// the scene number in data.
			tmpCrontab.setDeviceType(13);
			tmpCrontab.setCmd(4);
			tmpCrontab.setData(currentScene.getSceneNo());
		} else {
			// Device types 4, 8 and 1 send deviceStatusFlag as cmd and the device number as data.
			// Types 6, 14, 5 and 15 set none of the three fields. Any other type returns with no
			// toast and no request.
			switch (currentDeviceInfo.getDeviceType()) {
            case 4:
				tmpCrontab.setDeviceType(4);
				tmpCrontab.setCmd(deviceStatusFlag);
				tmpCrontab.setData(currentDeviceInfo.getDeviceInfoNo());
				break;
            case 8:
				tmpCrontab.setDeviceType(8);
				tmpCrontab.setCmd(deviceStatusFlag);
				tmpCrontab.setData(currentDeviceInfo.getDeviceInfoNo());
				break;
			case 0:
				tmpCrontab.setDeviceType(0);
				// Type 0 always uses cmd 2 and packs the state into data instead. For example,
				// device 3 gives data 3 when closed and 3|0xa0 = 0xa3 when open; initObject reads
				// this back with &0x1f and &0xe0.
				tmpCrontab.setCmd(2);
				if(deviceStatusFlag == 0){
					tmpCrontab.setData(currentDeviceInfo.getDeviceInfoNo());
				}else{
					tmpCrontab.setData(currentDeviceInfo.getDeviceInfoNo()|0xa0);
				}
    			break;
			case 1:
				tmpCrontab.setDeviceType(1);
				tmpCrontab.setCmd(deviceStatusFlag);
				tmpCrontab.setData(currentDeviceInfo.getDeviceInfoNo());
				break;
            case 6:
            case 14:
            case 5:
            case 15:
				break;
			default:
				return;
			}
		}

		/**
		 * id、定时名、类型、类型数据、时间、周期
		 */
		tmpCrontab.setCrontabNo(crontab.getCrontabNo());
		tmpCrontab.setName(timingName);
		tmpCrontab.setReserved(0);// 默认值
		tmpCrontab.setYear(year);
		tmpCrontab.setMonth(month);
		tmpCrontab.setDay(day);
		tmpCrontab.setHour(hour);
		tmpCrontab.setMinute(miniute);
		tmpCrontab.setSecond(second);
		tmpCrontab.setWeek(wk);
		// When every field listed here is unchanged, no request is sent. A user who opens and
		// saves without editing only sees a toast.
		if (crontab.getCmd() == tmpCrontab.getCmd() && crontab.getData() == tmpCrontab.getData()
				&& crontab.getDeviceType() == tmpCrontab.getDeviceType()
				&& crontab.getName().equals(tmpCrontab.getName()) && crontab.getYear() == tmpCrontab.getYear()
				&& crontab.getMonth() == tmpCrontab.getMonth() && crontab.getDay() == tmpCrontab.getDay()
				&& crontab.getHour() == tmpCrontab.getHour() && crontab.getMinute() == tmpCrontab.getMinute()
				&& crontab.getSecond() == tmpCrontab.getSecond() && crontab.getWeek() == tmpCrontab.getWeek()) {
			Log.d(TAG, "定时任务未做任何修改");
			ToastUtil.showToast(context, R.string.crontab_didnot_modify);
			return;
		}
		Log.d(TAG, "创建的定时任务为" + crontab.toString());
		// 提交修改定时任务，并弹出提示框，到广播接收中处理返回消息。
		popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);
		TableManage tableManage = new TableManage();
		try {
			// The request is kept in the cmd field so that the resend thread in the handler sends
			// exactly the same bytes.
			cmd = tableManage.getTableManagementReq(1, tmpCrontab, "crontab");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A reply cancels both messages; otherwise 16 resends and 17 gives up.
		handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 1000 : 3000);
		handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 2000 : 5000);
		// A nonzero return triggers one immediate second try, and that second result is not
		// checked. This first send runs on the thread that handled the tap.
		int ret = MinaService.send(cmd);
		if (ret != 0) {
			MinaService.send(cmd);
		}
	}

	/**
	 * 点击事件
	 * 
	 * @param view
	 */
	public void crontabOnClick(View view) {
		// Rows are routed by view id. The device row and its icon and arrow open the device list;
		// the status row toggles on and off; the time row opens the time popup.
		switch (view.getId()) {
		case R.id.crontab_editname_et:
			String str = crontab_editname_et.getText().toString();
			break;
		case R.id.icon_device:
		case R.id.crontab_device_select_btn:
		case R.id.arrow_device:
			showPopup(devicePopup, deviceView);
			break;
		case R.id.icon_status:
		case R.id.crontab_status_select_bt:
		case R.id.crontab_status_openclose_bt:
			// Scenes have no on/off state, so status taps do nothing while a scene is chosen (type
			// 0).
			if (type == 1) {
				crontab_status_openclose_bt.setVisibility(View.VISIBLE);
				// Each tap flips deviceStatusFlag and keeps the image and the text in step with
				// it. For some device types modifyCrontab sends this flag as cmd.
				if (deviceStatusFlag == 0) {
					Drawable drawable = context.getResources().getDrawable(R.drawable.open);
					crontab_status_openclose_bt.setBackgroundDrawable(drawable);
					deviceStatusFlag = 1;
					crontab_status_select_bt.setText(context.getResources().getString(R.string.crontab_status_open));
				} else {
					Drawable drawable = context.getResources().getDrawable(R.drawable.close);
					crontab_status_openclose_bt.setBackgroundDrawable(drawable);
					deviceStatusFlag = 0;
					crontab_status_select_bt.setText(context.getResources().getString(R.string.crontab_status_close));
				}
			}
			break;
		case R.id.icon_time:
		case R.id.crontab_time_select_bt:
		case R.id.arrow_time:
			Log.d(TAG, "打印一下单击事件");
			showPopup(timePopup, timeView);
			break;
		}
	}

	/**
	 * 时间选择，存储年月日时分秒的数据，text为显示格式
	 */
	public void closeTimingPopup(View view) {
		// Only the close button is handled. The wheel indexes are turned back into values by
		// reversing the mappings set in initObject; for example, year index 1 becomes the current
		// year plus one.
		switch (view.getId()) {
		case R.id.close:
			year = yearWheelView.getCurrentItem() + DateUtil.getYear();
			month = monthWheelView.getCurrentItem() + 1;
			day = dayWheelView.getCurrentItem() + 1;
			hour = hourWheel.getCurrentItem();
			miniute = miniuteWheel.getCurrentItem();
			second = secondWheel.getCurrentItem();
			disPopup(timePopup);

			// Circle_map key 7 chooses the format, 0 for a single run with a full date and
			// otherwise time only, which matches the display in initObject.
			if (Circle_map.get(7) == 0) {
				crontab_time_select_bt.setText(String.format("%4d-%02d-%02d %02d:%02d:%02d", year, month, day, hour,
						miniute, second));
			} else {
				crontab_time_select_bt.setText(String.format("%02d:%02d:%02d", hour, miniute, second));
			}
			break;
		}
	}

	/**
	 * 多个星期复选框或单次选中
	 */
	public void checkOnClick(View view) {
		// Each checkbox writes its state into its Circle_map key: Monday to Saturday are 0 to 5,
		// Sunday is 6, and single is 7. resetView then enforces that single and weekdays exclude
		// each other.
		switch (view.getId()) {
		case R.id.sunday:
			if (sundayCB.isChecked()) {
				Circle_map.put(6, 1);
			} else {
				Circle_map.put(6, 0);
			}
			resetView(view.getId());
			break;
		case R.id.monday:
			if (mondayCB.isChecked()) {
				Circle_map.put(0, 1);
			} else {
				Circle_map.put(0, 0);
			}
			resetView(view.getId());
			break;
		case R.id.tuesday:
			if (tuesdayCB.isChecked()) {
				Circle_map.put(1, 1);
			} else {
				Circle_map.put(1, 0);
			}
			resetView(view.getId());
			break;
		case R.id.wednesday:
			if (wednesdayCB.isChecked()) {
				Circle_map.put(2, 1);
			} else {
				Circle_map.put(2, 0);
			}
			resetView(view.getId());
			break;
		case R.id.thursday:
			if (thursdayCB.isChecked()) {
				Circle_map.put(3, 1);
			} else {
				Circle_map.put(3, 0);
			}
			resetView(view.getId());
			break;
		case R.id.friday:
			if (fridayCB.isChecked()) {
				Circle_map.put(4, 1);
			} else {
				Circle_map.put(4, 0);
			}
			resetView(view.getId());
			break;
		case R.id.saturday:
			if (saturdayCB.isChecked()) {
				Circle_map.put(5, 1);
			} else {
				Circle_map.put(5, 0);
			}
			resetView(view.getId());
			break;
		case R.id.singleOnce:
			// The value written here is temporary: resetView rewrites key 7 straight away, ending
			// at 0 when single is checked and 1 when it is not, so 0 keeps meaning a single run.
			if (singleOnceCB.isChecked()) {
				Circle_map.put(7, 1);
			} else {
				Circle_map.put(7, 0);
			}
			resetView(view.getId());
			break;
		}
	}

	/**
	 * 复选框控制，多项和单次互斥
	 * 
	 * @param id
	 */
	private void resetView(int id) {
		// 单次
		if (id == R.id.singleOnce) {
			// Choosing or clearing single clears every weekday, both the boxes and keys 0 to 6.
			// Clearing single therefore leaves no day chosen, and modifyCrontab then refuses to
			// save with the single_week_none toast.
			saturdayCB.setChecked(false);
			mondayCB.setChecked(false);
			tuesdayCB.setChecked(false);
			wednesdayCB.setChecked(false);
			thursdayCB.setChecked(false);
			fridayCB.setChecked(false);
			sundayCB.setChecked(false);
			for (int i = 0; i < 7; i++) {
				Circle_map.put(i, 0);
			}

			if (singleOnceCB.isChecked()) {
				Circle_map.put(7, 0);
			} else {
				Circle_map.put(7, 1);
			}
			// A single run needs a date, so the year, month and day wheels and their labels are
			// shown.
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
		} else {// 周期
			// Any weekday tap switches to weekly: single is unchecked, key 7 is set to 1, and the
			// date parts are hidden because a weekly timer saves no date that matters for display.
			singleOnceCB.setChecked(false);
			Circle_map.put(7, 1);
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
	 * 显示popup
	 * 
	 * @param popup
	 */
	private void showPopup(PopupWindow popup, View view) {
		// The touch and focus flags and the background are set on every call. The popup is shown
		// centred only when it is not already showing, so a double tap does not show it twice.
		popup.setOutsideTouchable(true);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg));
		if (popup != null && !popup.isShowing()) {
			if (view != null) {
				popup.showAtLocation(view, Gravity.CENTER, 0, 0);
			}
		}
	}

	/**
	 * 隐藏popup
	 * 
	 */
	private void disPopup(PopupWindow popup) {
		// Accepts null or an already hidden popup and does nothing in those cases, so callers can
		// call it without checking first.
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	/**
	 * 销毁
	 */
	private void release() {
	}

	/**
	 * 顶部
	 */
	private class BannerOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Back closes the screen without saving. Save is refused with a toast while the socket
			// type is TCP, so modifyCrontab only runs on other socket types.
			switch (v.getId()) {
			case R.id.banner_back_bt:
				finish();
				break;
			case R.id.banner_add_ib:
				if(MinaService.getSocketType() == SocketType.TCP){
					ToastUtil.showToast(context, R.string.tcp_cannot_set);
				}else{
					modifyCrontab();
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 获取系统当前年月日
	 * 
	 * @return
	 */
	private int[] getYearMonthDay() {
		// Calendar.MONTH counts from 0, so the array stores month + 1. The log lines print the raw
		// value, so March logs as 2 while the array holds 3.
		int[] integer = new int[3];
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		integer[0] = year;
		integer[1] = month + 1;
		integer[2] = day;
		Log.d(TAG, "日期：" + year + "年" + month + "月" + day + "日");
		System.out.println("日期：" + year + "年" + month + "月" + day + "日");
		return integer;
	}

	private class CrontabDeviceSelectAdapter extends BaseAdapter {

		/**
		 * The same list object as name_list, so refilling name_list in onResume changes what this
		 * adapter shows.
		 */
		private List<String> list = null;
		private Context context = null;
		private LayoutInflater inflater = null;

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
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int postion, View view, ViewGroup parent) {
			CrontabDeviceSelectHold crontabDeviceSelectHold;
			// Recycled rows keep their holder in the view tag, so findViewById runs only when a
			// row is first inflated.
			if (view == null) {
				view = inflater.inflate(R.layout.crontab_device_type, null);
				crontabDeviceSelectHold = new CrontabDeviceSelectHold();
				crontabDeviceSelectHold.deviceSelect_tv = (TextView) view.findViewById(R.id.crontab_device_type_tv);
				view.setTag(crontabDeviceSelectHold);
			} else {
				crontabDeviceSelectHold = (CrontabDeviceSelectHold) view.getTag();
			}
			String name = list.get(postion);
			crontabDeviceSelectHold.deviceSelect_tv.setText(name);
			// Backgrounds follow the row's place in the list: a single row uses the middle style,
			// two rows use top then bottom, and three or more use top for the first, bottom for
			// the last and middle for the rest.
			int counts = getCount();
			if (counts < 3) {
				if (counts == 1) {
					view.setBackgroundResource(R.drawable.crontab_device_select_middle_selector);
				} else if (counts == 2) {
					if (postion == 0) {
						view.setBackgroundResource(R.drawable.crontab_device_select_up_selector);
					} else {
						view.setBackgroundResource(R.drawable.crontab_device_select_down_selector);
					}
				}
			} else {
				if (postion == 0) {
					view.setBackgroundResource(R.drawable.crontab_device_select_up_selector);
				} else if (postion == list.size() - 1) {
					view.setBackgroundResource(R.drawable.crontab_device_select_down_selector);
				} else {
					view.setBackgroundResource(R.drawable.crontab_device_select_middle_selector);
				}
			}
			return view;
		}

		private class CrontabDeviceSelectHold {
			public TextView deviceSelect_tv;
		}
	}

	/**
	 * 广播接收，处理修改定时的返回结果
	 */
	private class CrontabModifyReceiver extends BroadcastReceiver {

		/**
		 * Holds the payload of the most recent broadcast.
		 */
		private byte[] buf;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-" + "添加定时接收到广播");
			int flag = intent.getIntExtra("flag", -1);
			buf = intent.getByteArrayExtra("receData");
			// Only broadcasts with flag 0xff are looked at. Byte 4 and byte 5 must be 't' and 'm'
			// before byte 7 is read as the result: 0 is success, and any other result is reported
			// as failure.
			if (flag == 0xff) {
				if (buf != null) {
					// Masking with 0xff turns the signed byte into a value from 0 to 255 before it
					// is compared with the characters and the result codes.
					int first = buf[4] & 0xff;
					int second = buf[5] & 0xff;
					if (first == 't' && second == 'm') {
						// 接受到tm消息，移出重发包和超时包
						handler.removeMessages(What.CTRL_RESENT_WHAT);
						handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
						int ret = buf[7] & 0xff;
						Log.d(TAG, "返回tm结果[" + ret + "]");
						if (ret == 0) {
							// The original record is inserted, then the row with tmpCrontab's
							// number is updated to the new values. After that the progress popup
							// closes and the screen finishes.
							crontabDao.insCrontab(crontab);
							crontabDao.updCrontab(tmpCrontab.getCrontabNo(), tmpCrontab.getName(),
									tmpCrontab.getDeviceType(), tmpCrontab.getCmd(), tmpCrontab.getData(),
									tmpCrontab.getReserved(), tmpCrontab.getYear(), tmpCrontab.getMonth(),
									tmpCrontab.getDay(), tmpCrontab.getHour(), tmpCrontab.getMinute(),
									tmpCrontab.getSecond(), tmpCrontab.getWeek());
							PopupWindowUtil.disPopup(popupWindow);
							ToastUtil.showToast(context, R.string.modify_crontab_success);
							finish();
						} else if (ret == 0xfb) {
							PopupWindowUtil.disPopup(popupWindow);
							ToastUtil.showToast(context, R.string.modify_crontab_fail);
						} else {
							PopupWindowUtil.disPopup(popupWindow);
							ToastUtil.showToast(context, R.string.modify_crontab_fail);
						}
					}
				}
			}
		}
	}

	/**
	 * The date and time the next save will send; initObject, the wheels and closeTimingPopup all
	 * write these fields.
	 */
	private int year;
	private int month;
	private int day;
	private DeviceInfo currentDeviceInfo;
	private Scene currentScene;
	private Crontab crontab;
	/**
	 * Keys 0 to 6 are Monday to Sunday and key 7 is 1 for weekly, 0 for a single run; each value
	 * is 0 or 1.
	 */
	private Map<Integer, Integer> Circle_map;// 存储每周循环情况
	private final int TimingCircleCount = 8;// 定时周期个数,最高位标示单次和周期
	private DeviceInfoDao deviceInfoDao;
	private SceneDao sceneDao;
	private List<DeviceInfo> deviceInfos_list;
	private List<Scene> scene_list;
	/**
	 * 0 means a scene is chosen (currentScene is used); 1 means a device is chosen
	 * (currentDeviceInfo is used).
	 */
	private int type;
	private int hour = 0, miniute = 0, second = 0;// 时间设置
	/**
	 * 状态控制
	 */
	private int deviceStatusFlag = 0;
	private String deviceName = null;
	/**
	 * The most recent request bytes, shared by modifyCrontab and the resend thread.
	 */
	private byte[] cmd;
	/**
	 * 消息处理
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == What.CHECK_PACKETS_LOSE_WHAT) {// 处理读表丢包
				Log.e(TAG, "检查包丢失");
				if (handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)) {
					Log.e(TAG, "处理完发现有包丢失，进行丢包处理");
					ReadTableManage.reReadLosePacket(context, handler, tables_map, null, false);
				}
			} else if (what == What.READ_TABLES_TIMEOUT_WHAT) {// 读表超时
				Log.e(TAG, "读表超时");
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, R.string.fail);
			} else if (what == What.CTRL_RESENT_WHAT) {// 重新发送控制指令
				Log.w(TAG, "重新发送控制指令");
				// The resend runs on a new thread so the network call stays off the main thread.
				// Like the first send, it retries once if the return value is nonzero.
				new Thread() {
					@Override
					public void run() {
						int ret = MinaService.send(cmd);
						if (ret != 0) {
							MinaService.send(cmd);
						}
					}
				}.start();
			} else if (what == What.CTRL_TIMEOUT_WHAT) {// 控制超时
				Log.e(TAG, "控制超时");
				// The timeout removes both pending messages, so a late resend cannot follow it,
				// and closes the progress popup. A reply that arrives later is still handled by
				// the receiver.
				handler.removeMessages(What.CTRL_RESENT_WHAT);
				handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, "添加摄像头超时");
			}
		}
	};
	/**
	 * 全局信息
	 */
	private HashMap<Integer, HashMap<Integer, Integer>> tables_map;

	private class WheelScrollListner implements OnWheelScrollListener {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// 年，月，日，时，分，秒 变化事件

			switch (wheel.getId()) {
			case R.id.year:
				year = wheel.getCurrentItem() + DateUtil.getYear();
				Log.d(TAG, "year=" + year);
				break;
			case R.id.month:
				year = yearWheelView.getCurrentItem() + DateUtil.getYear();
				month = wheel.getCurrentItem() + 1;
				Log.d(TAG, "year=" + year + " month=" + month);
				// A month change rebuilds the day wheel with an upper bound from
				// DateUtil.getDay(year, month); year is re-read from its wheel first so the
				// current year choice is used.
				NumericWheelAdapter dayAdapter = new NumericWheelAdapter(1, DateUtil.getDay(year, month));
				dayWheelView.setAdapter(dayAdapter);
				break;
			case R.id.day:
				day = wheel.getCurrentItem() + 1;
				break;
			case R.id.hour:
				hour = wheel.getCurrentItem();
				break;
			case R.id.miniute:
				miniute = wheel.getCurrentItem();
				break;
			case R.id.second:
				second = wheel.getCurrentItem();
				break;
			}
		}
	}
}
