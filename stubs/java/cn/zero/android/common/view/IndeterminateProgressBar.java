package cn.zero.android.common.view;

import android.content.Context;
import android.widget.ProgressBar;

/** Stand-in for the outside library cn.zero.android.common: a busy indicator that remembers whether it runs. */
public class IndeterminateProgressBar extends ProgressBar {
	private boolean started;

	public IndeterminateProgressBar(Context context) {
		super(context);
		setIndeterminate(true);
	}

	// ProgressBar animates while it is shown; the callers show it before start() and hide it before stop().
	public void start() {
		started = true;
		setIndeterminate(true);
	}

	public void stop() {
		started = false;
	}

	public boolean isStart() {
		return started;
	}
}
