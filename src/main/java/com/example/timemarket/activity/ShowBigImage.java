/*
 * Shows one picture full screen and closes on a tap. onCreate first puts up a placeholder. It then
 * either decodes a local file at once or starts download, whose worker thread saves the remote
 * file and reports back through handler. handleMessage hides the progress bar and then either
 * calls show with the saved path or shows a failure toast. show decodes at a reduced sample size
 * and falls back to defaultRes when decoding fails, so the placeholder chosen in onCreate is also
 * the error image.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.example.timemarket.R;
import com.example.timemarket.common.DensityUtil;
import com.example.timemarket.common.ImageUtils;
import com.example.timemarket.common.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 查看大图：本地有图直接显示，否则下载到本地后显示，点击关闭
 */
public class ShowBigImage extends Activity {
	private ImageView image;
	private ProgressBar pb_load_local;
	private int defaultRes;

	/**
	 * Created on the main thread together with the activity, so handleMessage runs there and may
	 * touch the views. A what of 0 carries the saved file path in obj; any other value means the
	 * download failed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pb_load_local.setVisibility(View.GONE);
			if (msg.what == 0) {
				show((String) msg.obj);
			} else {
				Tool.ShowMessage(ShowBigImage.this, "图片下载失败");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_big_image);
		image = (ImageView) findViewById(R.id.image);
		pb_load_local = (ProgressBar) findViewById(R.id.pb_load_local);
		// The isBanner extra picks the wide banner placeholder; when the extra is absent it
		// defaults to false, which picks the ordinary large placeholder.
		defaultRes = getIntent().getBooleanExtra("isBanner", false) ? R.drawable.banner_default : R.drawable.big_default;
		image.setImageResource(defaultRes);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A uri extra wins over remotepath. Only its path part is used, so it must point at a file
		// on disk.
		Uri uri = getIntent().getParcelableExtra("uri");
		if (uri != null) {
			pb_load_local.setVisibility(View.GONE);
			show(uri.getPath());
		} else {
			download(getIntent().getStringExtra("remotepath"));
		}
	}

	/**
	 * 下载到ImageUtils.getImagePath(remotepath)，下次点击时直接读取本地文件
	 */
	private void download(final String remotepath) {
		pb_load_local.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				// Obtained with what 1 up front, so every path that does not reach the rename,
				// including any exception, is reported as a failure.
				Message msg = handler.obtainMessage(1);
				try {
					File file = new File(ImageUtils.getImagePath(remotepath));
					file.getParentFile().mkdirs();
					// Written to a temporary file first, so a broken download never looks like
					// a saved image.
					File temp = new File(file.getPath() + ".tmp");
					HttpURLConnection conn = (HttpURLConnection) new URL(remotepath).openConnection();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(temp);
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.close();
					in.close();
					conn.disconnect();
					// Success is claimed only once the finished temp file takes the final name,
					// which is the path the next view of this URL reads from.
					if (temp.renameTo(file)) {
						msg.what = 0;
						msg.obj = file.getPath();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void show(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This bounds-only pass fills outWidth without allocating pixels. The next line divides it
		// by the screen width as integers: a 2160 px wide picture on a 1080 px screen gives 2, and
		// any picture narrower than the screen gives 0, which is raised to 1.
		BitmapFactory.decodeFile(path, options);
		// Read at about the screen's width.
		options.inSampleSize = Math.max(1, (int) (options.outWidth / DensityUtil.width(this)));
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// When the file is missing or is not an image, decodeFile returns null and the placeholder
		// is shown again.
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(defaultRes);
		}
	}
}
