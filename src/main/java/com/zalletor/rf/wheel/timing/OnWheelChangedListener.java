package com.zalletor.rf.wheel.timing;

/**
 * 滚轮化的滚轮变更的接口
 * 
 */
public interface OnWheelChangedListener {
	/**
	 * 当当前项滚轮改变调用
	 * @param wheel 发生改变的滚轮
	 * @param oldValue 之前的当前项
	 * @param newValue 新的当前项
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
