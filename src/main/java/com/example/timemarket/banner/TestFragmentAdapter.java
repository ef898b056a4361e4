/*
 * Feeds a ViewPager one TestFragment per Banner in the given list, passing the same height to
 * each.
 */
package com.example.timemarket.banner;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.example.timemarket.bean.Banner;

import java.util.List;

public class TestFragmentAdapter extends FragmentPagerAdapter {
    private List<Banner> content;
    private int height;

    public TestFragmentAdapter(FragmentManager fm, List<Banner> context, int height) {
        super(fm);
        content = context;
        this.height = height;
    }

    @Override
    public Fragment getItem(int position) {
        // The modulo wraps a position past the end back into the list: with 3 banners, position 4
        // gives banner 1.
        return TestFragment.newInstance(content.get(position % content.size()), height);
    }

    @Override
    public int getCount() {
        return content.size();
    }
}
