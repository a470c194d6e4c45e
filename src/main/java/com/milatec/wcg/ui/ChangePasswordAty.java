/*
 * Lets a member change the password. The button checks that all three fields are filled, shows a
 * progress dialog and posts the old password, the new one and the repeated one with the stored
 * member id. The reply is parsed into editmap in onComplete. A non-empty map is sent to the
 * handler as MESSAGE_COMPLETE, which saves the new password on the user info, shows the server's
 * message and closes the screen. Both new entries are sent exactly as typed.
 */
package com.milatec.wcg.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import cn.zero.android.common.util.JSONUtils;
import cn.zero.android.common.util.MapUtils;
import cn.zero.android.common.util.PreferencesUtils;
import cn.zero.android.common.view.ClearEditText;

import com.zero.frame.config.Constants;
import com.zero.frame.tool.Commonly;
import com.zero.frame.ui.BaseAty;
import com.zero.frame.web.APITool;
import com.zero.frame.web.Parameters;

import java.util.Map;

public class ChangePasswordAty extends BaseAty {
	private ClearEditText cet_old;
	private ClearEditText cet_new;
	private ClearEditText cet_renew;
	/**
	 * Holds the last parsed reply. It is set before MESSAGE_COMPLETE is sent, so the handler reads
	 * the map from that same reply.
	 */
	private Map<String, String> editmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("修改密码");
		setTitlebarBackgroud(R.color.wcg_backgroud);
		setRightGone();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.aty_changepassword;
	}

	@Override
	protected void initialized() {

	}

	@Override
	protected void setupViews() {
		cet_old = (ClearEditText) findViewById(R.id.old_password);
		cet_new = (ClearEditText) findViewById(R.id.new_password);
		cet_renew = (ClearEditText) findViewById(R.id.re_new_password);
		findViewById(R.id.btn_changepassword).setOnClickListener(this);
	}

	@Override
	protected void onOtherClick(int flag) {
		super.onOtherClick(flag);
		switch (flag) {
		case R.id.btn_changepassword:
			// Any empty field stops here with a toast, so no request is sent and no dialog is
			// shown.
			if (TextUtils.isEmpty(Commonly.getViewText(cet_old))
					|| TextUtils.isEmpty(Commonly.getViewText(cet_new))
					|| TextUtils.isEmpty(Commonly.getViewText(cet_renew))) {
				showToast("请输入完整信息");
			} else {
				showProgressDialog();
				editPassword();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onComplete(String method, String jsonStr) {
		// An empty or unparseable reply sends no message, so the screen stays open;
		// super.onComplete runs in either case.
		editmap = JSONUtils.parseKeyAndValueToMap(jsonStr);
		if (!MapUtils.isEmpty(editmap)) {
			sendMessage(MESSAGE_COMPLETE);
		}
		super.onComplete(method, jsonStr);
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		super.handleOtherMessage(msg);
		switch (msg.what) {
		case MESSAGE_COMPLETE:
			// The saved password is taken from the field, not from the reply, so it is whatever
			// the user typed.
			application.getUserInfo().setPassword(Commonly.getViewText(cet_new));
			showToast(editmap.get("message"));
			finish();
			break;

		default:
			break;
		}
	}

	private void editPassword() {
		Parameters params = new Parameters();
		params.setModule("MemberCenter");
		params.setMethod("editPassword");
		params.setUrlHead("https://api.shop.example/index.php/Api/");
		// m_id is the member id kept in preferences under PREF_KEY_USERID.
		params.addParam("m_id", PreferencesUtils.getString(this, Constants.PREF_KEY_USERID));
		params.addParam("old_password", Commonly.getViewText(cet_old));
		params.addParam("m_password", Commonly.getViewText(cet_new));
		params.addParam("re_m_password", Commonly.getViewText(cet_renew));
		APITool apiTool = new APITool();
		apiTool.postApi(params, this);
	}
}
