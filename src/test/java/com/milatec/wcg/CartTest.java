/*
 * Checks the cart tab against the local `shopping` table, and the followed-goods tab against the
 * stub server. put and number write and read that table through DBHelper, so assertions compare
 * what rows show with what is stored. The cart list is measured and laid out by hand at 480 by 800
 * so getChildAt returns rows. Swipes and pulls are dispatched as MotionEvents. On the followed tab
 * the adapter holds two entries besides goods, which rows subtracts, and row builds a fresh view
 * for a position.
 */
package com.milatec.wcg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.milatec.wcg.database.DBHelper;
import com.milatec.wcg.ui.MainAty;

import cn.zero.android.common.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.time.Duration;

/** The cart tab (ShopFragmentAty) over the `shopping` table, and the followed-goods tab (UserFavoriteAty). */
public class CartTest extends AppBase {

	@Test
	public void cartListsTableChangesCountsAndDeletesSlidRow() {
		// The list shows rows in reverse insertion order: 雪碧 (id 2) is row 0 and 可口可乐 (id 1) is
		// row 1.
		put(1, "可口可乐", "3.50", 2);
		put(2, "雪碧", "3.00", 1);
		loginSeedMember();
		ListView list = (ListView) tab(startMain(), "shopping").findViewById(android.R.id.list);
		lay(list);
		assertEquals(2, list.getChildCount());
		assertRow(list, 0, "雪碧", "3.0元", "1");
		assertRow(list, 1, "可口可乐", "3.5元", "2");
		// Add and minus update the row's count and the table's number together, with no wait
		// needed.
		list.getChildAt(1).findViewById(R.id.shopping_add).performClick();
		assertRow(list, 1, "可口可乐", "3.5元", "3");
		assertEquals(3, number("1"));
		list.getChildAt(1).findViewById(R.id.shopping_minus).performClick();
		assertRow(list, 1, "可口可乐", "3.5元", "2");
		assertEquals(2, number("1"));
		// Minus on a count of 1 leaves it at 1 in both the view and the table.
		list.getChildAt(0).findViewById(R.id.shopping_minus).performClick();
		assertRow(list, 0, "雪碧", "3.0元", "1");
		assertEquals(1, number("2"));

		// A leftward drag across the row's middle, from x 400 to 100 at ten milliseconds a step,
		// slides the row open to expose its delete holder.
		View row = list.getChildAt(0);
		int y = row.getTop() + row.getHeight() / 2;
		int[] xs = { 400, 340, 260, 180, 100 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, xs[i], y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 100, y, 0));
		assertTrue("row slid open", row.getScrollX() > 0);
		// Deleting removes id 2 from the table, so number returns -1. After a new layout, only
		// 可口可乐 is left, at position 0.
		row.findViewById(R.id.holder).performClick();
		waitForToast("删除成功");
		assertEquals(-1, number("2"));
		lay(list);
		assertEquals(1, list.getChildCount());
		assertRow(list, 0, "可口可乐", "3.5元", "2");
	}

	@Test
	public void submitAsksForLoginThenForGoods() {
		// Submitting needs login first, then a non-empty cart. Neither refusal starts another
		// screen.
		Activity cart = tab(startMain(), "shopping");
		cart.findViewById(R.id.ui_right_text).performClick();
		waitForToast("请先登录");
		loginSeedMember();
		cart.findViewById(R.id.ui_right_text).performClick();
		waitForToast("购物车不能为空");
		assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void followedTabPagesUnfollowsAndAddsToCart() throws Exception {
		// Twelve follows are made for member 1 straight on the stub server, two more than page 1
		// holds.
		for (int g = 1; g <= 12; g++) {
			new URL("http://localhost:" + server.port() + "/index.php/Api/Good/addFollow?m_id=1&g_id=" + g).openStream().close();
		}
		MainAty main = startMain();
		Activity fav = tab(main, "collect"); // logged out: nothing is asked for
		// Logging in does nothing to the already created tab until it is shown again.
		loginSeedMember();
		tab(main, "product");
		tab(main, "collect"); // back on the tab: loads page 1
		ListView list = (ListView) fav.findViewById(android.R.id.list);
		waitFor("page 1", () -> rows(list) == 10);
		assertEquals("可口可乐", text(row(list, 1), R.id.tv_wcg_detail_title));
		// The last adapter position asks for the next page. A third request finds no more data and
		// leaves twelve rows.
		list.performItemClick(null, list.getCount() - 1, 0);
		waitFor("page 2", () -> rows(list) == 12);
		assertEquals("苏打饼干", text(row(list, 12), R.id.tv_wcg_detail_title));
		list.performItemClick(null, list.getCount() - 1, 0);
		waitForToast("无更多数据");
		assertEquals(12, rows(list));

		// Add on a followed row stores one in the cart table and shows 1 in that row.
		row(list, 1).findViewById(R.id.shopping_add).performClick();
		waitForToast("成功加入购物车");
		assertEquals(1, number("1"));
		assertEquals("1", text(row(list, 1), R.id.tv_shopping_detail_tv_num));
		// Unfollow drops the row locally, so the next good, 雪碧, moves up to position 1.
		row(list, 1).findViewById(R.id.tv_wcg_detail_imbtn_chart).performClick();
		waitForToast("取消关注成功");
		assertEquals(11, rows(list));
		assertEquals("雪碧", text(row(list, 1), R.id.tv_wcg_detail_title));
		tab(main, "product");
		tab(main, "collect"); // reloads from the server: page 1 without the unfollowed good
		waitFor("reload", () -> rows(list) == 10 && "雪碧".equals(text(row(list, 1), R.id.tv_wcg_detail_title)));
	}

	@Test
	public void followedListStaysInStepWhenUnfollowFailsOrRefreshIsEmpty() throws Exception {
		api("addFollow", 1);
		api("addFollow", 2);
		MainAty main = startMain();
		Activity fav = tab(main, "collect");
		loginSeedMember();
		tab(main, "product");
		tab(main, "collect");
		ListView list = (ListView) fav.findViewById(android.R.id.list);
		waitFor("page 1", () -> rows(list) == 2);
		// With user id 99 the server refuses the unfollow, yet the row still leaves the adapter,
		// leaving one good.
		PreferencesUtils.putString(fav, "PREF_KEY_USERID", "99"); // the server refuses this unfollow
		row(list, 1).findViewById(R.id.tv_wcg_detail_imbtn_chart).performClick();
		waitForToast("请先登录");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame is drawn
		assertEquals(1, rows(list));
		assertEquals(3, list.getCount()); // the list view itself no longer shows the row

		// Once both follows are removed on the server, a pull-down refresh must install an empty
		// page 1.
		PreferencesUtils.putString(fav, "PREF_KEY_USERID", "1");
		api("delFollow", 1);
		api("delFollow", 2);
		// The refresh replaces the adapter object, so the wait compares identity with this one.
		Object old = list.getAdapter();
		// Down at y 10, then move and up at y 300, at x 50: a drag down from the top of the list.
		for (int[] m : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], 50, m[1], 0));
		}
		waitFor("empty page 1", () -> list.getAdapter() != old);
		assertEquals(0, rows(list));
	}

	/**
	 * Calls the stub's Good endpoints for member 1 directly, bypassing the app.
	 */
	private static void api(String method, int g) throws Exception {
		new URL("http://localhost:" + server.port() + "/index.php/Api/Good/" + method + "?m_id=1&g_id=" + g).openStream().close();
	}

	/**
	 * Inserts one cart row with an empty g_pic, the id stored as text and the given number.
	 */
	static void put(int id, String name, String price, int n) {
		ContentValues v = new ContentValues();
		v.put("id", "" + id);
		v.put("g_name", name);
		v.put("g_pic", "");
		v.put("price", price);
		v.put("number", n);
		// Opens and closes its own connection on each call.
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication()).open();
		db.insert("shopping", v);
		db.closeConnection();
	}

	/** The row's number in the `shopping` table, -1 when absent. */
	static int number(String id) {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.findList(false, "shopping", new String[] { "number" }, "id=?", new String[] { id }, null, null, null, null);
		// moveToFirst is false when no row matches the id, which yields -1.
		int n = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		db.closeConnection();
		return n;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int rows(ListView l) {
		// -1 while no adapter is set. Otherwise the count less the two entries that are not goods,
		// so 12 goods give an adapter count of 14.
		return l.getAdapter() == null ? -1 : l.getAdapter().getCount() - 2;
	}

	private static View row(ListView l, int position) {
		// A fresh view from the adapter works for any position, laid out or not.
		return l.getAdapter().getView(position, null, l);
	}

	private static void lay(ListView l) {
		l.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 800);
	}

	private static void assertRow(ListView l, int i, String title, String price, String count) {
		// Laying out again first makes the children reflect adapter changes made since the last
		// layout.
		lay(l);
		View r = l.getChildAt(i);
		assertEquals(title, text(r, R.id.tv_shopping_detail_title));
		assertEquals(price, text(r, R.id.tv_shopping_detail_price));
		assertEquals(count, text(r, R.id.tv_shopping_detail_tv_num));
	}
}
