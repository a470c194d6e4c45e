/*
 * Drives the account screens end to end against the stub API server: login reached from the user
 * centre tab, registration with a verification code and the city picker, finding a password, and
 * changing it. Each test types into views by id and clicks through helpers that idle the main
 * looper. Because replies arrive on other threads, each test then waits for a toast or for the
 * screen to finish. Screens that one activity starts are built by next() from the last started
 * intent, and results are handed back by hand. logsIn closes each flow by proving the new
 * credentials work.
 */
package com.milatec.wcg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.milatec.wcg.ui.*;
import com.zero.frame.config.WeApplication;

import cn.zero.android.common.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Login, register (with the city picker), find password and change password, through their callers. */
public class AccountTest extends AppBase {
	/**
	 * Casts the Robolectric application to WeApplication so tests can read the user info it holds
	 * after login.
	 */
	static WeApplication app() {
		return (WeApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void loginFromUserCentreStoresUserAndShowsName() {
		MainAty main = startMain();
		Activity uc = tab(main, "MyWcg");
		// While logged out, every one of these user centre entries must make MainAty start
		// LoginAty for a result. Each loop pass reads the next such request.
		for (int id : new int[] { R.id.private_changepassword, R.id.private_address, R.id.private_myfavorite,
				R.id.private_myorder, R.id.private_about, R.id.private_updata, R.id.private_userhead }) {
			click(uc, id);
			assertEquals(LoginAty.class.getName(), shadowOf((Activity) main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		}
		// One more click leaves a start request for next() to build the LoginAty from.
		click(uc, R.id.private_myorder);
		LoginAty l = next(LoginAty.class);
		// Only the account is filled, so the login button reports the missing password in an alert
		// dialog rather than a toast.
		type(l, R.id.address_name, "13800000000");
		click(l, R.id.btn_login);
		assertEquals("请填写账号/密码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A wrong password reaches the server, whose refusal shows as a toast.
		type(l, R.id.wcg_phonenumber, "654321");
		click(l, R.id.btn_login);
		waitForToast("账号或密码错误");
		// Calling onComplete directly with an empty object must give the generic server error,
		// keep the screen open and leave the login flag false.
		l.onComplete("doLogin", "{}"); // a reply with nothing in it
		waitForToast(app().getString(R.string.server_unknow_error));
		assertFalse(l.isFinishing());
		assertFalse(PreferencesUtils.getBoolean(app(), "PREF_KEY_LOGIN_STATE"));
		type(l, R.id.wcg_phonenumber, "123456");
		click(l, R.id.btn_login);
		// With the seed member's password, the screen finishes with result code 140, stores the
		// flag and user, and keeps no password in preferences.
		waitFor("login", l::isFinishing);
		assertEquals(140, shadowOf(l).getResultCode());
		assertTrue(PreferencesUtils.getBoolean(app(), "PREF_KEY_LOGIN_STATE"));
		assertEquals("1", app().getUserInfo().getUserId());
		assertEquals("测试用户", app().getUserInfo().getUserName());
		assertNull(PreferencesUtils.getString(app(), "PREF_KEY_PASSWORD"));
		// The user centre shows the name only after the result reaches it, so the result is routed
		// back through MainAty with the LOGIN_BACK request code.
		back(main, UserFragmentAty.LOGIN_BACK, l);
		assertEquals("测试用户", text(uc, R.id.tv_private_login));
	}

	@Test
	public void registerWithCodeAndCityThenLogIn() {
		LoginAty l = Robolectric.buildActivity(LoginAty.class).setup().get();
		click(l, R.id.wcg_registeruser);
		RegisterAty r = next(RegisterAty.class);
		// With no phone number, the send-code button only toasts a prompt.
		click(r, R.id.send_code);
		waitForToast("请输入手机号");
		type(r, R.id.cellphonenumber, "13900000001");
		click(r, R.id.send_code);
		waitForToast("验证码已发送");
		TextView send = r.findViewById(R.id.send_code);
		// One second after sending, the button is disabled and counting down. The regex accepts
		// any text from 50 to 59, so the exact tick does not matter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(send.isEnabled());
		assertTrue(send.getText().toString().matches("重新获取\\(5\\d\\)"));
		// Another sixty seconds of looper time runs the countdown out and re-enables the button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(send.isEnabled());

		click(r, R.id.city_detail);
		CityLsitAty c = next(CityLsitAty.class);
		ListView list = c.findViewById(android.R.id.list);
		// The city list fills asynchronously. Tapping position 1 then finishes the picker with
		// result 123.
		waitFor("cities", () -> list.getAdapter() != null);
		list.performItemClick(null, 1, 1);
		assertTrue(c.isFinishing());
		assertEquals(123, shadowOf(c).getResultCode());
		// The picker's result intent is handed to RegisterAty by hand, as the system would, and
		// the chosen city appears in the field.
		shadowOf(r).receiveResult(c.getIntent(), 123, shadowOf(c).getResultIntent());
		assertEquals("上海", text(r, R.id.city_detail));

		// The code is read back from the stub server for this phone number, so the test never
		// depends on how codes are made.
		type(r, R.id.check_code, server.lastCode("13900000001"));
		type(r, R.id.cet_name, "新会员");
		type(r, R.id.shop_name, "新店");
		type(r, R.id.sales_num, "S9");
		type(r, R.id.cet_password, "abc123");
		type(r, R.id.check_password, "abc123");
		// Every field but the address is filled, so registration is refused until the address is
		// typed.
		click(r, R.id.btn_register);
		waitForToast("请输入完整信息");
		type(r, R.id.address_details, "上海路1号");
		click(r, R.id.btn_register);
		waitForToast("注册成功");
		assertTrue(r.isFinishing());
		// Logging in with the new account proves the server stored it.
		logsIn("13900000001", "abc123");
	}

	@Test
	public void findPasswordFromLoginThenLogInWithIt() {
		LoginAty l = Robolectric.buildActivity(LoginAty.class).setup().get();
		click(l, R.id.wcg_findword);
		FindPasswordAty f = next(FindPasswordAty.class);
		type(f, R.id.find_phone, "13800000000");
		click(f, R.id.find_sendcode);
		waitForToast("验证码已发送");
		// A wrong code is refused first. The real one, fetched from the stub, then succeeds.
		type(f, R.id.find_code, "x");
		type(f, R.id.find_password, "654321");
		type(f, R.id.find_repassword, "654321");
		click(f, R.id.btn_find);
		waitForToast("验证码错误");
		type(f, R.id.find_code, server.lastCode("13800000000"));
		click(f, R.id.btn_find);
		waitForToast("密码修改成功");
		assertTrue(f.isFinishing());
		logsIn("13800000000", "654321");
	}

	@Test
	public void changePasswordFromUserCentre() {
		// Preferences are seeded as a logged-in member, so the user centre opens ChangePasswordAty
		// rather than LoginAty.
		loginSeedMember();
		click(tab(startMain(), "MyWcg"), R.id.private_changepassword);
		ChangePasswordAty c = next(ChangePasswordAty.class);
		type(c, R.id.old_password, "123456");
		type(c, R.id.new_password, "abcdef");
		// Without the repeated new password, the form is refused locally.
		click(c, R.id.btn_changepassword);
		waitForToast("请输入完整信息");
		type(c, R.id.re_new_password, "abcdef");
		click(c, R.id.btn_changepassword);
		waitForToast("密码修改成功");
		assertTrue(c.isFinishing());
		assertNull(PreferencesUtils.getString(app(), "PREF_KEY_PASSWORD"));
		logsIn("13800000000", "abcdef");
	}

	/**
	 * Logs in from a fresh LoginAty and asserts result code 140. If the credentials are refused,
	 * waitFor fails the test after its ten-second limit.
	 */
	static void logsIn(String account, String password) {
		LoginAty l = Robolectric.buildActivity(LoginAty.class).setup().get();
		type(l, R.id.address_name, account);
		type(l, R.id.wcg_phonenumber, password);
		click(l, R.id.btn_login);
		waitFor("login as " + account, l::isFinishing);
		assertEquals(140, shadowOf(l).getResultCode());
	}

	/** Hands a finished screen's result to MainAty, which routes it to the MyWcg tab as ActivityGroup does. */
	static void back(MainAty main, int request, Activity done) {
		// Called by reflection with "MyWcg" as the who string that selects the tab's activity. The
		// null caller and the "r" reason only satisfy the signature.
		ReflectionHelpers.callInstanceMethod(main, "dispatchActivityResult", from(String.class, "MyWcg"), from(int.class, request),
				from(int.class, shadowOf(done).getResultCode()), from(Intent.class, shadowOf(done).getResultIntent()), from(ComponentCaller.class, null), from(String.class, "r"));
		// Idling runs the tab's handling of the result before the caller asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idling after the click runs handlers posted by it. Server replies still need waitFor.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets the text without idling, since it is only read at the next click.
	 */
	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
