/*
 * Signs a user in: the login button checks that both fields have text, posts account and password
 * to the server's doLogin method and shows progress while waiting. The reply arrives in
 * onComplete, which parses it into a flat key/value map and queues MESSAGE_COMPLETE when the map
 * has entries. handleOtherMessage then fills the shared UserInfo, records the login state and shop
 * details in preferences, and hands name, head and time back to the caller with result code 140
 * before finishing. The register and find-password buttons only open their own screens.
 */
package com.milatec.wcg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import cn.zero.android.common.util.JSONUtils;
import cn.zero.android.common.util.MapUtils;
import cn.zero.android.common.util.PreferencesUtils;
import cn.zero.android.common.view.ClearEditText;

import com.zero.frame.config.Config;
import com.zero.frame.config.UserInfo;
import com.zero.frame.tool.Commonly;
import com.zero.frame.ui.BaseAty;
import com.zero.frame.web.APITool;
import com.zero.frame.web.Parameters;

import java.util.Map;

public class LoginAty extends BaseAty {
    private ClearEditText accountcet, passwordcet;
    private static final String PREF_KEY_SHOPNAME = "PREF_KEY_SHOPNAME";
    private static final String PREF_KEY_SALESNUM = "PREF_KEY_SALESNUM";
    private Intent intent;
    /**
     * Holds the parsed login reply between onComplete and handleOtherMessage; the message is only
     * sent after a non-empty parse has set it.
     */
    private Map<String, String> loginMap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("登录");
        setTitlebarBackgroud(R.color.wcg_backgroud);
        setRightGone();
        setLeftImage(R.drawable.wcg_false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.aty_login;
    }
    @Override
    protected void initialized() {
    }

    @Override
    protected void setupViews() {
        accountcet = (ClearEditText) findViewById(R.id.address_name);
        passwordcet = (ClearEditText) findViewById(R.id.wcg_phonenumber);
        // All three clickable views use this activity as listener, and onOtherClick compares flag
        // against their ids.
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.wcg_registeruser).setOnClickListener(this);
        findViewById(R.id.wcg_findword).setOnClickListener(this);

    }

    @Override
    protected void onOtherClick(int flag) {
        super.onOtherClick(flag);
        switch (flag){
            case R.id.btn_login:
                // Both fields must hold text; otherwise a dialog asks for them and no request is
                // made.
                if (TextUtils.isEmpty(Commonly.getViewText(accountcet))||TextUtils.isEmpty(Commonly.getViewText(passwordcet))){
                    showDialog("请填写账号/密码");
                }else{
                    // The request is posted before the progress view appears; the reply comes back
                    // through onComplete.
                    doLogin();
                    showProgressContent();
                }
                break;
            case R.id.wcg_registeruser:
                Intent intent=new Intent(this,RegisterAty.class);
                startActivity(intent);
                break;
            case R.id.wcg_findword:
                Intent intent1=new Intent(this,FindPasswordAty.class);
                startActivity(intent1);
                break;
        }
    }
    @Override
    public void onComplete(String method, String jsonStr) {
        loginMap=JSONUtils.parseKeyAndValueToMap(jsonStr);
        if (!MapUtils.isEmpty(loginMap)) {
            sendMessage(MESSAGE_COMPLETE);
        }else{
            // An empty or unreadable reply carries no message of its own.
            showToast(getString(R.string.server_unknow_error));
        }
        super.onComplete(method, jsonStr);
    }

    @Override
    protected void handleOtherMessage(Message msg) {
        super.handleOtherMessage(msg);
        switch (msg.what) {
            case MESSAGE_COMPLETE:
                showToast("登录成功");
                UserInfo userInfo=application.getUserInfo();

                // Account and password are taken from the fields as they stand now, while the
                // profile values come from the reply's keys, and a key missing from the map gives
                // null.
                userInfo.setAccount(Commonly.getViewText(accountcet));
                userInfo.setPassword(Commonly.getViewText(passwordcet));
                userInfo.setUserId(loginMap.get("m_id"));
                userInfo.setUserName(loginMap.get("m_name"));
                userInfo.setHead(loginMap.get("m_head"));
                userInfo.setPhone(loginMap.get("m_mobile"));
                userInfo.setAddress(loginMap.get("m_address"));
                userInfo.setRegTime(loginMap.get("m_time"));
                // The login flag goes under the shared config key; shop name and sales number go
                // under this class's own two keys.
                PreferencesUtils.putBoolean(this, Config.PREF_KEY_LOGIN_STATE, true);
                PreferencesUtils.putString(this,PREF_KEY_SHOPNAME,loginMap.get("s_name"));
                PreferencesUtils.putString(this,PREF_KEY_SALESNUM,loginMap.get("sales_no"));
                Intent intent = new Intent();

                intent.putExtra("name",loginMap.get("m_name"));
                intent.putExtra("head",loginMap.get("m_head"));
                intent.putExtra("time",loginMap.get("m_time"));
                // The caller receives result code 140 with name, head and time taken straight from
                // the reply.
                setResult(140,intent);
                finish();
                break;

        }

    }
    /**
     * Builds a POST to module RegisterLog, method doLogin, carrying m_account and m_password from
     * the fields; APITool reports back to this activity's onComplete.
     */
    private void doLogin(){
        Parameters parameters=new Parameters();
        parameters.setModule("RegisterLog");
        parameters.setMethod("doLogin");
        parameters.setUrlHead("https://api.shop.example/index.php/Api/");
        parameters.addParam("m_account", Commonly.getViewText(accountcet));
        parameters.addParam("m_password", Commonly.getViewText(passwordcet));
        APITool apiTool = new APITool();
        apiTool.postApi(parameters, this);
    }
}
