/*
 * Shows the rooms stored by RoomDao in a list and deletes a room through a request to the gateway.
 * Tapping a row opens RoomActivity with that room, and a long press asks for confirmation before
 * deleteRoom runs. deleteRoom refuses rooms that still hold devices or cameras, sends the request
 * over MinaService, and queues a resend and a timeout on the handler. RoomListReceiver takes the
 * gateway's "tm" reply, clears those queued messages, and then deletes the room locally, rebuilds
 * tables on a background reader thread, or reports an error. The handler, receiver and reader
 * thread share cmd, currentRoomNo, tables_map and progress_popup.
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
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalletor.rf.adapter.RoomsAdapter;
import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.ReadTableManage;
import com.zalletor.rf.core.TableManage;
import com.zalletor.rf.dao.CameraDao;
import com.zalletor.rf.dao.DeviceInfoDao;
import com.zalletor.rf.dao.RoomDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.ToastUtil;
import com.zalletor.rf.view.FilpperListvew;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as both the click and long-click listener of the rooms list in setRoomsList.
 */
public class RoomsListActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = "RoomsListActivity";

	private RoomsAdapter roomsAdapter;

	private List<Room> rooms_list;

	private RoomDao roomDao;

	/**
	 * Set in onCreate to the screen width scaled by 874/960, and used as the slide distance of the
	 * swipe-delete animation.
	 */
	private static int width;

	private Context context;

	private PopupWindow progress_popup;

	/**
	 * Static, so the handler's resend repeats the exact request bytes that deleteRoom built.
	 */
	private static byte[] cmd;// 删除房间管理

	/**
	 * Set by deleteRoom and read by the receiver when the reply arrives, so the reply is applied
	 * to the room the request was sent for.
	 */
	private int currentRoomNo;

	private RoomListReceiver roomListReceiver;

	private static final int RESENT_WHAT = 91;

	private static final int TIMEOUT_WHAT = 92;

	/**
	 * Handles the resend and timeout of the delete request, plus the lose-packet check and read
	 * timeout raised while tables are read again. It is created as the activity is built, so it
	 * runs on the main thread, and the receiver reads its queue to tell whether a delete is still
	 * waiting.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int msgWhat = msg.what;
			if (msgWhat == RESENT_WHAT) {
				// 未收到网关的应答，第二次重发，只发一次，还是没收到应答，则提示失败
				Log.w(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\u677f\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u5757\ufffd\u5bf8\ufffd\uff04\ufffd\ufffd\ufffd\ufffd\ufffd\u6d60\ufffd");
				handler.removeMessages(RESENT_WHAT);// 删除重发消息
				int sendRet = MinaService.send(cmd);// 发送数据
				// If the resend fails, it is tried once more at once, with no further retries.
				if (sendRet != 0) {
					MinaService.send(cmd);// 发送数据
				}
			} else if (msgWhat == TIMEOUT_WHAT) {
				// 超时后，提示失败
				Log.e(TAG, "\ufffd\ufffd\u5757\ufffd\u5bf8\ufffd\uff04\ufffd\ufffd\u74d2\ufffd\ufffd\ufffd\ufffd");
				// Timeout means no valid reply arrived within 2 s of the first send, so the
				// progress popup is closed and failure is shown.
				PopupWindowUtil.disPopup(progress_popup);
				handler.removeMessages(RESENT_WHAT);// 删除重发消息
				handler.removeMessages(TIMEOUT_WHAT);// 删除此消息
				ToastUtil.showToast(context, R.string.fail);
			} else if (msgWhat == What.CHECK_PACKETS_LOSE_WHAT) {
				Log.e(TAG, "\u59ab\ufffd\ufffd\ufffd\u30e5\ufffd\ufffd\u6d93\u3220\u3051");
				// 如果还有消息10，说明有表读失败，则再次获取表丢包表，读一次即可
				if (handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)) {
					Log.e(TAG, "\u6fb6\ufffd\ufffd\ufffd\ufffd\u7039\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7248\ufffd\ufffd\ufffd\ufffd\ufffd\u6d93\u3220\u3051\u951b\ufffd\u6769\ufffd\u741b\ufffd\u6d93\u3220\ufffd\ufffd\u6fb6\ufffd\ufffd\ufffd\ufffd");
					ReadTableManage
							.reReadLosePacket(context, handler, tables_map,
									null, false);
				}
			} else if (msgWhat == What.READ_TABLES_TIMEOUT_WHAT) {
				Log.e(TAG, "\u7487\u660f\u3003\u74d2\ufffd\ufffd\ufffd\ufffd");
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				PopupWindowUtil.disPopup(progress_popup);
				ToastUtil.showToast(context, R.string.fail);
			}
		}

	};

	/**
	 * Shared table state handed to ReadTableManage by the handler, the receiver and the reader
	 * thread.
	 */
	private HashMap<Integer, HashMap<Integer, Integer>> tables_map;

	/**
	 * Handler of the ProgressReadDataThread looper; it is null when no reader thread is running.
	 */
	private Handler progressReadDataHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.rooms_manage);
		this.context = this;
		this.roomListReceiver = new RoomListReceiver();
		BroadcastUtil.recBroadcast(this.roomListReceiver, context,
				Constat.ROOMSLIST_ACTION);
		this.roomDao = new RoomDao(context);
		// Integer math, so a 1080 px screen gives 1080*874/960 = 983.
		width = ScreenPixel.SCREEN_WIDTH * 874 / 960;
		// Also called from onResume, so the list is reloaded from the database after returning
		// from RoomActivity.
		setRoomsList();
		Log.d(TAG, "onCreate()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZalletorApplication.getInstance().setActivityFlag(Constat.ROOMSLISTACTIVITY);
		setRoomsList();
		Log.d(TAG, "onResume()");
	}

	/**
	 * 新增房间
	 */
	public void addRoom(View v) {
		startActivity(new Intent(this, RoomActivity.class));
	}

	/**
	 * 返回
	 */
	public void back(View v) {
		backToSetting();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		enterRoom(position);

	}

	/**
	 * Returning true consumes the long press, so onItemClick does not also open the room.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {

		final int pos = position;
		AlertDialog.Builder builder = (new AlertDialog.Builder(context))
				.setPositiveButton(
						getResources().getString(R.string.delete_gateway_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								deleteRoom(pos);
							}
						})
				.setNegativeButton(
						getResources()
								.getString(R.string.delete_gateway_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						})
				.setTitle(getResources().getString(R.string.delete_room_tip));
		builder.create().show();
		return true;
	}

	/**
	 * 设置房间列表
	 */
	private void setRoomsList() {

		rooms_list = this.roomDao.selAllRoom();
		Log.d(TAG, "rooms_list=" + rooms_list);

		// The adapter and listeners are set up only on the first call; later calls swap the data
		// into the same adapter.
		if (roomsAdapter == null) {
			roomsAdapter = new RoomsAdapter(context, rooms_list);

			ListView rooms_lv = (ListView) findViewById(R.id.rooms_lv);
			rooms_lv.setAdapter(roomsAdapter);
			rooms_lv.setOnItemLongClickListener(this);
			rooms_lv.setOnItemClickListener(this);

		} else {
			roomsAdapter.setData(rooms_list);
			roomsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 删除房间
	 */
	private void deleteRoom(int position) {
		// Clears messages left from an earlier delete so they cannot fire against the new request.
		this.handler.removeMessages(RESENT_WHAT);// 删除房间表管理块大小的第一次发送
		this.handler.removeMessages(TIMEOUT_WHAT);// 删除房间表管理块大小的超时消息
		try {
			Room room = rooms_list.get(position);
			currentRoomNo = room.getRoomNo();// 获取房间的索引

			DeviceInfoDao deviceInfoDao = new DeviceInfoDao(context);
			// A room is deleted only if neither devices nor cameras refer to its number; otherwise
			// a toast is shown and nothing is sent.
			if (deviceInfoDao.queryDeviceInfoByRoomNo(currentRoomNo).size() > 0) {
				// 如果该房间中还有设备，则不能删除
				ToastUtil.showToast(context,
						R.string.delete_error_room_has_devices);
			} else {
				// 如果有摄像头也提示不能删除
				CameraDao cameraDao = new CameraDao(context);
				if (cameraDao.selCameraFromRoomNo(currentRoomNo).size() > 0) {
					ToastUtil.showToast(context,
							R.string.delete_error_room_has_devices);
				} else {
					progress_popup = PopupWindowUtil.showProgressPopup(context,
							progress_popup);// 删除过程有一个弹出框
					cmd = new TableManage().getTableManagementReq(2,
							currentRoomNo, "room");
					// A null request could not be built, so the popup opened just before is closed
					// and nothing is sent.
					if (cmd == null) {
						Log.e(TAG, "\u7eef\u8364\ufffd\ufffd\ufffd\ufffd\ufffd\u7487\ufffd\u951b\ufffd\ufffd\ufffd\u5cf0\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u3086\ufffd\u5757\ufffd\u5b58\ufffd\ufffd\u6d60\u3084\u8d1f\u7ecc\ufffd");
						PopupWindowUtil.disPopup(progress_popup);
					} else {
						int ret = MinaService.send(cmd);// 发送数据
						// One immediate second attempt; a non-zero result after that counts as a
						// send failure.
						if (ret != 0) {
							ret = MinaService.send(cmd);// 发送数据
						}
						if (ret != 0) {
							Log.e(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u3086\ufffd\u5757\ufffd\ufffd[" + room + "]\u7487\u950b\ufffd\ufffd\u6fb6\u8fab\u89e6");
							PopupWindowUtil.disPopup(progress_popup);
						} else {
							// Resend at 1 s and give up at 2 s; a reply handled by the receiver
							// before then removes both messages.
							handler.sendEmptyMessageDelayed(RESENT_WHAT, 1000);
							handler.sendEmptyMessageDelayed(TIMEOUT_WHAT, 2000);
						}
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回系统设置页面
	 */
	private void backToSetting() {
		// Runs the onDestroy cleanup of messages, popup, receiver and reader thread before
		// finishing.
		onDestroy();
		finish();
	}

	/**
	 * 进入房间
	 */
	private void enterRoom(int position) {
		Intent intent = new Intent();
		intent.setClass(this, RoomActivity.class);
		// The Room object travels in the intent, so RoomActivity opens with this row's data.
		intent.putExtra("room", rooms_list.get(position));
		this.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(RESENT_WHAT);
		handler.removeMessages(TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(progress_popup);
		BroadcastUtil.unregisterBroadcast(this.roomListReceiver, context);
		if (progressReadDataHandler != null) {
			// Quitting the looper ends ProgressReadDataThread's loop so the thread can exit.
			progressReadDataHandler.getLooper().quit();
			progressReadDataHandler = null;
		}
	}

	/**
	 * Listens on Constat.ROOMSLIST_ACTION for gateway data, and only acts on replies of type "tm".
	 */
	private final class RoomListReceiver extends BroadcastReceiver {

		private byte[] buf;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-\ufffd\ufffd\u5757\ufffd\u5b58\ufffd\u30e6\ufffd\u8dfa\ufffd\u677f\u7b8d\ufffd\ufffd\ufffd");
			int flag = intent.getIntExtra("flag", -1);// 消息类型
			buf = intent.getByteArrayExtra("receData");
			if (flag == 0xFF && buf != null) {
				// Bytes 4 and 5 hold the command as two characters, masked with 0xFF so a negative
				// byte does not become a large char.
				char cmd1 = (char) (buf[4] & 0xFF);
				char cmd2 = (char) (buf[5] & 0xFF);
				if (cmd1 == 't' && cmd2 == 'm') {
					int retResult = buf[7] & 0xFF;// 返回结果
					Log.d(TAG, "\u6769\ufffd\ufffd\ufffd\ufffdtm\u7f01\ufffd\ufffd\ufffd\ufffd[" + retResult + "]");
					// A pending timeout shows a delete is waiting; a reply that comes after the
					// timeout, or with no delete sent, is only logged.
					if (handler.hasMessages(TIMEOUT_WHAT)) {
						handler.removeMessages(TIMEOUT_WHAT);// 删除超时消息
						handler.removeMessages(RESENT_WHAT);// 删除重发消息
						// Result 0x00: the row is removed from the database and the list is
						// reloaded from it, not edited in place.
						if (retResult == 0x00) {
							// 删除成功
							roomDao.delRoom(currentRoomNo);
							rooms_list = roomDao.selAllRoom();
							roomsAdapter.setData(rooms_list);
							roomsAdapter.notifyDataSetChanged();
							PopupWindowUtil.disPopup(progress_popup);
							ToastUtil.showToast(context,
									R.string.delete_room_success);
						}
						// 需要重新建表
						else if (retResult == 0xFA) {
							Log.e(TAG, "\u6d93\ufffd\u701b\ufffd\ufffd\ufffd\u3128\ufffd\ufffdindex");
							// 验证房间里是否有设备，如果有，则重新读表
							DeviceInfoDao deviceInfoDao = new DeviceInfoDao(
									context);
							List<DeviceInfo> deviceInfos = deviceInfoDao
									.queryDeviceInfoByRoomNo(currentRoomNo);
							// With devices still in the room the tables are read again; with none,
							// the room is deleted locally as on success.
							if (deviceInfos != null && deviceInfos.size() != 0) {
								// 重新建表
								if(progressReadDataHandler != null){
									progressReadDataHandler.getLooper().quit();
									progressReadDataHandler = null;
								}
								//建表循环读数据线程
								new ProgressReadDataThread().start();
								// Reads tables 2, 3 and 6 into tables_map; its timeouts and
								// lose-packet checks arrive back on the main handler.
								ReadTableManage
										.readTables(
												context,
												handler,
												tables_map,
												new int[] { 2, 3, 6 });
							} else {
								// 删除房间
								Log.d(TAG, "\u6fe1\ufffd\ufffd\ufffd\ufffd\u5a0c\u2103\ufffd\ufffd\u6d93\ufffd\u7487\u30e6\ufffd\u5757\ufffd\u5bf8\ufffd\u7a3f\ufffd\ufffd\ufffd\ufffd\ufffd\u7481\u60e7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u5b58\ufffd\u30e5\ufffd\ufffd\ufffd\ufffd\u3085\ufffd\ufffd");
								roomDao.delRoom(currentRoomNo);
								rooms_list = roomDao.selAllRoom();
								roomsAdapter.setData(rooms_list);
								roomsAdapter.notifyDataSetChanged();
								PopupWindowUtil.disPopup(progress_popup);
								ToastUtil.showToast(context,
										R.string.delete_room_success);
							}

						} else {
							// 系统错误
							PopupWindowUtil.disPopup(progress_popup);
							ToastUtil.showToast(context, R.string.system_error);
						}
					} else {
						Log.e(TAG, "\u6769\ufffd\u6d5c\ufffd\u741b\u3127\ufffd\uff04\ufffd\ufffdtm\u74d2\ufffd\ufffd\ufffd\u8235\ufffd\u5815\ufffd\ufffd");
					}
				}
			}
		}
	}

	/**
	 * Runs a looper on its own thread; each message's "receData" bytes go to
	 * ReadTableManage.processReceData along with the main handler. It ends when its looper is quit
	 * in onDestroy or before a new reader starts.
	 */
	private class ProgressReadDataThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();
			progressReadDataHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					Log.d(TAG, "\ufffd\ufffd\u30e6\ufffd\u8dfa\ufffd\u62cc\ufffd\ufffd\u6fb6\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7487\u660f\u3003\ufffd\ufffd\ufffd\ufffd\ufffd\u7248\ufffd\ufffd");
					byte[] buf = msg.getData().getByteArray("receData");
					ReadTableManage.processReceData(context, handler,
							tables_map, null, null, buf, null);
				}

			};
			Looper.loop();
		}

	}

	/**
	 * Swipe-to-delete handler for a FilpperListvew: it slides the touched row off to the right,
	 * then runs the same deleteRoom checks on it.
	 */
	private class DeleteRoomListener implements FilpperListvew.FilpperDeleteListener {
		private FilpperListvew filpperListvew;

		public DeleteRoomListener(FilpperListvew filpperListvew) {
			this.filpperListvew = filpperListvew;
		}

		@Override
		public void filpperDelete(float xPosition, final float yPosition) {
			// With no rows shown there is nothing to slide.
			if (this.filpperListvew.getChildCount() == 0)
				return;
			int index = filpperListvew.pointToPosition((int) xPosition,
					(int) yPosition);
			int firstVisiblePostion = filpperListvew.getFirstVisiblePosition();
			// pointToPosition gives an adapter position, but getChildAt needs a visible index;
			// position 7 with first visible 5 gives child 2.
			final View view = filpperListvew.getChildAt(index
					- firstVisiblePostion);
			// Moves the row right by width over 200 ms, and fillAfter keeps it there once the
			// animation ends.
			TranslateAnimation tranAnimation = new TranslateAnimation(0, width,
					0, 0);
			tranAnimation.setDuration(200);
			tranAnimation.setFillAfter(true);
			view.startAnimation(tranAnimation);
			final int pos = index;
			tranAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The delete starts only after the slide finishes, using the position captured
					// when it began.
					deleteRoom(pos);
				}
			});
		}
	}
}
