/*
 * Repeat intervals, each with an integer code; valueOf(int) maps a code back to a constant, and
 * toString gives a display label.
 */
package cn.jaldavel.android.model;

public enum RepeatType {
	No(0), Day(1), Week(2), TwoWeeks(3), Month(4);

	private int value;

	RepeatType(int value) {
		this.value = value;
	}

	/**
	 * Unknown codes such as -1 or 5 fall back to No.
	 */
	public static RepeatType valueOf(int value) {
		RepeatType reType = RepeatType.No;
		switch (value) {
		case 1:
			reType = RepeatType.Day;
			break;
		case 2:
			reType = RepeatType.Week;
			break;
		case 3:
			reType = RepeatType.TwoWeeks;
			break;
		case 4:
			reType = RepeatType.Month;
			break;
		default:
			break;
		}
		return reType;
	}

	public int value() {
		return value;
	}

	/**
	 * Returns a Chinese display label rather than the constant name, so the result cannot be
	 * passed back to valueOf(String).
	 */
	public String toString() {
		String strRepeateType = "一律不";
		switch (value) {
		case 1:
			strRepeateType = "每天";
			break;
		case 2:
			strRepeateType = "每周";
			break;
		case 3:
			strRepeateType = "每两周";
			break;
		case 4:
			strRepeateType = "每月";
			break;
		default:
			break;
		}
		return strRepeateType;
	}
}
