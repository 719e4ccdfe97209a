package com.elrabex.wheel;

/**
 * The numbers min..max, in order, for a WheelView.
 */
public class NumericWheelAdapter1 {

	private int minValue;
	private int maxValue;

	public NumericWheelAdapter1(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public int getItem(int index) {
		return minValue + index;
	}

	/**
	 * The number at index in two digits: 7 gives "07".
	 */
	public String getItemText(int index) {
		return String.format("%02d", getItem(index));
	}
}
