/*
 * Serves as the home screen: it opens device, scene, security and settings screens, and shows or
 * hides a left column. onCreate registers a receiver that closes the screen on flag 9, initializes
 * the camera API and starts CallbackService. onDestroy undoes each of these. Each resume loads the
 * last-logged-in gateway on a worker thread and stores it and its UDP address in the application.
 * A second back press within 2 seconds ends the whole process.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.example.samplesep2p_appsdk.CallbackService;
import com.example.samplesep2p_appsdk.CamObj;
import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.dao.GatewayDao;
import com.zalletor.rf.update.UpdateApkManager;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.ToastUtil;
import com.zalletor.rf.utils.UdpSynClockUtil;

/**
 * 控制中心（主页面）
 */
public class MainActivity extends Activity {

	/**
	 * One static camera object, reachable from other classes through MainActivity.
	 */
	public static CamObj m_objCam = new CamObj();
	private MainReceiver receiver;

	/****
	 * 相关变量设置 返回退出标志
	 */
	private static long exitTime = 0L;
	private static boolean needToDestroyBit = false;
	/**
	 * 左边栏
	 */
	private LinearLayout leftColoumn;
	private CheckBox checkBox;

	private Context context;

	/**
	 * CallbackService runs for as long as this screen lives, and onDestroy stops it.
	 */
	private void cameraInit() {
		Intent intent = new Intent();
		intent.setClass(this, CallbackService.class);
		startService(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		context = this;
		leftColoumn = (LinearLayout) findViewById(R.id.leftColoumn);
		checkBox = (CheckBox) findViewById(R.id.left_top_check);
		receiver = new MainReceiver();
		BroadcastUtil.recBroadcast(receiver, this, Constat.MAIN_ACTION);
		CamObj.initAPI();
		cameraInit();
		// Flag 2 is set only by a finished login: the update and the gateway's clock are checked
		// once after it, not again when Scene or Security open a new main screen.
		if (ZalletorApplication.getInstance().getActivityFlag() == Constat.MAINACTIVITY) {
			new UpdateThread().start();
			UdpSynClockUtil.startSysClock(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final ZalletorApplication application = ZalletorApplication.getInstance();
		// The database read runs off the UI thread. The gateway found must not be null, since
		// toString and getUdpIp are called on it.
		new Thread() {
			public void run() {
				GatewayDao gatewayDao = new GatewayDao(context);
				Gateway currentGateway = gatewayDao.selLastLoginUser();
				System.out.println("打印上一次登录的用户的网关" + currentGateway);
				System.out.println("打印上一次登录的用户的网关详细信息" + currentGateway.toString());
				application.setCurrentGateway(currentGateway);
				application.setUdpIp(currentGateway.getUdpIp());
			};
		}.start();
	}

	/**
	 * 进入设备控制类 事件
	 */
	public void enterDeviceCtrl(View v) {
		int vId = v.getId();
		Intent intent = null;
		if (vId == R.id.light_btn) {
			intent = new Intent(this, LightActivity.class);
		} else if (vId == R.id.socket_btn) {
			intent = new Intent(this, SocketActivity.class);
		} else if (vId == R.id.tv_btn) {
			intent = new Intent(this, TvActivity.class);
		} else if (vId == R.id.air_btn) {
			intent = new Intent(this, AirActivity.class);
		} else if (vId == R.id.curtain_btn) {
			intent = new Intent(this, CurtainActivity.class);
		} else if (vId == R.id.camera_btn) {
			intent = new Intent(this, CameraActivity.class);
		} else if (vId == R.id.lock_btn) {
			intent = new Intent(this, LockActivity.class);
		}
		// Every view wired to this handler must carry one of the seven ids above.
		startActivity(intent);
	}

	/**
	 * 选择左边列类型 事件
	 */
	public void selectType(View v) {
		Log.d("debug", "selectType");

		int vId = v.getId();
		Intent intent = null;
		if (vId == R.id.device_btn) {
			// Hiding fades the column out and unchecks the checkbox. Showing happens at once, with
			// no animation.
			if (leftColoumn.getVisibility() == View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(context,
						android.R.anim.fade_out);
				leftColoumn.startAnimation(animation);

				leftColoumn.setVisibility(View.GONE);
				checkBox.setChecked(false);
			} else
				leftColoumn.setVisibility(View.VISIBLE);

		} else {
			// Each of these three ids must match, or startActivity receives null.
			if (vId == R.id.scene_btn) {
				intent = new Intent(this, SceneActivity.class);
			} else if (vId == R.id.security_btn) {
				intent = new Intent(this, SecurityActivity.class);
			} else if (vId == R.id.setting_btn) {
				intent = new Intent(this, SettingsActivity.class);
			}
			startActivity(intent);
		}
	}

	/**
	 * Toggles the column with a fade in or fade out, but leaves the checkbox state alone.
	 */
	public void checkOnClick(View view) {
		if (leftColoumn.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(context,
					android.R.anim.fade_out);
			leftColoumn.startAnimation(animation);
			leftColoumn.setVisibility(View.GONE);
		} else {
			Animation animation = AnimationUtils.loadAnimation(context,
					android.R.anim.fade_in);
			leftColoumn.startAnimation(animation);
			leftColoumn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 手机返回键实现点击退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// First press at t=10000 shows the toast. A second press at t=11500 (1500 ms later)
			// exits, while one at t=12500 (2500 ms later) shows the toast again and restarts the
			// window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				ToastUtil.showToast(this, R.string.exitToast);
				exitTime = System.currentTimeMillis();
			} else {
				Log.d("MainActivity", " exit now");
				ZalletorApplication.getInstance().setLoginFlag(false);
				// The login flag is cleared first, then the process is ended without finishing any
				// activities.
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MainReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int flag = intent.getIntExtra("flag", -1);
			// Only flag 9 closes this screen, and other flags are ignored.
			if (flag == 9) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {

		Log.d("MainActivity", "onDestroy()");
		// Reverses onCreate: the camera API is released, the service stopped and the receiver
		// unregistered before super.onDestroy.
		CamObj.deinitAPI();
		Intent intent = new Intent();
		intent.setClass(this, CallbackService.class);
		stopService(intent);

		BroadcastUtil.unregisterBroadcast(receiver, this);
		ToastUtil.dismissToast();
		super.onDestroy();
	}

	public class UpdateThread extends Thread {

		public void run() {
			// Gives this thread a message queue, so code that UpdateApkManager runs here can post
			// to it.
			Looper.prepare();
			try {
				Log.d("DEBUG", "检查更新的线程");
				UpdateApkManager u = new UpdateApkManager(MainActivity.this);
				if (u.checkVersion()) {
					u.checkVersionUpdae();
				} else {
					// Quitting before loop() makes loop() return at once, so the thread ends when
					// no update is found.
					Looper.myLooper().quit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If an update was found, or an exception was thrown, the thread stays in this loop
			// until something quits its Looper.
			Looper.loop();
		}
	}

}
