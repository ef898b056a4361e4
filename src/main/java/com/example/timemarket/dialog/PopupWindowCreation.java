/*
 * Builds the pop-up pickers a form uses to fill a TextView: a skill grid allowing up to three
 * choices, a province, city and county wheel set, and a pair of start and end time wheels. Each
 * make method inflates a layout into a PopupWindow from makePopupWindow, sets up the initial
 * choices and wires listeners. Its OK button writes the result into tv_select, and for skills and
 * addresses also into the caller's array, before dismissing. The static skill grid holds the
 * working state while a skill popup is open. The scrolling flag is shared by every wheel of one
 * instance and delays dependent updates until a drag ends.
 */
package com.example.timemarket.dialog;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.AddressData;
import com.example.timemarket.constant.Constant;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PopupWindowCreation {
	private static final String TAG = "PopupWindowCreation";
	int i, j;
	private TextView tv_select;
	private Context context;
	private Button btn_ok;
	private int width;
	private int height;
	/**
	 * setListener checks this limit against selectedNum, which counts all four categories
	 * together.
	 */
	private static final int skillMax = 3; // 技能能选择的最多选项
	/**
	 * Working copy of the selections, one row per category; it is static, so all instances share
	 * it, and each makeSkillPW call overwrites it.
	 */
	public static int[][] skill = { new int[Constant.entertainment.length],
			new int[Constant.sports.length],
			new int[Constant.ability.length],
			new int[Constant.profession.length] };

	public PopupWindowCreation(Context context, int width, int height, TextView tv) {
		this.context = context;
		this.width = width;
		this.height = height;
		this.tv_select = tv;
	}

	/**
	 * Focusable and outside-touchable, with the size given to the constructor; callers set the
	 * content and background.
	 */
	private PopupWindow makePopupWindow() {
		PopupWindow popupWindow = new PopupWindow(context);
		popupWindow.setWidth(width);
		popupWindow.setHeight(height);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		return popupWindow;
	}

	/**
	 * 
	 * @param selected : 上次退出时所选择的项，若没有选择，则全部数组的值均为0，在这里用来传到popupwindow中，
	 *                  来判断popupwindow里哪些选项要被选中了
	 */
	public PopupWindow makeSkillPW(final int[][] selected) {
		// Copies the caller's state so that edits can be abandoned, since selected changes only
		// when OK is pressed; selected must have at least the shape of skill.
		for (int i = 0; i < skill.length; i++) {
			for (int j = 0; j < skill[i].length; j++) {
				skill[i][j] = selected[i][j];
			}
		}
		View contentView = LayoutInflater.from(context).inflate(R.layout.skills_table_layout,
				null);
		final PopupWindow popupWindow = makePopupWindow();
		popupWindow.setBackgroundDrawable(null);
 
		popupWindow.setContentView(contentView);
		TableLayout tl_skill = (TableLayout) contentView.findViewById(R.id.tl_skill);
		TableRow tr;
		FrameLayout flt;
		TextView tv;
		ImageView iv;
		// 每类技能占两行：偶数行从第二列起对应下标0-4，奇数行对应下标5以后
		for (int i = 0; i < tl_skill.getChildCount(); i++) {
			tr = (TableRow) tl_skill.getChildAt(i);
			if (i % 2 == 0) {
				for (int j = 1; j < tr.getChildCount(); j++) {
					flt = (FrameLayout) tr.getChildAt(j);
					tv = (TextView) flt.getChildAt(0);
					iv = (ImageView) flt.getChildAt(1);
					tv.setText(Constant.skill[i / 2][j - 1]);
					if (skill[i / 2][j - 1] == 1)
						iv.setVisibility(View.VISIBLE);
					setListener(i / 2, j - 1, iv, tv);
				}
			} else {
				for (int j = 0; j < tr.getChildCount(); j++) {
					flt = (FrameLayout) tr.getChildAt(j);
					tv = (TextView) flt.getChildAt(0);
					iv = (ImageView) flt.getChildAt(1);
					tv.setText(Constant.skill[i / 2][j + 5]);
					if (skill[i / 2][j + 5] == 1)
						iv.setVisibility(View.VISIBLE);
					setListener(i / 2, j + 5, iv, tv);
				}

			}
		}

		btn_ok = (Button) contentView.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StringBuilder sb = new StringBuilder();
				// Writes the working copy back into the caller's array and lists the chosen names
				// in category order, separated by spaces; with nothing chosen the text becomes
				// empty.
				for (int i = 0; i < skill.length; i++) {
					for (int j = 0; j < skill[i].length; j++) {
						selected[i][j] = skill[i][j];
						if (skill[i][j] == 1)
							sb.append(Constant.skill[i][j] + " ");
					}
				}
				tv_select.setText(sb.toString().trim());
				popupWindow.dismiss();
			}
		});
		return popupWindow;
	}

	/**
	 * 点击技能项时切换其选中状态
	 */
	private void setListener(final int x, final int y,
			final ImageView iv, final TextView tv) {
		// A new pick is ignored once three are chosen, while deselecting always works; because the
		// count spans all categories, two sports and one ability block any fourth skill.
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (skill[x][y] == 0) { // 若未选中
					if (selectedNum() < skillMax) { // 则判断已经选择了几个
						iv.setVisibility(View.VISIBLE);
						skill[x][y] = 1;
					}
				} else {
					iv.setVisibility(View.GONE);
					skill[x][y] = 0;
				}
			}

		});
	}

	private int selectedNum() {
		int count = 0;
		for (int i = 0; i < skill.length; i++) {
			for (int j = 0; j < skill[i].length; j++) {
				if (skill[i][j] == 1) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Set while a wheel is being dragged; the changing listeners skip their updates then, and the
	 * scrolling-finished callback runs the update once with the final position. The address and
	 * time popups built by this instance share it.
	 */
	private boolean scrolling = false;

	/**
	 * Supplies province names to the first wheel, using country_layout for each item and its
	 * country_name view for the text.
	 */
	private class CountryAdapter extends AbstractWheelTextAdapter {
		private String[] countries = AddressData.PROVINCES;

		protected CountryAdapter(Context context) {
			super(context, R.layout.country_layout, NO_RESOURCE);
			setItemTextResource(R.id.country_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}

		@Override
		public int getItemsCount() {
			return countries.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return countries[index];

		}
	}

	public PopupWindow makeAddrPW(final int[] pro_city_area) {

		View contentView = LayoutInflater.from(context).inflate(R.layout.cities_layout, null);
		final PopupWindow popupWindow = makePopupWindow();
		popupWindow.setContentView(contentView);
		popupWindow.setBackgroundDrawable(null);

		final WheelView country = (WheelView) contentView.findViewById(R.id.wv_country);
		country.setVisibleItems(5);
		country.setViewAdapter(new CountryAdapter(context));

		final String cities[][] = AddressData.CITIES;
		final String[][][] ccities = AddressData.COUNTIES;
		final WheelView city = (WheelView) contentView.findViewById(R.id.wv_city);
		city.setVisibleItems(5);
		final WheelView ccity = (WheelView) contentView.findViewById(R.id.wv_area);
		ccity.setVisibleItems(5);

		// Changing the province rebuilds the city wheel, reset to its first city, and then
		// rebuilds the county wheel for that first city.
		country.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					updateCities(city, cities, newValue);
					updatecCities(ccity, ccities, country.getCurrentItem(),city.getCurrentItem());
				}
			}

		});

		country.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				updateCities(city, cities, country.getCurrentItem());
				updatecCities(ccity, ccities, country.getCurrentItem(),city.getCurrentItem());
			}
		});
		city.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					Log.d("country.getCurrentItem(),newValue",country.getCurrentItem() + ","+ newValue);
					updatecCities(ccity, ccities, country.getCurrentItem(),newValue);
				}
			}

		});

		city.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				updatecCities(ccity, ccities, country.getCurrentItem(),city.getCurrentItem());
			}
		});

		// Starts at the first province, its first city and that city's first county.
		country.setCurrentItem(0); // 默认选中第一项
		updateCities(city, cities, 0);
		updatecCities(ccity, ccities, country.getCurrentItem(), 0);

		btn_ok = (Button) contentView.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Stores the three wheel positions so the caller can look them up in AddressData
				// again; the label joins the three names with dashes.
				pro_city_area[0] = country.getCurrentItem();
				pro_city_area[1] = city.getCurrentItem();
				pro_city_area[2] = ccity.getCurrentItem();
				tv_select.setText(AddressData.PROVINCES[country.getCurrentItem()]
								+ "-"
								+ AddressData.CITIES[country.getCurrentItem()][city
                          .getCurrentItem()]
                          + "-"
                          + AddressData.COUNTIES[country.getCurrentItem()][city
                          .getCurrentItem()][ccity.getCurrentItem()]);
				popupWindow.dismiss();
			}
		});

		return popupWindow;
	}

	/**
	 * Replaces the adapter with the cities of the province at index and resets to position 0, so
	 * an old city position is never carried into a shorter list.
	 */
	private void updateCities(WheelView city, String cities[][], int index) {
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				context, cities[index]);
		adapter.setTextSize(18);
		adapter.setTextColor(context.getResources().getColor(
				R.color.textview_default));
		city.setViewAdapter(adapter);
		city.setCurrentItem(0);
	}

	/**
	 * ccities is indexed first by province, then by city; the wheel is reset to its first county.
	 */
	private void updatecCities(WheelView city, String[][][] ccities, int index,int index2) {
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				context, ccities[index][index2]);
		adapter.setTextSize(18);
		adapter.setTextColor(context.getResources().getColor(
				R.color.textview_default));

		city.setViewAdapter(adapter);
		city.setCurrentItem(0);
	}

	public PopupWindow makeTimePW(final TextView tv_interval,
			boolean isToday) {

		// 1,定义contentView
		View contentView = LayoutInflater.from(context).inflate(R.layout.time_layout,
				null);
		final PopupWindow popupWindow = makePopupWindow();
		popupWindow.setContentView(contentView);
		popupWindow.setBackgroundDrawable(null);

		// 2,获取控件
		final WheelView startTime = (WheelView) contentView.findViewById(R.id.wv_startTime);
		startTime.setVisibleItems(3);

		// 3,计算可选的起始时间
		String[] startTimes = Constant.StartTimes;
		String[] startTemp = startTimes;
		int index = 0;
		// For today, index counts the leading entries of StartTimes and EndTimes that are dropped
		// because their time has passed.
		if (isToday) {
			//判断现在是几点
			Date date = new Date();  
		    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm"); 
		    String nowTime = sdf.format(date);
		    String time[] = nowTime.split(":");
		    int hour   = Integer.parseInt(time[0]);
		    int minute = Integer.parseInt(time[1]);
		    float hf = 2.0f; //用于计算start数组的下标偏移量
		    // Examples: 14:00 gives hf 15 and index 18; 14:20 gives hf 15.5 and index 19; 14:45
		    // gives hf 16 and index 20.
		    if(minute==0){
		    	hf += (hour-1);
		    }else if(minute>30){
		    	hf += hour;
		    }else{
		    	hf += (hour-0.5);
		    }
		    // Example: 03:00 gives hf 4, so the quotient is -4, which the next line raises to 0.
		    index = (int)((hf-6.0)/0.5);
		    // Before 05:00 every start is still to come; late at night none is.
		    index = Math.max(0, Math.min(index, startTimes.length));
			
			List<String> list = Arrays.asList(startTimes);
			list = list.subList(index,startTimes.length);
			startTemp = new String[list.size()];
			list.toArray(startTemp);
			
			Log.v("hour,minute,hf,index", hour+","+minute+","+hf+","+index);
			
		}
		ArrayWheelAdapter<String> tAdapter = new ArrayWheelAdapter<String>(
				context, startTemp);
		tAdapter.setTextSize(18);
		tAdapter.setTextColor(context.getResources().getColor(R.color.textview_default));
		startTime.setViewAdapter(tAdapter);
		startTime.setCurrentItem(0);

		final WheelView endTime = (WheelView) contentView.findViewById(R.id.wv_endTime);
		endTime.setVisibleItems(3);
		String[] endTimes = Constant.EndTimes;
		List<String> list = Arrays.asList(endTimes);
		// End times are cut by the same index as the start times, which keeps position k of
		// endTemp paired with position k of startTemp.
		list = list.subList(index,endTimes.length);
		final String[] endTemp = new String[list.size()];
		ArrayWheelAdapter<String> eAdapter = new ArrayWheelAdapter<String>(context,list.toArray(endTemp));
		eAdapter.setTextSize(18);
		eAdapter.setTextColor(context.getResources().getColor(R.color.textview_default));
		endTime.setViewAdapter(eAdapter);
		endTime.setCurrentItem(0);

		// The end wheel then lists endTemp from the new start position onward and resets to its
		// first item; for example, start position 4 shows endTemp[4] onward.
		startTime.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					List<String> list = Arrays.asList(endTemp);
					list = list.subList(newValue, endTemp.length);
					String[] str = new String[list.size()];
					updateTimes(endTime, list.toArray(str));
				}

			}
		});

		startTime.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				List<String> list = Arrays.asList(endTemp);
				list = list.subList(startTime.getCurrentItem(), endTemp.length);
				String[] str = new String[list.size()];
				updateTimes(endTime, list.toArray(str));
			}
		});

		final String[] startTemp2 = startTemp;
		final int indexTemp = index;
		btn_ok = (Button) contentView.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Late at night no start is left for today, so there is nothing to pick.
				if (startTemp2.length == 0) {
					popupWindow.dismiss();
					return;
				}
				// The end wheel position is relative to the start position, so the chosen end is
				// endTemp[start + end]; for example, start 2 and end 3 pick endTemp[5].
				String start = startTemp2[startTime.getCurrentItem()];
				String end = endTemp[startTime.getCurrentItem()+ endTime.getCurrentItem()];
				String interval = Tool.interval(start, end);
				tv_select.setText(start + "~" + end);
				tv_select.setTextColor(context.getResources()
						.getColor(R.color.publish_input_p));
				// Adding the offset turns the wheel positions back into positions in the full
				// StartTimes and EndTimes arrays.
				int startindex = indexTemp+startTime.getCurrentItem();
				int endindex = indexTemp+startTime.getCurrentItem()
				+ endTime.getCurrentItem();
				// The tag holds the two full-array positions, each padded to two digits when it is
				// 9 or less; for example, 8 and 12 give "08,12".
				tv_select.setTag( (startindex<=9? "0"+startindex:startindex) + "," +
								 (endindex<=9? "0"+endindex:endindex));
				Log.e("tag", tv_select.getTag().toString());
				tv_interval.setText("(" + interval + "小时" + ")");
				popupWindow.dismiss();
			}
		});

		return popupWindow;
	}

	/**
	 * Used by both start-wheel listeners; the end wheel goes back to its first item after every
	 * start change.
	 */
	private void updateTimes(WheelView timeWv, String times[]) {
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				context, times);
		adapter.setTextSize(18);
		adapter.setTextColor(context.getResources().getColor(R.color.textview_default));

		timeWv.setViewAdapter(adapter);
		timeWv.setCurrentItem(0);
	}
}
