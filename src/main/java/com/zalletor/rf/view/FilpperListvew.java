/*
 * Adds nothing to ListView's behaviour beyond its constructor. The nested interface only declares
 * the callback that receives a swipe's start point.
 */
package com.zalletor.rf.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可横向滑动删除行的列表。
 */
public class FilpperListvew extends ListView {

	public FilpperListvew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 滑动删除监听
	 */
	public interface FilpperDeleteListener {
		/**
		 * @param xPosition 滑动起点在列表中的x坐标
		 * @param yPosition 滑动起点在列表中的y坐标
		 */
		void filpperDelete(float xPosition, float yPosition);
	}
}
