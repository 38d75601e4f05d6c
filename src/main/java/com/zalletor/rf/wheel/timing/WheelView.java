/*
 * Draws up to seven labels from the adapter around currentItem, shifted vertically by
 * scrollingOffset while a drag is in progress. onTouchEvent feeds finger movement into scroll,
 * which moves whole items into currentItem and keeps the leftover pixels. On release,
 * finishScrolling rounds to the nearest item and notifies the listeners. Every path that changes
 * currentItem passes it through clamp.
 */
package com.zalletor.rf.wheel.timing;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 滚轮视图：当前项画在中间，相邻项画在上下。手指上下拖动滚动，抬起时停在最近的项上。
 */
public class WheelView extends View {
	/** 可见项数（奇数，当前项居中） */
	private static final int VISIBLE_ITEMS = 5;
	private static final int CURRENT_COLOR = Color.BLACK;
	private static final int OTHER_COLOR = Color.GRAY;

	private WheelAdapter adapter;
	/**
	 * Kept in 0 to count - 1 by clamp wherever it is set, or 0 when there are no items.
	 */
	private int currentItem = 0;
	/** 拖动产生的像素偏移，正值表示内容向下移动（显示前面的项） */
	private int scrollingOffset = 0;
	/**
	 * Set once a drag passes the touch slop, so onScrollingStarted fires once per drag and a tap
	 * scrolls nothing.
	 */
	private boolean isScrolling = false;
	private float downY;
	/**
	 * downY is kept for the slop test. lastY moves with each event, so scroll gets only the new
	 * movement.
	 */
	private float lastY;
	private final int touchSlop;
	private final Paint textPaint;
	private final Paint linePaint;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				getResources().getDisplayMetrics()));
		linePaint = new Paint();
		linePaint.setColor(OTHER_COLOR);
	}

	/**
	 * 设置适配器，当前项超出新的项数时取最后一项
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// A shorter adapter pulls the current item back to its last index, and a null adapter
		// resets it to 0.
		currentItem = clamp(currentItem);
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * @return 当前项的索引（从0开始）
	 */
	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设置当前项，超出范围的索引取最近的有效项；没有适配器时忽略
	 */
	public void setCurrentItem(int index) {
		if (getItemsCount() == 0) {
			return;
		}
		currentItem = clamp(index);
		scrollingOffset = 0;
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int clamp(int index) {
		int count = getItemsCount();
		if (count == 0 || index < 0) {
			return 0;
		}
		return Math.min(index, count - 1);
	}

	/** 项高：按视图高度均分，未布局时按字号计算 */
	private int getItemHeight() {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: a content height of 250 gives items of 50 px. Below 5 px, as before layout, it
		// falls back to twice the text size.
		if (height >= VISIBLE_ITEMS) {
			return height / VISIBLE_ITEMS;
		}
		return (int) (textPaint.getTextSize() * 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width fits the longest label plus two digit widths of margin, assuming at least two
		// digits. The height fits five rows, each twice the text size.
		int maxLength = adapter == null ? 2 : Math.max(adapter.getMaximumLength(), 2);
		int width = (int) (textPaint.measureText("0") * (maxLength + 2))
				+ getPaddingLeft() + getPaddingRight();
		int height = (int) (textPaint.getTextSize() * 2) * VISIBLE_ITEMS
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// 中间选择框的上下两条线
		canvas.drawLine(getPaddingLeft(), centerY - itemHeight / 2f, getWidth() - getPaddingRight(),
				centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(getPaddingLeft(), centerY + itemHeight / 2f, getWidth() - getPaddingRight(),
				centerY + itemHeight / 2f, linePaint);
		int count = getItemsCount();
		// Shifts the baseline so the glyphs are centred vertically on each row's centre line.
		float textOffset = -(textPaint.ascent() + textPaint.descent()) / 2f;
		// Draws one extra row beyond each visible edge, seven in all, so a row sliding in during a
		// drag is already painted.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			textPaint.setColor(i == 0 ? CURRENT_COLOR : OTHER_COLOR);
			canvas.drawText(text, centerX, centerY + i * itemHeight + scrollingOffset + textOffset, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns false so a disabled or empty wheel does not take the gesture.
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = y;
			lastY = y;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isScrolling) {
				if (Math.abs(y - downY) < touchSlop) {
					break;
				}
				isScrolling = true;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			scroll((int) (y - lastY));
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Without a drag, such as a tap, nothing moves and onScrollingFinished is not called.
			if (isScrolling) {
				scroll((int) (y - lastY));
				finishScrolling();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 按像素移动内容，越过整项时改变当前项；在两端不能再越界
	 */
	private void scroll(int delta) {
		int itemHeight = getItemHeight();
		scrollingOffset += delta;
		// Integer division truncates toward zero, so only whole items are taken out of the offset.
		int steps = scrollingOffset / itemHeight;
		int newItem = clamp(currentItem - steps);
		// Example: with item height 50, current 5, offset 0 and delta 120, steps is 2, the new
		// item is 3 and the offset is 120 - 2 * 50 = 20. At current 1, the same delta clamps to
		// item 0 and leaves 70, which the end check below sets to 0. After that check the offset
		// stays within one item height.
		scrollingOffset -= (currentItem - newItem) * itemHeight;
		currentItem = newItem;
		if ((currentItem == 0 && scrollingOffset > 0)
				|| (currentItem == getItemsCount() - 1 && scrollingOffset < 0)) {
			scrollingOffset = 0;
		}
		invalidate();
	}

	/**
	 * 停在最近的项上并通知滚动结束
	 */
	private void finishScrolling() {
		int itemHeight = getItemHeight();
		// A leftover offset of more than half an item rounds to the neighbouring item. With items
		// of 50 px, an offset of 30 moves back one item and 20 stays.
		if (scrollingOffset > itemHeight / 2) {
			currentItem = clamp(currentItem - 1);
		}
		else if (scrollingOffset < -itemHeight / 2) {
			currentItem = clamp(currentItem + 1);
		}
		scrollingOffset = 0;
		isScrolling = false;
		invalidate();
		// Listeners run after the index is settled, so getCurrentItem inside onScrollingFinished
		// returns the final value.
		for (OnWheelScrollListener listener : scrollingListeners) {
			listener.onScrollingFinished(this);
		}
	}
}
