/*
 * Registration screen. The send-code button posts the phone number to getCode, and a non-empty
 * reply shows the server's message and starts a 60-second countdown that keeps the button
 * disabled. The city comes from CityLsitAty and is kept as a label text plus city_id. The register
 * button checks that every text field and the city label are filled, then posts all values to
 * register and closes the screen on a non-empty reply.
 */
package com.milatec.wcg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.zero.android.common.util.JSONUtils;
import cn.zero.android.common.util.MapUtils;
import cn.zero.android.common.view.ClearEditText;

import com.zero.frame.tool.Commonly;
import com.zero.frame.ui.BaseAty;
import com.zero.frame.web.APITool;
import com.zero.frame.web.Parameters;

import java.util.ArrayList;
import java.util.Map;

public class RegisterAty extends BaseAty implements View.OnClickListener {
	private Button sendcode;
	private ClearEditText cet_phone;
	private ClearEditText cet_code;
	private ClearEditText cet_name;
	private ClearEditText cet_shop;
	private ClearEditText cet_salesno;
	private ClearEditText cet_password;
	private ClearEditText cet_repassword;
	private TextView city_detail;
	private ClearEditText cet_details;
	/**
	 * Created on the first code reply and reused, so each later reply restarts the same countdown.
	 */
	private MyCount myCount;
	private Map<String, String> codemap;
	private Map<String, String> registermap;
	private String city_id;
	private ArrayList<Map<String, String>> getCitylist;

	@Override
	protected int getLayoutResId() {
		return R.layout.aty_register;
	}

	@Override
	protected void initialized() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("注册");
		setTitlebarBackgroud(R.color.wcg_backgroud);
		setRightGone();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown updates this screen's button, so it stops with the screen.
		if (myCount != null) {
			myCount.cancel();
		}
	}

	@Override
	protected void setupViews() {
		cet_phone = (ClearEditText) findViewById(R.id.cellphonenumber);
		cet_code = (ClearEditText) findViewById(R.id.check_code);
		cet_name = (ClearEditText) findViewById(R.id.cet_name);
		cet_shop = (ClearEditText) findViewById(R.id.shop_name);
		cet_details = (ClearEditText) findViewById(R.id.address_details);
		cet_salesno = (ClearEditText) findViewById(R.id.sales_num);
		cet_password = (ClearEditText) findViewById(R.id.cet_password);
		cet_repassword = (ClearEditText) findViewById(R.id.check_password);
		city_detail = (TextView) findViewById(R.id.city_detail);
		city_detail.setOnClickListener(this);
		sendcode = (Button) findViewById(R.id.send_code);
		sendcode.setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);

	}

	@Override
	protected void onOtherClick(int flag) {
		super.onOtherClick(flag);
		switch (flag) {

		case R.id.send_code:
			if (TextUtils.isEmpty(Commonly.getViewText(cet_phone))) {
				showToast("请输入手机号");

			} else {
				showProgressDialog();
				getCode();
			}
			break;
		case R.id.city_detail:
			Intent intent = new Intent(this, CityLsitAty.class);
			// Request code 123, and the picked city is read back in onActivityResult.
			startActivityForResult(intent, 123);
			break;
		case R.id.btn_register:
			// Only emptiness is checked here, and every value, including both password fields,
			// goes to the server as typed.
			if (TextUtils.isEmpty(Commonly.getViewText(cet_code)) || TextUtils.isEmpty(Commonly.getViewText(cet_name))
					|| TextUtils.isEmpty(Commonly.getViewText(cet_phone))
					|| TextUtils.isEmpty(Commonly.getViewText(cet_shop))
					|| TextUtils.isEmpty(Commonly.getViewText(cet_salesno))
					|| TextUtils.isEmpty(Commonly.getViewText(cet_password))
					|| TextUtils.isEmpty(Commonly.getViewText(cet_repassword))
					|| TextUtils.isEmpty(Commonly.getViewText(cet_details))) {
				showToast("请输入完整信息");
			} else if (TextUtils.isEmpty(city_detail.getText().toString().trim())) {
				showToast("请输入完整信息");
			} else {
				showProgressDialog();
				register();
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// The switch is on the result code, so the label and city_id change only when the
			// picker returns 123 together with data.
			switch (resultCode) {
			case 123:
				city_detail.setText(data.getStringExtra("city"));
				city_id = data.getStringExtra("city_id");
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onComplete(String method, String jsonStr) {
		if (method.equals("getCode")) {
			codemap = JSONUtils.parseKeyAndValueToMap(jsonStr);
			if (!MapUtils.isEmpty(codemap)) {
				// MESSAGE_OTHER means a code was sent and MESSAGE_COMPLETE means registration
				// succeeded. Both are only sent when the reply parses to a non-empty map.
				sendMessage(MESSAGE_OTHER);
			}
		}
		if (method.equals("register")) {
			registermap = JSONUtils.parseKeyAndValueToMap(jsonStr);
			if (!MapUtils.isEmpty(registermap)) {
				sendMessage(MESSAGE_COMPLETE);
			}
		}
		super.onComplete(method, jsonStr);
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		super.handleOtherMessage(msg);
		switch (msg.what) {
		case MESSAGE_OTHER:
			// The toast text is the "message" value of the code reply.
			showToast(codemap.get("message"));
			if (myCount == null) {
				// 60000 ms in 1000 ms steps gives about 60 ticks, then onFinish re-enables the
				// button.
				myCount = new MyCount(60000, 1000);
			}
			myCount.start();
			break;
		case MESSAGE_COMPLETE:
			showToast("注册成功");
			finish();
			break;

		default:
			break;
		}

	}

	private void register() {
		Parameters params = new Parameters();
		params.setModule("RegisterLog");
		params.setMethod("register");
		params.setUrlHead("https://api.shop.example/index.php/Api/");
		params.addParam("m_account", Commonly.getViewText(cet_phone));
		params.addParam("vc", Commonly.getViewText(cet_code));
		params.addParam("m_name", Commonly.getViewText(cet_name));
		params.addParam("s_name", Commonly.getViewText(cet_shop));
		params.addParam("sales_no", Commonly.getViewText(cet_salesno));
		params.addParam("m_password", Commonly.getViewText(cet_password));
		params.addParam("m_address", Commonly.getViewText(cet_details));
		// city_id is the value the city picker returned together with the label text.
		params.addParam("city_id", city_id);
		params.addParam("re_m_password", Commonly.getViewText(cet_repassword));
		APITool apiTool = new APITool();
		apiTool.postApi(params, this);
	}

	private void getCode() {
		Parameters params = new Parameters();
		params.setModule("RegisterLog");
		params.setMethod("getCode");
		params.setUrlHead("https://api.shop.example/index.php/Api/");
		params.addParam("m_account", Commonly.getViewText(cet_phone));
		APITool apiTool = new APITool();
		apiTool.postApi(params, this);
	}

	private final class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			sendcode.setEnabled(false);
			// Whole seconds left come from integer division, so 59400 ms shows as 59.
			sendcode.setText("重新获取(" + millisUntilFinished / 1000 + ")");
		}

		@Override
		public void onFinish() {
			// Restores the button text and lets the user ask for a new code.
			sendcode.setEnabled(true);
			sendcode.setText("获取验证码");
		}
	}
}
