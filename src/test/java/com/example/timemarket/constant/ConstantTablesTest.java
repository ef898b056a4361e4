/*
 * Checks the constant tables that pickers, filters and the codes sent to the server index into.
 * Skill codes are built as category * 100 + index and must decode back to the same name. The time
 * slots must be 36 consecutive half hours, and the address tables must stay parallel with no empty
 * county list.
 */
package com.example.timemarket.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.timemarket.common.Tool;

import org.junit.Test;

/** The tables that wheels, filters and wire codes index into. */
public class ConstantTablesTest {

	@Test
	public void skillCodesBuiltAsCategoryTimes100DecodeBack() {
		// The categories are listed in the order that a code's hundreds digit selects them.
		String[][] categories = {Constant.entertainment, Constant.sports, Constant.ability, Constant.profession};
		for (int i = 0; i < 4; i++) {
			// selected arrays are int[4][6], so a category holds at most six items
			assertTrue(categories[i].length <= 6);
			for (int j = 0; j < categories[i].length; j++) {
				// For example, i = 1 and j = 2 give code 102, which decodes through /100 and %100
				// back to skill[1][2]; this only works while an index stays under 100.
				int code = i * 100 + j;
				assertEquals(categories[i][j], Constant.skill[code / 100][code % 100]);
			}
		}
		// the filter's skill option k names category k-1
		assertEquals(Constant.skill.length + 1, Constant.selectskill.length);
		// the code's own example: 305 -> skill[3][5]
		assertEquals(Constant.profession[5], Constant.skill[305 / 100][305 % 100]);
	}

	@Test
	public void timeSlotsAreHalfHoursFromSixToMidnight() {
		// 36 slots of half an hour span the 18 hours from 06:00 to 24:00.
		assertEquals(36, Constant.StartTimes.length);
		assertEquals(Constant.StartTimes.length, Constant.EndTimes.length);
		assertEquals("06:00", Constant.StartTimes[0]);
		assertEquals("10:00", Constant.StartTimes[8]);
		assertEquals("24:00", Constant.EndTimes[35]);
		for (int k = 0; k < Constant.StartTimes.length; k++) {
			assertEquals("0.5", Tool.interval(Constant.StartTimes[k], Constant.EndTimes[k]));
		}
		assertTrue(Constant.week[0].startsWith("周") && Constant.week.length == 7);
	}

	@Test
	public void defaultAreaIsHangzhouAndEveryRowIsFilled() {
		// Index 10 in the provinces and index 0 in its cities are the defaults the pickers open
		// on.
		assertTrue(AddressData.PROVINCES[10].startsWith("浙江"));
		assertTrue(AddressData.CITIES[10][0].startsWith("杭州"));
		// Row p of CITIES and of COUNTIES belongs to province p, and every city must have at least
		// one county, so a picker wheel is never empty.
		assertEquals(AddressData.PROVINCES.length, AddressData.CITIES.length);
		assertEquals(AddressData.PROVINCES.length, AddressData.COUNTIES.length);
		for (int p = 0; p < AddressData.CITIES.length; p++) {
			assertEquals(AddressData.CITIES[p].length, AddressData.COUNTIES[p].length);
			for (int c = 0; c < AddressData.CITIES[p].length; c++) {
				assertTrue(AddressData.COUNTIES[p][c].length > 0);
			}
		}
	}
}
