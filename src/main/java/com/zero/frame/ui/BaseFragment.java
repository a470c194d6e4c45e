/*
 * Abstract base fragment with the same title bar, content column, message handler and ApiListener
 * handling as BaseAty, built in onCreateView on an inflated ui_basic layout instead of the window.
 * onCreate runs initialized before any view exists, while onCreateView finds the views, adds the
 * progress bar at index 0, inserts the subclass page at index 1 and then calls setupViews with the
 * root. Each view creation builds a new toast, with an icon placed before its text, and a new
 * progress dialog, which onDestroyView dismisses. Progress content is toggled at the fixed index
 * 1.
 */
package com.zero.frame.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.zero.android.common.view.IndeterminateProgressBar;

import com.zero.frame.config.WeApplication;
import com.zero.frame.tool.Toolkit;
import com.zero.frame.web.ApiError;
import com.zero.frame.web.ApiListener;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

/**
 * Fragment的基础类
 * 
 */
public abstract class BaseFragment extends Fragment implements
		View.OnClickListener, ApiListener {
	/** 操作提示语，短暂显示 */
	private static final int MESSAGE_TEXT = 110;
	/**
	 * No handler case exists for these codes; they reach handleOtherMessage.
	 */
	protected static final int MESSAGE_COMPLETE = 140;
	protected static final int MESSAGE_LOADMORE = 150;
	protected static final int MESSAGE_NOMORE = 160;
	protected static final int MESSAGE_OTHER = 170;

	/** 短暂显示Toast提示(自动消失) */
	protected static final int SHOW_TOAST = 180;
	/** 短暂显示Dialog提示, 不自动消失 */
	protected static final int SHOW_DIALOG = 190;
	/** 加载进度条区域在布局中的位置 */
	private static final int POSITION_PROGRESSBAR = 0;
	/** 页面区域在布局中的位置 */
	private static final int POSITION_CONTENT = 1;

	/** 隐藏进度条 */
	private static final int REMOVE_PROGRESS_CONTENT = 120;

	/**
	 * Made anew by every initControls call, bound to the activity of this fragment's view.
	 */
	private ProgressDialog progressDialog;

	private Toast toast;

	private ImageView toastIcon;
	private LinearLayout toastView;

	private ImageButton btnLeft;
	private ImageButton btnRight;
	private ImageButton btnAdd;
	private TextView title;
	private LinearLayout content;
	private RelativeLayout titlebar;

	// 带动画的加载进度条
	private IndeterminateProgressBar progressBar;

	/**
	 * Created along with the fragment, so it is bound to the looper of the thread that built it.
	 */
	private final class MyHandler extends Handler {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_TEXT:
				// Same rule as the activity: null or empty text is dropped, and any arg1 but
				// SHOW_DIALOG gives the toast.
				String str = msg.obj == null ? null : msg.obj.toString();
				if (!TextUtils.isEmpty(str)) {
					switch (msg.arg1) {
					case SHOW_DIALOG:
						// A fragment that has left its activity has no window to show it in.
						if (getActivity() == null) {
							break;
						}
						new AlertDialog.Builder(getActivity())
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
				if (progressBar != null && progressBar.isStart()) {
					// Index 1 holds the page that setBasicContentView inserted, the same child
					// showProgressContent hid.
					content.getChildAt(POSITION_CONTENT).setVisibility(View.VISIBLE);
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

	protected abstract int getLayoutResId();

	protected abstract void initialized();

	protected abstract void setupViews(View layout);

	protected FragmentTransaction mFragmentTransaction;
	protected WeApplication application;

	@SuppressLint("CommitTransaction")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dereferences getActivity(), so the fragment must be attached; the transaction is begun
		// here and kept in a protected field for subclasses.
		mFragmentTransaction = getActivity().getSupportFragmentManager()
				.beginTransaction();
		application = ((WeApplication) getActivity().getApplication());
		// Runs before onCreateView, so subclass code here finds every view field still null.
		initialized();
	}

	/** 视图创建时调用初始化视图 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the container argument is not used and the root's layout
		// attributes are dropped.
		View layout = inflater.inflate(R.layout.ui_basic, null);
		initControls(layout);
		setBasicContentView(getLayoutResId());
		setupViews(layout);
		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The dialog belongs to the view's activity: it is closed with the view.
		removeProgressDialog();
	}

	@SuppressLint("ShowToast")
	private void initControls(View view) {
		// No click listener is set on these views, so onClick runs only where a subclass registers
		// this fragment.
		title = (TextView) view.findViewById(R.id.ui_title);
		btnLeft = (ImageButton) view.findViewById(R.id.ui_left);
		btnAdd = (ImageButton) view.findViewById(R.id.ui_add);
		btnRight = (ImageButton) view.findViewById(R.id.ui_right);

		titlebar = (RelativeLayout) view.findViewById(R.id.ui_titlebar);
		content = (LinearLayout) view.findViewById(R.id.ui_content);

		toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// The cast expects the toast's default view to be a LinearLayout; the icon at index 0 then
		// sits before the message text.
		toastView = (LinearLayout) toast.getView();
		toastIcon = new ImageView(getActivity());
		toastIcon.setImageResource(R.drawable.ic_launcher);
		toastView.addView(toastIcon, 0);

		// 屏幕中间显示加载滚动条
		progressBar = new IndeterminateProgressBar(getActivity());
		int dp_50 = Toolkit.dipToPx(getActivity(), 50);
		LayoutParams layoutParams = new LayoutParams(dp_50, dp_50);
		progressBar.setLayoutParams(layoutParams);
		content.addView(progressBar, POSITION_PROGRESSBAR);
		progressBar.setVisibility(View.GONE);

		// A new dialog per view creation, tied to the current activity and dismissed by
		// onDestroyView.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * 界面点击监听
	 */
	@Override
	public void onClick(View v) {
		onOtherClick(v.getId());
	}

	protected void onOtherClick(int flag) {
	};

	protected void setTitle(String title) {
		this.title.setText(title);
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

	/**
	 * Private, so subclasses cannot insert more sections, which keeps the page at index 1 for the
	 * progress toggles.
	 */
	private void setBasicContentView(int layoutResId) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layoutResId, null);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParams);
		content.addView(view, POSITION_CONTENT);
		view.setVisibility(View.VISIBLE);
	}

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

	/**
	 * 发送空消息
	 */
	protected void sendMessage(int flag) {
		handler.sendEmptyMessage(flag);
	}

	/**
	 * 发送消息
	 * 
	 * @param msg
	 */
	protected void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}

	/**
	 * 延时指定时间后发送空消息
	 */
	protected void sendMessageDely(int flag, long delayMillis) {
		handler.sendEmptyMessageDelayed(flag, delayMillis);
	}

	/**
	 * 处理除以上消息以外的消息
	 */
	protected void handleOtherMessage(Message msg) {
		// DO nothing
	};

	/**
	 * 显示toast文字提示消息
	 * 
	 * @param msg
	 */
	protected void showToast(String msg) {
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
		// Null until the first onCreateView, so a call before the view exists does nothing.
		if (progressDialog != null) {
			progressDialog.show();
			progressDialog.setContentView(R.layout.loading);
		}

	}

	/**
	 * 显示向数据进度条
	 */
	protected void showProgressContent() {
		progressBar.setVisibility(View.VISIBLE);
		// Runs directly, so it needs onCreateView to have run and must be called on the thread
		// that owns the views.
		content.getChildAt(POSITION_CONTENT).setVisibility(View.GONE);
		progressBar.start();
	}

	/**
	 * 隐藏进度框
	 */
	protected void removeProgressDialog() {
		// Dismisses only a showing dialog, so calls from onComplete and then onDestroyView do not
		// clash.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 隐藏进度条
	 */
	protected void removeProgressContent() {
		handler.sendEmptyMessage(REMOVE_PROGRESS_CONTENT);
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
		// A SocketTimeoutException counts as a network fault; a null e fails every test and gets
		// the server text.
		if (e instanceof SocketException || e instanceof InterruptedIOException
				|| e instanceof UnknownHostException
				|| e instanceof UnknownServiceException) {
			// Read through the application, since a reply can arrive after the fragment has left
			// its activity.
			msg.obj = application.getString(R.string.network_anomaly);
		} else {
			msg.obj = application.getString(R.string.server_unknow_error);
		}
		sendMessage(msg);
		removeProgressDialog();
		removeProgressContent();
	}
}
