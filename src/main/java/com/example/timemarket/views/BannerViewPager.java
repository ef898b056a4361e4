/*
 * A ViewPager that advances its page on a timer. startScroll creates one Timer that fires every
 * scrollTime milliseconds, first after the same delay. Each tick, while autoScroll is set, posts
 * the page change to the Handler made in the constructor, so setCurrentItem runs on that Handler's
 * thread. setCount must be given a positive count before the first tick.
 */
package com.example.timemarket.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

public class BannerViewPager extends ViewPager {

	private boolean autoScroll = false;
	private int scrollTime = 4000;
	private int currentScreenIndex = 0;
	private int count;
	Timer timer;
	Handler handler;

	public BannerViewPager(Context context) {
		super(context);
		handler = new Handler();
	}

	public BannerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// count is still 0 at this point, since setCount cannot have been called yet, so the value
		// passed is -1.
		setOffscreenPageLimit(count - 1);
		handler = new Handler();
	}

	public void startScroll() {
		autoScroll = true;
		// The null check keeps repeated calls from scheduling a second timer; after stopScroll,
		// calling this again only sets the flag back.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					if (autoScroll) {
						handler.post(new Runnable() {
							@Override
							public void run() {

								// The index cycles through 0 to count-1, and from 4 up it is
								// mirrored. With count 6 the pages shown are 1, 2, 3, then 6-4-1 =
								// 1, then 0, then 0 again as the index wraps.
								currentScreenIndex = (currentScreenIndex + 1) % count;
								int temp = currentScreenIndex;
								if (currentScreenIndex >= 4) {
									temp = count - currentScreenIndex - 1;
								}
								setCurrentItem(temp, true);
							}
						});
					}
				}
			}, scrollTime, scrollTime);
		}
	}

	public boolean isScrolling() {
		return autoScroll;
	}

	/**
	 * Only clears the flag; the timer keeps firing but its ticks do nothing.
	 */
	public void stopScroll() {
		autoScroll = false;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Requires startScroll to have run first, since timer is null otherwise; timer stays set, so a
	 * later startScroll only sets the flag.
	 */
	public void destoryScroll() {
		timer.cancel();
	}

}
