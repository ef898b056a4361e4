/*
 * Popup-style screen that lets the caller take a photo with the camera or pick one through
 * com.example.imagescan.MainActivity. The camera path writes to a file whose path is kept in
 * savePath, which survives recreation through the saved instance state. onActivityResult passes
 * the outcome back to the caller with the request constant as the result code: 1 with an "image"
 * extra holding the photo path, or 2 with the picker's own intent. Touches outside the buttons'
 * layout close the screen.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.timemarket.R;
import com.example.timemarket.common.DiskLruCache;
import com.example.timemarket.common.ImageManager2;
import com.example.timemarket.common.ImageTools;

import java.io.File;

public class SelectPicPopupWindow extends Activity implements View.OnClickListener {

	private Button btn_take_photo, btn_pick_photo;
	private LinearLayout layout;
	String savePath;
	public static final int REQUEST_CODE_CAPTURE_CAMEIA = 1;
	public static final int REQUEST_CODE_PICK_IMAGE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addpicture);
		// 拍照时本界面可能被系统回收，重建后仍要交回照片的保存路径
		if (savedInstanceState != null) {
			savePath = savedInstanceState.getString("savePath");
		}

		btn_take_photo = (Button) findViewById(R.id.btn_take_photo);
		btn_pick_photo = (Button) findViewById(R.id.btn_pick_photo);
		layout = (LinearLayout) findViewById(R.id.pop_layout);

		// 添加选择窗口范围监听可以优先获取触点，即不再执行onTouchEvent()函数，点击其他地方时执行finish()函数
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！",
						Toast.LENGTH_SHORT).show();
			}
		});
		btn_pick_photo.setOnClickListener(this);
		btn_take_photo.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("savePath", savePath);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			takePhoto();
			break;
		case R.id.btn_pick_photo:
			pickPhoto();
			break;
		}
	}

	/*
	 * 拍照
	 */
	private void takePhoto() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			
			// Builds a "takePhoto" folder beside the last segment of DISK_CACHE_SUBDIR: for "a/b"
			// the path is "a/takePhoto". DISK_CACHE_SUBDIR must contain a '/'.
			String path = ImageManager2.DISK_CACHE_SUBDIR.substring(0, ImageManager2.DISK_CACHE_SUBDIR.lastIndexOf("/")) + "/" + "takePhoto";
			File f = DiskLruCache.getDiskCacheDir(this, path);
			// The file name comes from ImageTools.getImageName plus ".jpg". The camera writes
			// there through EXTRA_OUTPUT, so the result intent carries no image and savePath is
			// what gets returned.
			savePath = f.getPath() + File.separator
					+ ImageTools.getImageName() + ".jpg";
			File file = new File(savePath);
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			Log.d("uri", Uri.fromFile(file).toString());
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(file));
			startActivityForResult(intent,
					REQUEST_CODE_CAPTURE_CAMEIA);
		} else {
			Toast.makeText(this, "sdcard无效或没有插入!", Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 从相册选取
	 */
	private void pickPhoto() {
		Intent intent = new Intent(this,
				com.example.imagescan.MainActivity.class);
		Bundle bundle = new Bundle();
		// Forwards the caller's "remind" int, defaulting to 0, to the picker unchanged.
		bundle.putInt("remind", getIntent().getIntExtra("remind", 0));
		intent.putExtras(bundle);
		startActivityForResult(intent,
				REQUEST_CODE_PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("test", "onActivityResult");
		// Only RESULT_OK is handled. If the camera or picker is cancelled, the popup stays open
		// with no result set.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_PICK_IMAGE) {
				// The result code is the request constant rather than RESULT_OK, so the caller
				// tells the camera and picker paths apart by resultCode.
				setResult(REQUEST_CODE_PICK_IMAGE, data);
				finish();
			} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
				Intent intent = new Intent();
				intent.putExtra("image", savePath);
				setResult(REQUEST_CODE_CAPTURE_CAMEIA, intent);
				finish();
			}
		}
	}

}
