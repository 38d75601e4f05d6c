/*
 * Drives the security screen. A button sends a control command whose type comes from the pressed
 * view's tag, shows a progress popup, and waits for an "am" reply that updates the status image.
 * securityCtrl sets a resend and a timeout on the handler, with delays that depend on whether the
 * socket is UDP. SecurityReceiver cancels both when the reply arrives; if no reply comes, the
 * timeout message closes the popup and reports failure. securityOpenBit, set when the command is
 * built, tells the receiver which image to show on success.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.CmdManage;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.NetUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.ToastUtil;

public class SecurityActivity extends Activity {
	private SecurityReceiver receiver;
	private final static String TAG = "SecurityActivity";
	/**
	 * Static, so the last command is shared between instances; the handler's resend reads it.
	 */
	private static byte[] ctrlCmd;// 发送控制指令
	private Context context;
	private PopupWindow popupWindow;
	private CheckBox checkBox;
	private LinearLayout leftColoumn;
	private ImageView securityStateImageV;
	Bitmap securityOpenBitmap = null;
	Bitmap securityCloseBitmap = null;
	/**
	 * Written on the sending thread and read on the main thread by the receiver; true means the
	 * last command used type 0.
	 */
	private boolean securityOpenBit = false;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == What.CTRL_RESENT_WHAT) {
				Log.w(TAG, "重新发送控制指令");
				// The send runs on a new thread, keeping it off the main thread; like the first
				// send, it retries once when send returns non-zero.
				new Thread() {
					public void run() {
						int i = MinaService.send(ctrlCmd);
						if (i != 0) {
							MinaService.send(ctrlCmd);
						}
					}
				}.start();
			} else if (msg.what == What.CTRL_TIMEOUT_WHAT) {
				Log.e(TAG, "控制超时");
				// The timeout also clears any pending resend, and once its message is gone a late
				// reply is ignored by the receiver.
				handler.removeMessages(What.CTRL_RESENT_WHAT);
				handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, R.string.ctrl_fail);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security);
		context = this;
		securityOpenBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.fortification);
		securityCloseBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.disarming);
		leftColoumn = (LinearLayout) findViewById(R.id.leftColoumn);
		checkBox = (CheckBox) findViewById(R.id.left_top_check);
		securityStateImageV = (ImageView) findViewById(R.id.security_iv);
		/**注册广播**/
		if (receiver != null) {
			BroadcastUtil.unregisterBroadcast(receiver, context);
			receiver = null;
		}
		receiver = new SecurityReceiver();
		BroadcastUtil.recBroadcast(receiver, context, Constat.SECURITY_ACTION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZalletorApplication.getInstance().setActivityFlag(Constat.SECURITYACTIVITY);
	}

	/**
	 * 布放机处理
	 * 
	 * @param view
	 */
	public void securityCtrl(final View view) {
		if (NetUtil.checkNet(context) == -1) {
			ToastUtil.showToast(context, R.string.net_error);
		} else {
			// Clearing old timers and replacing the popup first means a second tap restarts the
			// wait rather than stacking two sets of timers.
			handler.removeMessages(What.CTRL_RESENT_WHAT);
			handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
			PopupWindowUtil.disPopup(popupWindow);
			popupWindow = null;
			popupWindow = PopupWindowUtil.showProgressPopup(context,
					popupWindow);
			// The pressed view's tag must be a decimal string; it becomes the command type passed
			// to CmdManage.getAmCmd.
			String typeStr = (String) view.getTag();
			final int type = Integer.valueOf(typeStr);
			new Thread() {
				public void run() {
					// Resend after 1 s and give up after 2 s over UDP, or after 3 s and 5 s
					// otherwise. The messages are queued from this thread but handled on the main
					// thread, where the handler was created.
					handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT,
							MinaService.getSocketType() == SocketType.UDP ? 1000
									: 3000);
					handler.sendEmptyMessageDelayed(
							What.CTRL_TIMEOUT_WHAT,
							MinaService.getSocketType() == SocketType.UDP ? 2000
									: 5000);
					ctrlCmd = CmdManage.getAmCmd(type);
					if (type == 0x00) {
						securityOpenBit = true;
					} else {
						securityOpenBit = false;
					}
					int i = MinaService.send(ctrlCmd);
					if (i != 0) {
						MinaService.send(ctrlCmd);
					}
				}
			}.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(popupWindow);
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}

	/**
	 * 选择的控制种类
	 */
	public void selectType(View v) {
		Intent intent = null;
		int id = v.getId();
		if (id == R.id.security_btn) {
			// Hiding the column also unchecks the checkbox, so checkOnClick stays in step with it;
			// the other buttons open the device, scene or settings screen.
			if (leftColoumn.getVisibility() == View.VISIBLE) {
				Animation ainAnimation = AnimationUtils.loadAnimation(context,
						android.R.anim.fade_out);
				leftColoumn.startAnimation(ainAnimation);
				leftColoumn.setVisibility(View.GONE);
				checkBox.setChecked(false);
			} else {
				leftColoumn.setVisibility(View.VISIBLE);
			}
		} else {
			if (id == R.id.device_btn) {
				intent = new Intent(SecurityActivity.this, MainActivity.class);
			} else if (id == R.id.scene_btn) {
				intent = new Intent(SecurityActivity.this, SceneActivity.class);
			} else if (id == R.id.setting_btn) {
				intent = new Intent(SecurityActivity.this,
						SettingsActivity.class);
			}
			startActivity(intent);
		}
	}

	/**
	 * 设置类别按钮的点击事件监听器
	 */
	public void checkOnClick(View view) {
		// Keeps the column's visibility matched to the checkbox, fading only when the state
		// actually changes.
		if (checkBox.isChecked()) {
			if (leftColoumn.getVisibility() != View.VISIBLE) {
				Animation ainAnimation = AnimationUtils.loadAnimation(context,
						android.R.anim.fade_in);
				leftColoumn.startAnimation(ainAnimation);
				leftColoumn.setVisibility(View.VISIBLE);
			}
		} else {
			if (leftColoumn.getVisibility() == View.VISIBLE) {
				Animation ainAnimation = AnimationUtils.loadAnimation(context,
						android.R.anim.fade_out);
				leftColoumn.startAnimation(ainAnimation);
				leftColoumn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 监听广播
	 * 
	 */
	private final class SecurityReceiver extends BroadcastReceiver {
		private byte[] buf;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-接收到广播");
			int flag = intent.getIntExtra("flag", -1);
			buf = intent.getByteArrayExtra("receData");
			if (flag == 255 && null != buf) {
				char key1 = (char) (buf[4] & 0xFF);
				char key2 = (char) (buf[5] & 0xFF);
				if ((key1 == 'a') && (key2 == 'm')) {
					// A reply counts only while the timeout message is still queued, meaning a
					// command is waiting; otherwise it came too late and is just logged.
					if (handler.hasMessages(What.CTRL_TIMEOUT_WHAT)) {
						handler.removeMessages(What.CTRL_RESENT_WHAT);
						handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
						// Byte 7 equal to zero means success: the open image is shown if the last
						// type was 0 and the close image otherwise. Any other value reports
						// failure, and the popup closes in both cases.
						int length = buf[7] & 0xFF;
						if (length == 0) {
							if (securityOpenBit)
								securityStateImageV
										.setImageBitmap(securityOpenBitmap);
							else
								securityStateImageV
										.setImageBitmap(securityCloseBitmap);
							ToastUtil.showToast(context, R.string.ctrl_success);
						} else {
							ToastUtil.showToast(context, R.string.ctrl_fail);
						}
						PopupWindowUtil.disPopup(popupWindow);
					} else {
						Log.e(TAG, "过了am超时时间");
					}
				}
			}
		}
	}
}
