/*
 * Closes every tracked activity three minutes after startCloseApp, unless overCloseApp cancels it
 * first. A static handler and runnable carry the delayed message into StackManager.popAllActivity.
 * A preference flag records whether a timer is pending, so repeated starts or stops do nothing. A
 * separate static helper reads a key from the network properties file.
 */
package com.zero.frame.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.zero.android.common.util.PreferencesUtils;

import java.io.InputStream;
import java.util.Properties;

/**
 * @ClassName: TaskTimer 
 * @Description: 提供app计时关闭
 */
public class TaskTimer {
	private static TaskTimer taskTimer;
	private static Handler handler;
	private static Runnable runnable;
	private static final String CLOSE_APP = "isclose";
	private static final int CLOSEAPP = 1;

	private TaskTimer() {
		if (handler == null) {
			// The no-argument Handler is bound to the looper of the thread that constructs it, so
			// the first TaskTimer must be made on a thread with a looper.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case CLOSEAPP:
						Log.v("TAG", "handleMessage");
						StackManager.getActivityManager().popAllActivity();
						break;
					}
				}
			};
		}
		if (runnable == null) {
			runnable = new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = CLOSEAPP;
					handler.sendMessage(msg);
				}
			};
		}
	}

	/**
	 * 获取计时器实例
	 * 
	 * @return TaskTimer
	 */
	public static TaskTimer getInstance() {
		// taskTimer is never assigned, so each call builds a new object; they all share the static
		// handler and runnable created on the first call.
		return (taskTimer == null) ? new TaskTimer() : taskTimer;
	}

	/**
	 * app关闭计时
	 * 
	 * @param context
	 */
	public void startCloseApp(Context context) {
		boolean isClose = PreferencesUtils.getBoolean(context, CLOSE_APP);
		if (!isClose) {
			// 180000 ms is 3 minutes.
			int closeTime = 180000;
			handler.postDelayed(runnable, closeTime);
			// Setting the flag makes a second start a no-op until overCloseApp clears it.
			PreferencesUtils.putBoolean(context, CLOSE_APP, true);
			Log.v("TAG", "startCloseApp");
		}
	}

	/**
	 * app关闭结束计时
	 * 
	 * @param context
	 */
	public void overCloseApp(Context context) {
		boolean isClose = PreferencesUtils.getBoolean(context, CLOSE_APP);
		if (isClose) {
			// Cancels the pending close only if it has not yet run.
			handler.removeCallbacks(runnable);
			PreferencesUtils.putBoolean(context, CLOSE_APP, false);
			Log.v("TAG", "endCloseApp");
		}
	}

	/**
	 * 获取网络配置信息
	 * 
	 * @param key
	 * @return
	 */
	public static String getNetConfigProperties(String key) {
		String result = "";
		Properties props = new Properties();
		InputStream is = TaskTimer.class
				.getResourceAsStream("/assets/netconfig.properties");// 从classpath下读取配置文件
		try {
			props.load(is);
			is.close();
			// Properties.getProperty returns null for a missing key; the method returns "" only
			// when loading the file fails.
			result = props.getProperty(key);// 读取对象的属性值
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
