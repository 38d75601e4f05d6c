/*
 * Lets the user rename a scene and pick one of eight pictures for it, then sends the change to the
 * device and stores it locally only after the device confirms. A horizontal strip shows the eight
 * pictures with two invisible spacers at each end. Arrow taps, picture taps and finger drags each
 * set currentPicId and currentPicPos, then rebuild the strip through setPicsView. A save builds a
 * "scene" table command, sends it, and sets a one-second resend and a two-second timeout on the
 * handler; SceneModifyReceiver cancels both when a "tm" reply arrives.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Scene;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.core.TableManage;
import com.zalletor.rf.dao.SceneDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.SceneUtil;
import com.zalletor.rf.utils.ToastUtil;
import com.zalletor.rf.view.RateHScrollView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 修改情景信息
 */
public class SceneMoidfyActivity extends Activity{
	private String TAG="SceneMoidfyActivity";
	
	private Context context;
	private List<Integer> scenePicId_list;
    private List<Scene> scenes_list;
	private int width;
	private int height;
	private boolean sceneFlag = false;
	private ImageView showLeft_ib;
	private ImageView showRight_ib;
	private RateHScrollView rateHScrollView;
	private LinearLayout scenes_ll;
	private SceneModifyReceiver sceneModifyReceiver;
	private EditText scene_Name_et;
	private String sceneName;
	/**
	 * Static, so both picture fields outlive this instance; initObject resets currentPicId from
	 * the passed scene, but currentPicPos keeps its old value until setPicsView finds the picture
	 * id in the range 1..8.
	 */
	private static int currentPicId;
	private static int currentPicPos=2;
	private PicOnClickListener picOnClickListener;
	private SceneDao sceneDao;
	private Scene currentSecene;
	private byte[] cmd;
	private static final int TM_RESENT_WHAT=0x5B;
	private static final int TM_TIMEOUT_WHAT=0x5C;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_modify);
		// One strip slot is 120/960 of the screen width wide and 120/640 of it tall; on a
		// 960-pixel-wide screen that is 120 by 180 pixels. The snapping code divides the scroll
		// offset by width.
		width = ScreenPixel.SCREEN_WIDTH * 120 / 960;
		height = ScreenPixel.SCREEN_WIDTH * 120 / 640;	
		initObject();
		// Registered here and unregistered only in onDestroy, so replies are handled for the whole
		// life of the activity, paused or not.
		BroadcastUtil.recBroadcast(sceneModifyReceiver,context,Constat.SCENEMODIFY_ACTION);
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		ZalletorApplication.getInstance().setActivityFlag(Constat.SCENEMOIDfYACTIVITY);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(TM_RESENT_WHAT);
		handler.removeMessages(TM_TIMEOUT_WHAT);
		BroadcastUtil.unregisterBroadcast(sceneModifyReceiver,context);
	}
	
	private void initObject() {
		context = this;
		// The caller must pass the scene as a serializable "scene" extra; its picture id and name
		// seed the editor.
		currentSecene=(Scene) getIntent().getSerializableExtra("scene");
		currentPicId=currentSecene.getPicId();
		scene_Name_et=(EditText) findViewById(R.id.scene_name);
		scene_Name_et.setText(currentSecene.getSceneName());
		showLeft_ib = (ImageView) findViewById(R.id.showLeftScene_ib);
		showRight_ib = (ImageView) findViewById(R.id.showRightScene_ib);	
		scenes_ll=(LinearLayout) findViewById(R.id.scenes_ll);
		rateHScrollView=(RateHScrollView) findViewById(R.id.scene_hs);		
		picOnClickListener = new PicOnClickListener();		
		rateHScrollView.setOnTouchListener(new MoveSelectPicListener());
		sceneModifyReceiver = new SceneModifyReceiver();
		sceneDao=new SceneDao(context);
		scenes_list=sceneDao.selAllScene();		
		scenePicId_list = new ArrayList<Integer>();		
		setPicsView();		
	}
	
	
	private void setPicsView() {
        // Child layout: indexes 0, 1, 10 and 11 are invisible spacers, and picture i sits at index
        // i+1, so picture 1 is at 2 and picture 8 at 9.
        scenes_ll.removeAllViews();
        scenes_ll.addView(getView(-1,false));
        scenes_ll.addView(getView(-1,false));
        Log.d(TAG, "setPicsView currentPicPos="+currentPicPos);
        for(int i=1,position=1;i<=8;i++){
        	position++;
           // Only the matching picture is drawn as selected and sets currentPicPos; for example
           // picture 5 gives position 6.
           if(i ==(currentPicId)){        	 
        	 currentPicPos=position;
             scenes_ll.addView(getView(i,true));
           }else{
             scenes_ll.addView(getView(i,false));
           }
        }
        Log.d(TAG, "setPicsView currentPicPos="+currentPicPos);
        scenes_ll.addView(getView(-1,false));
        scenes_ll.addView(getView(-1,false));
        
        // The scroll is posted to run shortly after the children are re-added, and it puts slot
        // currentPicPos-2 at the left edge; position 6 with width 120 scrolls to 480, leaving two
        // slots before the selected one.
        handler.postDelayed(new Runnable() {
			public void run() {
				rateHScrollView.smoothScrollTo((currentPicPos-2)*width, 0);
			}
		}, 50);
        
   }
	
	/**
	 * 获得图片view
	 * @param picId
	 * @param isSelected
	 * @return
	 */	
	private View getView(int picId,boolean isSelected){
		View view=LayoutInflater.from(context).inflate(R.layout.scene_pic, null);
		/**
		 * 控制窗口中组件大小
		 */
		int g=ScreenPixel.SCREEN_WIDTH * 28 / 960;
		view.setLayoutParams(new RelativeLayout.LayoutParams(width,height));
		// Spacers keep their size but are invisible and have no click listener, so they only pad
		// the ends and let picture 1 show with two slots before it.
		if(-1==picId){
			view.setVisibility(View.INVISIBLE);
		}else{
			view.setOnClickListener(picOnClickListener);
			ImageView imageView=(ImageView) view.findViewById(R.id.imageView);
			if(picId<1||picId>8){
				picId=1;
			}
			// The tag carries the picture id that PicOnClickListener reads back.
			view.setTag(picId);
			imageView.setImageResource(SceneUtil.getSceneSelectorIdByScenePicId(picId, isSelected));
		}		
		return view;
	}
	/**
	 * 水平方向滚动事件
	 */
	private class HorizontalScrollViewListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			System.out.println("触发滚动--------");
			return false;
		}
		
	}

	
	public void TopOnClick(View view){
		System.out.println("返回和情景修改单击事件");
		switch(view.getId())
		{
		case R.id.back:
		   finish();
		   break;
		case R.id.addScene_ib:
			sceneName=scene_Name_et.getText().toString();			
			if(sceneName!=null&&!sceneName.equals("")){	
				byte[] arr=null;
				try {
					// GBK stores a Chinese character in two bytes and an ASCII character in one,
					// so the 16-byte cap allows eight Chinese characters or sixteen ASCII letters.
					arr = sceneName.getBytes("GBK");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}			
				if(arr.length>16){
					Log.d(TAG, "情景名称过长，大于16个字节");
					ToastUtil.showToast(context, "情景名称过长，大于16个字节");
					break;
				}
               // Compared with the stored scene, which changes only on a success reply, so a save
               // that failed or timed out can be sent again.
               Scene savedScene=sceneDao.selSceneBySceneNo(currentSecene.getSceneNo());
               if(savedScene!=null&&(sceneName.equals(savedScene.getSceneName()))&&(savedScene.getPicId()==currentPicId)){
            	  Log.d(TAG, "情景名和情景图片标识未改变");
  				  ToastUtil.showToast(context, "情景名和情景图片标识未改变");	
            	   break;
              }
               // The in-memory scene is edited before sending; the receiver writes it to the
               // database only on a success reply.
               currentSecene.setSceneName(sceneName);
               currentSecene.setPicId(currentPicId);
			   TableManage tableManage=new TableManage();				
				try {
					cmd=tableManage.getTableManagementReq(1, currentSecene, "scene");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Resend at one second and give up at two; the reply handler or onDestroy cancels
				// both.
				handler.sendEmptyMessageDelayed(TM_RESENT_WHAT, 1000L);
				handler.sendEmptyMessageDelayed(TM_TIMEOUT_WHAT, 2000L);
				// A non-zero result from send counts as a failed send and is retried once straight
				// away.
				int sendFlag=MinaService.send(cmd);
				if (sendFlag != 0) {
					MinaService.send(cmd);
				}
			}else{
				Log.d(TAG, "情景名称不能为空");
				ToastUtil.showToast(context, "情景名称不能为空");	
				break;
			}
		default: 
			break;
			
		}
	}
	/**
	 * 隐藏显示图片
	 */
	public void showHidePic(View v){
		if(v.getId()==R.id.showLeftScene_ib){
			// Positions run from 2 (picture 1) to 9 (picture 8), so the left arrow stops at
			// picture 1 and the right arrow at picture 8; the picture id is always the position
			// minus one.
			if(currentPicPos-1>=2){	
				currentPicPos--;
				currentPicId=currentPicPos-1;
				setPicsView();
			}	
		}else{
			if(currentPicPos+1<=9){
				 currentPicPos++;
				 currentPicId=currentPicPos-1;
				 setPicsView();
			}		
		}		
	}
	
	private class PicOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			currentPicId = (Integer) v.getTag();
			currentPicPos=currentPicId+1;
			setPicsView();
			Log.d(TAG, "修改图片 picId="+currentPicId);
		}
		 
	 }
	private class SceneModifyReceiver extends BroadcastReceiver {
		private byte[] buf;
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-添加情景修改接收到广播----------------");
			int flag = intent.getIntExtra("flag", -1);
			buf = intent.getByteArrayExtra("receData");
			// The reply must be a byte array of at least eight bytes whose bytes 4 and 5 read
			// "tm"; byte 7 holds the result code.
			if (flag == 255 && null != buf) {
				char key1 = (char) (buf[4] & 0xFF);
				char key2 = (char) (buf[5] & 0xFF);
				if (key1 == 't' && key2 == 'm') {
					int ret = (int) (buf[7] & 0xFF);
					Log.d(TAG, "返回tm结果["+ret+"]");
					System.out.println("检测是否有数据返回");
					// Code 0 cancels the timers, writes the edited name and picture to the
					// database and closes the screen. Code 1 cancels them and only reports
					// failure. Any other code leaves the resend and the timeout pending.
					if(ret==0){
						handler.removeMessages(TM_RESENT_WHAT);
       					handler.removeMessages(TM_TIMEOUT_WHAT);
       					//更新本地数据库
       					sceneDao.updScene(currentSecene.getSceneNo(), currentSecene.getSceneName(), currentSecene.getPicId());
       					ToastUtil.showToast(context, "情景修改成功 ");
       					finish();
					}else if(ret==1){
						handler.removeMessages(TM_RESENT_WHAT);
						handler.removeMessages(TM_TIMEOUT_WHAT);
						ToastUtil.showToast(context, "情景修改失败");
					}
				}
			}
		}
	}
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Each save gets only this one resend, since nothing schedules another; after it, the
			// two-second timeout is the last step unless a reply arrives.
			if (msg.what == TM_RESENT_WHAT) {
				Log.w(TAG, "重新发送房间管理指令");
				handler.removeMessages(TM_RESENT_WHAT);
				int i = MinaService.send(cmd);
				if (i != 0) {
				   MinaService.send(cmd);
				}
			}else if(msg.what == TM_TIMEOUT_WHAT){
				Log.e(TAG, "房间管理超时");
				ToastUtil.showToast(context, R.string.fail);
			}
		}
	};
	
	private class MoveSelectPicListener implements View.OnTouchListener{

		public boolean onTouch(final View view, final MotionEvent event) {
			final int action = event.getAction();
			// Only a finger lift triggers snapping; returning false leaves every event to the
			// scroll view, so it still scrolls as usual.
			if (action != MotionEvent.ACTION_UP) {
				return false;
			}
			handler.postDelayed(new Runnable() {
				
				public void run() {         
					int count=-1;
	                   int num=0;
					int scrollX=view.getScrollX();
					Log.d(TAG, "onTouch()-scrollX="+scrollX+",width="+width);
					// Snaps to the nearest slot: with width 120, scrollX 250 gives num 2 and
					// remainder 10, so position 4 and picture 3. With scrollX 310 the remainder is
					// 70, over half a slot, so position 5 and picture 4.
					num=scrollX/width;
					count=scrollX%width;
					if(count==0){
						 currentPicPos=num+2;
					}else {
						if(count>width/2){
							 currentPicPos=num+3;
						}else{
							 currentPicPos=num+2;
						} 
					}	
					currentPicId=currentPicPos-1;
					setPicsView();
				}
			}, 70);	  
			return false;
		}   		
	}

}
