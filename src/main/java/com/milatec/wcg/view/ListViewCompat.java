/*
 * Passes a list's touch events to the row under the finger when that row is a SlideView. On each
 * ACTION_DOWN the row under the touch point is found and remembered. Every event of that gesture,
 * the down included, is then given to the row's onRequireTouchEvent before normal ListView
 * dispatch, so list scrolling and clicks still work.
 */
package com.milatec.wcg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/** 把条目上的横向拖动交给该条目的 SlideView，纵向滚动仍由 ListView 处理 */
public class ListViewCompat extends ListView {
	private SlideView mFocusedItemView;

	public ListViewCompat(Context context) {
		super(context);
	}

	public ListViewCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Cleared first, so a touch outside any row or on a plain row forwards nothing.
			mFocusedItemView = null;
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			if (position != INVALID_POSITION) {
				// getChildAt takes an index among visible children, so the adapter position is
				// offset by the first visible one; for example, position 7 with 5 first visible
				// gives child 2.
				View child = getChildAt(position - getFirstVisiblePosition());
				if (child instanceof SlideView) {
					mFocusedItemView = (SlideView) child;
				}
			}
		}
		if (mFocusedItemView != null) {
			mFocusedItemView.onRequireTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}
}
