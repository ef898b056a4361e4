package com.example.timemarket.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.ServerTestBase;
import com.example.timemarket.activity.LoginActivity;
import com.example.timemarket.activity.MainActivity;
import com.example.timemarket.threads.ThreadUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MyTimeTest extends ServerTestBase {
	static final long DAY = 86400000L;

	/** The app's requests have all been answered and their replies handled. */
	static boolean appIdle() {
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			for (StackTraceElement e : st) if (e.getClassName().equals(ThreadUtil.class.getName())) return false;
		return true;
	}

	/** Publishes 10:00-12:00 on the day this many days from today, as the current user. */
	static int slot(int days, int price) throws Exception {
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + days * DAY));
		JSONObject jo = call(ThreadUtil.PUBLISH, "startTime", day + "08", "endTime", day + "11", "comment", "一起喝咖啡",
				"province", "10", "city", "0", "area", "0", "parea", "文三路", "price", price + "", "skill", "0,104");
		assertEquals(0, jo.getInt("error"));
		return jo.getInt("productid");
	}

	/** A signed-up user and his session. */
	static class U {
		final int id = LoginActivity.userId;
		final String token = LoginActivity.token;
	}

	/** A new user with this much money; he is the current user. */
	static U user(int money) throws Exception {
		if (money > 0) userWithMoney(money);
		else register(newPhone(), "male");
		return new U();
	}

	static void as(U u) {
		LoginActivity.token = u.token;
		LoginActivity.userId = u.id;
	}

	static void choose(U seller, int product, U buyer) throws Exception {
		as(seller);
		assertEquals(0, error(ThreadUtil.AFFIRMWINNER, "buyerid", buyer.id + "", "productid", product + ""));
	}

	static void bid(U buyer, int product, int price) throws Exception {
		as(buyer);
		assertEquals(0, error(ThreadUtil.POSTTOBUY, "productid", product + "", "price", price + ""));
	}

	/** Logs the user in and opens the my-time tab, as the app does after login. */
	static MainActivity myTime(U u) throws Exception {
		as(u);
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.ll_time).performClick();
		waitFor(() -> appIdle() && ((ListView) m.findViewById(R.id.lv_selltimes)).getAdapter() != null);
		return m;
	}

	static View row(MainActivity m, int list, int i) {
		ListView lv = m.findViewById(list);
		return lv.getAdapter().getView(i, null, lv);
	}

	static String text(View row, int id) {
		TextView tv = row.findViewById(id);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	static View cell(View row, int i) {
		GridView gv = row.findViewById(R.id.gv_selltime_bidder);
		return gv.getAdapter().getView(i, null, gv);
	}

	@Test
	public void mySlotsInOrderWithBiddersAndState() throws Exception {
		U b1 = user(1000), b2 = user(1000), seller = user(0);
		int open = slot(1, 100), chosen = slot(1, 100), empty = slot(1, 80);
		server.advanceClock(-3 * DAY);
		int closed = slot(-2, 100), paid = slot(-2, 100);
		bid(b1, closed, 100);
		bid(b1, paid, 100);
		choose(seller, paid, b1);
		server.advanceClock(3 * DAY);
		bid(b1, open, 100);
		bid(b1, chosen, 120);
		bid(b2, chosen, 150);
		choose(seller, chosen, b2);
		assertEquals(0, error(ThreadUtil.SUBMITSELF, "productid", closed + ""));

		MainActivity m = myTime(seller);
		ListView lv = m.findViewById(R.id.lv_selltimes);
		assertEquals(5, lv.getCount());
		View row = row(m, R.id.lv_selltimes, 0);
		assertEquals("2人竞拍", text(row, R.id.tv_autctioner));
		assertEquals("(目前最高价150元)", text(row, R.id.tv_maxPrice));
		assertEquals("您已选定中标人，记得准时赴约哦~", text(row, R.id.tv_selling_result));
		assertEquals(View.VISIBLE, cell(row, 1).findViewById(R.id.iv_new).getVisibility());
		assertEquals("150元", text(cell(row, 1), R.id.tv_bid_price));
		row = row(m, R.id.lv_selltimes, 1);
		assertEquals("1人竞拍", text(row, R.id.tv_autctioner));
		assertEquals("快点选定中标人吧，花儿都谢啦~", text(row, R.id.tv_selling_result));
		row = row(m, R.id.lv_selltimes, 2);
		assertEquals("耐心等等，竞拍者正快马加鞭赶来！", text(row, R.id.tv_selling_result));
		assertEquals(View.GONE, row.findViewById(R.id.gv_selltime_bidder).getVisibility());
		assertEquals("收款成功，请查看钱包", text(row(m, R.id.lv_selltimes, 3), R.id.tv_status));
		assertEquals("交易关闭", text(row(m, R.id.lv_selltimes, 4), R.id.tv_status));
	}
}
