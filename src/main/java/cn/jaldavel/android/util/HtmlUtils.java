/*
 * Decodes HTML character entities in one left-to-right pass over the ENTITY matches. Known named
 * entities and numeric ones with valid code points are replaced; anything else, markup included,
 * is copied unchanged.
 */
package cn.jaldavel.android.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML 实体解码。标签原样保留（内容中的链接由 GlobalUtil 解析）。
 */
public class HtmlUtils {

	/**
	 * Group 1 is the entity body without "&" and ";". Matching resumes after each match, so
	 * "&amp;lt;" decodes only "&amp;" and yields "&lt;".
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

	/**
	 * 将 &lt; &gt; &amp; &quot; &apos; &nbsp; 及 &#NNN; &#xHH; 还原为字符，每个实体只解一次；
	 * 不认识的实体保留原样；null 返回 null
	 */
	public static String htmlDecode(String s) {
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String entity = m.group(1);
			String replacement = null;
			if (entity.startsWith("#")) {
				try {
					// "#x41" parses "41" in base 16 to 65, giving "A". Digits too long for an int
					// throw and keep the original text.
					int code = (entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X'))
							? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
					if (Character.isValidCodePoint(code)) {
						replacement = new String(Character.toChars(code));
					}
				} catch (NumberFormatException e) {
					replacement = null;
				}
			} else if (entity.equals("lt")) {
				replacement = "<";
			} else if (entity.equals("gt")) {
				replacement = ">";
			} else if (entity.equals("amp")) {
				replacement = "&";
			} else if (entity.equals("quot")) {
				replacement = "\"";
			} else if (entity.equals("apos")) {
				replacement = "'";
			} else if (entity.equals("nbsp")) {
				replacement = " ";
			}
			// quoteReplacement stops "$" or "\" in the text from being read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement == null ? m.group() : replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
