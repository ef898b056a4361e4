/*
 * Full-screen pager over the images passed in "imgList". It starts at "startItem" and shows a row
 * of dots marking the current page. Each page loads its image through ImageManager2 for http
 * paths, or by decoding the local file at half size. Long-pressing a page opens SavePicPopupWindow
 * with that page's path.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.timemarket.R;
import com.example.timemarket.common.ImageManager2;

import java.util.List;

/**
 * 浏览照片：左右滑动，长按保存
 */
public class PhotoesScanActivity extends Activity {
	private ViewPager viewPager;
	private ViewGroup viewGroup;
	private List<String> imgList;
	private ImageView[] dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoes_scan);
		// Network urls from the home pages, or local file paths from the update screen.
		imgList = getIntent().getStringArrayListExtra("imgList");
		int startItem = getIntent().getIntExtra("startItem", 0);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewGroup = (ViewGroup) findViewById(R.id.viewGroup);
		// There is one dot per image, so an empty list gives no pages and no dots.
		dots = new ImageView[imgList.size()];
		for (int i = 0; i < dots.length; i++) {
			dots[i] = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The margins are raw pixels, not density-scaled units.
			lp.setMargins(5, 0, 5, 0);
			dots[i].setLayoutParams(lp);
			viewGroup.addView(dots[i]);
		}
		viewPager.setAdapter(new ScanAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
		viewPager.setCurrentItem(startItem);
		// Called directly because onPageSelected does not fire when startItem is the pager's
		// initial page 0.
		selectDot(startItem);
	}

	private void selectDot(int position) {
		for (int i = 0; i < dots.length; i++) {
			dots[i].setBackgroundResource(i == position ? R.drawable.dot_p : R.drawable.dot_n);
		}
	}

	private class ScanAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imgList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page layout's root is the ImageView.
			ImageView iv = (ImageView) LayoutInflater.from(PhotoesScanActivity.this)
					.inflate(R.layout.photoes_scan_imageview, container, false);
			final String path = imgList.get(position);
			// Any path that begins with "http", https included, goes to ImageManager2. Everything
			// else is decoded as a file path.
			if (path.startsWith("http")) {
				ImageManager2.from(PhotoesScanActivity.this).displayImage(iv, path, R.drawable.big_default);
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2 halves each dimension, so a 4000x3000 photo loads as
				// 2000x1500 and uses a quarter of the memory.
				options.inSampleSize = 2;
				iv.setImageBitmap(BitmapFactory.decodeFile(path, options));
			}
			iv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Intent intent = new Intent(PhotoesScanActivity.this, SavePicPopupWindow.class);
					intent.putExtra("url", path);
					startActivity(intent);
					// Returning true consumes the long press, so it doesn't also count as a click.
					return true;
				}
			});
			// The page is added here and removed in destroyItem, matching the view returned as the
			// page key.
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
