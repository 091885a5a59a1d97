/*
 * Choices for deleting a repeating item, each carrying an integer code.
 */
package cn.jaldavel.android.model;

public enum RepeatDeleteType {
	/**
	 * Declaration order differs from the codes, so ordinal() is not the code: LaterAll has ordinal
	 * 1 but value 2.
	 */
	OnlyThis(0), LaterAll(2), All(1);

	private int value;

	RepeatDeleteType(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * Maps a code back to a constant. Any code other than 1 or 2 falls back to OnlyThis.
	 */
	public static RepeatDeleteType valueOf(int value) {
		RepeatDeleteType reType = RepeatDeleteType.OnlyThis;
		switch (value) {
		case 1:
			reType = RepeatDeleteType.All;
			break;
		case 2:
			reType = RepeatDeleteType.LaterAll;
			break;
		default:
			break;
		}
		return reType;
	}

	public String toString() {
		String strRepeateType = "OnlyThis";
		switch (value) {
		case 1:
			strRepeateType = "All";
			break;
		case 2:
			strRepeateType = "LaterAll";
			break;
		default:
			break;
		}
		return strRepeateType;
	}
}
