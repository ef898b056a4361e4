/*
 * Signs a user in with a phone number and password. startLogin validates the input, hashes the
 * password with SHA-1 and posts it through ThreadUtil LOGIN. handler passes a successful reply to
 * receiveDataSuccuess, which stores the token and user id, subscribes to the push channels and
 * posts the installation id through ThreadUtil PUSH. pushHandler then calls receivePushSuccuess,
 * which starts the chat login, saves the token and opens MainActivity. Each step runs only after
 * the previous reply reports NO_ERROR, and both handlers dismiss the one proDialog created in
 * startLogin.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.util.EMLog;
import com.example.timemarket.R;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.SecurityUtil;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.constant.MyApplication;
import com.example.timemarket.threads.ThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录页面
 * 
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private Button btn_back,btn_login;
	private EditText edit_mobile,edit_pwd;
	private Dialog proDialog;
	int errorcode;
	/**
	 * sha1pwd is set in startLogin and reused as the chat password; nickname comes from the login
	 * reply.
	 */
	private String sha1pwd,nickname;
	private TextView tv_forget;
	// save userId and token
	public static int userId;
	public static String token;
	/**
	 * 程序初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		init();
	}

	/**
	 * 系统初始化
	 */
	private void init() {
		initViews();
	}

	/**
	 * 初始化组件
	 */
	private void initViews() {
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_login = (Button) findViewById(R.id.btn_login);
		edit_mobile=(EditText)findViewById(R.id.edit_mobile);
		edit_pwd=(EditText)findViewById(R.id.edit_pwd);
		tv_forget=(TextView)findViewById(R.id.tv_forget);
		//设置登陆事件监听器
		btn_login.setOnClickListener(this);
		tv_forget.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}
	/**
	 * 收到服务器数据时的处理
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			proDialog.dismiss();
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {
					JSONObject jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					if (error == ActionErrorCode.NO_ERROR) {
						receiveDataSuccuess(jo);
					} else {
						Tool.ShowMessage(LoginActivity.this, PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					// Here a parse failure is only logged. The dialog is already dismissed and the
					// screen stays, so the user can retry.
					e.printStackTrace();
				}
			} else {
				Tool.ShowMessage(LoginActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	/**
	 * 返回结果处理
	 */
	protected void receiveDataSuccuess(JSONObject jo) throws JSONException  {
		// getString and getInt throw when a key is missing. handler catches that, so everything
		// after the failing key is skipped even if token was already set.
		token = jo.getString("token");
		userId = jo.getInt("userid");
		SharedPreferences sp= getSharedPreferences("myinfo", Context.MODE_PRIVATE);
		// The user id is kept in the "myinfo" store, separate from the "login" store that saveData
		// writes.
		sp.edit().putInt("userid", userId).commit();
		nickname = jo.getString("nickname");
		//订阅推送频道
		PushService.setDefaultPushCallback(this, MainActivity.class);
		PushService.subscribe(this, "public", MainActivity.class);
		PushService.subscribe(this, "private", MainActivity.class);
		PushService.subscribe(this, "protected", MainActivity.class);
		// The callback sets "valid" and saves a second time, whatever e holds.
		AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
			@Override
			public void done(AVException e) {
				AVInstallation avInstallation = AVInstallation.getCurrentInstallation();
				avInstallation.put("valid", true);
				avInstallation.saveInBackground();
			}});
		JSONObject sendData = new JSONObject();
		sendData.put("deviceType","android");
		// The installation id serves as the device token. The channel string joins the three
		// subscribed names with "|".
		sendData.put("deviceToken", AVInstallation.getCurrentInstallation().getInstallationId());
		Log.d("deviceToken", AVInstallation.getCurrentInstallation().getInstallationId());
		sendData.put("channels","public|protected|private");
		new Thread(new ThreadUtil(pushHandler, sendData, ThreadUtil.PUSH)).start();
		
	}
	/**
	 * 收到服务器数据时的处理
	 */
	private Handler pushHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Same proDialog as handler dismissed; Dialog.dismiss has no effect when the dialog is
			// not showing.
			proDialog.dismiss();
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {
					JSONObject jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					if (error == ActionErrorCode.NO_ERROR) {
						receivePushSuccuess(jo);
					} else {
						Tool.ShowMessage(LoginActivity.this, PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Unlike handler, a parse failure here closes the login screen.
					finish();
				}
			} else {
				Tool.ShowMessage(LoginActivity.this, "网络不太好哦，请检查~");
			}
		}
	};
	/**
	 * 推送返回
	 * @param jo
	 * @throws JSONException
	 */
	protected void receivePushSuccuess(JSONObject jo) throws JSONException  {
		//自动登录环信
		loginHuanxin(this, sha1pwd, nickname);
		// The chat login is asynchronous, so the token is saved and MainActivity opens without
		// waiting; a chat failure only shows a message.
		saveData();
		Intent intent = new Intent(this, MainActivity.class);
		intent.addCategory(Intent.CATEGORY_HOME);  
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}
	/**
	 * onSuccess stores the chat credentials only while this is true; it starts true and nothing
	 * shown here changes it.
	 */
	static boolean progressShow = true;
	/**
	 * 自动登录环信
	 * @param context
	 * @param sha1pwd
	 * @param nickname
	 */
	public static void loginHuanxin(Context context,String sha1pwd,final String nickname){
		// Callers must pass an Activity, or this cast throws ClassCastException.
		final Activity activity = (Activity)context;
		// The chat username is the numeric userId from the last login reply (for example 42
		// becomes "42"), so receiveDataSuccuess must have run first.
		final String username = String.valueOf(userId);
        final String password = sha1pwd;
        // 调用sdk登陆方法登陆聊天服务器
        EMChatManager.getInstance().login(username, password, new EMCallBack() {

            @Override
            public void onSuccess() {
            	if(progressShow){
	                // 登陆成功，保存用户名密码
	                MyApplication.getInstance().setUserName(username);
	                MyApplication.getInstance().setPassword(password);
	                MyApplication.currentUserNick=nickname;
	                boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(MyApplication.currentUserNick);
	                if (!updatenick) {
	                    EMLog.e("LoginActivity", "update current user nick fail");
	                }
	                // The Toast is posted with runOnUiThread so it is shown on the UI thread,
	                // whichever thread calls onSuccess.
	                activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity.getApplicationContext(), "您可以正常使用聊天功能啦", Toast.LENGTH_LONG).show();
						}
					});
            	}
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
            	// onError only tells the user; the main login has already gone ahead.
            	activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Tool.ShowMessage(activity.getApplicationContext(), "聊天功能接入失败，请重新登录");
					}
				});
            
            }
        });
	}
	/**
	 * 处理登陆事件
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_back:// 退出到开始界面
			// Returns to GuideActivity and finishes this screen.
			intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.btn_login:
			// 登录
			startLogin();

			break;
		case R.id.tv_forget:// 跳转到忘记密码界面
			// This screen is finished, and FoundPwdActivity's back button starts a fresh
			// LoginActivity.
			intent = new Intent(this, FoundPwdActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		}
	}
	/**
	 * 开始登录验证
	 */
	private void startLogin() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard before any message is shown.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		
		String mobile=edit_mobile.getText().toString();
		String pwd=edit_pwd.getText().toString();
		// Empty fields are checked first so they get their own message; no request is sent.
		if(("").equals(mobile)||("").equals(pwd)){
			Tool.ShowMessage(this, "帐号或者密码不能为空，\n请输入后再登录！");
		}else{
			// A malformed number fails locally with "用户名不存在！", without contacting the server.
			if(!mobile.matches("^1[34589]\\d{9}$")){
				Tool.ShowMessage(this, "用户名不存在！");
			}else if(!pwd.matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,22}$")){
				// Reached when the password is not 6 to 22 characters drawn from letters, digits
				// and @ ! # $ % ^ & * . ~; for example "abc12" (5 characters) or any password with
				// a space.
				Tool.ShowMessage(this, "用户名或密码错误！");
			}else{
				JSONObject sendData = new JSONObject();
				try {
					// put data
					sendData.put("telephone", mobile);
					// Only the hash is sent, and it is kept for the chat login that follows.
					sha1pwd = SecurityUtil.SHA1(pwd);
					sendData.put("password", sha1pwd);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// As in FoundPwdActivity, the reply is handled on the UI thread only after
				// proDialog is assigned here.
				new Thread(new ThreadUtil(handler, sendData, ThreadUtil.LOGIN)).start();
				proDialog = Tool.getProDialog(LoginActivity.this);
				proDialog.show();
			}
		}
	}

	/**
	 * 保存登陆信息
	 */
	protected void  saveData() {
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The token comes from the static field set in receiveDataSuccuess. firstlogin is set to
		// false.
		editor.putString("token",token);
		editor.putBoolean("firstlogin", false);
		editor.commit();
	}
	/**
	 * 单击返回
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Auto-repeats of a held Back key are ignored, so only one GuideActivity is started.
			if (event.getRepeatCount() == 0) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, GuideActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		}
		return false;
	}
}
