/*
 * Shows short toasts as light text on a dark background, reusing one static Toast across calls so
 * each message swaps in a fresh TextView on the shared toast. Both showToast overloads build that
 * view the same way, dismissToast cancels the shared toast, and getToastStr fills a resource
 * string with one argument.
 */
package com.zalletor.rf.utils;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 显示Toast
 */
public class ToastUtil {
	/**
	 * Shared by both showToast overloads and dismissToast; null until the first show call.
	 */
	private static Toast toast = null;

	/**
	 * 显示吐司
	 * 
	 * @param context
	 * @param message
	 */
	public static void showToast(Context context, String message) {
		TextView tView = new TextView(context.getApplicationContext());
		tView.setPadding(10, 0, 10, 0);
		tView.setText(message);
		tView.setTextColor(0xffbed0e0);
		tView.setBackgroundColor(0xff011823);
		tView.setTextSize(18);
		if (toast == null) {
			// Created once with the application context, which the static field then keeps.
			toast = new Toast(context.getApplicationContext());
		}
		toast.setView(tView);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * 显示吐司
	 * 
	 * @param context
	 * @param strId
	 */
	public static void showToast(Context context, int strId) {
		TextView tView = new TextView(context.getApplicationContext());
		// Resolves the id before anything is shown, so an id with no string resource fails here.
		String message = context.getResources().getString(strId);
		tView.setText(message);
		tView.setPadding(10, 0, 10, 0);
		tView.setTextColor(0xffbed0e0);
		tView.setBackgroundColor(0xff011823);
		tView.setTextSize(18);
		if (toast == null) {
			toast = new Toast(context.getApplicationContext());
		}
		toast.setView(tView);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * 销毁吐司
	 */
	public static void dismissToast() {
		// Null means nothing has been shown yet, so there is nothing to cancel.
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * 格式化输出
	 * 
	 * @param context
	 * @param resId
	 * @param param
	 */
	public static String getToastStr(Context context, int resId, String param) {
		String toastStr = context.getResources().getString(resId);
		// The resource must hold a format specifier for param to appear; with "Saved %s" and "A1"
		// the result is "Saved A1".
		return String.format(toastStr, param);
	}
}
