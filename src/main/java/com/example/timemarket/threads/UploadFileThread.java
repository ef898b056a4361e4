/*
 * Uploads an array of FormFile in the background and posts one Message to the Handler with no data
 * bundle. what is 1 when RemoteApiImpl.uploadFile returns UploadFilesUtil.SUCCESS, -2 for any
 * other result, and -3 on IOException, matching the codes ThreadUtil uses.
 */
package com.example.timemarket.threads;

import android.os.Handler;
import android.os.Message;

import com.example.timemarket.bean.FormFile;
import com.example.timemarket.common.UploadFilesUtil;
import com.example.timemarket.remote.RemoteApiImpl;

import java.io.IOException;

/**
 * 上传文件专用线程
 */
public class UploadFileThread implements Runnable {
    private Handler handler;

    FormFile[] formFile;

    public UploadFileThread(Handler handler, FormFile[] formFile) {
        this.handler = handler;
        this.formFile = formFile;
    }

    public void run() {

        // 回应信息
        Message msg = new Message();
        try {
            int result = RemoteApiImpl.uploadFile(formFile);
            if (result == UploadFilesUtil.SUCCESS) {
                msg.what = 1;
            } else {
                msg.what = -2;
            }
        } catch (IOException e) {
            e.printStackTrace();
            msg.what = -3;
        } finally {
            // A runtime exception skips both branches, so the message then goes out with what at
            // its default 0 before the exception propagates.
            handler.sendMessage(msg);
        }
    }

}
