/*
 * Shows a user's profile from a JSON string in the "data" extra, then downloads each album photo
 * into a separate "myphotoes" disk cache and shows the photo strip once every photo has a matching
 * file there. receiveUserInfoSuccuess fills the text fields, receivePhotoesSuccuess builds the
 * per-photo lists and path_index in album order, and downloadAlbums starts the loads and a timer
 * that checks the cache folder on the main thread. The update button stays disabled until that
 * check succeeds, because update() pairs the same cached files with the FormFile entries. The
 * shared ImageManager2 disk cache is pointed at the folder on start; onDestroy deletes the folder
 * and points the cache back.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.adapter.MyPhotowallAdapter;
import com.example.timemarket.bean.FormFile;
import com.example.timemarket.common.ConstellationUtil;
import com.example.timemarket.common.DiskLruCache;
import com.example.timemarket.common.FileUtil;
import com.example.timemarket.common.ImageManager2;
import com.example.timemarket.common.TimeUtil;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.Constant;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.renvanix.ui.HorizontalListView;

/**
 * 我的主页
 */
public class MyHomepageActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "MyHomepageActivity";
	private ImageButton ib_back,ib_update;
	private HorizontalListView hlv_photoeswall;
	private TextView tv_nickName;
	private TextView tv_sign,tv_profession,tv_company,tv_school,tv_city,tv_hobby;
	private ProgressBar pb;
	private List<String> albumList = new ArrayList<String>();
	/**
	 * Full-size URLs in album order; tapping strip item n opens PhotoesScanActivity at n over this
	 * list, and path_index keys are cut from these URLs.
	 */
	private List<String> albumBigList = new ArrayList<String>();
	/**
	 * One FormFile per photo, holding its id and whether state 2 marks it as the avatar; update()
	 * attaches each photo's cached file before passing the list on.
	 */
	List<FormFile> ffList = new ArrayList<FormFile>();
	/**
	 * Birthday in milliseconds as received, passed unchanged to the update screen.
	 */
	long birthday;
	/**
	 * Comma-separated hobby codes as received, sent on as "hobbyselected" while the screen shows
	 * their names.
	 */
	String hobby;
	
	/**
	 * Maps the cache key taken from each photo's original URL to that photo's position in the
	 * album, so the strip and update() can put cached files back into album order. A repeated
	 * key keeps the later position.
	 */
	Map<String,Integer> path_index = new HashMap<String,Integer>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myhomepage);
		init();
	}

	/**
	 * The cache must be switched before initData runs, because initData ends up starting the
	 * downloads.
	 */
	private void init() {
		initViews();
		initPath();
		initData();
	}

	private void initViews() {
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_update = (ImageButton) findViewById(R.id.ib_update);
		hlv_photoeswall = (HorizontalListView) findViewById(R.id.hlv_photowall);
		pb = (ProgressBar) findViewById(R.id.pb);
		ib_back.setOnClickListener(this);
		ib_update.setOnClickListener(this);
		ib_update.setEnabled(false);
	}
	
	private void initPath() {
		String path = ImageManager2.DISK_CACHE_SUBDIR+ File.separator+"myphotoes";
		File cacheDir = DiskLruCache.getDiskCacheDir(this, path);
		// Points the shared ImageManager2 at a 10 MB cache in its own subfolder, so the folder
		// holds only this screen's photos and its file count can be compared with the photo count.
		ImageManager2.from(this).mDiskCache = DiskLruCache.openCache(this, cacheDir, 10 * 1024 * 1024);
		ImageManager2.from(this).clearCache();
	}

	private void initData() {
		try {
			// A missing key, bad number or unmatched URL thrown while filling the screen lands in
			// the catch, which closes the activity.
			JSONObject jo = new JSONObject(getIntent().getStringExtra("data"));
			receiveUserInfoSuccuess(jo);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	protected void receiveDataSuccuess(JSONObject jo) throws Exception {
		receiveUserInfoSuccuess(jo);
	}

	protected void receiveUserInfoSuccuess(JSONObject jo) throws Exception {
		// 初始化控件
		tv_nickName = (TextView) findViewById(R.id.tv_nickname);// 昵称
		TextView tv_age = (TextView) findViewById(R.id.tv_age);// 年龄
		TextView tv_constellation = (TextView) findViewById(R.id.tv_constellation);// 星座
		tv_sign = (TextView) findViewById(R.id.tv_signature);// 签名
		tv_profession = (TextView) findViewById(R.id.tv_profession);// 职业
		tv_company = (TextView) findViewById(R.id.tv_company);// 公司
		tv_school = (TextView) findViewById(R.id.tv_school);// 学校
		tv_city = (TextView) findViewById(R.id.tv_city);// 家乡
		tv_hobby = (TextView) findViewById(R.id.tv_hobby);// 技能爱好
		// 昵称
		tv_nickName.setText(jo.getString("nickname"));
		// 年龄
		long l = jo.getLong("birthday");
		Date date = new Date(l);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String birth = sdf.format(date);
		String[]birtharray = birth.split("-");
		Calendar calendar = Calendar.getInstance();
		int nowyear = calendar.get(Calendar.YEAR);
		int year = Integer.parseInt(birtharray[0]);
		int month = Integer.parseInt(birtharray[1]);
		int day = Integer.parseInt(birtharray[2]);
		// Age in full years: one less while this year's birthday is still to come.
		int age = nowyear-year;
		if (TimeUtil.beforeBirthday(date)) age--;
		String s = String.valueOf(age);
		tv_age.setText(new StringBuilder(s).toString());// 年龄
		// 星座
		String constellation =ConstellationUtil.getConstellation(month, day);
		tv_constellation.setText(constellation);
		// 个性签名
		tv_sign.setText(jo.getString("signature"));// 签名
		// 职业
		tv_profession.setText(jo.getString("job"));//职业
		// 公司
		tv_company.setText(jo.getString("company"));//公司
		// 学校
		tv_school.setText(jo.getString("school"));//学校
		// 家乡
		tv_city.setText(jo.getString("homeCity"));
		// Kept as a long so update() sends the exact value rather than the formatted age.
		birthday = jo.getLong("birthday");
		// 技能爱好
		hobby = jo.getString("hobby");
		if(hobby.length()>0){
			String[]array = hobby.split(",");
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<array.length;i++){
				// Each code packs two indexes: 203 gives x = 2 and y = 3, so the name shown is
				// Constant.skill[2][3].
				int integer = Integer.parseInt(array[i]);
				int x = integer/100;
				int y = integer%100;
				sb.append(Constant.skill[x][y]).append(",");
			}
			// Removes the comma left after the last name.
			sb.deleteCharAt(sb.length()-1);
			tv_hobby.setText(sb.toString());
		}else{
			tv_hobby.setText("");
		}

		receivePhotoesSuccuess(jo);
	}

	// 获取相册数据
	protected void receivePhotoesSuccuess(JSONObject jo) throws Exception {
		JSONArray photoes = jo.getJSONArray("photoes");
		for (int i = 0; i < photoes.length(); i++) {
			JSONObject photo = (JSONObject) photoes.get(i);
			int index = photo.getInt("id");
			boolean isAvatar = photo.getInt("state") == 2;
			String url = photo.getString("imageUrl");// 原图
			String mediumUrl = photo.getString("urlMedium");// 小图
			//替换“\\”为“/”
			url = url.replace("\\", "/");
			mediumUrl = mediumUrl.replace("\\", "/");
			//create listview data source
			albumList.add(mediumUrl);
			albumBigList.add(url);
			
			FormFile ff = new FormFile(null, index, isAvatar);
			ffList.add(ff);
			
			//重复的key只保存一份
			Log.v("url,i", url+","+i);
			// The key is the part of the full URL after the folder name plus one separator
			// character ("timemart-album" is 14 characters, so 15 are skipped; "timemart-avatar"
			// is 15, so 16), up to the first "?". A URL with no "?" makes substring throw, which
			// closes the activity through initData.
			int start = url.indexOf("timemart-album");
			if(start == -1){
				start = url.indexOf("timemart-avatar")+16;
			}else{
				start += 15;
			}
			String key = url.substring(start , url.indexOf("?"));
			// The list position i is stored, not the photo id, so matched files map straight back
			// to list slots.
			path_index .put(key,i);
			Log.e("key,i", key+","+i);
		}
		downloadAlbums();
	}

	private void downloadAlbums() {
		// A tap passes the whole full-size list and the tapped position.
		hlv_photoeswall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyHomepageActivity.this, PhotoesScanActivity.class);
				intent.putExtra("imgList", (Serializable) albumBigList);
				intent.putExtra("startItem",position);
				startActivity(intent);
				overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			}
		});
		
		pb.setVisibility(ProgressBar.VISIBLE);
		for(int i=0;i<albumBigList.size();i++){
			// These ImageViews are never added to a layout; what the screen uses is the files the
			// loads write into the cache folder.
			ImageManager2.from(this).displayImage(new ImageView(this), albumBigList.get(i), -1);
		}
		
		count = 0;
		timer = new Timer();
		saveHandler = new Handler();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				saveHandler.post(runnableUi);//一直尝试刷新图片，直至缓存文件=原图长度，报错后停止尝试
				// With a 2000 ms delay and a 500 ms period, tick k tests k*500+2000 >= 15000,
				// first true at k = 26, about 15 s in, so runnableUi is posted 27 times before
				// runnableError; an earlier match cancels the timer and no error is posted.
				if(count++*500+2000>=15000){
					timer.cancel();
					saveHandler.post(runnableError);
				}
			}
		}, 2000, 500);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.ib_update:
			update();
			break;
		}
	}

	/**
	 * Sends the shown texts, the raw birthday, the hobby codes and the strip height to
	 * UserInfoUpdateActivity, plus the FormFile list with files attached.
	 */
	private void update() {
		Intent intent = new Intent(this,UserInfoUpdateActivity.class);
		intent.putExtra("from", 1);
		intent.putExtra("nickName", tv_nickName.getText().toString().trim());//昵称
		intent.putExtra("birthday", birthday);//生日
		intent.putExtra("sign", tv_sign.getText().toString().trim());//个性签名
		intent.putExtra("profession", tv_profession.getText().toString().trim());//职业
		intent.putExtra("company", tv_company.getText().toString().trim());//公司
		intent.putExtra("school", tv_school.getText().toString().trim());//学校
		intent.putExtra("city", tv_city.getText().toString().trim());//城市
		intent.putExtra("hobby", tv_hobby.getText().toString().trim());//爱好
		intent.putExtra("hobbyselected", hobby);//选中的爱好
		intent.putExtra("height", hlv_photoeswall.getHeight());
		
		File[] cachefiles = DiskLruCache.getDiskCacheDir(this,ImageManager2.DISK_CACHE_SUBDIR+File.separator+"myphotoes").listFiles();
		// Fewer files than photos means the downloads have not all finished.
		if(cachefiles.length>=albumBigList.size()){
			// FormFile i receives the file for photo i. A file without a match stops the whole
			// update with a wait message.
			File[]files = inAlbumOrder(cachefiles);
			if(files==null){
				Tool.ShowMessage(this, "图片缓存中，请稍后...");
				return;
			}
			for(int i=0;i<files.length;i++){
				FormFile ff = ffList.get(i);
				ff.setFile(files[i]);
			}
			
			// Wraps ffList in a one-element list so it fits putParcelableArrayList; the receiver
			// finds the FormFile list at index 0.
			ArrayList list = new ArrayList<List<FormFile>>();
			list.add(ffList);
			
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("ffList", list);
			
			intent.putExtra("bundle", bundle);
			
			//更新
			startActivity(intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
		}else {
			Tool.ShowMessage(this, "您的网络不给力哦，请重新进入我的主页");
		}
	}
	
	/**
	 * Places each cached file at its photo's album index, so that file i is photo i. The cache file
	 * name after "cache_" must contain one of the path_index keys; null when a file has no match.
	 */
	private File[] inAlbumOrder(File[] cachefiles) {
		// Sized by the file count; with exactly one file per photo, positions 0 to n-1 are each
		// filled once.
		File[]files = new File[cachefiles.length];
		for(int i=0;i<cachefiles.length;i++){
			File f = cachefiles[i];
			String path = f.getPath();
			// Takes everything after the first "cache_" in the full path.
			String key = path.substring(path.indexOf("cache_")+"cache_".length());
			
			int index = -1;
			
			Iterator<Map.Entry<String, Integer>> iter =path_index.entrySet().iterator();
	        while (iter.hasNext()) {
	            Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iter.next();
	            // Containment, not equality, is tested and the scan does not stop, so when several
	            // keys are contained the last one in HashMap iteration order sets the index.
	            if(key.contains(entry.getKey())){
	            	index = entry.getValue();
	            }
	        }
			if(index==-1){
				return null;
			}
			// A later file matching the same index replaces the earlier one.
			files[index]=f;
		}
		return files;
	}
	
	/**
	 * Tick counter, advanced on the Timer thread and reset before each timer start.
	 */
	int count=0;
	/**
	 * The Timer runs its task on its own thread; saveHandler, created on the main thread in
	 * downloadAlbums, moves each check onto that thread so views can be changed.
	 */
	Timer timer ;
	Handler saveHandler ;
	
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			// The same folder that initPath gave to the cache.
			File[]cachefiles = DiskLruCache.getDiskCacheDir(MyHomepageActivity.this,ImageManager2.DISK_CACHE_SUBDIR+File.separator+"myphotoes").listFiles();
			
			// The adapter is shown only when the file count equals the photo count and each file
			// matches its photo. Until then each tick does nothing. The strip is in album order,
			// the order of albumBigList that a tap opens.
			File[]files = cachefiles.length==albumBigList.size() ? inAlbumOrder(cachefiles) : null;
			if(files!=null){
				// Stops further ticks once the strip can be shown.
				timer.cancel();
				List<String> displayImages = new ArrayList<String>();
				for(int i=0;i<files.length;i++){
					displayImages.add(files[i].getPath());
				}
				// Paths of the cached files in album order, sized to the strip's current height.
				MyPhotowallAdapter adapter = new MyPhotowallAdapter(MyHomepageActivity.this, displayImages, hlv_photoeswall.getHeight());
				hlv_photoeswall.setAdapter(adapter);
				pb.setVisibility(ProgressBar.GONE);
				// Enabling the button also tells runnableError that the photos are shown.
				ib_update.setEnabled(true);
			}
		}
	};
	
	Runnable runnableError = new Runnable() {
		public void run() {
			// The last tick may have shown the photos already.
			if (ib_update.isEnabled()) {
				return;
			}
			Tool.ShowMessage(MyHomepageActivity.this, "您的网络不给力哦，请重新进入我的主页");
			pb.setVisibility(ProgressBar.GONE);
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//timer非空判断
		if(timer != null){
			timer.cancel();
		}
		//删除myphotoes文件夹
		String path =ImageManager2.DISK_CACHE_SUBDIR+ File.separator+"myphotoes";
		File cacheDir = DiskLruCache.getDiskCacheDir(this, path);
		try {
			// Deletes the downloaded photos; a failure is only logged.
			FileUtil.deletefile(cacheDir.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 恢复大缓存
		path = ImageManager2.DISK_CACHE_SUBDIR;
		cacheDir = DiskLruCache.getDiskCacheDir(this, path);
		// Points the shared cache back at the base folder with 20 MB, so other screens use it
		// again.
		ImageManager2.from(this).mDiskCache = DiskLruCache.openCache(this, cacheDir, 20 * 1024 * 1024);
	}
}
