/*
 * Shows the locally stored cameras in a list, opens the edit screen on a tap, and deletes a camera
 * after a long-press and a confirmation dialog. A delete builds a table-management request for the
 * camera's index and sends it through MinaService. A Handler then schedules one resend and one
 * timeout while a progress popup stays open. A broadcast receiver reads the device's reply: on
 * success it removes the camera from the database and refreshes the adapter. The static fields
 * deleteCamera and cmd carry the chosen camera and the request bytes between the dialog, the
 * handler and the receiver. Adding a camera is allowed only when at least one room exists.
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
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Camera;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.constat.Table;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.ReadTableManage;
import com.zalletor.rf.core.TableManage;
import com.zalletor.rf.dao.CameraDao;
import com.zalletor.rf.dao.RoomDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.NetUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

/**
 *	摄像头列表
 */
public class CameraListActivity extends Activity {
	
	private String TAG = "CameraListActivity";
	private Context context;
	
	/** 摄像头数据库操作类 */
	private CameraDao cameraDao = null;
	/** 摄像头集合 */
	private List<Camera> cameras_list = null;
	/** 房间数据库操作类 */
	private RoomDao roomDao = null;
	/** 房间集合 */
	private List<Room> rooms_list = null;
	/** 摄像头广播 */
	private CameraListReceiver cameraListReceiver = null;
	/** 摄像头列表Adapter*/
	private cameraAdapter camerasAdapter = null;
	/** 拥有表未读完*/
	private HashMap<Integer, HashMap<Integer, Integer>> tables_map;
	
	/**摄像头listview*/
	private ListView camera_lv = null;
	/**右上角的添加按钮*/
	private ImageButton banner_add_ib = null;
	/**标题*/
	private TextView banner_title_tv = null;
	
	 /** 需要删除的摄像头对象 */
	private static Camera deleteCamera = null;
	/**控制命令*/
	private static byte[] cmd;
	
