/*
 * Abstract base screen that wraps each subclass page in a shared title bar and content column, and
 * routes toasts, alert dialogs and progress indicators through one Handler. onCreate sets the
 * ui_basic layout, finds the title views, puts an animated progress bar at index 0 of the content
 * column, inserts the subclass layout after it, and only then calls initialized and setupViews.
 * Helpers post MESSAGE_TEXT or REMOVE_PROGRESS_CONTENT messages that MyHandler turns into view
 * changes, and other codes reach handleOtherMessage. The ApiListener callbacks close both progress
 * indicators and turn errors and exceptions into toasts.
 */
package com.zero.frame.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.zero.android.common.swipe.SwipeBackActivity;
import cn.zero.android.common.view.IndeterminateProgressBar;

import com.zero.frame.config.WeApplication;
import com.zero.frame.tool.StackManager;
import com.zero.frame.tool.TaskTimer;
import com.zero.frame.tool.Toolkit;
import com.zero.frame.web.ApiError;
import com.zero.frame.web.ApiListener;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

/**
 * Subclasses supply getLayoutResId, initialized and setupViews; the title bar setters and progress
 * methods need onCreate to have run, since every view field is null before initControls.
 */
public abstract class BaseAty extends SwipeBackActivity implements ApiListener, View.OnClickListener {
	/** 操作提示语，短暂显示 */
	private static final int MESSAGE_TEXT = 110;
	/**
	 * MyHandler has no case for these four codes, so sendMessage(MESSAGE_COMPLETE) is passed to
	 * handleOtherMessage for subclasses to act on.
	 */
	protected static final int MESSAGE_COMPLETE = 140;
	protected static final int MESSAGE_LOADMORE = 150;
	protected static final int MESSAGE_NOMORE = 160;
	protected static final int MESSAGE_OTHER = 170;
	/** 短暂显示Toast提示(自动消失) */
	protected static final int SHOW_TOAST = 180;
	/** 短暂显示Dialog提示, 不自动消失 */
	protected static final int SHOW_DIALOG = 190;
	/**
	 * Set in preliminary just before initialized, so it is still null when getLayoutResId runs
	 * during onCreate.
	 */
	protected WeApplication application;

	/** 加载进度条区域在布局中的位置 */
	private static final int POSITION_PROGRESSBAR = 0;

	/** 页面区域在布局中的位置 */
	private static final int POSITION_CONTENT = 1;

	/** 显示进度条 */
	private static final int PROGRESS_DIALOG = 100;

	/** 隐藏进度条 */
	private static final int REMOVE_PROGRESS_CONTENT = 120;

	/**
	 * This screen's own dialog. It is only assigned in onCreateDialog, which the first
	 * showProgressDialog call triggers.
	 */
	private ProgressDialog progressDialog;
	/**
	 * One toast built in initControls and reused; each message sets its text and shows it again
	 * rather than making a new toast.
	 */
	private Toast toast;

	private ImageButton btnLeft;
	private TextView tvLeft;
	private ImageButton btnRight;
	private TextView tvRight;
	private ImageButton btnAdd;
	private TextView title;
	private LinearLayout content;
	private RelativeLayout titlebar;

	// 带动画的加载进度条
	private IndeterminateProgressBar progressBar;

	/**
	 * Created along with the activity, so it is bound to the looper of the thread that built it,
	 * and callers on other threads reach the views through its messages.
	 */
	private final class MyHandler extends Handler {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_TEXT:
				// Null or empty text is dropped; any arg1 other than SHOW_DIALOG, such as the 0
				// left by onError and onException, gives a toast.
				String str = msg.obj == null ? null : msg.obj.toString();
				if (!TextUtils.isEmpty(str)) {
					switch (msg.arg1) {
					case SHOW_DIALOG:
						new AlertDialog.Builder(BaseAty.this)
								.setTitle("提示")
								.setIcon(R.drawable.ic_launcher)
								.setMessage(str)
								.setPositiveButton("确定", null).create().show();
						break;
					default:
						if (toast != null) {
							toast.setText(str);
							toast.show();
						}
						break;
					}
				}
				break;

			case REMOVE_PROGRESS_CONTENT:

