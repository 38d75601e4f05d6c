package com.zalletor.rf.utils;

/**
 * 重复点击判断的方法类
 * @category ClickUtil
 */
public class ClickUtil {
	private static long lastClickTime;
	/**
	 * 判断重复点击
	 * @category isFastDoubleClick
	 * @return 若在一段时间内重复点击，则返回ture
	 */
	public static boolean isFastDoubleClick() {
	    long time = System.currentTimeMillis();
	    long timeD = time - lastClickTime;
	    if ( 0 < timeD && timeD < 500) {
	        return true;
	    }
	    lastClickTime = time;
	    return false;
	}
	/**
	 * 设置时间长度的判断重复点击
	 * @category isFastDoubleClick
	 * @param int 指定的时间
	 * @return 若在一段时间内重复点击，则返回ture
	 */
	public static boolean isFastDoubleClick(int surTime) {
	    long time = System.currentTimeMillis();
	    long timeD = time - lastClickTime;
	    if ( 0 < timeD && timeD < surTime ) {
	        return true;
	    }
	    lastClickTime = time;
	    return false;
	}

}
