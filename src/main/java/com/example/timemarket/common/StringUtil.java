/*
 * Maps full-width characters to their ASCII forms.
 */
package com.example.timemarket.common;

/**
 * 文本处理
 */
public class StringUtil {

	/**
	 * 全角字符转为半角，使 TextView 的换行整齐
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
				// 65248 is the offset between the two blocks: full-width A at U+FF21 becomes
				// U+0041, plain A. The bounds are exclusive, so U+FF00 and U+FF5F are left
				// untouched.
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}
}
