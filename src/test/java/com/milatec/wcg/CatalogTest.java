/*
 * Exercises the categories tab and the ProListAty goods list it opens, against the stub server's
 * catalogue and the local `shopping` table. all opens the list through the 全部分类 entry. loaded
 * waits until the list's adapter is a HeaderViewListAdapter, which marks the first page as shown.
 * The helpers read goods as maps from the wrapped adapter, build row views afresh to click their
 * buttons, and compare comma-joined ids with the server's orders. refresh fakes a pull-down and
 * more taps the last list position; each waits for a new adapter or a new row count.
 */
package com.milatec.wcg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.milatec.wcg.database.DBHelper;
import com.milatec.wcg.ui.ProListAty;
import com.zero.frame.imageloader.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Map;

/** The categories tab, search, ProListAty's sorting, paging, follow, cart and images. */
public class CatalogTest extends AppBase {

	@Test
	public void categoriesLoadExpandAndOpenTheirGoods() {
		Activity pro = tab(startMain(), "product");
		ExpandableListView list = pro.findViewById(R.id.wcg_list);
		// The categories load asynchronously, and the wait lasts until the adapter is set.
		waitFor("categories", () -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter ad = list.getExpandableListAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ad.getGroupCount(); i++) {
			s.append(((Map<?, ?>) ad.getGroup(i)).get("cate_name")).append(',');
		}
		assertEquals("饮料,零食,粮油,日用品,", s.toString());
		list.performItemClick(null, 1, 1); // the 零食 row
		assertTrue(list.isGroupExpanded(1));
		// Four groups plus the three children of the expanded one make seven rows.
		assertEquals(7, list.getCount());
		assertEquals("糖果", ((Map<?, ?>) ad.getChild(1, 1)).get("cate_name"));
		list.performItemClick(null, 3, 1); // its second child
		// Flat position 3 counts 饮料, 零食 and its first child before it. The opened list takes the
		// child's name as its title and holds only goods 14 and 15.
		ProListAty a = loaded(next(ProListAty.class));
		assertEquals("糖果", title(a));
		assertEquals("14,15", col(a, "g_id"));
		// 全部分类 opens a separate list carrying that title.
		assertEquals("全部分类", title(all()));
	}

	@Test
	public void searchOpensListOfMatchingGoods() {
		Activity pro = tab(startMain(), "product");
		EditText box = pro.findViewById(R.id.wcg_search);
		box.setText(" 茶 ");
		// Editor action 6 starts nothing, while action 4 opens ProListAty. Even with the padding
		// spaces, the search returns the four tea goods.
		box.onEditorAction(6);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		box.onEditorAction(4);
		ProListAty a = loaded(next(ProListAty.class));
		assertEquals("绿茶,红茶,乌龙茶,茉莉花茶", col(a, "g_name"));
		box.setText("咖啡");
		box.onEditorAction(4);
		// A keyword with no matches: after a refresh the wrapped adapter is empty and the empty
		// view is shown.
		ProListAty none = loaded(next(ProListAty.class));
		refresh(none);
		assertEquals(0, items(none).getCount());
		assertTrue(none.findViewById(android.R.id.empty).isShown());
	}

	@Test
	public void sortButtonsOrderAsTheServerAndLoadMoreKeepsIt() {
		ProListAty a = all();
		assertTrue(col(a, "g_id").startsWith("1,2,3,"));
		// Each sort button reloads page 1 in the server's order. sort waits for the leading ids
		// and ten rows.
		sort(a, R.id.rb_price, "2,3,1,8,");
		sort(a, R.id.rb_sales, "22,8,1,");
		sort(a, R.id.rb_chart, "8,25,22,");
		// Loading more keeps the rb_chart order: row 10, the first of page 2, is good 17.
		more(a, 20);
		assertEquals("17", item(a, 10).get("g_id"));
		// A refresh returns to page 1 in the same order, and all ten ids are checked.
		refresh(a);
		assertEquals("8,25,22,24,4,20,16,23,18,7", col(a, "g_id"));
		more(a, 20);
		// After paging, the default button goes back to page 1 in id order.
		sort(a, R.id.rb_default, "1,2,3,");
	}

