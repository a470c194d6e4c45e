/*
 * Lists the logged-in user's orders and opens an order's detail screen when a row is tapped.
 * onCreate shows a loading state and calls orderList, which requests page 1 for the stored user
 * id. onComplete parses the reply into orderMaps and, when it holds rows, posts MESSAGE_COMPLETE
 * so handleOtherMessage attaches a new Myadapter. The adapter and row taps both read orderMaps
 * directly, so that list is the state behind the whole screen.
 */
package com.milatec.wcg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milatec.wcg.R;

import cn.zero.android.common.util.JSONUtils;
import cn.zero.android.common.util.ListUtils;
import cn.zero.android.common.util.PreferencesUtils;
import cn.zero.android.common.view.XListView;

import com.zero.frame.config.Constants;
import com.zero.frame.ui.BaseAty;
import com.zero.frame.web.APITool;
import com.zero.frame.web.Parameters;

import java.util.ArrayList;
import java.util.Map;

public class UserOrderAty extends BaseAty implements AdapterView.OnItemClickListener,XListView.IXListViewListener {
	private ArrayList<Map<String, String>> orderMaps;
	private Myadapter adapter;
	private XListView listView;
	/**
	 * Page number sent as p; nothing here changes it, so only the first page is requested.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("我的订单");
		setRightGone();

		setTitlebarBackgroud(R.color.wcg_backgroud);
		showProgressContent();
		orderList();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.aty_myorder;
	}

	@Override
	protected void initialized() {

	}

	@Override
	protected void setupViews() {
		listView = (XListView) findViewById(android.R.id.list);
		// With no adapter set, the empty view stays visible, which is what an empty reply leaves
		// on screen.
		listView.setEmptyView(findViewById(android.R.id.empty));
		// Pull refresh and load-more are both off, which is why onRefresh and onLoadMore can stay
		// empty.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		findViewById(R.id.tv_order_linlay).setVisibility(View.GONE);
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 列表带有头部视图，位置需减一
		String order_id = orderMaps.get(position - 1).get("order_id");
		Intent intent = new Intent(this, MyOrderDetail.class);
		intent.putExtra("order_id", order_id);
		startActivity(intent);

	}

	@Override
	public void onComplete(String method, String jsonStr) {
		super.onComplete(method, jsonStr);
		// When the parsed list is empty, nothing is posted and no adapter is attached.
		orderMaps = JSONUtils.parseKeyAndValueToMapList(jsonStr);
		if (!ListUtils.isEmpty(orderMaps)) {
			sendMessage(MESSAGE_COMPLETE);
		}
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		super.handleOtherMessage(msg);
		switch (msg.what) {
		case MESSAGE_COMPLETE:
			// A fresh adapter is built over the current orderMaps each time a non-empty reply is
			// handled.
			adapter = new Myadapter();
			listView.setAdapter(adapter);
			break;

		default:
			break;
		}
	}

	private void orderList() {
		Parameters params = new Parameters();
		params.setModule("MemberCenter");
		params.setMethod("orderList");
		params.setUrlHead("https://www.shop-api.example/index.php/Api/");
		params.addParam("m_id",
				PreferencesUtils.getString(this, Constants.PREF_KEY_USERID));
		params.addParam("p", String.valueOf(page));
		APITool apiTool = new APITool();
		apiTool.getApi(params, this);
	}

	/**
	 * Adapter over orderMaps; rows are recycled through a ViewHolder kept in each row view's tag.
	 */
	private class Myadapter extends BaseAdapter {

		@Override
		public int getCount() {
			return orderMaps.size();
		}

		@Override
		public Map<String, String> getItem(int position) {
			return orderMaps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> map = getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(UserOrderAty.this,
						R.layout.item_orderlist, null);
				holder.tv_id = (TextView) convertView
						.findViewById(R.id.order_id);
				holder.tv_type = (TextView) convertView
						.findViewById(R.id.pay_type);
				holder.tv_time = (TextView) convertView.findViewById(R.id.ctime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_id.setText(map.get("order_no"));
			// pay_type 1 shows cash on delivery and 2 shows online payment; any other value leaves
			// the label's existing text.
			if (map.get("pay_type").equals("1")) {
				holder.tv_type.setText("货到付款");
			} else if (map.get("pay_type").equals("2")) {
				holder.tv_type.setText("在线支付");
			}
			holder.tv_time.setText(map.get("ctime"));
			return convertView;
		}

	}

	private class ViewHolder {
		private TextView tv_id;// 订单号
		private TextView tv_type;// 支付方式
		private TextView tv_time;// 时间

	}
}
