/*
 * Opens the MyWcg tab as a logged-in member and checks each row through Robolectric's records of
 * started activities, dialogs and toasts. The head test follows the picture path end to end:
 * PopupSelectImage asks for a gallery pick or a camera shot, passes the file to the crop screen
 * with request 6709, and returns 2083 to MainAty, which uploads the head and shows it. main and uc
 * are set by open, which each test calls first.
 */
package com.milatec.wcg;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.milatec.wcg.AccountTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.milatec.wcg.ui.*;
import com.zero.frame.tool.TaskTimer;
import com.zero.frame.ui.PopupSelectImage;

import cn.zero.android.common.crop.CropImageActivity;
import cn.zero.android.common.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The MyWcg tab (UserFragmentAty) logged in: its rows, update, about, logout, change head, address. */
public class UserCentreTest extends AppBase {
	MainAty main;
	Activity uc;

	void open() {
		loginSeedMember();
		main = startMain();
		uc = tab(main, "MyWcg");
	}

	@Test
	public void rowsOpenTheirScreensAndAboutShowsVersion() {
		open();
		// Each row id paired with the screen it must start, checked in the application's queue of
		// started activities.
		Object[][] rows = { { R.id.private_changepassword, ChangePasswordAty.class }, { R.id.private_address, UserAddressAty.class },
				{ R.id.private_myfavorite, UserFavoriteAty.class }, { R.id.private_myorder, UserOrderAty.class } };
		for (Object[] r : rows) {
			click(uc, (Integer) r[0]);
			assertEquals(((Class<?>) r[1]).getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		}
		click(uc, R.id.private_userhead);
		// The head row starts PopupSelectImage for a result recorded on MainAty rather than on the
		// tab activity, with request code 2083, the code MainAty gets back later.
		IntentForResult head = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertEquals(PopupSelectImage.class.getName(), head.intent.getComponent().getClassName());
		assertEquals(2083, head.requestCode);
		click(uc, R.id.private_about);
		assertEquals("版本 1.0", text(next(AboutUsAty.class), R.id.about_version));
	}

	@Test
	public void updateOffersDownloadOrSaysLatestThenLogout() {
		open();
		click(uc, R.id.private_updata);
		waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With the server's default version the dialog message starts with 1.1; the positive
		// button opens the apk URL under the configured server address.
		assertTrue(shadowOf(d).getMessage().toString().startsWith("1.1"));
		press(d);
		Intent view = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(TaskTimer.getNetConfigProperties("server") + "/download/wcg.apk", view.getDataString());

		// Makes the server's version 1.0, the one About shows, so the same row now gives a toast
		// instead of a dialog.
		server.setLatestVersion(1, "1.0");
		click(uc, R.id.private_updata);
		waitForToast("已是最新版本");

		click(uc, R.id.btn_loginout);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出？", shadowOf(d).getMessage());
		press(d);
		waitForToast("退出成功");
		// Logout clears the login flag in preferences, resets the tab's login text and hides the
		// logout button.
		assertFalse(PreferencesUtils.getBoolean(app(), "PREF_KEY_LOGIN_STATE"));
		assertEquals("登录/注册", text(uc, R.id.tv_private_login));
		assertEquals(View.GONE, uc.findViewById(R.id.btn_loginout).getVisibility());
	}

	@Test
	public void changeHeadByGalleryOrCameraCropsUploadsAndShows() throws Exception {
		open();
		click(uc, R.id.private_userhead);
		PopupSelectImage p = next(PopupSelectImage.class);
		click(p, R.id.pop_selectimage_btn_folder);
		IntentForResult ask = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, ask.intent.getAction());
		assertEquals("image/*", ask.intent.getType());
		// A 90×60 PNG stands for the gallery pick; its result must start the crop, with request
		// 6709, on the same uri.
		Uri picked = Uri.fromFile(image(new File(app().getCacheDir(), "g.png"), 90, 60));
		shadowOf(p).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(6709, crop.requestCode);
		assertEquals(picked, crop.intent.getData());

		// Registered before the camera click, since starting the capture intent with EXTRA_OUTPUT
		// calls this provider.
		Robolectric.setupContentProvider(Media.class, "media");
		click(p, R.id.pop_selectimage_btn_camera);
		ask = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ask.intent.getAction());
		File shot = new File(((Uri) ask.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Writes a 120×80 image where the capture intent asked; the result carries no data, so the
		// popup must crop that file itself.
		image(shot, 120, 80);
		shadowOf(p).receiveResult(ask.intent, Activity.RESULT_OK, null);
		crop = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(shot), crop.intent.getData());
		// The crop screen really runs: it cuts the 120×80 image to its 80×80 centre, and its
		// result is passed to the popup, which then finishes with 2083.
		CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		shadowOf(p).receiveResult(crop.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertTrue(p.isFinishing());
		assertEquals(2083, shadowOf(p).getResultCode());

		// Delivers the popup's 2083 result to MainAty; the head then shows 80×80 and the server's
		// copy must match the bytes in shot at that point.
		back(main, 2083, p);
		waitForToast("修改成功");
		Bitmap shown = ((BitmapDrawable) ((ImageView) uc.findViewById(R.id.private_userhead)).getDrawable()).getBitmap();
		assertEquals(80, shown.getWidth());
		assertEquals(80, shown.getHeight());
		String head = app().getUserInfo().getHead();
		assertTrue(head.startsWith(TaskTimer.getNetConfigProperties("server") + "/head/1_"));
		try (InputStream in = new URL(head).openStream()) {
			assertArrayEquals(Files.readAllBytes(shot.toPath()), in.readAllBytes());
		}
		// A failed editHead reply must neither toast nor change the stored head; the toast count
		// is compared before and after.
		int toasts = ShadowToast.shownToastCount();
		((UserFragmentAty) uc).onComplete("editHead", "{\"flag\":\"fail\",\"message\":\"上传失败\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(head, app().getUserInfo().getHead());

		click(uc, R.id.private_userhead);
		p = next(PopupSelectImage.class);
		click(p, R.id.pop_selectimage_btn_canle);
		assertTrue(p.isFinishing());
	}

	@Test
	public void addressSavedOnServerAndInPreferences() {
		open();
		click(uc, R.id.private_address);
		UserAddressAty a = next(UserAddressAty.class);
		// Only the phone is filled at first, so confirm shows the incomplete-info alert; once the
		// name is added the screen finishes after saving, and a new login must load the same name
		// and phone.
		type(a, R.id.address_phonenumber, "13911112222");
		click(a, R.id.btn_confirm);
		assertEquals("请输入完整信息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		type(a, R.id.address_name, "李四");
		click(a, R.id.btn_confirm);
		waitFor("saved", a::isFinishing);
		assertEquals("李四", PreferencesUtils.getString(app(), "PREF_KEY_USERNAME"));
		assertEquals("13911112222", PreferencesUtils.getString(app(), "PREF_KEY_PHONE"));
		logsIn("13800000000", "123456");
		assertEquals("李四", app().getUserInfo().getUserName());
		assertEquals("13911112222", app().getUserInfo().getPhone());
	}

	/** The device's media provider, which startActivity asks to scan a file EXTRA_OUTPUT (this app's target SDK); it answers with the file. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		/**
		 * Answers any call with a file uri for the given path under EXTRA_STREAM; the other
		 * methods return null, 0 or true and store nothing.
		 */
		public Bundle call(String m, String path, Bundle e) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return b;
		}
	}

	/**
	 * Clicks the positive button, then runs the looper so whatever the click posted happens before
	 * the caller asserts.
	 */
	static void press(AlertDialog d) {
		d.getButton(BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes a blank w×h ARGB PNG, creating parent folders first, and returns the same file.
	 */
	static File image(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
