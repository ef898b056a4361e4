/*
 * Two stateless helpers: recursive delete, and reading a whole stream as UTF-8 text.
 */
package com.example.timemarket.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件操作
 */
public class FileUtil {

	/**
	 * 删除文件或整个目录
	 */
	public static void deletefile(String path) {
		File file = new File(path);
		// listFiles is null for a plain file or a missing path, so the recursion stops there.
		// Children are deleted first because a directory must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deletefile(child.getPath());
			}
		}
		file.delete();
	}

	/**
	 * 把输入流读成 UTF-8 文本
	 */
	public static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		// Bytes are decoded only after the whole stream is read, so a character split across two
		// reads stays intact. The stream is closed here, not by the caller.
		return out.toString("UTF-8");
	}
}
