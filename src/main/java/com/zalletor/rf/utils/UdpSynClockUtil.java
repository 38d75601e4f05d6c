/*
 * Compares the current gateway's clock with the phone's, but only over a UDP socket, and prompts
 * the user when they differ by more than 300 seconds. Accepting sends a clock synchronization
 * command built from the phone time through MinaService, and declining only closes the dialog. The
 * context passed in must be able to show an AlertDialog.
 */
package com.zalletor.rf.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.core.CmdManage;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.xuanhuakjactivitys.R;

/**
 * 校正时间
 */
public class UdpSynClockUtil {
	public static void startSysClock(final Context context) {
		Resources resources = context.getResources();
		if (MinaService.getSocketType() == SocketType.UDP) {
			//网关中的时间
			Gateway gateway = ZalletorApplication.getInstance()
					.getCurrentGateway();
			long gatewayTime = gateway.getTime();
			//当前手机时间
			long curr = System.currentTimeMillis() / 1000 + 2208988800l;
			Log.d("当前主机时间和手机时间：", "当前主机时间是：" + curr + "手机时间是：" + gatewayTime);
			// The prompt fires only past five minutes either way; curr 1000 against gateway 600
			// gives 400 and prompts, while a gap of exactly 300 does not.
			if (curr - gatewayTime > 300 || curr - gatewayTime < -300) {
				AlertDialog.Builder build = new AlertDialog.Builder(context);
				build.setTitle(resources.getString(R.string.clock_synchronization));
				build.setMessage(resources
						.getString(R.string.clock_synchronization_tip));
				build.setPositiveButton(resources
						.getString(R.string.clock_synchronization_now),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Taken again at the click rather than reusing curr, so time spent
								// on the open dialog is included.
								int curTime = (int) (System.currentTimeMillis()
										/ 1000 + 2208988800l);
								int flag = MinaService.send(CmdManage
										.getClockSynchronizationCmd(curTime));
								Log.d("发送同步时钟密令：", "结果：0代表发送成功1代表发送失败===="
										+ flag);
							}
						});
				build.setNegativeButton(resources
						.getString(R.string.clock_synchronization_latter),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				build.create().show();
			}
		}
	}
}
