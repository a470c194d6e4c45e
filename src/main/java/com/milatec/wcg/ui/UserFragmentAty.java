/*
 * Personal-center screen that shows the logged-in user's name, order-time notice and avatar, and
 * sends taps on its rows to other screens. setupViews binds the views and initialized creates the
 * image loader; onResume refreshes the display from the application's UserInfo each time the
 * screen returns. Every tap goes through onOtherClick, which sends a logged-out user to LoginAty
 * first. A newly picked avatar comes back through onActivityResult, which shows a thumbnail and
 * calls editHead; the server reply reaches onComplete, which stores the new head address and posts
 * MESSAGE_COMPLETE so handleOtherMessage can show the full image.
 */
package com.milatec.wcg.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milatec.wcg.R;

import cn.zero.android.common.thumbnail.ThumbnailUtils;
import cn.zero.android.common.util.JSONUtils;
import cn.zero.android.common.util.MapUtils;
import cn.zero.android.common.util.PreferencesUtils;
import cn.zero.android.common.util.StringUtils;
import cn.zero.android.common.util.ToastUtils;
import cn.zero.android.common.view.RoundedImageView;

import com.zero.frame.config.Config;
import com.zero.frame.config.Constants;
import com.zero.frame.config.UserInfo;
import com.zero.frame.imageloader.ImageLoader;
import com.zero.frame.tool.Commonly;
import com.zero.frame.tool.StackManager;
import com.zero.frame.tool.Toolkit;
import com.zero.frame.ui.BaseAty;
import com.zero.frame.ui.PopupSelectImage;
import com.zero.frame.web.APITool;
import com.zero.frame.web.FileItem;
import com.zero.frame.web.Parameters;

import java.util.Map;

public class UserFragmentAty extends BaseAty implements View.OnClickListener {
	/**
	 * Request code used when a logged-out tap opens LoginAty; onActivityResult switches on
	 * resultCode, so this value is not checked there.
	 */
	public static final int LOGIN_BACK = 10033;
	private RoundedImageView private_userhead;// 用户头像

	private TextView tv_private;// 用户登录名

	private String m_name;// 登录名
	private String m_head;// 头像

	private Button loginout;
	private TextView tv_time;// 下单时间

