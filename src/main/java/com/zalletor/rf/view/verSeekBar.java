/*
 * Stands a stock SeekBar upright by swapping width and height for measuring and sizing, and by
 * rotating the canvas for drawing. It then replaces the base touch handling with its own:
 * trackTouch turns the finger's y into a progress value, and updateProgress applies it,
 * repositions the thumb and calls this class's listener. A setProgress call from code goes through
 * the same path with fromUser false.
 */
package com.zalletor.rf.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 竖直拖动条：横向拖动条旋转270度绘制，底部为0，顶部为最大值（100）。
 * 使用自己的监听接口，拖动时fromUser为true，代码设置进度时为false。
 */
public class verSeekBar extends SeekBar {
	private OnSeekBarChangeListener onSeekBarChangeListener;

	public verSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This overloads SeekBar's setter rather than overriding it, because the type is this class's
	 * own interface. Only this listener is called by the code here.
	 */
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
		this.onSeekBarChangeListener = onSeekBarChangeListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as a horizontal bar with the specs swapped, then swaps the result back so the
		// view is tall and narrow.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// 父类按横向计算轨道和滑块位置，所以交换宽高
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// After the rotation, a horizontal x is drawn at screen y = height - x, so progress 0 sits
		// at the bottom edge.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	/**
	 * 代码设置进度：重画滑块，值改变时通知监听（fromUser为false），值不变时不通知
	 */
	@Override
	public synchronized void setProgress(int progress) {
		updateProgress(progress, false);
	}

	private void updateProgress(int progress, boolean fromUser) {
		int oldProgress = getProgress();
		super.setProgress(progress);
		// super.setProgress clamps to 0..max, so setting 150 on a bar already at max changes
		// nothing here: no redraw and no callback.
		if (getProgress() == oldProgress) {
			return;
		}
		if (getWidth() > 0 && getHeight() > 0) {
			// 父类刷新滑块时用的是未交换的宽度，这里按竖直方向重新定位
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
		invalidate();
		if (onSeekBarChangeListener != null) {
			onSeekBarChangeListener.onProgressChanged(this, getProgress(), fromUser);
		}
	}

	/** 按触摸的y坐标计算进度：顶部为最大值，底部为0 */
	private void trackTouch(MotionEvent event) {
		// Once rotated, the bar's left and right padding become its bottom and top, so they bound
		// the track.
		int length = getHeight() - getPaddingLeft() - getPaddingRight();
		if (length <= 0) {
			return;
		}
		float position = getHeight() - getPaddingLeft() - event.getY();
		position = Math.max(0, Math.min(length, position));
		// Example: height 200, no padding and touch y 50 give position 150, so progress is
		// round(100 * 150 / 200) = 75.
		updateProgress(Math.round(getMax() * position / length), true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (onSeekBarChangeListener != null) {
				onSeekBarChangeListener.onStartTrackingTouch(this);
			}
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture keeps the last tracked value. Only a real lift updates it once
			// more.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				trackTouch(event);
			}
			setPressed(false);
			if (onSeekBarChangeListener != null) {
				onSeekBarChangeListener.onStopTrackingTouch(this);
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 竖直拖动条的监听
	 */
	public interface OnSeekBarChangeListener {
		void onProgressChanged(verSeekBar bar, int progress, boolean fromUser);

		void onStartTrackingTouch(verSeekBar bar);

		void onStopTrackingTouch(verSeekBar bar);
	}
}
