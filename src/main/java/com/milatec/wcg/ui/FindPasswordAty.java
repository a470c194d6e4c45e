/*
 * Resets a forgotten password with two requests that share one onComplete, told apart by method
 * name. The send-code button needs a phone number and posts getCode. A non-empty reply goes to the
 * handler as MESSAGE_OTHER, which shows the server's message and starts the countdown. The submit
 * button needs all four fields and posts findPassword. Its reply becomes MESSAGE_COMPLETE, which
 * shows the message and closes the screen. codemap and findmap keep the last reply of each kind
 * for the handler.
 */
package com.milatec.wcg.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;

import cn.zero.android.common.util.JSONUtils;
import cn.zero.android.common.util.MapUtils;
import cn.zero.android.common.view.ClearEditText;

import com.zero.frame.tool.Commonly;
import com.zero.frame.ui.BaseAty;
import com.zero.frame.web.APITool;
import com.zero.frame.web.Parameters;

import java.util.Map;

/**
 * Sets a new password with a code sent to the phone. The send button is locked for 60 seconds as in
 * RegisterAty.
 */
public class FindPasswordAty extends BaseAty {
	private Button sendcode;
	private ClearEditText cet_phone;
	private ClearEditText cet_code;
	private ClearEditText cet_password;
	private ClearEditText cet_repassword;
	/**
	 * Created on the first code reply and reused after that; it stays null until then, which
	 * onDestroy checks.
	 */
	private MyCount myCount;
	private Map<String, String> codemap;
	private Map<String, String> findmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("找回密码");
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
	protected int getLayoutResId() {
		return R.layout.aty_findpassword;
	}

	@Override
	protected void initialized() {

	}

	@Override
	protected void setupViews() {
		cet_phone = (ClearEditText) findViewById(R.id.find_phone);
		cet_code = (ClearEditText) findViewById(R.id.find_code);
		cet_password = (ClearEditText) findViewById(R.id.find_password);
		cet_repassword = (ClearEditText) findViewById(R.id.find_repassword);
		sendcode = (Button) findViewById(R.id.find_sendcode);
		sendcode.setOnClickListener(this);
		findViewById(R.id.btn_find).setOnClickListener(this);
	}

	@Override
	protected void onOtherClick(int flag) {
		super.onOtherClick(flag);
		switch (flag) {
		case R.id.find_sendcode:
			if (TextUtils.isEmpty(Commonly.getViewText(cet_phone))) {
				showToast("请输入手机号");
			} else {
				// The send button is not locked here; it is locked only once a reply starts the
				// countdown.
				showProgressDialog();
				getCode();
			}
			break;
		case R.id.btn_find:
			if (TextUtils.isEmpty(Commonly.getViewText(cet_phone))
					|| TextUtils.isEmpty(Commonly.getViewText(cet_code))
					|| TextUtils.isEmpty(Commonly.getViewText(cet_password))
					|| TextUtils.isEmpty(Commonly.getViewText(cet_repassword))) {
				showToast("请输入完整信息");
			} else {
				showProgressDialog();
				findPassword();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onComplete(String method, String jsonStr) {
		// The strings compared here are the same names given to setMethod in getCode and
		// findPassword, so both places must change together.
		if (method.equals("getCode")) {
			codemap = JSONUtils.parseKeyAndValueToMap(jsonStr);
			if (!MapUtils.isEmpty(codemap)) {
				sendMessage(MESSAGE_OTHER);
			}
		}
		if (method.equals("findPassword")) {
			findmap = JSONUtils.parseKeyAndValueToMap(jsonStr);
			if (!MapUtils.isEmpty(findmap)) {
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
			showToast(codemap.get("message"));
			if (myCount == null) {
				// With 60000 ms and a 1000 ms interval, the first tick shows 59 (59999 / 1000 in
				// integer division), and the label counts down until onFinish restores it.
				myCount = new MyCount(60000, 1000);
			}
			myCount.start();
			break;
		case MESSAGE_COMPLETE:
			showToast(findmap.get("message"));
			finish();
			break;

		default:
			break;
		}
	}

	private void getCode() {
		Parameters params = new Parameters();
		params.setModule("RegisterLog");
		params.setMethod("getCode");
		params.setUrlHead("https://api.shop.example/index.php/Api/");
		// m_account carries the phone number field.
		params.addParam("m_account", Commonly.getViewText(cet_phone));
		APITool apiTool = new APITool();
		apiTool.postApi(params, this);
	}

	private void findPassword() {
		Parameters params = new Parameters();
		params.setModule("RegisterLog");
		params.setMethod("findPassword");
		params.setUrlHead("https://api.shop.example/index.php/Api/");
		params.addParam("m_account", Commonly.getViewText(cet_phone));
		// vc carries the code field.
		params.addParam("vc", Commonly.getViewText(cet_code));
		params.addParam("m_password", Commonly.getViewText(cet_password));
		params.addParam("re_m_password", Commonly.getViewText(cet_repassword));
		APITool apiTool = new APITool();
		apiTool.postApi(params, this);
	}

	/**
	 * Drives the send button. Each tick disables it and shows the whole seconds left; onFinish
	 * enables it again and restores the label.
	 */
	private final class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			sendcode.setEnabled(false);
			// Integer division truncates, so 4500 ms left shows 4.
			sendcode.setText("重新获取(" + millisUntilFinished / 1000 + ")");
		}

		@Override
		public void onFinish() {
			sendcode.setEnabled(true);
			sendcode.setText("获取验证码");
		}
	}
}
