/*
 * Divides every fling velocity by RATE with integer division before the normal ScrollView fling. A
 * fling of 4000 px/s becomes 1000, and any speed under 4 becomes 0.
 */
package com.zalletor.rf.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 温度列表的纵向滚动条：惯性滑动速度按比例降低，界面在松手后对齐到温度行。
 */
public class AirScroView extends ScrollView {
	/** 惯性速度的缩小倍数 */
	private static final int RATE = 4;

	public AirScroView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void fling(int velocityY) {
		super.fling(velocityY / RATE);
	}
}
