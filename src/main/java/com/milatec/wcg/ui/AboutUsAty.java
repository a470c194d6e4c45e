/*
 * Shows an About screen with the app name and the installed version name, read from the package
 * manager.
 */
package com.milatec.wcg.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zero.frame.ui.BaseAty;

public class AboutUsAty extends BaseAty {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("关于我们");
		setTitlebarBackgroud(R.color.wcg_backgroud);
		setRightGone();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.aty_aboutus;
	}

	@Override
	protected void initialized() {

	}

	@Override
	protected void setupViews() {
		((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
		try {
			// If the lookup throws, only the stack trace is printed and the version label keeps
			// its layout text.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText("版本 " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
