/*
 * Backs a horizontal photowall whose entries are image URLs. getView inflates square cells sized
 * by height and delegates drawing to the overridable show. show hands ImageManager2 the URL, a
 * placeholder, and height as both target width and target height. Subclasses change only show to
 * load from another source.
 */
package com.example.timemarket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.timemarket.R;
import com.example.timemarket.common.DensityUtil;
import com.example.timemarket.common.ImageManager2;

import java.util.List;

/**
 * 他人主页的照片墙(网络图片)
 */
public class OtherPhotowallAdapter extends BaseAdapter {
	private Context context;
	private List<String> urls;
	/**
	 * Protected so that subclasses decode at the same cell size that getView applies to the image
	 * view.
	 */
	protected int height;

	public OtherPhotowallAdapter(Context context, List<String> urls, int height) {
		this.context = context;
		this.urls = urls;
		// The wall's height is read right after the reply; before the first layout it is 0, and
		// the default wall height of the update screen (118dp) is used instead.
		this.height = height > 0 ? height : DensityUtil.dip2px(context, 118);
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The square size is applied only when a cell is first inflated; recycled cells keep it.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.hlv_photowall_item, parent, false);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_item);
			iv.getLayoutParams().width = height;
			iv.getLayoutParams().height = height;
		}
		show((ImageView) convertView.findViewById(R.id.iv_item), urls.get(position));
		return convertView;
	}

	/**
	 * Called on every bind, recycled cells included, so it must replace whatever image the cell
	 * showed before.
	 */
	protected void show(ImageView iv_item, String url) {
		ImageManager2.from(context).displayImage(iv_item, url, R.drawable.default_image, height, height);
	}
}
