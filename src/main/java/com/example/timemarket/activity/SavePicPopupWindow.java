/*
 * Popup-style screen that reuses the addpicture layout with its two buttons relabelled as save and
 * cancel. Saving fetches the bitmap at the "url" extra through LoaderImpl on a background thread
 * and stores it in the album with ImageTools.saveinAlbum. The result is posted to handler as 0 or
 * 1, and handler shows a toast and closes the screen. Cancel, or a touch that no view handles,
 * closes it at once.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.example.timemarket.R;
import com.example.timemarket.common.ImageTools;
import com.example.timemarket.common.LoaderImpl;
import com.example.timemarket.common.Tool;

import java.util.HashMap;

public class SavePicPopupWindow extends Activity implements View.OnClickListener{

	private Button btn_save;
	private Button btn_cancle;
	private String url;
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Tool.ShowMessage(SavePicPopupWindow.this, "保存图片成功");
				break;
			case 1:
				Tool.ShowMessage(SavePicPopupWindow.this, "保存图片失败");
				break;
			}
			// Finishes after any result message, so the screen closes once the save attempt is
			// reported.
			finish();
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addpicture);
		btn_save = (Button) findViewById(R.id.btn_take_photo);
		btn_save.setText("保存图片");
		btn_cancle = (Button) findViewById(R.id.btn_pick_photo);
		btn_cancle.setText("取消");
		btn_cancle.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		url = getIntent().getStringExtra("url");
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
			save();
			break;
		case R.id.btn_pick_photo:
			finish();
			break;
		}
		
	}
	
	private void save(){
		new Thread(){
			public void run(){
				// A fresh LoaderImpl with an empty map is built for this one download. The fetch
				// and save stay off the main thread, and only the result travels back through
				// handler.
				LoaderImpl impl = new LoaderImpl(new HashMap());
				Bitmap bmp = impl.getBitmapFromUrl(url, false);
				Message msg = new Message();
				if(ImageTools.saveinAlbum(SavePicPopupWindow.this, bmp)){
					msg.what = 0;
				}else{
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
