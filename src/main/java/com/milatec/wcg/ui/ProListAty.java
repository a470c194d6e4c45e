/*
 * Shows a paged, sortable list of goods from the shop API, filtered by the keyword, category id
 * and category name passed in the starting intent. getGoods sends the page number and sort order.
 * onComplete parses the reply into row maps, gives each row a local "num" of 0, and uses
 * sendMessage to hand the outcome to handleOtherMessage, which installs a new Myadapter for a
 * first page or appends a later one. Pull-to-refresh, load-more and the sort radio group all go
 * through getGoods and share page and order_type. In each row, the follow button toggles is_follow
 * and posts addFollow or delFollow, while the plus and minus buttons change num and the matching
 * row of the local "shopping" table.
 */
package com.milatec.wcg.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.zero.android.common.util.JSONUtils;
import cn.zero.android.common.util.ListUtils;
import cn.zero.android.common.util.MapUtils;
import cn.zero.android.common.util.ObjectUtils;
import cn.zero.android.common.util.PreferencesUtils;
import cn.zero.android.common.view.XListView;

import com.milatec.wcg.database.DBHelper;
import com.zero.frame.config.Constants;
import com.zero.frame.imageloader.ImageLoader;
import com.zero.frame.tool.Commonly;
import com.zero.frame.ui.BaseAty;
import com.zero.frame.web.APITool;
import com.zero.frame.web.Parameters;

import java.util.ArrayList;
import java.util.Map;