	@Test
	public void pagesRefreshAndEndOfList() {
		ProListAty a = all();
		// Pages hold ten goods and the catalogue has 25, so loading steps from 10 to 20 to 25.
		assertEquals(10, items(a).getCount());
		more(a, 20);
		assertTrue(col(a, "g_id").endsWith(",10,11,12,13,14,15,16,17,18,19,20"));
		refresh(a);
		assertEquals(10, items(a).getCount());
		more(a, 20);
		more(a, 25);
		// A fourth request finds nothing. It toasts, and the private page counter stays at 3.
		list(a).performItemClick(null, list(a).getCount() - 1, 0);
		waitForToast("没有更多数据");
		int shown = ShadowToast.shownToastCount();
		assertEquals(25, items(a).getCount());
		assertEquals(3, (int) ReflectionHelpers.getField(a, "page"));
		// Asking again shows another toast, counted rather than matched by text, and page still
		// does not move.
		list(a).performItemClick(null, list(a).getCount() - 1, 0);
		waitFor("second toast", () -> ShadowToast.shownToastCount() > shown);
		assertEquals(3, (int) ReflectionHelpers.getField(a, "page"));
	}

	@Test
	public void followFlipsIconAndServerStateThenUnfollows() {
		loginSeedMember();
		ProListAty a = all();
		assertEquals(R.drawable.geteyes, icon(a));
		// The icon flips at once, before the server's toast. The refresh then shows that the
		// server stored is_follow as 1.
		click(a, 0, R.id.tv_wcg_detail_imbtn_chart);
		assertEquals(R.drawable.cancel, icon(a));
		waitForToast("关注成功");
		refresh(a);
		assertEquals("1", item(a, 0).get("is_follow"));
		assertEquals(R.drawable.cancel, icon(a));
		click(a, 0, R.id.tv_wcg_detail_imbtn_chart);
		assertEquals(R.drawable.geteyes, icon(a));
		waitForToast("取消关注");
		refresh(a);
		assertEquals("0", item(a, 0).get("is_follow"));
	}

	@Test
	public void cartAddStopsAtStockAndMinusLowers() {
		loginSeedMember();
		ProListAty a = all();
		click(a, 5, R.id.shopping_minus); // 葡萄汁, g_id 6, stock 5: nothing to remove yet
		assertEquals(0, stored("6"));
		// Each add raises the row count and the stored number by one, up to the stock of 5.
		for (int i = 1; i <= 5; i++) {
			click(a, 5, R.id.shopping_add);
			assertEquals("" + i, num(a, 5));
			assertEquals(i, stored("6"));
		}
		waitForToast("成功加入购物车");
		// A sixth add is refused and changes neither the count nor the table.
		click(a, 5, R.id.shopping_add);
		waitForToast("没有库存了");
		assertEquals("5", num(a, 5));
		assertEquals(5, stored("6"));
		// Minus lowers both by one.
		click(a, 5, R.id.shopping_minus);
		waitForToast("成功删除购物车内商品");
		assertEquals("4", num(a, 5));
		assertEquals(4, stored("6"));
	}

	@Test
	public void loggedOutRowButtonsSayNotLoggedIn() {
		ProListAty a = all();
		for (int id : new int[] { R.id.tv_wcg_detail_imbtn_chart, R.id.shopping_add, R.id.shopping_minus }) {
			// The toast is reset before each click, so waitForToast cannot match the previous
			// button's toast.
			ShadowToast.reset();
			click(a, 0, id);
			waitForToast("您未登录");
		}
		assertEquals(R.drawable.geteyes, icon(a));
		assertEquals("0", num(a, 0));
		assertEquals(0, stored("1"));
	}

