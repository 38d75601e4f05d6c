/*
 * Lets the user save a camera found on the LAN into one room. It shows the rooms from RoomDao as a
 * horizontally scrolling strip and tracks which room is picked. On save it builds a
 * table-management request for the camera and sends it through MinaService, while the Handler
 * resends the request and later times it out. The broadcast receiver handles the reply: success
 * stores the camera in CameraDao and finishes; result 250 re-reads table 7 through
 * processReceData, and once every table is complete the request is rebuilt and sent again. The
 * touch, click and arrow handlers and setRoomsView share currentRoomPos and currentRoomNo.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.ToastUtil;
import com.zalletor.rf.utils.Tools;
import com.zalletor.rf.view.RateHScrollView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

public class CameraAddActivity extends Activity {
	
	private String TAG=CameraAddActivity.class.getSimpleName();
	
	private EditText camera_Name_et;
	private LinearLayout cameras_ll,room_ll;
	
	private RateHScrollView rooms_hs;
	
	private List<Room> rooms_list;
	private RoomDao roomDao;
	
	private CameraDao cameraDao;
	private Camera currentCamera;
	
	private Context context;
	
	private SelectRoomListener selectRoomListener;
	/**
	 * currentRoomPos is a position in the room strip, where two invisible padding cells come
	 * first, so rooms_list index = currentRoomPos - 2; currentRoomNo stays 0 until a strip handler
	 * picks a room, and save refuses 0.
	 */
	private int roomWidth,roomHeight,currentRoomPos=2,currentRoomNo;
	
	private PopupWindow popupWindow;
	
	/**
	 * ARGB colours: NORMALOLOR for unselected room text, SELECTEDCOLOR for the picked room.
	 */
	private final static int NORMALOLOR=0xffc3c3de;
	private final static int SELECTEDCOLOR=0xff0091ff;
	private HorizontalScrollViewListener scrollListener;
	private PicOnClickListener picOnClickListener;
	private boolean cameraFlag=false;
	
	/**
	 * Holds the last built request so the Handler's resend, which runs later on another thread,
	 * sends the same bytes.
	 */
	private byte[] cmd;
	private CameraModifyReceiver cameraModifyReceiver;
	/**
	 * Maps a table number to the packet numbers received for it; key -1 stores the number of the
	 * packet whose end flag was 0.
	 */
	private HashMap<Integer, HashMap<Integer, Integer>> tables_map;
	
	/**
	 * Runs on the thread that created the activity and serves four message kinds: control resend,
	 * control timeout, lost-packet check and read-table timeout.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int msgWhat=msg.what;
			if(msgWhat==What.CTRL_RESENT_WHAT){
				Log.w(TAG,"重新发送控制指令");
				// The resend runs on a new thread, not the handler's, and tries once more if the
				// first send returns nonzero; the resend message is not re-posted, so each arming
				// gives one resend.
				new Thread(){
					@Override
					public void run() {
						int sentRet=MinaService.send(cmd);
						if(sentRet!=0){
							MinaService.send(cmd);
						}
					}
				}.start();
			}else if(msgWhat==What.CTRL_TIMEOUT_WHAT){
				Log.e(TAG,"控制超时");
				// Clearing both control messages here stops a still-queued resend from firing
				// after the user has been told it failed.
				handler.removeMessages(What.CTRL_RESENT_WHAT);
				handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, "添加摄像头超时");
			}else if(msgWhat==What.CHECK_PACKETS_LOSE_WHAT){//检查是否有包丢失
				Log.e(TAG,"检查包丢失");
				// A pending read-table timeout means a read is still in progress; only then are
				// missing packets requested again.
				if(handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)){
					Log.e(TAG,"处理完发现有包丢失，进行丢包处理");
					ReadTableManage.reReadLosePacket(context, handler, tables_map, null,false);
				}
			}else if(msgWhat==What.READ_TABLES_TIMEOUT_WHAT){
				Log.e(TAG,"读表超时");
				// Once the read has timed out, a queued lost-packet check is dropped so it cannot
				// start another re-read.
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, R.string.fail);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_add_update);
		
		// Reset to 0 on entry; the receiver sets it to 20 just before finishing after a successful
		// add.
		Constat.FLAGFEEDBACK=0;
		
		initObject();
			
		// Must come after initObject, which creates the receiver and sets context; onDestroy
		// unregisters it.
		BroadcastUtil.recBroadcast(cameraModifyReceiver, context, Constat.CAMERAMODIFY_ACTION);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The strip is rebuilt on each resume, so it reflects the current rooms_list and the saved
		// currentRoomNo.
		setRoomsView();
		
		/** 添加摄像头返回标记 */
		ZalletorApplication.getInstance().setActivityFlag(22);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(popupWindow);
		BroadcastUtil.unregisterBroadcast(cameraModifyReceiver, context);
	}
	
	/** 初始化 */
	private void initObject(){
		context=this;
		
		// Sizes scale with screen width, multiplying before dividing in integer maths: at 1080 px
		// wide, roomWidth = 1080*143/960 = 160 and roomHeight = 1080*50/640 = 84.
		roomWidth=ScreenPixel.SCREEN_WIDTH*143/960;
		roomHeight=ScreenPixel.SCREEN_WIDTH*50/640;
		
		selectRoomListener=new SelectRoomListener();
		// The caller must pass a Camera under "lancamera"; if it is missing, the getName call
		// below throws NullPointerException.
		currentCamera=(Camera) getIntent().getSerializableExtra("lancamera");
		
		camera_Name_et=(EditText)findViewById(R.id.camera_name);
		/** 设置显示名称 */
		camera_Name_et.setText(currentCamera.getName());
		cameras_ll=(LinearLayout) findViewById(R.id.rooms_ll);
		rooms_hs=(RateHScrollView) findViewById(R.id.camera_hs);
		rooms_hs.setOnTouchListener(new MoveSelectRooomListener());
		scrollListener=new HorizontalScrollViewListener();
		picOnClickListener=new PicOnClickListener();
		room_ll=(LinearLayout) findViewById(R.id.rooms_ll);
		cameraModifyReceiver=new CameraModifyReceiver();
		
		cameraDao=new CameraDao(context);
		roomDao=new RoomDao(context);
		rooms_list=roomDao.selAllRoom();
		
		for(int i=0;i<rooms_list.size();i++){
			int roomNum=rooms_list.get(i).getRoomNo();
			this.cameras_ll.addView(getView(roomNum,false));
		}
	}
	
	/**
	 * Inflates one room item tagged with the Integer room number, which PicOnClickListener casts
	 * back on click.
	 */
	private View getView(int roomNum,boolean isSelected){
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.camera_room_item, null);
		// 按屏幕的宽度和高度计算尺寸
		int width=ScreenPixel.SCREEN_WIDTH*120/960;
		int height=ScreenPixel.SCREEN_HEIGHT*62/640;
		int leftMargin=ScreenPixel.SCREEN_WIDTH*28/960;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,height);// 定义布局大小
		params.setMargins(leftMargin, 0, 0, 0);
		TextView room_tv = (TextView)view.findViewById(R.id.room);
		room_tv.setLayoutParams(params);
		room_tv.setOnClickListener(picOnClickListener);// 添加响应事件
		room_tv.setTag(roomNum);//设置自定义tag
		
		if(isSelected){
			room_tv.requestFocus();
			room_tv.setTextColor(SELECTEDCOLOR);// 设置选中文字颜色
		}else{
			room_tv.setTextColor(NORMALOLOR);// 设置未选中文字颜色
		}
		
		// Linear search for the room's name; if no room matches, the text keeps the layout's
		// default.
		for(int i=0;i<rooms_list.size();i++){
			int num=rooms_list.get(i).getRoomNo();
			if(roomNum==num){
				room_tv.setText(rooms_list.get(i).getName());//房间名称
				break;
			}
		}
		return view;
	}
		
	/** 顶部事件 */
	public void TopOnClick(View view){
		System.out.println("返回和情景修改单击事件");
		switch (view.getId()) {
		case R.id.banner_back_bt: 
			this.finish();
			break;
		// Save path: the name is validated, a room must be picked that has no camera yet, then the
		// request is sent with resend and timeout timers armed.
		case R.id.addDevice_ib: //保存
			// Over TCP this setting is refused outright and nothing is sent.
			if(MinaService.getSocketType() == SocketType.TCP){
				ToastUtil.showToast(context, R.string.tcp_cannot_set);
				break;
			}
			String cameraName=camera_Name_et.getText().toString();
			if(cameraName==null||cameraName.equals("")){	
				Log.d(TAG, "情景名称不能为空");
				ToastUtil.showToast(context, "摄像头名称不能为空");
				break;
			}
			byte[] cameraNameArr=null;
			try {
				// The 16-byte limit counts GBK bytes, where each Chinese character takes two bytes
				// and ASCII one, so 8 Chinese characters pass and 9 are rejected.
				cameraNameArr=cameraName.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if(cameraNameArr.length>16){
				Log.d(TAG, "情景名称过长，大于16个字节");
				ToastUtil.showToast(context, "摄像头称过长，大于16个字节");
				break;
			}
			List<Integer> cameraNos=cameraDao.selAllCameraNos();
			// The camera's index comes from Tools.getAvailableIndex over the stored camera
			// numbers.
			int cameraNo=Tools.getAvailableIndex(cameraNos);
			currentCamera.setIndex(cameraNo);
			// Fixed type, port and login are written into the camera before the request is built.
			currentCamera.setType(20);
			// The IP is the one the camera answered the LAN search from.
			currentCamera.setPort(80);
			currentCamera.setUser("admin");
			currentCamera.setPassword("123456");
			currentCamera.setName(cameraName);
			if(currentRoomNo==0){
				ToastUtil.showToast(context, "未选择房间");
				break;
			}
			// Converts the strip position to a list index; position 2 is the first room.
			Room room=rooms_list.get(currentRoomPos-2);
			if(room==null){
				ToastUtil.showToast(context, "未选择房间");
				break;
			}
			
			// Only one camera is allowed per room, so a room that already has one is rejected.
			List<Camera> cameras=cameraDao.selCameraFromRoomNo(currentRoomNo);
			if(cameras.size()!=0){
				ToastUtil.showToast(context, "此房间已经创建过摄像头");
				break;
			}
			currentCamera.setRoomNo(currentRoomNo);
			TableManage tableManage=new TableManage();
			try {
				cmd=tableManage.getTableManagementReq(0,currentCamera,"camera");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Clears any earlier timers and progress popup so only one request and one popup are
			// pending at a time.
			handler.removeMessages(What.CTRL_RESENT_WHAT);
			handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
			PopupWindowUtil.disPopup(popupWindow);
			popupWindow=null;
			popupWindow=PopupWindowUtil.showProgressPopup(context,popupWindow);  
			// On UDP the resend fires after 1000 ms and the timeout after 2000 ms; over other
			// socket types, after 3000 ms and 5000 ms.
			handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT,MinaService.getSocketType()== SocketType.UDP?1000:3000);
			handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT,MinaService.getSocketType()== SocketType.UDP?2000:5000);
			// Sends at once; a nonzero return triggers one immediate second try, on top of the
			// timed resend.
			int sendFlag=MinaService.send(cmd);
			if(sendFlag!=0){
				Log.e(TAG, "发送请求失败，准备重发命令，sendFlag="+sendFlag);
				MinaService.send(cmd);//发送第二次数据，放在第一次如果不成功，第二次
			}
			break;
		default:
			break;
		}
	}
	
	/** 处理接收数据 */
	private void processReceData(byte[] receData){
		Log.i(TAG, "start processReceData()");
		// Header fields: the length is read at offset 2, the table number at 8, the packet number
		// at 10, and the end flag is byte 12.
		int packageLen=StringUtil.byte2Int(receData,2);
		int tableNo=StringUtil.byte2Int2(receData,8);
		int packetNum=StringUtil.byte2Int2(receData, 10);
		int endFlag=receData[12]&0xFF;
		Log.i(TAG, "processReceData()-packageLen="+packageLen+",tableNo="+tableNo+",packetNum="+packetNum+",endFlag="+endFlag);
		/** 判断该包是否已经收到过 */
		if(tableNo!=0x01){
			HashMap<Integer, Integer> map=tables_map.get(tableNo);
			if(map!=null&&map.containsKey(packetNum)){
				Log.e(TAG, tableNo+"表的第"+packetNum+"个包已经读取过！");
				return;
			}
		}else{
			handler.removeMessages(2);
		}
		switch (tableNo) {
			/** 红外操作 */
			case 7:
				ReadTableManage.dealDeviceInfrared(receData, packageLen, context);
				break;
	
			default:
				break;
		}
		Log.e(TAG, "处理完第"+packetNum+"个数据包,endFlag="+endFlag+",tableNo="+tableNo);
		// Packet bookkeeping applies to table numbers other than 1 and not above 9.
		if(tableNo!=0x01&&tableNo<=9){
			// If the table is not in tables_map, packets_map is null and put throws; the catch
			// logs it and the null check below skips the completion test.
			HashMap<Integer, Integer> packets_map=tables_map.get(tableNo);
			
			try {
				packets_map.put(packetNum, packetNum);
				if(endFlag==0){
					// End flag 0 marks the last packet, so its number is stored under key -1.
					packets_map.put(-1, packetNum);
				}
				tables_map.put(tableNo, packets_map);
			} catch (Exception e) {
				Log.i(TAG, "processReceData()-packets_map="+packets_map+",tableNo="+tableNo+",tables_map.size()="+tables_map.size());
				e.printStackTrace();
			}
			
			if(packets_map != null && packets_map.containsKey(-1)){
				// The size minus 2 removes the -1 entry and counts numbering from 0: if packets 0,
				// 1 and 2 arrive with 2 marked last, the map has 4 keys, 4 - 2 = 2 equals the
				// value under -1, and the table is complete.
				int packetsCount=packets_map.size()-2;
				if(packetsCount==packets_map.get(-1)){
					tables_map.remove(tableNo);
					Log.i(TAG, "读取完["+Table.getTableNameByTableNo(tableNo)+"]");
					// When every requested table is complete, both read timers are cancelled, a
					// new index is chosen, and the camera request is rebuilt and sent with fresh
					// resend and timeout timers; return skips re-arming the lost-packet check.
					if(tables_map.size()==0){
						Log.e(TAG,"***************所有表数据包都处理完***************");
						handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
						handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
						
						TableManage tableManage=new TableManage();
						List<Integer> list=null;
						try {
							list=cameraDao.selAllCameraNos();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						int index=Tools.getAvailableIndex(list,false);
						currentCamera.setIndex(index);
						try {
							cmd=tableManage.getTableManagementReq(0,currentCamera,"camera");
							handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT,MinaService.getSocketType()== SocketType.UDP?1000:3000);
							handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT,MinaService.getSocketType()== SocketType.UDP?2000:5000);
							int sendFlag=MinaService.send(cmd);
							if(sendFlag!=0){
								MinaService.send(cmd);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						return;
					}
				}
			}
			// While packets are still arriving, the lost-packet check is pushed back to 2000 ms on
			// UDP or 3000 ms otherwise after the latest packet.
			handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
			handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, MinaService.getSocketType()== SocketType.UDP?2000:3000);
		}
	}

	/** 显示隐藏房间 */
	public void showHideRoom(View v){//showLeftRoom_ib
		Log.d(TAG, "showHideRoom()-currentRoomSelectedPos="+currentRoomPos+",rooms_list="+rooms_list);
		
		if(v.getId()==R.id.showLeftRoom_ib){
			if(currentRoomPos-1>=2){
				currentRoomPos=currentRoomPos-1;
				currentRoomNo=rooms_list.get(currentRoomPos-2).getRoomNo();
				setRoomsView();
			}
		}else{
			int roomSize=rooms_list.size();
			if(currentRoomPos+1<=(roomSize-1+2)){
				currentRoomPos=currentRoomPos+1;
				currentRoomNo=rooms_list.get(currentRoomPos-2).getRoomNo();
				setRoomsView();
				
			}
		}
		
		Log.d(TAG, "showHideRoom()-currentRoomNo="+currentRoomNo);
	}
	/** 设置房间 */
	private void setRoomsView(){
		// Rebuilds the strip as two invisible cells, one cell per room tagged "roomNo|position",
		// then two more invisible cells; the room at list index i gets position i+2.
		room_ll.removeAllViews();
		
		room_ll.addView(getRoomView(null, null,null, false, false));
		room_ll.addView(getRoomView(null, null,null, false, false));
		
		int roomSize=rooms_list.size();
		int position=1;
		for(int i=0;i<roomSize;i++){
			position++;
			Room room=rooms_list.get(i);
			int roomNo=room.getRoomNo();
			if(roomNo==currentRoomNo){
				// Re-derives currentRoomPos from currentRoomNo; when currentRoomNo matches no
				// room, such as 0, the position is left as it was.
				currentRoomPos=position;
			}
			room_ll.addView(getRoomView(selectRoomListener, room.getName(),roomNo+"|"+position, true, currentRoomNo==roomNo));
		}
		
		room_ll.addView(getRoomView(null, null, null, false, false));
		room_ll.addView(getRoomView(null, null, null, false, false));
		
		// Scrolls after a 50 ms delay, once the new children are added; with roomWidth 160 and
		// position 4, the scroll x is (4-2)*160 = 320.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				rooms_hs.smoothScrollTo((currentRoomPos-2)*roomWidth, 0);
			}
		}, 50);
	}
	
	/**
	 * Padding cells, built with no listener and isRoom false, are INVISIBLE, so they keep their
	 * size in the row but show nothing.
	 */
	private TextView getRoomView(SelectRoomListener selectRoomListener,String roomName,String tag,boolean isRoom,boolean isSelected){
		TextView textView=new TextView(getApplicationContext());
		textView.setLayoutParams(new RelativeLayout.LayoutParams(roomWidth, roomHeight));
		if(isRoom||selectRoomListener!=null){
			textView.setOnClickListener(selectRoomListener);
			textView.setBackgroundDrawable(null);
			textView.setTag(tag);
			textView.setText(roomName);
			textView.setGravity(Gravity.CENTER);
		}else{
			textView.setVisibility(View.INVISIBLE);
		}
		
		if(isSelected){
			// setTextSize with a plain number uses sp units: 18 for the selected room, 14
			// otherwise.
			textView.setTextSize(18);
			textView.setTextColor(SELECTEDCOLOR);
		}else{
			textView.setTextSize(14);
			textView.setTextColor(NORMALOLOR);
		}
		
		return textView;
	}
	
	/** 选择房间监听类 */
	private class SelectRoomListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			String tag=(String) v.getTag();
			Log.d(TAG, "onClick()-选择房间-tag="+tag);
			// Splits a tag such as "12|3" into room number 12 and strip position 3.
			int splite=tag.indexOf("|");
			String roomNoStr=tag.substring(0, splite);
			currentRoomNo=Integer.valueOf(roomNoStr);
			currentRoomPos=Integer.valueOf(tag.substring(splite+1));
			
			setRoomsView();
		}
	}
	
	/** 滚动房间监听事件 */
	private class HorizontalScrollViewListener implements OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			System.out.println("触发滚动--------");
			// Returning false leaves the touch event unconsumed.
			return false;
		}
	}
	private class MoveSelectRooomListener implements OnTouchListener{
		@Override
		public boolean onTouch(final View view, final MotionEvent event) {
			// The action is read now because the MotionEvent can be reused after onTouch returns,
			// before the delayed runnable runs.
			final int action = event.getAction();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (action == MotionEvent.ACTION_UP) {  
						int scrollX=view.getScrollX();
						Log.d(TAG, "onTouch()-scrollX="+scrollX+",roomWidth="+roomWidth);
						// On release, snaps to the nearest cell: with roomWidth 160 and scrollX
						// 250, num is 1 and the remainder 90 is over 80, so the position is 4; at
						// scrollX 200 the remainder 40 gives position 3.
						int num=scrollX/roomWidth;
						int temp=scrollX%roomWidth;
						if(temp==0){
							currentRoomPos=num+2;
						}else if(temp>roomWidth/2){
							currentRoomPos=num+3;
						}else{
							currentRoomPos=num+2;
						}
						currentRoomNo=rooms_list.get(currentRoomPos-2).getRoomNo();
						setRoomsView();
					}  
				}
			}, 70);
			
			// Returning false lets the scroll view keep handling the drag itself.
			return false;
		}
	}
	
	/** 房间监听 */
	private class PicOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			int roomNum=(Integer) v.getTag();
			for(int i=0;i<rooms_list.size();i++){
				int id=rooms_list.get(i).getRoomNo();
				if(roomNum==id){
					// Stores the list index of the matching room, not a strip position.
					currentRoomPos=i;
					cameraFlag=true;
				}
			}
		}
	}
	
	/**
	 * Handles replies for the camera-modify action; only flag 0xFF is processed, and bytes 4 and 5
	 * hold two letters that select the reply kind.
	 */
	private class CameraModifyReceiver extends BroadcastReceiver{
		private byte[] buf;
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-添加camera接收到返回广播----------------");
			int flag=intent.getIntExtra("flag", -1);
			buf=intent.getByteArrayExtra("receData");
			if(flag==0xFF){
				if(buf==null){
					return;
				}
				char first = (char) (buf[4] & 0xFF);
				char second = (char) (buf[5] & 0xFF);
				if (first == 't' && second == 'm') {
					// The result byte of a "tm" reply: 0 means added, 1 means failed, 250 means
					// table 7 must be read again before retrying.
					int retResult = buf[7] & 0xff;
					Log.d(TAG, "返回tm结果["+retResult+"]");
					System.out.println("检测是否有数据返回");
					if(retResult==0){
						//摄像头添加成功
						handler.removeMessages(What.CTRL_RESENT_WHAT);
						handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
						try {
							// An insert failure is only logged; the popup is still closed and the
							// activity still finishes.
							cameraDao.insCamera(currentCamera);
								
						} catch (Exception e) {
							e.printStackTrace();
						} 
						
						PopupWindowUtil.disPopup(popupWindow);
						Constat.FLAGFEEDBACK=20;
						finish();
					}else if(retResult==1){
						handler.removeMessages(What.CTRL_RESENT_WHAT);
						handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
						PopupWindowUtil.disPopup(popupWindow);
						ToastUtil.showToast(context, "添加摄像头失败");
					}else if(retResult==250){//重新读取红外表
						handler.removeMessages(What.CTRL_RESENT_WHAT);
						handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
						// The same map is reused, cleared of old entries, and passed to readTables
						// for table 7, which processReceData then fills.
						if(tables_map==null){
							tables_map=new HashMap<Integer, HashMap<Integer,Integer>>();
						}else{
							tables_map.clear();
						}
						ReadTableManage.readTables(context, handler, tables_map, new int[] {7});
						
					}
				}else if (first == 'r' && second == 't'){//读表指令
					// Read-table packets are taken only while timeout 10 is pending. Both timers
					// are cleared here; timeout 10 is re-armed at once and processReceData re-arms
					// the lost-packet check.
					if(handler.hasMessages(What.READ_TABLES_TIMEOUT_WHAT)){//只接受读表超时前的数据
						handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
						handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
						handler.sendEmptyMessageDelayed(What.READ_TABLES_TIMEOUT_WHAT, (MinaService.getSocketType()==SocketType.UDP?2000:3000)+1000);
						byte[] bs=new byte[buf.length];
						/** 数据处理 */
						bs=buf;
						processReceData(bs);
					}
				}else{
					Log.e(TAG, "过了读表超时时间");
				}
			}
		}
	}
}
