package com.milatec.wcg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.milatec.wcg.ui.MainAty;
import com.zero.frame.tool.TaskTimer;

import cn.zero.android.common.util.PreferencesUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/** Shared setup: the stub API server on the setting's port (reset before each test) and waiting helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppBase {
	protected static ApiServer server;

	@Before
	public void startServer() {
		if (server == null) {
			server = ApiServer.start(URI.create(TaskTimer.getNetConfigProperties("server")).getPort());
		}
		server.reset();
	}

	/** Idles the main looper until the condition holds; API replies arrive on their own threads. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Logs in as the seed member the way LoginAty leaves the preferences. */
	protected static void loginSeedMember() {
		android.content.Context c = RuntimeEnvironment.getApplication();
		PreferencesUtils.putBoolean(c, "PREF_KEY_LOGIN_STATE", true);
		PreferencesUtils.putString(c, "PREF_KEY_USERID", "1");
	}

	protected static MainAty startMain() {
		return Robolectric.buildActivity(MainAty.class).setup().get();
	}

	/** The activity that MainAty's TabHost created for the tab, after switching to it. */
	protected static Activity tab(MainAty main, String tag) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getLocalActivityManager().getActivity(tag);
	}

	/** Starts the activity that the last startActivity asked for, as the system would. */
	protected static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
