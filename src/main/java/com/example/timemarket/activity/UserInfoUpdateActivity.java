/*
 * Edits the user's profile and photo strip, and is opened either after registration (from 0) or
 * from the personal centre (from 1). Profile fields come from intent extras, from stored
 * preferences, or from a REQUSERINFO request whose reply infoHandler applies. The strip's dataList
 * starts with a "default" add item, then newly added paths (mirrored in addList), then the kept
 * originals from ffList, while delList and headpicPos track removals and the avatar. Saving runs
 * in two stages: the text profile goes first through ThreadUtil, and handler calls uploadFiles
 * only on success. uploadFiles then builds FormFile entries for deletions, additions and the
 * avatar, compresses them and sends them with UploadFileThread, and photoHandler then moves on to
 * MainActivity.
 */
package com.example.timemarket.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fiker.lib.iphoneDialog.iphoneDialogBuilder;

import com.city.list.views.CityList;
import com.example.timemarket.R;
import com.example.timemarket.adapter.HlvImageAdapter;
import com.example.timemarket.bean.FormFile;
import com.example.timemarket.common.DensityUtil;
import com.example.timemarket.common.DiskLruCache;
import com.example.timemarket.common.FileUtil;
import com.example.timemarket.common.ImageManager2;
import com.example.timemarket.common.ImageTools;
import com.example.timemarket.common.NetworkUtil;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.constant.Constant;
import com.example.timemarket.constant.MyApplication;
import com.example.timemarket.dialog.PopupWindowCreation;
import com.example.timemarket.threads.ThreadUtil;
import com.example.timemarket.threads.UploadFileThread;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.renvanix.ui.HorizontalListView;

public class UserInfoUpdateActivity extends Activity implements View.OnClickListener{
	
