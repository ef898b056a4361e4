/*
 * Runs the me tab's screens end to end against the server from ServerTestBase: users are
 * registered and their profiles filled through API calls, and then activities are built with
 * Robolectric and clicked through. Every intent an activity starts is handed by hand to the next
 * activity that is built, and results travel back through receiveResult, innermost screen first.
 * Helpers write real JPEG files, offer a camera folder through a content provider under the media
 * store authority, and drag the pull-to-refresh view. After each flow the server's state is read
 * with call or error to check what the screens sent.
 */
package com.example.timemarket.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.city.list.views.CityList;
import com.example.imagescan.ShowImageActivity;
import com.example.timemarket.R;
import com.example.timemarket.ServerTestBase;
import com.example.timemarket.activity.AboutActivity;
import com.example.timemarket.activity.ChatActivity;
import com.example.timemarket.activity.FeedbackActivity;
import com.example.timemarket.activity.LoginActivity;
import com.example.timemarket.activity.MainActivity;
import com.example.timemarket.activity.MyHomepageActivity;
import com.example.timemarket.activity.PhotoesScanActivity;
import com.example.timemarket.activity.SelectPicPopupWindow;
import com.example.timemarket.activity.ServiceActivity;
import com.example.timemarket.activity.ShareSofewareActivity;
import com.example.timemarket.activity.UserInfoUpdateActivity;
import com.example.timemarket.activity.UserInterfaceActivity;
import com.example.timemarket.bean.FormFile;
import com.example.timemarket.constant.MyApplication;
import com.example.timemarket.remote.RemoteApiImpl;
import com.example.timemarket.threads.ThreadUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvanix.ui.HorizontalListView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The me tab: profile, homepage, editing, about and update, feedback, sharing, logging out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeTabTest extends ServerTestBase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A small real picture file on the device. */
	private static File picture(File f, int color) throws Exception {
		// A real 40x30 JPEG in a single colour, so the loaders and the upload handle actual image
		// bytes, and different colours give different files.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream os = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		return f;
	}

	/**
	 * Local midnight of the given date; clear drops the current time of day, and the month is
	 * moved from 1-based to Calendar's 0-based.
	 */
	private static long birthday(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d);
		return c.getTimeInMillis();
	}

	/** A user with a filled profile and one uploaded photo as avatar. */
	private static int profiledUser(String nickname) throws Exception {
		// error gives the call's result code, and 0 is required. The hobby codes follow category *
		// 100 + index, so "0,102" names skill[0][0] and skill[1][2], which the homepage shows as
		// 唱歌,足球.
		int id = register(newPhone(), "female");
		assertEquals(0, error(ThreadUtil.USERINFOUPDATE, "nickname", nickname, "birthday", lateBirthday() + "",
				"signature", "爱喝咖啡", "job", "设计师", "company", "西湖设计", "school", "浙江大学", "homeCity", "杭州", "hobby", "0,102"));
		// Position 0 with the flag true, the photo that serves as the avatar, as the edit test's
		// strip comment also reads it.
		assertEquals(0, RemoteApiImpl.uploadFile(new FormFile[] { new FormFile(picture(new File(app().getFilesDir(), "a" + id + ".jpg"), Color.RED), 0, true) }));
		return id;
	}

	private static View meTab(MainActivity m) {
		// Clicking the tab button adds the fragment, which is then found by its type; null is
		// returned if it is not found.
		m.findViewById(R.id.ll_myApp).performClick();
		for (Fragment f : m.getSupportFragmentManager().getFragments()) {
			if (f instanceof MyAppActivity) return f.getView();
		}
		return null;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void profileShowsServerDataAndPullReloads() throws Exception {
		profiledUser("小美");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View me = meTab(m);
		// The profile loads asynchronously, so the test waits for the nickname before reading the
		// other fields.
		waitFor(() -> text(me, R.id.tv_title_nickname).equals("小美"));
		assertEquals(lateBirthdayAge() + "岁", text(me, R.id.tv_age));
		assertEquals("杭州", text(me, R.id.tv_city2));
		// The sex icon is checked by the resource its background was created from.
		assertEquals(R.drawable.myapp_female, shadowOf(me.findViewById(R.id.iv_sex).getBackground()).getCreatedFromResId());
		final ImageView head = (ImageView) me.findViewById(R.id.iv_headpic);
		waitFor(() -> head.getDrawable() != null);
		assertTrue(MainActivity.canPublish);

		// The change is made on the server directly, so only a reload triggered by the pull can
		// show it.
		assertEquals(0, error(ThreadUtil.USERINFOUPDATE, "nickname", "小美美", "homeCity", "宁波"));
		pullDown(me);
		waitFor(() -> text(me, R.id.tv_title_nickname).equals("小美美"));
		assertEquals("宁波", text(me, R.id.tv_city2));
	}

	/** A finger drags down the pull-to-refresh view and lets go. */
	private static void pullDown(View v) throws Exception {
		// One finger goes down at y 10 and makes 20 moves of 40 px each to y 810, an 800 px drag
		// far past the refresh trigger, with events 10 ms apart.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int i = 1; i <= 20; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 40, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 810, 0));
		// The spinner now shows; the widget calls its listener from View.onAnimationEnd, which
		// Robolectric's animation runner never calls, so the test calls it as the widget would.
		assertTrue(((SwipeRefreshLayout) v).isRefreshing());
		// The listener is private, so it is read by reflection.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(v)).onRefresh();
	}

	@Test
	public void feedbackReachesServerAndEmptyIsRefused() throws Exception {
		register(newPhone(), "male");
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText edit = (EditText) f.findViewById(R.id.edit_feedback);
		// Feedback from other tests may already be stored, so only the growth by one entry is
		// counted.
		int before = server.getFeedback().size();
		// With an empty box the click is refused by a toast and nothing is sent, which the count
		// below also confirms.
		f.findViewById(R.id.btn_submit).performClick();
		assertEquals("对不起，请输入内容再提交", ShadowToast.getTextOfLatestToast());
		edit.setText("希望能按技能筛选");
		f.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before + 1, server.getFeedback().size());
		// Each stored feedback entry is a list of strings, joined here so the text can be
		// searched.
		assertTrue(String.join(",", server.getFeedback().get(before)).contains("希望能按技能筛选"));
	}

	@Test
	public void logoutEndsSessionAndOpensLogin() throws Exception {
		register(newPhone(), "male");
		String token = LoginActivity.token;
		// The token is stored as a saved login would store it, so that removing it on logout can
		// be seen.
		app().getSharedPreferences("login", 0).edit().putString("token", token).commit();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		meTab(m);
		m.findViewById(R.id.rl_exit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> m.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// Logout must remove the saved token, or the next start would sign in again.
		assertFalse(app().getSharedPreferences("login", 0).contains("token"));
		// The old token is put back only to check that the server no longer accepts it, which the
		// 1001 result shows.
		LoginActivity.token = token;
		assertEquals(1001, error(ThreadUtil.REQUSERINFO));
	}

	@Test
	public void aboutShowsTermsAndUpdates() throws Exception {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		a.findViewById(R.id.tv_service).performClick();
		// The terms screen is built from the intent the about screen started.
		Activity terms = Robolectric.buildActivity(ServiceActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertTrue(text(terms.getWindow().getDecorView(), R.id.tv_content).contains("服务条款"));

		// installed 1.0, the server has 1.1: the download is offered, saved and handed to the installer
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.findViewById(R.id.btn_checkupdate).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// A lambda cannot assign a local variable, so the intent found is kept in a one-element
		// array.
		waitFor(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file handed to the installer must be byte for byte the server's package.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/timemarket.apk").toPath()),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));

		// the same version as the server's
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "1.1";
		a.findViewById(R.id.btn_checkupdate).performClick();
		waitFor(() -> "该版本已经是最新版".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareFromMeTabAndUnlockChatWithSeller() throws Exception {
		int seller = register(newPhone(), "female");
		// The seller publishes one product; the next register signs in a second user, from whose
		// side the screens below are opened.
		publish(10, 0, 50, "0");
		register(newPhone(), "male");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		meTab(m).findViewById(R.id.rl_sharesoftware).performClick();
		Intent open = shadowOf(m).getNextStartedActivity();
		ShareSofewareActivity share = Robolectric.buildActivity(ShareSofewareActivity.class, open).setup().get();
		share.findViewById(R.id.ll_st_weixinfriends).performClick();
		// The share opens a chooser that wraps an ACTION_SEND with the app's text.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("时间"));

		// the seller's page: chat is locked until the app is shared
		UserInterfaceActivity page = Robolectric.buildActivity(UserInterfaceActivity.class,
				new Intent(app(), UserInterfaceActivity.class).putExtra("userid", seller)).setup().get();
		// The progress bar hides once the seller's page has loaded.
		waitFor(() -> page.findViewById(R.id.pb).getVisibility() == View.GONE);
		page.findViewById(R.id.ib_message).performClick();
		// On this dialog it is the negative button that goes on to sharing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent fromPage = shadowOf(page).getNextStartedActivity();
		assertEquals(1, fromPage.getIntExtra("from", 0));
		ShareSofewareActivity share2 = Robolectric.buildActivity(ShareSofewareActivity.class, fromPage).setup().get();
		share2.findViewById(R.id.ll_st_qqfriends).performClick();
		// Even a cancelled result from the share target finishes the share screen and records the
		// seller as shared with.
		shadowOf(share2).receiveResult(shadowOf(share2).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(share2.isFinishing());
		assertTrue(MyApplication.hasSharedUserNames.contains(seller + ""));
		// The page gets the share screen's result code, and chat then opens with the seller's id
		// as a string.
		shadowOf(page).receiveResult(fromPage, shadowOf(share2).getResultCode(), null);
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(seller + "", chat.getStringExtra("userId"));
	}

	@Test
	public void homepageShowsInfoSkillsAndPhotos() throws Exception {
		profiledUser("阿青");
		// Two more photos at positions 1 and 2 without the avatar flag, so the homepage shows
		// three in all.
		assertEquals(0, RemoteApiImpl.uploadFile(new FormFile[] { new FormFile(picture(new File(app().getFilesDir(), "b.jpg"), Color.BLUE), 1, false),
				new FormFile(picture(new File(app().getFilesDir(), "c.jpg"), Color.GREEN), 2, false) }));
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		View me = meTab(m);
		waitFor(() -> text(me, R.id.tv_title_nickname).equals("阿青"));
		me.findViewById(R.id.rl_userinterface).performClick();
		MyHomepageActivity h = Robolectric.buildActivity(MyHomepageActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		View page = h.getWindow().getDecorView();
		assertEquals("阿青", text(page, R.id.tv_nickname));
		assertEquals(lateBirthdayAge() + "", text(page, R.id.tv_age));
		// The constellation comes from the same birthday that gives the age.
		assertEquals("摩羯座", text(page, R.id.tv_constellation));
		assertEquals("爱喝咖啡|设计师|西湖设计|浙江大学|杭州|唱歌,足球", text(page, R.id.tv_signature) + "|" + text(page, R.id.tv_profession)
				+ "|" + text(page, R.id.tv_company) + "|" + text(page, R.id.tv_school) + "|" + text(page, R.id.tv_city) + "|" + text(page, R.id.tv_hobby));
		HorizontalListView wall = (HorizontalListView) h.findViewById(R.id.hlv_photowall);
		waitFor(() -> wall.getAdapter() != null);
		assertEquals(3, wall.getAdapter().getCount());
		// The edit button is enabled only once the photos have loaded, which openEditor waits for.
		assertTrue(h.findViewById(R.id.ib_update).isEnabled());
		// each photo of the strip (a cached file, cache_<name>) opens the gallery at that same photo
		Intent gallery = null;
		for (int i = 0; i < 3; i++) {
			wall.performItemClick(wall.getChildAt(i), i, i);
			gallery = shadowOf(h).getNextStartedActivity();
			// The gallery gets the url list and a start index, and the url's file name, between
			// the last '/' and the '?', must match the strip item's cached file after cache_.
			String url = ((List<?>) gallery.getSerializableExtra("imgList")).get(gallery.getIntExtra("startItem", -1)).toString();
			assertTrue(wall.getAdapter().getItem(i).toString().endsWith("cache_" + url.substring(url.lastIndexOf('/') + 1, url.indexOf('?'))));
		}
		PhotoesScanActivity scan = Robolectric.buildActivity(PhotoesScanActivity.class, gallery).setup().get();
		ViewPager pager = (ViewPager) scan.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		// The gallery opens at the photo clicked last, index 2.
		assertEquals(2, pager.getCurrentItem());
	}

	/** The device's media store: the pictures in the camera folder, newest first, as MediaStore.Images.Media lists them. */
	public static class DeviceMedia extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Each row holds only the path, so the caller's projection is expected to have exactly
			// one column.
			MatrixCursor c = new MatrixCursor(projection);
			File[] files = camera().listFiles();
			// Newest first by modification time.
			Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
			for (File f : files) c.addRow(new Object[] { f.getPath() });
			return c;
		}

		/**
		 * Only query is used; the other operations do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static File camera() {
		// The Camera folder under the public DCIM folder, created if it is missing.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		return dir;
	}

	private static View withText(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Throws if no view has the text, which fails the test at the exact step.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/** Pictures in the device's camera folder, readable through its media store. */
	private static void cameraPictures(int... colors) throws Exception {
		// Without mounted storage the pictures are not listed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < colors.length; i++) picture(new File(camera(), "IMG_" + (i + 1) + ".jpg"), colors[i]);
		// Queries to the media store authority now reach DeviceMedia, and the read permission lets
		// the album screens ask.
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		shadowOf(app()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
	}

	/** From the me tab showing the profile: my homepage, once its photos are in, then its edit screen. */
	private static UserInfoUpdateActivity openEditor(MainActivity m, View me) throws Exception {
		me.findViewById(R.id.rl_userinterface).performClick();
		MyHomepageActivity h = Robolectric.buildActivity(MyHomepageActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		// Editing before the photos have loaded would give the editor an incomplete strip.
		waitFor(() -> h.findViewById(R.id.ib_update).isEnabled());
		h.findViewById(R.id.ib_update).performClick();
		return Robolectric.buildActivity(UserInfoUpdateActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
	}

	/** Through the strip's "+" and the album screens, adds all the camera folder's pictures; returns the popup's intent. */
	private static Intent addFromAlbum(UserInfoUpdateActivity u, HorizontalListView strip) throws Exception {
		// Item 0 of the strip is the "+".
		strip.performItemClick(strip.getChildAt(0), 0, 0);
		Intent toPopup = shadowOf(u).getNextStartedActivity();
		SelectPicPopupWindow popup = Robolectric.buildActivity(SelectPicPopupWindow.class, toPopup).setup().get();
		popup.findViewById(R.id.btn_pick_photo).performClick();
		Intent toAlbums = shadowOf(popup).getNextStartedActivity();
		com.example.imagescan.MainActivity albums = Robolectric.buildActivity(com.example.imagescan.MainActivity.class, toAlbums).setup().get();
		GridView groups = (GridView) albums.findViewById(com.example.imagescan.R.id.main_grid);
		// All the pictures are in one folder, so exactly one group appears once the scan is done.
		waitFor(() -> groups.getAdapter().getCount() == 1);
		groups.performItemClick(null, 0, 0);
		Intent toImages = shadowOf(albums).getNextStartedActivity();
		ShowImageActivity images = Robolectric.buildActivity(ShowImageActivity.class, toImages).setup().get();
		GridView grid = (GridView) images.findViewById(com.example.imagescan.R.id.child_grid);
		// Lets the grid lay out its children before their checkboxes are clicked.
		shadowOf(Looper.getMainLooper()).idle();
		// Checks every picture in the grid.
		for (int i = grid.getChildCount() - 1; i >= 0; i--) grid.getChildAt(i).findViewById(com.example.imagescan.R.id.child_checkbox).performClick();
		images.findViewById(com.example.imagescan.R.id.ok_button).performClick();
		// Results go back in the order the screens were opened, innermost first: images to albums,
		// albums to popup, popup to the editor.
		shadowOf(albums).receiveResult(toImages, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
		shadowOf(popup).receiveResult(toAlbums, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
		shadowOf(u).receiveResult(toPopup, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		// The popup intent is returned so a caller can build the popup again with the same intent.
		return toPopup;
	}

	/** Long-presses the strip's item i and taps one of the two buttons that pop up. */
	private static void onStrip(HorizontalListView strip, int i, int button) {
		// The long-click listener is called directly with item i's view.
		strip.getOnItemLongClickListener().onItemLongClick(strip, strip.getChildAt(i), i, i);
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	/** Makes the strip's item i the avatar, cut square by the device's crop screen. */
	private static void makeAvatar(UserInfoUpdateActivity u, HorizontalListView strip, int i) throws Exception {
		onStrip(strip, i, R.id.btn_setheadpic);
		Intent crop = shadowOf(u).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The test writes the picture that the crop screen would save at its output uri, then
		// returns OK.
		picture(new File(((Uri) crop.getParcelableExtra("output")).getPath()), Color.MAGENTA);
		shadowOf(u).receiveResult(crop, Activity.RESULT_OK, null);
	}

	@Test
	public void editProfileWithCityPicturesAndAvatar() throws Exception {
		profiledUser("老王");
		cameraPictures(Color.GREEN, Color.YELLOW, Color.CYAN);

		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity m = mc.get();
		View me = meTab(m);
		waitFor(() -> text(me, R.id.tv_title_nickname).equals("老王"));
		// The old avatar url is kept to check that saving replaced it.
		String oldAvatar = MyApplication.currentUserHeadpic;
		UserInfoUpdateActivity u = openEditor(m, me);

		((EditText) u.findViewById(R.id.edit_nickname)).setText("老王头");
		((EditText) u.findViewById(R.id.edit_signature)).setText("周末有空");
		((EditText) u.findViewById(R.id.edit_profession)).setText("厨师");
		((EditText) u.findViewById(R.id.edit_company)).setText("楼外楼");
		((EditText) u.findViewById(R.id.edit_school)).setText("烹饪学校");
		((View) u.findViewById(R.id.tv_birthday).getParent()).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// 31 December 1985, which the server must store as that day's local midnight.
		date.updateDate(1985, Calendar.DECEMBER, 31);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((View) u.findViewById(R.id.tv_hobby).getParent()).performClick();
		View skills = shadowOf(app()).getLatestPopupWindow().getContentView();
		withText(skills, "唱歌").performClick(); // chosen before: the tap clears it
		withText(skills, "厨艺").performClick();
		// Before: codes 0 and 102. Tapping 唱歌 removes code 0 and 厨艺 adds one, so the server later
		// holds "102,205".
		skills.findViewById(R.id.btn_ok).performClick();

		// home city from the city list
		((View) u.findViewById(R.id.tv_city).getParent()).performClick();
		Intent toCities = shadowOf(u).getNextStartedActivity();
		CityList cities = Robolectric.buildActivity(CityList.class, toCities).setup().get();
		((EditText) cities.findViewById(R.id.et)).setText("宁波");
		ListView list = (ListView) cities.findViewById(R.id.city_list);
		shadowOf(list).performItemClick(0);
		shadowOf(u).receiveResult(toCities, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());

		// three pictures from the album picker
		HorizontalListView strip = (HorizontalListView) u.findViewById(R.id.hlv_update);
		Intent toPopup = addFromAlbum(u, strip);
		// Five items: the "+", the avatar photo and the three camera pictures.
		assertEquals(5, strip.getAdapter().getCount());

		// a photo from the camera, while the system recreated the popup
		ActivityController<SelectPicPopupWindow> camera = Robolectric.buildActivity(SelectPicPopupWindow.class, toPopup).setup();
		camera.get().findViewById(R.id.btn_take_photo).performClick();
		Intent capture = shadowOf(camera.get()).getNextStartedActivity();
		// The popup is recreated after the camera starts and before its result arrives, so the
		// capture's output path must survive recreation and come back as "image".
		camera.recreate();
		shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), shadowOf(camera.get()).getResultIntent().getStringExtra("image"));

		// the first new picture becomes the avatar; a new one after it is left out again
		makeAvatar(u, strip, 1);
		onStrip(strip, 3, R.id.btn_del);
		// Four items: the "+", the old photo and two new pictures.
		assertEquals(4, strip.getAdapter().getCount());

		u.findViewById(R.id.ib_save).performClick();
		Intent[] back = new Intent[1];
		waitFor(() -> (back[0] = shadowOf(u).getNextStartedActivity()) != null);
		assertTrue(back[0].getBooleanExtra("userinfoupdate", false));
		// Saving returns to the main screen with userinfoupdate set, and delivering that intent
		// makes the tab reload the profile.
		mc.newIntent(back[0]);
		waitFor(() -> text(me, R.id.tv_title_nickname).equals("老王头"));
		assertEquals((lateBirthdayAge() + 5) + "岁", text(me, R.id.tv_age));
		assertEquals("宁波市", text(me, R.id.tv_city2));
		assertFalse(oldAvatar.equals(MyApplication.currentUserHeadpic));
		// The head view's tag holds the url it loaded, which must be the new avatar.
		assertEquals(MyApplication.currentUserHeadpic, me.findViewById(R.id.iv_headpic).getTag());

		JSONObject info = call(ThreadUtil.REQUSERINFO);
		assertEquals("周末有空|厨师|楼外楼|烹饪学校|102,205", info.getString("signature") + "|" + info.getString("job") + "|"
				+ info.getString("company") + "|" + info.getString("school") + "|" + info.getString("hobby"));
		// The server keeps three photos, and the one at index 1, made avatar in the strip, carries
		// state 2.
		assertEquals(3, info.getJSONArray("photoes").length());
		assertEquals(2, info.getJSONArray("photoes").getJSONObject(1).getInt("state"));
		assertEquals(birthday(1985, 12, 31), info.getLong("birthday"));
	}

	@Test
	public void editDeletesTheTappedOriginalsAndMakesAnOriginalTheAvatar() throws Exception {
		int id = register(newPhone(), "female");
		assertEquals(0, error(ThreadUtil.USERINFOUPDATE, "nickname", "阿四", "birthday", lateBirthday() + "", "homeCity", "杭州"));
		FormFile[] four = new FormFile[4];
		// Four originals at positions 0 to 3, the third flagged as avatar, each a different red so
		// the files differ.
		for (int i = 0; i < 4; i++) four[i] = new FormFile(picture(new File(app().getFilesDir(), id + "o" + i + ".jpg"), Color.rgb(60 * i, 0, 0)), i, i == 2);
		assertEquals(0, RemoteApiImpl.uploadFile(four));
		// The third original's url is kept to check it survives the edit.
		String third = call(ThreadUtil.REQUSERINFO).getJSONArray("photoes").getJSONObject(2).getString("imageUrl");
		// A single camera picture, so the album flow adds exactly one new picture.
		cameraPictures(Color.GREEN);
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		View me = meTab(m);
		waitFor(() -> text(me, R.id.tv_title_nickname).equals("阿四"));
		UserInfoUpdateActivity u = openEditor(m, me);
		HorizontalListView strip = (HorizontalListView) u.findViewById(R.id.hlv_update);
		// the strip: +, the four photos (the third the avatar); the second goes, then the fourth
		onStrip(strip, 2, R.id.btn_del);
		onStrip(strip, 3, R.id.btn_del);
		// a new picture, and the first photo, now after it, becomes the avatar
		addFromAlbum(u, strip);
		makeAvatar(u, strip, 2);
		u.findViewById(R.id.ib_save).performClick();
		waitFor(() -> shadowOf(u).getNextStartedActivity() != null);

		JSONArray photos = call(ThreadUtil.REQUSERINFO).getJSONArray("photoes");
		// Three photos are left, with ids renumbered 0 to 2 and no gaps from the deletions; the
		// kept third original sits last.
		assertEquals(3, photos.length());
		assertEquals("0 1 2", photos.getJSONObject(0).getInt("id") + " " + photos.getJSONObject(1).getInt("id") + " " + photos.getJSONObject(2).getInt("id"));
		assertEquals(third, photos.getJSONObject(2).getString("imageUrl"));
		assertEquals(2, photos.getJSONObject(0).getInt("state"));
	}

	@Test
	public void editRefusesMissingCityAndTakenNickname() throws Exception {
		register(newPhone(), "male");
		// The first user's nickname; the second register makes another user current, so this name
		// is already taken.
		String taken = call(ThreadUtil.REQUSERINFO).getString("nickname");
		register(newPhone(), "male");
		UserInfoUpdateActivity u = Robolectric.buildActivity(UserInfoUpdateActivity.class).setup().get();
		EditText nickname = (EditText) u.findViewById(R.id.edit_nickname);
		// The editor loads the current profile asynchronously, and the user registered without a
		// home city.
		waitFor(() -> nickname.getText().length() > 0);
		u.findViewById(R.id.ib_save).performClick();
		assertEquals("城市不能为空！", ShadowToast.getTextOfLatestToast());

		((View) u.findViewById(R.id.tv_city).getParent()).performClick();
		// The result is sent straight back with the city list's result code and a "city" extra,
		// without building the city list.
		shadowOf(u).receiveResult(shadowOf(u).getNextStartedActivity(), CityList.RESULT_CITY, new Intent().putExtra("city", "杭州市"));
		nickname.setText(taken);
		u.findViewById(R.id.ib_save).performClick();
		waitFor(() -> "该昵称已被使用".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the progress dialog must be closed and the server's nickname left as
		// it was.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(taken.equals(call(ThreadUtil.REQUSERINFO).getString("nickname")));
		// the back key asks before leaving
		pressBack(u);
		// With unsaved changes the back key shows a confirmation instead of leaving.
		assertFalse(u.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
