/*
 * Terms-of-service screen. It scans the assets "files" folder for a name ending in
 * "items_of_service.txt", reads it with FileUtil.readString, converts it with StringUtil.ToDBC and
 * shows the result in tv_content. An IOException while listing or reading closes the screen.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.common.FileUtil;
import com.example.timemarket.common.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ServiceActivity extends Activity {
	private static final String TAG = "FeedbackActivity";
	private TextView tv_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_of_service);
		init();
	}

	/*
	 * 读取assets目录中的文本文件并显示在屏幕
	 */
	private void init() {
		try {
			tv_content = (TextView) findViewById(R.id.tv_content);
			AssetManager manager = getAssets();
			String[] filesName = manager.list("files");
			for (int i = 0; i < filesName.length; i++) {
				// Every matching file is read and shown in turn, so if several match the last one
				// wins.
				if (filesName[i].endsWith("items_of_service.txt")) {
					InputStream in = manager.open("files" + File.separator
							+ filesName[i]);
					String content = FileUtil.readString(in);
					content = StringUtil.ToDBC(content);
					tv_content.setText(content);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Takes a View so that it has the signature a layout onClick attribute needs. It simply closes
	 * the screen.
	 */
	public void finish(View view) {
		finish();
	}
}
