/*
 * Checks the product orderings of SortUtil and the day buckets and labels of TimeUtil. One
 * seven-product sample mixes statuses, buyer counts and start times so that every rule of both
 * sorts decides at least one pair, and the order is compared as a single string of ids. The date
 * checks put times one millisecond on either side of local midnights.
 */
package com.example.timemarket.common;

import static org.junit.Assert.assertEquals;

import com.example.timemarket.bean.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The existing orderings: my-time lists (SortUtil) and record dates (TimeUtil). */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

	/**
	 * Sets only the fields the two sorts read: id, status, buyer count and start time.
	 */
	private static Product product(int id, int status, int buyers, long start) {
		Product p = new Product();
		p.setProudctId(id);
		p.setStatus(status);
		p.setBuyer_count(buyers);
		p.setStartTime(start);
		return p;
	}

	/**
	 * Joins the ids with spaces so that a whole ordering is compared in one assertion.
	 */
	private static String ids(List<Product> list) {
		StringBuilder sb = new StringBuilder();
		for (Product p : list) {
			sb.append(p.getProudctId()).append(' ');
		}
		return sb.toString().trim();
	}

	private static List<Product> sample() {
		List<Product> list = new ArrayList<Product>();
		list.add(product(1, 2, 0, 100));
		list.add(product(2, 0, 0, 50));
		list.add(product(3, 1, 0, 300));
		list.add(product(4, 0, 3, 400));
		list.add(product(5, 6, 0, 10));
		list.add(product(6, 1, 2, 200));
		list.add(product(7, 0, 1, 20));
		return list;
	}

	@Test
	public void sellListPutsChosenThenBiddedThenUnbiddedThenClosed() {
		List<Product> list = sample();
		// On the sample: 6 and 3 (status 1, starts 200 and 300), then 7 and 4 (status 0 with
		// buyers, starts 20 and 400), then 2 (status 0, no buyers), then 5 and 1 (starts 10 and
		// 100) although their statuses are 6 and 2.
		SortUtil.SellListSort(list);
		// status 1 by start; status 0 with buyers by start, then without; the rest by start
		assertEquals("6 3 7 4 2 5 1", ids(list));
	}

	@Test
	public void biddingListOrdersByStatusThenStart() {
		List<Product> list = sample();
		SortUtil.BiddingListSort(list);
		// Here buyers play no part: the status-0 products go by start alone (7 at 20, 2 at 50, 4
		// at 400), so 2 now comes before 4.
		assertEquals("6 3 7 2 4 5 1", ids(list));
	}

	@Test
	public void recordDatesFallIntoTodayYesterdayDayBeforeAndEarlier() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Local midnight that opened today, the edge between bucket 0 and bucket 1.
		long midnight = c.getTimeInMillis();
		long day = 24L * 3600 * 1000;
		assertEquals(0, TimeUtil.parseDate(midnight + 1));
		assertEquals(0, TimeUtil.parseDate(System.currentTimeMillis()));
		assertEquals(1, TimeUtil.parseDate(midnight - 1));
		// One millisecond before yesterday's midnight is two days back, and one before the
		// midnight a day earlier still falls in bucket 3.
		assertEquals(2, TimeUtil.parseDate(midnight - day - 1));
		assertEquals(3, TimeUtil.parseDate(midnight - 2 * day - 1));

		// A time one minute before today's midnight shows as the yesterday label followed by
		// 23:59.
		assertEquals("昨天23:59", TimeUtil.getTime(midnight - 60 * 1000));
		c.setTimeInMillis(midnight - 3 * day);
		// The expected text is built from the same local Calendar, so the check holds in any time
		// zone.
		assertEquals(String.format("%02d月%02d日", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)),
				TimeUtil.getTime(midnight - 3 * day));
	}
}