	/**
	 * Hides the logout button when no user is logged in. loginout is only assigned in setupViews,
	 * so that must already have run before the check below.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		setTitle("个人中心");

		setTitlebarBackgroud(R.color.wcg_backgroud);
		setRightGone();
		setLeftGone();
		if (!Commonly.isLogin(this)) {
			loginout.setVisibility(View.GONE);
		} else {
			loginout.setVisibility(View.VISIBLE);
		}
	}

	private ImageLoader imageLoader;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so values changed elsewhere, such as a head address
		// saved in onComplete, show up here. imageLoader must already have been set by
		// initialized.
		if (Commonly.isLogin(this)) {
			tv_time.setVisibility(View.VISIBLE);
			UserInfo info = application.getUserInfo();
			tv_time.setTextColor(Color.GREEN);
			tv_time.setText("下单时间为" + info.getRegTime() + "，请在此时间内下单。");

			System.out.println(info.getRegTime());
			if (!TextUtils.isEmpty(info.getUserName())) {
				tv_private.setText(info.getUserName());
				System.out.println(info.getUserName());
			} else {
				tv_private.setText("未命名");
			}
			// Disabled while logged in; the logout handler enables it again and sets the login
			// prompt text.
			tv_private.setEnabled(false);
			loginout.setVisibility(View.VISIBLE);
			// An empty head value keeps whatever image the view already shows.
			if (!StringUtils.isEmpty(info.getHead())) {
				System.out.println(info.getHead());
				imageLoader.DisplayImage(info.getHead(), private_userhead, false);
			}
		}
		if (!Commonly.isLogin(this)) {
			tv_time.setVisibility(View.GONE);
		}
	}

	
	@Override
	protected int getLayoutResId() {
		return R.layout.aty_private;
	}

	
	@Override
	protected void initialized() {
		imageLoader = new ImageLoader();
	}

	
	@SuppressLint("CutPasteId")
	@Override
	protected void setupViews() {
		tv_private = (TextView) findViewById(R.id.tv_private_login);
		tv_private.setOnClickListener(this);
		private_userhead = (RoundedImageView) findViewById(R.id.private_userhead);
		private_userhead.setOnClickListener(this);

		findViewById(R.id.private_changepassword).setOnClickListener(this);
		findViewById(R.id.private_address).setOnClickListener(this);
		findViewById(R.id.private_myfavorite).setOnClickListener(this);
		findViewById(R.id.private_myorder).setOnClickListener(this);
		tv_time = (TextView) findViewById(R.id.tv_private_time);
		loginout = (Button) findViewById(R.id.btn_loginout);
		loginout.setOnClickListener(this);// 添加退出登录监听
		findViewById(R.id.private_about).setOnClickListener(this);
		findViewById(R.id.private_updata).setOnClickListener(this);
	}

	
	@Override
	protected void onOtherClick(int flag) {
		super.onOtherClick(flag);

		// flag is the id of the tapped view. While logged out, any tap, including on the avatar or
		// the logout button, opens LoginAty for a result, and none of the cases below run.
		if (!Commonly.isLogin(this)) {
			Intent intent = new Intent(this, LoginAty.class);
			startActivityForResult(intent, LOGIN_BACK);
		} else {
		switch (flag) {
		// The picker's answer comes back to onActivityResult under resultCode
		// Constants.SELECT_IMAGE.
		case R.id.private_userhead:
			Intent intent2 = new Intent(this, PopupSelectImage.class);
			startActivityForResult(intent2, Constants.SELECT_IMAGE);
			break;
		case R.id.tv_private_login:
			Intent intent = new Intent(this, LoginAty.class);
			startActivity(intent);
			break;

		case R.id.private_changepassword:
			Intent intent1 = new Intent(this, ChangePasswordAty.class);
			startActivity(intent1);
			break;

		case R.id.private_address:
			Intent intent3 = new Intent(this, UserAddressAty.class);
			startActivity(intent3);
			break;

		case R.id.private_myfavorite:
			Intent intent4 = new Intent(this, UserFavoriteAty.class);
			startActivity(intent4);
			break;
		case R.id.private_myorder:
			Intent intent5 = new Intent(this, UserOrderAty.class);
			startActivity(intent5);
			break;

		case R.id.private_about:
			Intent intent6 = new Intent(this, AboutUsAty.class);
			startActivity(intent6);
			break;
		case R.id.private_updata:
			UpDateManager manager  = new UpDateManager(this);
			manager.checkUpdate("Update","getU");
			
			break;
		case R.id.btn_loginout:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确认退出？").setPositiveButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Logout only writes false to the stored login flag and resets the views; the
					// UserInfo object and the stored user id are not changed here.
					showToast("退出成功");
					PreferencesUtils
							.putBoolean(UserFragmentAty.this, Config.PREF_KEY_LOGIN_STATE, false);
					tv_private.setEnabled(true);
					tv_private.setText("登录/注册");
					loginout.setVisibility(View.GONE);
					private_userhead
							.setImageResource(R.drawable.centeruserhead);

				}
			}).setNegativeButton("取消", null).show();
			break;
		default:
			break;
		}
	}}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("aaaaaaaaaaaaaaaaaaaa");
		// Branches on resultCode rather than requestCode, so each case depends on the value the
		// started screen returns. Case 140 reads name, head and time extras and replaces the full
		// order-time sentence from onResume with the bare time text.
		switch (resultCode) {
		case 140:
			System.out.println(data.getStringExtra("time") + "time");
			tv_private.setText(data.getStringExtra("name"));
			imageLoader.DisplayImage(data.getStringExtra("head"),
					private_userhead, false);
			tv_time.setText(data.getStringExtra("time"));
			break;

		case Constants.SELECT_IMAGE:
			// Removes the file of an earlier picked image before the new one takes its place.
			if (fileItem != null && fileItem.exists()) {
				fileItem.clear();
			}
			fileItem = (FileItem) data.getSerializableExtra("fileItem");
			if (fileItem != null) {
				// The preview is cut to a 60 dp square, e.g. 120 px on a 2.0-density screen, while
				// the upload below sends the full file.
				int w = Toolkit.dipToPx(this, 60);
				Bitmap photo = BitmapFactory.decodeFile(fileItem.getFile()
						.getAbsolutePath());
				Bitmap thumbnail = ThumbnailUtils.extractThumbnail(photo, w, w);
				private_userhead.setImageBitmap(thumbnail);
			}

			// editHead posts the picked file, and its reply arrives later in onComplete.
			showProgressDialog();

			editHead();
			break;

		default:
			break;
		}
	}

	

	@Override
	public void onComplete(String method, String jsonStr) {
		super.onComplete(method, jsonStr);
		// The reply is read as one flat key/value map. Only a flag equal to Constants.SUCCESS
		// counts, and then message holds the new head address; any other reply posts nothing and
		// shows no toast.
		Map<String, String> headmap = JSONUtils.parseKeyAndValueToMap(jsonStr);
		if (!MapUtils.isEmpty(headmap)) {
			if (headmap.get("flag").equals(Constants.SUCCESS)) {
				System.out.println(headmap.get("message"));
				application.getUserInfo().setHead(headmap.get("message"));
				// The view update and the success toast happen in handleOtherMessage once this
				// message is handled.
				sendMessage(MESSAGE_COMPLETE);
			}
		}
	}

	private Bitmap headBitmap;
	private FileItem fileItem;

	@Override
	protected void handleOtherMessage(Message msg) {
		super.handleOtherMessage(msg);
		switch (msg.what) {
		case MESSAGE_COMPLETE:
			showToast("修改成功");
			// Shows the locally picked file at full size, not the server's copy; fileItem is the
			// one set in onActivityResult.
			String path = fileItem.getFile().getAbsolutePath();
			if (!TextUtils.isEmpty(path)) {
				headBitmap = BitmapFactory.decodeFile(path);
				private_userhead.setImageBitmap(headBitmap);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a MemberCenter/editHead POST with the stored user id and the picked file as the
	 * m_head attachment; this activity is the callback, so the reply reaches onComplete.
	 */
	private void editHead() {
		Parameters params = new Parameters();
		params.setModule("MemberCenter");
		params.setMethod("editHead");
		params.setUrlHead("https://www.shop-api.example/index.php/Api/");
		params.addParam("m_id",
				PreferencesUtils.getString(this, Constants.PREF_KEY_USERID));
		params.addAttachment("m_head", fileItem);

		APITool apiTool = new APITool();
		apiTool.postApi(params, this);
	}

	/**
	 * Time of the last back press that showed the exit hint; starts at zero.
	 */
	private long firstTime;

	@Override
	public void onBackPressed() {
		// Two presses within 3000 ms close every activity on the stack. Because firstTime starts
		// at zero, the first press shows the hint; a second press 2 s later exits, while one 4 s
		// later only shows the hint again and restarts the window.
		if (System.currentTimeMillis() - firstTime < 3000) {
			StackManager.getActivityManager().popAllActivity();
		} else {
			firstTime = System.currentTimeMillis();
			ToastUtils.show(this, "再按一次返回桌面");
		}
	}

}
