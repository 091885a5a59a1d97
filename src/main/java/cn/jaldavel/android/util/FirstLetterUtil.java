package cn.jaldavel.android.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 姓名首字母（用于通讯录 A-Z 索引）
 */
public class FirstLetterUtil {

	/**
	 * The first letter of a name, upper-case A–Z: a Latin letter as it is, a Chinese character
	 * by the initial of its Hanyu Pinyin (pinyin4j). Anything else, or an empty name, gives "#".
	 */
	public static String getFirstLetter(String name) {
		if (name == null) {
			return "#";
		}
		name = name.trim();
		if (name.length() == 0) {
			return "#";
		}
		char c = name.charAt(0);
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return String.valueOf(Character.toUpperCase(c));
		}
		String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
			char letter = Character.toUpperCase(pinyins[0].charAt(0));
			if (letter >= 'A' && letter <= 'Z') {
				return String.valueOf(letter);
			}
		}
		return "#";
	}
}