public class ProListAty extends BaseAty implements AdapterView.OnItemClickListener, XListView.IXListViewListener,
		RadioGroup.OnCheckedChangeListener {

	private XListView listView;
	private RadioGroup rg_group;
	private RadioButton rb_default;
	private RadioButton rb_price;
	private RadioButton rb_sales;
	private RadioButton rb_chart;
	private Myadapter adapter;
	/**
	 * Rows of the list on screen, one map per good with server keys such as g_id, g_name, g_price,
	 * g_pic, g_stock and is_follow, plus the local num count.
	 */
	private ArrayList<Map<String, String>> goodsmap;
	/**
	 * Rows of the latest later page, held only until MESSAGE_LOADMORE appends them to goodsmap.
	 */
	private ArrayList<Map<String, String>> goodmore;

	private String keyword;
	private String cate_id;
	private String cate_name;
	/**
	 * Parsed follow and unfollow replies, used only to check that the reply was non-empty.
	 */
	private Map<String, String> addmap;
	private Map<String, String> delmap;
	/**
	 * Reassigned on each plus or minus tap, and each tap opens and closes its own connection.
	 */
	private DBHelper db;
	private ContentValues values;

	/**
	 * 1-based page index sent as "p". Page 1 replaces the list and later pages are appended. A
	 * page that comes back empty is rolled back in MESSAGE_NOMORE.
	 */
	private int page = 1;
	private ImageLoader imageLoader;
	private String del_id;
	private String g_id;
	/**
	 * Sort key last chosen in the radio group. Refresh and load-more resend it so that paging
	 * keeps the same order, and an empty value means the default order.
	 */
	private String order_type = "";

	@Override
	protected int getLayoutResId() {
		return R.layout.aty_goodslist;
	}

	@Override
	protected void initialized() {
		imageLoader = new ImageLoader();
		// A missing keyword or cate_id stays null here and is sent as an empty string by getGoods.
		keyword = getIntent().getStringExtra("keyword");
		cate_id = getIntent().getStringExtra("cate_id");
		cate_name = getIntent().getStringExtra("cate_name");
		// An empty category name falls back to the all-categories title.
		if (!cate_name.equals("")) {
			setTitle(cate_name);
		} else {
			setTitle("全部分类");
		}
	}

	@Override
	protected void setupViews() {
		rg_group = (RadioGroup) findViewById(R.id.rg_group);
		rg_group.setOnCheckedChangeListener(this);
		rb_default = (RadioButton) findViewById(R.id.rb_default);
		rb_price = (RadioButton) findViewById(R.id.rb_price);
		rb_sales = (RadioButton) findViewById(R.id.rb_sales);
		rb_chart = (RadioButton) findViewById(R.id.rb_chart);
		listView = (XListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageLoader != null) {
			imageLoader.clearCache();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		setTitlebarBackgroud(R.color.wcg_backgroud);
		setRightGone();
		showProgressContent();
		// First load: page is still 1 and no sort order is sent, the same request the default
		// radio button makes.
		getGoods("");
	}

	@Override
	public void onLoadMore() {
		// Incremented before the request. If that page returns no rows, MESSAGE_NOMORE undoes it, so
		// the next pull asks for the same page again.
		page++;
		getGoods(order_type);
	}

	@Override
	public void onRefresh() {
		// Restarting at page 1 with the current sort makes the reply replace the list through
		// MESSAGE_COMPLETE.
		page = 1;
		getGoods(order_type);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any change of sort restarts paging. Each known button stores its key in order_type
		// before the request, so later pages reuse it, and the chart button sorts by "follow".
		page = 1;
		switch (checkedId) {
		case R.id.rb_default:
			order_type = "";
			showProgressDialog();
			getGoods("");
			break;
		case R.id.rb_price:
			order_type = "price";
			showProgressDialog();
			getGoods(order_type);
			break;
		case R.id.rb_sales:
			order_type = "sales";
			showProgressDialog();
			getGoods(order_type);
			break;
		case R.id.rb_chart:
			order_type = "follow";
			showProgressDialog();
			getGoods(order_type);
			break;

		default:
			break;
		}
	}

	@Override
	public void onComplete(String method, String jsonStr) {
		super.onComplete(method, jsonStr);
		// Example: a page-1 reply of 10 rows becomes a new goodsmap with num "0" on each row,
		// while a page-2 reply of 0 rows leads to MESSAGE_NOMORE instead of an append.
		if (method.equals("getGoods")) {
			if (page == 1) {
				goodsmap = JSONUtils.parseKeyAndValueToMapList(jsonStr);
				if (!ListUtils.isEmpty(goodsmap)) {
					for (int i = 0; i < goodsmap.size(); i++) {
						// num counts this screen's plus and minus taps for the row and always
						// starts at 0, whatever the cart table already holds.
						goodsmap.get(i).put("num", "0");
					}
				} else {
					// An empty or unreadable first page still gets its own adapter, so the list is
					// told of the change and the refresh stops.
					goodsmap = new ArrayList<Map<String, String>>();
				}
				sendMessage(MESSAGE_COMPLETE);
			} else {
				goodmore = JSONUtils.parseKeyAndValueToMapList(jsonStr);
				if (!ListUtils.isEmpty(goodmore)) {
					for (int i = 0; i < goodmore.size(); i++) {
						goodmore.get(i).put("num", "0");
					}
					sendMessage(MESSAGE_LOADMORE);
				} else {
					sendMessage(MESSAGE_NOMORE);
				}
			}

		}
		if (method.equals("addFollow")) {
			addmap = JSONUtils.parseKeyAndValueToMap(jsonStr);
			if (!MapUtils.isEmpty(addmap)) {
				sendMessage(0x8000);
			}

		}
		if (method.equals("delFollow")) {
			delmap = JSONUtils.parseKeyAndValueToMap(jsonStr);
			if (!MapUtils.isEmpty(delmap)) {
				sendMessage(MESSAGE_OTHER);
			}

		}

	}

	@Override
	protected void handleOtherMessage(Message msg) {
		super.handleOtherMessage(msg);
		// MESSAGE_COMPLETE shows the first page in a new adapter, MESSAGE_LOADMORE appends a page,
		// MESSAGE_NOMORE means no more data, and MESSAGE_OTHER and 0x8000 report unfollow and
		// follow results.
		switch (msg.what) {
		case MESSAGE_COMPLETE:
			listView.stopRefresh();
			// A fresh adapter takes a reference to the goodsmap just stored, so a replaced list
			// needs a new adapter rather than a notify.
			adapter = new Myadapter();
			listView.setAdapter(adapter);
			break;
		case MESSAGE_LOADMORE:
			listView.stopLoadMore();
			// goodsmap is the same list the current adapter reads as items, so appending to it and
			// notifying shows the new rows below the old ones.
			goodsmap.addAll(goodmore);
			adapter.notifyDataSetChanged();
			break;
		case MESSAGE_NOMORE:
			listView.stopLoadMore();
			page--;
			showToast("没有更多数据");
			break;
		case MESSAGE_OTHER:
			showToast("取消关注");
			break;
		case 0x8000:
			showToast("关注成功");
			break;

		default:
			break;
		}

	}

	/**
	 * Builds a GET request for the given order, sending cate_id and keyword as empty strings when
	 * absent and m_id as the stored user id. The reply is handled in onComplete under the method
	 * name getGoods.
	 */
	private void getGoods(String order) {
		Parameters params = new Parameters();
		params.setModule("Good");
		params.setMethod("getGoods");
		params.setUrlHead("https://api.shop.example/index.php/Api/");
		params.addParam("cate_id", cate_id == null ? "" : cate_id);
		params.addParam("order", order);
		params.addParam("keyword", keyword == null ? "" : keyword);
		params.addParam("p", String.valueOf(page));
		params.addParam("m_id", PreferencesUtils.getString(this, Constants.PREF_KEY_USERID));
		APITool apiTool = new APITool();
		apiTool.getApi(params, this);
	}

	/**
	 * Posts a follow for one good on behalf of the stored user, and a non-empty reply leads to the
	 * 0x8000 toast.
	 */
	private void addFollow(String g_id) {
		Parameters params = new Parameters();
		params.setModule("Good");
		params.setMethod("addFollow");
		params.setUrlHead("https://api.shop.example/index.php/Api/");
		params.addParam("m_id", PreferencesUtils.getString(this, Constants.PREF_KEY_USERID));
		params.addParam("g_id", g_id);
		APITool apiTool = new APITool();
		apiTool.postApi(params, this);
	}

	/**
	 * Same request shape as addFollow but for the delFollow method, and a non-empty reply leads to
	 * MESSAGE_OTHER.
	 */
	private void delFollow(String g_id) {
		Parameters params = new Parameters();
		params.setModule("Good");
		params.setMethod("delFollow");
		params.setUrlHead("https://api.shop.example/index.php/Api/");
		params.addParam("m_id", PreferencesUtils.getString(this, Constants.PREF_KEY_USERID));
		params.addParam("g_id", g_id);
		APITool apiTool = new APITool();
		apiTool.postApi(params, this);
	}

	/**
	 * Reads the goodsmap it was made with, so it is only created after a first page has been
	 * stored. A later first page replaces goodsmap on the request thread and gets a new adapter.
	 */
	private class Myadapter extends BaseAdapter {
		private ViewHolder holder = null;
		private ImageLoader imageloader;
		private final ArrayList<Map<String, String>> items = goodsmap;

		public Myadapter() {
			imageloader = new ImageLoader();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Map<String, String> getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// map is the row object itself, so the click handlers below change it in place and the
			// next redraw shows the change.
			final Map<String, String> map = getItem(position);
			if (v == null) {
				holder = new ViewHolder();
				v = View.inflate(ProListAty.this, R.layout.item_wcgdetail, null);
				holder.tv_title = (TextView) v.findViewById(R.id.tv_wcg_detail_title);
				holder.tv_price = (TextView) v.findViewById(R.id.tv_wcg_detail_price);
				holder.imgv_detail = (ImageView) v.findViewById(R.id.imgv_wcg_detail_image);
				holder.imgvbtn_chart = (ImageButton) v.findViewById(R.id.tv_wcg_detail_imbtn_chart);
				holder.tv_num = (TextView) v.findViewById(R.id.tv_shopping_detail_tv_num);
				holder.btn_add = (ImageButton) v.findViewById(R.id.shopping_add);
				holder.btn_minus = (ImageButton) v.findViewById(R.id.shopping_minus);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			holder.tv_title.setText(map.get("g_name"));
			holder.tv_price.setText(map.get("g_price"));
			System.out.println(map.get("g_price"));
			holder.tv_num.setText(String.valueOf(map.get("num")));
			System.out.println(String.valueOf(map.get("num")));
			String url = map.get("g_pic");
			// The loaded URL is kept as the image view's tag, so a recycled row that already shows
			// this URL skips the reload.
			if (!ObjectUtils.isEquals(url, holder.imgv_detail.getTag())) {
				imageloader.DisplayImage(url, holder.imgv_detail, false);
				holder.imgv_detail.setTag(url);
			}
			// Only "1" counts as followed, so any other value, including the "4" set on unfollow,
			// shows the follow icon.
			if (map.get("is_follow").equals("1")) {
				holder.imgvbtn_chart.setImageResource(R.drawable.cancel);
			} else {
				holder.imgvbtn_chart.setImageResource(R.drawable.geteyes);
			}
			holder.imgvbtn_chart.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!Commonly.isLogin(ProListAty.this)) {
						showToast("您未登录");
					} else {
						// The flag is flipped in the row before the request is sent, and
						// notifyDataSetChanged redraws the icon at once, whatever the server later
						// answers.
						if (map.get("is_follow").equals("1")) {
							map.remove("is_follow");
							map.put("is_follow", "4");
							showProgressDialog();
							delFollow(map.get("g_id"));
						} else {
							map.remove("is_follow");
							map.put("is_follow", "1");
							showProgressDialog();
							addFollow(map.get("g_id"));
						}
						notifyDataSetChanged();
					}
				}
			});
			holder.btn_add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Commonly.isLogin(ProListAty.this)) {
						// Stock check: with g_stock 5 and num 5 the difference is 0, so the tap
						// stops with a toast, while with num 4 it goes on and num becomes 5.
						int num = Integer.parseInt(map.get("num"));
						for (int i = 0; i < goodsmap.size(); i++) {
							if (position == i) {
								int g_stock = Integer.parseInt(goodsmap.get(i).get("g_stock"));
								int number = g_stock - num;
								if (number == 0) {
									showToast("没有库存了");
									return;
								}
							}
						}
						num++;
						map.remove("num");
						map.put("num", String.valueOf(num));
						goodsmap.set(position, map);
						notifyDataSetChanged();
						int number = 0;
						db = new DBHelper(getApplicationContext());
						// 先期存储到本地
						values = new ContentValues();
						db.open();
						Cursor cursor = db.findOne(true, "shopping", new String[] { "id", "number" }, "id=?",
								new String[] { map.get("g_id") }, null, null, null, null);
						// An existing cart row for this g_id gains one; otherwise a new row is
						// inserted with name, picture, price and the new num as its number.
						// Example: on the first tap num goes from 0 to 1 and no row exists, so a
						// row with number 1 is inserted; on the second tap num is 2 and the found
						// row goes from 1 to 2.
						if (cursor.moveToFirst()) {
							number = cursor.getInt(cursor.getColumnIndex("number"));
							values.put("number", number + 1);

							if (db.update("shopping", values, "id=?", new String[] { map.get("g_id") })) {
								showToast("成功加入购物车");
							} else {
								showToast("加入购物车失败");
							}

						} else {
							values.put("id", map.get("g_id"));
							values.put("g_name", map.get("g_name"));
							values.put("g_pic", map.get("g_pic"));
							values.put("price", map.get("g_price"));
							System.out.println(map.get("g_price") + "bbbbbbbbbbbbbbbbbbbbbbb");
							values.put("number", num);
							if (db.insert("shopping", values)) {
								showToast("成功加入购物车");
							} else {
								showToast("加入购物车失败");
							}
						}
						cursor.close();
						db.closeConnection();
					} else {
						showToast("您未登录");
					}

				}
			});

			holder.btn_minus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!Commonly.isLogin(ProListAty.this)) {
						showToast("您未登录");
					} else {
						int nums = 0;
						int num = Integer.parseInt(map.get("num"));
						// A count already at 0 ends the tap with no change, so num never goes
						// below 0.
						if (num == 0)
							return;
						else {
							num--;

							map.remove("num");
							map.put("num", String.valueOf(num));
							goodsmap.set(position, map);
							notifyDataSetChanged();
							db = new DBHelper(getApplicationContext());
							// 先期存储到本地
							values = new ContentValues();
							db.open();
							Cursor cursor = db.findOne(true, "shopping", new String[] { "id", "number" }, "id=? ",
									new String[] { map.get("g_id") }, null, null, null, null);
							// The stored number is lowered by one only when it is above 0, and at
							// 0 or below the row stays as it is.
							if (cursor.getInt(cursor.getColumnIndex("number")) <= 0) {
								showToast("加入购物车失败   " + cursor.getInt(cursor.getColumnIndex("number")));
							} else {
								nums = cursor.getInt(cursor.getColumnIndex("number"));
								values.put("number", nums - 1);
								if (db.update("shopping", values, "id=?", new String[] { map.get("g_id") })) {
									showToast("成功删除购物车内商品");
								} else {
									showToast("加入购物车失败");
								}
							}
							cursor.close();
							db.closeConnection();
						}
					}
				}
			});

			return v;
		}

	}

	/**
	 * Holds the views of one inflated row and is stored as that view's tag, so recycled rows skip
	 * the findViewById lookups.
	 */
	private class ViewHolder {
		private TextView tv_title;
		private TextView tv_price;
		private ImageView imgv_detail;
		private ImageButton imgvbtn_chart;
		private ImageButton btn_add;
		private TextView tv_num;
		private ImageButton btn_minus;

	}

}
