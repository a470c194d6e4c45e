/*
 * Drives the framework's screen base classes through small test subclasses, and checks the cache
 * and storage helpers, the back-twice exit and the background timeout on MainAty. Dlg and Frag
 * both implement Fw, so check can run one sequence against either an activity window or a fragment
 * view: title, content page, toast, alert dialog, progress, completed call, error and exception.
 * Fragment transactions and posted work only take effect once the main looper runs, so the tests
 * call idle or idleFor before each assert that depends on them.
 */
package com.milatec.wcg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milatec.wcg.ui.MainAty;
import com.zero.frame.tool.SDCardTools;
import com.zero.frame.tool.SaveCache;
import com.zero.frame.ui.BaseFragment;
import com.zero.frame.ui.DialogAty;
import com.zero.frame.web.ApiError;
import com.zero.frame.web.ApiListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.SocketException;
import java.time.Duration;

/** DialogAty and BaseFragment as BaseAty, the file helpers, back twice and the background timer. */
public class FrameworkTest extends AppBase {
	/**
	 * Puts the protected show helpers of both base classes behind one type, and through
	 * ApiListener adds the onComplete, onError and onException callbacks that check calls.
	 */
	public interface Fw extends ApiListener {
		void toast(String s);
		void dialog(String s);
		void progress();
	}

	/**
	 * Inflates the login layout so check can find btn_login inside the base screen's content area;
	 * the title is set in setupViews so check can read it back from ui_title.
	 */
	public static class Dlg extends DialogAty implements Fw {
		protected int getLayoutResId() { return R.layout.aty_login; }
		protected void initialized() {}
		protected void setupViews() { setTitle("对话"); }
		public void toast(String s) { showToast(s); }
		public void dialog(String s) { showDialog(s); }
		public void progress() { showProgressContent(); }
	}

	/**
	 * Same as Dlg, plus progressDialog, which the lifetime test calls after its second host is
	 * destroyed.
	 */
	public static class Frag extends BaseFragment implements Fw {
		protected int getLayoutResId() { return R.layout.aty_login; }
		protected void initialized() {}
		protected void setupViews(View v) { setTitle("碎片"); }
		public void toast(String s) { showToast(s); }
		public void dialog(String s) { showDialog(s); }
		public void progress() { showProgressContent(); }
		public void progressDialog() { showProgressDialog(); }
	}

	/** Under targetSdk 22 a device's text toast has its LinearLayout view, which BaseFragment adds its icon to. */
	@Implements(Toast.class)
	public static class DeviceToast extends ShadowToast {
		/**
		 * Starts from Robolectric's own makeText result, so the text and duration it sets are
		 * kept, and only replaces the view with a LinearLayout holding one TextView.
		 */
		@Implementation
		protected static Toast makeText(Context c, CharSequence text, int duration) {
			Toast t = ShadowToast.makeText(c, text, duration);
			LinearLayout v = new LinearLayout(c);
			v.addView(new TextView(c));
			t.setView(v);
			return t;
		}
	}

	@Test
	public void dialogAtyGivesTheBaseScreen() {
		// setup runs the lifecycle through resume, so the title and content views exist before
		// check reads them.
		Dlg d = Robolectric.buildActivity(Dlg.class).setup().get();
		check(d.getWindow().getDecorView(), d, "对话");
	}

