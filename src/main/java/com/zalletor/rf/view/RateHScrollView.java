/*
 * Passes every horizontal fling on at a quarter of its speed. For example, -2000 px/s becomes
 * -500, and integer division drops any speed under 4 to 0.
 */
package com.zalletor.rf.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 减速的横向滚动条：惯性滑动速度按比例降低，使滚动停在松手位置附近，
 * 由界面在松手后对齐到格子。
 */
public class RateHScrollView extends HorizontalScrollView {
	/** 惯性速度的缩小倍数 */
	private static final int RATE = 4;

	public RateHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void fling(int velocityX) {
		super.fling(velocityX / RATE);
	}
}
