/*
 * Shows the settings menu as a ten-row list and sends each row to another screen, an about dialog,
 * a factory-reset flow or an account switch. The reset flow runs through a popup that asks for a
 * project password, then a background send of the reset command through MinaService, and two
 * delayed handler messages: a resend and a timeout. A broadcast receiver registered in onCreate
 * for SETTING_ACTION watches for the reply. It acts only while the timeout message is still
 * queued, so a reply that comes after the timeout is logged and ignored. The handler, both popups
 * and resetCmd are shared between the UI thread, the sending threads and the receiver.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.CmdManage;
import com.zalletor.rf.dao.VersionDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.NetUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {
	private static final String TAG = "SettingsActivity";
	private ResetReceiver resetReceiver;
	private ResetReceiver receiver;
    private Context context;
    private PopupWindow popupWindow;
    private PopupWindow resetView;// 复位
    /**
     * Set by confirmReset's worker thread and reused by the handler's resend branch, so a resend
     * repeats the last reset command that was built.
     */
    private byte[] resetCmd;
    private ListView setting_lv;
    private SettingAdapter settingAdapter;
    /**
     * Password field of the reset popup, replaced each time reset() inflates a new layout, so
     * confirmReset reads the popup opened last.
     */
    private EditText projectPwd_et;

    
    /**
     * Receives the delayed messages posted by confirmReset: the resend case fires first (1 s on
     * UDP, 3 s otherwise) and the timeout case later (2 s or 5 s), unless ResetReceiver removes
     * both first.
     */
    private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			int msgWhat = msg.what;
			if(msgWhat == What.CTRL_RESENT_WHAT){
				Log.w(TAG, "重新发送控制指令");
				// The send runs off the handler's thread; a nonzero result from send causes
				// exactly one immediate retry.
				new Thread(){
					public void run() {
						int sent = MinaService.send(resetCmd);
						if(sent != 0){
							MinaService.send(resetCmd);
						}
					};
				}.start();
			}else if(msgWhat == What.CTRL_TIMEOUT_WHAT){
				Log.e(TAG, "控制超时");
				// Clearing both messages ends the attempt, so a late reply finds no timeout
				// message queued and ResetReceiver ignores it.
				handler.removeMessages(What.CTRL_RESENT_WHAT);
				handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context, R.string.reset_fail);
			}
		};
	};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        context = this;
        
        // Cleared here and again in onResume, so a feedback code left by another screen produces
        // at most one toast.
        Constat.MLPWDFLAGFEEDBACK=0x00;
        
        setting_lv = (ListView) findViewById(R.id.seting_select_lv);
        ZalletorApplication application=ZalletorApplication.getInstance();
		application.setActivityFlag(Constat.SETTINGSACTIVITY);
		
        // The click listener maps positions 0 to 9 onto this order, so adding or reordering an
        // entry means changing the switch to match.
        String [] setting_type = {getResources().getString(R.string.DeviceManager_setting),
        		getResources().getString(R.string.CameraManager_setting),
        		getResources().getString(R.string.RoomManager_setting),
        		getResources().getString(R.string.SceneManager_setting),
        		getResources().getString(R.string.Timming_setting),
        		getResources().getString(R.string.RegisterRemote_setting),
        		getResources().getString(R.string.ModifyLogin_setting),
        		getResources().getString(R.string.FacturyReset_setting),
        		getResources().getString(R.string.About_setting),
        		getResources().getString(R.string.SwitchAccount_setting)};
        List<String> list = new ArrayList<String>();
        for(String type : setting_type){
        	list.add(type);
        }
        settingAdapter = new SettingAdapter(context,list);
        setting_lv.setAdapter(settingAdapter);
        setting_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent intent = null;
				switch (position) {
				case 0:
					intent = new Intent(SettingsActivity.this,DevicesListActivity.class);
					break;
				case 1:
					intent = new Intent(SettingsActivity.this,CameraListActivity.class);
					break;
				case 2:
					intent = new Intent(SettingsActivity.this,RoomsListActivity.class);
					break;
				case 3:
					intent = new Intent(SettingsActivity.this,SceneListActivity.class);
					break;
				case 4:
					intent = new Intent(SettingsActivity.this,TimingsListActivity.class);
					break;
				case 5:
					intent = new Intent(SettingsActivity.this,RegisterRemoteUserActivity.class);
					break;
				case 6:
					intent = new Intent(SettingsActivity.this,ModifyRemotePasswordActivity.class);
					break;
				// Rows 7 and 8 open a popup or a dialog in place and return early, because they
				// build no intent.
				case 7:
					reset(arg1);
					return;
				case 8:
					showDialog();
					return;
				case 9:
					// Switching account sets the exit flag, broadcasts to the main and login
					// screens, stops the socket service, then opens LoginActivity with event -3
					// before finishing this screen.
					ZalletorApplication.getInstance().setExit(true);
					BroadcastUtil.sendBroadcast(SettingsActivity.this, 9, Constat.MAIN_ACTION);
					BroadcastUtil.sendBroadcast(SettingsActivity.this, 3, 9, Constat.LOGIN_ACTION);
					stopService(new Intent(SettingsActivity.this, MinaService.class));
					Intent toLoginIntent = new Intent(SettingsActivity.this, LoginActivity.class);
					toLoginIntent.putExtra("event", -3);
					startActivity(toLoginIntent);
					onDestroy();
					System.gc();
					SettingsActivity.this.finish();
					return;
				}
				SettingsActivity.this.startActivity(intent);

			}
		});
        receiver = new ResetReceiver();
		BroadcastUtil.recBroadcast(receiver, context, Constat.SETTING_ACTION);
    }
	@Override
	protected void onResume() {
		super.onResume();
		ZalletorApplication.getInstance().setActivityFlag(Constat.SETTINGSACTIVITY);
		// Other screens store 0x84 or 0xf6 in Constat.MLPWDFLAGFEEDBACK; each value maps to its
		// own success toast.
		if (Constat.MLPWDFLAGFEEDBACK==0x84) {
			ToastUtil.showToast(context, R.string.register_success);
		}else if (Constat.MLPWDFLAGFEEDBACK==0xf6) {
			ToastUtil.showToast(context, R.string.modify_password_success);

		}
		Constat.MLPWDFLAGFEEDBACK=0x00;
	}
	/**
	 * Builds a two-line message (display-name label plus app name, then version label plus the
	 * installed versionName) in a dialog whose confirm button only closes it.
	 */
	private void showDialog() {
		String sowfVersion = getResources().getString(R.string.sowfVersion);
		String zigbeeVersion = getResources().getString(R.string.sowfDisName);
		String myAppName = getResources().getString(R.string.app_name);
		StringBuilder messageBuff = new StringBuilder();
		messageBuff.append(zigbeeVersion).append(myAppName).append("\n")
		.append(sowfVersion).append(getVersionName());
		String message = messageBuff.toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.about_rf);
		builder.setMessage(message);

		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns an empty string when the package manager cannot find this package, so the about
	 * dialog then shows just the label.
	 */
	private String getVersionName() {
		String version = "";
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
    /**
     * Popup geometry is scaled from a 960x640 layout; on a 1920x1280 screen this gives x=402,
     * y=306, w=1092, h=770, with integer division dropping any fraction.
     */
    public void reset(View v) {
    	View view = LayoutInflater.from(context).inflate(R.layout.reset, null);
    	projectPwd_et = (EditText) view.findViewById(R.id.projectPwd_et);
    	int x = ScreenPixel.SCREEN_WIDTH * 201 / 960;
		int y = ScreenPixel.SCREEN_HEIGHT * 153 / 640;
		int w = ScreenPixel.SCREEN_WIDTH * 546 / 960;
		int h = ScreenPixel.SCREEN_HEIGHT * 385 / 640;
    	resetView = null;
    	resetView = new PopupWindow(view, w, h);
    	PopupWindowUtil.initPopup(resetView, context.getResources().getDrawable(R.drawable.reset_bg));
    	resetView.showAtLocation(view, Gravity.NO_GRAVITY, x,y);
	}
    
    /**
     * Cancels pending resend and timeout messages before closing the password popup, so a reset in
     * progress stops retrying; the progress popup is not touched here.
     */
    public void closeReset(View v) {
    	handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
    	PopupWindowUtil.disPopup(resetView);
	}
    
    public void confirmReset(View v) {
    	// Checks run in order: empty text, a mismatch with the fixed literal, then no network
    	// (checkNet returning -1). The command is sent only when all of them pass.
    	String projectPwd = projectPwd_et.getText().toString().trim();
    	if(projectPwd.length() == 0){
    		ToastUtil.showToast(context, R.string.project_password_null);
    	}else if(!projectPwd.equals("888888")){
    		ToastUtil.showToast(context, R.string.project_password_wrong);
    	}else if(NetUtil.checkNet(context) == -1){
    		ToastUtil.showToast(context, R.string.net_error);
    	}else {
    		// Old messages and any earlier progress popup are cleared first, so two attempts never
    		// share timers.
    		handler.removeMessages(What.CTRL_RESENT_WHAT);
			handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
			PopupWindowUtil.disPopup(popupWindow);
			popupWindow = null;
			popupWindow = PopupWindowUtil.showProgressPopup(context,popupWindow);
    		new Thread(){
    			public void run() {
    				// 16: resend, 17: timeout
    				handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, MinaService.getSocketType() ==
							SocketType.UDP ? 1000 : 3000);
					handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, MinaService.getSocketType() ==
							SocketType.UDP ? 2000 : 5000);
					// Stored in the field so the handler's resend branch can send the same bytes
					// again.
					resetCmd = CmdManage.getResetCmd(1);
    				int sent = MinaService.send(resetCmd);
    				if(sent != 0){
    					MinaService.send(resetCmd);
    				}
    			};
    		}.start();
    	}
	}
    
	public void back(View v) {
		onDestroy();
        finish();
	}
    public long getIconIdByIndex(int index) {
		System.out.println("index--------------------------------"+index);
		switch (index) {

		}
		return index;
	}
    
    class SettingAdapter extends BaseAdapter{
    	
    	private static final String TAG = "ScenesAdapter";
    	private int itemW;
    	private int itemH;
    	private List<String> list;
    	private LayoutInflater inflater;
    	int count;
    	public SettingAdapter(Context context,List<String> settingList){
    		list = settingList;
    		inflater = LayoutInflater.from(context);
    		// Row height scales with screen height from a 640-pixel layout: 640 gives 84 px, 1280
    		// gives 168.
    		itemH = ScreenPixel.SCREEN_HEIGHT*84/640;
    		// Captured once at construction; getView uses it to choose row backgrounds, while
    		// getCount uses the list's current size.
    		count = settingList.size();
    		Log.d(TAG, "itemW="+itemW+",itemH="+itemH);
    	}
    	
    	public void setData(List<String> list){
    		this.list = list;
    	}
    	
    	@Override
    	public int getCount() {
    		return list.size();
    	}
    
    	@Override
    	public Object getItem(int position) {
    		return list.get(position);
    	}
    
    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		SettingHolder holder;
    		String settingName = list.get(position);
    		// Reuses a recycled row through the holder stored in its tag, and inflates and sizes a
    		// new row only when none is supplied.
    		if(convertView == null){
    			holder = new SettingHolder();
    			convertView = inflater.inflate(R.layout.setting_item, null);
    			AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, itemH);
    			convertView.setLayoutParams(param);
    			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
    			holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
    			holder.content = (TextView) convertView.findViewById(R.id.content);
    			convertView.setTag(holder);
    		}else{
    			holder = (SettingHolder) convertView.getTag();
    		}
    		if(count == 1){
    			convertView.setBackgroundResource(R.drawable.setting_top_item_selector);
    		}else if(count == 2){
    			if(position == 1){
    				convertView.setBackgroundResource(R.drawable.setting_top_item_selector);
    			}else{
    				convertView.setBackgroundResource(R.drawable.setting_down_item_selector);
    			}
    		}else{
    			// With three or more rows, the first gets the top selector, the last the bottom
    			// one and the rest the middle one; for the ten settings that is row 0 top, row 9
    			// bottom and rows 1 to 8 middle.
    			if(position == 0){
    				convertView.setBackgroundResource(R.drawable.setting_top_item_selector);
    			}else if(position == count-1){
    				convertView.setBackgroundResource(R.drawable.setting_down_item_selector);
    			}else{
    				convertView.setBackgroundResource(R.drawable.setting_middle_item_selector);
    			}
    		}
    		holder.content.setText(settingName);
    		return convertView;
    	}
    
    	private class SettingHolder{
        	private ImageView icon;
        	private ImageView arrow;
        	private TextView content;
        }
  
    }
    
	private final class ResetReceiver extends BroadcastReceiver {

		private byte[] buf;
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()-接收到广播");
			// flag defaults to -1 when the extra is absent, so only broadcasts that carry flag 255
			// are processed.
			final int flag = intent.getIntExtra("flag", -1);
			buf = intent.getByteArrayExtra("receData");
			if (flag == 255) {
				if (buf != null) {
					// Bytes 4 and 5, read as unsigned characters, must be 'r' then 's' for the
					// frame to count as a reset reply, and byte 7 holds the result, with 0 meaning
					// success; the frame must therefore hold at least 8 bytes.
					char first = (char)(buf[4] & 0x00ff);
					char second = (char)(buf[5] & 0x00ff);
					if (first == 'r' && second == 's' ) {
						// A pending timeout message means the reply arrived inside the window;
						// otherwise the reply is only logged.
						if(handler.hasMessages(What.CTRL_TIMEOUT_WHAT)){				
							int res = buf[7] & 0x00ff;
							handler.removeMessages(What.CTRL_RESENT_WHAT);
							handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
							PopupWindowUtil.disPopup(popupWindow);
							PopupWindowUtil.disPopup(resetView);
							if(res==0){
								ToastUtil.showToast(context, R.string.reset_success);
								// On success the stored VersionDao data is deleted on a background
								// thread, after both popups have been dismissed.
								new Thread(){
									@Override
									public void run() {
										VersionDao dao=new VersionDao(context);
										dao.delAllData();
									}
								}.start();
							}else{
								ToastUtil.showToast(context, R.string.reset_fail);
							}
						}else{
							Log.e(TAG, "过了超时时间");
						}
					}
				}
			}
		}
	}
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the queued messages keeps the handler from resending or showing a toast after
		// the screen is gone; the receiver registered in onCreate is released here.
		handler.removeMessages(What.CTRL_RESENT_WHAT);
		handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
		PopupWindowUtil.disPopup(popupWindow);
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}
}
