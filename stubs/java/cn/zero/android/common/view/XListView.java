package cn.zero.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the outside library cn.zero.android.common: a ListView whose header row (row 0) shows
 * a refresh asked for by pulling down at the top, and whose footer row asks for more when clicked.
 */
public class XListView extends ListView {
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private TextView headerText;
	private TextView footerText;
	private IXListViewListener listener;
	private boolean refreshEnable;
	private boolean loadEnable;
	private boolean refreshing;
	private boolean loading;
	private float downY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headerText = newRowText(context, "下拉刷新");
		headerText.setVisibility(View.GONE);
		addHeaderView(wrap(context, headerText), null, false);
		footerText = newRowText(context, "加载更多");
		footerText.setVisibility(View.GONE);
		addFooterView(wrap(context, footerText), null, true);
	}

	private TextView newRowText(Context context, String text) {
		TextView tv = new TextView(context);
		int pad = dp(12);
		tv.setPadding(pad, pad, pad, pad);
		tv.setGravity(Gravity.CENTER);
		tv.setText(text);
		return tv;
	}

	// The row stays in the list while its text is hidden, so the positions never change.
	private View wrap(Context context, TextView tv) {
		LinearLayout row = new LinearLayout(context);
		row.addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return row;
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnable = enable;
		footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void stopRefresh() {
		refreshing = false;
		headerText.setText("下拉刷新");
		headerText.setVisibility(View.GONE);
	}

	public void stopLoadMore() {
		loading = false;
		footerText.setText("加载更多");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (downY >= 0 && getFirstVisiblePosition() == 0 && ev.getY() - downY > dp(60)) {
				downY = -1;
				startRefresh();
			}
			if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				downY = -1;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startRefresh() {
		if (!refreshEnable || refreshing || listener == null) {
			return;
		}
		refreshing = true;
		headerText.setText("正在刷新...");
		headerText.setVisibility(View.VISIBLE);
		listener.onRefresh();
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (position == getCount() - 1) {
			if (loadEnable && !loading && listener != null) {
				loading = true;
				footerText.setText("正在加载...");
				listener.onLoadMore();
			}
			return true;
		}
		return super.performItemClick(view, position, id);
	}
}