	/**进度弹框*/
	private PopupWindow popupWindow = null;
    //超时
  	private final int TIMEOUT = 3000;
  	//消息标识
  	private final int WHAT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_manage);
		// Resets the shared feedback flag so a value left by an earlier screen does not trigger
		// the modify-success toast in onResume.
		Constat.FLAGFEEDBACK = 0;
		// 初始化组件
		initObject();
		//注册广播，获取设备反馈命令
		BroadcastUtil.recBroadcast(cameraListReceiver, context, Constat.CAMERAlIST_ACTION);
	}
	
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// When another screen has set the shared flag to 0x21, shows the modify-success toast
		// once, then sets the flag back to 0 so it does not repeat on the next resume.
		if (Constat.FLAGFEEDBACK == 0x21) {
			ToastUtil.showToast(context, "摄像头修改成功");
			Constat.FLAGFEEDBACK = 0;
		}
		cameras_list.clear();
		cameras_list = null;
		camerasAdapter = null;
		// Reloads every camera from the database and builds a new adapter, so names changed in
		// CameraModifyActivity appear on return.
		cameras_list = cameraDao.selAllCamera();
		camerasAdapter = new cameraAdapter(context, cameras_list);
		camera_lv.setAdapter(camerasAdapter);
		//当前活动页面
		ZalletorApplication.getInstance().setActivityFlag(Constat.CAMERALISTACTIVITY);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		/**
		 * 1.注销广播
		 */
		releaseResource();
	}
	
	private void initObject() {
		context = this;
		//数据库
		cameraDao = new CameraDao(context);
		cameras_list = cameraDao.selAllCamera();
		roomDao = new RoomDao(context);
		// 广播
		cameraListReceiver = new CameraListReceiver();
		
		camerasAdapter = new cameraAdapter(context, cameras_list);
		
		camera_lv = (ListView) findViewById(R.id.camera_lv);
		
		//添加摄像头
		banner_add_ib = (ImageButton) findViewById(R.id.banner_add_ib);
		banner_add_ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 所有房间
				rooms_list = roomDao.selAllRoom();
				// Adding a camera needs at least one room, so with an empty room table it shows a
				// toast and does not open the LAN search.
				if (rooms_list.size() <= 0) {
					ToastUtil.showToast(context, R.string.noRoom);
					Log.e(TAG, "没有房间");
				} else {
					Intent intent = new Intent(context, LanSearchActivity.class);
					startActivity(intent);
				}
			}
		});
		
		banner_title_tv = (TextView) findViewById(R.id.banner_title_tv);
		banner_title_tv.setText(context.getString(R.string.camera));
		camera_lv.setAdapter(camerasAdapter);
		camera_lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long id) {
				Intent intent = new Intent(context, CameraModifyActivity.class);
				// The position indexes the activity's list, which onResume and the receiver
				// replace together with the adapter's data, so both refer to the same rows.
				Camera camera = cameras_list.get(postion);
				intent.putExtra("camera", camera);
				startActivity(intent);
			}
		});
		
		camera_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int postion, long id) {
				Log.d(TAG, "选中第"+postion+"个摄像头,"+cameras_list.toString());
				// Stored in a static field so the dialog callback and, later, the broadcast
				// receiver act on the same camera.
				deleteCamera = cameras_list.get(postion);
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setPositiveButton("删除",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								deleteCamera(deleteCamera);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).setTitle(R.string.delete_camera_title);
				builder.create().show();
				// Returning true consumes the long-press, so no normal item click follows and the
				// edit screen is not opened.
				return true;
			}
		});
		Log.d(TAG, "onCreate()");
	}
	
	public void back(View v) {
		// Finishes only when the banner back button is the clicked view; any other id is ignored.
		switch (v.getId()) {
		case R.id.banner_back_bt:
			finish();
			break;
		}
	}
	
	/**
	 * 释放资源
	 */
	private void releaseResource() {
		BroadcastUtil.unregisterBroadcast(cameraListReceiver, context);
		// A null token removes every pending message, so no delayed resend or timeout runs after
		// the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		PopupWindowUtil.disPopup(popupWindow);
	}
	
	/**
	 * 删除摄像头
	 * 
	 * @param deleteCamera
	 */
	private void deleteCamera(Camera deleteCamera) {
		Log.d(TAG, "enter deleteCamera "+deleteCamera.toString());
		// When the network check returns -1 it only shows a toast; the request below is still
		// built and sent.
		if (NetUtil.checkNet(context) == -1) {
			ToastUtil.showToast(context, R.string.net_error);
		}
		TableManage tableManage = new TableManage();
		try {
			// Cancels the resend and timeout of any earlier delete, so they cannot fire during the
			// new request.
			handler.removeMessages(What.CTRL_RESENT_WHAT);
			handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
			PopupWindowUtil.disPopup(popupWindow);
			popupWindow = null;
			
			popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);
			
			// Kept in the static cmd so the handler's resend thread can send the same bytes again.
			cmd = tableManage.getTableManagementReq(2, deleteCamera.getIndex(),
					"camera");
			
			// Over UDP the resend fires after 1000 ms and the timeout after 2000 ms; otherwise
			// after 3000 ms and 5000 ms. The timers are set before sending, so a reply that comes
			// back at once still finds them to cancel.
			handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, MinaService.getSocketType()==SocketType.UDP?1000:TIMEOUT);
			handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, MinaService.getSocketType()==SocketType.UDP?2000:TIMEOUT+2000);
			
			int sendFlag = MinaService.send(cmd);
			// A nonzero result from send is treated as a failure, and the same bytes are sent once
			// more right away.
			if (sendFlag != 0) {
				//重发一次
				MinaService.send(cmd);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
		
	private final class CameraListReceiver extends BroadcastReceiver {
		private byte[] buf;
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-房间接收到广播");
			// Returns -1 when the intent has no flag extra, so such intents skip all handling.
			int flag = intent.getIntExtra("flag", -1);
			buf = intent.getByteArrayExtra("receData");
			// 如果receData不为空
			if (flag == 0xFF && buf != null) {
				// Bytes 4 and 5 carry the two-letter reply type, and only a "tm" reply is handled
				// here. Byte 7 is the result code: 0 or 0xfa counts as a deleted camera and 1 as a
				// failure. Any other code leaves the timers running, so the timeout message ends
				// the wait.
				char typeCmd1 = (char) (buf[4] & 0xff);
				char typeCmd2 = (char) (buf[5] & 0xff);
				if (typeCmd1 == 't') {
					if (typeCmd2 == 'm') {
						int result = buf[7] & 0xff;
						Log.d(TAG, "返回tm结果["+result+"]");
						System.out.println("删除摄像头-----------------------------------");
						
							if (result == 0) {
								Log.d(TAG, "删除摄像头成功");
								// Cancels the resend and timeout first, so a late timer cannot
								// close the popup again or show "操作超时" after success.
								handler.removeMessages(What.CTRL_RESENT_WHAT);
								handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
								if (cameraDao == null) {
									cameraDao = new CameraDao(context);
								}
								if (deleteCamera == null) {
									Log.e(TAG, "111111111111111111111111111)");
								}
								
								cameraDao
										.delCameraByCameraNo(deleteCamera.getIndex());
								cameras_list = cameraDao.selAllCamera();
								// The adapter gets the new list through setData, which also
								// updates the size used to choose the last row's background.
								camerasAdapter.setData(cameras_list);
								camerasAdapter.notifyDataSetChanged();
								// 关闭进度弹框
								PopupWindowUtil.disPopup(popupWindow);
								ToastUtil.showToast(context,
										R.string.delete_camera_success);
							}
							else {
								if (result == 0xfa) {
									handler.removeMessages(WHAT);
									handler.removeMessages(What.CTRL_RESENT_WHAT);
									handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
									PopupWindowUtil.disPopup(popupWindow);
									cameraDao
									.delCameraByCameraNo(deleteCamera.getIndex());
									cameras_list = cameraDao.selAllCamera();
									camerasAdapter.setData(cameras_list);
									camerasAdapter.notifyDataSetChanged();
									// Clears or creates the per-table packet map before readTables
									// is asked to read table 7, so packet numbers from an earlier
									// read are not counted again.
									if (tables_map == null) {
										tables_map = new HashMap<Integer, HashMap<Integer, Integer>>();
									} else {
										tables_map.clear();
									}
									ReadTableManage.readTables(context, handler, tables_map, new int[] {7});
									
									ToastUtil.showToast(context, R.string.delete_camera_success);
								}
								else if(result == 1){
									Log.d(TAG, "删除定时失败");
									handler.removeMessages(What.CTRL_RESENT_WHAT);
									handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
									PopupWindowUtil.disPopup(popupWindow);
									ToastUtil.showToast(context,
											R.string.delete_camera_fail);
								}
							}
					}
				}
			}
		}
	}
	
	
	/**
	 * Each row's size comes from the screen size. For example, a 1080-pixel width gives
	 * 1080*874/960 = 983, and a 1920-pixel height gives 1920*84/640 = 252. The multiplication
	 * comes first so integer division does not truncate the ratio to 0.
	 */
	public class cameraAdapter extends BaseAdapter {

		private Context context;// 运行上下文
		private List<Camera> cameras_list;// 摄像头集合
		private LayoutInflater inflater;
		private int itemWidth, itemHeight;
		/**
		 * Row count as of the constructor or the last setData call; used only to pick the bottom
		 * background, while getCount reads the list directly.
		 */
		private int size = 0;

		public cameraAdapter(Context context, List<Camera> cameras_list) {
			this.context = context;
			this.cameras_list = cameras_list;
			size = cameras_list.size();
			inflater = LayoutInflater.from(context);
			itemWidth = ScreenPixel.SCREEN_WIDTH * 874 / 960;
			itemHeight = ScreenPixel.SCREEN_HEIGHT * 84 / 640;
		}

		public void setData(List<Camera> cameras_list) {
			this.cameras_list = cameras_list;
			size = cameras_list.size();
		}

		@Override
		public int getCount() {
			return cameras_list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return cameras_list.get(arg0);
		}

		@Override
		public long getItemId(int postion) {
			return postion;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses recycled rows through the ViewHolder tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.camera_item, null);
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth,
						itemHeight);
				convertView.setLayoutParams(param);
				holder.cameraPic_iv = (ImageView) convertView
						.findViewById(R.id.cameraPic_iv);
				holder.cameraName_tv = (TextView) convertView
						.findViewById(R.id.cameraName_tv);
				holder.editorPic_iv = (ImageView) convertView.findViewById(R.id.edit_icon);
				 
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The first row gets the top background and the last row the bottom one. With a single
			// camera, position 0 matches first and takes the top background.
			if (position == 0) {
				convertView.setBackgroundResource(R.drawable.setting_top_item_selector);
			} else if (position == size - 1) {
				convertView.setBackgroundResource(R.drawable.setting_down_item_selector);
			} else {
				convertView.setBackgroundResource(R.drawable.setting_middle_item_selector);
			}
			Camera cameraInfo = cameras_list.get(position);
			// The name is trimmed before display, so padding stored with it is not shown.
			holder.cameraName_tv.setText(cameraInfo.getName().trim());
			holder.editorPic_iv.setImageResource(R.drawable.edit_icon);
			return convertView;
		}

		private class ViewHolder {
			private ImageView cameraPic_iv;
			private TextView cameraName_tv;
			private ImageView editorPic_iv;
		}
	}
	
	/**
	 * @param receData 接收到消息的内容
	 */
	private void processReceData(byte[] receData) {
		Log.i(TAG, "start processReceData()");
		// 包长
		int packageLen = StringUtil.byte2Int(receData, 2);
		// 表编码 (表的编号)
		int tableNo = StringUtil.byte2Int2(receData, 8);
		// 包序号
		int packetNum = StringUtil.byte2Int2(receData, 10);
		// 结束标志
		int endFlag = receData[12] & 0xFF;

		Log.i(TAG, "processReceData()-packageLen=" + packageLen + ",tableNo="
				+ tableNo + ",packetNum=" + packetNum + ",endFlag=" + endFlag);
		HashMap<Integer, Integer> map = null;
		if (tableNo != 0x01) {
			map = tables_map.get(tableNo);
			//包丢失处理中，如果该包的序号存在于该表，说明重复，退出处理
			if (map != null && map.containsKey(packetNum)) {
				Log.e(TAG, tableNo + "表的第" + packetNum + "个包已经读取过！");
				return;
			}
		}
		else {
			//先移除定时消息
			handler.removeMessages(2);
		}
		

		switch (tableNo) {
		//红外指令表
		case 0x05:
			ReadTableManage.dealDeviceInfrared(receData, packageLen, context);
			break;
		}
		
		Log.e(TAG, "处理完第" + packetNum + "个数据包,endFlag=" + endFlag
				+ ",tableNo=" + tableNo);
		// 获取包序号，然后放入
		if (tableNo != 0x01 && tableNo <=9) {
			HashMap<Integer, Integer> packets_map = tables_map.get(tableNo);
			// 添加包序号到map中，结束包的序号记在-1下
			try {
				packets_map.put(packetNum, packetNum);
				if (endFlag == 0) {
					packets_map.put(-1, packetNum);
				}
				tables_map.put(tableNo, packets_map);
			} catch (Exception e) {
				Log
						.i(TAG, "processReceData()-packets_map=" + packets_map
								+ ",tableNo=" + tableNo + ",tables_map.size()="
								+ tables_map.size());
				e.printStackTrace();
			}
			if (packets_map != null && packets_map.containsKey(-1)) {
				// 检测是否读满
				int size = packets_map.size() - 2;
				if (size == packets_map.get(-1)) {
					tables_map.remove(tableNo);
					Log.i(TAG, "读取完[" + Table.getTableNameByTableNo(tableNo)
							+ "]");

					if (tables_map.size() == 0) {
						Log.e(TAG, "***************所有表数据包都处理完***************");
						// 所有的表都读取完成，移除包丢失超时和读表超时检测
						handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
						handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
						return;
					}
				}
			}
			// 包丢失超时检测
			handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
			handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, MinaService.getSocketType()==SocketType.UDP?2000:TIMEOUT);
		}
	}
	
	/**
	 * 摄像头handler
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			//重新发送控制命令请求
			if (msg.what == What.CTRL_RESENT_WHAT) {
				Log.w(TAG, "重新发送控制指令");
				new Thread() {
					@Override
					public void run() {
						int sendFlag = MinaService.send(cmd);
						if (sendFlag != 0) {
							//重发一次
							MinaService.send(cmd);
						}
					}
				}.start();
			} else if (msg.what == What.CTRL_TIMEOUT_WHAT) {
				//关闭控制弹出窗口
				Log.e(TAG, "控制超时");
				// The timeout removes both timers and closes the popup, so a reply that arrives
				// later is still handled by the receiver without the progress view.
				handler.removeMessages(What.CTRL_RESENT_WHAT);
				handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, "操作超时");
			}
			//包丢失处理
			else if (msg.what == What.CHECK_PACKETS_LOSE_WHAT) {
				Log.e(TAG, "检查包丢失");
				// Lost packets are re-read only while the read-tables timeout is still pending;
				// once it has fired, the check does nothing.
				if (handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)) {
					Log.e(TAG, "处理完发现有包丢失，进行丢包处理");
					ReadTableManage.reReadLosePacket(context, handler, tables_map, null, false);
				}
			}
			else if (msg.what == What.READ_TABLES_TIMEOUT_WHAT) {
				//关闭弹出窗口
				Log.e(TAG, "读表超时");
				// Cancels any pending loss check so no re-read starts after the read has been
				// reported as failed.
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, R.string.fail);
			}
		}
	};
}
