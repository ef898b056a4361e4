/*
 * Drives the my-time tab of MainActivity against the server from ServerTestBase. Helpers create
 * users, publish slots, bid and choose winners through direct server calls, then open the tab as
 * one user and read the rows its adapters build. To make slots that have already started, a test
 * moves the server clock back, acts, and moves it forward again; a static sum of all shifts lets
 * the @After hook undo them. Screens are read only after no app thread is inside ThreadUtil and
 * the loading bar is gone. Reminders are checked through Robolectric's AlarmManager shadow.
 */
package com.example.timemarket.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import static android.app.Activity.RESULT_OK;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.ServerTestBase;
import com.example.timemarket.activity.AllBuyersActivity;
import com.example.timemarket.activity.BidWinnerSelectionActivity;
import com.example.timemarket.activity.LoginActivity;
import com.example.timemarket.activity.MainActivity;
import com.example.timemarket.bean.Product;
import com.example.timemarket.threads.ThreadUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MyTimeTest extends ServerTestBase {
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000.
	 */
	static final long DAY = 86400000L;

	/** The app's requests have all been answered and their replies handled. */
	static boolean appIdle() {
		// Scans the stacks of every live thread, so threads the app started are seen without a
		// reference to them; any frame in ThreadUtil means a request or its reply handling is
		// still in progress.
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			for (StackTraceElement e : st) if (e.getClassName().equals(ThreadUtil.class.getName())) return false;
		return true;
	}

	/**
	 * Net shift of the server clock in the current test, e.g. -3 days then +3 days sums to 0.
	 */
	static long shifted;

	/** Moves the server's clock; each test leaves it as it found it. */
	static void clock(long ms) {
		server.advanceClock(ms);
		shifted += ms;
	}

	@After
	public void clockBack() {
		// clock(-shifted) adds -shifted to the sum, which leaves it at 0, so the next test starts
		// with both the server and the counter unshifted.
		clock(-shifted);
	}

	/** Publishes 10:00-12:00 on the day this many days from today, as the current user. */
	static int slot(int days, int price) throws Exception {
		// The day comes from the device clock, not the server's, so after clock(-3 * DAY) a slot
		// dated two days back is still ahead of the server's now. days * DAY is computed as a
		// long, so the product cannot overflow int.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + days * DAY));
		JSONObject jo = call(ThreadUtil.PUBLISH, "startTime", day + "08", "endTime", day + "11", "comment", "一起喝咖啡",
				"province", "10", "city", "0", "area", "0", "parea", "文三路", "price", price + "", "skill", "0,104");
		assertEquals(0, jo.getInt("error"));
		// The returned product id is what bid, choose and alarms take.
		return jo.getInt("productid");
	}

	/** A signed-up user and his session. */
	static class U {
		/**
		 * Copies LoginActivity's statics when constructed, so a U must be made right after the
		 * register call that set them.
		 */
		final int id = LoginActivity.userId;
		final String token = LoginActivity.token;
	}

	/** A new user with this much money; he is the current user. */
	static U user(int money) throws Exception {
		// Either way the new user's session is left in LoginActivity, which the U constructor then
		// captures.
		if (money > 0) userWithMoney(money);
		else register(newPhone(), "male");
		return new U();
	}

	static void as(U u) {
		// Requests go out as whoever these statics name, so each helper calls as first: the
		// previous helper may have left another user current.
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
		// setup() runs the activity through create, start and resume; the click then switches to
		// the my-time tab, which starts its load.
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.ll_time).performClick();
		// Both conditions are needed: the bar alone could read GONE before the request has even
		// started.
		waitFor(() -> appIdle() && m.findViewById(R.id.pb_sell).getVisibility() == View.GONE);
		return m;
	}

	static View row(MainActivity m, int list, int i) {
		ListView lv = m.findViewById(list);
		// Builds a fresh row with no convertView, so it reflects the adapter's current data
		// whether or not the ListView has laid that row out.
		return lv.getAdapter().getView(i, null, lv);
	}

	static String text(View row, int id) {
		TextView tv = row.findViewById(id);
		// A hidden TextView reads as "", so asserting "" covers both empty and hidden text.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	static View cell(View row, int i) {
		GridView gv = row.findViewById(R.id.gv_selltime_bidder);
		return gv.getAdapter().getView(i, null, gv);
	}

	@Test
	public void mySlotsInOrderWithBiddersAndState() throws Exception {
		// The seller is made last, so his session is current when slot() publishes below.
		U b1 = user(1000), b2 = user(1000), seller = user(0);
		int open = slot(1, 100), chosen = slot(1, 100), empty = slot(1, 80);
		// With the server three days behind, slots dated two days ago can still be published, bid
		// on and chosen; once the clock returns they have already started.
		clock(-3 * DAY);
		int closed = slot(-2, 100), paid = slot(-2, 100);
		bid(b1, closed, 100);
		bid(b1, paid, 100);
		choose(seller, paid, b1);
		clock(3 * DAY);
		bid(b1, open, 100);
		bid(b1, chosen, 120);
		bid(b2, chosen, 150);
		choose(seller, chosen, b2);
		// Runs as the seller, whom the preceding choose left current.
		assertEquals(0, error(ThreadUtil.SUBMITSELF, "productid", closed + ""));

		MainActivity m = myTime(seller);
		ListView lv = m.findViewById(R.id.lv_selltimes);
		assertEquals(5, lv.getCount());
		// By the assertions below the rows come as: chosen, open, empty, paid, closed.
		View row = row(m, R.id.lv_selltimes, 0);
		assertEquals("2人竞拍", text(row, R.id.tv_autctioner));
		assertEquals("(目前最高价150元)", text(row, R.id.tv_maxPrice));
		assertEquals("您已选定中标人，记得准时赴约哦~", text(row, R.id.tv_selling_result));
		// Cell 1 holds b2's 150 bid, the chosen winner, and shows the iv_new mark.
		assertEquals(View.VISIBLE, cell(row, 1).findViewById(R.id.iv_new).getVisibility());
		assertEquals("150元", text(cell(row, 1), R.id.tv_bid_price));
		row = row(m, R.id.lv_selltimes, 1);
		assertEquals("1人竞拍", text(row, R.id.tv_autctioner));
		assertEquals("快点选定中标人吧，花儿都谢啦~", text(row, R.id.tv_selling_result));
		row = row(m, R.id.lv_selltimes, 2);
		assertEquals("耐心等等，竞拍者正快马加鞭赶来！", text(row, R.id.tv_selling_result));
		// With no bidders the grid of bidder cells is hidden.
		assertEquals(View.GONE, row.findViewById(R.id.gv_selltime_bidder).getVisibility());
		assertEquals("收款成功，请查看钱包", text(row(m, R.id.lv_selltimes, 3), R.id.tv_status));
		assertEquals("交易关闭", text(row(m, R.id.lv_selltimes, 4), R.id.tv_status));
	}

	static void biddingTab(MainActivity m) throws Exception {
		((TabWidget) m.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		waitFor(() -> appIdle() && m.findViewById(R.id.pb_bidding).getVisibility() == View.GONE);
	}

	@Test
	public void myBidsWithMyPriceAndResult() throws Exception {
		U other = user(1000), me = user(1000), seller = user(0);
		int won = slot(1, 100), lost = slot(1, 100), open = slot(1, 100);
		bid(me, won, 120);
		bid(me, lost, 110);
		bid(other, lost, 130);
		bid(me, open, 100);
		choose(seller, won, me);
		choose(seller, lost, other);

		MainActivity m = myTime(me);
		biddingTab(m);
		assertEquals(3, ((ListView) m.findViewById(R.id.lv_biddingtimes)).getCount());
		// Rows come as: lost, won, open, by the prices asserted.
		View row = row(m, R.id.lv_biddingtimes, 0);
		assertEquals("唱歌,游泳", text(row, R.id.tv_skill));
		assertEquals("(我的竞价110元)", text(row, R.id.tv_maxPrice));
		assertEquals("竞拍失败", text(row, R.id.tv_status));
		assertEquals("对手太过凶悍，您已落败。", text(row, R.id.tv_bidding_result));
		row = row(m, R.id.lv_biddingtimes, 1);
		assertEquals("(我的竞价120元)", text(row, R.id.tv_maxPrice));
		assertEquals("哇咔咔！您中标啦！", text(row, R.id.tv_bidding_result));
		assertEquals("卖家选择中，耐心等待哦~", text(row(m, R.id.lv_biddingtimes, 2), R.id.tv_bidding_result));
	}

	/** Taps the bidder's cell in the slot's row, then chooses him on his page; returns that page. */
	static BidWinnerSelectionActivity chooseOnScreen(MainActivity m, int slotRow, int bidder) throws Exception {
		View row = row(m, R.id.lv_selltimes, slotRow);
		GridView gv = row.findViewById(R.id.gv_selltime_bidder);
		// Position and id are both the bidder's index in the grid.
		gv.performItemClick(cell(row, bidder), bidder, bidder);
		// Robolectric records the start instead of launching it, so the page is built by hand from
		// the captured intent.
		ShadowActivity.IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
		ActivityController<BidWinnerSelectionActivity> c = Robolectric.buildActivity(BidWinnerSelectionActivity.class, started.intent).setup();
		BidWinnerSelectionActivity page = c.get();
		// The page has loaded once its nickname is non-empty.
		waitFor(() -> appIdle() && ((TextView) page.findViewById(R.id.tv_nickname)).length() > 0);
		page.findViewById(R.id.btn_selectbidwinner).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The page finishes only after the server has answered the confirmed choice.
		waitFor(() -> appIdle() && page.isFinishing());
		// Hands the page's result back to MainActivity, as the system would, so the seller's list
		// refreshes.
		shadowOf(m).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		return page;
	}

	/** Alarms whose reminder is of this kind ("hammer", "appointment", "safe", "affirm") and request code, by time. */
	static List<Long> alarms(String kind, int code) {
		List<Long> times = new ArrayList<>();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Each alarm's PendingIntent holds an intent whose data URI has the kind as host and the
		// code as first path segment; a host of "appointment" with first segment "11" matches
		// alarms("appointment", 11).
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Uri data = shadowOf(a.operation).getSavedIntent().getData();
			if (data.getHost().equals(kind) && data.getPathSegments().get(0).equals(code + "")) times.add(a.getTriggerAtMs());
		}
		// Sorted ascending, so the expected lists do not depend on the order alarms were set.
		Collections.sort(times);
		return times;
	}

	@Test
	public void chooseAWinnerFromTheGrid() throws Exception {
		U x = user(1000), y = user(1000), seller = user(0);
		int p = slot(1, 100);
		bid(x, p, 120);
		bid(y, p, 150);
		as(x);
		// Gives x the birthday whose age the winner page must show.
		assertEquals(0, error(ThreadUtil.USERINFOUPDATE, "birthday", lateBirthday() + ""));
		MainActivity m = myTime(seller);
		long start = ((Product) ((ListView) m.findViewById(R.id.lv_selltimes)).getAdapter().getItem(0)).getStartTime();

		// Cell 0 is x, whose 120 bid the page shows below.
		String name = text(cell(row(m, R.id.lv_selltimes, 0), 0), R.id.tv_bid_winner_name);

		BidWinnerSelectionActivity page = chooseOnScreen(m, 0, 0);
		assertEquals(name + "的个人主页", text(page.getWindow().getDecorView(), R.id.tv_title_nickname));
		assertEquals("120元", text(page.findViewById(R.id.rl_bottom), R.id.tv_price));
		assertEquals(lateBirthdayAge() + "", text(page.getWindow().getDecorView(), R.id.tv_age));
		assertEquals(RESULT_OK, shadowOf(page).getResultCode());
		View row = row(m, R.id.lv_selltimes, 0);
		assertEquals("您已选定中标人，记得准时赴约哦~", text(row, R.id.tv_selling_result));
		assertEquals(View.VISIBLE, cell(row, 0).findViewById(R.id.iv_new).getVisibility());
		as(y);
		JSONObject wallet = call(ThreadUtil.QUERYBALANCE);
		// y lost, so his whole 1000 is available again and nothing stays held for bidding.
		assertEquals(1000, wallet.getDouble("availableMoney"), 0);
		assertEquals(0, wallet.getDouble("biddingMoney"), 0);
		// Thirty minutes: 30 × 60 × 1000 = 1,800,000 ms.
		long half = 30 * 60 * 1000;
		// Five appointment reminders, every 30 minutes from two hours before the start up to the
		// start.
		assertEquals(Arrays.asList(start - 4 * half, start - 3 * half, start - 2 * half, start - half, start), alarms("appointment", 11));
		assertEquals(Arrays.asList(start + half), alarms("safe", 12));
		assertEquals(Arrays.asList(start + 4 * half), alarms("affirm", 13));
	}

	@Test
	public void allBuyersBehindTheLastCell() throws Exception {
		List<U> buyers = new ArrayList<>();
		// Nine bidders, one more than the grid shows.
		for (int i = 0; i < 9; i++) buyers.add(user(1000));
		U seller = user(0);
		int p = slot(1, 100);
		// Buyer i bids 100 + i, so buyer 8 bids 108.
		for (int i = 0; i < 9; i++) bid(buyers.get(i), p, 100 + i);
		MainActivity m = myTime(seller);
		View row = row(m, R.id.lv_selltimes, 0);
		GridView gv = row.findViewById(R.id.gv_selltime_bidder);
		// Eight cells: seven bidders and, at index 7, the cell that opens the full list.
		assertEquals(8, gv.getAdapter().getCount());
		assertEquals("更多", text(cell(row, 7), R.id.tv_bid_winner_name));
		gv.performItemClick(cell(row, 7), 7, 7);

		AllBuyersActivity all = Robolectric.buildActivity(AllBuyersActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		ListView lv = all.findViewById(R.id.lv_buyers);
		assertEquals(9, lv.getCount());
		View last = lv.getAdapter().getView(8, null, lv);
		assertEquals("108元", text(last, R.id.tv_bid_price));
		lv.performItemClick(last, 8, 8);
		Intent his = shadowOf(all).getNextStartedActivity();
		// The full list opens the tapped buyer's page by his user id.
		assertEquals(buyers.get(8).id, his.getIntExtra("userid", 0));
		BidWinnerSelectionActivity page = Robolectric.buildActivity(BidWinnerSelectionActivity.class, his).setup().get();
		waitFor(() -> appIdle() && ((TextView) page.findViewById(R.id.tv_nickname)).length() > 0);
		assertEquals(text(last, R.id.tv_bidder_name), text(page.getWindow().getDecorView(), R.id.tv_nickname));
		// A page opened from the full list hides its bottom bar.
		assertEquals(View.GONE, page.findViewById(R.id.rl_bottom).getVisibility());
	}

	/**
	 * Leaves u as the current user.
	 */
	static double balance(U u) throws Exception {
		as(u);
		return call(ThreadUtil.QUERYBALANCE).getDouble("availableMoney");
	}

	@Test
	public void afterTheMeetingRowsConfirmAndSellerIsPaid() throws Exception {
		U x = user(1000), y = user(1000), z = user(1000), seller = user(0);
		clock(-3 * DAY);
		// All three start two days before today, so all are past once the clock returns.
		int met = slot(-2, 100), unchosen = slot(-2, 100), forgotten = slot(-2, 100);
		bid(x, met, 200);
		bid(y, unchosen, 150);
		bid(z, forgotten, 150);
		choose(seller, met, x);
		clock(3 * DAY);

		// A bidder's row of a slot that started without a winner confirms it (SUBMITOTHER).
		MainActivity m = myTime(z);
		biddingTab(m);
		// Copied for the lambda below.
		MainActivity z1 = m;
		andWait(() -> assertEquals("交易关闭", text(row(z1, R.id.lv_biddingtimes, 0), R.id.tv_status)));
		assertEquals(1000, balance(z), 0);
		// So does the seller's row (SUBMITSELF); the met slot was paid less the 15% fee.
		MainActivity s1 = myTime(seller);
		andWait(() -> row(s1, R.id.lv_selltimes, 0));
		assertEquals(1000, balance(y), 0);
		// The seller gets the 200 bid less 15%: 200 × 0.85 = 170; the delta absorbs floating-point
		// error.
		assertEquals(170, balance(seller), 0.001);
		// x paid his 200 bid out of 1000.
		assertEquals(800, balance(x), 0);
	}

	@Test
	public void deleteClosedRecordsFromBothLists() throws Exception {
		U x = user(1000), y = user(1000), seller = user(0);
		clock(-3 * DAY);
		int p = slot(-2, 100);
		bid(x, p, 200);
		bid(y, p, 150);
		choose(seller, p, x);
		// The meeting is over, but the server settles it only a day later: 620 until then.
		clock(DAY + DAY / 2);
		MainActivity m = myTime(seller);
		ListView lv = m.findViewById(R.id.lv_selltimes);
		View delete = row(m, R.id.lv_selltimes, 0).findViewById(R.id.iv_delete);
		andWait(delete::performClick);
		assertEquals("数据更新中，请第二天进行删除", ShadowToast.getTextOfLatestToast());
		assertEquals(1, lv.getCount());
		// The two shifts of 1.5 days undo the -3 days, so the slot is now two days past and the
		// @After hook has nothing left to undo.
		clock(DAY + DAY / 2);
		andWait(delete::performClick);
		// This time the delete goes through and the row is gone.
		assertEquals(0, lv.getCount());

		m = myTime(y);
		biddingTab(m);
		View row = row(m, R.id.lv_biddingtimes, 0);
		assertEquals("卖家已选其他人", text(row, R.id.tv_status));
		andWait(row.findViewById(R.id.iv_delete)::performClick);
		assertEquals(0, ((ListView) m.findViewById(R.id.lv_biddingtimes)).getCount());
	}

	@Test
	public void hammerRemindersWhileBiddersWaitGoneOnceChosen() throws Exception {
		U x = user(1000), seller = user(0);
		int empty = slot(1, 100), waiting = slot(1, 100);
		bid(x, waiting, 100);
		MainActivity m = myTime(seller);
		// Row 0 is the waiting slot, the one chooseOnScreen picks below.
		long start = ((Product) ((ListView) m.findViewById(R.id.lv_selltimes)).getAdapter().getItem(0)).getStartTime();
		List<Long> every30min = new ArrayList<>();
		// Nine reminders, every 30 minutes from four hours before the start up to the start,
		// oldest first to match the sorted alarms.
		for (int i = 8; i >= 0; i--) every30min.add(start - i * 30 * 60 * 1000L);
		// The request code of a hammer reminder is the product id.
		assertEquals(every30min, alarms("hammer", waiting));
		assertEquals(Collections.emptyList(), alarms("hammer", empty));
		chooseOnScreen(m, 0, 0);
		// Choosing a winner cancels all of the slot's hammer reminders.
		assertEquals(Collections.emptyList(), alarms("hammer", waiting));
	}
}
