/*
 * Maps a month and day to a sign by comparing the day with that month's switch day. month must be
 * 1 to 12, or the array access throws.
 */
package com.example.timemarket.common;

/**
 * 由生日得到星座
 */
public class ConstellationUtil {

	// 每月中换星座的那一天，及当月该日之前的星座
	private static final int[] EDGE_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
	private static final String[] SIGNS = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
			"巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};

	public static String getConstellation(int month, int day) {
		// Example: March 20 is below EDGE_DAYS[2] = 21 and gives SIGNS[2], while March 21 gives
		// SIGNS[3]. SIGNS has a thirteenth entry, so December from day 22 on still has a next
		// sign.
		return day < EDGE_DAYS[month - 1] ? SIGNS[month - 1] : SIGNS[month];
	}
}
