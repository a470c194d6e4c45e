/*
 * Base activity that gives each subclass a shared title bar, a content container holding the
 * subclass layout, toast and alert messages, two kinds of loading indicator, and handling of
 * network API callbacks. onCreate loads the shared layout, registers the activity with
 * StackManager, and builds the title bar and progress bar. It then inflates the layout from
 * getLayoutResId and finally calls the initialized and setupViews hooks. Text messages and the
 * call that hides the content progress bar go through MyHandler, which passes other message codes
 * to handleOtherMessage. Each of the three ApiListener callbacks ends by hiding both loading
 * indicators, whether or not either was shown.
 */
package com.zero.frame.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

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
 * 
 * @todo 基础Activity抽象类，为其子类（他所有的Activity）提供基础的UI框架以及管理
 * @title DialogAty.java
 */
public abstract class DialogAty extends Activity implements View.OnClickListener, ApiListener {

  // ----------------------------------------------------------------------------

  /** 文字提示消息 */
  private final static int MESSAGE_TEXT = 110;
  /** 用于移除内容区的进度条 */
  private final static int REMOVE_PROGRESS_CONTENT = 120;
  /** 用于显示状态栏对话框 */
  private final static int PROGRESS_DIALOG = 100;

  /** 对话框 */
  private ProgressDialog progressDialog = null;
  /** 应用对象 */
  protected WeApplication application = null;
  /** 状态栏 */
  private IndeterminateProgressBar progressBar;
  // ----------------------------------------------------------------------------
  /** 对话框(默认样式的) */
  protected static final int SHOW_DIALOG = 190;
  /** Toast对话框 */
  protected static final int SHOW_TOAST = 180;
  // ----------------------------------------------------------------------------
  /** 添加完成 */
  protected static final int MESSAGE_COMPLETE = 140;
  /** "加载更多"消息*/
  protected static final int MESSAGE_LOADMORE = 150;
  /** "没有更多"消息*/
  protected static final int MESSAGE_NOMORE = 160;
  /** 其他对话框*/
  protected static final int MESSAGE_OTHER = 170;
  // ----------------------------------------------------------------------------

  private LinearLayout content;

  /** 返回按钮或者添加 按钮 */
  private ImageButton btnLeft, btnAdd;

  /** 右边按钮 */
  private ImageButton btnRight;

  /**
   * tvLeft gets this activity as its click listener, so its taps reach onOtherClick; tvRight gets
   * no listener here.
   */
  private TextView tvLeft, tvRight;

  /** 标题文字 */
  private TextView title;

  /** 消息提示框 */
  private Toast toast;

  /** 标题条 */
  private RelativeLayout titlebar;

  /**
   * Created when the activity object is constructed, so it is bound to that thread's Looper, and
   * every message and Runnable posted through it runs there.
   */
  private MyHandler handler = new MyHandler();

  /**
   * Child indexes inside content: the progress bar always sits at 0, and every inflated layout is
   * inserted at 1.
   */
  private final static int POSITION_PROGRESSBAR = 0;

  private final static int POSITION_CONTENT = 1;

  // ----------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // ui_basic must define every id that initControls looks up; a missing one makes the later
    // setOnClickListener or setVisibility calls throw NullPointerException.
    setContentView(R.layout.ui_basic);
    getWindow().setBackgroundDrawable(null);
    // The activity is pushed onto the shared stack before any subclass hook runs.
    StackManager.getActivityManager().pushActivity(this);
    // initControls puts the progress bar at child index 0 before setBasicContentView inserts the
    // subclass layout at index 1. Reversing these calls breaks that order.
    initControls();
    // 设置自定view
    setBasicContentView(getLayoutResId());
    // 初始化
    preliminary();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Every resume calls overCloseApp, paired with startCloseApp in onPause.
    TaskTimer.getInstance().overCloseApp(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    TaskTimer.getInstance().startCloseApp(this);
  }

  /**
   * 获取布局文件ID
   * @return
   */
  protected abstract int getLayoutResId();

