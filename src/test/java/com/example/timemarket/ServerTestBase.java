/*
 * Runs a TimeMarketServer for each test class and drives it through the app's own ThreadUtil jobs
 * under Robolectric's main looper. run() starts a job on a thread, joins it and idles the looper
 * so the recorder handler captures the reply; call() builds the request and unwraps that reply.
 * register() stores the new user's token and id in LoginActivity, which every later request uses,
 * so tests switch users by swapping LoginActivity.token.
 */
package com.example.timemarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.example.timemarket.activity.LoginActivity;
import com.example.timemarket.server.TimeMarketServer;
import com.example.timemarket.threads.ThreadUtil;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** Starts the in-process server for a test class; actions through ThreadUtil as the app sends them. */
public abstract class ServerTestBase {
	protected static TimeMarketServer server;
	/**
	 * Counter behind newPhone; static for the whole run, so phones stay distinct even though each
	 * class starts a new server.
	 */
	protected static int phones;
	/**
	 * Last message the recorder saw; run() clears it first, so it stays null if the job posts
	 * nothing.
	 */
	private static Message got;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TimeMarketServer();
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Idles the main looper until done() holds, while the app's threads talk to the server. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		// 500 rounds of at least 20 ms each give up after roughly 10 seconds or more.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Does what the user does, then waits until the requests it started are answered and handled. */
	protected static void andWait(Runnable action) throws Exception {
		// New threads are found by comparing live-thread snapshots before and after the action; a
		// thread that starts and ends within the action is in neither set and needs no wait.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		action.run();
		List<Thread> started = new ArrayList<>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		waitFor(() -> started.stream().noneMatch(Thread::isAlive));
		// One more idle delivers what those threads posted just before ending.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user presses and lets go of the back key. */
	protected static void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Runs one job on its own thread as the app does and returns the message its handler gets. */
	protected static Message run(Runnable job) throws Exception {
		got = null;
		Thread t = new Thread(job);
		t.start();
		// join comes before idling because the reply must be posted before the looper is drained,
		// or got would still be null.
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	protected static Handler recorder() {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				// Message.obtain copies the message, since the original is recycled after
				// handleMessage returns.
				got = Message.obtain(m);
			}
		};
	}

	/** Runs one action through ThreadUtil and returns the reply. */
	protected static JSONObject call(int action, Object... kv) throws Exception {
		JSONObject send = new JSONObject();
		// Arguments alternate key and value, so call(A, "forget", "0") sends {"forget":"0"}; an
		// odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) send.put((String) kv[i], kv[i + 1]);
		Message m = run(new ThreadUtil(recorder(), send, action));
		// Any what other than 1 fails the test; the reply's JSON text is read from the data key.
		assertEquals(1, m.what);
		return new JSONObject(m.getData().getString("data"));
	}

	protected static int error(int action, Object... kv) throws Exception {
		return call(action, kv).getInt("error");
	}

	protected static String sha1(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Lowercase hex, two digits per byte, so the result is 40 characters.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** The last day of 1990: a birthday still to come on every other day of the year. */
	protected static long lateBirthday() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(1990, Calendar.DECEMBER, 31);
		return c.getTimeInMillis();
	}

	/** The age in full years of one born on lateBirthday(). */
	protected static int lateBirthdayAge() {
		Calendar c = Calendar.getInstance();
		// getActualMaximum gives 365 or 366, so leap years count; only on the year's last day has
		// this year's birthday passed, giving the current year minus 1990, and on every other day
		// the current year minus 1991.
		return c.get(Calendar.YEAR) - (c.get(Calendar.DAY_OF_YEAR) == c.getActualMaximum(Calendar.DAY_OF_YEAR) ? 1990 : 1991);
	}

	protected static String newPhone() {
		// Seven fixed digits and a four-digit zero-padded counter, so the third call ends in 0003
		// and substring(7) yields that counter.
		return String.format("1380000%04d", ++phones);
	}

	/** Asks for an SMS code as the app does and returns the code the phone got. */
	protected static String sms(String phone, String forget) throws Exception {
		JSONObject jo = call(ThreadUtil.GETSMS, "telephone", phone, "forget", forget);
		assertEquals(0, jo.getInt("error"));
		return server.smsTo(phone);
	}

	/** Registers a new user (password "abc123") and makes it the current one; returns its id. */
	protected static int register(String phone, String sex) throws Exception {
		JSONObject jo = call(ThreadUtil.REGISTER, "telephone", phone, "nickname", "用户" + phone.substring(7), "sex", sex,
				"checkcode", sms(phone, "0"), "password", sha1("abc123"));
		assertEquals(0, jo.getInt("error"));
		LoginActivity.token = jo.getString("token");
		return LoginActivity.userId = jo.getInt("userid");
	}

	/** A new current user with this much money, recharged through a payment the billing side marks paid. */
	protected static int userWithMoney(int money) throws Exception {
		int id = register(newPhone(), "female");
		// The payment is marked paid on the server before RECHARGE is sent.
		server.markPaid(id, money);
		assertEquals(0, error(ThreadUtil.RECHARGE, "money", money + "", "alipay", "pay" + id + "@example.com"));
		return id;
	}

	/**
	 * A seller with two slots, and a buyer (the current user afterwards) who paid in 500, bid 150 on
	 * one, which the seller chose him for, and 120 on the other, then asked to withdraw 100.
	 * Returns the seller's nickname.
	 */
	protected static String buyerWithBids() throws Exception {
		String phone = newPhone();
		register(phone, "male");
		String sellerToken = LoginActivity.token;
		int won = publish(10, 0, 100, "0"), open = publish(10, 0, 100, "1");
		int buyer = userWithMoney(500);
		String buyerToken = LoginActivity.token;
		assertEquals(0, error(ThreadUtil.POSTTOBUY, "productid", won + "", "price", "150"));
		assertEquals(0, error(ThreadUtil.POSTTOBUY, "productid", open + "", "price", "120"));
		LoginActivity.token = sellerToken;
		// Choosing the winner goes out with the seller's token, so the token is switched back for
		// this one request.
		assertEquals(0, error(ThreadUtil.AFFIRMWINNER, "buyerid", buyer + "", "productid", won + ""));
		LoginActivity.token = buyerToken;
		assertEquals(0, error(ThreadUtil.DEPOSIT, "alipay", "pay" + buyer + "@example.com", "money", "100"));
		return "用户" + phone.substring(7);
	}

	/** Publishes tomorrow 10:00-12:00 in the given province and city as the current user; returns the product id. */
	protected static int publish(int province, int city, int price, String skill) throws Exception {
		// Tomorrow's date as yyyyMMdd; 08 and 11 are indexes into Constant.StartTimes and
		// EndTimes, that is 10:00 and 12:00.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86400000L));
		JSONObject jo = call(ThreadUtil.PUBLISH, "startTime", day + "08", "endTime", day + "11", "comment", "一起喝咖啡",
				"province", province + "", "city", city + "", "area", "0", "parea", "文三路", "price", price + "", "skill", skill);
		assertEquals(0, jo.getInt("error"));
		return jo.getInt("productid");
	}
}
