/*
 * Runs the home feed, banners, filter, seller pages, bidding and publishing screens against the
 * server from ServerTestBase. Users and slots are made through direct server calls; MainActivity
 * is then built with the location statics set, and its home fragment's view is driven by clicks,
 * scrolls and synthetic drags. Activities the app starts are captured from Robolectric's shadows
 * and built by hand from their intents, and polls wait until the asynchronous loads have reached
 * the views. Each test uses its own province, so a feed shows only that test's slots, and the
 * @After hook restores the statics.
 */
package com.example.timemarket.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.ServerTestBase;
import com.example.timemarket.activity.BiddingActivity;
import com.example.timemarket.activity.MainActivity;
import com.example.timemarket.activity.PhotoesScanActivity;
import com.example.timemarket.activity.PublishMytimeActivity;
import com.example.timemarket.activity.RechargeActivity;
import com.example.timemarket.activity.SavePicPopupWindow;
import com.example.timemarket.activity.ShowBigImage;
import com.example.timemarket.activity.UserInterfaceActivity;
import com.example.timemarket.banner.TestFragment;
import com.example.timemarket.bean.Banner;
import com.example.timemarket.bean.FormFile;
import com.example.timemarket.bean.Product;
import com.example.timemarket.constant.MyApplication;
import com.example.timemarket.dialog.FilterPopupWindow;
import com.example.timemarket.threads.ThreadUtil;
import com.example.timemarket.threads.UploadFileThread;
import com.example.timemarket.views.BannerViewPager;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import kankan.wheel.widget.WheelView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvanix.ui.HorizontalListView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeMarketTest extends ServerTestBase {

	/** The location and the publish flag are statics: later test classes start from the app's defaults. */
	@After
	public void resetStatics() {
		MyApplication.int_province = MyApplication.int_city = -1;
		MainActivity.canPublish = false;
	}

	/** Starts MainActivity as the current user, located in this province's first city; returns the home tab's view. */
	private static View home(int province) throws Exception {
		// These statics must be set before buildActivity, which is when the feed is first loaded
		// for this location.
		MyApplication.int_province = province;
		MyApplication.int_city = 0;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Searches the fragments added during setup for the home tab; if none is found, an
		// AssertionError fails the test.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof HomeActivity) return f.getView();
		}
		throw new AssertionError("no home tab");
	}

	/**
	 * The feed lays items out in two columns, so the loaded item count is the sum of both.
	 */
	private static int items(View home) {
		return ((LinearLayout) home.findViewById(R.id.layout01)).getChildCount()
				+ ((LinearLayout) home.findViewById(R.id.layout02)).getChildCount();
	}

	private static void drag(View v, float fromY, float toY) {
		// All four events share down time t with event times 50 ms apart: a down, two moves
		// through the midpoint, then an up. drag(v, 10, 800) passes through y 405 to 800, which
		// the pull-to-refresh view takes as a pull rather than a tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, (fromY + toY) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, toY, 0));
	}

	@Test
	public void browse() throws Exception {
		register(newPhone(), "female");
		// Twelve slots priced 50 to 61, published one after another by the same user.
		for (int i = 0; i < 12; i++) publish(1, 0, 50 + i, "1,100");
		register(newPhone(), "male");
		final View home = home(1);
		// The first page holds five items.
		waitFor(() -> items(home) == 5);
		LinearLayout col1 = (LinearLayout) home.findViewById(R.id.layout01);
		// Those five split three in the first column, two in the second.
		assertEquals(3, col1.getChildCount());
		View first = col1.getChildAt(0);
		assertTrue(((TextView) first.findViewById(R.id.tv_wfitem_nickname)).getText().toString().startsWith("用户"));
		assertEquals("看电影,跑步", ((TextView) first.findViewById(R.id.tv_wfitem_skill)).getText().toString());
		// The first item is the last slot published, priced 61.
		assertEquals("61元", ((TextView) first.findViewById(R.id.tv_price)).getText().toString());
		// The expected text starts with a space.
		assertEquals(" 2小时", ((TextView) first.findViewById(R.id.tv_totaltime)).getText().toString());

		ScrollView sv = (ScrollView) ((PullToRefreshScrollView) home.findViewById(R.id.ptrsview)).getRefreshableView();
		// Scrolls far past any content height to reach the bottom, which loads the next page.
		sv.scrollTo(0, 100000);
		waitFor(() -> items(home) == 10);
		sv.scrollTo(0, 200000);
		// The third page has only the two remaining slots.
		waitFor(() -> items(home) == 12);
		// five more from elsewhere in the province: first the rest of the part-shown page
		for (int i = 0; i < 5; i++) publish(1, 1, 70 + i, "1,100");
		sv.scrollTo(0, 300000);
		waitFor(() -> items(home) == 15);
		sv.scrollTo(0, 400000);
		// 12 + 5 = 17: every slot in the province is now loaded.
		waitFor(() -> items(home) == 17);

		// a refresh that the server does not answer, then the bottom of the list
		sv.scrollTo(0, 0);
		// With the server down the refresh gets no answer; the finally restarts it even if the
		// wait fails, so the rest of the test has a server.
		server.stop();
		try {
			drag(home.findViewById(R.id.ptrsview), 10, 800);
			waitFor(() -> "网络不太好哦，请检查~".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.start();
		}
		sv.scrollTo(0, 500000);
		// Runs the main looper's pending tasks so whatever the scroll started is handled before
		// the next step.
		shadowOf(Looper.getMainLooper()).idle();
		sv.scrollTo(0, 0);
		drag(home.findViewById(R.id.ptrsview), 10, 800);
		// A refresh with the server back shows only the first page of five again.
		waitFor(() -> items(home) == 5);
	}

	@Test
	public void banners() throws Exception {
		register(newPhone(), "male");
		publish(2, 0, 80, "300");
		final View home = home(2);
		final BannerViewPager pager = (BannerViewPager) home.findViewById(R.id.pager);
		waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
		assertEquals(View.VISIBLE, home.findViewById(R.id.banner).getVisibility());
		// Two banner pages come back from the server.
		assertEquals(2, pager.getAdapter().getCount());
		pager.getChildAt(0).performClick();
		Intent big = shadowOf((Activity) home.getContext()).getNextStartedActivity();
		assertEquals(ShowBigImage.class.getName(), big.getComponent().getClassName());
		final ImageView image = (ImageView) Robolectric.buildActivity(ShowBigImage.class, big).setup().get().findViewById(R.id.image);
		// Waits until the image has been downloaded and set as a bitmap.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

		// a banner page that the system recreates shows its banner again
		Banner banner = new Banner();
		banner.setUrl(server.getBase() + "banner2.png");
		// The part after "$" is what the click below must pass on as remotepath.
		banner.setAction("图$" + server.getBase() + "banner2.png");
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		// commitNow adds the fragment at once, so recreate has a fragment to save and restore.
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, TestFragment.newInstance(banner, 100)).commitNow();
		// recreate destroys the activity and builds it anew; the fragment is restored from saved
		// state, and its click must still carry the URL.
		host.recreate();
		host.get().getSupportFragmentManager().getFragments().get(0).getView().performClick();
		assertEquals(server.getBase() + "banner2.png", shadowOf(host.get()).getNextStartedActivity().getStringExtra("remotepath"));

		// a pager built in code turns its pages by itself too
		final BannerViewPager built = new BannerViewPager(home.getContext());
		built.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public boolean isViewFromObject(View v, Object o) {
				// Identity holds because instantiateItem returns the very view it added.
				return v == o;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int i) {
				View v = new View(container.getContext());
				container.addView(v);
				return v;
			}
		});
		// Both calls are needed for the pager to turn pages by itself.
		built.setCount(2);
		built.startScroll();
		// Polls until the pager has turned to page 1 by itself.
		waitFor(() -> built.getCurrentItem() == 1);
		// Stops the turning started above.
		built.destoryScroll();
	}

	/** Taps option i of a filter row (a FrameLayout of text and tick per option). */
	private static void choose(View popup, int row, int i) {
		((ViewGroup) ((ViewGroup) popup.findViewById(row)).getChildAt(i)).getChildAt(0).performClick();
	}

	private static String text(View v, int id) {
		// Unlike MyTimeTest's helper, this returns the text even when the view is hidden.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void filter() throws Exception {
		register(newPhone(), "male");
		// Three slots by a male user: 400 and 600 with one skill code each, and 400 with another.
		publish(3, 0, 400, "100");
		publish(3, 0, 600, "101");
		publish(3, 0, 400, "0");
		register(newPhone(), "female");
		// A fourth slot at 400, from a female user.
		publish(3, 0, 400, "102");
		final View home = home(3);
		waitFor(() -> items(home) == 4);
		// the up arrow closes the filter as the bar does
		home.findViewById(R.id.ll_filter).performClick();
		home.findViewById(R.id.ib_pull_down).performClick();
		// The popup is closed and the up arrow hidden again.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertEquals(View.GONE, home.findViewById(R.id.ib_pull_down).getVisibility());
		home.findViewById(R.id.ll_filter).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Option indices: sex 1, price 2, skill 2, as the condition labels below show.
		choose(popup, R.id.ll_sex, 1);
		choose(popup, R.id.ll_price, 2);
		choose(popup, R.id.ll_selectskill, 2);
		home.findViewById(R.id.btn_ok).performClick();
		assertEquals("男 100-500元 运动", text(home, R.id.tv_condition1) + " " + text(home, R.id.tv_condition2) + " " + text(home, R.id.tv_condition3));
		// Of four, the 600 slot fails the price range and the female's the sex; one male 400 slot
		// remains.
		waitFor(() -> items(home) == 1);
		assertEquals("400元", text(home, R.id.tv_price));
		assertEquals("跑步", text(home, R.id.tv_wfitem_skill));

		// a popup built with the activity alone opens as well
		assertTrue(new FilterPopupWindow((Activity) home.getContext()).getContentView() != null);
		// the next home screen's filter shows the choice and keeps it
		final View next = home(3);
		// The new feed first shows all four; the kept filter applies only once confirmed.
		waitFor(() -> items(next) == 4);
		next.findViewById(R.id.ll_filter).performClick();
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// In each option child 1 is the tick; the second sex option's tick is visible, so the
		// choice was kept.
		assertEquals(View.VISIBLE, ((ViewGroup) ((ViewGroup) popup.findViewById(R.id.ll_sex)).getChildAt(1)).getChildAt(1).getVisibility());
		next.findViewById(R.id.btn_ok).performClick();
		assertEquals("男 100-500元 运动", text(next, R.id.tv_condition1) + " " + text(next, R.id.tv_condition2) + " " + text(next, R.id.tv_condition3));
		waitFor(() -> items(next) == 1);
	}

	/** A seller with a profile, two photos (the first its avatar) and two slots in this province; returns the seller's id. */
	private static int seller(int province) throws Exception {
		int id = register(newPhone(), "female");
		// Sets home city, signature and birthday, all shown on the seller's page.
		assertEquals(0, error(ThreadUtil.USERINFOUPDATE, "homeCity", "杭州", "signature", "爱旅行", "birthday", lateBirthday() + ""));
		assertEquals(1, run(new UploadFileThread(recorder(), new FormFile[] {
				new FormFile(new File("stubs/server/data/banner1.png"), 0, true),
				new FormFile(new File("stubs/server/data/banner2.png"), 1, false) })).what);
		// Two slots: 100 first, then 200, each with its own skill code.
		publish(province, 0, 100, "0");
		publish(province, 0, 200, "300");
		return id;
	}

	/** Taps the first item of the home feed and opens the seller's page it starts. */
	private static UserInterfaceActivity openFirstItem(final View home) throws Exception {
		// Both of the seller's slots must be in the feed before the tap.
		waitFor(() -> items(home) == 2);
		((LinearLayout) home.findViewById(R.id.layout01)).getChildAt(0).performClick();
		Intent intent = shadowOf((Activity) home.getContext()).getNextStartedActivity();
		UserInterfaceActivity page = Robolectric.buildActivity(UserInterfaceActivity.class, intent).setup().get();
		final TabHost tabs = (TabHost) page.findViewById(R.id.th_auctions);
		// Waits until the page has made a tab for each of the seller's two slots.
		waitFor(() -> tabs.getTabWidget() != null && tabs.getTabWidget().getTabCount() == 2);
		return page;
	}

	@Test
	public void sellersPage() throws Exception {
		seller(4);
		register(newPhone(), "male");
		View home = home(4);
		UserInterfaceActivity page = openFirstItem(home);
		// The age appears both on the feed card and on the seller's page.
		assertEquals(lateBirthdayAge() + "", text(home, R.id.tv_wfitem_age));
		assertEquals(lateBirthdayAge() + "", text(page.getWindow().getDecorView(), R.id.tv_age));
		assertEquals("杭州", text(page.getWindow().getDecorView(), R.id.tv_city));
		assertEquals("爱旅行", text(page.getWindow().getDecorView(), R.id.tv_signature));
		TabHost tabs = (TabHost) page.findViewById(R.id.th_auctions);
		// Tab 1 is current at first; its bid screen proposes 200 in bid(), so it is the 200 slot.
		assertEquals(1, tabs.getCurrentTab());
		assertEquals("编程", text(tabs.getCurrentView(), R.id.tv_skill));
		assertEquals("竞拍她的时间", text(tabs.getCurrentView(), R.id.btn_bidding));

		HorizontalListView wall = (HorizontalListView) page.findViewById(R.id.hlv_photowall);
		assertEquals(2, wall.getAdapter().getCount());
		// Taps the second photo of the wall.
		wall.performItemClick(wall.getChildAt(1), 1, 1);
		Intent scan = shadowOf(page).getNextStartedActivity();
		PhotoesScanActivity gallery = Robolectric.buildActivity(PhotoesScanActivity.class, scan).setup().get();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewPager);
		// The gallery opens at the tapped photo.
		assertEquals(1, pager.getCurrentItem());
		View photo = null;
		// The pager keeps neighbouring pages as children; the one shown is the child whose left
		// edge equals the pager's scroll offset.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) photo = pager.getChildAt(i);
		}
		photo.performLongClick();
		Intent save = shadowOf(gallery).getNextStartedActivity();
		// The long press passes the photo's album URL to the save popup.
		assertTrue(save.getStringExtra("url").contains("timemart-album/"));
		SavePicPopupWindow saver = Robolectric.buildActivity(SavePicPopupWindow.class, save).setup().get();
		saver.findViewById(R.id.btn_take_photo).performClick();
		waitFor(() -> "保存图片成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the bid button of the page's current tab and opens the bidding screen with the balance shown. */
	private static BiddingActivity bidOnCurrentTab(UserInterfaceActivity page) throws Exception {
		TabHost tabs = (TabHost) page.findViewById(R.id.th_auctions);
		tabs.getCurrentView().findViewById(R.id.btn_bidding).performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		BiddingActivity bidding = Robolectric.buildActivity(BiddingActivity.class, intent).setup().get();
		final TextView balance = (TextView) bidding.findViewById(R.id.tv_balance);
		// The balance has loaded once its text ends in "元".
		waitFor(() -> balance.getText().toString().endsWith("元"));
		return bidding;
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the main looper's pending tasks, so what the click starts, such as a next dialog or
		// activity, exists on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bid() throws Exception {
		seller(5);
		// The buyer has 300 to bid with.
		userWithMoney(300);
		UserInterfaceActivity page = openFirstItem(home(5));
		final BiddingActivity bidding = bidOnCurrentTab(page);
		// The balance is shown with two decimals.
		assertEquals("300.00元", text(bidding.getWindow().getDecorView(), R.id.tv_balance));
		// The bid field starts at the slot's price.
		assertEquals("200", text(bidding.getWindow().getDecorView(), R.id.edit_auction));
		bidding.findViewById(R.id.btn_pay).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> bidding.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bidding).getResultCode());
		// Delivers the bidding screen's result to the page, as the system would, so the tab's
		// button updates.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		TabHost tabs = (TabHost) page.findViewById(R.id.th_auctions);
		Button button = (Button) tabs.getCurrentView().findViewById(R.id.btn_bidding);
		assertEquals("你已竞拍该时间", button.getText().toString());
		// Once bid on, the slot's button is disabled.
		assertFalse(button.isEnabled());

		// 100 left: the other slot's 100 is enough only for its minimum, 150 asks for a recharge
		tabs.setCurrentTab(0);
		final BiddingActivity second = bidOnCurrentTab(page);
		((EditText) second.findViewById(R.id.edit_auction)).setText("150");
		second.findViewById(R.id.btn_pay).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// The 150 bid exceeds the 100 left, so a second dialog reports it.
		assertEquals("余额不足", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming that dialog opens RechargeActivity.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RechargeActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static void wheel(View popup, int id, int item) {
		((WheelView) popup.findViewById(id)).setCurrentItem(item);
	}

	@Test
	public void publishTime() throws Exception {
		register(newPhone(), "male");
		MainActivity.canPublish = false;
		final View home = home(6);
		home.findViewById(R.id.ib_bidding).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
		// Publishing first requires a home city and an avatar, as the dialog asks.
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_message).contains("设置家乡城市并上传头像"));
		ShadowDialog.getLatestDialog().dismiss();

		// Setting both lets the next tap through.
		assertEquals(0, error(ThreadUtil.USERINFOUPDATE, "homeCity", "杭州"));
		assertEquals(1, run(new UploadFileThread(recorder(), new FormFile[] { new FormFile(new File("stubs/server/data/banner1.png"), 0, true) })).what);
		home.findViewById(R.id.ib_bidding).performClick();
		// peekNextStartedActivity does not consume the intent, so getNextStartedActivity can still
		// take it.
		waitFor(() -> shadowOf((Activity) home.getContext()).peekNextStartedActivity() != null);
		Intent intent = shadowOf((Activity) home.getContext()).getNextStartedActivity();
		assertEquals(PublishMytimeActivity.class.getName(), intent.getComponent().getClassName());
		PublishMytimeActivity publish = Robolectric.buildActivity(PublishMytimeActivity.class, intent).setup().get();
		// the back key asks before leaving
		pressBack(publish);
		assertFalse(publish.isFinishing());
		// Cancelling the dialog keeps the screen open.
		press(DialogInterface.BUTTON_NEGATIVE);

		publish.findViewById(R.id.tv_select_bidDate).performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 20); // in late December, a day of the next year
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar's months and DatePicker's both count from 0, so the values pass through
		// unchanged.
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		publish.findViewById(R.id.tv_select_bidtime).performClick();
		wheel(popup(), R.id.wv_startTime, 8);
		wheel(popup(), R.id.wv_endTime, 3);
		popup().findViewById(R.id.btn_ok).performClick();
		View screen = publish.getWindow().getDecorView();
		// The chosen wheel positions give this range.
		assertEquals("10:00~12:00", text(screen, R.id.tv_select_bidtime));
		assertEquals("(2小时)", text(screen, R.id.tv_interval));
		publish.findViewById(R.id.btn_publish).performClick();
		// An empty price stops publishing with a toast before any dialog.
		assertEquals("价格不能为空！", ShadowToast.getTextOfLatestToast());

		((EditText) publish.findViewById(R.id.edit_inputPrice)).setText("120");
		publish.findViewById(R.id.tv_select_address).performClick();
		wheel(popup(), R.id.wv_country, 10);
		wheel(popup(), R.id.wv_area, 1);
		popup().findViewById(R.id.btn_ok).performClick();
		((EditText) publish.findViewById(R.id.edit_area)).setText("文三路");
		publish.findViewById(R.id.tv_select_skill).performClick();
		// Each cell holds a view at child 0 that takes the click; row 0 column 2 and row 2 column
		// 1 are tapped.
		TableLayout table = (TableLayout) popup().findViewById(R.id.tl_skill);
		((ViewGroup) ((TableRow) table.getChildAt(0)).getChildAt(2)).getChildAt(0).performClick();
		((ViewGroup) ((TableRow) table.getChildAt(2)).getChildAt(1)).getChildAt(0).performClick();
		popup().findViewById(R.id.btn_ok).performClick();
		// The form lists the skills separated by a space, unlike the feed's comma.
		assertEquals("看电影 跑步", text(screen, R.id.tv_select_skill));
		((EditText) publish.findViewById(R.id.edit_desc)).setText("一起爬山");
		publish.findViewById(R.id.btn_publish).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> publish.isFinishing());
		// Publishing succeeded and the screen finished.
		assertEquals("恭喜您，您的时间已经发布成功", ShadowToast.getTextOfLatestToast());

		// Publishing starts MainActivity, which opens on tab 1, the my-time tab.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(publish).getNextStartedActivity()).setup().get();
		assertEquals(1, ((ViewPager) main.findViewById(R.id.tabpager)).getCurrentItem());
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Only the my-time fragment holds the list of sold slots.
			if (!(f instanceof MyTimeActivity)) continue;
			final ListView sold = (ListView) f.getView().findViewById(R.id.lv_selltimes);
			waitFor(() -> sold.getAdapter() != null && sold.getAdapter().getCount() == 1);
			SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd");
			// Only the calendar day is compared, so the start hour does not matter; the slot must
			// fall on the picked day even when that day is in the next year.
			assertEquals(ymd.format(day.getTime()), ymd.format(new Date(((Product) sold.getAdapter().getItem(0)).getStartTime())));
		}
	}
}
