/*
 * Checks the order flow against the local test server: put seeds the cart, checkout submits the
 * order and removes those goods from the cart, and My orders and the order detail show the order
 * again. The second test creates an order by calling the server's addOrder URL directly, then
 * follows and unfollows its good from the detail screen. openFirstOrder and reload wait until the
 * list adapters are set, since the lists are only filled after the server replies.
 */
package com.milatec.wcg;

import static com.milatec.wcg.CartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.milatec.wcg.ui.MainAty;
import com.milatec.wcg.ui.MyOrderDetail;
import com.milatec.wcg.ui.ShoppingCheckAty;
import com.milatec.wcg.ui.UserOrderAty;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;

/** Checkout from the cart (ShoppingCheckAty), My orders (UserOrderAty) and the order detail (MyOrderDetail). */
public class OrderTest extends AppBase {

	@Test
	public void checkoutStoresOrderShownInMyOrdersWithSummedTotal() {
		// Two cart lines: 2 × 3.50 = 7.00 and 1 × 89.50 = 89.50, so the checkout total is 96.50.
		put(1, "可口可乐", "3.50", 2);
		put(20, "花生油", "89.50", 1);
		loginSeedMember();
		MainAty main = startMain();
		tab(main, "shopping").findViewById(R.id.ui_right_text).performClick();
		ShoppingCheckAty check = next(ShoppingCheckAty.class);
		ListView lines = (ListView) check.findViewById(android.R.id.list);
		assertEquals(2, lines.getAdapter().getCount());
		// The good put last (id 20) is row 0 and the first one is row 1.
		assertEquals("花生油", text(lines.getAdapter().getView(0, null, lines), R.id.check_name));
		assertEquals("×2", text(lines.getAdapter().getView(1, null, lines), R.id.check_num));
		assertEquals("合计：96.50元", text(check.getWindow().getDecorView(), R.id.check_total));
		check.findViewById(R.id.pay_online).performClick();
		check.findViewById(R.id.btn_submit).performClick();
		waitForToast("订单提交成功");
		assertTrue(check.isFinishing());
		// number gives -1 for both good ids once the order is submitted.
		assertEquals(-1, number("1"));
		assertEquals(-1, number("20"));

		tab(main, "MyWcg").findViewById(R.id.private_myorder).performClick();
		MyOrderDetail detail = openFirstOrder(next(UserOrderAty.class), "在线支付");
		ListView list = (ListView) detail.findViewById(android.R.id.list);
		// Two order lines plus two more rows; row 1's total shows 89.50, one line's amount, while
		// tv_order_paynumber shows the whole order as 96.5, without the trailing zero.
		assertEquals(2 + 2, list.getAdapter().getCount());
		assertEquals("总计：89.50元", text(list.getAdapter().getView(1, null, list), R.id.tv_order_detail_pricenum));
		assertEquals("96.5", text(detail.getWindow().getDecorView(), R.id.tv_order_paynumber));
	}

	@Test
	public void orderDetailFollowsAndUnfollowsTheGood() throws Exception {
		// Creates an order for member 1 on the server with pay_type=1 and two of good 3, so no
		// cart or checkout screen is needed.
		new URL("http://localhost:" + server.port() + "/index.php/Api/MemberCenter/addOrder?m_id=1&pay_type=1&g_id=3&num=2")
				.openStream().close();
		loginSeedMember();
		MyOrderDetail detail = openFirstOrder(Robolectric.buildActivity(UserOrderAty.class).setup().get(), "货到付款");
		// The icon's drawable resource shows the follow state: geteyes before following, cancel
		// after. reload builds a new detail from the same intent, so the state it shows comes from
		// the server, not from the old screen.
		assertEquals(R.drawable.geteyes, res(icon(detail)));
		icon(detail).performClick();
		waitForToast("关注成功");
		assertEquals(R.drawable.cancel, res(icon(detail)));
		MyOrderDetail reload = reload(detail);
		assertEquals(R.drawable.cancel, res(icon(reload)));
		icon(reload).performClick();
		waitForToast("取消关注成功");
		assertEquals(R.drawable.geteyes, res(icon(reload(reload))));
	}

	/**
	 * Reads and clicks the row at adapter position 1 and checks its pay type label, then waits for
	 * the opened detail's list adapter before returning it.
	 */
	private static MyOrderDetail openFirstOrder(UserOrderAty orders, String payType) {
		ListView list = (ListView) orders.findViewById(android.R.id.list);
		waitFor("orders", () -> list.getAdapter() != null);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(payType, text(row, R.id.pay_type));
		list.performItemClick(row, 1, 1);
		MyOrderDetail detail = next(MyOrderDetail.class);
		waitFor("order lines", () -> ((ListView) detail.findViewById(android.R.id.list)).getAdapter() != null);
		return detail;
	}

	private static MyOrderDetail reload(Activity detail) {
		MyOrderDetail again = Robolectric.buildActivity(MyOrderDetail.class, detail.getIntent()).setup().get();
		waitFor("order lines", () -> ((ListView) again.findViewById(android.R.id.list)).getAdapter() != null);
		return again;
	}

	/**
	 * Builds a fresh row view for position 1 each time, so it reflects the adapter's current data.
	 */
	private static ImageView icon(Activity detail) {
		ListView list = (ListView) detail.findViewById(android.R.id.list);
		return (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_order_detail_imbtn_chart);
	}

	/**
	 * Robolectric records the resource id each drawable was loaded from, which lets the icon be
	 * compared with R.drawable ids.
	 */
	private static int res(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}
}
