/*
 * Reporting starts only once getView() has been called after the content child is added; before
 * that, or with no listener set, scrolling reports nothing.
 */
package com.example.timemarket.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView of the home waterfall: after a touch ends and after each scroll change it tells its
 * listener whether the content is at the bottom, at the top, or in between.
 */
public class LazyScrollView extends ScrollView {

	private View view;
	private OnScrollListener onScrollListener;

	public LazyScrollView(Context context) {
		super(context);
	}

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes the content view (the only child) and starts watching touches.
	 */
	public void getView() {
		this.view = getChildAt(0);
		if (view != null) {
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						checkPosition();
					}
					// Returning false leaves the touch to ScrollView, so scrolling and flings
					// still work; the check after ACTION_UP sees where the finger left off, and
					// later fling steps come through onScrollChanged.
					return false;
				}
			});
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (view != null) {
			checkPosition();
		}
	}

	private void checkPosition() {
		if (onScrollListener == null) {
			return;
		}
		// Bottom wins over top: content 2000 high in an 800-high view is at the bottom when
		// scrollY reaches 1200, and content shorter than the view reports onBottom even at scrollY
		// 0.
		if (view.getMeasuredHeight() <= getScrollY() + getHeight()) {
			onScrollListener.onBottom();
		} else if (getScrollY() == 0) {
			onScrollListener.onTop();
		} else {
			onScrollListener.onScroll();
		}
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public interface OnScrollListener {
		void onBottom();

		void onTop();

		void onScroll();
	}
}
