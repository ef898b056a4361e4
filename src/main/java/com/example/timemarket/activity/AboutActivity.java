/*
 * Runs an about screen whose update button fetches version info from a server on a worker thread
 * and, if the installed version name differs, offers to download and install a new package. Worker
 * threads never touch views. They post Message codes to the shared handler, which dismisses the
 * progress dialog and then shows a toast, opens the update dialog or starts installation. Fields
 * such as info and pd are written on worker threads and read in the handler, so info must be set
 * before GET_INFO_SUCCESS is sent. The version check must come before the update dialog, because
 * the download reads info.getApkurl().
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.fiker.lib.iphoneDialog.iphoneDialogBuilder;

import com.example.timemarket.R;
import com.example.timemarket.bean.UpdateInfo;
import com.example.timemarket.common.DownLoadUtil;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.Tool;
import com.example.timemarket.common.UpdateInfoParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class AboutActivity extends Activity implements View.OnClickListener {
    /**
     * Message.what codes posted to handler; each value must stay distinct, since the switch in
     * handleMessage picks the action by value alone.
     */
    private static final int DOWNLOAD_ERROR = 17;
    private static final int DOWNLOAD_SUCCESS = 16;
    private static final int GET_INFO_SUCCESS = 10;
    private static final int IO_ERROR = 14;
    private static final int PROTOCOL_ERROR = 13;
    private static final int SERVER_ERROR = 11;
    private static final int SERVER_URL_ERROR = 12;
    private static final String TAG = "AboutActivity";
    private static final int XML_PARSE_ERROR = 15;
    private Button btn_checkupdate;
    private long endTime;
    private ImageButton ib_back;
    private UpdateInfo info;
    private ProgressDialog pd;
    private Dialog proDialog;
    private long startTime;
    private TextView tv_service;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs the activity,
     * the main thread, so handleMessage can safely show toasts and dialogs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every code, so the spinner shown by the update button closes whatever the
            // outcome.
            AboutActivity.this.proDialog.dismiss();
            switch (msg.what) {
                case GET_INFO_SUCCESS:
                    String serverversion = AboutActivity.this.info.getVersion();
                    String currentversion = AboutActivity.this.getVersion();
                    // Plain string equality of versionName against the server value decides:
                    // installed "1.0" against server "1.1" differ and open the dialog, and any
                    // mismatch opens it, whichever side is higher.
                    if (currentversion.equals(serverversion)) {
                        Log.i(AboutActivity.TAG, "版本号相同");
                        Toast.makeText(AboutActivity.this.getApplicationContext(), "该版本已经是最新版", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Log.i(AboutActivity.TAG, "版本号不相同,升级对话框");
                        AboutActivity.this.showUpdateDialog();
                        return;
                    }
                case SERVER_ERROR:
                    Toast.makeText(AboutActivity.this.getApplicationContext(), "服务器内部异常", Toast.LENGTH_LONG).show();
                    return;
                case SERVER_URL_ERROR:
                    Toast.makeText(AboutActivity.this.getApplicationContext(), "服务器路径不正确", Toast.LENGTH_LONG).show();
                    return;
                case PROTOCOL_ERROR:
                    Toast.makeText(AboutActivity.this.getApplicationContext(), "协议不支持", Toast.LENGTH_LONG).show();
                    return;
                case IO_ERROR:
                    Toast.makeText(AboutActivity.this.getApplicationContext(), "I/O错误", Toast.LENGTH_LONG).show();
                    return;
                case XML_PARSE_ERROR:
                    Toast.makeText(AboutActivity.this.getApplicationContext(), "xml解析错误", Toast.LENGTH_LONG).show();
                    return;
                case DOWNLOAD_SUCCESS:
                    Log.i(AboutActivity.TAG, "文件下载成功");
                    // The download thread put the finished File in msg.obj; installApk passes it
                    // to the system package viewer.
                    File file = (File) msg.obj;
                    AboutActivity.this.installApk(file);
                    return;
                case DOWNLOAD_ERROR:
                    Toast.makeText(AboutActivity.this.getApplicationContext(), "下载数据异常", Toast.LENGTH_LONG).show();
                    AboutActivity.this.loadMainUI();
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        init();
        requestData();
        test();
    }

    private void init() {
        initViews();
        initData();
    }

    private void initData() {
    }

    private void requestData() {
    }

    /**
     * All three clickable views route to this activity's onClick, which switches on the view id.
     */
    private void initViews() {
        this.btn_checkupdate = (Button) findViewById(R.id.btn_checkupdate);
        this.ib_back = (ImageButton) findViewById(R.id.ib_back);
        this.tv_service = (TextView) findViewById(R.id.tv_service);
        this.tv_service.setOnClickListener(this);
        this.btn_checkupdate.setOnClickListener(this);
        this.ib_back.setOnClickListener(this);
    }

    protected void receiveDataSuccuess(JSONObject jo) throws JSONException {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                return;
            case R.id.tv_service:
                Intent intent = new Intent(this, ServiceActivity.class);
                startActivity(intent);
                // Called right after startActivity so the enter and exit animations apply to this
                // transition.
                overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
                return;
            case R.id.btn_checkupdate:
                // The check runs off the main thread because HttpURLConnection blocks and Android
                // refuses network calls on the main thread; the spinner is shown right after the
                // thread starts.
                new Thread(new CheckVersionTask()).start();
                this.proDialog = Tool.getProDialog(this);
                this.proDialog.show();
                return;
            default:
                return;
        }
    }

    private void test() {
    }

    /**
     * Performs the blocking version request and reports each handled outcome as one Message to
     * handler, with a separate code for each caught exception type.
     */
    private class CheckVersionTask implements Runnable {
        CheckVersionTask() {
        }

        @Override
        public void run() {
            // The "autoupdate" key defaults to true when absent; when it is false, the task waits
            // two seconds and calls loadMainUI, then still goes on with the check below.
            SharedPreferences config = AboutActivity.this.getSharedPreferences("config", MODE_PRIVATE);
            boolean autoupdate = config.getBoolean("autoupdate", true);
            if (!autoupdate) {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AboutActivity.this.loadMainUI();
            }
            // Taken here so the measured time covers the connection, the response and the parse.
            AboutActivity.this.startTime = System.currentTimeMillis();
            Message msg = Message.obtain();
            try {
                // The endpoint comes from PropertiesUtils under the key "checkVersion"; a
                // malformed value surfaces as MalformedURLException.
                String serverurl = PropertiesUtils.getApi("checkVersion");
                URL url = new URL(serverurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Bounds only the time to establish the connection, to 5000 ms.
                conn.setConnectTimeout(5000);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    // info is assigned on this thread before the success message is posted, and
                    // posting through the handler's queue makes the value visible when the handler
                    // reads getVersion.
                    AboutActivity.this.info = UpdateInfoParser.getUpdateInfo(is);
                    is.close();
                    conn.disconnect();
                    AboutActivity.this.endTime = System.currentTimeMillis();
                    // let the check take at least two seconds
                    long resulttime = AboutActivity.this.endTime - AboutActivity.this.startTime;
                    // Worked example: a check that took 700 ms sleeps 1300 ms more, while one that
                    // took 2500 ms does not sleep at all.
                    if (resulttime < 2000) {
                        try {
                            Thread.sleep(2000 - resulttime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    msg.what = GET_INFO_SUCCESS;
                    AboutActivity.this.handler.sendMessage(msg);
                    return;
                }
                // Any status other than 200 is reported as SERVER_ERROR, with the message sent
                // before the padding sleep.
                conn.disconnect();
                msg.what = SERVER_ERROR;
                AboutActivity.this.handler.sendMessage(msg);
                AboutActivity.this.endTime = System.currentTimeMillis();
                long resulttime = AboutActivity.this.endTime - AboutActivity.this.startTime;
                if (resulttime < 2000) {
                    try {
                        Thread.sleep(2000 - resulttime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (MalformedURLException e) {
                // MalformedURLException and ProtocolException extend IOException, so their catches
                // must come before the IOException one, since Java rejects a subclass catch after
                // its superclass.
                e.printStackTrace();
                msg.what = SERVER_URL_ERROR;
                AboutActivity.this.handler.sendMessage(msg);
            } catch (ProtocolException e) {
                msg.what = PROTOCOL_ERROR;
                AboutActivity.this.handler.sendMessage(msg);
                e.printStackTrace();
            } catch (IOException e) {
                msg.what = IO_ERROR;
                AboutActivity.this.handler.sendMessage(msg);
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                // XmlPullParserException comes from UpdateInfoParser reading the response body.
                msg.what = XML_PARSE_ERROR;
                AboutActivity.this.handler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends ACTION_VIEW with the package-archive MIME type so the system installer handles the
     * file; Uri.fromFile yields a file-scheme URI for its path.
     */
    protected void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void loadMainUI() {
    }

    /**
     * Builds the prompt with iphoneDialogBuilder and prepares pd ahead of time as a horizontal
     * progress dialog, so the download thread can hand it to DownLoadUtil.getFile.
     */
    protected void showUpdateDialog() {
        AlertDialog.Builder builder = new iphoneDialogBuilder(this);
        builder.setTitle("升级提示");
        builder.setMessage("请升级版本");
        this.pd = new ProgressDialog(this);
        this.pd.setMessage("正在下载");
        this.pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(AboutActivity.TAG, "升级,下载" + AboutActivity.this.info.getApkurl());
                // The download only starts when external storage is mounted, because the file is
                // saved under its root; otherwise only a toast appears.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    AboutActivity.this.pd.show();
                    new Thread() {
                        @Override
                        public void run() {
                            String path = AboutActivity.this.info.getApkurl();
                            // The local name comes from DownLoadUtil.getFilename(path), and a null
                            // return from getFile selects DOWNLOAD_ERROR instead of
                            // DOWNLOAD_SUCCESS.
                            String filename = DownLoadUtil.getFilename(path);
                            File file = new File(Environment.getExternalStorageDirectory(), filename);
                            File downloaded = DownLoadUtil.getFile(path, file.getAbsolutePath(), AboutActivity.this.pd);
                            if (downloaded != null) {
                                Message msg = Message.obtain();
                                msg.what = DOWNLOAD_SUCCESS;
                                msg.obj = downloaded;
                                AboutActivity.this.handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = DOWNLOAD_ERROR;
                                AboutActivity.this.handler.sendMessage(msg);
                            }
                            // pd closes whether or not the download succeeded.
                            AboutActivity.this.pd.dismiss();
                        }
                    }.start();
                } else {
                    Toast.makeText(AboutActivity.this.getApplicationContext(), "sd卡不可用", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Reads versionName from the installed package info and falls back to the initial empty string
     * if the lookup throws.
     */
    private String getVersion() {
        PackageManager pm = getPackageManager();
        String versionName = "";
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            return versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return versionName;
        }
    }
}
