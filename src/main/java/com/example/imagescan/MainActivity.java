/*
 * Scans the device's picture store on a background thread and groups image paths by parent folder.
 * Each folder gets one grid cell showing its name, its count and its newest picture. Tapping a
 * folder opens ShowImageActivity with that folder's paths and the same remind limit. A RESULT_OK
 * from there is passed straight back to whoever started this screen. The scan starts once the read
 * permission is held or has been answered. Its results replace mGroupMap and groups together on
 * the UI thread, and GroupAdapter reads both by position.
 */
package com.example.imagescan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 手机图片按文件夹分组显示，点开一个文件夹选图
 */
public class MainActivity extends Activity {
	private GridView mGroupGridView;
	/**
	 * This is the maximum number of picks, taken from the launching intent's "remind" extra with a
	 * default of 0. It is forwarded unchanged to each folder screen.
	 */
	private int remind;
	// Folder path -> its pictures, newest folder first.
	private LinkedHashMap<String, ArrayList<String>> mGroupMap = new LinkedHashMap<String, ArrayList<String>>();
	/**
	 * Holds the keys of mGroupMap in map order. A grid position indexes this list first, then
	 * mGroupMap.
	 */
	private List<String> groups = new ArrayList<String>();
	private GroupAdapter adapter = new GroupAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		remind = getIntent().getIntExtra("remind", 0);
		mGroupGridView = (GridView) findViewById(R.id.main_grid);
		mGroupGridView.setAdapter(adapter);
		mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MainActivity.this, ShowImageActivity.class);
				intent.putStringArrayListExtra("data", mGroupMap.get(groups.get(position)));
				intent.putExtra("remind", remind);
				startActivityForResult(intent, 0);
			}
		});
		// API 33 and up asks for the media-images permission string, and older versions ask for
		// storage read. Below API 23 no runtime check is made, so the scan starts at once.
		String permission = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES"
				: Manifest.permission.READ_EXTERNAL_STORAGE;
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { permission }, 0);
		} else {
			getImages();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The scan runs whether or not the permission was granted.
		getImages();
	}

	/**
	 * 扫描手机中的图片
	 */
	private void getImages() {
		new Thread() {
			public void run() {
				final LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>();
				// Only the file path column is read, newest modification first. A LinkedHashMap
				// keeps first-insert order, so each folder is placed by its newest picture, and
				// within a folder the paths stay newest first.
				Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.DATA }, null, null,
						MediaStore.Images.Media.DATE_MODIFIED + " desc");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String path = cursor.getString(0);
						String parent = new File(path).getParent();
						if (!map.containsKey(parent)) {
							map.put(parent, new ArrayList<String>());
						}
						map.get(parent).add(path);
					}
					cursor.close();
				}
				// Both fields are swapped on the UI thread right before notifyDataSetChanged, so
				// getCount and getView never see a half-built map.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mGroupMap = map;
						groups = new ArrayList<String>(map.keySet());
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The chosen paths ("dataList") go back unchanged.
		if (resultCode == RESULT_OK) {
			// The selection intent is forwarded unchanged and this screen closes. Any other result
			// code leaves the folder grid open.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class GroupAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.grid_group_item, parent, false);
			}
			ImageView group_image = (ImageView) convertView.findViewById(R.id.group_image);
			TextView group_title = (TextView) convertView.findViewById(R.id.group_title);
			TextView group_count = (TextView) convertView.findViewById(R.id.group_count);
			List<String> images = mGroupMap.get(groups.get(position));
			group_title.setText(new File(groups.get(position)).getName());
			group_count.setText(Integer.toString(images.size()));
			// Every folder holds at least one path, because a key is only created while a path is
			// being added, so index 0 is always present.
			Bitmap bitmap = ChildAdapter.decode(images.get(0), mGroupGridView.getColumnWidth());
			if (bitmap != null) {
				group_image.setImageBitmap(bitmap);
			} else {
				group_image.setImageResource(R.drawable.friends_sends_pictures_no);
			}
			return convertView;
		}
	}
}
