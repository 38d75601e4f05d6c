/*
 * Reads the default display's metrics through the activity's window manager and returns the width,
 * then the height, in pixels.
 */
package com.zalletor.rf.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class PhoneUtil {

	/**
	 * The screen's width and height in pixels.
	 */
	public static int[] getScreenPixels(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[] { dm.widthPixels, dm.heightPixels };
	}
}
