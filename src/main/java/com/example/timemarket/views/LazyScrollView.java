package com.example.timemarket.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 瀑布流的滚动容器：手指抬起且滚动停止后，告知到顶、到底或在中间
 */
public class LazyScrollView extends ScrollView {
	private View view;
	private OnScrollListener onScrollListener;
	private int lastScrollY;

	// After a touch-up the position is sampled every 100 ms until it stops changing (a fling
	// keeps moving after the finger leaves).
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int scrollY = getScrollY();
			if (scrollY != lastScrollY) {
				lastScrollY = scrollY;
				sendEmptyMessageDelayed(1, 100);
				return;
			}
			if (onScrollListener == null || view == null) {
				return;
			}
			if (view.getMeasuredHeight() <= scrollY + getHeight()) {
				onScrollListener.onBottom();
			} else if (scrollY == 0) {
				onScrollListener.onTop();
			} else {
				onScrollListener.onScroll();
			}
		}
	};

	public LazyScrollView(Context context) {
		super(context);
	}

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LazyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 取得内容视图并开始监听滑动
	 */
	public void getView() {
		view = getChildAt(0);
		if (view != null) {
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						lastScrollY = getScrollY();
						handler.removeMessages(1);
						handler.sendEmptyMessageDelayed(1, 100);
					}
					return false;
				}
			});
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
