/*
 * Fetches a city list from the server with a GET while a loading view is shown, then fills a
 * one-line list with the city names. The reply is parsed into cityList, and a non-empty list
 * triggers MESSAGE_COMPLETE, which binds the names in server order. Because the adapter holds the
 * names in that same order, a tapped position indexes straight into cityList.
 */
package com.milatec.wcg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.zero.android.common.util.JSONUtils;
import cn.zero.android.common.util.ListUtils;

import com.zero.frame.ui.BaseAty;
import com.zero.frame.web.APITool;
import com.zero.frame.web.Parameters;

import java.util.ArrayList;
import java.util.Map;

/**
 * City picker opened by RegisterAty. A tap returns result code 123 with the city's name and id.
 */
public class CityLsitAty extends BaseAty implements AdapterView.OnItemClickListener {
	private ListView listView;
	/**
	 * city_name and city_id are read from each map by name, both in the handler and in
	 * onItemClick.
	 */
	private ArrayList<Map<String, String>> cityList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("选择城市");
		setTitlebarBackgroud(R.color.wcg_backgroud);
		setRightGone();
		showProgressContent();
		getCity();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.aty_citylist;
	}

	@Override
	protected void initialized() {

	}

	@Override
	protected void setupViews() {
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position matches cityList because the adapter was built from it in the same order.
		Map<String, String> map = cityList.get(position);
		Intent intent = new Intent();
		intent.putExtra("city", map.get("city_name"));
		intent.putExtra("city_id", map.get("city_id"));
		// The caller must test for 123, not RESULT_OK, to read these extras.
		setResult(123, intent);
		finish();
	}

	@Override
	public void onComplete(String method, String jsonStr) {
		cityList = JSONUtils.parseKeyAndValueToMapList(jsonStr);
		// An empty reply sends no message, so the list is never bound.
		if (!ListUtils.isEmpty(cityList)) {
			sendMessage(MESSAGE_COMPLETE);
		}
		super.onComplete(method, jsonStr);
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		super.handleOtherMessage(msg);
		switch (msg.what) {
		case MESSAGE_COMPLETE:
			ArrayList<String> names = new ArrayList<String>();
			for (Map<String, String> map : cityList) {
				names.add(map.get("city_name"));
			}
			listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
			break;

		default:
			break;
		}
	}

	private void getCity() {
		Parameters params = new Parameters();
		params.setModule("RegisterLog");
		params.setMethod("getCity");
		params.setUrlHead("https://api.shop.example/index.php/Api/");
		APITool apiTool = new APITool();
		apiTool.getApi(params, this);
	}
}
