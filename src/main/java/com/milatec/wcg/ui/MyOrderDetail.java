/*
 * Shows one order's line items and total, and lets the user follow or unfollow the goods on each
 * line. The order id comes from the launching intent, and onCreate shows progress and requests
 * orderInfo. onComplete routes each reply by method name to a message code that handleOtherMessage
 * acts on. The item list feeds both the adapter and the total. A follow toggle changes a row's
 * is_follow before its request goes out, and the reply only triggers a redraw and a toast.
 */
package com.milatec.wcg.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zero.android.common.util.JSONUtils;
import cn.zero.android.common.util.ListUtils;
import cn.zero.android.common.util.MapUtils;
import cn.zero.android.common.util.PreferencesUtils;
import cn.zero.android.common.view.XListView;

import com.zero.frame.config.Constants;
import com.zero.frame.imageloader.ImageLoader;
import com.zero.frame.ui.BaseAty;
import com.zero.frame.web.APITool;
import com.zero.frame.web.Parameters;

import java.util.ArrayList;
import java.util.Map;

public class MyOrderDetail extends BaseAty implements AdapterView.OnItemClickListener, XListView.IXListViewListener{
	private XListView listView;
	private Myadapter adapter;
	private int page = 1;
	private Map<String, String> addmap;
	private Map<String, String> delmap;
	private TextView tv_pay;
	private String order_id;
	/**
	 * One map per order line, keyed by server field names such as g_name, num, small_total, g_id
	 * and is_follow; follow toggles edit these maps in place.
	 */
	private ArrayList<Map<String, String>> detailMaps;
	/**
	 * Running total, summed from each line's small_total in handleOtherMessage.
	 */
	private double price;

	@Override
	protected int getLayoutResId() {
		return R.layout.aty_myorder;
	}

	@Override
	protected void initialized() {
		order_id = getIntent().getStringExtra("order_id");
		// The order id is also kept in preferences under "order_id".
		PreferencesUtils.putString(this,"order_id",order_id);

	}

