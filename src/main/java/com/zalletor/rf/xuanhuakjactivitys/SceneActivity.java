/*
 * Shows the stored scenes in a grid and sends scene commands through MinaService, either running a
 * scene on tap or walking an infrared learn sequence started by a long press. Each request cancels
 * earlier timers, shows a progress popup and, from a worker thread, queues a resend and a timeout
 * message on the handler before sending the command built by CmdManage. SceneReceiver takes the
 * device reply from a broadcast; a reply counts only while the timeout message is still queued,
 * and it cancels both timers. The static fields sceneAction, ctrlCmd and CurrentSceneNo, with
 * isLearning, carry the current request between the click methods, the worker threads, the handler
 * and the receiver.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalletor.rf.adapter.ScenesAdapter;
import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Scene;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.CmdManage;
import com.zalletor.rf.dao.SceneDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.NetUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.ToastUtil;

import java.util.List;

public class SceneActivity extends Activity {

	private static final String TAG = "SceneActivity";

	private CheckBox checkBox;
	/**
	 * Code of the current request: a scene number for a plain run, or 255 while the learn command
	 * is outstanding; the reply and timeout paths also map 254 to the delete messages. Static, so
	 * every instance of this activity shares it.
	 */
	private static int sceneAction;
	private PopupWindow popupWindow;
	private Context context;
	/**
	 * Set once the learn command is acknowledged and the follow-up scene command goes out, so the
	 * reply or timeout for that scene reports a learn result instead of a control result.
	 */
	private boolean isLearning = false;
	private Dialog nextDialog, okDialog;
	/**
	 * Last command built; the resend message sends whatever this holds when it fires, so each new
	 * request overwrites it.
	 */
	private static byte[] ctrlCmd;
	/**
	 * Scene number taken from the long-pressed item; it replaces sceneAction once the learn
	 * command succeeds.
	 */
	private static int CurrentSceneNo = 0;
	private LinearLayout leftColoumn;
	private SceneReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene);
		context = this;
		leftColoumn = (LinearLayout) findViewById(R.id.leftColoumn);
		checkBox = (CheckBox) findViewById(R.id.left_top_check);
		if (receiver != null) {
			BroadcastUtil.unregisterBroadcast(receiver, context);
			receiver = null;
		}
		// Listens only for Constat.SCENE_ACTION broadcasts; onDestroy unregisters it.
		receiver = new SceneReceiver();
		BroadcastUtil.recBroadcast(receiver, context, Constat.SCENE_ACTION);
		initSceneView();

		// 红外学习情景模式的窗口
		int width = ScreenPixel.SCREEN_WIDTH * 564 / 960;
		// Both dialogs get the same size, scaled from a 960x640 reference to 564/960 of the screen
		// width and 385/640 of its height; a 1920x1280 screen gives 1128x770.
		int height = ScreenPixel.SCREEN_HEIGHT * 385 / 640;
		View next_v = LayoutInflater.from(context).inflate(R.layout.tv_learn1,
				null);
		View ok_v = LayoutInflater.from(context).inflate(R.layout.tv_learn2,
				null);

		nextDialog = new Dialog(context, R.style.Dialog);
		nextDialog.setContentView(next_v);

		okDialog = new Dialog(context, R.style.Dialog);
		okDialog.setContentView(ok_v);

		Window dialogWindow = nextDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		lp.width = width;
		lp.height = height;
		dialogWindow.setAttributes(lp);

		Window dialogWindowOK = okDialog.getWindow();
		WindowManager.LayoutParams lpOK = dialogWindowOK.getAttributes();
		dialogWindowOK.setGravity(Gravity.CENTER);
		lpOK.width = width;
		lpOK.height = height;
		dialogWindowOK.setAttributes(lpOK);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZalletorApplication.getInstance().setActivityFlag(Constat.SCENEACTIVITY);
	}

	/**
	 * Runs the scene whose number is the tapped view's tag. Without a network it only shows a
	 * toast; otherwise it drops any pending resend or timeout and replaces the progress popup, so
	 * only one request is tracked at a time.
	 */
	public void sceneCtrl(final View v) {
		if (NetUtil.checkNet(context) == -1) {
			ToastUtil.showToast(context, R.string.net_error);
			return;
		}
		handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(popupWindow);
		popupWindow = null;
		popupWindow = PopupWindowUtil
				.showProgressPopup(context, popupWindow);

		new Thread() {
			@Override
			public void run() {
				// The tag must hold an Integer: a null tag fails on unboxing and any other type
				// fails the cast.
				int sceneCode = (Integer) v.getTag();
				// A plain tap ends any learn step a cancelled long press left behind.
				sceneAction = sceneCode;

				// One resend and then the timeout: UDP resends at 1 s and fails at 2 s, other
				// socket types resend at 3 s and fail at 5 s.
				if (MinaService.getSocketType() == SocketType.UDP) {
					// 未收到控制回复的话，重新发送
					handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, 1000);
					// 仍未收到控制回复的话，则提示控制失败
					handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, 2000);
				} else {
					handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, 3000);
					handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, 5000);
				}
				// 4为情景模式控制类别
				ctrlCmd = CmdManage
						.getCtrlCmd(4, sceneCode);
				// A non-zero return counts as a failed send and is retried once straight away; the
				// queued resend still follows unless a reply cancels it.
				int ret = MinaService.send(ctrlCmd);
				if (ret != 0) {// 发送失败时，重新发送
					MinaService.send(ctrlCmd);
				}
			}
		}.start();
	}

	/**
	 * Runs the same cleanup as onDestroy, clearing timers, dismissing the popup and unregistering
	 * the receiver, before finishing.
	 */
	public void back(View v) {
		onDestroy();
		finish();
	}

	/**
	 * Sends the learn command (category 3) with sceneAction. The long press has set sceneAction to 255
	 * just before.
	 */
	public void doNext(View view) {

		// A successful reply to this command while sceneAction is still 255 makes SceneReceiver
		// send the scene command for CurrentSceneNo after a 2 s pause.
		if (NetUtil.checkNet(context) == -1) {
			ToastUtil.showToast(context, R.string.net_error);
		} else {
			handler.removeMessages(What.CTRL_RESENT_WHAT);
			handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
			PopupWindowUtil.disPopup(popupWindow);
			popupWindow = null;
			popupWindow = PopupWindowUtil
					.showProgressPopup(context, popupWindow);

			new Thread() {
				@Override
				public void run() {
					// 3.学习红外码
					ctrlCmd = CmdManage.getCtrlCmd(3,
							sceneAction);

					if (MinaService.getSocketType() == SocketType.UDP) {
						// 未收到控制回复的话，重新发送
						handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, 1000);
						// 仍未收到控制回复的话，则提示控制失败
						handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, 2000);
					} else {
						handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, 3000);
						handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, 5000);
					}

					ctrlCmd = CmdManage.getCtrlCmd(3,
							sceneAction);
					int ret = MinaService.send(ctrlCmd);
					if (ret != 0) {// 发送失败时，重新发送
						MinaService.send(ctrlCmd);
					}
				}
			}.start();

		}
	}

	/**
	 * Only hides the first learn dialog; sceneAction and CurrentSceneNo keep the values the long
	 * press set.
	 */
	public void doCloseInfraredLearn(View view) {
		if (nextDialog != null && nextDialog.isShowing()) {
			nextDialog.dismiss();
		}
	}

	/**
	 * Last step of the learn sequence: SceneReceiver opens okDialog once the scene command sent
	 * after learning is acknowledged, and this confirms it with a success toast.
	 */
	public void addInfraredRecord(View view) {
		if (okDialog != null & okDialog.isShowing()) {
			okDialog.dismiss();
		}
		ToastUtil.showToast(context, R.string.learn_success);
	}

	public void caneceAddInfraredRecord(View view) {
		if (okDialog != null && okDialog.isShowing()) {
			okDialog.dismiss();
		}
	}

	// 初始化视图
	private void initSceneView() {
		// The scene list is read once here and bound to the grid through ScenesAdapter; this
		// screen does not reload it.
		SceneDao sceneDao = new SceneDao(context);
		List<Scene> scenes = sceneDao.selAllScene();
		Log.d(TAG, "scenes=" + scenes);
		ScenesAdapter scenesAdapter = new ScenesAdapter(context, scenes);
		GridView scene_gv = (GridView) findViewById(R.id.scene_gv);
		scene_gv.setAdapter(scenesAdapter);

		scene_gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e("setOnItemLongClickListener","setOnItemLongClickListener");
				// 255 marks the learn step, so doNext sends the learn command and replies or
				// timeouts report learn results.
				sceneAction = 255;
				// 获取索引的情景号
				TextView myLgKeyTv = (TextView) view.findViewById(R.id.scene_tv);
				// The scene number is the Integer tag on the item's scene_tv view; it waits here
				// until the learn command succeeds.
				CurrentSceneNo = (Integer) myLgKeyTv.getTag();
				if (nextDialog != null && !nextDialog.isShowing()) {
					nextDialog.show();
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	// Handler用来接收消息，来发送Toast.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Messages posted from worker threads arrive here on the main thread. A resend reuses
			// ctrlCmd on a new thread; a timeout picks its toast as 255 gives learn_fail, 254
			// delete_fail, otherwise learn_fail if isLearning was set (clearing it) and ctrl_fail
			// if not.
			switch (msg.what) {
			case What.CTRL_RESENT_WHAT:
									Log.w(TAG, "重新发送控制指令");
				new Thread() {
					@Override
					public void run() {
						int ret = MinaService.send(ctrlCmd);
						if (ret != 0) {// 发送失败时，重新发送
							MinaService.send(ctrlCmd);
						}
					}
				}.start();
				break;
			case What.CTRL_TIMEOUT_WHAT:
									Log.e(TAG, "控制超时");
				// With the timeout gone, any reply arriving later is only logged as late, because
				// SceneReceiver checks for a queued timeout.
				handler.removeMessages(What.CTRL_RESENT_WHAT);
				handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				int toastId = R.string.ctrl_fail;
				if (sceneAction == 255) {
					toastId = R.string.learn_fail;
				} else if (sceneAction == 254) {
					toastId = R.string.delete_fail;
				} else {
					if (isLearning) {
						isLearning = false;
						toastId = R.string.learn_fail;
					}
				}
				ToastUtil.showToast(context, toastId);
				break;
			}
		}
	};

	/**
	 * Dropping the queued messages stops resends and timeout toasts after the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(popupWindow);
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}

	/**
	 * Reads device replies from broadcasts carrying an int extra flag and a byte array receData.
	 */
	private final class SceneReceiver extends BroadcastReceiver {
		private byte[] buf;

		public SceneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-接收到广播");
			int flag = intent.getIntExtra("flag", -1);
			buf = intent.getByteArrayExtra("receData");
			// Only flag 255 with data is handled; the array needs at least 8 bytes, since bytes 4
			// and 5 must be the characters 'd' and 'c' and byte 7 holds the status.
			if (flag == 255 && buf != null) {
				char cmd_type_high = (char) (buf[4] & 0xFF);
				char cmd_type_low = (char) (buf[5] & 0xFF);
				if (cmd_type_high == 'd'
						&& cmd_type_low == 'c') {
					// A queued timeout means a request is still waiting; once it has fired or a
					// reply was handled, later replies fall to the late-reply log.
					if (handler.hasMessages(What.CTRL_TIMEOUT_WHAT)) {
						handler.removeMessages(What.CTRL_RESENT_WHAT);
						handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
						PopupWindowUtil.disPopup(popupWindow);
						int toastId = -1;
						// Byte 7 read unsigned: 0 is success, any other value takes the failure
						// branch.
						int controlType = buf[7] & 0x00FF;
						if (controlType == 0) {// 控制成功

							if (sceneAction == 255) {// 学习红外码，延时后再发送控制数据
								// Second learn step: after a 2 s pause the worker switches
								// sceneAction to CurrentSceneNo and sends category 4 for that
								// scene; only a timeout is queued, with no resend.
								new Thread() {
									@Override
									public void run() {
										// Set before the pause so the reply to the scene command
										// is read as the learn result.
										isLearning = true;
										try {
											sleep(2000L);
										} catch (InterruptedException e1) {
											e1.printStackTrace();
										}
										sceneAction = CurrentSceneNo;
										if (MinaService.getSocketType() == SocketType.UDP) {
											// 未收到控制回复的话，则提示控制失败
											handler.sendEmptyMessageDelayed(
													What.CTRL_TIMEOUT_WHAT, 2000);
										} else {
											handler.sendEmptyMessageDelayed(
													What.CTRL_TIMEOUT_WHAT, 5000);
										}

										ctrlCmd = CmdManage.getCtrlCmd(
												4, sceneAction);
										int ret = MinaService.send(ctrlCmd);
										if (ret != 0) {// 发送失败时，重新发送
											MinaService.send(ctrlCmd);
										}
									}

								}.start();
								// Return skips the toast; toastId is still -1 at this point.
								return;
							} else if (sceneAction == 254) {
								toastId = R.string.delete_success;
							} else {

								// A success reply while learning ends the sequence: the first
								// dialog closes and okDialog opens instead of a toast.
								if (isLearning) {
									isLearning = false;
									if (nextDialog != null
											&& nextDialog.isShowing()) {
										nextDialog.dismiss();
									}
									if (okDialog != null) {
										if (!okDialog.isShowing()) {
											okDialog.show();
											return;
										}
									}
								} else {
									toastId = R.string.ctrl_success;
								}

							}

						} else {
							// Failure picks the same messages as the handler's timeout path,
							// including clearing isLearning.
							toastId = R.string.ctrl_fail;
							if (sceneAction == 255) {
								toastId = R.string.learn_fail;
							} else if (sceneAction == 254) {
								toastId = R.string.delete_fail;
							} else {
								if (isLearning) {
									isLearning = false;
									toastId = R.string.learn_fail;
								}
							}
						}
						ToastUtil.showToast(context, toastId);
					} else {
						Log.e(TAG, "过了控制超时时间");
					}
				}
			}
		}
	}

	/**
	 * 点击选择跳转页面
	 * 
	 * @param v
	 */
	public void selectType(View v) {
		// scene_btn toggles the side column, fading it out and unchecking checkBox when hiding but
		// showing it without animation; the other buttons open their screen on top of this one.
		int vId = v.getId();
		Intent intent = null;
		if (vId == R.id.scene_btn) {
			if (leftColoumn.getVisibility() == View.VISIBLE) {
				Animation outAnimation = AnimationUtils.loadAnimation(context,
						android.R.anim.fade_out);
				leftColoumn.startAnimation(outAnimation);
				leftColoumn.setVisibility(View.GONE);
				checkBox.setChecked(false);
			} else {
				leftColoumn.setVisibility(View.VISIBLE);
			}
		} else {
			if (vId == R.id.device_btn) {
				intent = new Intent(this, MainActivity.class);
			} else if (vId == R.id.security_btn) {
				intent = new Intent(this, SecurityActivity.class);

			} else if (vId == R.id.setting_btn) {
				intent = new Intent(this, SettingsActivity.class);
			}

			startActivity(intent);
		}
	}

	/**
	 * Keeps the side column in step with checkBox, animating only when the visibility actually
	 * changes.
	 */
	public void checkOnClick(View view) {
		if (checkBox.isChecked()) {
			if (leftColoumn.getVisibility() != View.VISIBLE) {
				Animation inAnimation = AnimationUtils.loadAnimation(context,
						android.R.anim.fade_in);
				leftColoumn.startAnimation(inAnimation);
				leftColoumn.setVisibility(View.VISIBLE);
			}
		} else {
			if (leftColoumn.getVisibility() == View.VISIBLE) {
				Animation outAnimation = AnimationUtils.loadAnimation(context,
						android.R.anim.fade_out);
				leftColoumn.startAnimation(outAnimation);
				leftColoumn.setVisibility(View.GONE);
			}
		}
	}
}
