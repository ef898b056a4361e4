/*
 * Downloads a file over HTTP to a given path while feeding progress to a ProgressDialog; failures
 * come back as a null return, not an exception.
 */
package com.example.timemarket.common;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包
 */
public class DownLoadUtil {

	public static String getFilename(String urlPath) {
		// Takes everything after the last slash; with no slash, lastIndexOf gives -1 and the whole
		// string comes back.
		return urlPath.substring(urlPath.lastIndexOf("/") + 1);
	}

	/**
	 * 下载到 filePath 并更新进度；失败时返回 null
	 */
	public static File getFile(String urlPath, String filePath, ProgressDialog pd) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urlPath).openConnection();
			conn.setConnectTimeout(5000);
			// Any response other than 200 returns null before a file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// The progress maximum is the Content-Length header, which is -1 when the length is
			// unknown. Progress is the running byte count, so the dialog fills as bytes arrive.
			pd.setMax(conn.getContentLength());
			File file = new File(filePath);
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int len;
				int total = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					pd.setProgress(total);
				}
			} finally {
				fos.close();
				is.close();
			}
			return file;
		} catch (IOException e) {
			return null;
		}
	}
}
