/*
 * Fixed label tables that screens index by position: filter choices where index 0 means no filter,
 * skill names reached through a two-level code, weekday names and the half-hour booking slots.
 */
package com.example.timemarket.constant;

/**
 * 筛选项、技能、星期与可选时间段
 */
public class Constant {

	// 筛选：下标 0 为不限
	public static final String[] sex = {"不限", "男", "女"};
	public static final String[] price = {"不限", "100元以下", "100-500元", "500元以上"};
	public static final String[] selectskill = {"不限", "娱乐", "运动", "才艺", "职业"};
	public static final String[] city = {"全部", "同城"};
	public static final String[] sort = {"最新", "最热"};
	public static final String[] age = {"不限", "18-25岁", "26-35岁", "36岁以上"};

	// 技能的四个类别；技能代码 = 类别*100 + 序号，即 skill[代码/100][代码%100]
	public static final String[] entertainment = {"唱歌", "看电影", "打游戏", "逛街", "旅行", "聚会"};
	public static final String[] sports = {"跑步", "篮球", "足球", "羽毛球", "游泳", "健身"};
	public static final String[] ability = {"摄影", "绘画", "乐器", "书法", "舞蹈", "厨艺"};
	public static final String[] profession = {"编程", "设计", "法律", "金融", "教育", "医疗"};
	/**
	 * The outer index is the category, so code 203 gives 203/100 = 2 (ability) and 203%100 = 3,
	 * which is 书法; each category has six entries, so valid remainders run 0 to 5.
	 */
	public static final String[][] skill = {entertainment, sports, ability, profession};

	// 以 Calendar.DAY_OF_WEEK-1 为下标
	public static final String[] week = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

	// 每半小时一个时段：StartTimes[k] 开始，EndTimes[k] 为最早的结束
	public static final String[] StartTimes = {"06:00", "06:30", "07:00", "07:30", "08:00", "08:30", "09:00", "09:30", "10:00", "10:30", "11:00", "11:30", "12:00", "12:30", "13:00", "13:30", "14:00", "14:30", "15:00", "15:30", "16:00", "16:30", "17:00", "17:30", "18:00", "18:30", "19:00", "19:30", "20:00", "20:30", "21:00", "21:30", "22:00", "22:30", "23:00", "23:30"};
	/**
	 * Both tables have 36 entries and EndTimes[k] is half an hour after StartTimes[k], so start
	 * index s and end index e cover 06:00 + 30s minutes up to 06:30 + 30e minutes; s=8, e=11 gives
	 * 10:00 to 12:00.
	 */
	public static final String[] EndTimes = {"06:30", "07:00", "07:30", "08:00", "08:30", "09:00", "09:30", "10:00", "10:30", "11:00", "11:30", "12:00", "12:30", "13:00", "13:30", "14:00", "14:30", "15:00", "15:30", "16:00", "16:30", "17:00", "17:30", "18:00", "18:30", "19:00", "19:30", "20:00", "20:30", "21:00", "21:30", "22:00", "22:30", "23:00", "23:30", "24:00"};
}
