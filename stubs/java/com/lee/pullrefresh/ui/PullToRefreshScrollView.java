// Stands in for Li Hong's pull-to-refresh library (com.lee.pullrefresh.ui.PullToRefreshScrollView),
// in the app's customised form: its refreshable view is the app's LazyScrollView holding the home
// page's waterfall content (layout waterfall).
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ScrollView;

import com.example.timemarket.R;
import com.example.timemarket.views.LazyScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		LazyScrollView scrollView = new LazyScrollView(context);
		scrollView.addView(LayoutInflater.from(context).inflate(R.layout.waterfall, scrollView, false));
		return scrollView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		return mRefreshableView.getScrollY() == 0;
	}
}
