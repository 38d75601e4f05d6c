/*
 * Lists the stored crontab records and lets the user open one for editing, add one, or delete one
 * after confirming. A delete sends a request through MinaService and queues resend (16) and
 * failure (17) messages on the main handler; the device's reply comes back as a broadcast to
 * CrontabReceiver, which removes the row from CrontabDao and refreshes the adapter. On result 0xFA
 * it also re-reads table 6. A looper thread passes each 'rt' packet to processReceData, which
 * records packet numbers per table in tables_map, while messages 9 and 10 drive re-reading lost
 * packets or giving up.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalletor.rf.adapter.CrontabAdapter;
import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Crontab;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.Table;
import com.zalletor.rf.core.ReadTableManage;
import com.zalletor.rf.core.TableManage;
import com.zalletor.rf.dao.CrontabDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

public class TimingsListActivity extends Activity {

	private static final String TAG = "TimingsManageActivity";
	
	/**
	 * Static, so the timeout handler can resend the last delete request that deleteCrontab built.
	 */
	private static byte[] cmd = null;
	private int crontabNo;

	private static int width;
	private List<Crontab> crontab_list;

	private CrontabAdapter crontabAdapter;
	private PopupWindow popupWindow;

	private ListView crontab_lv;

	private ImageButton banner_add_ib;
	private CrontabDao crontabDao;

	private Button banner_back_bt;// banner上的返回按钮

	private TextView banner_title_tv;// banner上的标题
	private BannerOnClick bannerOnClick;// 监听banner的点击事件

	private CrontabReceiver crontabReceiver;
	private Context context = null;
	private int currentCrontabNo;
	/**
	 * Maps each table number still being read to a map of the packet numbers received so far. Key
	 * -1 holds the number of the final packet once it has arrived.
	 */
	private HashMap<Integer, HashMap<Integer, Integer>> tables_map;
	/**
	 * Set by ProgressReadDataThread from its own thread, so it stays null until that thread has
	 * run. It is set back to null once its looper is quit.
	 */
	private Handler progressReadDataHandler;
	/**
	 * Runs on the main looper. Codes 16 and 17 time the delete request, and codes 9 and 10 time
	 * the table read.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int msgWhat = msg.what;
			// Resends the stored request once the first delay expires, and tries a second send at
			// once if the first returns non-zero. The failure message 17 stays queued behind it.
			if (msgWhat == 16) {//超时重发
				Log.w(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\u677f\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u5757\ufffd\u5bf8\ufffd\uff04\ufffd\ufffd\ufffd\ufffd\ufffd\u6d60\ufffd");
				handler.removeMessages(16);//删除超时重发
				int sendRet = MinaService.send(cmd);
				if(sendRet != 0){
					sendRet = MinaService.send(cmd);
				}
			} else if (msgWhat == 17) {
				// Fires when no delete reply has cleared message 17 in time: 2000 ms over UDP,
				// otherwise 5000 ms.
				Log.e(TAG, "\ufffd\ufffd\u5757\ufffd\u5bf8\ufffd\uff04\ufffd\ufffd\u74d2\ufffd\ufffd\ufffd\ufffd");
				
				ToastUtil.showToast(context,
						R.string.fail);
				
			}else if (msg.what == 9) {
				Log.e(TAG, "\u59ab\ufffd\ufffd\ufffd\u30e5\ufffd\ufffd\u6d93\u3220\u3051");
				// Lost packets are re-requested only while the overall read timeout (10) is still
				// pending, so an abandoned read is not restarted.
				if (handler.hasMessages(10)) {
					Log.e(TAG,"\u6fb6\ufffd\ufffd\ufffd\ufffd\u7039\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7248\ufffd\ufffd\ufffd\ufffd\ufffd\u6d93\u3220\u3051\u951b\ufffd\u6769\ufffd\u741b\ufffd\u6d93\u3220\ufffd\ufffd\u6fb6\ufffd\ufffd\ufffd\ufffd");
					ReadTableManage.reReadLosePacket(context, handler,tables_map,null,  false);
				}
			} else if (msg.what == 10) {
				Log.e(TAG, "\u7487\u660f\u3003\u74d2\ufffd\ufffd\ufffd\ufffd");
				// The read has failed for good, so the pending gap check is cancelled and any
				// popup is dismissed.
				handler.removeMessages(9);
				ToastUtil.showToast(context,
						R.string.fail);
				PopupWindowUtil.disPopup(popupWindow);
			}
		};
	};
	private Crontab deleteCrontab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_manage);

		context = this;
		banner_back_bt = (Button) this.findViewById(R.id.banner_back_bt);
		banner_title_tv = (TextView) this.findViewById(R.id.banner_title_tv);
		String timgString = context.getResources().getString(R.string.timing);
		banner_title_tv.setText(timgString);
		banner_add_ib = (ImageButton) this.findViewById(R.id.banner_add_ib);

		bannerOnClick = new BannerOnClick();
		banner_back_bt.setOnClickListener(bannerOnClick);

		banner_add_ib.setOnClickListener(bannerOnClick);

		crontabReceiver = new CrontabReceiver();
		BroadcastUtil.recBroadcast(crontabReceiver, context,
				Constat.TIMINGSLIST_ACTION);
		crontabDao = new CrontabDao(context);

		crontab_lv = (ListView) findViewById(R.id.crontab_lv);


		crontab_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long id) {
				Intent intent = new Intent(context, CrontabModifyActivity.class);
				Crontab crontab = crontab_list.get(postion);
				intent.putExtra("crontab", crontab);
				startActivity(intent);
			}
		});

		// Keeps the pressed record in deleteCrontab, because the receiver needs its crontab number
		// when the reply arrives later.
		crontab_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int postion, long id) {
				deleteCrontab = crontab_list.get(postion);
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setPositiveButton(
								getResources().getString(
										R.string.delete_gateway_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										deleteCrontab(deleteCrontab);
									}
								})
						.setNegativeButton(
								getResources().getString(
										R.string.delete_gateway_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								})
						.setTitle(
								getResources().getString(
										R.string.delete_crontab_title));

				builder.create().show();
				return true;
			}
		});

		Log.d(TAG, "onCreate()");
	}

	protected void onResume() {
		super.onResume();

		// Records this screen as the current one in the application object.
		ZalletorApplication.getInstance().setActivityFlag(Constat.TIMINGSLISTACTIVITY);

		// Reloads from the database on every resume, so changes made in the add and modify screens
		// show up on return.
		setCrontabsList();

		Log.d(TAG, "onResume()");
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops pending delete retries and failure toasts from running after the activity is gone.
		handler.removeMessages(16);
		handler.removeMessages(17);
		BroadcastUtil.unregisterBroadcast(crontabReceiver, context);
		if (progressReadDataHandler != null) {
			// Quitting the looper ends ProgressReadDataThread's Looper.loop().
			progressReadDataHandler.getLooper().quit();
			progressReadDataHandler = null;
		}
	}

	public void addDevice(View v) {
		startActivity(new Intent(this, DeviceAddActivity.class));
	}

	public void back(View v) {
		onDestroy();
		finish();
	}

	/**
	 * Sends a delete request for the given record and arms two timers before sending. Over UDP,
	 * message 16 resends after 1000 ms and message 17 reports failure after 2000 ms; otherwise the
	 * delays are 3000 and 5000 ms. Both messages are cleared in CrontabReceiver when any handled
	 * result arrives.
	 */
	private void deleteCrontab(Crontab deleteCrontab) {
		TableManage tableManage = new TableManage();
		try {
			cmd = tableManage.getTableManagementReq(2,
					deleteCrontab.getCrontabNo(), "crontab");
				handler.sendEmptyMessageDelayed(16,
						MinaService.getSocketType() == SocketType.UDP?1000
								: 3000);
				handler.sendEmptyMessageDelayed(
						17,
						MinaService.getSocketType() == SocketType.UDP?2000
								: 5000);
				int sendFlag = MinaService.send(cmd);
				if(sendFlag != 0){
					sendFlag = MinaService.send(cmd);
				}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Parses a read-table packet: a length at offset 2, a table number and packet number from
	 * two-byte fields at 8 and 10, and an end flag in byte 12. It passes tables 2, 3 and 6 to
	 * ReadTableManage, then updates the packet bookkeeping in tables_map.
	 */
	private void processReceData(byte[] receData) {
		Log.i(TAG, "start processReceData()");
		int packageLen = StringUtil.byte2Int(receData, 2);
		int tableNo = StringUtil.byte2Int2(receData, 8);
		int packetNum = StringUtil.byte2Int2(receData, 10);
		int endFlag = (receData[12] & 0xff);
		Log.i(TAG, "processReceData()-packageLen=" + packageLen + ",tableNo="
				+ tableNo + ",packetNum=" + packetNum
				+ ",endFlag=" + endFlag);
		// A packet number already stored for its table is dropped before it is processed a second
		// time. Table 1 skips this check and instead cancels message 2.
		if (tableNo != 1) {
			HashMap<Integer, Integer> map = tables_map
					.get(tableNo);
			if (map != null && map.containsKey(packetNum)) {
				Log.e(TAG, tableNo + "\u741b\u3127\ufffd\ufffd\u7ed7\ufffd" + packetNum + "\u6d93\ufffd\ufffd\ufffd\ufffd\u5bb8\u832c\ufffd\ufffd\u7487\u8bf2\ufffd\ufffd\u6769\ufffd\u951b\ufffd");
				return;
			}
		} else {
			handler.removeMessages(2);
		}

		switch (tableNo) {
			case 2:
				ReadTableManage.dealDeviceInfo(receData, packageLen, context);
				break;
			case 3:
				ReadTableManage.dealRoom(receData, packageLen, context);
				break;
			case 6:
				ReadTableManage.dealCrontab(receData, packageLen,
						context);
				break;
		}
		Log.e(TAG, "\u6fb6\ufffd\ufffd\ufffd\ufffd\u7039\ufffd\u7ed7\ufffd" + packetNum + "\u6d93\ufffd\ufffd\ufffd\u7248\ufffd\ufffd\ufffd\ufffd\ufffd,endFlag=" + endFlag + ",tableNo=" + tableNo);

		// If the table is absent from tables_map, packets_map is null. The put then throws and is
		// caught, and the completion check below is skipped.
		if (tableNo != 1&&tableNo <=9) {
				HashMap<Integer, Integer> packets_map = tables_map
						.get(tableNo);
				
				try {
					packets_map.put(packetNum, packetNum);
					if (endFlag == 0) {
						// An end flag of 0 marks the final packet, and its number is stored under
						// key -1.
						packets_map.put(-1, packetNum);
					}
					tables_map.put(tableNo, packets_map);
				} catch (Exception e) {
					Log.i(TAG, "processReceData()-packets_map="
							+ packets_map + ",tableNo=" + tableNo
							+ ",tables_map.size()=" + tables_map.size());
					e.printStackTrace();
				}
				if (packets_map != null && packets_map.containsKey(-1)) {
					// The size is reduced by 2 to remove the -1 entry and to account for numbering
					// from 0. Example: packets 0 to 3 with 3 as the last give keys 0, 1, 2, 3 and
					// -1. The size is 5, 5 - 2 = 3, which matches the stored 3, so the table is
					// complete.
					int packetsCount = packets_map.size() - 2;
					if (packetsCount == packets_map.get(-1)) {
						tables_map.remove(tableNo);
						Log.i(TAG, "\u7487\u8bf2\ufffd\ufffd\u7039\ufffd" + "["
								+ Table.getTableNameByTableNo(tableNo) + "]");
						// When the last table is complete, both read timers are cancelled and the
						// reader thread's looper is quit, ending the read.
						if (tables_map.size() == 0) {
								Log.e(TAG,
										"***************\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u741b\u3126\ufffd\u7248\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u85c9\ufffd\ufffd\ufffd\ufffd\ufffd\u7039\ufffd***************");

								handler.removeMessages(9);
								handler.removeMessages(10);
								if (progressReadDataHandler != null) {
									progressReadDataHandler.getLooper().quit();
									progressReadDataHandler = null;

								}
								return;
						}
					}
				}
				// Re-arms the gap timer for each accepted packet that does not finish the read:
				// 2000 ms over UDP, otherwise 3000 ms. It fires only if the next packet is late.
				handler.removeMessages(9);
				handler.sendEmptyMessageDelayed(
						9,
						MinaService.getSocketType() == SocketType.UDP?2000:3000);
		}
	}
	
	/**
	 * When the database returns an empty list, no new adapter is built. The ListView then gets the
	 * adapter left from an earlier load, which is null on the first load.
	 */
	private void setCrontabsList() {
		if (crontab_list != null) {
			crontab_list.clear();
			crontab_list = null;
		}
		crontab_list = crontabDao.selAllCrontab();
		if (crontab_list.size() <= 0) {

			ToastUtil.showToast(context, R.string.no_crontab);
			Log.w(TAG, "\ufffd\ufffd\ufffd\u7039\ufffd\ufffd\ufffd\u5815\u300d");

		}
		if (crontab_list.size() > 0) {
			crontabAdapter = new CrontabAdapter(crontab_list, context);
		}
		crontab_lv.setAdapter(crontabAdapter);
	}

	/**
	 * 监听banner的点击事件
	 */
	class BannerOnClick implements View.OnClickListener {
		private Intent intent = new Intent();

		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.banner_back_bt:// 返回键
				TimingsListActivity.this.finish();
				break;
			case R.id.banner_add_ib:// 添加键
				intent.setClass(TimingsListActivity.this,
						CrontabAddActivity.class);
				startActivity(intent);
				break;
			}
		}

	}

	private final class CrontabReceiver extends BroadcastReceiver {
		private byte[] buf;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-\ufffd\ufffd\u5757\ufffd\u5b58\ufffd\u30e6\ufffd\u8dfa\ufffd\u677f\u7b8d\ufffd\ufffd\ufffd");
			int flag = intent
					.getIntExtra("flag", -1);
			buf = intent
					.getByteArrayExtra("receData");

			if (flag == 255 && buf != null) {
				char first = (char) (buf[4] & 0xff);
				char second = (char) (buf[5] & 0xff);
				if (first == 't'
						&& second == 'm') {

					// Byte 7 of a 'tm' reply is the result of the delete request.
					byte retResult = buf[7];
					Log.d(TAG, "\u6769\ufffd\ufffd\ufffd\ufffdtm\u7f01\ufffd\ufffd\ufffd\ufffd[" + (int) retResult + "]");
					System.out
							.println("\ufffd\ufffd\ufffd\ufffd\ufffd\u3085\ufffd\ufffd\ufffd\ufffd\ufffd-----------------------------------");

					if (retResult == 0) {
						// 删除成功
						// 删除数据库分时表对应的数据，更改ui
						Log.d(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\u3085\ufffd\ufffd\ufffd\ufffd\u8235\ufffd\ufffd\ufffd\ufffd\ufffd");
						handler.removeMessages(16);
						handler.removeMessages(17);
						crontabDao.delCrontabByCrontabNo(deleteCrontab
								.getCrontabNo());
						crontab_list = crontabDao.selAllCrontab();
						crontabAdapter.setData(crontab_list);
						crontabAdapter.notifyDataSetChanged();

						ToastUtil.showToast(context,
								R.string.delete_crontab_success);

					} else if ((retResult & 0xff) == 0xFA) {
						handler.removeMessages(16);
						handler.removeMessages(17);
						crontabDao.delCrontabByCrontabNo(deleteCrontab
								.getCrontabNo());
						crontab_list = crontabDao.selAllCrontab();
						crontabAdapter.setData(crontab_list);
						crontabAdapter.notifyDataSetChanged();//更新listview
						ToastUtil.showToast(context,
								R.string.delete_crontab_success);

						if (tables_map == null) {
							tables_map = new HashMap<Integer, HashMap<Integer, Integer>>();
						} else {
							tables_map.clear();
						}
						// At most one reader thread is started. An existing one, with its looper,
						// is reused.
						if (progressReadDataHandler == null) {
							new ProgressReadDataThread().start();
						}
						ReadTableManage.readTables(context, handler, tables_map, new int[] {6});
					} else if (retResult == 0x01) {
						// 删除失败
						handler.removeMessages(16);
						handler.removeMessages(17);
						Log.d(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\u3085\ufffd\ufffd\ufffd\ufffd\u8dfa\u3051\u7490\ufffd");
						ToastUtil.showToast(context,
								R.string.delete_crontab_fail);
					}
				}
					else if(first =='r'&&second == 't') {// 收包命令
					
					// Packets are accepted only while the overall read timeout (10) is pending;
					// later packets are logged and discarded.
					if (handler.hasMessages(10)) {
						handler.removeMessages(9);
						handler.removeMessages(8);
						byte[] bs = new byte[buf.length];
						byte[] buff = buf;
						if (progressReadDataHandler != null) {
							Message msg = progressReadDataHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putByteArray("receData", buff);
							msg.setData(bundle);
							// handleMessage is called directly instead of posting the message.
							// processReceData therefore runs on the thread delivering this
							// broadcast, not on the reader thread.
							progressReadDataHandler.handleMessage(msg);
						} else {
							Log.e(TAG, "\u5a0c\u2103\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u3125\ufffd\ufffd\ufffd\ufffd\ufffd\u7487\u660f\u3003\ufffd\ufffd\u7248\ufffd\ufffd\u7efe\u8de8\ufffd\ufffd");
						}

					} else {
						Log.e(TAG, "\u6769\ufffd\u6d5c\ufffd\u7487\u660f\u3003\u74d2\ufffd\ufffd\ufffd\u8235\ufffd\u5815\ufffd\ufffd");
					}
			
				}
			}
			
		}
	}
	
	
	/**
	 * Prepares a looper on a new thread and publishes a handler that unpacks the receData bundle
	 * into processReceData.
	 */
	private class ProgressReadDataThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();

			progressReadDataHandler = new Handler() {
				public void handleMessage(android.os.Message msg) {
					Log.d(TAG, "\ufffd\ufffd\u30e6\ufffd\u8dfa\ufffd\u62cc\ufffd\ufffd\u6fb6\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7487\u660f\u3003\ufffd\ufffd\ufffd\ufffd\ufffd\u7248\ufffd\ufffd");

					Bundle bundle = msg.getData();
					byte[] buf = bundle.getByteArray("receData");

					processReceData(buf);
				}
			};
			// Blocks until quit() is called, either in onDestroy or when processReceData finds
			// every table complete.
			Looper.loop();// 进入loop中的必须调用loop.quit()方法来终止线程，否则就一直循环下去

		}
	}
}