	private LinearLayout ll_uu;//进行OnTouch监听是否点击空白处的控件
	private ImageButton ib_del;
	private ImageButton ib_save;
	private HorizontalListView hListView;
	private EditText edit_nickName;
	private EditText edit_sign;
	private EditText edit_profession;
	private EditText edit_company;
	private EditText edit_school;
	private TextView tv_birthday;
	private TextView tv_city;
	private TextView tv_hobby;
	/**
	 * Chosen home city; save refuses an empty value. It is set from the intent,
	 * MyApplication.city, the server reply, or the city picker result.
	 */
	String city="";
	/**
	 * Strip entries indexed like the list view: 0 is the add placeholder, then addList's paths,
	 * then the originals that are still kept.
	 */
	private ArrayList<String> dataList=new ArrayList<String>();//图库相关
	/**
	 * Indexes into ffList of originals the user removed, kept sorted ascending so the step-over
	 * loop in the delete handler and the upload order both work.
	 */
	List<Integer> delList=new ArrayList<Integer>();
	/**
	 * Paths of images added this session, in the same order as dataList positions 1 to
	 * addList.size(), since both lists get new images at their front.
	 */
	List<String> addList=new ArrayList<String>();
	/**
	 * Originals passed in through the bundle; each carries the server index used when deleting or
	 * replacing it.
	 */
	List<FormFile> ffList=new ArrayList<FormFile>();
	/**
	 * Path of the cropped avatar. It stays empty until a crop returns, and uploadFiles sends
	 * avatar data only when it is non-empty.
	 */
	String headpic="";
	/**
	 * dataList index of the avatar, so it is one higher than the strip position without the
	 * placeholder; -1 means no avatar, and uploadFiles stops in that case.
	 */
	int headpicPos=-1;
	private static final String TAG= "UserInfoUpdateActivity";
	public static final int width=310;//头像宽度
	private PopupWindow popupWindow;//弹出式菜单
	private HlvImageAdapter hlvImageAdapter;//图片水平ListView适配器
	public static final int PHOTO_REQUEST_CUT = 8;// 裁剪请求码
	private static final String PHOTO_FILE_NAME = "temp_photo.jpg";
	long birthday;//生日
	private static final String COMPRESS = "compress";	//压缩缓存路径
	private Dialog proDialog;
	/**
	 * Hobby flags in a 4 by 6 grid; hobby code t marks row t/100 and column t%100, so code 203
	 * sets selected[2][3].
	 */
	int[][] selected;
	/**
	 * Defaults to 1 when the extra is missing.
	 */
	int from;//哪里跳转过来
	/**
	 * dataList index of the image sent to crop, read back when the crop result arrives.
	 */
	int temPos=-1;//取来记录长按是哪张图片
	/**
	 * Crop output location; it stays null until crop has run, and onActivityResult ignores a crop
	 * result while it is null.
	 */
	Uri imageUri;
	String headpicPath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinterface_update);
		init();
	}

	private void init() {
		initViews();
		initData();
	}

	private void initData() {
		Intent intent=getIntent();
		from=intent.getIntExtra("from",1);
		if(from==1){//个人中心更新
			String nickname=intent.getStringExtra("nickName");
			// Without a nickname extra the profile was not passed in, so it is fetched and
			// infoHandler fills the fields when the reply comes.
			if(nickname==null){
				if(NetworkUtil.isNetworkAvailable(this)){
					try {
						JSONObject sendData=new JSONObject();
						new Thread(new ThreadUtil(infoHandler,sendData,ThreadUtil.REQUSERINFO)).start();
						proDialog=Tool.getProDialog(this);
						proDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
						Tool.ShowMessage(this, "请求数据过程有异常");
					}
				}else{
					Tool.ShowMessage(this, "网络不可用，请重新连接");
					finish();
				}
			}else{
				edit_nickName.setText(nickname);
				// A missing extra gives 0, which shows the epoch date in the device's time zone.
				birthday=intent.getLongExtra("birthday", 0);
				SimpleDateFormat format1=new SimpleDateFormat("yyyy-MM-dd");
				tv_birthday.setText(format1.format(new Date(birthday)));
				edit_sign.setText(intent.getStringExtra("sign"));
				edit_profession.setText(intent.getStringExtra("profession"));
				edit_company.setText(intent.getStringExtra("company"));
				edit_school.setText(intent.getStringExtra("school"));
				city=intent.getStringExtra("city");
				tv_city.setText(city);
				tv_hobby.setText(intent.getStringExtra("hobby"));
				// Comma-separated hobby codes, for example "102,305" sets selected[1][2] and
				// selected[3][5].
				String selectedStr=intent.getStringExtra("hobbyselected");
				if(selectedStr!=null && selectedStr.length()>0){
					String[] selectedArray=selectedStr.split(",");
					selected=new int[4][6];
					for(int i=0;i<selectedArray.length;i++){
						int t=Integer.parseInt(selectedArray[i]);
						int x=t/100;
						int y=t%100;
						selected[x][y]=1;
						
					}
				}else{
					selected=new int[4][6];
				}
			}
		}
		if(from==0){//注册
			Tool.ShowMessage(this, "长按图片可进行头像设置哦");
			SharedPreferences sp=getSharedPreferences("myinfo", MODE_PRIVATE);
			// A nickname stored in the "myinfo" preferences wins over the one in the intent.
			if(sp.getString("nickname", "").isEmpty()){
				edit_nickName.setText(intent.getStringExtra("nickname"));
			}else{
				edit_nickName.setText(sp.getString("nickname", ""));
			}
			tv_city.setText(MyApplication.city);
			city=MyApplication.city;
			selected=new int[4][6];
		}
		
		// Must be inserted before the originals so that every image sits at its strip position
		// plus one.
		dataList.add("default");//图片水平ListView的第一个数据为默认，就是+号
		//取出数据
		Bundle bundle=intent.getBundleExtra("bundle");
		if(bundle!=null){
			// The bundle holds a parcelable list whose first element is itself the FormFile list.
			ArrayList list=bundle.getParcelableArrayList("ffList");
			ffList=(ArrayList<FormFile>)list.get(0);
			for(int i=0;i<ffList.size();i++){
				FormFile ff=ffList.get(i);
				String path=ff.getFile().getPath();
				dataList.add(path);
				// The +1 skips the placeholder; if several entries claim to be the avatar, the
				// last one wins.
				if(ff.getIsAvatar()){
					headpicPos=i+1;
				}
				Log.e("index,isAvatar",ff.getIndex()+","+ff.getIsAvatar());
			}
		}
		// Item height comes from the intent, with 118dp converted to pixels as the default.
		hlvImageAdapter=new HlvImageAdapter(this, dataList,headpicPos,intent.getIntExtra("height", DensityUtil.dip2px(this, 118)));
		hListView.setAdapter(hlvImageAdapter);
	}

	/**
	 * Receives the USERINFOUPDATE reply. what 1 means a body arrived; on NO_ERROR the progress
	 * dialog stays up and the photo upload starts, and an unreadable body dismisses the dialog and
	 * closes the screen.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle;
			bundle=msg.getData();
			if(msg.what==1){
				try {
					JSONObject jo=new JSONObject(bundle.getString("data"));	
					int errorCode=jo.getInt("error");
					if(errorCode==ActionErrorCode.NO_ERROR){
						receiveDataSuccuess(jo);
					}else{
						proDialog.dismiss();
						Tool.ShowMessage(UserInfoUpdateActivity.this, PropertiesUtils.getPrompt(errorCode));
					}	
				} catch (Exception e) {
					e.printStackTrace();
					proDialog.dismiss();
					finish();
				}
			}else{
				proDialog.dismiss();
				Tool.ShowMessage(UserInfoUpdateActivity.this, "网络不太好哦，请检查~");
			}
				
		}

		
	};
	
	/**
	 * Receives the UploadFileThread result; on success it leaves for MainActivity.
	 */
	@SuppressLint("HandlerLeak") private Handler photoHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			proDialog.dismiss();
			Bundle bundle;
			bundle=msg.getData();
			if(msg.what==1){
				uploadSuccuess();
			}else{
				Tool.ShowMessage(UserInfoUpdateActivity.this, "网络不太好哦，请检查~");
			}
				
		}
		
	};
	/**
	 * Receives the REQUSERINFO reply; an unparseable body closes the screen.
	 */
	private Handler infoHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			proDialog.dismiss();
			Bundle bundle;
			bundle=msg.getData();
			if(msg.what==1){
				try {
					JSONObject jo=new JSONObject(bundle.getString("data"));
					receiveInfroSuccuess(jo);
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}else{
				Tool.ShowMessage(UserInfoUpdateActivity.this, "网络不太好哦，请检查~");
			}
				
		}
		
	};
	private void initViews() {
		ll_uu=(LinearLayout)findViewById(R.id.ll_uu);
		ib_del=(ImageButton)findViewById(R.id.ib_del);//删除按钮
		ib_save=(ImageButton)findViewById(R.id.ib_save);
		edit_nickName=(EditText)findViewById(R.id.edit_nickname);
		edit_sign=(EditText)findViewById(R.id.edit_signature);
		edit_profession=(EditText)findViewById(R.id.edit_profession);
		edit_company=(EditText)findViewById(R.id.edit_company);
		edit_school=(EditText)findViewById(R.id.edit_school);
		tv_birthday=(TextView)findViewById(R.id.tv_birthday);
		tv_city=(TextView)findViewById(R.id.tv_city);
		tv_hobby=(TextView)findViewById(R.id.tv_hobby);
		ib_del.setOnClickListener(this);
		ib_save.setOnClickListener(this);

		hListView=(HorizontalListView)findViewById(R.id.hlv_update);
		
		initListener();
		Tool.setOnFocuedChanged(this, ll_uu, edit_sign,edit_school,edit_profession,edit_nickName,edit_company);
	}
	
	/**
	 * The reply body is not used; once the text profile is accepted, the photos are sent.
	 */
	protected void receiveDataSuccuess(JSONObject jo) throws JSONException {
		uploadFiles();
	}
	/**
	 * Each listed key is read with getString or getLong, so a missing key throws and infoHandler
	 * finishes the activity. Hobby codes become labels through Constant.skill, so "0,101" shows
	 * skill[0][0] and skill[1][1] joined by a comma, without the trailing comma.
	 */
	protected void receiveInfroSuccuess(JSONObject jo) throws JSONException {
		edit_nickName.setText(jo.getString("nickname"));
		Date date=new Date(jo.getLong("birthday"));
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		String birth=sdf.format(date);
		tv_birthday.setText(birth);
		edit_sign.setText(jo.getString("signature"));
		edit_profession.setText(jo.getString("job"));
		edit_company.setText(jo.getString("company"));
		edit_school.setText(jo.getString("school"));
		tv_city.setText(jo.getString("homeCity"));
		city=jo.getString("homeCity");
		birthday=jo.getLong("birthday");
		String hobby=jo.getString("hobby");
		selected=new int[4][6];
		if(hobby.length()>0){
			String[] hobbyStrings=hobby.split(",");
			StringBuilder sb=new StringBuilder();
			for(int i=0;i<hobbyStrings.length;i++){
				int t=Integer.parseInt(hobbyStrings[i]);
				int x=t/100;
				int y=t%100;
				selected[x][y]=1;
				sb.append(Constant.skill[x][y]).append(",");
			}
			sb.deleteCharAt(sb.length()-1);
			tv_hobby.setText(sb.toString());
		}else{
			tv_hobby.setText("");
		}
	}
	protected void uploadSuccuess() {
		if(from==0){//注册进来的，直接进主界面
			Intent intent=new Intent(UserInfoUpdateActivity.this,MainActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
		}else{
			Intent intent=new Intent(UserInfoUpdateActivity.this,MainActivity.class);
			// CLEAR_TOP brings back an existing MainActivity in the task instead of stacking
			// another, and the extra tells it the profile changed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("userinfoupdate", true);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ib_del:exit();break;
		case R.id.ib_save:save();break;
		default:break;
		}
	}

	/**
	 * Validates the nickname, birthday and city, builds the JSON, and only then starts the
	 * request. Any exception while building it, such as an unparsable birthday, shows a message
	 * and sends nothing.
	 */
	private void save() {
		JSONObject sendData=new JSONObject();//上传的资料
		try {
			String nickname=edit_nickName.getText().toString();
			if(nickname.isEmpty()){
				Tool.ShowMessage(this, "昵称不能为空！");
				return;
			}
			String signature=edit_sign.getText().toString();
			String job=edit_profession.getText().toString();
			String company=edit_company.getText().toString();
			String school=edit_school.getText().toString();
			String birthdayStr=tv_birthday.getText().toString();
			if(birthdayStr.isEmpty()){
				Tool.ShowMessage(this, "生日不能为空！");
				return;
			}
			if(city.isEmpty()){
				Tool.ShowMessage(this, "城市不能为空！");
				return;
			}
			SimpleDateFormat format1=new SimpleDateFormat("yyyy-MM-dd");
			// Lenient parsing also accepts the unpadded text the date picker writes, such as
			// "1990-3-7".
			Date d=format1.parse(birthdayStr);
			Long birth=d.getTime();
			Calendar c=Calendar.getInstance();
			c.setTime(d);
			String month=(c.get(Calendar.MONTH)+1)+"";
			String day=c.get(Calendar.DAY_OF_MONTH)+"";
			// Encodes each set flag as row*100+column, the reverse of the decoding in initData, so
			// selected[1][3] becomes 103.
			StringBuilder hobby = new StringBuilder();
			for(int i=0;i<selected.length;i++){
				for(int j=0;j<selected[i].length;j++){
					if(selected[i][j]==1){
						hobby.append(i*100+j).append(",");
					}
				}
			}
			// Drops the trailing comma; no selection sends an empty string.
			if(hobby.length()>0){
				hobby.deleteCharAt(hobby.length()-1);
			}
			if(hobby.length()>0){
				sendData.put("hobby", hobby.toString());
			}else{
				sendData.put("hobby", "");
			}
			sendData.put("nickname",nickname);
			// Sent as the millisecond value in string form.
			sendData.put("birthday", birth.toString());
			sendData.put("signature", signature);
			sendData.put("job", job);
			sendData.put("company", company);
			sendData.put("school", school);
			sendData.put("homeCity", city);
		} catch (Exception e) {
			e.printStackTrace();
			Tool.ShowMessage(this, "资料有误，请检查后再保存");
			return;
		}
		new Thread(new ThreadUtil(handler,sendData,ThreadUtil.USERINFOUPDATE)).start();
		proDialog=Tool.getProDialog(this,"更新中，请稍后...");
		proDialog.show();
	}

	/**选择生日*/
	public void selectBirthday(View v){
		// The picker opens on the current birthday value; when it is still 0 it opens on the epoch
		// date.
		final Calendar calendar = Calendar.getInstance();
		Date date=new Date(birthday);
		calendar.setTime(date);
	 	DatePickerDialog dialog = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {   
	            @Override   
	            public void onDateSet(DatePicker view, int year, int monthOfYear,   
	                    int dayOfMonth) {   
	                tv_birthday.setText(new StringBuilder().append(year).append("-").append(monthOfYear+1).append("-").append(dayOfMonth));   
	                // Only the date fields change, so the stored instant keeps the current time of
	                // day.
	                calendar.set(year, monthOfYear, dayOfMonth);
	                birthday=calendar.getTimeInMillis();
	            }   
	    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));  
	 
	 	dialog.show();   
	}
	
	/**选择城市-CityList*/
	public void selectCity(View v){
		// The picker's answer is recognised in onActivityResult by resultCode 8, which the city
		// branch checks.
		startActivityForResult(new Intent(this,CityList.class),PHOTO_REQUEST_CUT);
	}
	
	/**选择爱好**/
	@SuppressWarnings("deprecation")
	public void selectSkill(View v){
		// The popup is as wide as the display, 350dp tall, and given the tv_hobby found under the
		// clicked view. The selected grid is handed to the popup, and save reads it back.
		Display display=getWindowManager().getDefaultDisplay();
		int width=display.getWidth();
		int height=display.getHeight();
		TextView tv_hobby=(TextView)v.findViewById(R.id.tv_hobby);
		//获得爱好的弹出式窗口
		PopupWindowCreation pwc=new PopupWindowCreation(UserInfoUpdateActivity.this,width,DensityUtil.dip2px(this, 350),tv_hobby);
		PopupWindow popupWindow=pwc.makeSkillPW(selected);
		int[] xy=new int[2];//获取ll_uu的屏幕位置
		ll_uu.getLocationOnScreen(xy);
		popupWindow.showAtLocation(ll_uu, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, height);
	}
	
	/**
	 * 长按图片列表弹出删除、设为头像的框框
	 * @param view 列表项
	 * @param position 图片在列表中的位置（不含默认项）
	 * */
	protected void alert(View view,final int position) {
		// Closes any earlier menu so only one is open at a time.
		if(popupWindow!=null){
			popupWindow.dismiss();
		}
		View contentView=LayoutInflater.from(this).inflate(R.layout.set_headpic_del, null);
		Button btn_setheadpic=(Button)contentView.findViewById(R.id.btn_setheadpic);
		Button btn_del=(Button)contentView.findViewById(R.id.btn_del);
		if(view==null){
			Tool.ShowMessage(this, "还没加载完毕，请稍后");
		}else{
			btn_setheadpic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// position leaves out the placeholder, so +1 turns it into a dataList index.
					if(headpicPos==position+1){
						Tool.ShowMessage(UserInfoUpdateActivity.this, "该图片已经是头像");
					}else{
						temPos=position+1;
						// Crops the chosen image; onActivityResult then swaps it in as the avatar
						// at temPos.
						File tempFile=new File(dataList.get(temPos));
						crop(Uri.fromFile(tempFile));
						hlvImageAdapter.notifyDataSetChanged();//为选中项变色作准备
					}
					popupWindow.dismiss();
				}
			});//btn_setheadpic按钮点击
			
			btn_del.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(headpicPos==position+1){//location从0开始
						Tool.ShowMessage(UserInfoUpdateActivity.this, "头像不能被删除！");
					}else{
						// Positions below addList.size() are this session's additions; the rest
						// are originals that must be deleted on the server.
						if(position>=addList.size()){//该图已存在，操作时访问服务器删除图片
							// Maps the position among the originals still shown back to an index
							// in ffList by stepping over the entries already in delList, which is
							// kept in ascending order: each one at or below the index moves it on.
							// Example: ffList has 4 images and delList is [0, 2]; deleting the
							// second remaining original gives 1, which passes 0 and becomes 2,
							// then passes 2 and becomes 3.
							int index=(position-addList.size());//计算出原始加载的图片中是哪张被删除
							for(int i=0;i<delList.size();i++){//计算出编号
								if(index>=delList.get(i)){
									index++;
								}
							}
							// Removing an image left of the avatar shifts the avatar one place
							// left.
							if(headpicPos>position+1){
								headpicPos--;//重置头像位置
								hlvImageAdapter.setHeadpic(headpicPos);
							}
							// Sorting keeps the order that the index mapping above relies on.
							delList.add(index);
							Collections.sort(delList);
						}else{//不需要访问服务器
							// addList mirrors dataList positions 1 onward, so the same position
							// removes the matching path.
							addList.remove(position);
							if(headpicPos>position+1){
								headpicPos--;//重置头像位置,不存在头像被删的情况
							}
							hlvImageAdapter.setHeadpic(headpicPos);
						}
						// +1 skips the placeholder.
						dataList.remove(position+1);//1 是有默认的
						hlvImageAdapter.notifyDataSetChanged();
					}
					popupWindow.dismiss();
				}
			});//btn_del按钮点击
			ScaleAnimation sa=new ScaleAnimation(0,1,0,1);
			sa.setDuration(300);
			popupWindow=new PopupWindow(contentView, DensityUtil.dip2px(this,200), DensityUtil.dip2px(this,100));
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popupWindow.setOutsideTouchable(true);
			// Anchored at the pressed item's left edge, at a y offset equal to its height.
			popupWindow.showAtLocation(view, Gravity.TOP|Gravity.LEFT, view.getLeft(), view.getHeight());
			contentView.startAnimation(sa);
		}
	}
	
	/** 将文件上传到服务器*/
	private void uploadFiles() {
		try{
			// An avatar is required before any photo is sent.
			if(headpicPos==-1){
				Tool.ShowMessage(this, "您还没选择头像，长按进行头像设置吧");
				proDialog.dismiss();
				return;
			}
			if(proDialog==null||!proDialog.isShowing()){
				proDialog=Tool.getProDialog(this);
				proDialog.show();
			}
			// Built in this order: deletion entries with no file, then one entry per new image,
			// then an optional avatar entry for an existing image.
			ArrayList<FormFile> ffUpload=new ArrayList<FormFile>();
			for(int i=0;i<delList.size();i++){
				Log.d("delList","删除第"+String.valueOf(delList.get(i)) + "张照片");
				// A deletion entry holds only the server index of the removed original.
				FormFile ff=new FormFile(null, ffList.get(delList.get(i)).getIndex(), false);
				ffUpload.add(ff);
			}
			ArrayList<FormFile> ffListTemp=new ArrayList<FormFile>();
			for(int i=0;i<ffList.size();i++){
				FormFile ff=ffList.get(i);
				if(!delList.contains(i)){//没被删除则加到临时列表里以准备索引加位置
					ffListTemp.add(ff);
				}
			}
			// The kept originals in the order the strip shows them, after the new images.
			List<FormFile> kept=new ArrayList<FormFile>(ffListTemp);
			// Each new image takes the first gap in the index sequence, and inserting it there
			// fills that gap for the next one. For kept indexes [0, 2], the first new image gets 1
			// and the list becomes [0, 1, 2], so the next gets 3.
			for(int i=0;i<addList.size();i++){
				int index=addPosition(ffListTemp);
				Log.d("addList","增加到第"+index+"个位置");
				FormFile ff=new FormFile(new File(addList.get(i)), index, false);
				ffUpload.add(ff);
				ffListTemp.add(index, ff);
			}
			// An empty headpic means no crop happened this session, so no avatar data is sent.
			if(!headpic.isEmpty()){
				// The avatar is a new image. Its entry sits after the deletion entries, so with 2
				// deletions and the avatar at position 1 it is ffUpload[2], which is marked and
				// given the cropped file.
				if(headpicPos<=addList.size()){
					FormFile ff=ffUpload.get(headpicPos-1+delList.size());
					ff.setIsAvatar(true);
					ff.setFile(new File(headpic));
				}else{
					// The avatar is an existing image, so a separate avatar entry is sent with
					// that image's server index. It is a kept original, counted after the new
					// images on the strip.
					FormFile headff=new FormFile(new File(headpic), kept.get(headpicPos-1-addList.size()).getIndex(), true);
					ffUpload.add(headff);
				}
			}
			// Removes the first deletion entries, one per i below both list sizes, so
			// min(delList.size(), addList.size()) of them go. For example, 3 deletions and 1
			// addition drop the entry for the smallest deleted index.
			for(int i=0;i<delList.size();i++){
				if(addList.size()>i){
					ffUpload.remove(0);
				}
			}
			FormFile[] ffArray=new FormFile[ffUpload.size()];
			FormFile[] ffArray1=ffUpload.toArray(ffArray);
			// Deletion entries have no file and are skipped; every other file is replaced by its
			// compressed copy.
			for(int i=0;i<ffArray1.length;i++){//将所有的 file 进行压缩
				Log.i("FormFile_index",ffArray1[i].getIndex()+"");
				FormFile ff=ffArray1[i];
				File f=ff.getFile();
				if(f==null){
					continue;//删除项没有文件
				}
				Log.v(TAG, "第"+i+"张照片开始压缩");
				File cf=compress(f);//压缩
				ff.setFile(cf);
				Log.d("uploadafile_path",ff.getFile().getPath());
			}
			// Runs off the main thread; photoHandler dismisses the dialog and handles the outcome.
			new Thread(new UploadFileThread(photoHandler,ffArray1)).start();
		}catch (Exception e) {
			e.printStackTrace();
			Tool.ShowMessage(this, "OMGD,阁下一下子把我整懵了~");
			proDialog.dismiss();
		}
	}
	
	/**将图片压缩后存到压缩缓存目录，没有存储卡时返回null*/
	private File compress(File f) throws IOException {
		File file=null;
		if(Tool.hasSdcard()){
			// Swaps the last segment of the image cache path for "compress", so for a subdir of
			// the form a/b the copies go to a/compress, which onDestroy clears.
			String cPath=ImageManager2.DISK_CACHE_SUBDIR.substring(0,ImageManager2.DISK_CACHE_SUBDIR.lastIndexOf("/"))+"/"+COMPRESS;
			File cf=DiskLruCache.getDiskCacheDir(this, cPath);
			String desPath=cf.getPath()+File.separator+ImageTools.getImageName()+".jpg";
			file=ImageTools.getimage(this, f.getPath(), desPath);//通过这句话，将file压缩缩小到cache指定位置
			Log.d("f_path",file.getPath());
		}else{
			Tool.ShowMessage(this, "未找到存储卡，无法存储照片！");
		}
		return file;
	}
	
	/**初始化监听相关*/
	private void initListener(){
		
		hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the add item; any other position opens the viewer.
				if(position==0){
					// Equals 8 minus the image count, since dataList also holds the placeholder;
					// with 5 images dataList has 6 entries and 3 more may be picked.
					int remind=8-dataList.size()+1;//可剩
					if(remind!=0){//说明未超过最大值			
						Intent intent=new Intent(UserInfoUpdateActivity.this,SelectPicPopupWindow.class);
						Bundle bundle=new Bundle();
						bundle.putInt("remind", remind);//将还要选中的照片张数传过去
						intent.putExtras(bundle);
						startActivityForResult(intent,0);	
					}else{
						Tool.ShowMessage(UserInfoUpdateActivity.this, "您已经有8照片了，不能再添加了");
					}
					
				}else{
					Intent intent=new Intent(UserInfoUpdateActivity.this,PhotoesScanActivity.class);
					// The viewer gets only the images, so startItem position-1 indexes them
					// directly; the placeholder is put back after startActivity has taken the
					// list.
					dataList.remove(0);
					intent.putStringArrayListExtra("imgList", dataList);//要浏览的图片列表
					intent.putExtra("startItem", position-1); //初始化点击图片的显示位置
					startActivity(intent);
					overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
					dataList.add(0, "default");
				}
			}
		});
		
		hListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Long-pressing the add item does nothing; position-1 drops the placeholder.
				if(position!=0){
					alert(view,position-1);
				}
				return false;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// Only the crop result is matched on requestCode; picker and city results are told apart
		// by their resultCode.
		if(resultCode==RESULT_OK){
			if (requestCode == PHOTO_REQUEST_CUT) { // 裁剪完毕 
				if(imageUri==null){
					return;
				}
				// The cropped file replaces the image at temPos on the strip, while addList and
				// ffList keep the source path.
				headpic=headpicPath;
				dataList.set(temPos, headpic);
				headpicPos=temPos;
				hlvImageAdapter.setHeadpic(headpicPos);
				hlvImageAdapter.notifyDataSetChanged();
			}
		}else if(resultCode==SelectPicPopupWindow.REQUEST_CODE_PICK_IMAGE){//自己的图库(多张)
			// Picked images go in front of the existing ones in both lists, so an avatar moves
			// right by the number added.
			ArrayList<String> tDataList=(ArrayList<String>)data.getExtras().getSerializable("dataList");			
			if(tDataList!=null){
				dataList.addAll(1, tDataList);
				addList.addAll(0, tDataList);
				if(headpicPos!=-1){
					headpicPos=headpicPos+tDataList.size();//重置头像位置
				}
				hlvImageAdapter.setHeadpic(headpicPos);
				hlvImageAdapter.notifyDataSetChanged();
			}
		}else if(resultCode==SelectPicPopupWindow.REQUEST_CODE_CAPTURE_CAMEIA){//默认图库(1张)
			final String image=data.getStringExtra("image");
			if(!image.isEmpty()){
				proDialog = Tool.getProDialog(this, "图片处理中,请稍后...");
				proDialog.show();	
				// Rotation runs after a one-second delay on the main thread, behind the progress
				// dialog, and then inserts the image at the front like a multi-pick.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ImageTools.rotaingImage(UserInfoUpdateActivity.this,image);//修正角度
						dataList.add(1, image);
						addList.add(0, image);
						if(headpicPos!=-1){
							headpicPos=headpicPos+1;//重置头像位置
						}
						hlvImageAdapter.setHeadpic(headpicPos);
						hlvImageAdapter.notifyDataSetChanged();
						proDialog.dismiss();
					}
				}, 1000);
			}
		}else if(resultCode==8){
			// City picker result, sent with resultCode 8.
			city=data.getStringExtra("city");
			tv_city.setText(city);
		}
	}
	
	private void crop(Uri uri) {
		if(Tool.hasSdcard()){
			// Crops are written to a "headpic" folder beside the image cache. The fixed file name
			// means each crop overwrites the previous one.
			String hPath=ImageManager2.DISK_CACHE_SUBDIR.substring(0,ImageManager2.DISK_CACHE_SUBDIR.lastIndexOf("/"))+"/"+"headpic";
			File cf=DiskLruCache.getDiskCacheDir(UserInfoUpdateActivity.this, hPath);
			headpicPath=cf.getPath()+File.separator+PHOTO_FILE_NAME;
			final String IMAGE_FILE_LOCATION="file:///"+headpicPath; 
			imageUri=Uri.parse(IMAGE_FILE_LOCATION);
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);   // 裁剪框比例  
			intent.putExtra("aspectY", 1);    
			// Square output of 310dp converted to pixels, matching the 1:1 aspect.
			intent.putExtra("outputX", DensityUtil.dip2px(this, width));   // 输出图片大小  
			intent.putExtra("outputY", DensityUtil.dip2px(this, width));   
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			// With return-data false the image is written to imageUri instead of coming back
			// inside the result intent.
			intent.putExtra("return-data", false); 
			intent.putExtra("output", imageUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true); // no face detection  
			startActivityForResult(intent, PHOTO_REQUEST_CUT);
		}else{
			Tool.ShowMessage(this, "未找到存储卡，无法存储照片！");
		}

	}
	/**
	 * Returns the first i whose entry index is not i, or the list size when indexes run 0, 1, 2
	 * without a gap; for indexes [0, 1, 3] it returns 2.
	 */
	private int addPosition(List<FormFile> ffListTemp) {
		int i=0;
		for(i=0;i<ffListTemp.size();i++){
			FormFile ff=ffListTemp.get(i);
			if(ff.getIndex()!=i){
				break;
			}
		}
		return i;
	}
	@Override
	protected void onDestroy() {
		// Deletes the compressed upload copies, then reopens the shared image disk cache with a 20
		// MB limit (20971520 bytes).
		super.onDestroy();
		//清空压缩发送文件夹
		String path=ImageManager2.DISK_CACHE_SUBDIR.substring(0,ImageManager2.DISK_CACHE_SUBDIR.lastIndexOf("/"))+"/"+COMPRESS;
		File cacheDir=DiskLruCache.getDiskCacheDir(this, path);
		try {
			FileUtil.deletefile(cacheDir.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		//重新打开图片磁盘缓存，大小为20M
		path=ImageManager2.DISK_CACHE_SUBDIR;
		cacheDir=DiskLruCache.getDiskCacheDir(this, path);
		ImageManager2.from(this).mDiskCache=DiskLruCache.openCache(this, cacheDir, 20*1024*1024);
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event opens the confirm dialog; repeated events go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 *弹出确认放弃更新的对话框.
	 */
	private void exit() {
		// On confirm, a profile edit just closes, while a registration visit goes on to
		// MainActivity; "no" only closes the dialog.
		new iphoneDialogBuilder(this)
			.setMessage(getString(R.string.abandon_update))	
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(from==1){
						finish();
						overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
					}else{
						Intent intent=new Intent(UserInfoUpdateActivity.this,MainActivity.class);						
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
					}
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
			}).show();
	}
}
