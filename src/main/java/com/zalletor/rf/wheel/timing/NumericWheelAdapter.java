/*
 * Makes wheel labels on demand from a range of ints without storing them. An inverted range gives
 * zero items.
 */
package com.zalletor.rf.wheel.timing;

/**
 * 数字滚轮适配器：索引0对应最小值，索引i对应min+i。
 */
public class NumericWheelAdapter implements WheelAdapter {
	private final int minValue;
	private final int maxValue;
	/** String.format格式，如"%02d"；为null时直接输出数字 */
	private final String format;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public String getItem(int index) {
		// Out-of-range indexes give null, which WheelView skips when drawing.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		// With format "%02d", value 7 becomes "07".
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	public int getItemsCount() {
		// Example: 0 to 59 gives 60 items. A max below min gives 0 rather than a negative count.
		return Math.max(0, maxValue - minValue + 1);
	}

	@Override
	public int getMaximumLength() {
		int length = 0;
		int count = getItemsCount();
		// The value with the largest magnitude, and so the longest text, is at one of the ends.
		if (count > 0) {
			length = Math.max(getItem(0).length(), getItem(count - 1).length());
		}
		return length;
	}
}
