/*
 * Checks that the disk bitmap cache writes each entry as one flat file named cache_ plus its key,
 * and that get decodes that file back. It also checks that a cache reopened on the same folder
 * sees the earlier entries, and that once the byte limit is passed the least recently read entry
 * is deleted. The eviction test first measures one encoded bitmap in a separate folder, so the
 * limit can be set to hold exactly two entries.
 */
package com.example.timemarket.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** One plain cache_<key> file per entry, as MyHomepageActivity reads the folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiskLruCacheTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Every put encodes the same opaque 8x6 picture, so all entries have the same file size, and a
	 * width of 8 after reading back shows the real pixels were decoded.
	 */
	private static Bitmap bitmap() {
		Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		return b;
	}

	@Test
	public void putWritesOneNamedFileAndGetReadsItBack() {
		File dir = DiskLruCache.getDiskCacheDir(context, "timemart/cache/myphotoes");
		// 20 MiB is far above two small bitmaps, so nothing is evicted in this test.
		DiskLruCache cache = DiskLruCache.openCache(context, dir, 20 * 1024 * 1024);
		cache.put("abc.jpg", bitmap());
		// A key with a scheme and slashes must still become a single file directly in the folder,
		// which the loop below checks.
		cache.put("http://host/timemart-album/x.jpg", bitmap());

		File[] files = dir.listFiles();
		// The folder must hold nothing but the two entry files; any index or journal file written
		// beside them would break this count.
		assertEquals(2, files.length);
		assertTrue(new File(dir, "cache_abc.jpg").exists());
		for (File f : files) {
			// MyHomepageActivity takes the key after "cache_"; a '/' in a name would be a sub-folder
			String key = f.getPath().substring(f.getPath().indexOf("cache_") + "cache_".length());
			assertFalse(key.contains("/"));
		}
		Bitmap back = cache.get("abc.jpg");
		assertNotNull(back);
		assertEquals(8, back.getWidth());
		assertNotNull(cache.get("http://host/timemart-album/x.jpg"));
		// Both an empty key and a key never stored give null rather than an exception.
		assertNull(cache.get(""));
		assertNull(cache.get("missing.jpg"));
		// a reopened cache finds what is on disk
		assertNotNull(DiskLruCache.openCache(context, dir, 20 * 1024 * 1024).get("abc.jpg"));
	}

	@Test
	public void overTheLimitTheLeastRecentlyUsedFileGoes() {
		// A separate folder, so that measuring one entry's size does not add a file to the folder
		// used below.
		File probe = DiskLruCache.getDiskCacheDir(context, "probe");
		DiskLruCache.openCache(context, probe, 1 << 20).put("p.jpg", bitmap());
		long size = new File(probe, "cache_p.jpg").length();

		File dir = DiskLruCache.getDiskCacheDir(context, "timemart/cache");
		// 2 * size + 1 bytes fits two equal entries but not three, so the third put must evict
		// exactly one.
		DiskLruCache cache = DiskLruCache.openCache(context, dir, 2 * size + 1);
		cache.put("a.jpg", bitmap());
		cache.put("b.jpg", bitmap());
		// Reading a.jpg makes b.jpg the least recently used, so the put of c.jpg must remove b and
		// keep a.
		cache.get("a.jpg");
		cache.put("c.jpg", bitmap());
		assertTrue(new File(dir, "cache_a.jpg").exists());
		assertFalse(new File(dir, "cache_b.jpg").exists());
		assertTrue(new File(dir, "cache_c.jpg").exists());
	}
}
