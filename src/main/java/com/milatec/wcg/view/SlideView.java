/*
 * A horizontal row that holds the caller's content in view_content, with a 120 dp delete area to
 * its right that is revealed by scrolling the view left. It does not read touches itself.
 * ListViewCompat forwards each event to onRequireTouchEvent, which follows mostly sideways drags
 * between 0 and the area's width and snaps fully open or shut on release. Status changes go to an
 * optional OnSlideListener, and shrink() closes the row from code.
 */
package com.milatec.wcg.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.milatec.wcg.R;
import com.zero.frame.tool.Toolkit;

/** 购物车条目：左滑露出右侧的删除区 */
public class SlideView extends LinearLayout {
	public static final int SLIDE_STATUS_OFF = 0;
	public static final int SLIDE_STATUS_START_SCROLL = 1;
	public static final int SLIDE_STATUS_ON = 2;

	private FrameLayout mViewContent;
	private int mHolderWidth;
	/**
	 * Last touch point, updated after every forwarded event, so each MOVE delta is measured from
	 * the previous event.
	 */
	private int mLastX;
	private int mLastY;
	private int mStatus = SLIDE_STATUS_OFF;
	private OnSlideListener mOnSlideListener;

	public interface OnSlideListener {
		void onSlide(View view, int status);
	}

	public SlideView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		View.inflate(context, R.layout.slide_view, this);
		mViewContent = (FrameLayout) findViewById(R.id.view_content);
		// Width of the delete area in pixels, which is the largest scroll allowed.
		mHolderWidth = Toolkit.dipToPx(context, 120);
	}

	public void setContentView(View view) {
		mViewContent.addView(view, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		mOnSlideListener = onSlideListener;
	}

	/** 收起删除区 */
	public void shrink() {
		scrollTo(0, 0);
		// Sets the status without notifying the listener.
		mStatus = SLIDE_STATUS_OFF;
	}

	/** 由 ListViewCompat 转交的触摸事件：横向拖动，松手时过半则打开，否则收起 */
	public void onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int scrollX = getScrollX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int deltaX = x - mLastX;
			int deltaY = y - mLastY;
			// Moves that are less than twice as wide as they are tall are left to list scrolling;
			// for example, dx 10 with dy 6 is skipped because 10 < 12.
			if (Math.abs(deltaX) < Math.abs(deltaY) * 2) {
				break;
			}
			// A drag to the left (negative deltaX) raises scrollX, clamped to 0..mHolderWidth. At
			// a width of 360 px, a 50 px left drag from 340 stops at 360.
			int newScrollX = Math.max(0, Math.min(mHolderWidth, scrollX - deltaX));
			if (newScrollX != scrollX) {
				// The listener hears START_SCROLL once per drag, not on every move.
				if (mStatus != SLIDE_STATUS_START_SCROLL) {
					mStatus = SLIDE_STATUS_START_SCROLL;
					notifyListener();
				}
				scrollTo(newScrollX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Past half the width it opens fully: with a 360 px width, 181 opens and 180 closes.
			if (scrollX > mHolderWidth / 2) {
				scrollTo(mHolderWidth, 0);
				mStatus = SLIDE_STATUS_ON;
			} else {
				scrollTo(0, 0);
				mStatus = SLIDE_STATUS_OFF;
			}
			notifyListener();
			break;
		default:
			break;
		}
		// Stored for every action, including DOWN, which only sets the start point for the first
		// MOVE.
		mLastX = x;
		mLastY = y;
	}

	private void notifyListener() {
		if (mOnSlideListener != null) {
			mOnSlideListener.onSlide(this, mStatus);
		}
	}
}
