package com.belmenex.common;

import java.io.UnsupportedEncodingException;

/**
 * Pinyin initials of Chinese text, used to sort and index area names. GB2312 orders its first-level
 * characters (0xB0A1-0xD7F9) by pinyin, so the code of each character falls in the range of its
 * initial. Second-level characters (rarer ones, e.g. 亳 泸 衢) and other characters are kept as
 * their upper-case selves.
 */
public class Chinese {
	// GB2312 codes of the first character of each initial: 啊 芭 擦 搭 蛾 发 噶 哈 击 喀 垃 妈 拿 哦 啪 期 然 撒 塌 挖 昔 压 匝
	private static final int[] START = { 45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614,
			48119, 49062, 49324, 49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698,
			52980, 53689, 54481 };
	private static final char[] LETTER = "ABCDEFGHJKLMNOPQRSTWXYZ".toCharArray();
	// one past 座, the last first-level character
	private static final int END = 55290;

	/**
	 * "广州市" gives "GZS", "abc" gives "ABC".
	 */
	public static String String2Alpha(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			sb.append(char2Alpha(str.charAt(i)));
		}
		return sb.toString();
	}

	private static char char2Alpha(char ch) {
		if (ch < 128)
			return Character.toUpperCase(ch);
		int code = gbCode(ch);
		if (code >= START[0] && code < END) {
			for (int i = START.length - 1; i >= 0; i--) {
				if (code >= START[i])
					return LETTER[i];
			}
		}
		return Character.toUpperCase(ch);
	}

	private static int gbCode(char ch) {
		try {
			byte[] b = String.valueOf(ch).getBytes("GB2312");
			if (b.length == 2)
				return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
		} catch (UnsupportedEncodingException e) {
		}
		return 0;
	}
}
