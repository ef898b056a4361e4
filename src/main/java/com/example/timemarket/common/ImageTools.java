/*
 * Prepares photos. getImageName builds unique names, and getimage shrinks and recompresses a
 * picture into a JPEG within the limits below where possible. rotaingImage rewrites a photo
 * upright from its EXIF tag, and saveinAlbum inserts a bitmap into the media store. The methods
 * share no state beyond the name counter.
 */
package com.example.timemarket.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 图片的压缩、旋转与保存
 */
public class ImageTools {

	/**
	 * Makes names unique even when two are created in the same millisecond.
	 */
	private static final AtomicInteger counter = new AtomicInteger();
	// 上传图片的最长边与大小上限
	private static final int MAX_SIDE = 1280;
	private static final int MAX_BYTES = 200 * 1024;

	/**
	 * 不重复的图片文件名（不带扩展名）
	 */
	public static String getImageName() {
		return "IMG_" + System.currentTimeMillis() + "_" + counter.incrementAndGet();
	}

	/**
	 * 把 srcPath 的图片缩小压缩成 JPEG 存到 desPath
	 */
	public static File getimage(Context context, String srcPath, String desPath) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		int sample = 1;
		// Doubles the sample size until the longer side fits: a 4000x3000 photo tries 4000, then
		// 2000, then 1000, ending at 4. An unreadable file has sizes of -1, so sample stays 1 and
		// the decode below returns null.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
		if (bitmap == null) {
			throw new IOException("无法读取图片：" + srcPath);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Steps quality down by 10 from 90 until the JPEG is at most MAX_BYTES. The last try is at
		// 20, and whatever size that gives is written.
		while (out.size() > MAX_BYTES && quality > 20) {
			out.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		// The encoded bytes are already held in memory, so the bitmap can be freed before the file
		// is opened.
		bitmap.recycle();
		File file = new File(desPath);
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			out.writeTo(fos);
		} finally {
			fos.close();
		}
		return file;
	}

	/**
	 * 按照片的 EXIF 方向把它转正后写回原文件
	 */
	public static void rotaingImage(Context context, String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations are handled; every other tag, mirrored ones included,
			// maps to 0 and leaves the file as it is.
			int degree = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			if (degree == 0) {
				return;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (bitmap == null) {
				return;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// The rotated picture replaces the original file as a JPEG at quality 90.
			FileOutputStream fos = new FileOutputStream(path);
			try {
				rotated.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存到系统相册
	 */
	public static boolean saveinAlbum(Context context, Bitmap bmp) {
		if (bmp == null) {
			return false;
		}
		try {
			// insertImage returns null when the insert fails, and any exception also gives false.
			return MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp,
					getImageName(), "") != null;
		} catch (Exception e) {
			return false;
		}
	}
}
