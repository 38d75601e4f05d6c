/*
 * Downloads the update APK named in UpdateApkManager.mHashMap to external storage on its own
 * thread. It shows progress in a notification and records state in the "setting" preferences under
 * downloadFlag (1 started, 2 downloading, 3 done, 4 failed). run prepares a Looper and a Handler
 * bound to it, performs the transfer synchronously through downloadUpdateFile, then sends a
 * complete or fail message. Looper.loop() processes that message, and the handler quits the loop,
 * ending the thread. downloadUpdateFile writes fileSize, the notification and the editor, so it
 * relies on run having set them up first.
 */
package com.zalletor.rf.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.zalletor.rf.utils.DateConversion;
import com.zalletor.rf.xuanhuakjactivitys.MainActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class ThreadDownLoad extends Thread {

	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;
	private Context context;

	private Resources resources;
	private File updateDir = null;
	private File updateFile = null;
	/* 通知对象 */
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	/* 通知栏跳转Intent */
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	/**
	 * Content length from the server, set by downloadUpdateFile; it stays -1 until then, and is -1
	 * when the server sends no length.
	 */
	private long fileSize = -1;
	private String date;

	/**
	 * A single result message, reused; its what is switched to DOWNLOAD_FAIL on each failure path
	 * before sending.
	 */
	private Message message;
	private Handler updateHandler;
	/**
	 * Assigned only in run once storage is mounted; destroy, the exception handler and
	 * downloadUpdateFile all use them afterwards.
	 */
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;

	/**
	 * 断点下载出现异常（中断应用退出等），把下载的状态记录为异常
	 */
	public void destroy() {
		// Overrides Thread.destroy to mark the download as failed (4), whatever flag was stored
		// before.
		Log.d("downloadThread", "下载线程被进程强行销毁");
		long downloadFlag = shared.getInt("downloadFlag", -1);
		if (downloadFlag != 0) {
		}
		editor.putInt("downloadFlag", 4); // 4代表下载异常
		editor.commit();

	}

	/**
	 * 构造函数,获得资源文件
	 * 
	 * @param context
	 */
	public ThreadDownLoad(Context context) {
		// Only resources are taken here; paths, notification and preferences are set up later in
		// run.
		this.context = context;
		resources = context.getResources();
		/*
		 * 处理线程异常的中断
		 */
		setUncaughtExceptionHandler(new DownLoadUncatchedExceptionHander());
	}

	class DownLoadUncatchedExceptionHander implements UncaughtExceptionHandler {

		/**
		 * Runs when run exits through an uncaught throwable, so preferences report failure instead
		 * of a stale 1 or 2.
		 */
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// 下载线程未抛出异常退出时，状态为异常
			editor.putInt("downloadFlag", 4);
			editor.commit();
			Log.d("DownLoadUncatchedExceptionHander", "下载线程未抛出异常退出");

		}

	}

	/**
	 * 下载更新文件
	 */
	@Override
	public void run() {
		try {
			// The Handler below is bound to this thread's Looper, so the result message is handled
			// only once Looper.loop() runs at the end.
			Looper.prepare();
			updateHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					System.out.println("message------------------------"
							+ message);
					switch (msg.what) {
					// On success the notification opens the APK with the package installer when
					// tapped, and plays the default sound.
					case DOWNLOAD_COMPLETE:
						/* 点击安装PendingIntent */
						Uri uri = Uri.fromFile(updateFile);
						Intent installIntent = new Intent(Intent.ACTION_VIEW);
						installIntent.setDataAndType(uri,
								"application/vnd.android.package-archive");
						updatePendingIntent = PendingIntent.getActivity(
								context, 0, installIntent, 0);
						/* 设置提示栏LatestInfo值 */
						updateNotification.defaults = Notification.DEFAULT_SOUND;
						updateNotification
								.setLatestEventInfo(
										context,
										resources
												.getString((R.string.download_success)),
										resources
												.getString((R.string.download_success_tip)),
										updatePendingIntent);
						updateNotificationManager.notify(0,
								updateNotification);
						editor.putInt("downloadFlag", 3); // 3代表下载完成
						editor.commit();
						break;
					// On failure, tapping the notification opens MainActivity.
					case DOWNLOAD_FAIL:
						/* 下载失败 */
						updateIntent = new Intent(context, MainActivity.class);
						updatePendingIntent = PendingIntent.getActivity(
								context, 0, updateIntent, 0);
						updateNotification.contentIntent = updatePendingIntent;
						updateNotification
								.setLatestEventInfo(
										context,
										resources.getString(R.string.download_fail),
										resources
												.getString(R.string.download_fail),
										updatePendingIntent);
						updateNotificationManager.notify(0,
								updateNotification);
						editor.putInt("downloadFlag", 4); // 4代表下载异常
						editor.commit();
						break;
					default:
						break;
					}
					// Handling the one result message ends the loop, so run returns and the thread
					// finishes.
					getLooper().quit();
				}
			};
			/* 格式化时间 */
			Date date = new Date();
			this.date = DateConversion.YYYY_MM_DD(date);
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// Paths are built lazily: the directory is Global.downloadDir under external
				// storage, and the file is the update's name plus ".apk".
				if (updateDir == null) {
					updateDir = new File(
							Environment.getExternalStorageDirectory(), Global.downloadDir);
					Log.e("sd卡物理位置",
							Environment.getExternalStorageDirectory()
									.toString());
				}
				
				if (updateFile == null) {
					updateFile = new File(updateDir.getPath(),
							UpdateApkManager.mHashMap.get("name") + ".apk");
				}

				updateNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				updateNotification = new Notification();

				/* 下载过程中通知不可清除 */
				updateNotification.flags = Notification.FLAG_NO_CLEAR;

				/* 设置通知栏显示内容 */
				updateNotification.contentView = new RemoteViews(
						context.getPackageName(),
						R.layout.notification_update);
				/* 点击通知回到主界面 */
				updateIntent = new Intent(context, MainActivity.class);
				updatePendingIntent = PendingIntent.getActivity(context, 0,
						updateIntent, 0);
				updateNotification.icon = R.drawable.icon;
				updateNotification.tickerText = resources
						.getString(R.string.start_download);
				updateNotification.contentView
						.setTextViewText(R.id.title,
								resources.getString(R.string.start_download));
				updateNotification.contentView.setTextViewText(R.id.time,
						this.date);
				updateNotification.contentView.setTextViewText(R.id.progress,
						"0%");
				updateNotification.contentView.setProgressBar(R.id.progressBar,
						100, 0, false);
				updateNotification.contentIntent = updatePendingIntent;

				try {
					// Defaults to DOWNLOAD_COMPLETE and is flipped to DOWNLOAD_FAIL below on a
					// size mismatch or an exception.
					this.message = updateHandler.obtainMessage();
					this.message.what = DOWNLOAD_COMPLETE;
					// 创建文件
					if (!updateDir.exists()) {
						updateDir.mkdirs();
					}

					// An existing file is kept here but truncated when downloadUpdateFile opens it
					// without append.
					if (!updateFile.exists()) {
						updateFile.createNewFile();
					}

					// Mode 0 is private; flag 1 and a timestamp mark the download as started.
					shared = context.getSharedPreferences("setting", 0);
					editor = shared.edit();
					editor.putInt("downloadFlag", 1);
					editor.putLong("downloadtime", System.currentTimeMillis());
					editor.commit();
					long downloadSize = this
							.downloadUpdateFile(UpdateApkManager.mHashMap
									.get("url"), updateFile);
					 // Success needs the byte count to equal the reported length. With no length
					 // (-1), it instead needs some bytes and a flag other than 4, which
					 // downloadUpdateFile sets on an exception. Example: length 500000 with 499000
					 // bytes read fails.
					 if(downloadSize == fileSize || (fileSize < 0 && downloadSize > 0
							&& shared.getInt("downloadFlag", 4) != 4)){
					updateHandler.sendMessage(message);
					} else {
						this.message.what = DOWNLOAD_FAIL;
						updateHandler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					this.message.what = DOWNLOAD_FAIL;
					updateHandler.sendMessage(message);
				}

			} else {
				// Without mounted storage only a notice is shown; quitting the Looper before
				// loop() makes Looper.loop() return at once.
				updateNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				updateNotification = new Notification();
				updateNotification.flags = Notification.FLAG_NO_CLEAR;
				updateNotification.icon = R.drawable.icon;
				updateNotification.tickerText = resources
						.getString(R.string.sd_unmount_ticket);
				updatePendingIntent = PendingIntent.getActivity(context, 0,
						new Intent(), 0);
				updateNotification.setLatestEventInfo(context,
						resources.getString(R.string.sd_unmount_title),
						resources.getString(R.string.sd_unmount_tip),
						updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				Looper.myLooper().quit();
			}
			// Blocks until the handler quits the loop after the result message.
			Looper.loop();
		} catch (Exception e) {
			// Failures outside the inner try, such as building paths or the notification, are also
			// reported as DOWNLOAD_FAIL.
			this.message.what = DOWNLOAD_FAIL;
			updateHandler.sendMessage(message);
		}
	}

	/**
	 * 下载更新文件到本地
	 * 
	 * @param httpurl
	 * @param saveFile
	 * @return
	 */
	public long downloadUpdateFile(String httpurl, File saveFile) {
		// Counts notification refreshes, not percent.
		int downloadCount = 0;
		int updateTotalSize = 0;
		long readSize = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			URL url = new URL(httpurl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent",
					"PacificHttpClient");
			httpConnection.setConnectTimeout(1000 * 10);
			httpConnection.setReadTimeout(1000 * 20);
			// getContentLength gives -1 when the length is unknown; the value is copied to
			// fileSize for the success check in run.
			updateTotalSize = httpConnection.getContentLength();
			fileSize = updateTotalSize;
			
			
			// A 404 goes to the catch, which sets flag 4 and returns the 0 bytes read.
			if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			httpConnection.connect();
			is = httpConnection.getInputStream();
			
			// Opening without append overwrites any earlier partial file, so each call restarts
			// from byte 0.
			fos = new FileOutputStream(saveFile, false);

			byte buf[] = new byte[4096];
			int readsize = 0;
			while ((readsize = is.read(buf)) > 0) {
				fos.write(buf, 0, readsize);
				readSize += readsize; // 累计已读取的文件大小
				/*
				 * 每次增张1%，注意此处不应该用定值：(downloadCount
				 * + 1)*100/updateTotalSize) 如果用定值，在updateTotalSize取不到的情况下，不会更新下载量，
				 * 一直为0
				 */
				if (downloadCount == 0
						|| (int) (readSize * 100 / updateTotalSize) - 1 > downloadCount) {
					// The first chunk always refreshes; later ones refresh when percent minus 1
					// exceeds the refresh count. With 100000 total, chunk 1 (4096 bytes, 4%) sets
					// the count to 1; chunk 2 (8192 bytes, 8%) passes since 7 > 1 and sets it to
					// 2. With length -1 the percent is negative, so only the first chunk
					// refreshes; with length 0 the division throws and the catch sets flag 4.
					downloadCount += 1;
					updateNotification.contentView
							.setTextViewText(R.id.title, resources
									.getString(R.string.on_downloading));
					updateNotification.contentView.setTextViewText(R.id.time,
							this.date);
					updateNotification.contentView.setTextViewText(
							R.id.progress, (int) (readSize * 100 / updateTotalSize) + "%");
					updateNotification.contentView.setProgressBar(
							R.id.progressBar, updateTotalSize, (int) readSize,
							false);

					updatePendingIntent = PendingIntent.getActivity(context, 0,
							new Intent(), 0);
					updateNotification.contentIntent = updatePendingIntent;
					/* 下载过程中通知不可清除 */
					updateNotification.flags = Notification.FLAG_NO_CLEAR;
					// Each refresh also stores flag 2 and a fresh timestamp.
					editor.putInt("downloadFlag", 2); // 2代表下载中
					editor.putLong("downloadtime", System.currentTimeMillis());
					editor.commit();
					updateNotificationManager.notify(0, updateNotification);
				}
			}
		} catch (Exception e) {
			// Errors end here; the caller detects them by flag 4 or by a byte count that differs
			// from fileSize.
			editor.putInt("downloadFlag", 4); // 4代表下载异常
			editor.commit();
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		// Returns the bytes written so far, which can be a partial count after an error.
		return readSize;
	}
}
