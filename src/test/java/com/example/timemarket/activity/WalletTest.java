/*
 * Sets up a user with money through the base class's helpers, opens MyWalletActivity and follows
 * the intents its buttons start to the recharge, withdrawal and detail screens. The wallet fills
 * in its numbers from a server reply after the screen is shown, so every check first waits for the
 * balance or the list. Detail rows are rendered by calling the list's adapter directly, not by
 * reading the ListView's children.
 */
package com.example.timemarket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The wallet screens against the in-process server: balances, recharge, withdrawal and the detail lists. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest extends ServerTestBase {
	/** The wallet as the me tab's row starts it, once its balance reply is shown. */
	private static MyWalletActivity wallet() throws Exception {
		MyWalletActivity w = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
		TextView balance = w.findViewById(R.id.tv_balance);
		// The balance shows "0.00" until the server's reply is displayed, so this returns only for
		// a user whose balance text differs from that.
		waitFor(() -> !balance.getText().toString().equals("0.00"));
		return w;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks a view and starts the activity it asks for. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
		from.findViewById(id).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The unchecked cast holds because the line above has checked the intent's target class.
		return (T) Robolectric.buildActivity(screen, next).setup().get();
	}

	private static void toast(String expected) throws Exception {
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void balances() throws Exception {
		buyerWithBids();
		MyWalletActivity w = wallet();
		// The total balance is shown without decimals, while the bidding, blocked and withdrawal
		// figures keep ".0".
		assertEquals("500", text(w, R.id.tv_balance));
		assertEquals("130", text(w, R.id.tv_available_balance));
		assertEquals("120.0", text(w, R.id.tv_bidding_balance));
		assertEquals("150.0", text(w, R.id.tv_blocked_balance));
		assertEquals("100.0", text(w, R.id.tv_withraw_balance));
	}

	@Test
	public void recharge() throws Exception {
		int id = userWithMoney(100);
		RechargeActivity r = open(wallet(), R.id.btn_recharge, RechargeActivity.class);
		((EditText) r.findViewById(R.id.edit_account)).setText("me@example.com");
		((EditText) r.findViewById(R.id.edit_price)).setText("200");
		r.findViewById(R.id.btn_recharge_fromalipay).performClick();
		// Before the server has recorded a payment, the recharge is reported as not yet received.
		toast("充值未到账，请确认支付是否完成");
		server.markPaid(id, 200);
		r.findViewById(R.id.btn_recharge_fromalipay).performClick();
		toast("充值成功！");
		// After markPaid records 200, the second attempt succeeds and the available balance goes
		// from 100 to 300.
		assertEquals("300", text(wallet(), R.id.tv_available_balance));
	}

	@Test
	public void withdraw() throws Exception {
		int id = userWithMoney(300);
		WithdrawDeposit d = open(wallet(), R.id.btn_withdraw_deposit, WithdrawDeposit.class);
		EditText account = d.findViewById(R.id.edit_alipay_account), price = d.findViewById(R.id.edit_price);
		View request = d.findViewById(R.id.btn_request_withdraw);
		price.setText("150");
		request.performClick();
		// Each wrong input is rejected with its toast before any request: a missing account, 400
		// above the available 300, "12345678901" as an invalid amount, and 50 below the 100
		// minimum.
		assertEquals("请输入支付宝账号", ShadowToast.getTextOfLatestToast());
		account.setText("pay" + id + "@example.com");
		price.setText("400");
		request.performClick();
		assertEquals("对不起，您的可用余额不足", ShadowToast.getTextOfLatestToast());
		price.setText("12345678901");
		request.performClick();
		assertEquals("请输入正确的提现金额", ShadowToast.getTextOfLatestToast());
		price.setText("50");
		request.performClick();
		assertEquals("对不起，您提现的金额必须大于100元", ShadowToast.getTextOfLatestToast());
		price.setText("150");
		request.performClick();
		toast("提现成功！");
		MyWalletActivity w = wallet();
		// Withdrawing 150 of 300 leaves 150 available and shows 150.0 as being withdrawn.
		assertEquals("150", text(w, R.id.tv_available_balance));
		assertEquals("150.0", text(w, R.id.tv_withraw_balance));
	}

	/** Each row's label and amount, one line per row. */
	private static String rows(DetailActivity d) throws Exception {
		ListView lv = d.findViewById(R.id.lv_detail);
		// The list becomes visible once the detail reply has arrived.
		waitFor(() -> lv.getVisibility() == View.VISIBLE);
		ListAdapter a = lv.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for every position, so rows
			// outside the screen are read too.
			View row = a.getView(i, null, lv);
			sb.append(((TextView) row.findViewById(R.id.tv_lable)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.tv_price)).getText()).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void details() throws Exception {
		String nick = buyerWithBids();
		MyWalletActivity w = wallet();
		DetailActivity bidding = open(w, R.id.rl_join_bidding, DetailActivity.class);
		String bid = rows(bidding);
		assertEquals("参与竞拍中", text(bidding, R.id.tv_title));
		// The bidding list has a single row for the seller's item, with an amount of 120.
		assertTrue(bid, bid.startsWith("您竞拍了" + nick + "发布的") && bid.endsWith(" 120\n") && bid.split("\n").length == 1);
		String block = rows(open(w, R.id.rl_bidding_freeze, DetailActivity.class));
		assertTrue(block, block.startsWith("您中标了" + nick + "发布的") && block.endsWith(" 150\n") && block.split("\n").length == 1);
		assertEquals("您申请了提现 100\n", rows(open(w, R.id.rl_request_deposit, DetailActivity.class)));
		String all = rows(open(w, R.id.btn_detail, DetailActivity.class));
		String[] lines = all.split("\n");
		// The full detail list has five lines in this order: the withdrawal request, the won bid,
		// two running bids and the recharge. Money going out is shown with a minus sign.
		assertEquals(all, 5, lines.length);
		assertEquals("提现申请中 -100.0", lines[0]);
		assertTrue(all, lines[1].startsWith("您中标了" + nick) && lines[1].endsWith(" -150.0"));
		assertTrue(all, lines[2].startsWith("您正在竞拍" + nick) && lines[3].startsWith("您正在竞拍" + nick));
		assertEquals("充值 500.0", lines[4]);
	}
}
