/*
 * Runs two users against the test server. Each one signs in through LoginActivity, which also
 * signs in to EMChatManager, and then sends or reads messages through ChatActivity, the messages
 * tab and its ChatAllHistoryAdapter. Messages live in the EMChatManager singleton and peer
 * profiles in the MartDatabaseHelper cache, so switching users only takes another login() call.
 * Phones are recovered with lastPhone right after each register call, and user ids from register
 * or LoginActivity.userId.
 */
package com.example.timemarket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.example.timemarket.R;
import com.example.timemarket.ServerTestBase;
import com.example.timemarket.adapter.ChatAllHistoryAdapter;
import com.example.timemarket.bean.FormFile;
import com.example.timemarket.bean.MyUser;
import com.example.timemarket.fragment.MessageActivity;
import com.example.timemarket.database.MartDatabaseHelper;
import com.example.timemarket.threads.ThreadUtil;
import com.example.timemarket.threads.UploadFileThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Chat from the seller's page and the winner screen, the messages tab and its unread counts. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ServerTestBase {

	/**
	 * Formats the counter phones into an eleven-digit number; phones = 12 gives "13800000012". It
	 * is called right after register(newPhone(), …) to get that user's phone.
	 */
	private static String lastPhone() {
		return String.format("1380000%04d", phones);
	}

	/** Signs in through the login screen (which signs in to chat) and returns the MainActivity it opens. */
	private static Intent login(String phone) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_mobile)).setText(phone);
		((EditText) login.findViewById(R.id.edit_pwd)).setText("abc123");
		login.findViewById(R.id.btn_login).performClick();
		// Signing in finishes the login screen and makes the chat's current user equal to the
		// numeric user id as a string.
		waitFor(() -> login.isFinishing());
		assertEquals(LoginActivity.userId + "", EMChatManager.getInstance().getCurrentUser());
		// Callers that need the main screen build it from this intent; the others ignore it.
		return shadowOf(login).getNextStartedActivity();
	}

	private static ChatActivity open(Intent intent) {
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	private static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
		// Idling the main looper runs the posted work, so the list and the cleared input are up to
		// date when checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Signs in with this phone and sends these texts to another user through the chat screen. */
	private static void sendAs(String phone, int to, String... texts) throws Exception {
		login(phone);
		ChatActivity chat = open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("userId", to + "").putExtra("nickname", "对方"));
		// The texts are sent in order into the conversation keyed by the other user's id as a
		// string.
		for (String t : texts) send(chat, t);
	}

	/** The conversation list of the messages tab. */
	private static ListView conversations(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MessageActivity) return (ListView) f.getView().findViewById(R.id.list);
		}
		throw new AssertionError("no messages tab");
	}

	/** Opens the messages tab and returns its only row once it shows the other user's nickname. */
	private static View messagesRow(MainActivity main) throws Exception {
		main.findViewById(R.id.rl_message).performClick();
		ListView list = conversations(main);
		// Waits until the list has exactly one row and that row's nickname, fetched for the peer,
		// is filled in.
		waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.name).length() > 0);
		return list.getChildAt(0);
	}

	@Test
	public void chatOpensFromSellerPageAfterBiddingAndFromWinnerScreen() throws Exception {
		int seller = register(newPhone(), "female");
		String sellerPhone = lastPhone();
		int product = publish(10, 0, 20, "0");
		int buyer = userWithMoney(50);
		String buyerPhone = lastPhone();
		// The buyer bids 20 on the product, and error 0 means the bid was taken.
		assertEquals(0, error(ThreadUtil.POSTTOBUY, "productid", product + "", "price", "20"));

		login(buyerPhone);
		UserInterfaceActivity page = Robolectric.buildActivity(UserInterfaceActivity.class,
				new Intent().putExtra("userid", seller)).setup().get();
		waitFor(() -> text(page, R.id.tv_title_nickname).length() > 0);
		page.findViewById(R.id.ib_message).performClick();
		ChatActivity chat = open(shadowOf(page).getNextStartedActivity());
		// Without a nickname of their own, users show as "用户" plus the phone from index 7;
		// "13800000012" becomes "用户0012".
		assertEquals("用户" + sellerPhone.substring(7), text(chat, R.id.name));

		ListView list = (ListView) chat.findViewById(R.id.list);
		// An empty text sends nothing: the list stays empty and no message is stored in the
		// conversation.
		send(chat, "");
		assertEquals(0, list.getCount());
		assertEquals(0, EMChatManager.getInstance().getConversation(seller + "").getMsgCount());
		send(chat, "明天见");
		assertEquals(1, list.getCount());
		// A sent text clears the input and appears as the first row.
		assertEquals("", text(chat, R.id.et_sendmessage));
		assertEquals("明天见", text(list.getChildAt(0), R.id.tv_chatcontent));
		EMMessage stored = EMChatManager.getInstance().getConversation(seller + "").getLastMessage();
		assertEquals("明天见", ((TextMessageBody) stored.getBody()).getMessage());

		// the seller answers from the winner screen of that bidder
		login(sellerPhone);
		BidWinnerSelectionActivity winner = Robolectric.buildActivity(BidWinnerSelectionActivity.class,
				new Intent().putExtra("userid", buyer).putExtra("productid", product).putExtra("price", 20)
						.putExtra("startTime", System.currentTimeMillis() + 86400000L)).setup().get();
		waitFor(() -> text(winner, R.id.tv_nickname).length() > 0);
		winner.findViewById(R.id.ib_message).performClick();
		ChatActivity back = open(shadowOf(winner).getNextStartedActivity());
		assertEquals("用户" + buyerPhone.substring(7), text(back, R.id.name));
		ListView received = (ListView) back.findViewById(R.id.list);
		// The buyer's message is already in the seller's conversation, because both users share
		// the in-process EMChatManager.
		assertEquals(1, received.getCount());
		assertEquals("明天见", text(received.getChildAt(0), R.id.tv_chatcontent));
	}

	@Test
	public void messagesTabShowsPeerFromServerAndLastMessageWithEmoticons() throws Exception {
		int a = register(newPhone(), "female");
		String aPhone = lastPhone();
		File png = File.createTempFile("avatar", ".png");
		Files.write(png.toPath(), new byte[]{1, 2, 3});
		// Uploads a three-byte file as user a's avatar while a is still the signed-in user; the
		// thread's reply has what == 1.
		assertEquals(1, run(new UploadFileThread(recorder(), new FormFile[]{new FormFile(png, 0, true)})).what);
		// This user never chats; his empty conversation is bound to the row at the end to show an
		// uncached peer.
		int stranger = register(newPhone(), "male");
		register(newPhone(), "male");
		String bPhone = lastPhone();
		// register leaves LoginActivity.userId set to the last registered user, which here is b.
		int b = LoginActivity.userId;

		sendAs(aPhone, b, "你好", "好的[:D]");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, login(bPhone)).setup().get();
		View row = messagesRow(main);
		assertEquals("用户" + aPhone.substring(7), text(row, R.id.name));
		// Showing the row fetched a's profile from the server and stored it in the local database.
		MyUser cached = new MartDatabaseHelper(main).getUserById(a);
		assertEquals("用户" + aPhone.substring(7), cached.getNickName());
		assertTrue(cached.getAvatar().contains("timemart-avatar/"));
		ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
		// the image loader was given the cached avatar (the bitmap arrives later)
		assertEquals(cached.getAvatar(), avatar.getTag());

		TextView message = (TextView) row.findViewById(R.id.message);
		assertEquals("好的[:D]", message.getText().toString());
		// The text keeps the raw "[:D]", and exactly one ImageSpan draws the emoticon over it.
		assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), ImageSpan.class).length);
		// A message sent today shows only its time, as two-digit hours and minutes.
		assertTrue(text(row, R.id.time).matches("\\d\\d:\\d\\d"));

		conversations(main).performItemClick(row, 0, 0);
		ChatActivity chat = open(shadowOf(main).getNextStartedActivity());
		assertEquals("用户" + aPhone.substring(7), text(chat, R.id.name));
		// Both messages from a appear in the opened chat.
		assertEquals(2, ((ListView) chat.findViewById(R.id.list)).getCount());

		// the row fades out when deleted
		((ChatAllHistoryAdapter) conversations(main).getAdapter()).deleteItem(row, 0);
		assertNotNull(row.getAnimation());
		// bound again to a user not cached yet, the row shows no one until he arrives
		new ChatAllHistoryAdapter(main, R.layout.row_chat_history, Arrays.asList(EMChatManager.getInstance().getConversation(stranger + "")),
				new Handler(Looper.getMainLooper())).getView(0, row, conversations(main));
		assertEquals("", text(row, R.id.name));
		// Binding to the uncached user also clears the avatar's tag that the earlier binding set.
		assertNull(avatar.getTag());
	}

	@Test
	public void unreadCountShowsOnRowAndBottomBarUntilChatOpened() throws Exception {
		register(newPhone(), "female");
		String aPhone = lastPhone();
		register(newPhone(), "male");
		String bPhone = lastPhone();
		int b = LoginActivity.userId;

		sendAs(aPhone, b, "在吗", "回个话");
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, login(bPhone)).setup();
		MainActivity main = mc.get();
		// The bottom bar's badge is found inside the messages tab button, not in the list rows.
		TextView bar = (TextView) main.findViewById(R.id.rl_message).findViewById(R.id.unread_msg_number);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Both texts sent by a count as unread for b.
		assertEquals("2", bar.getText().toString());
		View row = messagesRow(main);
		TextView rowCount = (TextView) row.findViewById(R.id.unread_msg_number);
		assertEquals(View.VISIBLE, rowCount.getVisibility());
		assertEquals("2", rowCount.getText().toString());

		conversations(main).performItemClick(row, 0, 0);
		open(shadowOf(main).getNextStartedActivity());
		// Pausing and resuming main makes it refresh its counts after the chat was opened, and
		// idling runs the posted updates.
		mc.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The badges become INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		ListView list = conversations(main);
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.unread_msg_number).getVisibility());
	}
}
