/*
 * Checks for a newer app version: checkUpdate sends a GET to the given module and method, with
 * this object as the listener. Each callback posts its work to a handler on the main looper, so
 * toasts and the dialog are built on the UI thread. If the reply's version_code is above the
 * installed versionCode, a dialog shows version_name and the message, and its download button
 * opens the reply's url; otherwise a toast says the app is current.
 */
package com.milatec.wcg.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.zero.android.common.util.JSONUtils;
import cn.zero.android.common.util.ToastUtils;

import com.zero.frame.web.APITool;
import com.zero.frame.web.ApiError;
import com.zero.frame.web.ApiListener;
import com.zero.frame.web.Parameters;

import java.util.Map;

/**
 * Asks the update API for the latest version and offers its download when it is newer than the
 * installed one. Replies come on the request thread and are handled on the main thread.
 */
public class UpDateManager implements ApiListener {
	private Context context;
	/**
	 * Bound to the main looper, so posted work runs on the UI thread whatever thread calls back.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public UpDateManager(Context context) {
		this.context = context;
	}

	public void checkUpdate(String module, String method) {
		Parameters params = new Parameters();
		params.setModule(module);
		params.setMethod(method);
		params.setUrlHead("https://api.shop.example/index.php/Api/");
		APITool apiTool = new APITool();
		apiTool.getApi(params, this);
	}

	@Override
	public void onComplete(String method, String response) {
		// Parsed before posting; the final local lets the runnable read it.
		final Map<String, String> map = JSONUtils.parseKeyAndValueToMap(response);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// version_code must parse as an integer. For example, 12 against an installed 11
				// shows the dialog, and 11 against 11 shows the toast.
				if (Integer.parseInt(map.get("version_code")) > getVersionCode()) {
					showDialog(map);
				} else {
					ToastUtils.show(context, "已是最新版本");
				}
			}
		});
	}

	@Override
	public void onException(Exception e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtils.show(context, context.getString(R.string.network_anomaly));
			}
		});
	}

	@Override
	public void onError(final ApiError e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtils.show(context, e.getMessage());
			}
		});
	}

	private int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returning 0 when the lookup fails makes any positive server version_code count as
			// newer.
			return 0;
		}
	}

	private void showDialog(final Map<String, String> map) {
		new AlertDialog.Builder(context)
				.setTitle("发现新版本")
				.setMessage(map.get("version_name") + "\n" + map.get("message"))
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_VIEW with the url lets the system choose which app handles the
						// download link.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(map.get("url"))));
					}
				})
				.setNegativeButton("以后再说", null).show();
	}
}
