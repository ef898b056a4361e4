/*
 * Shows a grid of picture paths as thumbnails with check boxes, and keeps the checked paths in
 * selectList, allowing at most remind of them. getView binds each cell from both list and
 * selectList, so a recycled cell always shows the right check state. A tap on the image is routed
 * through the check box, so every toggle passes one limit check. Each change rewrites btn_ok with
 * the current count. The static decode is shared with the folder grid to load downscaled bitmaps.
 */
package com.example.imagescan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个相册里的图片，可勾选，最多选remind张
 */
public class ChildAdapter extends BaseAdapter {
	private Context context;
	private List<String> list;
	private GridView mGridView;
	private Button btn_ok;
	private int remind;
	/**
	 * Paths are kept in the order they were checked. getSelectItemsData hands out this same list,
	 * so callers see later changes to it.
	 */
	private ArrayList<String> selectList = new ArrayList<String>();

	public ChildAdapter(Context context, List<String> list, GridView mGridView, Button btn_ok, int remind) {
		this.context = context;
		this.list = list;
		this.mGridView = mGridView;
		this.btn_ok = btn_ok;
		this.remind = remind;
	}

	/**
	 * 选中的图片路径
	 */
	public List<String> getSelectItemsData() {
		return selectList;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.grid_child_item, parent, false);
		}
		ImageView child_image = (ImageView) convertView.findViewById(R.id.child_image);
		final CheckBox child_checkbox = (CheckBox) convertView.findViewById(R.id.child_checkbox);
		final String path = list.get(position);
		Bitmap bitmap = decode(path, mGridView.getColumnWidth());
		if (bitmap != null) {
			child_image.setImageBitmap(bitmap);
		} else {
			child_image.setImageResource(R.drawable.friends_sends_pictures_no);
		}
		// The state is set from selectList on every bind because convertView may still carry
		// another position's check state.
		child_checkbox.setChecked(selectList.contains(path));
		child_checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box has already toggled itself when this runs.
				if (child_checkbox.isChecked()) {
					// The box already shows checked at this point, so at the cap it is unchecked
					// again. For example, with remind 3 and three paths chosen, a fourth tap
					// reverts and shows the toast. A remind of 0 or less blocks every pick.
					if (selectList.size() >= remind) {
						child_checkbox.setChecked(false);
						Toast.makeText(context, "最多只能选择" + remind + "张图片", Toast.LENGTH_SHORT).show();
						return;
					}
					selectList.add(path);
				} else {
					selectList.remove(path);
				}
				btn_ok.setText("完成(" + selectList.size() + "/" + remind + ")");
			}
		});
		child_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// performClick toggles the box and runs its listener, so taps on the image obey
				// the same limit.
				child_checkbox.performClick();
			}
		});
		return convertView;
	}

	/**
	 * 按显示尺寸缩小读取本地图片(size为0时按200像素)
	 */
	static Bitmap decode(String path, int size) {
		if (size <= 0) {
			size = 200;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The sample size is the shorter side divided by the target, floored at 1. For example, a
		// 3000x2000 image at size 200 gives 2000/200 = 10. A quotient of 0 or less is raised to 1.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
		options.inJustDecodeBounds = false;
		// decodeFile returns null when the file can't be decoded, and both callers then show the
		// placeholder drawable.
		return BitmapFactory.decodeFile(path, options);
	}
}
