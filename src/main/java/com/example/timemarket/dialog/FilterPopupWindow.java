/*
 * Shows a full-screen drop-down filter panel of single-choice rows and records the choice made in
 * each row. Choices live in the static int arrays, one flag per option with 1 meaning chosen, so
 * they outlive a single popup. fl_selected remembers the highlighted cell of each row, and map
 * pairs a row index with its chosen option. On construction the layout is inflated and the
 * highlights named in map are cleared. Each row is then labelled and given click listeners that
 * keep at most one flag set per row.
 */
package com.example.timemarket.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.constant.Constant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FilterPopupWindow extends PopupWindow{
	private static final String TAG = "FilterPopupWindow";
	private Context context;
	/**
	 * Row index (0 sex, 1 price, 2 selectskill, as passed to initUniqueItem) mapped to the
	 * position of its chosen option; an entry is added on selection and removed on deselection.
	 */
	Map<Integer, Integer> map;
	private View contentView;
	int i;
	int j;
	
	/**
	 * Static, so choices survive between popup instances; each slot is 0 or 1, and clicks leave at
	 * most one 1 per array.
	 */
	public static int[] area = new int[Constant.city.length];
	public static int[] sex = new int[Constant.sex.length];
	public static int[] newhot = new int[Constant.sort.length];
	public static int[] age = new int[Constant.age.length];
	public static int[] price = new int[Constant.price.length];
	public static int[] selectskill = new int[Constant.selectskill.length];
	final static int[][] skill = { new int[Constant.entertainment.length],new int[Constant.sports.length],
		new int[Constant.ability.length],new int[Constant.profession.length]};

	/**
	 * Slot n holds the last chosen cell of row n (the index passed to initUniqueItem), used to
	 * clear its highlight.
	 */
	public static FrameLayout[] fl_selected = new FrameLayout[6];
	
	
	public FilterPopupWindow(Activity activity) {
		this.context = activity;
		this.map = new HashMap<Integer, Integer>();
		init();
	}

	/**
	 * Passing a caller's map lets initFilterViews clear highlights left by an earlier popup; with
	 * the Activity constructor the map starts empty and nothing is cleared.
	 */
	public FilterPopupWindow(Context context, Map<Integer, Integer> map) {
		this.context = context;
		this.map = map;
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView =  inflater.inflate(R.layout.filter, null);
		setContentView(contentView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.MATCH_PARENT);

		// 设置弹出窗体的背景和动画效果
		this.setBackgroundDrawable(new ColorDrawable(0));
		this.setAnimationStyle(R.style.AnimationPreview);

		// Must run after setContentView, because the rows are looked up in contentView.
		initFilterViews();
	}
	/**
	 * 对PopupWindow的各组件初始化
	 */
	private void initFilterViews(){
		// Each key is expected to have a non-null fl_selected slot filled by an earlier popup,
		// since its child views are read directly.
		Iterator<Map.Entry<Integer, Integer>> iter =map.entrySet().iterator();
		while(iter.hasNext()){
			 Map.Entry<Integer, Integer> entry = iter.next();
			 int index = entry.getKey();
			 //把上次选中项的显示恢复为未选中状态
			 FrameLayout  layout    = fl_selected[index];
			 TextView      tv      = (TextView) fl_selected[index].getChildAt(0);
			 ImageView  iv_selected = (ImageView)fl_selected[index].getChildAt(1);
			 iv_selected.setVisibility(View.GONE);
			 tv.setTextColor(context.getResources().getColor(R.color.filter_tv_normal));
		 }
		
		// Row indices 0 to 2 serve both as keys in map and as slots in fl_selected.
		initUniqueItem(R.id.ll_sex, sex, Constant.sex,0);
		initUniqueItem(R.id.ll_price, price, Constant.price,1);
		initUniqueItem(R.id.ll_selectskill, selectskill, Constant.selectskill,2);
	}

	/**
	 * 通用筛选项的初始化
	 */
	private void initUniqueItem (int ll_id,final int array[], String[] str,int index) {
		LinearLayout      ll =    (LinearLayout) contentView.findViewById(ll_id);
		FrameLayout       flt=null;
		// Child i of the row is paired with str[i] and array[i], so the row may not hold more
		// cells than the option arrays.
		for(int i=0;i<ll.getChildCount();i++){
			flt = ((FrameLayout)ll.getChildAt(i));
			initCommon(array, str, flt,i,index);
		}
	}
	
	/**
	 * Labels one cell, restores its highlight if array already marks it chosen, and attaches a
	 * click listener that makes the row single-choice.
	 */
	private void initCommon(final int array[],String[] str,final FrameLayout flt,final int i,final int index){
		final TextView      tv = (TextView) flt.getChildAt(0);
		final ImageView  iv_selected = (ImageView)flt.getChildAt(1);
		tv.setText(str[i]);
		// A choice made in an earlier popup is shown, and kept in map, here too.
		if(array[i]==1){
			iv_selected.setVisibility(View.VISIBLE);
			tv.setTextColor(context.getResources().getColor(R.color.filter_tv_selected));
			fl_selected[index] = flt;
			map.put(index, i);
		}
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: with option 2 chosen, clicking option 4 clears option 2's highlight
				// through fl_selected, sets array[2]=0 and array[4]=1, and stores map{row:4}.
				if( array[i]== 0){ //当前项未选中
					int last = isSelected(array);
					if(last!=-1){ //先把上一次被选中的选项取消选取
						TextView tv = (TextView) fl_selected[index].getChildAt(0);
						ImageView iv_selected = (ImageView)fl_selected[index].getChildAt(1);
						iv_selected.setVisibility(View.GONE);
						tv.setTextColor(context.getResources().getColor(R.color.filter_tv_normal));
						array[last] = 0;
					}
					iv_selected.setVisibility(View.VISIBLE);
					tv.setTextColor(context.getResources().getColor(R.color.filter_tv_selected));
					array[i] = 1;
					fl_selected[index] = flt;
					map.put(index, i);
				}else{
					iv_selected.setVisibility(View.GONE); 
					tv.setTextColor(context.getResources().getColor(R.color.filter_tv_normal));
					array[i] = 0;
					map.remove(index);
				}
			}
		});
	
	}

	/**
	 * Returns the first position holding 1, or -1 when nothing is chosen, which includes an empty
	 * array.
	 */
	private int isSelected(final int array[]) {
		for(int i=0;i<array.length;i++){
			if(array[i]==1)
				return i;
		}
		return -1;
	}
	private int isSelected2(final int array[][]) {
		for (int i = 0; i < array.length; i++) {
			for (int j = 0; j < array[i].length; j++) {
				if(array[i][j]==1)
					return i;
			}
		}
		return -1;
	}
	/**
	 * 显示popupWindow
	 * @param parent
	 */
	public void showPopupWindow(View parent) {
		// Works as a toggle: a second call while the panel is showing dismisses it. The y offset
		// equals the anchor's layout height, so the panel drops that far below the anchor.
		if (!this.isShowing()) {
			// 以下拉方式显示popupwindow
			this.showAsDropDown(parent,0,parent.getLayoutParams().height );
		} else {
			this.dismiss();
		}
	}
}
