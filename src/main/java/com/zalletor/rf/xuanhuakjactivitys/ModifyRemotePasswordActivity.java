/*
 * Lets the user change the current gateway's remote password. The button handler checks the
 * network, socket type and the three input fields, then builds a command with CmdManage and sends
 * it through MinaService. After sending, a handler fires one resend and then a timeout. The
 * gateway's reply comes back as a broadcast to the inner receiver. A pending timeout message marks
 * a request as still open, so replies arriving after the timeout are ignored. The receiver is
 * registered in onCreate and unregistered in onDestroy.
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
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.CmdManage;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.NetUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.ToastUtil;

/**
 * @ClassName: ModifyRemotePasswordActivity
 * @Description: 修改远程密码
 */

public class ModifyRemotePasswordActivity extends Activity {

	private final static String TAG = "ModifyRemotePasswordActivity";
	private Context context;
	private PopupWindow popupWindow;
	/**
	 * Last built command; the sending thread writes it and the handler's resend branch reads it
	 * again.
	 */
	private byte mpCmd[];
	private ZalletorApplication application;
	private ModifyPasswordReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_remote_password);
		application = ZalletorApplication.getInstance();
		context = this;
		// Cleared on every open; only a successful reply sets it to 246 before the screen closes.
		Constat.MLPWDFLAGFEEDBACK=0;
		receiver = new ModifyPasswordReceiver();
		BroadcastUtil.recBroadcast(receiver, context,
				Constat.MODIFYREMOTEPASSWORD_ACTION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZalletorApplication.getInstance().setActivityFlag(Constat.MODIFYREMOTEPASSWORDACTIVITY);
	}

	public void confirmModifyRemotePwd(View v) {
		// A result of -1 from checkNet means no network, so nothing is validated or sent.
		if (NetUtil.checkNet(context) == -1) {
			ToastUtil.showToast(context, R.string.net_error);
			Log.e(TAG, "无网络");
		}
		else if(MinaService.getSocketType().equals(SocketType.TCP)){
			ToastUtil.showToast(context, R.string.tcp_cannot_set);
			
		}
		else {
			EditText oldPwd_et = (EditText) findViewById(R.id.oldPwd_et);
			EditText firstInputPwd_et = (EditText) findViewById(R.id.fPwd_et);
			EditText secondInputPwd_et = (EditText) findViewById(R.id.sPwd_et);

			String oldPwd = oldPwd_et.getText().toString().trim();
			String firstPwd = firstInputPwd_et.getText().toString().trim();
			String secondPwd = secondInputPwd_et.getText().toString().trim();
			final Gateway gateway = application.getCurrentGateway();
			// With no current gateway the tap does nothing and shows no message.
			if (null != gateway) {
				// 密码不写入日志
				Log.e(TAG, "校验输入的密码");
				if (oldPwd == null || oldPwd.length() == 0) {//用户输入的旧密码为空
					ToastUtil.showToast(context, R.string.oldPwdNull);
				} else {
					// Length is counted in GBK bytes, falling back to the platform charset, so the
					// 12 limit is in bytes, not characters.
					int len;
					try {
						len = firstPwd.getBytes("GBK").length;
					} catch (Exception e) {
						len = firstPwd.getBytes().length;
					}
					if (len == 0) {//用户没有输入新密码
						Log.e(TAG, "新密码没有输入");
						ToastUtil.showToast(context, R.string.firstPwdNull);
					} else if (len > 12) {//用户输入的新密码长度大于12个字节
						Log.e(TAG, "新密码长度超过12个字节");
						ToastUtil.showToast(context, R.string.firstPwdTooLong);
					}  else if (StringUtil.checkInvalidChars(firstPwd) == 1) {//新密码包含非法字符
						Log.e(TAG, "新密码包含非法字符");
						ToastUtil.showToast(context,R.string.firstPwdhasInvalidChar);
					} else if (StringUtil.containsChinese(firstPwd)) {//新密码包含汉字
						ToastUtil.showToast(context, R.string.firstPwdhasHanZi);
						Log.e(TAG, "新密码包含汉字");
					} else {
						try {
							// The second entry gets the same byte count, but only emptiness is
							// checked here; the equality test below covers the rest.
							len = secondPwd.getBytes("GBK").length;
						} catch (Exception e) {
							len = secondPwd.getBytes().length;
						}
						if (len == 0) {// 用户第二次输入密码为空
							Log.e(TAG, "第二次输入的新密码为null");
							ToastUtil.showToast(context, R.string.secondPwdNull);
						} else if (!firstPwd.equals(secondPwd)) {//两次输入的密码不一致
							Log.e(TAG, "两次输入的密码不一致");
							ToastUtil.showToast(context, R.string.secondPwdWrong);									
						} else {
							// 密码一致，并且不为空
							handler.removeMessages(What.CTRL_RESENT_WHAT);
							// Pending timers and the old popup are cleared first, so an earlier
							// request's resend or timeout cannot act on this one.
							handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
							PopupWindowUtil.disPopup(popupWindow);
							popupWindow = null;
							popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);
							new Thread() {
								@Override
								public void run() {
									// The handler does not reschedule, so there is exactly one
									// resend. For UDP it comes at 1000 ms and the timeout at 2000
									// ms; otherwise at 3000 ms and 5000 ms.
									handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT,
											(MinaService.getSocketType()==SocketType.UDP?1000:3000));// 设置发送间隔
									handler.sendEmptyMessageDelayed(
											What.CTRL_TIMEOUT_WHAT,(MinaService.getSocketType()==SocketType.UDP?2000:5000));// 设置超时时间
									mpCmd = CmdManage.getModifyRemotePasswordCmd( oldPwd, firstPwd, 1);
									int sentRet = MinaService.send(mpCmd);
									// A nonzero send result triggers one immediate retry with the
									// same bytes.
									if (sentRet != 0) {
										MinaService.send(mpCmd);
									}
								}
							}.start();
						}
					}
				}

			} 

		}
	}

	public void back(View v) {
		backToSetting();
	}

	private void backToSetting() {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BroadcastUtil.unregisterBroadcast(this.receiver, context);
		// Cancelling the timers stops a resend or failure toast from running after the screen is
		// gone.
		handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(popupWindow);
		popupWindow = null;
	}

	private final class ModifyPasswordReceiver extends BroadcastReceiver {
		/** 广播接收到的字节数组 **/
		private byte[] buf;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-接收到广播");
			// Only broadcasts with flag 255 and a byte payload are handled.
			int flag = intent.getIntExtra("flag", -1);// 获取窗口标识
			buf = intent.getByteArrayExtra("receData");// 广播接收到的字节数组
			if (flag == 255 && buf != null) {
				// Bytes 4 and 5 must read 'm' and 'p' to count as this command's reply; byte 6
				// then holds the result.
				char first = (char) (buf[4] & 0x0FF);
				char second = (char) (buf[5] & 0x0FF);
				if (first == 'm' && second == 'p') {
					// The timeout message still pending is what makes a reply count. Once it has
					// fired, a late success is only logged.
					if (handler
							.hasMessages(What.CTRL_TIMEOUT_WHAT)) {
						handler.removeMessages(What.CTRL_RESENT_WHAT);
						handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
						int result = buf[6] & 0xff;
						// Result 0 means success: the flag is set and the screen finishes. Any
						// other value shows the failure toast.
						if (result == 0) {
							Constat.MLPWDFLAGFEEDBACK = 246;
							backToSetting();
						} else {
							ToastUtil.showToast(context,
									R.string.modify_password_fail);
						}
						PopupWindowUtil.disPopup(popupWindow);
					} else {
						Log.e(TAG, "过了超时时间");
					}
				}
			}
		}

	}

	// ////////////Handler//////////////////////////////////////
	private Handler handler = new Handler() {
		// Created as a field on the activity's thread, so timeouts and toasts run there while
		// sends go to new threads.
		@Override
		public void handleMessage(Message msg) {
			int msgWhat = msg.what;
			if (msgWhat == What.CTRL_RESENT_WHAT) {// 发送控制指令
				Log.w(TAG, "重新发送控制指令");
				new Thread() {
					@Override
					public void run() {
						int sentRet = MinaService.send(mpCmd);
						if (sentRet != 0) {
							MinaService.send(mpCmd);
						}
					}
				}.start();

			} else if (msgWhat == What.CTRL_TIMEOUT_WHAT) {// 超过最大超时时间
				Log.e(TAG, "控制超时");
				// The timeout also drops any resend still queued before reporting failure.
				handler.removeMessages(What.CTRL_RESENT_WHAT);
				handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, R.string.modify_password_fail);
			}
		}

	};

}
