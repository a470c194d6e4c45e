/*
 * Shows a two-level product category browser with search. onCreate requests the category list from
 * the remote API, onComplete parses the JSON reply into Categorylist, and a MESSAGE_COMPLETE
 * message makes handleOtherMessage attach a MyAdapter. Each group's children are not stored but
 * re-parsed from that group's "son_cate" JSON string whenever the adapter or the child-click
 * handler needs them. Child clicks, the header label and the search field's send action each open
 * ProListAty with category extras, the search also passing a keyword. Two back presses within
 * three seconds pop the whole activity stack.
 */
package com.milatec.wcg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zero.android.common.util.JSONUtils;
import cn.zero.android.common.util.ListUtils;
import cn.zero.android.common.util.ToastUtils;
import cn.zero.android.common.view.ClearEditText;

import com.zero.frame.imageloader.ImageLoader;
import com.zero.frame.tool.StackManager;
import com.zero.frame.ui.BaseAty;
import com.zero.frame.web.APITool;
import com.zero.frame.web.Parameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProFragmentAty extends BaseAty implements ExpandableListView.OnChildClickListener,
		View.OnClickListener, TextView.OnEditorActionListener {
	private Intent intent;
	private ExpandableListView listview;
	private MyAdapter adapter;
	private ClearEditText cet;
	/**
	 * Stays null until onComplete parses the reply; the adapter reads it directly, so it must be
	 * filled before the adapter is attached.
	 */
	private ArrayList<Map<String, String>> Categorylist;
	/**
	 * Shared scratch list overwritten by getChildrenCount, getChild and onChildClick, so it holds
	 * only the children of whichever group was parsed last.
	 */
	private ArrayList<Map<String, String>> sonMaps;
	/**
	 * Time of the last back press that showed the toast; starting at 0 makes the first press
	 * always fall outside the three-second window.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		setTitlebarGone();
		// The progress view is shown before the request starts so it stays up while getCategory's
		// call is running.
		showProgressContent();
		getCategory();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.aty_product;
	}

	@Override
	protected void initialized() {
	}

	@Override
	protected void setupViews() {
		listview = (ExpandableListView) findViewById(R.id.wcg_list);
		listview.setOnChildClickListener(this);
		cet = (ClearEditText) findViewById(R.id.wcg_search);
		cet.setOnEditorActionListener(this);
		// The header label's id is matched in onOtherClick, which opens the product list.
		findViewById(R.id.product_group_tv_name).setOnClickListener(this);
	}

	@Override
	protected void onOtherClick(int flag) {
		super.onOtherClick(flag);
		switch (flag) {
		case R.id.product_group_tv_name:
			intent = new Intent(this, ProListAty.class);
			// Both category extras are empty strings here, whereas a child click passes the chosen
			// category's id and name.
			intent.putExtra("cate_id", "");
			intent.putExtra("cate_name", "");
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onComplete(String method, String jsonStr) {
		// If the reply parses to an empty or null list, no message is sent and no adapter is set,
		// so the list stays blank; super.onComplete still runs in both cases.
		Categorylist = JSONUtils.parseKeyAndValueToMapList(jsonStr);
		if (!ListUtils.isEmpty(Categorylist)) {
			// Adapter creation is routed through MESSAGE_COMPLETE to handleOtherMessage rather than
			// done inline here.
			sendMessage(MESSAGE_COMPLETE);
		}
		super.onComplete(method, jsonStr);
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		super.handleOtherMessage(msg);
		switch (msg.what) {
		case MESSAGE_COMPLETE:
			adapter = new MyAdapter();
			listview.setAdapter(adapter);
			break;
		default:
			break;
		}
	}

	private void getCategory() {
		Parameters params = new Parameters();
		params.setModule("Category");
		params.setMethod("getCategory");
		params.setUrlHead("https://www.shop.example/index.php/Api/");
		APITool apiTool = new APITool();
		apiTool.getApi(params, this);
	}

	private final class Group {
		public TextView tvGroup;
		public ImageView imgvicon;
	}

	private final class Child {
		public TextView tvChild;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// childPosition indexes the freshly parsed son_cate list, which matches the order getChild
		// uses to build the rows.
		sonMaps = JSONUtils.parseKeyAndValueToMapList(Categorylist.get(
				groupPosition).get("son_cate"));
		intent = new Intent(this, ProListAty.class);
		intent.putExtra("cate_id", sonMaps.get(childPosition).get("cate_id"));
		intent.putExtra("cate_name", sonMaps.get(childPosition)
				.get("cate_name"));
		startActivity(intent);
		// Returning false reports the click as not consumed, after the new activity has already
		// been started.
		return false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String keyword;
		switch (v.getId()) {
		case R.id.wcg_search:
			// Only the send action opens the search; any other editor action does nothing.
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				keyword = cet.getText().toString().trim();
				intent = new Intent(this, ProListAty.class);
				intent.putExtra("keyword", keyword);
				intent.putExtra("cate_id", "");
				intent.putExtra("cate_name", "");
				startActivity(intent);
			}
			break;
		default:
			break;
		}

		return false;
	}

	public class MyAdapter extends BaseExpandableListAdapter {
		private Group group;
		private Child child;
		private ImageLoader imageLoader = new ImageLoader();
		private List<Map<String, String>> list;

		public void setList(List<Map<String, String>> list) {
			this.list = list;
		}

		public MyAdapter() {

		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getGroupCount() {
			return Categorylist.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The group's son_cate string is parsed again on every call; for a group whose
			// son_cate holds three entries this returns 3, and ListUtils.getSize covers a list
			// that failed to parse.
			sonMaps = JSONUtils
					.parseKeyAndValueToMapList(Categorylist.get(groupPosition)
							.get("son_cate"));
			return ListUtils.getSize(sonMaps);
		}

		@Override
		public Map<String, String> getGroup(int groupPosition) {
			return Categorylist.get(groupPosition);
		}

		@Override
		public Map<String, String> getChild(int groupPosition, int childPosition) {
			sonMaps = JSONUtils
					.parseKeyAndValueToMapList(Categorylist.get(groupPosition)
							.get("son_cate"));
			return sonMaps.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Positions double as ids, which hasStableIds below declares stable; this holds only
			// while Categorylist is not replaced under an attached adapter.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Map<String, String> group = getGroup(groupPosition);
			// Holder pattern: a newly inflated row stores its Group in the view's tag, and a
			// recycled row takes it back from the tag instead of calling findViewById again.
			if (convertView == null) {
				this.group = new Group();
				convertView = LayoutInflater.from(ProFragmentAty.this).inflate(
						R.layout.item_listviewgroup, null);
				this.group.tvGroup = (TextView) convertView
						.findViewById(R.id.listview_group_tv_name);
				this.group.imgvicon = (ImageView) convertView
						.findViewById(R.id.listview_group_imgv_icon);
				convertView.setTag(this.group);
			} else {
				this.group = (Group) convertView.getTag();
			}
			this.group.tvGroup.setText(group.get("cate_name"));
			imageLoader.DisplayImage(group.get("cate_icon"),
					this.group.imgvicon, false);

			// The trailing arrow points down for an expanded group and forward for a collapsed
			// one, and is reset on every bind because rows are recycled.
			if (isExpanded) {
				this.group.tvGroup.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						getResources().getDrawable(R.drawable.arrowdown), null);
			} else {
				this.group.tvGroup.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						getResources().getDrawable(R.drawable.arrowforward),
						null);
			}

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Map<String, String> child = getChild(groupPosition, childPosition);

			if (convertView == null) {
				this.child = new Child();
				convertView = LayoutInflater.from(ProFragmentAty.this).inflate(
						R.layout.item_listviewchild, null);
				this.child.tvChild = (TextView) convertView
						.findViewById(R.id.listview_child_tv_name);
				convertView.setTag(this.child);
			} else {
				this.child = (Child) convertView.getTag();
			}
			this.child.tvChild.setText(child.get("cate_name"));

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	@Override
	public void onBackPressed() {
		// Example: a press at time t stores t and shows the toast; a press at t+2000 ms is under
		// 3000 and pops every activity, while a press at t+4000 ms stores a new time and shows the
		// toast again.
		if ((System.currentTimeMillis() - exitTime) < 3000) {
			StackManager.getActivityManager().popAllActivity();
		} else {
			exitTime = System.currentTimeMillis();
			ToastUtils.show(this, "再按一次返回桌面");
		}
	}

}
