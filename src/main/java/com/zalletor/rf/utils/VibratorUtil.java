/*
 * Vibrates the device once for 50 milliseconds through the system vibrator service.
 */
package com.zalletor.rf.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * 系统震动
 */
public class VibratorUtil {

	public void setVirbrator(Context activity){
		
		Vibrator vibrator=(Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(50);
	}
}
