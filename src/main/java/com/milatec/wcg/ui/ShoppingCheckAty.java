/*
 * Builds an order from the local cart and submits it. initialized() reads every shopping row into
 * goods, newest first, and sums price times count into totalText. setupViews() binds goods to the
 * list and shows the total. Submitting sends the goods ids and counts as two comma-joined lists
 * together with the pay type. A non-empty reply deletes all cart rows and closes the screen. goods
 * is read once, so the order reflects the cart as it was when the screen opened.
 */
package com.milatec.wcg.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.zero.android.common.util.JSONUtils;
import cn.zero.android.common.util.MapUtils;
import cn.zero.android.common.util.PreferencesUtils;

import com.milatec.wcg.database.DBHelper;
import com.zero.frame.config.Constants;
import com.zero.frame.ui.BaseAty;
import com.zero.frame.web.APITool;
import com.zero.frame.web.Parameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Order confirmation: lists the cart table with the total, submits it as one order and then empties
 * the cart.
 */
public class ShoppingCheckAty extends BaseAty {
	/**
	 * Each map holds id and number for the request, and g_name, price and num for display.
	 */
	private ArrayList<Map<String, String>> goods = new ArrayList<Map<String, String>>();
	private RadioGroup rg_paytype;
	private Map<String, String> ordermap;
	private String totalText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("确认订单");
		setTitlebarBackgroud(R.color.wcg_backgroud);
		setRightGone();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.aty_shoppingcheck;
	}

	@Override
	protected void initialized() {
		double total = 0;
		DBHelper db = new DBHelper(this).open();
		// All columns are selected, and the unique _id keeps every row different, so the distinct
		// flag drops nothing.
		Cursor c = db.findList(true, "shopping", null, null, null, null, null, "_id DESC", null);
		while (c.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			// price is stored as text and read twice: as a number for the total and as the raw
			// string for display.
			double price = c.getDouble(c.getColumnIndex("price"));
			int number = c.getInt(c.getColumnIndex("number"));
			map.put("id", c.getString(c.getColumnIndex("id")));
			map.put("g_name", c.getString(c.getColumnIndex("g_name")));
			map.put("price", c.getString(c.getColumnIndex("price")) + "元");
			map.put("number", String.valueOf(number));
			map.put("num", "×" + number);
			goods.add(map);
			// Example: rows priced 12.5 × 2 and 3 × 1 give 28.0, shown with two decimals as 28.00.
			total += price * number;
		}
		// The cursor and the database are closed here; the data lives on in goods.
		c.close();
		db.closeConnection();
		// %.2f uses the default locale, so the decimal mark follows the device settings.
		totalText = "合计：" + String.format("%.2f", total) + "元";
	}

	@Override
	protected void setupViews() {
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(new SimpleAdapter(this, goods, R.layout.item_shoppingcheck,
				new String[] { "g_name", "price", "num" },
				new int[] { R.id.check_name, R.id.check_price, R.id.check_num }));
		((TextView) findViewById(R.id.check_total)).setText(totalText);
		rg_paytype = (RadioGroup) findViewById(R.id.check_paytype);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	protected void onOtherClick(int flag) {
		super.onOtherClick(flag);
		switch (flag) {
		case R.id.btn_submit:
			showProgressDialog();
			addOrder();
			break;

		default:
			break;
		}
	}

	@Override
	public void onComplete(String method, String jsonStr) {
		ordermap = JSONUtils.parseKeyAndValueToMap(jsonStr);
		if (!MapUtils.isEmpty(ordermap)) {
			sendMessage(MESSAGE_COMPLETE);
		}
		super.onComplete(method, jsonStr);
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		super.handleOtherMessage(msg);
		switch (msg.what) {
		case MESSAGE_COMPLETE:
			DBHelper db = new DBHelper(this).open();
			// A null where removes every cart row, including any row added after this screen read
			// the cart.
			db.delete("shopping", null, null);
			db.closeConnection();
			String message = ordermap.get("message");
			// Falls back to a fixed success text when the reply has no message.
			showToast(TextUtils.isEmpty(message) ? "下单成功" : message);
			finish();
			break;

		default:
			break;
		}
	}

	private void addOrder() {
		StringBuilder ids = new StringBuilder();
		StringBuilder nums = new StringBuilder();
		for (Map<String, String> map : goods) {
			// The separator goes before every item except the first. For example, ids 5 and 8 with
			// counts 2 and 1 become g_id "5,8" and num "2,1", paired by position.
			if (ids.length() > 0) {
				ids.append(",");
				nums.append(",");
			}
			ids.append(map.get("id"));
			nums.append(map.get("number"));
		}
		Parameters params = new Parameters();
		params.setModule("MemberCenter");
		params.setMethod("addOrder");
		params.setUrlHead("https://api.shop.example/index.php/Api/");
		params.addParam("m_id", PreferencesUtils.getString(this, Constants.PREF_KEY_USERID));
		// Sends 2 when the online button is checked and 1 for any other state, including no button
		// checked.
		params.addParam("pay_type", rg_paytype.getCheckedRadioButtonId() == R.id.pay_online ? "2" : "1");
		params.addParam("g_id", ids.toString());
		params.addParam("num", nums.toString());
		APITool apiTool = new APITool();
		apiTool.postApi(params, this);
	}
}
