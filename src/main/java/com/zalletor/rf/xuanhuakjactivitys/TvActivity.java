/*
 * Runs a TV infrared remote screen: it lists the type-6 devices of the chosen room, sends a key's
 * stored infrared number as a control command, and runs a multi-step learning flow for keys that
 * have no record yet. Each send arms two handler timers, one that resends ctrlCmd and one that
 * reports failure. Replies arrive as broadcasts in TvReceiver, which cancels the timers and picks
 * the next step from tvAction and isLearning. Learning goes: a long press, then doNext sends a 255
 * command, then the record's irNo is sent, then addInfraredRecord runs, and its tm reply either
 * stores the record or, on 251, reads table 5 through processReceData and retries the add.
 * ctrlCmd, tvAction, ORDER and deviceInfrared are shared by the UI thread, worker threads and the
 * receiver.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @ClassName: TvActivity
 * @Description: 电视
 */
public class TvActivity extends Activity
{
	private static final String TAG = "TvActivity";
	
	private Context context;
	private TvReceiver tvReceiver;
	private DeviceInfoDao deviceInfoDao;
	private DeviceInfraredDao deviceInfraredDao;
	
	private TextView tvName_tv;
	
	private PopupWindow popupWindow;
	
	/**
	 * rooms_list comes from the room table; tv_list holds the TVs of the current room, and tv is
	 * the entry at TvPos.
	 */
	private List<Room> rooms_list;
	private List<DeviceInfo> tv_list;
	private DeviceInfo tv;
	
	/**
	 * These are static, so every instance of this screen shares the selected index and the has-TV
	 * flag; onCreate resets both.
	 */
	private static int TvPos = 0;
	private static boolean isHasTv = false;
	/**
	 * True from the send of a learned key's irNo until its reply or timeout, so a dc reply or
	 * timeout in that window counts as the learning result.
	 */
	private boolean isLearning = false;
	/**
	 * Set by doNext: true when the key had no stored record and a new one was built, which makes
	 * addInfraredRecord send an add request.
	 */
	private boolean isButtonFirstLearn = false;
	
	//发送控制命令存储
	private byte[] ctrlCmd;
	private int infraredNum;
	/**
	 * Holds either an irNo taken from a stored record or 255 while a key is being prepared for
	 * learning; the reply and timeout code also tests 254.
	 */
	private static int tvAction;
	/**
	 * Tag of the last pressed or long-pressed key; doNext and processReceData use it as the order
	 * of the infrared record.
	 */
	private String ORDER;
	/**
	 * One listener instance is shared by every key.
	 */
	private LearnLongClick learnLongClick;
	//红外信息对象
	private DeviceInfrared deviceInfrared;

	/**
	 * Each key's view tag is its order string; ctrlTv and the long-press listener read it from the
	 * view, so these fields are used here only to attach the listener.
	 */
	private Button l310100_bt;//0
	private Button l310101_bt;//1
	private Button l310102_bt;//2
	private Button l310103_bt;//3
	private Button l310104_bt;//4
	private Button l310105_bt;//5
	private Button l310106_bt;//6
	private Button l310107_bt;//7
	private Button l310108_bt;//8
	private Button l310109_bt;//9
	private Button l310118_bt;//斜杠
	private Button l310117_bt;//回看
	private Button l310112_bt;//静音
	private Button l310131_bt;//待机
	private ImageButton l310120_bt;//上
	private ImageButton l310123_bt;//右
	private ImageButton l310121_bt;//下
	private ImageButton l310122_bt;//左
	private ImageButton l310124_bt;//ok
	private Button l310110_ll;//+
	private Button l310111_ll;//-
	
	/**
	 * nextDialog is shown on a long press and okDialog after the learned key answers; both are
	 * sized in onCreate.
	 */
	private Dialog nextDialog;
	private Dialog okDialog;
	