	@Test
	public void rowShowsTheImageTheServerServes() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a device
		new ImageLoader().clearCache(); // the memory cache outlives a test
		ProListAty a = all();
		// The fresh row view starts the image load, and the wait covers fetching and decoding the
		// good's g_pic.
		ImageView img = row(a, 0).findViewById(R.id.imgv_wcg_detail_image);
		waitFor("image", () -> img.getDrawable() instanceof BitmapDrawable);
		byte[] png = new URL(item(a, 0).get("g_pic")).openStream().readAllBytes();
		Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
		// The shown bitmap is 120 pixels wide and equals a direct decode of the bytes served at
		// g_pic.
		assertEquals(120, shown.getWidth());
		assertTrue(shown.sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
	}

	/** ProListAty as 全部分类 on the categories tab opens it, with its first page shown. */
	private static ProListAty all() {
		// Each call starts a new MainAty and tab before opening the list.
		tab(startMain(), "product").findViewById(R.id.product_group_tv_name).performClick();
		return loaded(next(ProListAty.class));
	}

	private static ProListAty loaded(ProListAty a) {
		waitFor("goods", () -> list(a).getAdapter() instanceof HeaderViewListAdapter);
		return a;
	}

	private static ListView list(Activity a) {
		return a.findViewById(android.R.id.list);
	}

	private static ListAdapter items(Activity a) {
		// Unwrapping the header adapter makes counts and positions cover goods only.
		return ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> item(Activity a, int i) {
		return (Map<String, String>) items(a).getItem(i);
	}

	private static String col(Activity a, String key) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < items(a).getCount(); i++) {
			// Values are joined with commas and no trailing comma, so a prefix such as "1,2,3,"
			// passed to sort keeps its own trailing comma.
			s.append(i == 0 ? "" : ",").append(item(a, i).get(key));
		}
		return s.toString();
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.ui_title)).getText().toString();
	}

	private static View row(Activity a, int i) {
		// Each call builds a new view, so it renders the item's current state.
		return items(a).getView(i, null, list(a));
	}

	private static void click(Activity a, int i, int id) {
		row(a, i).findViewById(id).performClick();
		// Idling the activity's looper runs the toasts and updates posted by the click.
		shadowOf(a.getMainLooper()).idle();
	}

	private static String num(Activity a, int i) {
		return ((TextView) row(a, i).findViewById(R.id.tv_shopping_detail_tv_num)).getText().toString();
	}

	private static int icon(Activity a) {
		// Identifies the drawable by the resource id Robolectric recorded when creating it.
		return shadowOf(((ImageView) row(a, 0).findViewById(R.id.tv_wcg_detail_imbtn_chart)).getDrawable()).getCreatedFromResId();
	}

	private static void sort(Activity a, int button, String firstIds) {
		a.findViewById(button).performClick();
		// Requiring ten rows as well as the prefix rules out a list that still holds earlier
		// pages.
		waitFor("sorted " + firstIds, () -> col(a, "g_id").startsWith(firstIds) && items(a).getCount() == 10);
	}

	private static void more(Activity a, int rows) {
		// Clicking the last list position, after the goods, asks for the next page.
		list(a).performItemClick(null, list(a).getCount() - 1, 0);
		waitFor(rows + " rows", () -> items(a).getCount() == rows);
	}

	/** A drag down from the list's top. */
	private static void refresh(Activity a) {
		// A refresh installs a new wrapped adapter, so a change of identity marks completion.
		Object old = items(a);
		int[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } };
		for (int[] m : moves) {
			list(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], 50, m[1], 0));
		}
		waitFor("refreshed list", () -> items(a) != old);
	}

	private static int stored(String gId) {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.findOne(false, "shopping", new String[] { "number" }, "id=?", new String[] { gId }, null, null, null, null);
		// An empty cursor counts as 0. Otherwise the first column is read as the stored number.
		int n = c.getCount() == 0 ? 0 : c.getInt(0);
		c.close();
		db.closeConnection();
		return n;
	}
}
