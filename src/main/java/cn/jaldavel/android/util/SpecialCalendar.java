/*
 * Gregorian month arithmetic for a month grid: leap years, month lengths and the weekday of a
 * month's first day.
 */
package cn.jaldavel.android.util;

import java.util.Calendar;

/**
 * 月历计算：闰年、某月天数、某月第一天是星期几
 */
public class SpecialCalendar {

	public SpecialCalendar() {
	}

	/**
	 * 公历闰年：能被4整除且不能被100整除，或能被400整除
	 */
	public boolean isLeapYear(int year) {
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}

	/**
	 * 某月的天数，month 为 1-12；0 表示上一年的12月（CalendarView 以 month-1 取上个月）
	 */
	public int getDaysOfMonth(boolean isLeapyear, int month) {
		// February 2024 is a leap year, so it gives 29. Months outside 0-12 give 0.
		switch (month) {
		case 0:
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			return 31;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		case 2:
			return isLeapyear ? 29 : 28;
		default:
			return 0;
		}
	}

	/**
	 * 某月第一天是星期几：0 为星期日，6 为星期六
	 */
	public int getWeekdayOfMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// Calendar months are 0-based, and clear drops the current time fields. For example, 1
		// March 2024 is a Friday, so DAY_OF_WEEK is 6 and this returns 5.
		cal.set(year, month - 1, 1);
		return cal.get(Calendar.DAY_OF_WEEK) - 1;
	}
}