				// Acts only while the bar is running, so a removal with no matching
				// showProgressContent does nothing.
				if (progressBar != null && progressBar.isStart()) {
					content.getChildAt(content.getChildCount() - 1).setVisibility(
							View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					progressBar.stop();
				}
				break;
			default:
				handleOtherMessage(msg);
				break;
			}
		}
	}

	private MyHandler handler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The frame layout must be set first, because initControls looks up its views with
		// findViewById.
		setContentView(R.layout.ui_basic);
		getWindow().setBackgroundDrawable(null);
		StackManager.getActivityManager().pushActivity(this);
		// Order matters: initControls adds the bar at index 0 before setBasicContentView inserts
		// the page at index 1, and preliminary runs the subclass hooks only once both exist.
		initControls();
		setBasicContentView(getLayoutResId());
		preliminary();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with startCloseApp in onPause; TaskTimer gets this screen on every resume and
		// pause.
		TaskTimer.getInstance().overCloseApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TaskTimer.getInstance().startCloseApp(this);
	}

	@SuppressLint("ShowToast")
	private void initControls() {
		title = (TextView) findViewById(R.id.ui_title);
		tvLeft = (TextView) findViewById(R.id.ui_left_text);
		// Only tvLeft and btnRight get this class as click listener here; their taps reach
		// onOtherClick with the view id.
		tvLeft.setOnClickListener(this);

		tvRight = (TextView) findViewById(R.id.ui_right_text);
		btnLeft = (ImageButton) findViewById(R.id.ui_left);
		btnAdd = (ImageButton) findViewById(R.id.ui_add);
		btnRight = (ImageButton) findViewById(R.id.ui_right);
		btnRight.setOnClickListener(this);
		titlebar = (RelativeLayout) findViewById(R.id.ui_titlebar);
		content = (LinearLayout) findViewById(R.id.ui_content);

		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);

		// 屏幕中间显示加载滚动条
		progressBar = new IndeterminateProgressBar(this);
		int dp_50 = Toolkit.dipToPx(this, 50);
		LayoutParams layoutParams = new LayoutParams(dp_50, dp_50);
		progressBar.setLayoutParams(layoutParams);
		// Index 0 is fixed so that the page inserted at POSITION_CONTENT comes after the bar.
		content.addView(progressBar, POSITION_PROGRESSBAR);
		progressBar.setVisibility(View.GONE);
	}

	private void preliminary() {
		// The cast requires the application class to be WeApplication or a subclass, or onCreate
		// ends with a ClassCastException.
		application = (WeApplication) getApplication();
		initialized();
		setupViews();
	}

	protected abstract int getLayoutResId();

	protected abstract void initialized();

	protected abstract void setupViews();

	/**
	 * 界面点击监听
	 */
	@Override
	public void onClick(View v) {
		onOtherClick(v.getId());
	}

	protected void onOtherClick(int flag) {
	};

	/**
	 * 返回监听方法
	 * 
	 * @param view
	 */
	public void left(View view) {
		finish();
	}

	/**
	 * 右侧按钮点击监听方法
	 * 
	 * @param view
	 */
	public void right(View view) {

	}

	/**
	 * 添加按钮点击监听方法
	 * 
	 * @param view
	 */
	public void add(View view) {

	}

	protected void setTitle(String title) {
		this.title.setText(title);
	}

	/**
	 * Swaps the left image button for the text view, whose taps go to onOtherClick with
	 * R.id.ui_left_text.
	 */
	protected void setLeftText(String text) {
		tvLeft.setText(text);
		btnLeft.setVisibility(View.GONE);
		tvLeft.setVisibility(View.VISIBLE);
	}

	protected void setRightText(String text) {
		tvRight.setText(text);
		btnRight.setVisibility(View.GONE);
		tvRight.setVisibility(View.VISIBLE);
	}

	/**
	 * 左侧抬头按钮隐藏 （默认是显示的 ）
	 */
	protected void setLeftGone() {
		btnLeft.setVisibility(View.GONE);
	}

	protected void setLeftImage(int resId) {
		btnLeft.setImageResource(resId);
	}

	/**
	 * 右侧抬头按钮显示 （默认是隐藏的 ）
	 */
	protected void setRightVisible() {
		btnRight.setVisibility(View.VISIBLE);
	}

	/**
	 * 右侧抬头按钮隐藏
	 */
	protected void setRightGone() {
		btnRight.setVisibility(View.GONE);
	}

	protected void setRightImage(int resId) {
		btnRight.setImageResource(resId);
	}

	/**
	 * 右侧抬头按钮添加显示 （默认是隐藏的 ）
	 */
	protected void setAddVisible() {
		btnAdd.setVisibility(View.VISIBLE);
	}

	/** 隐藏抬头 */
	protected void setTitlebarGone() {
		titlebar.setVisibility(View.GONE);
	}

	protected void setTitlebarBackgroud(int resid) {
		titlebar.setBackgroundResource(resid);
	}

	protected void setBasicContentView(int layoutResId) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the root's own layout attributes are dropped and replaced by
		// the MATCH_PARENT params set below.
		View view = inflater.inflate(layoutResId, null);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParams);
		// Each call inserts at POSITION_CONTENT and pushes earlier children down, so the page added
		// in onCreate stays the last child, which the progress methods toggle.
		content.addView(view, POSITION_CONTENT);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Same insertion as setBasicContentView but with WRAP_CONTENT height. The added view sits
	 * above the page, which stays the one that showProgressContent hides.
	 */
	protected void setSubContentView(int layoutResId) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layoutResId, null);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(layoutParams);
		content.addView(view, POSITION_CONTENT);
		view.setVisibility(View.VISIBLE);
	}

	protected MyHandler getHandler() {
		return handler;
	}

	/**
	 * Each helper queues on the same handler, so undelayed messages and runnables run in the order
	 * sent.
	 */
	protected void post(Runnable r) {
		handler.post(r);
	}

	protected Message obtainMessage(int what, int arg1, int arg2,
			Object obj) {
		return handler.obtainMessage(what, arg1, arg2, obj);
	}

	protected void postDelayed(Runnable r, long delayMillis) {
		handler.postDelayed(r, delayMillis);
	}

	protected void sendMessage(int flag) {
		handler.sendEmptyMessage(flag);
	}

	protected void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}

	protected void sendMessageDely(int flag, long delayMillis) {
		handler.sendEmptyMessageDelayed(flag, delayMillis);
	}

	protected void handleOtherMessage(Message msg) {
	};

	/**
	 * 显示toast文字提示消息
	 * 
	 * @param msg
	 */
	protected void showToast(String msg) {
		// Queued instead of shown directly so it can be called off the UI thread; showToast("") is
		// queued and then dropped by the empty check.
		Message message = new Message();
		message.what = MESSAGE_TEXT;
		message.arg1 = SHOW_TOAST;
		message.obj = msg;
		handler.sendMessage(message);
	}

	/**
	 * 显示短暂性Dialog提示消息， 此提示不会自动消失
	 * 
	 * @param msg
	 */
	protected void showDialog(String msg) {
		Message message = new Message();
		message.what = MESSAGE_TEXT;
		message.arg1 = SHOW_DIALOG;
		message.obj = msg;
		handler.sendMessage(message);
	}

	/**
	 * 显示进度提示框
	 */
	protected void showProgressDialog() {
		// The first showDialog(PROGRESS_DIALOG) makes the activity call onCreateDialog, which
		// assigns progressDialog before the next line reads it; the loading layout then replaces
		// the spinner.
		showDialog(PROGRESS_DIALOG);
		progressDialog.setContentView(R.layout.loading);
	}

	/**
	 * 显示向数据进度条
	 */
	protected void showProgressContent() {
		progressBar.setVisibility(View.VISIBLE);
		// Requires the page that onCreate adds, which stays the last child.
		content.getChildAt(content.getChildCount() - 1).setVisibility(View.GONE);
		progressBar.start();
	}

	/**
	 * 隐藏进度框
	 */
	protected void removeProgressDialog() {
		// removeDialog also forgets the managed dialog, so the next showProgressDialog builds a
		// new one through onCreateDialog.
		removeDialog(PROGRESS_DIALOG);
	}

	/**
	 * 隐藏进度条
	 */
	protected void removeProgressContent() {
		// Queued, unlike showProgressContent, so the check and view changes happen later on the
		// handler's thread.
		handler.sendEmptyMessage(REMOVE_PROGRESS_CONTENT);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			// The back key can cancel it, a touch outside cannot.
			progressDialog.setCanceledOnTouchOutside(false);
			dialog = progressDialog;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/*************************** 通用接口回调结果 *******************************/
	@Override
	public void onComplete(String method, String jsonStr) {
		removeProgressDialog();
		removeProgressContent();
	}

	@Override
	public void onError(ApiError error) {
		// A null error shows no text but still closes both indicators.
		if (error != null) {
			Message msg = new Message();
			msg.what = MESSAGE_TEXT;
			msg.obj = error.getMessage();
			sendMessage(msg);
		}
		removeProgressDialog();
		removeProgressContent();
	}

	@Override
	public void onException(Exception e) {
		Message msg = new Message();
		msg.what = MESSAGE_TEXT;
		// A SocketTimeoutException, being an InterruptedIOException, counts as a network fault; a
		// null e fails every instanceof test and gets the server text.
		if (e instanceof SocketException || e instanceof InterruptedIOException
				|| e instanceof UnknownHostException
				|| e instanceof UnknownServiceException) {
			msg.obj = getString(R.string.network_anomaly);
		} else {
			msg.obj = getString(R.string.server_unknow_error);
		}
		sendMessage(msg);
		removeProgressDialog();
		removeProgressContent();
	}
}
