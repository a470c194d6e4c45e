/*
 * Starts the app the way the launcher does and follows it to MainAty, printing what each screen
 * shows and asserting each switch. The splash timer runs in real time, so the tests sleep 2.3 s
 * and then run the main looper to carry out what it posted. The products tab gets its categories
 * from the server, so the test waits for the list adapter. The second test checks that pausing and
 * resuming the splash still lets it open MainAty.
 */
package com.milatec.wcg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.milatec.wcg.ui.LogoAty;
import com.milatec.wcg.ui.MainAty;
import com.milatec.wcg.ui.ProFragmentAty;
import com.milatec.wcg.ui.UserFavoriteAty;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** The README's start command: the launcher's splash, then MainAty, its tabs and the categories. */
public class StartTest extends AppBase {

	@Test
	public void launcherShowsSplashThenMainWithTabsAndCategories() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager, so the test follows the manifest's
		// launcher activity instead of naming one.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("splash: " + launcher.getSimpleName() + " showing its logo " + splash.findViewById(R.id.logo_imvg));

		Thread.sleep(2300); // LogoAty's own 2 s timer
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		MainAty main = next(MainAty.class);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		System.out.println("then: " + main.getClass().getSimpleName() + " with " + tabs.getTabWidget().getTabCount() + " tabs: "
				+ text(main, R.id.rbOne) + " " + text(main, R.id.rbTwo) + " " + text(main, R.id.rbThree) + " " + text(main, R.id.rbFour));

		// Each tab's activity is looked up by its tag in MainAty's LocalActivityManager.
		Activity products = main.getLocalActivityManager().getActivity("product");
		assertTrue(products instanceof ProFragmentAty);
		ExpandableListView list = (ExpandableListView) products.findViewById(R.id.wcg_list);
		waitFor("categories", () -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder names = new StringBuilder();
		// Each group is a map with a cate_name entry, read only for the printed list.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			names.append(' ').append(((Map<?, ?>) adapter.getGroup(i)).get("cate_name"));
		}
		System.out.println("products tab, categories from the server:" + names);
		assertTrue(adapter.getGroupCount() > 0);

		((RadioButton) main.findViewById(R.id.rbTwo)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("collect", tabs.getCurrentTabTag());
		assertNotNull(main.getLocalActivityManager().getActivity("collect"));
		assertTrue(main.getCurrentActivity() instanceof UserFavoriteAty);
		System.out.println("button " + text(main, R.id.rbTwo) + " switched to " + main.getCurrentActivity().getClass().getSimpleName());
	}

	@Test
	public void splashLeftAndShownAgainStillOpensMain() throws Exception {
		ActivityController<LogoAty> c = Robolectric.buildActivity(LogoAty.class).setup();
		c.pause().stop().restart().resume(); // the user leaves the splash and comes back to it
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		next(MainAty.class);
	}

	/**
	 * Reads the label of a tab bar radio button.
	 */
	private static CharSequence text(Activity a, int id) {
		return ((RadioButton) a.findViewById(id)).getText();
	}
}
