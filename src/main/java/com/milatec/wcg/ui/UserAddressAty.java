/*
 * Lets the logged-in user change the name and phone number kept on the server, with both fields
 * pre-filled from the application's user info. A confirm click checks that both fields are filled,
 * then editInfo posts them with the stored user id. The reply arrives in onComplete, which parses
 * it into editmap and posts MESSAGE_COMPLETE. handleOtherMessage then saves both values to
 * preferences, shows the server's message and closes the screen.
 */
package com.milatec.wcg.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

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

/**
 * The two fields are bound in setupViews, and onCreate and the click handler read them afterwards.
 */
public class UserAddressAty extends BaseAty implements View.OnClickListener {
    private ClearEditText cet_username;
    private ClearEditText cet_cellphone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("收货地址");
        setTitlebarBackgroud(R.color.wcg_backgroud);
        setLeftGone();
        // The fields must already be bound by setupViews here, or these calls would hit null
        // views.
        cet_username.setText(application.getUserInfo().getUserName());
        cet_cellphone.setText(application.getUserInfo().getPhone());


    }

    /*
     * (non-Javadoc)
     *
     * @see com.zero.frame.ui.BaseAty#getLayoutResId()
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.aty_useraddress;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zero.frame.ui.BaseAty#initialized()
     */
    @Override
    protected void initialized() {

    }

    /*
     * (non-Javadoc)
     *
     * @see com.zero.frame.ui.BaseAty#setupViews()
     */
    @Override
    protected void setupViews() {
        // Binds the inputs and routes the confirm button to this activity's click listener.
        cet_username = (ClearEditText) findViewById(R.id.address_name);
        cet_cellphone = (ClearEditText) findViewById(R.id.address_phonenumber);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zero.frame.ui.BaseAty#onOtherClick(int)
     */
    @Override
    protected void onOtherClick(int flag) {
        super.onOtherClick(flag);
        switch (flag) {
            case R.id.btn_confirm:
                // No request is sent unless both fields hold text; otherwise a dialog asks for
                // complete input.
                if (!TextUtils.isEmpty(Commonly.getViewText(cet_username)) && !TextUtils.isEmpty(Commonly.getViewText(cet_cellphone))) {
                    editInfo();

                } else {
                    showDialog("请输入完整信息");
                }

                break;
            default:
                break;
        }
    }

    /**
     * Holds the parsed reply so handleOtherMessage can read its "message" entry.
     */
    private Map<String, String> editmap;

    @Override
    public void onComplete(String method, String jsonStr) {
        // This screen sends only one request, so the method name is not checked. An empty or
        // unparsable reply posts nothing, and the screen stays open with preferences unchanged.
        editmap = JSONUtils.parseKeyAndValueToMap(jsonStr);
        if (!MapUtils.isEmpty(editmap)) {
            sendMessage(MESSAGE_COMPLETE);
        }
        super.onComplete(method, jsonStr);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zero.frame.ui.BaseAty#handleOtherMessage(android.os.Message)
     */
    @Override
    protected void handleOtherMessage(Message msg) {
        super.handleOtherMessage(msg);
        switch (msg.what) {
            case MESSAGE_COMPLETE:
                // Saved here only once the server has taken them.
                PreferencesUtils.putString(
                        UserAddressAty.this,
                        Constants.PREF_KEY_PHONE,
                        Commonly.getViewText(cet_cellphone));
                PreferencesUtils.putString(
                        UserAddressAty.this,
                        Constants.PREF_KEY_USERNAME,
                        Commonly.getViewText(cet_username));
                // The dialog is shown just before finish(), so it goes with the closing activity.
                showDialog(editmap.get("message"));
                finish();
                break;
            default:
                break;

        }
    }

    /**
     * The user id comes from preferences here, not from the in-memory user info. The reply returns
     * through this activity's onComplete.
     */
    private void editInfo() {
        Parameters params = new Parameters();
        params.setModule("MemberCenter");
        params.setMethod("editInfo");
        params.setUrlHead("https://api.shop.example/index.php/Api/");
        params.addParam("m_id", PreferencesUtils.getString(this, Constants.PREF_KEY_USERID));
        params.addParam("m_name", Commonly.getViewText(cet_username));
        params.addParam("m_mobile", Commonly.getViewText(cet_cellphone));
        APITool apiTool = new APITool();
        apiTool.postApi(params, this);
    }


}
