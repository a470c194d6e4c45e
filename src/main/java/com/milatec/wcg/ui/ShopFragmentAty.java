/*
 * Shows the shopping cart held in the local "shopping" table as a list of swipeable rows and lets
 * a logged-in user change quantities, delete rows and go on to ShoppingCheckAty. getshop reads the
 * table into mMessageItems, MyAdapter binds that list to the rows, and each row's button handlers
 * change both the list entry and the matching table row. mMessageItems, db and textView are shared
 * by the activity and the adapter's handlers. Each cart action first checks Commonly.isLogin and
 * only shows a toast when the user is logged out.
 */
package com.milatec.wcg.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zero.android.common.util.ListUtils;
import cn.zero.android.common.util.ObjectUtils;
import cn.zero.android.common.util.ToastUtils;

import com.milatec.wcg.database.DBHelper;
import com.milatec.wcg.view.ListViewCompat;
import com.milatec.wcg.view.SlideView;
import com.zero.frame.imageloader.ImageLoader;
import com.zero.frame.tool.Commonly;
import com.zero.frame.tool.StackManager;
import com.zero.frame.ui.BaseAty;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the slide listener of every row view, so it can keep track of which row has its
 * delete area open.
 */
public class ShopFragmentAty extends BaseAty implements SlideView.OnSlideListener {
	private ListViewCompat listView;
	/**
	 * Time of the last back press that showed the exit hint; onBackPressed compares the next press
	 * against it.
	 */
	private long firstTime;
	private ContentValues values;
	/**
	 * Cart entries ordered newest first (_id DESC). Adapter positions index straight into this
	 * list, and the row handlers use the position captured at bind time.
	 */
	private List<MessageItem> mMessageItems = new ArrayList<MessageItem>();
	/**
	 * The row last reported open by onSlide; it is shrunk when a different row opens.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	private MyAdapter adapter;
	private TextView textView;
	private DBHelper db;
	private Button btn_goshoping;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		setTitle("购物车");
		setTitlebarBackgroud(R.color.wcg_backgroud);
		setLeftGone();
		setRightGone();
		setRightText("提交订单");
		getshop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is emptied first so that the rows read by getshop in onCreate are not listed a
		// second time when onResume reads the table again.
		mMessageItems.clear();
		// When logged out, no rows are loaded, so the list shows its empty view and the flag text
		// is hidden.
		if (Commonly.isLogin(this) == false) {
			textView.setVisibility(View.GONE);
			listView = (ListViewCompat) findViewById(android.R.id.list);
			listView.setEmptyView(findViewById(android.R.id.empty));
		} else {
			// When logged in, the table is read again and a fresh adapter is set, so changes made
			// on other screens show up on each resume.
			getshop();
			adapter = new MyAdapter();
			listView.setAdapter(adapter);
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.aty_shopping;
	}

	@Override
	protected void initialized() {

	}

	@Override
	protected void setupViews() {
		listView = (ListViewCompat) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		btn_goshoping = (Button) findViewById(R.id.btn_nocart_goshopping);
		btn_goshoping.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ShopFragmentAty.this, MainAty.class);
				startActivity(intent);
				finish();
			}
		});
		textView = (TextView) findViewById(R.id.shopping_tv_flag);

	}

	public class MessageItem {

		public String id;
		public String iconRes;
		public String title;
		public float price;
		public int count;
		public SlideView slideView;

		@Override
		public String toString() {
			return "MessageItem [id=" + id + ", iconRes=" + iconRes
					+ ", title=" + title + ", price=" + price + ", count="
					+ count + ", slideView=" + slideView + "]";
		}
	}

	private class MyAdapter extends BaseAdapter {
		private ViewHolder holder = null;
		private ImageLoader imageloader = new ImageLoader();

		public MyAdapter() {
		}

		@Override
		public int getCount() {
			return mMessageItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mMessageItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is always a SlideView built below, so its ViewHolder can be taken
			// back from the tag instead of looking up the children again.
			SlideView slideView = (SlideView) convertView;
			if (slideView == null) {
				View itemView = View.inflate(ShopFragmentAty.this,
						R.layout.item_shoppingdetail, null);

				slideView = new SlideView(ShopFragmentAty.this);
				slideView.setContentView(itemView);
				holder = new ViewHolder();
				holder.tv_title = (TextView) slideView
						.findViewById(R.id.tv_shopping_detail_title);
				holder.tv_price = (TextView) slideView
						.findViewById(R.id.tv_shopping_detail_price);
				holder.imgv_detail = (ImageView) slideView
						.findViewById(R.id.imgv_shopping_detail_image);
				holder.tv_num = (TextView) slideView
						.findViewById(R.id.tv_shopping_detail_tv_num);
				holder.btn_add = (ImageButton) slideView
						.findViewById(R.id.shopping_add);
				holder.btn_minus = (ImageButton) slideView
						.findViewById(R.id.shopping_minus);
				holder.deleteHolder = (ViewGroup) slideView
						.findViewById(R.id.holder);
				holder.tv_yue = (TextView) slideView
						.findViewById(R.id.tv_shopping_detail_tv_yue);
				holder.tv_jin = (TextView) slideView
						.findViewById(R.id.tv_shopping_detail_tv_jin);
				holder.tv_yue.setVisibility(View.GONE);
				holder.tv_jin.setVisibility(View.GONE);
				slideView.setOnSlideListener(ShopFragmentAty.this);
				slideView.setTag(holder);
			} else {
				holder = (ViewHolder) slideView.getTag();
			}
			// Each bind stores the row's SlideView in its item and shrinks it, so a recycled view
			// never shows the open delete area of the row it held before.
			final MessageItem item = mMessageItems.get(position);
			item.slideView = slideView;
			item.slideView.shrink();
			holder.tv_title.setText(item.title);
			holder.tv_price.setText(Html.fromHtml("<font color='#009A00'>"
					+ String.valueOf(item.price)
					+ "</font><font color='#009A00'>元</font>"));
			holder.tv_num.setText(String.valueOf(item.count));
			String url = item.iconRes;
			// The image view's tag holds the last URL loaded into it. The loader runs only when
			// the URL changes, so rebinding the same row after notifyDataSetChanged does not load
			// its picture again.
			if (!ObjectUtils.isEquals(url, holder.imgv_detail.getTag())) {
				imageloader.DisplayImage(url, holder.imgv_detail, false);
				holder.imgv_detail.setTag(url);
			}
			holder.deleteHolder.setOnClickListener(ShopFragmentAty.this);

			holder.deleteHolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Commonly.isLogin(ShopFragmentAty.this) == false) {
						showToast("您未登录");
					} else {
						db.open();
						showToast("删除成功");
						db.delete("shopping", "id=?", new String[] { item.id });
						mMessageItems.remove(position);
						if (ListUtils.isEmpty(mMessageItems)) {
							textView.setVisibility(View.GONE);
						}
						notifyDataSetChanged();
						db.closeConnection();
					}
				}
			});
			holder.btn_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Commonly.isLogin(ShopFragmentAty.this) == false) {
						showToast("您未登录");
					} else {
						db.open();
						// The shown count and the stored number are each raised by one on their
						// own. The stored value is read back first, so a row stored with number 2
						// is written as 3.
						item.count = item.count + 1;
						mMessageItems.set(position, item);
						notifyDataSetChanged();
						values = new ContentValues();
						Cursor c = db.findOne(true, "shopping", new String[] {
								"id", "number" }, "id=?",
								new String[] { String
										.valueOf(mMessageItems.get(position).id) },
								null, null, null, null);
						values.put("number",
								c.getInt(c.getColumnIndex("number")) + 1);
						db.update(
								"shopping",
								values,
								"id=?",
								new String[] { String
										.valueOf(mMessageItems.get(position).id) });
						c.close();
						db.closeConnection();
					}
				}
			});

			holder.btn_minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Commonly.isLogin(ShopFragmentAty.this) == false) {
						showToast("您未登录");
					} else {
						// A count of 1 is the lowest this button reaches: pressing minus then does
						// nothing, and a row leaves the cart only through the delete area. From 3,
						// the row shows 2 and the stored number is written as its old value minus
						// one.
						if (item.count != 1) {
							item.count = item.count - 1;
							mMessageItems.set(position, item);
							notifyDataSetChanged();
							db = new DBHelper(getApplicationContext()).open();
							values = new ContentValues();
							Cursor c = db.findOne(true, "shopping",
									new String[] { "id", "number" }, "id=?",
									new String[] { String
											.valueOf(mMessageItems
													.get(position).id) }, null,
									null, null, null);
							values.put("number",
									c.getInt(c.getColumnIndex("number")) - 1);
							db.update(
									"shopping",
									values,
									"id=?",
									new String[] { String
											.valueOf(mMessageItems
													.get(position).id) });
							c.close();
							db.closeConnection();
						}
					}
				}
			});
			return slideView;
		}

	}

	private class ViewHolder {
		private TextView tv_title;
		private TextView tv_price;
		private ImageView imgv_detail;
		private TextView tv_num;
		private ImageButton btn_add;
		private ImageButton btn_minus;
		public ViewGroup deleteHolder;
		private TextView tv_yue;
		private TextView tv_jin;
	}

	@Override
	public void right(View view) {
		// Submitting needs a login and at least one cart entry; only then does it open
		// ShoppingCheckAty.
		if (Commonly.isLogin(this) == false) {
			showToast("请先登录");
		} else if (ListUtils.isEmpty(mMessageItems)) {
			showToast("购物车不能为空");
		} else {
			Intent intent = new Intent(this, ShoppingCheckAty.class);
			startActivity(intent);
		}
	}

	/**
	 * 从数据库中读取购物车商品
	 */
	private void getshop() {
		db = new DBHelper(this).open();
		Cursor c = db.findList(true, "shopping", null, null, null, null, null,
				"_id DESC", null);
		while (c.moveToNext()) {
			MessageItem item = new MessageItem();
			// A row whose number is not positive is not listed. The delete that follows
			// removes every row whose number is "0", not just this one.
			if (c.getInt(c.getColumnIndex("number")) > 0) {
				item.count = c.getInt(c.getColumnIndex("number"));
			} else {
				db.delete("shopping", "number=?", new String[] { "0" });
				continue;
			}
			item.id = c.getString(c.getColumnIndex("id"));
			item.iconRes = c.getString(c.getColumnIndex("g_pic"));
			item.price = c.getFloat(c.getColumnIndex("price"));
			item.title = c.getString(c.getColumnIndex("g_name"));
			// addDistinctEntry adds the item only if the list does not already hold an equal
			// entry.
			ListUtils.addDistinctEntry(mMessageItems, item);
		}
		c.close();
		db.closeConnection();
		// An empty cart hides the flag text, leaving the list's empty view with its go-shopping
		// button.
		if (ListUtils.isEmpty(mMessageItems)) {
			textView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onSlide(View view, int status) {
		// Only one row stays open: when another row reports a slide, the one opened before is
		// shrunk.
		if (mLastSlideViewWithStatusOn != null
				&& mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		// 记录当前滑开的条目
		if (status == SlideView.SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onBackPressed() {
		// A second press within 3000 ms closes every activity on the stack. For example, a press
		// at t stores t, and a press at t+1200 gives 1200 < 3000 and exits. A press at t+4000 only
		// resets the timer and shows the hint again.
		if (System.currentTimeMillis() - firstTime < 3000) {
			StackManager.getActivityManager().popAllActivity();
		} else {
			firstTime = System.currentTimeMillis();
			ToastUtils.show(this, "再按一次返回桌面");
		}

	}

}
