/*
 * Contract for a ViewPager page indicator: it gets the pager's page-change events, can be bound to
 * a pager at a start position, moves to an item and refreshes.
 */
package com.example.timemarket.banner;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    public void setViewPager(ViewPager view);

    public void setViewPager(ViewPager view, int initialPosition);

    public void notifyDataSetChanged();

    public void setCurrentItem(int item);

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

}
