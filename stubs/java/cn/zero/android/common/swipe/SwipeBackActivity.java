/*
 * Finishes when a touch starting within 20 dp of the left edge travels a third of the window
 * width.
 */
package cn.zero.android.common.swipe;

import android.app.Activity;
import android.view.MotionEvent;

/** Stand-in for the outside library cn.zero.android.common: an Activity closed by a swipe from the left edge. */
public class SwipeBackActivity extends Activity {
	private boolean swipeBackEnable = true;
	private boolean tracking;
	private float downX;

	public void setSwipeBackEnable(boolean enable) {
		swipeBackEnable = enable;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float density = getResources().getDisplayMetrics().density;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			tracking = swipeBackEnable && downX < 20 * density;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (tracking) {
				int width = getWindow().getDecorView().getWidth();
				float limit = width > 0 ? width / 3f : 100 * density;
				if (ev.getX() - downX > limit) {
					tracking = false;
					finish();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
