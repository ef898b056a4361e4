/*
 * Fetches one image over HTTP and decodes it, optionally recording it in a map owned by the
 * caller.
 */
package com.example.timemarket.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 从网络下载图片，可放入内存缓存
 */
public class LoaderImpl {

	/**
	 * Held by reference, so entries put here are seen by whoever passed the map in. Soft
	 * references let the collector reclaim the bitmaps under memory pressure.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache;

	public LoaderImpl(Map<String, SoftReference<Bitmap>> imageCache) {
		this.imageCache = imageCache;
	}

	/**
	 * 下载失败时返回 null
	 */
	public Bitmap getBitmapFromUrl(String url, boolean cache2Memory) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			InputStream is = conn.getInputStream();
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
				conn.disconnect();
			}
			// Only bitmaps that were requested for caching and decoded successfully are cached; a
			// response that is not an image returns null without an entry.
			if (cache2Memory && bitmap != null) {
				imageCache.put(url, new SoftReference<Bitmap>(bitmap));
			}
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
