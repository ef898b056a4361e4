package com.example.timemarket.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.timemarket.R;
import com.example.timemarket.common.DensityUtil;

import java.util.List;

/**
 * 我的主页的照片墙(本地缓存的图片)
 */
public class MyPhotowallAdapter extends BaseAdapter {
	private Context context;
	private List<String> paths;
	private int height;

	public MyPhotowallAdapter(Context context, List<String> paths, int height) {
		this.context = context;
		this.paths = paths;
		// The wall's height is read right after the reply; before the first layout it is 0, and
		// the default wall height of the update screen (118dp) is used instead.
		this.height = height > 0 ? height : DensityUtil.dip2px(context, 118);
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.hlv_photowall_item, parent, false);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_item);
			iv.getLayoutParams().width = height;
			iv.getLayoutParams().height = height;
		}
		ImageView iv_item = (ImageView) convertView.findViewById(R.id.iv_item);
		Bitmap bitmap = decode(paths.get(position), height);
		if (bitmap != null) {
			iv_item.setImageBitmap(bitmap);
		} else {
			iv_item.setImageResource(R.drawable.default_image);
		}
		return convertView;
	}

	/**
	 * 按显示尺寸缩小读取本地图片
	 */
	private static Bitmap decode(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Example: a 1200x900 picture shown at 300 px reads every third pixel.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
