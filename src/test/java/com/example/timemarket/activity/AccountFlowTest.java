/*
 * Drives the account screens against the test server by clicking their views and building each
 * next activity by hand from the intent the previous screen started. This chains the screens the
 * way the system would. The helpers next, closed and type keep that chain short. Tests share state
 * through the static LoginActivity.token and MainActivity.canPublish and through the "login" and
 * "myinfo" shared preferences. SMS codes are read back from the server with smsTo, so no real
 * message is sent.
 */
package com.example.timemarket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.ServerTestBase;
import com.example.timemarket.fragment.HomeActivity;
import com.example.timemarket.fragment.MessageActivity;
import com.example.timemarket.fragment.MyAppActivity;
import com.example.timemarket.fragment.MyTimeActivity;
import com.example.timemarket.threads.ThreadUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

/** Start, sign-up, login, forgotten password, terms and the signed-in-elsewhere dialog, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest extends ServerTestBase {

	/**
	 * Waits until the screen has asked to start an activity. It then consumes that intent, because
	 * getNextStartedActivity removes it from the queue and peek does not, and checks the intent's
	 * target class. The intent is returned so the caller can build the next screen from its
	 * extras.
	 */
	private static Intent next(Activity a, Class<?> expected) throws Exception {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * The screen the user left goes away with its window, and with it its 60 s code countdown;
	 * redrawing a window of an earlier test while Robolectric sets up the next one would fail.
	 */
	private static void closed(ActivityController<?> screen) {
		screen.pause().stop().destroy();
	}

	/**
	 * setText runs the field's text watchers just as typing would, which is why the obtain
	 * button's enabled state follows the typed number.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void guideShowsButtonsOrOpensMainWithSavedToken() throws Exception {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// On a first visit no token is saved, so the guide shows its pager and the sign-up and
		// login buttons.
		assertTrue(guide.findViewById(R.id.viewpager).isShown());
		assertEquals("注册", ((Button) guide.findViewById(R.id.btn_register1)).getText().toString());
		guide.findViewById(R.id.btn_login1).performClick();
		next(guide, LoginActivity.class);

		// With a token in the "login" preferences and a user id in "myinfo", a fresh guide screen
		// skips its buttons and starts MainActivity.
		int id = register(newPhone(), "male");
		// commit() writes synchronously, so the guide built a few lines later already sees both
		// values.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("token", LoginActivity.token).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("myinfo", 0).edit().putInt("userid", id).commit();
		next(Robolectric.buildActivity(GuideActivity.class).setup().get(), MainActivity.class);
	}

	@Test
	public void signUpOpensMainAndItsFourTabs() throws Exception {
		ActivityController<RegisterOneActivity> first = Robolectric.buildActivity(RegisterOneActivity.class).setup();
		RegisterOneActivity one = first.get();
		Button obtain = (Button) one.findViewById(R.id.btn_obtain);
		type(one, R.id.edit_mobile, "12345678901");
		// An eleven-digit number alone does not enable the obtain button; the button is enabled
		// for the number newPhone gives.
		assertFalse(obtain.isEnabled());
		String phone = newPhone();
		type(one, R.id.edit_mobile, phone);
		assertTrue(obtain.isEnabled());
		obtain.performClick();
		waitFor(() -> server.smsTo(phone) != null);
		String code = server.smsTo(phone);
		one.findViewById(R.id.btn_next).performClick();
		// Clicking next with the code field still empty is rejected at once, so this toast is
		// asserted without waiting.
		assertEquals("验证码有误", ShadowToast.getTextOfLatestToast());
		// the server checks the code when the account is made
		type(one, R.id.edit_code, "000000".equals(code) ? "111111" : "000000");
		one.findViewById(R.id.btn_next).performClick();
		RegisterTwoActivity wrong = Robolectric.buildActivity(RegisterTwoActivity.class, next(one, RegisterTwoActivity.class)).setup().get();
		// The old step one is destroyed only after step two has been built from its intent, so
		// that intent is still available.
		closed(first);
		submitStepTwo(wrong, phone);
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		wrong.findViewById(R.id.ib_back).performClick();
		// Back from step two starts a new step one rather than returning to the destroyed one, so
		// it is built from the started intent.
		ActivityController<RegisterOneActivity> again = Robolectric.buildActivity(RegisterOneActivity.class, next(wrong, RegisterOneActivity.class)).setup();
		type(again.get(), R.id.edit_mobile, phone);
		// the new step one asks for a new code, and the server sends it
		again.get().findViewById(R.id.btn_obtain).performClick();
		// The condition holds only once the server's latest code for this phone differs from the
		// first one.
		waitFor(() -> !code.equals(server.smsTo(phone)));
		type(again.get(), R.id.edit_code, server.smsTo(phone));
		again.get().findViewById(R.id.btn_next).performClick();

		RegisterTwoActivity two = Robolectric.buildActivity(RegisterTwoActivity.class, next(again.get(), RegisterTwoActivity.class)).setup().get();
		closed(again);
		submitStepTwo(two, phone);

		RegisterSuccessActivity done = Robolectric.buildActivity(RegisterSuccessActivity.class, next(two, RegisterSuccessActivity.class)).setup().get();
		// Right after sign-up, the welcome request to the server answers with error 0.
		assertEquals(0, error(ThreadUtil.WELCOME));
		done.findViewById(R.id.btn_enter).performClick();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next(done, MainActivity.class)).setup().get();
		// The loop relies on the fragment manager listing the four fragments in this same tab
		// order, so tab i matches fragment i.
		int[] tabs = { R.id.ll_home, R.id.ll_time, R.id.rl_message, R.id.ll_myApp };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			assertTrue(main.findViewById(tabs[i]).isSelected());
			Fragment f = main.getSupportFragmentManager().getFragments().get(i);
			assertNotNull(f.getView());
		}
	}

	private static void submitStepTwo(RegisterTwoActivity two, String phone) {
		// The nickname takes the phone's characters from index 8 on. For a phone ending in 0012
		// that is "小明012", so each new phone gets its own nickname.
		type(two, R.id.edit_nickName, "小明" + phone.substring(8));
		((RadioGroup) two.findViewById(R.id.rg_sex)).check(R.id.female);
		// This is the same password that the login tests type and that call(LOGIN) sends through
		// sha1.
		type(two, R.id.edit_pwd, "abc123");
		type(two, R.id.edit_repwd, "abc123");
		two.findViewById(R.id.btn_submit).performClick();
	}

	@Test
	public void tabsRecreatedByTheSystemWork() throws Exception {
		register(newPhone(), "male");
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity first = host.get();
		// A plain FragmentActivity hosts all four tab fragments at once, each given the activity
		// through its constructor, with no MainActivity involved.
		first.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeActivity(first))
				.add(android.R.id.content, new MyTimeActivity(first)).add(android.R.id.content, new MessageActivity(first))
				.add(android.R.id.content, new MyAppActivity(first)).commitNow();
		waitFor(() -> ((TextView) first.findViewById(R.id.tv_title_nickname)).length() > 0);
		// the system makes them again through their constructors without arguments
		host.recreate();
		FragmentActivity again = host.get();
		// After recreate, the manager restores all four fragments from saved state, and each still
		// builds its view.
		assertEquals(4, again.getSupportFragmentManager().getFragments().size());
		for (Fragment f : again.getSupportFragmentManager().getFragments()) assertNotNull(f.getView());
		waitFor(() -> ((TextView) again.findViewById(R.id.tv_title_nickname)).length() > 0);
		again.findViewById(R.id.rl_about).performClick();
		// The restored fragments still answer clicks: the about row starts AboutActivity.
		assertEquals(AboutActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginChecksFieldsAndPassword() throws Exception {
		String phone = newPhone();
		int id = register(phone, "male");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_login).performClick();
		// Empty fields are rejected before anything is sent; the unknown number "2380000" also
		// gets its toast without any wait.
		assertEquals("帐号或者密码不能为空，\n请输入后再登录！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edit_mobile, "2380000");
		type(login, R.id.edit_pwd, "abc123");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("用户名不存在！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edit_mobile, phone);
		type(login, R.id.edit_pwd, "wrong123");
		login.findViewById(R.id.btn_login).performClick();
		// The wrong-password answer comes back from the server, so this toast is waited for
		// instead of asserted at once.
		waitFor(() -> "密码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.edit_pwd, "abc123");
		login.findViewById(R.id.btn_login).performClick();
		next(login, MainActivity.class);
		// A successful login saves the same token that LoginActivity keeps in its static field.
		assertEquals(LoginActivity.token, login.getSharedPreferences("login", 0).getString("token", null));
		// the channels the device subscribed to
		assertEquals("public|protected|private", server.channelsOf(id));
	}

	@Test
	public void forgottenPasswordIsResetAndLogsIn() throws Exception {
		String phone = newPhone();
		register(phone, "female");
		ActivityController<FoundPwdActivity> first = Robolectric.buildActivity(FoundPwdActivity.class).setup();
		FoundPwdActivity found = first.get();
		type(found, R.id.edit_mobile, phone);
		found.findViewById(R.id.btn_obtain).performClick();
		waitFor(() -> server.smsTo(phone) != null);
		type(found, R.id.edit_code, server.smsTo(phone));
		found.findViewById(R.id.btn_next).performClick();

		PwdResetActivity reset = Robolectric.buildActivity(PwdResetActivity.class, next(found, PwdResetActivity.class)).setup().get();
		closed(first);
		// The reset screen reuses the ids edit_mobile and edit_code for the new password and its
		// repeat.
		type(reset, R.id.edit_mobile, "new456");
		type(reset, R.id.edit_code, "new456");
		reset.findViewById(R.id.btn_submit).performClick();
		// Success is shown as a dialog, and its positive button leads to the login screen.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(reset, LoginActivity.class)).setup().get();
		type(login, R.id.edit_mobile, phone);
		type(login, R.id.edit_pwd, "new456");
		login.findViewById(R.id.btn_login).performClick();
		// Reaching MainActivity with "new456" shows that the reset password was stored.
		next(login, MainActivity.class);
	}

	@Test
	public void termsLinkShowsTheAssetText() throws Exception {
		RegisterOneActivity one = Robolectric.buildActivity(RegisterOneActivity.class).setup().get();
		one.findViewById(R.id.tv_terms).performClick();
		ServiceActivity terms = Robolectric.buildActivity(ServiceActivity.class, next(one, ServiceActivity.class)).setup().get();
		String shown = ((TextView) terms.findViewById(R.id.tv_content)).getText().toString();
		try (InputStream in = terms.getAssets().open("files/items_of_service.txt")) {
			// Only the first line of the asset is compared, trimmed, and it must not be blank, so
			// contains() cannot pass on an empty string.
			String first = new Scanner(in, "UTF-8").nextLine().trim();
			assertFalse(first.isEmpty());
			assertTrue(shown.contains(first));
		}
	}

	@Test
	public void secondLoginElsewhereShowsConflictDialog() throws Exception {
		String phone = newPhone();
		register(phone, "male");
		String old = LoginActivity.token;
		// A second login for the same phone makes the server issue a new token. Putting the old
		// token back makes MainActivity run with a token the server has replaced.
		JSONObject again = call(ThreadUtil.LOGIN, "telephone", phone, "password", sha1("abc123"));
		assertEquals(0, again.getInt("error"));
		LoginActivity.token = old;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的帐号已在其他设备登录，请重新登录", shadowOf(dialog).getMessage().toString());
		// the publish buttons' profile check gets the same answer: the screen stays for the dialog
		MainActivity.canPublish = false;
		main.findViewById(R.id.ll_time).performClick();
		// Every fragment that has a publish button gets a click, and the test waits for the work
		// that click starts; fragments without a view are skipped.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			View publish = f.getView() == null ? null : f.getView().findViewById(R.id.ib_bidding);
			if (publish != null) andWait(publish::performClick);
		}
		// While the conflict dialog is open, the publish checks leave the main screen running.
		assertFalse(main.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(main, LoginActivity.class);
		// Confirming the dialog clears the saved token and opens the login screen.
		assertNull(main.getSharedPreferences("login", 0).getString("token", null));
	}
}
