/*
 * Tracks open activities in a static stack so they can all be finished at once. pushActivity adds
 * each activity once, popActivity finishes and removes it, and popAllActivity repeatedly finishes
 * the newest entry until none are left.
 */
package com.zero.frame.tool;

import android.app.Activity;

import java.util.Stack;

/**
 * @ClassName: StackManager
 * @Description: 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class StackManager {

	/**
	 * Created lazily by pushActivity, so popActivity and currentActivity need at least one push to
	 * have happened first.
	 */
	private static Stack<Activity> stackActivity;

	private static StackManager instance;

	private StackManager() {

	}

	public static StackManager getActivityManager() {
		if (instance == null) {
			instance = new StackManager();
		}
		return instance;
	}

	/**
	 * 弹出并关闭Activity
	 * 
	 * @param activity
	 */
	public void popActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
		}
		// Removal follows finish() and only happens if the activity is still present, so popping
		// twice is harmless.
		if (stackActivity.contains(activity)) {
			stackActivity.remove(activity);
		}
	}

	/**
	 * 添加Activity到堆栈
	 * 
	 * @param activity
	 */
	public void pushActivity(Activity activity) {
		if (stackActivity == null) {
			stackActivity = new Stack<Activity>();
		}
		if (!stackActivity.contains(activity)) {
			stackActivity.add(activity);
		}
	}

	/**
	 * 获取当前Activity（堆栈中最后一个压入的）
	 * 
	 * @return
	 */
	public Activity currentActivity() {
		Activity activity = null;
		if (!stackActivity.empty()) {
			// 获取最后一个压入的activity
			activity = stackActivity.lastElement();
		}
		return activity;
	}

	/**
	 * 结束所有Activity
	 */
	public void popAllActivity() {
		// Ends because each popActivity call removes the current top entry, so the stack shrinks
		// until currentActivity returns null.
		while (true) {
			Activity activity = currentActivity();
			if (activity == null) {
				break;
			}
			popActivity(activity);
		}
	}

}
