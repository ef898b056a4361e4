/*
 * Sends every backend request as a URL-encoded form POST over HttpURLConnection. Each public
 * method only names its endpoint and hands sendData to post(), which resolves the URL through
 * PropertiesUtils, adds the token when one is set, and parses the reply. When a reply arrives,
 * callers get a JSONObject; a bad status or empty body is reported through the sendfail or
 * nulldata key instead of the server's own fields, while connection and JSON parse failures
 * propagate as exceptions.
 */
package com.example.timemarket.remote;

import com.example.timemarket.activity.LoginActivity;
import com.example.timemarket.bean.FormFile;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.UploadFilesUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * 后台接口：每个请求把sendData的字段以表单POST到对应接口，请求头带token，返回的JSON原样交给ThreadUtil
 */
public class RemoteApiImpl {
    private static final int TIME_OUT = 10 * 1000; // 超时时间

    /**
     * 非200的回应记为sendfail，空回应记为nulldata，连接失败抛出异常
     */
    private static JSONObject post(String api, JSONObject sendData) throws Exception {
        // Keys and values are UTF-8 URL-encoded and joined with &, so {"a":"x y","b":1} becomes
        // a=x+y&b=1; non-string values go through String.valueOf, and pairs come in whatever order
        // keys() yields.
        StringBuilder form = new StringBuilder();
        for (Iterator<String> it = sendData.keys(); it.hasNext(); ) {
            String key = it.next();
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(sendData.get(key)), "UTF-8"));
        }
        // openConnection does not connect yet; that happens when the body is written inside the
        // try.
        HttpURLConnection conn = (HttpURLConnection) new URL(PropertiesUtils.getApi(api)).openConnection();
        // Connecting and reading each give up after 10 seconds, and the timeout exception reaches
        // the caller.
        conn.setConnectTimeout(TIME_OUT);
        conn.setReadTimeout(TIME_OUT);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // Without a token the request still goes out, just without the header.
        if (LoginActivity.token != null) {
            conn.setRequestProperty("token", LoginActivity.token);
        }
        try {
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            // The body must be fully written and closed before getResponseCode, which sends the
            // request and reads the status.
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, including other 2xx codes, yields an object whose
                // only key is sendfail.
                return new JSONObject().put("sendfail", "服务器返回" + conn.getResponseCode());
            }
            String body = read(conn.getInputStream()).trim();
            // Whitespace-only bodies count as empty; a body that is not a JSON object makes the
            // constructor throw JSONException.
            return body.length() == 0 ? new JSONObject().put("nulldata", "服务器没有返回数据") : new JSONObject(body);
        } finally {
            // Runs on success, on the early return and when an exception escapes, so the
            // connection is released on every path.
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Bytes are collected first and decoded once at the end, so a multi-byte UTF-8 character
        // split across two 4096-byte reads still decodes correctly.
        for (int n; (n = in.read(buf)) != -1; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /**
     * Each endpoint method passes its name unchanged to post(), so renaming one changes the URL
     * requested.
     */
    public static JSONObject register(JSONObject sendData) throws Exception { return post("register", sendData); }
    public static JSONObject userLogin(JSONObject sendData) throws Exception { return post("userLogin", sendData); }
    public static JSONObject getsms(JSONObject sendData) throws Exception { return post("getsms", sendData); }
    public static JSONObject pwdreset(JSONObject sendData) throws Exception { return post("pwdreset", sendData); }
    public static JSONObject logout(JSONObject sendData) throws Exception { return post("logout", sendData); }
    public static JSONObject reqHomeData(JSONObject sendData) throws Exception { return post("reqHomeData", sendData); }
    public static JSONObject publish(JSONObject sendData) throws Exception { return post("publish", sendData); }
    public static JSONObject reqUserPorducts(JSONObject sendData) throws Exception { return post("reqUserPorducts", sendData); }
    public static JSONObject posttobuy(JSONObject sendData) throws Exception { return post("posttobuy", sendData); }
    public static JSONObject affirmWinner(JSONObject sendData) throws Exception { return post("affirmWinner", sendData); }
    public static JSONObject reqTimeSelling(JSONObject sendData) throws Exception { return post("reqTimeSelling", sendData); }
    public static JSONObject reqTimeAuction(JSONObject sendData) throws Exception { return post("reqTimeAuction", sendData); }
    public static JSONObject delrecordsell(JSONObject sendData) throws Exception { return post("delrecordsell", sendData); }
    public static JSONObject delrecordbuy(JSONObject sendData) throws Exception { return post("delrecordbuy", sendData); }
    public static JSONObject submitself(JSONObject sendData) throws Exception { return post("submitself", sendData); }
    public static JSONObject submitother(JSONObject sendData) throws Exception { return post("submitother", sendData); }
    public static JSONObject reqBuyerinfo(JSONObject sendData) throws Exception { return post("reqBuyerinfo", sendData); }
    public static JSONObject reqUserinfo(JSONObject sendData) throws Exception { return post("reqUserinfo", sendData); }
    public static JSONObject receivePhotoes(JSONObject sendData) throws Exception { return post("receivePhotoes", sendData); }
    public static JSONObject userinfoUpdate(JSONObject sendData) throws Exception { return post("userinfoUpdate", sendData); }
    public static JSONObject queryBalance(JSONObject sendData) throws Exception { return post("queryBalance", sendData); }
    public static JSONObject reqRecharge(JSONObject sendData) throws Exception { return post("reqRecharge", sendData); }
    public static JSONObject reqRechargeCount(JSONObject sendData) throws Exception { return post("reqRechargeCount", sendData); }
    public static JSONObject deposit(JSONObject sendData) throws Exception { return post("deposit", sendData); }
    /** type 0竞拍中 1中标冻结 2提现申请 3明细 */
    public static JSONObject getdetail(JSONObject sendData, int type) throws Exception { return post("detail" + type, sendData); }
    public static JSONObject push(JSONObject sendData) throws Exception { return post("push", sendData); }
    public static JSONObject reqBanner(JSONObject sendData) throws Exception { return post("reqBanner", sendData); }
    public static JSONObject welcome(JSONObject sendData) throws Exception { return post("welcome", sendData); }
    public static JSONObject feedback(JSONObject sendData) throws Exception { return post("feedback", sendData); }

    /** 上传相册图片和头像 */
    public static int uploadFile(FormFile[] files) throws IOException { return UploadFilesUtil.post(files); }
}
