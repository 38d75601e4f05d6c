/*
 * Checks a remote XML file for a newer version code and offers an update dialog when one exists.
 * checkVersionUpdae first calls checkVersion, which stores the installed and server codes in
 * Global and leaves the parsed map in mHashMap; the dialog then takes its message from that map.
 * Whether the dialog appears depends on the "downloadFlag" and "downloadtime" entries in the
 * "setting" preferences.
 */
package com.zalletor.rf.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.zalletor.rf.xuanhuakjactivitys.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpdateApkManager extends Activity {
	private Context context;
	/**
	 * Static, so every instance shares the last map assigned by checkVersion; it stays null until
	 * then.
	 */
	static HashMap<String, String> mHashMap;
	private Resources resources;
	public UpdateApkManager(Context context){
		this.context = context;
		resources = context.getResources();
	}
	
	public void checkVersionUpdae(){
		if(checkVersion() == true){
			String updateMsg ;
			// When R.string.en is "cn" the "message" entry is used; otherwise "message_en" is
			// used, falling back to "message" if that is null or empty.
			if(context.getString(R.string.en).equals("cn")){
				 updateMsg= mHashMap.get("message");
			}else {
				updateMsg = mHashMap.get("message_en");
				if(updateMsg == null || updateMsg.length() == 0){
					updateMsg = mHashMap.get("message");
				}
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			Dialog dialog = alert.setTitle(resources.getString(R.string.version_update))
			.setMessage(updateMsg)
			.setPositiveButton(resources.getString(R.string.update_now), new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming starts a new ThreadDownLoad built with this context.
					ThreadDownLoad download = new ThreadDownLoad(context);
					download.start();
				}
			}).setNegativeButton(resources.getString(R.string.latter_update), new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();		
				}
			}).create();
		 try{
			 if(context.getSharedPreferences("setting", 0).contains("downloadFlag")){
			 int DownloadFlag = context.getSharedPreferences("setting", 0).getInt("downloadFlag", -1);
			 long currentTime = System.currentTimeMillis();
			 // The dialog shows when "downloadtime" lies between 10 s and 1 h ago, e.g. 30000 ms
			 // ago. Outside that window, including a missing time read as -1, it is suppressed
			 // only when "downloadFlag" is 2.
			 if((currentTime-context.getSharedPreferences("setting", 0).getLong("downloadtime", -1))>10000
					 &&(currentTime-context.getSharedPreferences("setting", 0).getLong("downloadtime", -1))<1000*60*60){
				 dialog.show();
			 }else{
				 if(DownloadFlag == 2){
					 dialog.cancel();
				 }else{
					 	dialog.show();
					}
			 }
		 }else{
			 dialog.show();
		 }
		 }catch(Exception e){
			 // Any failure while reading the preferences falls back to showing the dialog.
			 dialog.show();
		 }
		}
	}

	public boolean checkVersion(){
		boolean isUpdate = false;
		// If the package lookup fails, the error is only printed and Global.localVersion keeps its
		// previous value.
		try {
			  Global.localVersion =  context.getPackageManager().getPackageInfo("com.zalletor.rf.xuanhuakjactivitys", 0).versionCode;
	 	} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}
		try{
			// The "rf.update.url" system property can override the XML location.
			String versionxmlUrl = System.getProperty("rf.update.url", "https://updates.example/Download/Android/V5/v5010001.xml");
			URL myurl = new URL(versionxmlUrl);
			HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
			conn.setRequestProperty("contentType","GBK");
			conn.setDoInput(true);
			conn.connect();
			InputStream inStream =  conn.getInputStream();
			ParseXmlService service = new ParseXmlService();
			
			mHashMap = service.parseXml(inStream);
			inStream.close();
		}catch (Exception e){
			// Any network or parse failure reports no update.
			e.printStackTrace();
			return isUpdate;
		}
		if (null != mHashMap){
			 Global.serverVersion = Integer.valueOf(mHashMap.get("version"));
			 Log.d("DEBUG", "版本号"+Global.serverVersion+"|"+Global.serverVersion);
			// An update needs a strictly greater server code: local 5 and server 6 give true, and
			// equal codes give false.
			if(Global.localVersion < Global.serverVersion){
				isUpdate = true;
			}else{
				isUpdate = false;
			}
		}
		return isUpdate;
	}
	

}
