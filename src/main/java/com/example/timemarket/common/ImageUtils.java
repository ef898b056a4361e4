/*
 * Maps a remote URL to a path in a fixed image folder on external storage, keyed only by the URL's
 * last segment.
 */
package com.example.timemarket.common;

import android.os.Environment;

import java.io.File;

/**
 * 大图的本地保存位置
 */
public class ImageUtils {

	/**
	 * 远程图片下载后在本地的路径：图片目录下的同名文件
	 */
	public static String getImagePath(String remoteUrl) {
		String name = remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1);
		int query = name.indexOf('?');
		// Any query is dropped: a last segment of b.jpg?w=200 becomes b.jpg, so URLs ending in the
		// same file name share one local file.
		if (query != -1) {
			name = name.substring(0, query);
		}
		return Environment.getExternalStorageDirectory().getPath() + File.separator + "timemart"
				+ File.separator + "image" + File.separator + name;
	}
}
