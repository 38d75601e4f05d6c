package com.zalletor.rf.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 可横向滑动删除行的列表：横向快速滑过一行时，把按下点的坐标（列表自身坐标）交给删除监听。
 */
public class FilpperListvew extends ListView {
	private FilpperDeleteListener filpperDeleteListener;
	private final GestureDetector gestureDetector;

	public FilpperListvew(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (filpperDeleteListener == null || e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// 横向位移和速度都大于纵向才算横向滑动
				if (Math.abs(dx) > Math.abs(dy) && Math.abs(velocityX) > Math.abs(velocityY)) {
					filpperDeleteListener.filpperDelete(e1.getX(), e1.getY());
					return true;
				}
				return false;
			}
		});
	}

	public void setFilpperDeleteListener(FilpperDeleteListener filpperDeleteListener) {
		this.filpperDeleteListener = filpperDeleteListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 在分发前检测，行内的子视图消费触摸时也能识别滑动
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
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