	/**
	 * Maps table number to the packet numbers received during a table read; the key -1 holds the
	 * last packet number once the end packet arrives.
	 */
	private HashMap<Integer, HashMap<Integer, Integer>> tables_map;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv);
		
		context = this;
		
		tvReceiver = new TvReceiver();
		
		// Command replies reach this screen only through this receiver, so it is registered before
		// any key can send.
		BroadcastUtil.recBroadcast(tvReceiver, context, Constat.TV_ACTION);
		
		deviceInfoDao = new DeviceInfoDao(context);
		
		deviceInfraredDao = new DeviceInfraredDao(context);
		
		rooms_list = new RoomDao(context).selAllRoom();
		
		// A room number of -1 means none is chosen yet; the first stored room is taken, and with
		// no rooms it stays -1.
		if (Constat.ROOMNO == -1 && rooms_list.size() > 0)
		{
			Constat.ROOMNO = rooms_list.get(0).getRoomNo();
		}
		
		tvName_tv = (TextView)findViewById(R.id.tvName_tv);
		
		
		learnLongClick = new LearnLongClick();
		l310100_bt = (Button)findViewById(R.id.l310100);
		l310100_bt.setOnLongClickListener(learnLongClick);
		
		l310101_bt = (Button)findViewById(R.id.l310101);
		l310101_bt.setOnLongClickListener(learnLongClick);
		
		l310102_bt = (Button)findViewById(R.id.l310102);
		l310102_bt.setOnLongClickListener(learnLongClick);
		
		l310103_bt = (Button)findViewById(R.id.l310103);
		l310103_bt.setOnLongClickListener(learnLongClick);
		
		l310104_bt = (Button)findViewById(R.id.l310104);
		l310104_bt.setOnLongClickListener(learnLongClick);
		
		l310105_bt = (Button)findViewById(R.id.l310105);
		l310105_bt.setOnLongClickListener(learnLongClick);
		
		l310106_bt = (Button)findViewById(R.id.l310106);
		l310106_bt.setOnLongClickListener(learnLongClick);
		
		l310107_bt = (Button)findViewById(R.id.l310107);
		l310107_bt.setOnLongClickListener(learnLongClick);
		
		l310108_bt = (Button)findViewById(R.id.l310108);
		l310108_bt.setOnLongClickListener(learnLongClick);
		
		l310109_bt = (Button)findViewById(R.id.l310109);
		l310109_bt.setOnLongClickListener(learnLongClick);
		
		l310118_bt = (Button)findViewById(R.id.l310118);
		l310118_bt.setOnLongClickListener(learnLongClick);
		
		l310117_bt = (Button)findViewById(R.id.l310117);
		l310117_bt.setOnLongClickListener(learnLongClick);
		
		l310112_bt = (Button)findViewById(R.id.l310112);
		l310112_bt.setOnLongClickListener(learnLongClick);
		
		l310131_bt = (Button)findViewById(R.id.l310131);
		l310131_bt.setOnLongClickListener(learnLongClick);
		
		l310120_bt = (ImageButton)findViewById(R.id.l310120);
		l310120_bt.setOnLongClickListener(learnLongClick);
		
		l310123_bt = (ImageButton)findViewById(R.id.l310123);
		l310123_bt.setOnLongClickListener(learnLongClick);
		
		l310121_bt = (ImageButton)findViewById(R.id.l310121);
		l310121_bt.setOnLongClickListener(learnLongClick);
		
		l310122_bt = (ImageButton)findViewById(R.id.l310122);
		l310122_bt.setOnLongClickListener(learnLongClick);
		
		l310124_bt = (ImageButton)findViewById(R.id.l310124);
		l310124_bt.setOnLongClickListener(learnLongClick);
		
		l310110_ll = (Button)findViewById(R.id.l310110);
		l310110_ll.setOnLongClickListener(learnLongClick);
		
		l310111_ll = (Button)findViewById(R.id.l310111);
		l310111_ll.setOnLongClickListener(learnLongClick);
		
		// Static state left by an earlier instance is reset before the TV list is loaded.
		isHasTv = false;
		tvName_tv.setText("");
		
		TvPos = 0;
		
		// Device type 6 is queried here and in selRoom; the first match becomes the current TV.
		tv_list = deviceInfoDao.queryDeviceInfoByDeviceTypeAndRoomNo(6, Constat.ROOMNO);
		
		int size = tv_list.size();
		
		if (size == 0)
		{
			
			ToastUtil.showToast(context, R.string.noTv);
		} 
		else
		{
			isHasTv = true;
			
			tv = tv_list.get(0);
			
			tvName_tv.setText(tv.getDeviceName());
			
			setTvView();
		}
		
		// Dialog size scales from a 960x640 design; on a 1920x1280 screen this gives 1920*564/960
		// = 1128 by 1280*385/640 = 770.
		int width = ScreenPixel.SCREEN_WIDTH * 564 / 960;
		int height = ScreenPixel.SCREEN_HEIGHT * 385 / 640;
		
		View next_v = LayoutInflater.from(context).inflate(R.layout.tv_learn1, null);
		View ok_v = LayoutInflater.from(context).inflate(R.layout.tv_learn2, null);
		nextDialog = new Dialog(context, R.style.Dialog);
		nextDialog.setContentView(next_v);
		okDialog = new Dialog(context, R.style.Dialog);
		okDialog.setContentView(ok_v);
		
        // Both learning dialogs get the same centered size.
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
	protected void onResume()
	{
		super.onResume();
		// Records this screen as the current one in the application object.
		ZalletorApplication.getInstance().setActivityFlag(Constat.TVACTIVITY);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pending timers are removed so a resend or timeout cannot fire after the screen is gone.
		handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(popupWindow);
		BroadcastUtil.unregisterBroadcast(tvReceiver, context);
	}
	
	/**
	 * 选择上一个或下一个电视
	 */
	public void showHideTv(View v)
	{
		// The previous arrow steps back and any other view steps forward; at either end the index
		// is kept and nothing changes. Example: with 3 TVs and TvPos 2, stepping forward does
		// nothing.
		if(v.getId() == R.id.previouCurtain_iv){
			
			if (TvPos > 0)
			{
				TvPos--;
				
				tv = tv_list.get(TvPos);
				
				isHasTv = true;
				
				tvName_tv.setText(tv.getDeviceName());
				
				setTvView();
			} 
		}else{
			int tvCount = tv_list.size();
			
			if (tvCount > 0 && ((TvPos + 1) < tvCount))
			{
				TvPos++;
				
				tv = tv_list.get(TvPos);
				
				isHasTv = true;
				
				tvName_tv.setText(tv.getDeviceName());
				
				setTvView();
			} 
		}
		
	}
	
	/**
	 * @Title: setTvView 
	 * @Description: 设置电视视图
	 */
	private void setTvView() 
	{
		
	}
	
	
	/**
	 * @Title: ctrlTv 
	 * @Description: 控制电视
	 */
	public void ctrlTv(View v)
	{

		// 判断网络
		if (NetUtil.checkNet(context) == -1)
		{
			ToastUtil.showToast(context, R.string.net_error);
			Log.e(TAG, "无网络");
			return;
		}
		// isHasTv guards the tv field, which is unset when the room has no TV.
		if (!isHasTv)
		{
			ToastUtil.showToast(context, R.string.noTv);
			return;
		}
		
		// Timers from an earlier command are cleared first, so only this command's resend and
		// timeout remain armed.
		handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
		ORDER = (String) v.getTag();
		String order = (String) v.getTag();
		// The record is found by the current TV's number and the key tag; with no record the key
		// has never been learned.
		final DeviceInfrared deviceInfrared = deviceInfraredDao.selectAcByDeviceInfoNo(tv.getDeviceInfoNo(), order);
		
		if (deviceInfrared == null)
		{
			ToastUtil.showToast(context, R.string.no_ir);
			return;
		}
		
		new Thread()
		{
			public void run()
			{
				tvAction = deviceInfrared.getIrNo();
				// CTRL_RESENT_WHAT resends after 1 s on UDP or 3 s otherwise. CTRL_TIMEOUT_WHAT
				// reports failure after 2 s or 5 s. A send that returns non-zero is tried once more
				// at once.
				handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 1000 : 3000);
				handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 2000 : 5000);
				// ctrlCmd is kept in the field because the handler's resend path sends whatever it
				// holds.
				ctrlCmd = CmdManage.getCtrlCmd(3, tvAction);
				int sendRet = MinaService.send(ctrlCmd);
				if (sendRet != 0)
				{
					MinaService.send(ctrlCmd);
				}
			}
		}.start();
	}
	
	
	/**
	 * 下一步学习
	 */
	public void doNext(View view) 
	{
			// 根据红外发射器编号、按键类型查询是否有保存过的红外条目，有就修改，没有就新建
			deviceInfrared = deviceInfraredDao.selectAcByDeviceInfoNo(tv.getDeviceInfoNo(), ORDER);
			// A key without a record gets a new one; its record number and irNo are the free
			// indices from Tools.getAvailableIndex over the stored numbers. If reading the list
			// throws, the list stays null, and irNo stays 1 only when its own query throws.
			if (deviceInfrared == null) 
			{
				isButtonFirstLearn = true;
				deviceInfrared = new DeviceInfrared();
				List<Integer> list = null;
				try 
				{
					list = deviceInfraredDao.selAllDeviceInfraredNos();
				} 
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				int index = Tools.getAvailableIndex(list);
				deviceInfrared.setDeviceInfraredNo(index);
				// The record is tied to the current TV by its device number.
				deviceInfrared.setDeviceIndex(tv.getDeviceInfoNo());
				int irNo = 1;
				try {
					 irNo = Tools.getAvailableIndex(deviceInfraredDao.selAllIrNos());
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				deviceInfrared.setIrNo(irNo);
				deviceInfrared.setOrder(ORDER);
			} 
			else
			{
				isButtonFirstLearn = false;
			}
			// Earlier timers are dropped before the learning command arms new ones.
			handler.removeMessages(What.CTRL_RESENT_WHAT);
			handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
			
			// Any open popup is closed and replaced by a progress popup, which the reply or
			// timeout closes.
			PopupWindowUtil.disPopup(popupWindow);
			popupWindow = null;
			popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);

			new Thread()
			{
				public void run() 
				{
					// After a long press tvAction is 255, so this sends the start-of-learning
					// command; the dc reply handler then waits 2 s and sends the record's irNo.
					ctrlCmd = CmdManage.getCtrlCmd(3, tvAction);
					handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 1000 : 3000);
					handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 2000 : 5000);
					ctrlCmd = CmdManage.getCtrlCmd(3, tvAction);
					int sendRet = MinaService.send(ctrlCmd);
					if (sendRet != 0)
					{
						MinaService.send(ctrlCmd);
					}
				}
			}.start();
	}
	
	/**
	 * 关闭学习对话框
	 * @param view
	 */
	public void doCloseInfraredLearn(View view) 
	{
		if(nextDialog!= null&&nextDialog.isShowing())
		{
			nextDialog.dismiss();
		}
	}
	
	
	/**
	 * 添加第一次学习的红外记录
	 */
	public void addInfraredRecord(View view) 
	{
			boolean z = false;
			try
			{
				// Only a newly built record is sent, as a table management request with first
				// argument 0 for the deviceInfrared table; its tm reply stores it locally or
				// starts a table read.
				if(isButtonFirstLearn)
				{
					TableManage tableManage = new TableManage();
					ctrlCmd = tableManage.getTableManagementReq(0, deviceInfrared, "deviceInfrared");
					handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 1000 : 3000);
					handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 2000 : 5000);
					System.out.println("添加的红外记录："+deviceInfrared);
					

					// 发送
					int flag = MinaService.send(ctrlCmd);
					// A non-zero return from send is retried once at once; the armed timers cover
					// later loss.
					if (flag != 0) 
					{
						MinaService.send(ctrlCmd);
					}
					
				}else
				{
					// An existing record was reused, so nothing is sent; the ok dialog is closed
					// and success is shown at once.
					if ((okDialog != null ? z | true : z) & okDialog.isShowing()) 
					{
						okDialog.dismiss();
					}
					 ToastUtil.showToast(context, R.string.learn_success);
				}
			} catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
	}
	
	/**
	 * 取消添加第一次学习的红外记录
	 */
	public void caneceAddInfraredRecord(View view)
	{
		if (okDialog != null&&okDialog.isShowing())
		{
			okDialog.dismiss();
		}
	}

	/**
	 * 打开房间选择框
	 */
	public void selectRoom(View v)
	{
		
		// Without rooms there is nothing to list, so no popup is built.
		if (rooms_list == null || rooms_list.size() == 0)
		{
			ToastUtil.showToast(context, R.string.noRoom);
			Log.e(TAG, "没有房间");
			return;
		}
		
		View view = LayoutInflater.from(context).inflate(R.layout.select_room_popup, null);
		
		ListView selectRoom_lv = (ListView)view.findViewById(R.id.selectRoom_lv);
		
		SelectRoomAdapter selectRoomAdapter = new SelectRoomAdapter(context, rooms_list);
		
		selectRoom_lv.setAdapter(selectRoomAdapter);
		
		// Popup place and size scale from a 960x640 design; on 1920x1280 it sits at 1384,132 and
		// is 508 by 482.
		int x = ScreenPixel.SCREEN_WIDTH * 692 / 960;
		int y = ScreenPixel.SCREEN_HEIGHT * 66 / 640;
		int width = ScreenPixel.SCREEN_WIDTH * 254 / 960;
		int height = ScreenPixel.SCREEN_HEIGHT * 241 / 640;
		
		popupWindow = null;
		popupWindow = new PopupWindow(view, width, height);
		PopupWindowUtil.initPopup(popupWindow, context.getResources().getDrawable(R.drawable.popup_bg));
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
	}
	
	/**
	 * 选定房间
	 */
	public void selRoom(View v)
	{
		// The view's tag must be an Integer index into rooms_list.
		int roomIndex = (Integer) v.getTag();
		Room room = rooms_list.get(roomIndex);
		
		// The chosen room is stored in the shared Constat.ROOMNO, so the next screen that reads it
		// also uses this room.
		Constat.ROOMNO = room.getRoomNo();
		
		tvName_tv.setText("");
		
		tv_list.clear();
		
		tv_list = null;
		
		TvPos = 0;
		
		// The TV list is reloaded for the new room and the index restarts at its first TV.
		tv_list = deviceInfoDao.queryDeviceInfoByDeviceTypeAndRoomNo(6 , Constat.ROOMNO);
		
		int size = tv_list.size();
		
		if (size == 0)
		{
			isHasTv = false;
			
			ToastUtil.showToast(context, R.string.noTv);
		} 
		else
		{
			isHasTv = true;
			
			tv = tv_list.get(0);
			
			tvName_tv.setText(tv.getDeviceName());
			
			setTvView();
		}
		
		PopupWindowUtil.disPopup(popupWindow);
		
	}

	
	public void back(View v)
	{
		onDestroy();
		finish();
	}
	
	/**
	 * Created in a field initializer, so it binds to the looper of the thread that builds the
	 * activity; all timers and receiver steps go through it.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int msgWhat = msg.what;
			
			// The resend runs on a new thread, like every send in this class, and sends whatever
			// ctrlCmd holds at that moment.
			if(msgWhat == What.CTRL_RESENT_WHAT)
			{
				Log.w(TAG, "重新发送控制指令");
				
				new Thread()
				{
					public void run()
					{
						int sentRet = MinaService.send(ctrlCmd);
						if (sentRet != 0)
						{
							MinaService.send(ctrlCmd);
						}
					}
				}.start();
			}else if (msgWhat == What.CTRL_TIMEOUT_WHAT) 
			{
				Log.e(TAG, "控制超时");
				
				// Both timers are cleared so that a late CTRL_RESENT_WHAT does not resend after a
				// failure has been reported.
				handler.removeMessages(What.CTRL_RESENT_WHAT);
				handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				int toastId;
				// The failure text follows the same order as the reply handler: 255 is learning
				// start, 254 is delete, then a pending learned-key send, then a plain control.
				if (tvAction == 255)
				{
					toastId = R.string.learn_fail;
				} else if (tvAction == 254)
				{
					toastId = R.string.delete_fail;
				} 
				else if  (isLearning)
				{
					isLearning = false;
					toastId = R.string.learn_fail;
				} 
				else
				{
					toastId = R.string.ctrl_fail;
				}
				ToastUtil.showToast(context, toastId);
			}else if (msg.what == What.CHECK_PACKETS_LOSE_WHAT)
			{
				Log.e(TAG, "检查包丢失");
				//如果在处理完接收的数据后有包丢失，在下一个1秒内进行丢包处理，如果没有丢包就不会删除该handler
				if (handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT))
				{
					// Lost packets are re-requested only while the read timeout is still pending,
					// which means the read is not yet done.
					Log.e(TAG, "处理完发现有包丢失，进行丢包处理");
					ReadTableManage.reReadLosePacket(context, handler, tables_map, null, false);
				}
			}else if (msg.what == What.READ_TABLES_TIMEOUT_WHAT)
			{
				// A read that times out stops the loss check as well, so no re-read follows the
				// failure toast.
				Log.e(TAG, "读表超时");
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				ToastUtil.showToast(context, R.string.fail);
				PopupWindowUtil.disPopup(popupWindow);
			}
		}
	};

	
	/**
	 * 接收广播
	 */
	private class TvReceiver extends BroadcastReceiver
	{
		/**
		 * Raw reply bytes of the last broadcast.
		 */
		private byte[] buf;
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i(TAG, "onReceive()-接收到广播");
			
			// Only broadcasts with flag 255 and a data array are handled; any other broadcast is
			// ignored.
			int flag = intent.getIntExtra("flag", -1);
			
			buf = intent.getByteArrayExtra("receData");
			
			if (flag == 255 && buf != null) 
			{
				//回应信息
				char A0 = (char) (buf[4] & 0xff);
				// Bytes 4 and 5 hold two characters naming the reply type: dc for control, tm for
				// a table management reply, and rt for table read data.
				char A1 = (char) (buf[5] & 0xff);
				
				// 控制信息
				if(A0 == 'd'&&A1 == 'c')
				{
					// A pending CTRL_TIMEOUT_WHAT marks a command still waiting for its reply. A dc
					// reply that comes after the timeout is only logged.
					if (handler.hasMessages(What.CTRL_TIMEOUT_WHAT))
					{
						handler.removeMessages(What.CTRL_RESENT_WHAT);
						handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
						PopupWindowUtil.disPopup(popupWindow);
						int result = -1;
						// Byte 7 is the status, and 0 means the device accepted the command.
						int status = buf [7]&0xff;
						if (status == 0)
						{

							// The learning start was accepted, so the key's own irNo is sent next.
							if (tvAction == 255) 
							{
								new Thread()
								{
									public void run() 
									{
										// isLearning is set before the 2 s wait, so the reply to
										// the next send is taken as the learning result; only the
										// timeout timer is armed for that send, so it is never
										// resent.
										isLearning = true;
										try 
										{
											Thread.sleep(2000);
										}
										catch (InterruptedException e) 
										{
											e.printStackTrace();
										}
										// tvAction becomes the record's irNo, so the next dc reply
										// falls into the isLearning branch instead of this one.
										tvAction = deviceInfrared.getIrNo();
										handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 2000 : 5000);
										ctrlCmd = CmdManage.getCtrlCmd(3, tvAction);
										int sendRet = MinaService.send(ctrlCmd);
										if (sendRet != 0) 
										{
											MinaService.send(ctrlCmd);
										}
									}
								}.start();
								// Returning here skips the toast until the learned key answers.
								return;
							} 
							else if (tvAction == 254) 
							{
								result = R.string.delete_success;
							} 
							else if (isLearning)
							{
								// A successful learned-key reply swaps the next dialog for the ok
								// dialog, where addInfraredRecord or caneceAddInfraredRecord ends
								// the flow.
								isLearning = false;
								if (nextDialog != null && nextDialog.isShowing()) 
								{
									nextDialog.dismiss();
								}
								if (okDialog != null&&!okDialog.isShowing())
								{
								    okDialog.show();
								    return;
								}
							} 
							else 
							{
								result = R.string.ctrl_success;
							}
						} 
						else 
						{
							// A non-zero status maps to a failure text in the same order as the
							// success branch.
							if (tvAction == 255) 
							{
								result = R.string.learn_fail;
							} 
							else if (tvAction == 254)
							{
								result = R.string.delete_fail;
							} 
							else if (isLearning) 
							{
								isLearning = false;
								result = R.string.learn_fail;
							} 
							else 
							{
								result = R.string.ctrl_fail;
							}
						}
						
						ToastUtil.showToast(context, result);
					}else 
					{
						Log.e(TAG, "过了控制超时时间");
					}
				}
				//回复数据包命令
				if(A0 == 't'&&A1 == 'm')
				{
					// A tm reply answers the add request from addInfraredRecord or
					// processReceData, and its byte 7 holds the result.
					int retResult = buf [7]&0xff;
					Log.d(TAG, "返回tm结果[" + retResult + "]");
					System.out.println("检测是否有数据返回");
					// Both timers are cleared for any tm result, so neither a resend nor a timeout
					// toast follows it.
					handler.removeMessages(What.CTRL_RESENT_WHAT);
					handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
					if (retResult == 0) 
					{
						try 
						{
							// Result 0 means the device took the record, so the same record is
							// saved locally; an insert failure is only logged.
							deviceInfraredDao.insDeviceInfrared(deviceInfrared);
						} 
						catch (Exception e1) 
						{
							e1.printStackTrace();
						}
						if (okDialog != null & okDialog.isShowing()) 
						{
							okDialog.dismiss();
						}
						ToastUtil.showToast(context, R.string.learn_success);
					} 
					else if(retResult == 251)
					{
						// Result 251 starts a fresh read of table 5; tables_map is reused and
						// emptied so that no earlier packet counts.
						if (tables_map == null)
						{
							tables_map = new HashMap<Integer, HashMap<Integer, Integer>>();
						}
						else
						{
							tables_map.clear();
						}
						ReadTableManage.readTables(context, handler, tables_map, new int[] {5});
					}
				}else if (A0 == 'r'&&A1 == 't'&&handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT))
				{
					// rt data is accepted only while the read timeout is pending, and each packet
					// restarts it at 3000 ms on UDP or 4000 ms otherwise.
					handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
					handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
					handler.sendEmptyMessageDelayed(What.READ_TABLES_TIMEOUT_WHAT, (MinaService.getSocketType() == SocketType.UDP ? 2000 : 3000) + 1000);
					
					byte[] bs = new byte[buf.length];
					
					bs = buf;
					
					processReceData(bs);
				}
			}
		}
	}
	

	/**
	 * @Title: processReceData 
	 * @Description: 处理返回的数据
	 */
	private void processReceData(byte[] bs) 
	{
		Log.i(TAG, "start processReceData()");
		// Header layout: a length from byte 2, the table number at byte 8, the packet number at
		// byte 10 and the end flag at byte 12.
		int packageLen = StringUtil.byte2Int(bs, 2);
		int tableNo = StringUtil.byte2Int2(bs, 8);
		int packetNum = StringUtil.byte2Int2(bs, 10);
		int endFlag = bs[12] & 0xff;
		Log.i(TAG, "processReceData()-" + "packageLen=" + packageLen + ",tableNo=" + tableNo + ",packetNum=" + packetNum + ",endFlag=" + endFlag);
		// For tables other than 1, a packet number already recorded is a duplicate and is dropped
		// before parsing.
		if (tableNo != 1) 
		{
			HashMap<Integer, Integer> map = tables_map.get(tableNo);
			if (map != null && map.containsKey(packetNum)) 
			{
				Log.e(TAG, tableNo+ "表的第" + packetNum +"个包已经读取过！");
				return;
			}
		}
		else
		{
			handler.removeMessages(2);
		}
		switch (tableNo) 
		{
			// Only table 5 is parsed, and its packets go to the infrared records.
			case 5: 
				ReadTableManage.dealDeviceInfrared(bs, packageLen, context);
				break;
		}
		Log.e(TAG,"处理完第" + packetNum +"个数据包,endFlag=" + endFlag + ",tableNo=" + tableNo);
		// Packet tracking covers tables other than 1 numbered up to 9; if tables_map has no entry
		// for the table, the put throws and the catch logs the state.
		if (!(tableNo == 1) && tableNo <= 9) 
		{
			HashMap<Integer, Integer> packets_map = tables_map.get(tableNo);
			try 
			{
				packets_map.put(packetNum, packetNum);
				// End flag 0 marks the last packet, whose number is also stored under -1.
				if (endFlag == 0)
				{
					packets_map.put(-1, packetNum);
				}
				tables_map.put(tableNo, packets_map);
			} 
			catch (Exception e1) 
			{
				Log.i(TAG, "processReceData()-packets_map="+packets_map+",tableNo="+tableNo+",tables_map.size()="+tables_map.size());
				e1.printStackTrace();
			}
			if (packets_map != null && packets_map.containsKey(-1)) 
			{
				// The -1 entry and packet 0 both add one to the size. Example: packets 0, 1, 2
				// with 2 as the end give a map of 0, 1, 2 and -1, size 4, 4 - 2 = 2, which
				// matches, so the table is complete.
				int packetsCount = packets_map.size() - 2;
				if (packetsCount == packets_map.get(-1)) 
				{
					// A finished table is removed; once none remain, the whole read is done.
					tables_map.remove(tableNo);
					Log.i(TAG, "读取完[" + Table.getTableNameByTableNo(tableNo) + "]");
					if (tables_map.size() == 0)
					{
						Log.e(TAG, "***************所有表数据包都处理完***************");
						handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
						handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
						//所有表读取完后，重新生成红外记录并发送添加请求
						TableManage tableManage = new TableManage();
						// After the 251 read, the record is rebuilt with a free record number and
						// irNo taken from the refreshed local tables.
						deviceInfrared  = null;
						if (deviceInfrared == null)
						{
							deviceInfrared = new DeviceInfrared();
						}
						List<Integer> list = null;
						try 
						{
							list = deviceInfraredDao.selAllDeviceInfraredNos();
						} catch (Exception e) 
						{
							e.printStackTrace();
						}
						int index = Tools.getAvailableIndex(list);
						deviceInfrared.setDeviceInfraredNo(index);
						int infraredDeviceNum = tv.getDeviceInfoNo();
						deviceInfrared.setDeviceIndex(infraredDeviceNum);
						//获取可用的红外指令编号，用于学习指令
						List<Integer> irNoList = new ArrayList<Integer>();
						List<DeviceInfrared> deviceInfrareds = deviceInfraredDao.selAllDeviceInfrared();
						for (int i = 0 ; i < deviceInfrareds.size();i++ ) {
							irNoList.add(deviceInfrareds.get(i).getIrNo());
						}
						int irNo = Tools.getAvailableIndex(irNoList);
						deviceInfrared.setIrNo(irNo);
						deviceInfrared.setOrder(ORDER);
						try 
						{
							// The add request is sent again with fresh timers; its tm reply goes
							// back through the receiver.
							ctrlCmd = tableManage.getTableManagementReq(0, deviceInfrared, "deviceInfrared");
							handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 1000 : 3000);
							handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, MinaService.getSocketType() == SocketType.UDP ? 2000 : 5000);
							// 发送
							int flag = MinaService.send(ctrlCmd);
							if (flag != 0) 
							{
								flag = MinaService.send(ctrlCmd);
							}
						} catch (UnsupportedEncodingException e) 
						{
							e.printStackTrace();
						}
						// Returning here skips re-arming the loss check, since the read is over.
						return;
					} 
				}
			}
			// While packets remain, the loss check is pushed back 2 s on UDP or 3 s otherwise, so
			// it fires only after a quiet gap.
			handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
			int sendTime = MinaService.getSocketType() == SocketType.UDP ? 2000 : 3000;
			handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, sendTime);
		}
	}
	/**
	 * 长按按键，开始学习该按键的红外指令
	 */
	  public class LearnLongClick implements View.OnLongClickListener{
		  
		  @Override
	      public boolean onLongClick(View v)
		  {
			  // A long press only records the key and sets tvAction to 255; nothing is sent until
			  // doNext, and with no current TV the dialog stays hidden.
			  ORDER = (String) v.getTag();
			  String order = (String) v.getTag();
			  tvAction = 255;
			  if(null != tv && isHasTv)
			  {
				  if(null != nextDialog && !nextDialog.isShowing())
				  {
					  nextDialog.show();
				  }
			  }
			// Returning true keeps the long press from also firing the click on release.
			return true;
	      }
	}
}
