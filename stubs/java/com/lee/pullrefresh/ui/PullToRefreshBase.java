// Stands in for Li Hong's pull-to-refresh library (com.lee.pullrefresh.ui.PullToRefreshBase): a
// vertical LinearLayout with a header above its refreshable view. Pulling down while the view is at
// its top shows the header; released far enough, it stays showing "正在刷新…" and the listener's
// onPullDownToRefresh runs until onPullDownRefreshComplete hides it. Pulling up is not offered.
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	private final TextView header;
	private final int headerHeight;
	private final int touchSlop;
	T mRefreshableView;
	private OnRefreshListener<T> refreshListener;
	private boolean refreshing;
	private boolean pulling;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
				context.getResources().getDisplayMetrics());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setTextColor(Color.DKGRAY);
		header.setVisibility(View.GONE);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its top, so a pull down may start. */
	protected abstract boolean isReadyForPullDown();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		this.refreshListener = refreshListener;
	}

	/** Starts a refresh as if pulled down, after delayMillis. */
	public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
		// smoothScroll is ignored and the header simply appears, unlike the library, which scrolls
		// the header into view smoothly when asked.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				startRefreshing();
			}
		}, delayMillis);
	}

	public void onPullDownRefreshComplete() {
		refreshing = false;
		header.setVisibility(View.GONE);
	}

	private void startRefreshing() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		showHeader(headerHeight, "正在刷新…");
		if (refreshListener != null) {
			refreshListener.onPullDownToRefresh(this);
		}
	}

	private void showHeader(int height, String text) {
		header.getLayoutParams().height = height;
		header.setText(text);
		header.setVisibility(View.VISIBLE);
		header.requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!refreshing && ev.getY() - downY > touchSlop && isReadyForPullDown()) {
				pulling = true;
			}
			break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!pulling) {
			return super.onTouchEvent(event);
		}
		int pulled = (int) Math.max(0, (event.getY() - downY) / 2);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			showHeader(Math.max(1, pulled), pulled >= headerHeight ? "松开刷新" : "下拉刷新");
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			if (pulled >= headerHeight && event.getActionMasked() == MotionEvent.ACTION_UP) {
				startRefreshing();
			} else {
				header.setVisibility(View.GONE);
			}
			return true;
		}
		return true;
	}
}
