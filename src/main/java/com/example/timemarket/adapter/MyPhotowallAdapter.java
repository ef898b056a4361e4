/*
 * Reuses the photowall list of OtherPhotowallAdapter, including its inflation and cell sizing. It
 * overrides only show, so each entry is treated as a local file path and decoded here, rather than
 * as a URL passed to the image loader.
 */
package com.example.timemarket.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.example.timemarket.R;

import java.util.List;

/**
 * 我的主页的照片墙(本地缓存的图片)
 */
public class MyPhotowallAdapter extends OtherPhotowallAdapter {

	public MyPhotowallAdapter(Context context, List<String> paths, int height) {
		super(context, paths, height);
	}

	@Override
	protected void show(ImageView iv_item, String path) {
		// height is the parent's cell size, already replaced by the 118dp default when the caller
		// passed 0 or less.
		Bitmap bitmap = decode(path, height);
		if (bitmap != null) {
			iv_item.setImageBitmap(bitmap);
		} else {
			iv_item.setImageResource(R.drawable.default_image);
		}
	}

	/**
	 * 按显示尺寸缩小读取本地图片
	 */
	private static Bitmap decode(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// An unreadable path yields a sample size of 1 and a null bitmap, which makes show fall
		// back to default_image.
		BitmapFactory.decodeFile(path, options);
		// Example: a 1200x900 picture shown at 300 px reads every third pixel.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
