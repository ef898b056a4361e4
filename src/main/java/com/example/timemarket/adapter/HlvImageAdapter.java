/*
 * Feeds a horizontal list of square thumbnails. Position 0 is always the add-picture button,
 * whatever dataList holds there, and every other entry is read as a local file path and decoded
 * near the cell size. headpicPos marks one cell with the avatar badge. setHeadpic only stores the
 * new index, so the list must be refreshed, for example with notifyDataSetChanged, before the
 * badge moves.
 */
package com.example.timemarket.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.timemarket.R;

import java.util.List;

/**
 * 资料修改页的照片水平列表：第一项为+号(添加照片)，其余为本地图片，头像带标记
 */
public class HlvImageAdapter extends BaseAdapter {
	private Context context;
	private List<String> dataList;
	/**
	 * Index of the cell that shows the avatar badge; -1 never matches a position, so then no badge
	 * is shown.
	 */
	private int headpicPos;
	/**
	 * Side length in pixels of each square thumbnail, also used as the target size when decoding.
	 */
	private int height;

	public HlvImageAdapter(Context context, List<String> dataList, int headpicPos, int height) {
		this.context = context;
		this.dataList = dataList;
		this.headpicPos = headpicPos;
		this.height = height;
	}

	/**
	 * 设置头像在列表中的位置(-1为没有头像)
	 */
	public void setHeadpic(int headpicPos) {
		this.headpicPos = headpicPos;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The size is set only when a cell is inflated; recycled cells keep the square size they
		// were given.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.hlv_update_item, parent, false);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_item);
			iv.getLayoutParams().width = height;
			iv.getLayoutParams().height = height;
		}
		ImageView iv_item = (ImageView) convertView.findViewById(R.id.iv_item);
		ImageView iv_headpic = (ImageView) convertView.findViewById(R.id.iv_headpic);
		if (position == 0) {// +号
			iv_item.setImageResource(R.drawable.addpic_style);
		} else {
			Bitmap bitmap = decode(dataList.get(position), height);
			if (bitmap != null) {
				iv_item.setImageBitmap(bitmap);
			} else {
				iv_item.setImageResource(R.drawable.default_image);
			}
		}
		// Set on every call, since a recycled cell may still carry the badge from its former
		// position.
		iv_headpic.setVisibility(position == headpicPos ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/**
	 * 按显示尺寸缩小读取本地图片
	 */
	private static Bitmap decode(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Samples by the shorter side: an 800x600 photo in a 150 px cell gives 600 / 150 = 4. An
		// unreadable file leaves outWidth and outHeight at -1, which clamps to 1, and the second
		// decode then returns null.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