	@Override
	protected void setupViews() {
		listView = (XListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		findViewById(R.id.tv_order_linlay).setVisibility(View.VISIBLE);

		// Pull-to-refresh and load-more are both off, so the list shows only what the single
		// orderInfo call returns.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		tv_pay = (TextView)findViewById(R.id.tv_order_paynumber);
	}
	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onComplete(String method, String jsonStr) {
		super.onComplete(method, jsonStr);
		// Each reply is matched to its request by method name, and an empty parse sends no
		// message.
		if (method.equals("orderInfo")) {
			detailMaps = JSONUtils.parseKeyAndValueToMapList(jsonStr);
			if (!ListUtils.isEmpty(detailMaps)) {
				sendMessage(MESSAGE_COMPLETE);
			}
		}
		if (method.equals("addFollow")) {
			addmap = JSONUtils.parseKeyAndValueToMap(jsonStr);
			if (!MapUtils.isEmpty(addmap)) {
				// 0x8000 marks a follow-added reply; MESSAGE_OTHER below marks a follow-removed
				// one.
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
		switch (msg.what) {
			case MESSAGE_COMPLETE:

				for (int i = 0;i<detailMaps.size();i++){
					// Double.parseDouble throws on a missing or non-numeric small_total.
					double parseDouble = Double.parseDouble(detailMaps.get(i).get("small_total"));
					price+=parseDouble;
				}

				System.out.println(String.valueOf(price));
				// Example: lines of 12.5 and 3.333 sum to 15.833; times 100 gives 1583.3, which
				// rounds to 1583, and dividing by 100.0 shows 15.83.
				int  pr = (int)Math.round(price*100);//如果想保留两位小数，则乘以100，然后在利用Math.round函数进行四舍五入到整数，然后在除以100
				double havePrice= pr /100.0;
				tv_pay.setText(String.valueOf(havePrice));
				// The adapter is created only here, so the follow cases below rely on orderInfo
				// having completed first.
				adapter = new Myadapter();
				listView.setAdapter(adapter);
				break;

			case 0x8000:
				adapter.notifyDataSetChanged();
				showToast(addmap.get("message"));
				break;

			case MESSAGE_OTHER:
				adapter.notifyDataSetChanged();
				showToast(delmap.get("message"));
				break;
		}
	}
	/**
	 * GET to module MemberCenter, method orderInfo, with order_id as its only parameter.
	 */
	private void orderInfo() {
		Parameters parameters = new Parameters();
		parameters.setModule("MemberCenter");
		parameters.setMethod("orderInfo");
		parameters.setUrlHead("https://api.shop.example/index.php/Api/");
		parameters.addParam("order_id", order_id);
		APITool tool = new APITool();
		tool.getApi(parameters, this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("订单详情");
		setRightGone();
		setTitlebarBackgroud(R.color.wcg_backgroud);
		showProgressContent();
		orderInfo();
	}

	private class ViewHolder {
		private TextView tv_title;
		private TextView tv_price;
		private TextView tv_number;
		private TextView tv_pricenum;
		private ImageView imgv_userhead;
		private ImageView imbtn_chart;

	}

	private class Myadapter extends BaseAdapter {
		ImageLoader imageloader = null;
		/**
		 * holder is an adapter field reassigned on every getView call, so it refers to the row of
		 * the current call only.
		 */
		ViewHolder holder = null;

		public Myadapter() {
			imageloader = new ImageLoader();
		}

		@Override
		public int getCount() {
			return detailMaps.size();
		}

		@Override
		public Map<String, String> getItem(int position) {
			return detailMaps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final Map<String, String> map = getItem(position);
			// A recycled row keeps its ViewHolder in the tag, so the findViewById lookups run only
			// when a new row is inflated.
			if (v == null) {
				holder = new ViewHolder();
				v = View.inflate(MyOrderDetail.this, R.layout.item_myorderdetail, null);
				holder.tv_title = (TextView) v
						.findViewById(R.id.tv_order_detail_title);

				holder.tv_price = (TextView) v
						.findViewById(R.id.tv_order_detail_price);
				holder.tv_number = (TextView) v
						.findViewById(R.id.tv_order_detail_number);
				holder.tv_pricenum = (TextView) v
						.findViewById(R.id.tv_order_detail_pricenum);
				holder.imgv_userhead = (ImageView) v
						.findViewById(R.id.imgv_order_detail_image);
				holder.imbtn_chart = (ImageView) v
						.findViewById(R.id.tv_order_detail_imbtn_chart);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			holder.tv_title.setText(map.get("g_name"));
			holder.tv_price.setText(map.get("g_price"));
			holder.tv_number.setText("x"+map.get("num"));
			holder.tv_pricenum.setText("总计："+map.get("small_total")+"元");
			imageloader.DisplayImage(map.get("g_pic"), holder.imgv_userhead,false);
			// When is_follow is "1", the row shows the cancel icon; any other value, including the
			// "4" set on unfollow, shows the follow icon.
			if(map.get("is_follow").equals("1")){
				holder.imbtn_chart.setImageResource(R.drawable.cancel);
			}else {
				holder.imbtn_chart.setImageResource(R.drawable.geteyes);
			}
			holder.imbtn_chart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = map.get("g_name");
					// Splitting on the empty pattern breaks the name into characters, and the loop
					// stops one short of the end because it also reads split[i+1]. A name
					// containing 删 followed by 除 is treated as removed goods and cannot be
					// followed.
					String[] split = name.split("");
					for (int i =0;i<split.length-1;i++) {
						if (split[i].equals("删")) {
							if (split[i+1].equals("除")) {
								showToast("商品已删除，无法关注");
								return;
							}
						}
					}
					// The row map is the same object held in detailMaps, so flipping is_follow
					// here changes the list data. A "1" becomes "4" and delFollow is posted;
					// anything else becomes "1" and addFollow is posted. The icon updates when the
					// reply's notifyDataSetChanged redraws the rows.
					if (map.get("is_follow").equals("1")) {//cancel
						map.remove("is_follow");
						map.put("is_follow", "4");
						showProgressDialog();
						delFollow(map.get("g_id"));
					}else{
						map.remove("is_follow");
						map.put("is_follow", "1");
						showProgressDialog();
						addFollow(map.get("g_id"));
					}
				}
			});
			return v;
		}
	}
	/**
	 * 删除收藏
	 */
	private void delFollow(String g_id){
		Parameters parameters = new Parameters();
		parameters.setModule("Good");
		parameters.setMethod("delFollow");
		parameters.setUrlHead("https://api.shop.example/index.php/Api/");
		// The member id for removal comes from the in-memory UserInfo.
		parameters.addParam("m_id", application.getUserInfo().getUserId());
		parameters.addParam("g_id", g_id);
		APITool tool = new APITool();
		tool.postApi(parameters, this);
	}
	/**
	 * 添加收藏
	 */
	private void addFollow(String g_id) {
		Parameters parameters = new Parameters();
		parameters.setModule("Good");
		parameters.setMethod("addFollow");
		parameters.setUrlHead("https://api.shop.example/index.php/Api/");
		// The member id for adding comes from preferences under Constants.PREF_KEY_USERID.
		parameters.addParam("m_id", PreferencesUtils.getString(this,Constants.PREF_KEY_USERID));
		parameters.addParam("g_id", g_id);
		APITool tool = new APITool();
		tool.postApi(parameters, this);
	}
}
