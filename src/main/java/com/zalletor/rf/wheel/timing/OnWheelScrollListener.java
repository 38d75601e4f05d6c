package com.zalletor.rf.wheel.timing;

/**
 * 滚轮化的滚动活动的接口
 * 
 */
public interface OnWheelScrollListener {
	/**
	 * 用户开始滚动滚轮时调用的回调方法。
	 * @param wheel - the wheel view whose state has changed
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 滚动停止暂停时回调的方法。
	 *
	  * @param wheel - the wheel view whose state has changed
	 */
	void onScrollingFinished(WheelView wheel);
}
