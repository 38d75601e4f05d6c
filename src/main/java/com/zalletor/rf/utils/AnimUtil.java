/*
 * Builds a layout animation that fades in each child of a list view.
 */
package com.zalletor.rf.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;

/**
 * 动画工具类
 * @category AnimUtil
 */
public class AnimUtil {
	
	/**
	 * 将listview加上淡入动画
	 * @category getListViewAnim
	 * @return LayoutAnimationController控制器
	 */
	public static LayoutAnimationController getListViewAnim() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(300);
		set.addAnimation(animation);
		// A delay of 0.05 staggers the children by 5% of the 300 ms fade, which is 15 ms each, and
		// they start in random order.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.05f);
		controller.setOrder(LayoutAnimationController.ORDER_RANDOM);
		return controller;
	}

}