	@Test
	@Config(shadows = DeviceToast.class)
	public void baseFragmentGivesTheBaseScreen() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Frag f = new Frag();
		// commit only schedules the transaction; the idle after it runs it, so f.getView() is not
		// null when check reads it.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		idle();
		check(f.getView(), f, "碎片");
	}

	@Test
	@Config(shadows = DeviceToast.class)
	public void fragmentShowsItsOwnProgressAndOutlivesItsActivity() {
		ActivityController<FragmentActivity> a = Robolectric.buildActivity(FragmentActivity.class).setup();
		ActivityController<FragmentActivity> b = Robolectric.buildActivity(FragmentActivity.class).setup();
		Frag f = add(a.get());
		add(b.get());
		// Destroying the second host must not affect f, which belongs to the first.
		b.pause().stop().destroy();
		f.progressDialog();
		// The dialog's context is a ContextWrapper around its activity, so the base context is
		// compared with host a to prove the dialog belongs to f's own activity.
		assertSame(a.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		// After this removal f has no activity, and the onException call below must still produce
		// the network_anomaly toast.
		a.get().getSupportFragmentManager().beginTransaction().remove(f).commit();
		idle();
		f.onException(new SocketException()); // a reply that arrives after the user left
		waitForToast(RuntimeEnvironment.getApplication().getString(R.string.network_anomaly));
	}

	/**
	 * Adds a fresh Frag to the host's content view and runs the looper so the transaction is
	 * applied before returning.
	 */
	private static Frag add(FragmentActivity host) {
		Frag f = new Frag();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		idle();
		return f;
	}

	/**
	 * The content view holds the progress bar at child 0 and the inflated page at child 1; the
	 * visibility asserts below depend on that order.
	 */
	private static void check(View root, Fw f, String title) {
		assertEquals(title, ((TextView) root.findViewById(R.id.ui_title)).getText().toString());
		ViewGroup content = (ViewGroup) root.findViewById(R.id.ui_content);
		View bar = content.getChildAt(0), page = content.getChildAt(1);
		assertNotNull(page.findViewById(R.id.btn_login));
		f.toast("已保存");
		waitForToast("已保存");
		f.dialog("请填写账号");
		idle();
		assertEquals("请填写账号", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// progress hides the page and shows the bar; onComplete swaps them back, checked after
		// idle.
		f.progress();
		assertEquals(View.GONE, page.getVisibility());
		assertEquals(View.VISIBLE, bar.getVisibility());
		f.onComplete("getGoods", "[]");
		idle();
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.GONE, bar.getVisibility());
		// An ApiError with flag error gives its message as a toast, while a SocketException gives
		// the network_anomaly string.
		ApiError e = new ApiError();
		e.setFlag("error");
		e.setMessage("密码错误");
		f.onError(e);
		waitForToast("密码错误");
		f.onException(new SocketException());
		waitForToast(RuntimeEnvironment.getApplication().getString(R.string.network_anomaly));
	}

	@Test
	public void saveCacheAndSdCardReadBackWhatWasWritten() throws Exception {
		SaveCache c = new SaveCache(RuntimeEnvironment.getApplication());
		// getFilePath builds a path from a folder name and URL parts; the assert only pins that
		// the file's parent folder equals mixPath of the same folder name.
		String f = c.getFilePath("goods", new String[] { "http://api.shop.example/index.php/Api/Good/getGoods?", "keyword=绿茶&p=1" });
		assertEquals(c.mixPath("goods"), new File(f).getParent());
		c.save(f, "[{\"g_id\":\"8\"}]");
		assertEquals("[{\"g_id\":\"8\"}]", c.read(f));

		SDCardTools.writeSDCard("MilaTec/", "a.txt", "你好", false);
		// The text written without a trailing newline is read back with one.
		assertEquals("你好\n", SDCardTools.readSDCardStr("MilaTec/a.txt"));
		// SDPATH joined with the relative path must name an absolute file that now exists.
		File a = new File(SDCardTools.SDPATH + "MilaTec/a.txt");
		assertTrue(a.isAbsolute() && a.exists());
		byte[] b = { 1, 2, 3 };
		SDCardTools.writeSDCard("MilaTec/", "b.bin", b);
		assertArrayEquals(b, SDCardTools.readSDCardByte("MilaTec/b.bin"));
	}

	@Test
	public void backTwiceOnATabClosesEveryScreen() {
		MainAty main = startMain();
		Activity fav = tab(main, "collect"), pro = tab(main, "product");
		// The first back press only toasts and keeps the tab; the second finishes both tab
		// activities, the one pressed and the other one.
		pro.onBackPressed();
		assertEquals("再按一次返回桌面", ShadowToast.getTextOfLatestToast());
		assertFalse(pro.isFinishing());
		pro.onBackPressed();
		assertTrue(pro.isFinishing() && fav.isFinishing());
	}

	@Test
	public void threeMinutesInTheBackgroundCloseTheApp() {
		// Pausing MainAty starts the timer. After 179 s paused and then a resume, 60 more seconds
		// close nothing, so resuming cancels it. A second pause counts from zero: at 179 s nothing
		// is closed, at 180 s both tabs finish.
		ActivityController<MainAty> c = Robolectric.buildActivity(MainAty.class).setup();
		MainAty main = c.get();
		Activity pro = tab(main, "product"), fav = tab(main, "collect");
		c.pause();
		idleFor(179);
		c.resume();
		idleFor(60);
		assertFalse(fav.isFinishing());
		c.pause();
		idleFor(179);
		assertFalse(fav.isFinishing());
		idleFor(1);
		assertTrue(pro.isFinishing() && fav.isFinishing());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances the main looper's clock by s seconds and runs every task that falls due within that
	 * time.
	 */
	private static void idleFor(int s) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}
}
