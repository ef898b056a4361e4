/*
 * Checks small rules that screens depend on: SHA-1 of a password, the length of a time slot, the
 * star sign for a date, and how a countdown ends. Each test calls one static helper with values
 * placed on its edges, such as slots that pass midnight, the days on which signs change, and a
 * countdown that stops less than a second before its end.
 */
package com.example.timemarket.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.timemarket.constant.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;

/** Rules the screens rest on: password hash, slot length, star sign, the end of a countdown. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	@Test
	public void sha1IsLowerCaseHexOfUtf8() {
		// The result must be 40 lowercase hex characters, the common SHA-1 value for "abc".
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SecurityUtil.SHA1("abc"));
		// hashed over UTF-8 bytes: SHA1 of "中" (e4 b8 ad)
		assertEquals("0869071c92c0c11170ac87036bebedb52ea0c993", SecurityUtil.SHA1("中"));
	}

	@Test
	public void intervalCountsHalfHoursAndCrossesMidnight() {
		// The result is in hours, with halves written as .5 and no trailing .0: 90 minutes gives
		// "1.5" and 120 minutes gives "2".
		assertEquals("1.5", Tool.interval("09:00", "10:30"));
		assertEquals("2", Tool.interval("08:30", "10:30"));
		// The last slot ends at "24:00" and must still count as half an hour.
		assertEquals("0.5", Tool.interval(Constant.StartTimes[35], Constant.EndTimes[35]));
		// An end earlier than the start is taken as the next day: 23:00 to 00:00 is 60 minutes,
		// and 22:30 to 01:00 is 150 minutes, or "2.5".
		assertEquals("1", Tool.interval("23:00", "00:00"));
		assertEquals("2.5", Tool.interval("22:30", "01:00"));
	}

	@Test
	public void countdownEndsOnALastTickUnderASecond() {
		TextView left = new TextView(RuntimeEnvironment.getApplication());
		ImageView delete = new ImageView(RuntimeEnvironment.getApplication());
		delete.setVisibility(View.GONE);
		// The end is 1.5 seconds away, so the last tick sees less than a second left; the delete
		// icon starts hidden, so seeing it visible later shows the end branch ran.
		TimeUtil.apartThatTime(new Date(System.currentTimeMillis() + 1500), 1, "交易关闭", left, delete);
		// Moves the main looper's clock on three seconds, which runs every tick that was scheduled
		// without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("交易关闭", left.getText().toString());
		assertEquals(View.VISIBLE, delete.getVisibility());
	}

	@Test
	public void constellationChangesOnTheBoundaryDays() {
		// Each pair is the last day of one sign and the first day of the next, including the
		// change at the year's end.
		assertEquals("摩羯座", ConstellationUtil.getConstellation(1, 19));
		assertEquals("水瓶座", ConstellationUtil.getConstellation(1, 20));
		assertEquals("双鱼座", ConstellationUtil.getConstellation(3, 20));
		assertEquals("白羊座", ConstellationUtil.getConstellation(3, 21));
		assertEquals("射手座", ConstellationUtil.getConstellation(12, 21));
		assertEquals("摩羯座", ConstellationUtil.getConstellation(12, 22));
	}
}
