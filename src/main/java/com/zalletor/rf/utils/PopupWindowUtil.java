/*
 * Configures, shows and dismisses PopupWindow instances that use the shared popup_anim style. The
 * two initPopup overloads apply the same touch, focus and animation settings and differ only in
 * the background. showProgressPopup builds a full-screen progress overlay, and disPopup closes any
 * of them.
 */
package com.zalletor.rf.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.zalletor.rf.xuanhuakjactivitys.R;

/**
 * 弹窗的工具方法类
 * 
 */
public class PopupWindowUtil {

	/**
	 * 初始化界面
	 * 
	 * @category initPopup
	 * @param popupWindow
	 * @param Drawable
	 */
	public static void initPopup(PopupWindow popupWindow, Drawable drawable) {
		// A null drawable keeps whatever background the window already has.
		if (drawable != null) {
			popupWindow.setBackgroundDrawable(drawable);
		}
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.popup_anim);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);

	}

	/**
	 * 初始化界面（带背景资源）
	 * 
	 * @category initPopup
	 * @param popupWindow
	 * @param Context
	 */
	public static void initPopup(PopupWindow popupWindow, Context context) {
		
		// This overload always uses R.drawable.bg as the background.
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.popup_anim);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);

	}

	/**
	 * 关闭弹窗
	 * 
	 * @category disPopup
	 * @param popupWindow
	 */
	public static void disPopup(PopupWindow popupWindow) {
		// A null window or one already hidden is ignored, so repeated calls do nothing extra.
		if (popupWindow != null && popupWindow.isShowing()) {

			popupWindow.dismiss();
		}
	}

	/**
	 * 显示进度弹窗
	 * 
	 * @category showProgressPopup
	 * @param Context
	 *            ,PopupWindow popupWindow
	 * @return PopupWindow popupWindow
	 */
	public static PopupWindow showProgressPopup(Context context, PopupWindow popupWindow) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.progress_popup, null);

		// The passed-in window is replaced by a new full-screen one, so the caller must keep the
		// returned reference to dismiss it later.
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow .setTouchable(true);
		popupWindow.setFocusable(true);
		contentView.setBackgroundResource(R.drawable.tra_bg);
		contentView.setBackgroundResource(R.drawable.tra_bg);
		popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
		return popupWindow;
	}

}
