/*
 * Splash screen that shows the logo full screen with an animation and, two seconds later, opens
 * MainAty and closes itself. The delay runs on a Timer thread whose task only posts START_ATY to a
 * Handler made on the main thread. As a result, the activity switch happens in handleMessage on
 * the UI thread. The activity registers with StackManager on create and leaves it on destroy.
 */
package com.milatec.wcg.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zero.frame.tool.StackManager;
import com.zero.frame.tool.TaskTimer;

import java.util.Timer;
import java.util.TimerTask;

public class LogoAty extends Activity implements Handler.Callback{

	private Animation animation;
	private ImageView imageView;
	private Timer timer;
	private Handler handler;
	private final int START_ATY=0x232;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StackManager.getActivityManager().pushActivity(LogoAty.this);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.aty_logo);
		animation= AnimationUtils.loadAnimation(this, R.anim.logo);
		imageView= (ImageView) findViewById(R.id.logo_imvg);
		imageView.startAnimation(animation);
		timer=new Timer();
		handler=new Handler(this);
		// Scheduled once: a TimerTask can't be scheduled again when the splash is shown anew.
		timer.schedule(timerTask, 2000);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling drops the pending task, so leaving the splash early does not launch MainAty
		// afterwards.
		timer.cancel();
		StackManager.getActivityManager().popActivity(LogoAty.this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		TaskTimer.getInstance().overCloseApp(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		TaskTimer.getInstance().startCloseApp(this);
	}
	TimerTask timerTask=new TimerTask() {
		@Override
		public void run() {
			handler.sendEmptyMessage(START_ATY);
		}
	};
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what){
			case START_ATY:
				Intent intent=new Intent(this, MainAty.class);
				startActivity(intent);
				finish();
				break;
		}

		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
}