  /** 获取控件 */
  @SuppressLint("ShowToast")
  private void initControls() {
    // The findViewById lookups only work because setContentView already ran in onCreate.
    title = (TextView) findViewById(R.id.ui_title);

    tvLeft = (TextView) findViewById(R.id.ui_left_text);
    tvLeft.setOnClickListener(this);
    tvRight = (TextView) findViewById(R.id.ui_right_text);

    btnLeft = (ImageButton) findViewById(R.id.ui_left);
    btnAdd = (ImageButton) findViewById(R.id.ui_add);
    btnRight = (ImageButton) findViewById(R.id.ui_right);
    btnRight.setOnClickListener(this);

    titlebar = (RelativeLayout) findViewById(R.id.ui_titlebar);

    content = (LinearLayout) findViewById(R.id.ui_content);

    // One Toast is built with empty text and reused; the handler swaps in new text before each
    // show, so a new message replaces the one on screen.
    toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    progressBar = new IndeterminateProgressBar(this);
    // The spinner is a 50 dp square, converted to pixels for this display.
    int dp_50 = Toolkit.dipToPx(this, 50);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dp_50, dp_50);
    progressBar.setLayoutParams(layoutParams);
    content.addView(progressBar, POSITION_PROGRESSBAR);
    // Kept hidden until showProgressContent makes it visible.
    progressBar.setVisibility(View.GONE);
  }

  /** 基础数据初始化 */
  private void preliminary() {
    // The cast needs the manifest's application class to be WeApplication, or a ClassCastException
    // follows. The field is set before initialized so subclasses can use it there.
    application = (WeApplication) getApplication();

    // 关联数据
    initialized();
    // 关联事件
    setupViews();
  }

  /**
   * 初始化数据
   */
  protected abstract void initialized();

  /**
   * 初始化视图及事件
   */
  protected abstract void setupViews();

  @Override
  public void onClick(View v) {
    // Forwards only the view id. Listeners are set here only on tvLeft and btnRight; other views
    // reach this path only if a subclass registers this activity itself.
    onOtherClick(v.getId());

  }

  /**
   * Empty by default; subclasses override it to react to ids forwarded by onClick.
   */
  protected void onOtherClick(int viewId) {

  }

  /**
   * 退出
   * @param view
   */
  public void left(View view) {
    // The view argument is ignored; this just closes the activity.
    finish();
  }

  /**
   * 处理其他
   * @param view
   */
  public void right(View view) {
  }

  /**
   * Empty hook for the add button; subclasses override it.
   */
  public void add(View view) {
  }

  /**
   * 修改标题
   * @param title
   */
  protected void setTitle(String title) {
    // Takes a String, so it overloads Activity.setTitle rather than replacing it, and only changes
    // the custom title TextView.
    this.title.setText(title);
  }

  /**
   * 设置左边文本
   * @param text
   */
  protected void setLeftText(String text) {
    // The icon button is hidden and the text view shown, so the left slot shows text instead of
    // the icon.
    tvLeft.setText(text);
    btnLeft.setVisibility(View.GONE);
    tvLeft.setVisibility(View.VISIBLE);
  }

  /**
   * 设置右边文本
   * @param text
   */
  protected void setRightText(String text) {
    tvRight.setText(text);
    btnRight.setVisibility(View.GONE);
    tvRight.setVisibility(View.VISIBLE);
  }

  /**
   * 隐藏左边按钮
   */
  protected void setLeftGone() {
    // Hides only the icon; tvLeft keeps whatever visibility it has.
    btnLeft.setVisibility(View.GONE);
  }

  /**
   * 设置左边图片
   * @param resId
   */
  protected void setLeftImage(int resId) {
    btnLeft.setImageResource(resId);
  }

  /**
   * 显示右边按钮
   */
  protected void setRightVisible() {
    btnRight.setVisibility(View.VISIBLE);
  }

  /**
   * 隐藏右边按钮
   */
  protected void setRightGone() {
    btnRight.setVisibility(View.GONE);
  }

  /**
   * 设置右边图片
   * @param resid
   */
  protected void setRightImage(int resid) {
    btnRight.setImageResource(resid);

  }

  /**
   * 显示添加按钮
   */
  protected void setAddVisible() {
    btnAdd.setVisibility(View.VISIBLE);
  }

  /**
   * 移除标题条
   */
  protected void setTitlebarGone() {
    titlebar.setVisibility(View.GONE);
  }

  /**
   * 设置标题条背景
   * @param resid
   */
  protected void setTitlebarBackgroud(int resid) {
    titlebar.setBackgroundResource(resid);
  }

  /**
   * 设置视图
   * @param layoutResId
   */
  protected void setBasicContentView(int layoutResId) {
    // Inflated with a null root, so the layout root's own size attributes are dropped and replaced
    // by MATCH_PARENT in both directions.
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(layoutResId, null);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);
    view.setLayoutParams(layoutParams);
    // Sub views are inserted in front of it later, so this view stays the last child, which
    // showProgressContent and REMOVE_PROGRESS_CONTENT toggle.
    content.addView(view, POSITION_CONTENT);
    view.setVisibility(View.VISIBLE);
  }

  /**
   * 设置顶部视图
   * @param layoutResId
   */
  protected void setSubContentView(int layoutResId) {
    // The top view fills the width but is only as tall as its content, unlike the main layout.
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(layoutResId, null);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    view.setLayoutParams(layoutParams);
    // This also inserts at index 1, above the main content, which stays the last child.
    content.addView(view, POSITION_CONTENT);
    view.setVisibility(View.VISIBLE);
  }

  /**
   * 获取handler
   * @return handler
   */
  protected MyHandler getHandler() {
    return handler;
  }

  /**
   * 发布任务
   * @param r
   */
  protected void post(Runnable r) {
    handler.post(r);
  }

  /**
   * 获取消息
   * @param what
   * @param arg1
   * @param arg2
   * @param obj
   * @return
   */
  protected Message obtainMessage(int what, int arg1, int arg2, Object obj) {
    // Draws from the handler's message pool, so the returned Message already targets this handler.
    return handler.obtainMessage(what, arg1, arg2, obj);
  }

  /**
   * 延迟发布任务
   * @param r
   * @param delayMillis
   */
  protected void postDelayed(Runnable r, long delayMillis) {
    handler.postDelayed(r, delayMillis);
  }

  /**
   * 发布消息
   * @param what
   */
  protected void sendMessage(int what) {
    // Sends a message with only what set (arg1, arg2 and obj left empty), which suits codes
    // handled in handleOtherMessage.
    handler.sendEmptyMessage(what);
  }

  /**
   * 发布延迟消息
   * @param what
   * @param delayMillis
   */
  protected void sendMessageDely(int what, long delayMillis) {
    // Sends the same kind of empty message as sendMessage(int), after the given delay.
    handler.sendEmptyMessageDelayed(what, delayMillis);
  }

  /**
   * 发布消息
   * @param message
   */
  protected void sendMessage(Message message) {
    handler.sendMessage(message);
  }

  /**
   * 存在其他消息时,子类重写这个方法
   * @param msg
   */
  protected void handleOtherMessage(Message msg) {

  }

  /**
   * 显示Toast对话框
   * @param str
   */
  protected void showToast(String str) {
    // Goes through the handler instead of touching the Toast directly, so it can be called from
    // the thread that delivers API callbacks.
    Message message = new Message();
    message.what = MESSAGE_TEXT;
    message.arg1 = SHOW_TOAST;
    message.obj = str;
    handler.sendMessage(message);
  }

  /**
   * 显示对话框
   * @param str
   */
  protected void showDialog(String str) {
    // Same route as showToast, but arg1 = SHOW_DIALOG selects the AlertDialog branch in MyHandler.
    Message message = new Message();
    message.what = MESSAGE_TEXT;
    message.arg1 = SHOW_DIALOG;
    message.obj = str;
    handler.sendMessage(message);
  }

  /** 显示进度对话框 */
  protected void showProgressDialog() {
    // Calls Activity's managed showDialog(int), not the String overload above. The first call runs
    // onCreateDialog, which assigns progressDialog before the setContentView here swaps in the
    // loading layout.
    showDialog(PROGRESS_DIALOG);
    progressDialog.setContentView(R.layout.loading);
  }

  protected void showProgressContent() {
    // Shows the spinner and hides the last child, the main content, so the spinner takes its
    // place. The views are changed directly, so the call must come from the UI thread.
    progressBar.setVisibility(View.VISIBLE);
    content.getChildAt(content.getChildCount() - 1).setVisibility(View.GONE);
    progressBar.start();
  }

  /** 移除状态栏 */
  protected void removeProgressDialog() {
    // Dismisses the dialog and drops Activity's cached copy, so the next showProgressDialog goes
    // through onCreateDialog again and builds a new ProgressDialog.
    removeDialog(PROGRESS_DIALOG);
  }

  protected void removeProgressContent() {
    // Posted to the handler so the API callbacks can call it from any thread.
    handler.sendEmptyMessage(REMOVE_PROGRESS_CONTENT);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Returns null for any id other than PROGRESS_DIALOG.
    Dialog dialog = null;
    switch (id) {
    case PROGRESS_DIALOG:
      progressDialog = new ProgressDialog(this);
      progressDialog.setIndeterminate(true);
      // The back key can cancel the dialog, but a touch outside it cannot.
      progressDialog.setCancelable(true);
      progressDialog.setCanceledOnTouchOutside(false);
      dialog = progressDialog;
      break;
    default:
      break;
    }
    return dialog;
  }

  @SuppressLint({ "HandlerLeak", "ShowToast" })
  private final class MyHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      switch (msg.what) {
      case MESSAGE_TEXT:
        // obj must be non-null. Empty strings pass the isEmpty check as false and nothing is
        // shown.
        String str = msg.obj.toString();
        if (!TextUtils.isEmpty(str)) {
          switch (msg.arg1) {

          case SHOW_DIALOG:
            new AlertDialog.Builder(DialogAty.this).setTitle("提示").setIcon(R.drawable.ic_launcher).setMessage(str)
                .setPositiveButton("确定", null).create().show();
            break;
          // Any arg1 other than SHOW_DIALOG shows a toast. onError and onException leave arg1 at
          // 0, so their text shows as a toast.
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
        // Acts only while the spinner is running, so a second removeProgressContent, or one with
        // no matching showProgressContent, changes nothing.
        if (progressBar != null && progressBar.isStart()) {
          content.getChildAt(content.getChildCount() - 1).setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.GONE);
          progressBar.stop();
        }
        break;

      default:
        // Codes such as MESSAGE_COMPLETE or MESSAGE_LOADMORE, and any subclass code, reach the
        // subclass here.
        handleOtherMessage(msg);
        break;

      }
    }
  }

  /**
   * 
   * @todo API网络请求完成,移除进度提示
   * @param method
   * @param jsonStr
   * @see com.zero.frame.web.ApiListener#onComplete(java.lang.String,
   *      java.lang.String)
   */
  @Override
  public void onComplete(String method, String jsonStr) {
    // Both indicators are cleared no matter which one the request showed.
    removeProgressDialog();
    removeProgressContent();
  }

  /**
   * 
   * @todo 具体网络请求错误信息
   * @param error
   * @see com.zero.frame.web.ApiListener#onError(com.zero.frame.web.ApiError)
   */
  @Override
  public void onError(ApiError error) {
    // A null error shows no message but still clears the indicators. arg1 stays 0, so the message
    // shows as a toast.
    if (error != null) {
      Message msg = new Message();
      msg.what = MESSAGE_TEXT;
      msg.obj = error.getMessage();
      sendMessage(msg);
    }
    removeProgressDialog();
    removeProgressContent();
  }

  /**
   * 
   * @todo 处理各种网络异常
   * @param e
   * @see com.zero.frame.web.ApiListener#onException(java.lang.Exception)
   */
  @Override
  public void onException(Exception e) {
    Message msg = new Message();
    msg.what = MESSAGE_TEXT;
    // Connection-level failures get the network message. For example, SocketTimeoutException is a
    // subclass of InterruptedIOException and so takes this branch, while a parsing exception falls
    // through to the server error text.
    if (e instanceof SocketException || e instanceof InterruptedIOException || e instanceof UnknownHostException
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
