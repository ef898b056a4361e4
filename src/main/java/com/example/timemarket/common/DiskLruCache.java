/*
 * Keeps bitmaps as files in one directory and bounds their total size. The constructor rebuilds
 * the access-ordered map from files already on disk, oldest first. put writes a file, updates the
 * running byte count and evicts the least recently used files. get touches the file's map entry
 * and then decodes the file. All state lives in the map and cacheByteSize, both guarded by the
 * synchronized put and get.
 */
package com.example.timemarket.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 图片磁盘缓存：每张图一个文件 cache_<key>，按最近使用淘汰
 */
public class DiskLruCache {

	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private final File mCacheDir;
	private final long maxCacheByteSize;
	/**
	 * Sum of the sizes recorded in the map, not re-measured from disk.
	 */
	private long cacheByteSize = 0;
	// 文件路径 -> 文件大小，按访问顺序排列
	private final Map<String, Long> mLinkedHashMap = new LinkedHashMap<String, Long>(32, 0.75f, true);

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		maxCacheByteSize = maxByteSize;
		File[] files = cacheDir.listFiles();
		if (files != null) {
			// Sorting by modification time before inserting makes the oldest file the eldest map
			// entry, so eviction after a restart starts with it.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
			for (File f : files) {
				// Only files named with the prefix are counted; other files in the directory are
				// neither sized nor deleted.
				if (f.getName().startsWith(CACHE_FILENAME_PREFIX)) {
					mLinkedHashMap.put(f.getPath(), f.length());
					cacheByteSize += f.length();
				}
			}
		}
	}

	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		cacheDir.mkdirs();
		return new DiskLruCache(cacheDir, maxByteSize);
	}

	/**
	 * 缓存目录：有外部存储时在外部缓存目录下，否则在内部缓存目录下
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
		File dir = new File(root.getPath() + File.separator + uniqueName);
		dir.mkdirs();
		return dir;
	}

	public synchronized void put(String key, Bitmap bitmap) {
		File file = new File(createFilePath(key));
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Keys ending in .png are stored as PNG and all others as JPEG, at quality 90.
				bitmap.compress(key.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A partly written file is removed, and the map and byte count stay untouched.
			file.delete();
			return;
		}
		Long old = mLinkedHashMap.put(file.getPath(), file.length());
		// Replacing an entry adds only the size difference: an old 40 KB file rewritten as 50 KB
		// adds 10 KB.
		cacheByteSize += file.length() - (old == null ? 0 : old);
		flushCache();
	}

	public synchronized Bitmap get(String key) {
		if (key == null || key.isEmpty()) {
			return null;
		}
		String path = createFilePath(key);
		// A file that no longer exists has its entry dropped and is reported as a miss.
		if (!new File(path).exists()) {
			mLinkedHashMap.remove(path);
			return null;
		}
		// With access order on, this lookup moves the entry to the most recent end, so it is not
		// the next to be evicted.
		mLinkedHashMap.get(path);
		try {
			FileInputStream in = new FileInputStream(path);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private void flushCache() {
		Iterator<Map.Entry<String, Long>> it = mLinkedHashMap.entrySet().iterator();
		// Evicts from the eldest end while over the limit, but always keeps at least one entry, so
		// a single file larger than the limit survives. Example: with a 100 KB limit and entries
		// of 60 KB then 50 KB, the 60 KB file is removed and the loop stops at 50 KB.
		while (cacheByteSize > maxCacheByteSize && mLinkedHashMap.size() > 1 && it.hasNext()) {
			Map.Entry<String, Long> eldest = it.next();
			new File(eldest.getKey()).delete();
			cacheByteSize -= eldest.getValue();
			it.remove();
		}
	}

	private String createFilePath(String key) {
		try {
			// URL-encoding turns any key, separators included, into one flat file name. UTF-8 is
			// always supported, so the exception branch is not reached.
			return mCacheDir.getPath() + File.separator + CACHE_FILENAME_PREFIX + URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
