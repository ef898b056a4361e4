/*
 * Collects a time listing for publishing: a bid date, a start/end time pair, a price, a
 * province/city/area triple, a street location, a skill set and a description. The date picker
 * fills public_date and isToday. The time, address and skill popups from PopupWindowCreation are
 * handed tv_select_bidtime, pro_city_area and selected. postTime checks every field in screen
 * order, builds the JSON request, asks for confirmation, then starts a ThreadUtil worker whose
 * reply comes back through handler on the main thread. A successful reply finishes this screen and
 * reopens MainActivity.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fiker.lib.iphoneDialog.iphoneDialogBuilder;

import com.example.timemarket.R;
import com.example.timemarket.common.DensityUtil;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.constant.Constant;
import com.example.timemarket.dialog.PopupWindowCreation;
import com.example.timemarket.threads.ThreadUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishMytimeActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "PublishMytimeActivity";
	private ImageButton ib_back;
	private TextView tv_select_bidDate;
	private TextView tv_select_bidtime;
	private TextView tv_interval;
	private EditText edit_inputPrice;
	private EditText edit_area;
	private EditText edit_desc;
	private Button btn_publish;
	private Dialog proDialog;
	private TextView tv_select_address;
	private TextView tv_select_skill;
	private RelativeLayout rl_popLayout;
	/**
	 * Holds the date part of startTime and endTime. onDateSet replaces the initial label with the
	 * year followed by a two-digit month and a two-digit day; for example, monthOfYear 2 and
	 * dayOfMonth 5 give the suffix 0305.
	 */
	String public_date= "选择拍卖日期";
	/**
	 * Province, city and area values, in that order; the array is handed to the address popup, and
	 * its three entries are sent as province, city and area.
	 */
	int[] pro_city_area = new int[3];
	/**
	 * Skill flags by category row and item column; an entry of 1 marks a chosen skill, so row 2,
	 * column 3 is sent as 203.
	 */
	int[][] selected = new int[4][6];
	int errorcode;
	int width;
	int height;

	/**
	 * Runs on the main thread, so it may touch views. A what of 1 carries the server reply as a
	 * JSON string under the bundle key data; any other what is reported as a network problem, and
	 * a reply that fails to parse finishes the activity.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// proDialog is set before this runs: postTime starts the worker and then creates the
			// dialog within the same click callback, and the posted message is handled only after
			// that callback returns.
			proDialog.dismiss();
			Bundle bundle = msg.getData();
			
			if(msg.what==1){
				try {
					JSONObject jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					if(error==ActionErrorCode.NO_ERROR){
						receiveDataSuccuess(jo);
					}else{
						Tool.ShowMessage(PublishMytimeActivity.this, PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}else{
				Tool.ShowMessage(PublishMytimeActivity.this, "网络不太好哦，请检查~");
			}
		}
		
	};
	/**
	 * Set by onDateSet and passed to the time popup; it is true when the chosen date is at most
	 * 1.5 hours ahead of now.
	 */
	boolean isToday=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_mytime);
		init();
	}
	private void init() {
		// The screen size feeds the popups: width sizes each one, height is the y offset given to
		// showAtLocation, and the address popup uses half of it.
		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		
		initViews();
		initData();
	}
	private void initData() {
	}
	private void initViews() {
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		tv_select_bidDate = (TextView) findViewById(R.id.tv_select_bidDate);
		tv_select_address = (TextView)findViewById(R.id.tv_select_address);
		tv_select_bidtime = (TextView) findViewById(R.id.tv_select_bidtime);
		tv_interval = (TextView) findViewById(R.id.tv_interval);
		tv_select_skill = (TextView)findViewById(R.id.tv_select_skill);
		edit_inputPrice = (EditText) findViewById(R.id.edit_inputPrice);
		edit_area = (EditText) findViewById(R.id.edit_area);
		edit_desc = (EditText) findViewById(R.id.edit_desc);
		btn_publish = (Button) findViewById(R.id.btn_publish);
		rl_popLayout = (RelativeLayout)findViewById(R.id.rl_popLayout);
		ib_back.setOnClickListener(this);
		btn_publish.setOnClickListener(this);
		Tool.setOnFocuedChanged(this, rl_popLayout, tv_select_bidDate, 
				tv_select_bidtime, edit_inputPrice, tv_select_address, edit_area, tv_select_skill);
		
		tv_select_bidDate.requestFocus();
	}
	
	protected void receiveDataSuccuess(JSONObject jo) throws JSONException {
		Tool.ShowMessage(this, "恭喜您，您的时间已经发布成功");
		publishSuccess();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:// 返回
			exit();
			break;
		case R.id.btn_publish:// 发布
			postTime();
			break;
		}
	}
	private void postTime() {
		try {
			String bidDate = tv_select_bidDate.getText().toString();
			// The initial placeholder has no space followed by 周, so this rejects a date that was
			// never picked; the label written by onDateSet must keep that marker for the check to
			// pass.
			if(!bidDate.contains(" 周")){
				Tool.ShowMessage(this,"拍卖日期不能为空！");
				tv_select_bidDate.requestFocus();
				return;
			}
			// The tag must hold "start,end". A missing tag throws here and, like a non-numeric
			// price below, ends in the outer catch with the generic upload message.
			String bidtime = tv_select_bidtime.getTag().toString();
			if(!bidtime.contains(",")){
				Tool.ShowMessage(this,"时间不能为空！");
				tv_select_bidtime.requestFocus();
				return;
			}
			String Price = edit_inputPrice.getText().toString().trim();
			if(Price.isEmpty()){
				Tool.ShowMessage(this,"价格不能为空！");
				edit_inputPrice.requestFocus();
				return;
			}else if(Integer.parseInt(Price) < 10) {
				Tool.ShowMessage(this, "价格不能小于10元！");
				edit_inputPrice.requestFocus();
				return;
			}
			String address = tv_select_address.getText().toString().trim();
			if(address.isEmpty()){
				Tool.ShowMessage(this,"省市区不能为空！");
				tv_select_address.requestFocus();
				return;
			}
			String Area  = edit_area.getText().toString().trim();
			if(Area.isEmpty()){
				Tool.ShowMessage(this,"街道地点不能为空！");
				edit_area.requestFocus();
				return;
			}
			String Skill = tv_select_skill.getText().toString().trim();
			if(Skill.isEmpty()){
				Tool.ShowMessage(this,"技能不能为空！");
				tv_select_skill.requestFocus();
				return;
			}
			String desc = edit_desc.getText().toString().trim();
			// trim runs before the newline replacement, so a description made only of line breaks
			// is already empty and is still rejected.
			desc = desc.replace("\n", "   ");
			if(desc.isEmpty()){
				Tool.ShowMessage(this,"描述不能为空！");
				edit_desc.requestFocus();
				return;
			}
			String[] start_end = bidtime.split(",");
			// Both times share the picked date as a prefix, and only the first two comma-separated
			// parts of the tag are used.
			String start_time = public_date + start_end[0];
			String end_time = public_date + start_end[1];
			String area = Area;
			int price = Integer.parseInt(Price);
			StringBuilder skill = new StringBuilder();
			// 选中的技能编码为 类别*100+序号
			for(int i=0;i<selected.length;i++){
				for(int j=0;j<selected[i].length;j++){
					if(selected[i][j]==1){
						skill.append(i*100+j);
						skill.append(",");
					}
				}
			}
			final JSONObject sendData = new JSONObject();
			sendData.put("startTime", start_time+"");
			sendData.put("endTime", end_time+"");
			sendData.put("comment", desc);
			sendData.put("province", pro_city_area[0]+"");
			sendData.put("city", pro_city_area[1]+"");
			sendData.put("area", pro_city_area[2]+"");
			sendData.put("parea", area);
			sendData.put("price",price+"");
			// An empty selection still sends the skill key, with an empty string.
			if(skill.length()>0){
				skill.deleteCharAt(skill.length()-1);
				sendData.put("skill", skill.toString());
			}else{
				sendData.put("skill","");
			}
			// The request is sent only after the fee notice is confirmed; cancelling just closes
			// the dialog and keeps the form as filled.
			new iphoneDialogBuilder(this)
			.setMessage("时间超市将收取您本次拍卖收益的15%作为平台服务费。")
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					new Thread(new ThreadUtil(handler, sendData,ThreadUtil.PUBLISH)).start();
					proDialog = Tool.getProDialog(PublishMytimeActivity.this);
					proDialog.show();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create()
			.show();
		} catch (Exception e) {
			e.printStackTrace();
			Tool.ShowMessage(this,"上传数据过程中出现异常");
		}
	}
	private void publish() {
		
	}
	public void selectDate(View v){
		this.tv_select_bidDate.requestFocus();
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day;
		// After 22:30 the default and minimum dates move to the next day; at 22:31 the picker
		// opens on the next day, while at 22:30 it still opens on today.
		if(calendar.get(Calendar.HOUR_OF_DAY)>22||calendar.get(Calendar.HOUR_OF_DAY)==22&&calendar.get(Calendar.MINUTE)>30) {
			day = calendar.get(Calendar.DAY_OF_MONTH)+1;
		}else {
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}
		// calendar now holds the default day at the current time of day. It is reused for the
		// picker limits and, through the closure, by onDateSet.
		calendar.set(Calendar.DAY_OF_MONTH,day);
		DatePickerDialog dialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						calendar.set(Calendar.YEAR,year);
						calendar.set(Calendar.MONTH,monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						Calendar nowc = Calendar.getInstance();
						// calendar keeps the time of day from when the picker opened, so picking
						// that same day gives an interval near zero, and any later day is about a
						// day or more ahead.
						long interval = calendar.getTimeInMillis()-nowc.getTimeInMillis();
						float hour = (float) (interval/3600000.0);
						if(hour<=1.5) {
							isToday = true;
						}else {
							isToday = false;
						}
						int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
						tv_select_bidDate.setTextColor(getResources().getColor(R.color.filter_tv_selected));
						// DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the -1 when indexing
						// Constant.week; the label reads month-day followed by the weekday text.
						tv_select_bidDate.setText(""+(monthOfYear+1)+"-"+dayOfMonth+" "+Constant.week[day_of_week-1]);
						public_date = ""+calendar.get(Calendar.YEAR)+((monthOfYear+1)<=9?("0"+(monthOfYear+1)):(monthOfYear+1))
								+(dayOfMonth<=9?("0"+dayOfMonth):dayOfMonth);
					}
				}, year, month, day);
		DatePicker datePicker = dialog.getDatePicker();
		// Moves one month ahead to set the maximum, then back, so the minimum below is computed
		// from the default day.
		calendar.add(Calendar.MONTH, 1);
		datePicker.setMaxDate(calendar.getTimeInMillis());
		calendar.add(Calendar.MONTH, -1);
		// 最小日期取当天零点：日历里选中的是零点，同一天晚于它的最小日期会出错（22:30后默认次日时）
		datePicker.setMinDate(calendar.getTimeInMillis() - ((calendar.get(Calendar.HOUR_OF_DAY)*60+calendar.get(Calendar.MINUTE))*60+calendar.get(Calendar.SECOND))*1000L - calendar.get(Calendar.MILLISECOND));
		dialog.show();
	}
	
	public void selectTime(View v){
		// A time range is offered only after a date is chosen, because the popup is given isToday,
		// which onDateSet sets.
		if(!tv_select_bidDate.getText().toString().contains(" 周")){
			Tool.ShowMessage(this, "sorry，您还没选择拍卖日期");
		}else{
			Tool.closeKeyBoard(this);
			tv_select_bidtime.requestFocus();
			PopupWindowCreation pwc = new PopupWindowCreation(this,width, DensityUtil.dip2px(this, 229), tv_select_bidtime);
			PopupWindow popupWindow = pwc.makeTimePW(tv_interval,isToday);
			int[] xy = new int[2];
			rl_popLayout.getLocationOnScreen(xy);
			popupWindow.showAtLocation(rl_popLayout, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, height);
		}
	}
	public void selectArea(View v){
		Tool.closeKeyBoard(this);
		tv_select_address.requestFocus();
		PopupWindowCreation pwc = new PopupWindowCreation(this,width, height/2, tv_select_address);
		PopupWindow popupWindow = pwc.makeAddrPW(pro_city_area);
		int[] xy = new int[2];
		rl_popLayout.getLocationOnScreen(xy);
		popupWindow.showAtLocation(rl_popLayout, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, height);
	}
	public void selectSkill(View v){
		Tool.closeKeyBoard(this);
		tv_select_skill.requestFocus();
		PopupWindowCreation pwc = new PopupWindowCreation(this,width, DensityUtil.dip2px(this, 350), tv_select_skill);
		PopupWindow popupWindow = pwc.makeSkillPW(selected);
		int[] xy = new int[2];
		rl_popLayout.getLocationOnScreen(xy);
		popupWindow.showAtLocation(rl_popLayout, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, height);
	}
	private void publishSuccess(){
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("publish", true);
		finish();
		startActivity(intent);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Shared by the back button and the hardware back key; the screen closes only on the positive
	 * answer.
	 */
	private void exit(){
		new iphoneDialogBuilder(this).setMessage(getString(R.string.abandon_publish))
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
}
