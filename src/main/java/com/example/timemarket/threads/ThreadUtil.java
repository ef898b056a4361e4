/*
 * Runs one server request off the UI thread and reports the outcome to a Handler as a single
 * Message. The constructor stores the Handler, the request JSON and an action code. run() passes
 * the code to request(), which maps it to one RemoteApiImpl call, then sorts the reply into
 * msg.what: -1 for "nulldata", 0 for "sendfail", 1 for normal data, -2 for no reply and -3 when an
 * exception was thrown. The message is sent from the finally block whatever the outcome.
 */
package com.example.timemarket.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.timemarket.remote.RemoteApiImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理服务器请求数据（线程）
 */
public class ThreadUtil implements Runnable {
    // action类型
    public static final int REGISTER = 0;
    /**
     * An action code with no case in request() leaves the result null, which run() reports as what
     * = -2.
     */
    public static final int LOGIN = 1;
    public static final int GETSMS = 2;
    public static final int PWDRESET = 3;
    public static final int LOGOUT = 4;
    public static final int REQHOMEDATA = 5;
    public static final int PUBLISH = 6;
    public static final int REQUSERPRODUCTS = 7;
    public static final int POSTTOBUY = 8; //比价
    public static final int AFFIRMWINNER = 9;
    public static final int REQTIMESELLING = 10;
    public static final int REQTIMEACUTION = 11;
    public static final int DELREQCORDSELL = 12;
    public static final int DELREQCORDBUY = 13;
    public static final int SUBMITSELF = 14;
    public static final int SUBMITOTHER = 15;
    public static final int REQBUYINFO = 16;
    public static final int REQUSERINFO = 17;
    public static final int RECEIVEPHOTOES = 18;
    public static final int USERINFOUPDATE = 19;
    public static final int QUERYBALANCE = 20;
    public static final int RECHARGE = 21;
    public static final int REQCHARGECOUNT = 22;
    public static final int DEPOSIT = 23;
    /**
     * Codes 24 to 27 share the remote call getdetail and differ only in the index 0 to 3 that
     * request() passes with them.
     */
    public static final int DETAIL_BIDDING = 24;//比价中
    public static final int DETAIL_BLOCK = 25;//等待推荐结果
    public static final int DETAIL_WITHDRAW = 26; //退保证金
    public static final int DETAIL_AVAILABLE = 27;//完成交易

    public static final int PUSH = 28;
    public static final int REQBANNER = 29;

    public static final int WELCOME = 30;

    public static final int FEEDBACK = 31;

    /**
     * Receives the one result Message; it must be non-null, because the finally block in run()
     * calls sendMessage on it unconditionally.
     */
    private Handler handler;
    /**
     * Request body passed as is to whichever RemoteApiImpl method the action selects.
     */
    private JSONObject sendData;
    int action;

    /**
     * Only stores the arguments; no request is made until run() is called.
     */
    public ThreadUtil(Handler handler, JSONObject sendData, int action) {
        this.handler = handler;
        this.sendData = sendData;
        this.action = action;

    }

    public void run() {

        // 使用Bundle传递数据
        Bundle bundle = new Bundle();
        // 回应信息
        Message msg = new Message();
        // 服务器返回的JSONObject
        JSONObject jsonData = null;
        // Any exception thrown by the remote call inside request() lands in the outer catch and
        // becomes what = -3.
        try {
            jsonData = request(action);
            if (jsonData != null) {
                // 返回为nulldata
                try {
                    // getString throws JSONException when the key is absent, so the nested catches
                    // test the keys in order: nulldata, then sendfail, then treat the reply as
                    // data. For example, {"sendfail":"x"} fails the first lookup, passes the
                    // second, and gives what = 0 with sendfail = "x" in the bundle.
                    String nullData = jsonData.getString("nulldata");
                    Log.e("nulldata", nullData);
                    // The nulldata value is only logged; the bundle stays empty for this case.
                    msg.what = -1;
                } catch (JSONException e) {
                    // 返回为sendfail
                    try {
                        String sendFail = jsonData.getString("sendfail");
                        bundle.putString("sendfail", sendFail);
                        msg.what = 0;
                    } catch (JSONException ex) {
                        // 若返回jsonData,则执行正常数据
                        bundle.putString("data", jsonData.toString());
                        msg.setData(bundle);
                        msg.what = 1;
                    }
                }
            } else {
                // Reached when the remote call returns null or the action matched no case.
                Log.e("jdNull", "jsonData为空");
                msg.what = -2;
            }// if(jsonData!=null)

        } catch (Exception e) {
            // Catching Exception covers network failures and runtime errors from the remote call
            // alike.
            e.printStackTrace();
            Log.e("connException", "连接服务器失败,请检查网络");
            msg.what = -3;
        } finally {
            // The bundle is attached on every path, so receivers can call getData for any what; it
            // holds sendfail for 0, data for 1 and nothing otherwise.
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Dispatches on the action code to exactly one RemoteApiImpl method and returns its reply, or
     * null for an unknown code; exceptions propagate to run().
     */
    private JSONObject request(int action) throws Exception {
        JSONObject result = null;
        switch (action) {
            case REGISTER:
                result = RemoteApiImpl.register(sendData);
                break;
            case LOGIN:
                result = RemoteApiImpl.userLogin(sendData);
                break;
            case GETSMS:
                result = RemoteApiImpl.getsms(sendData);
                break;
            case PWDRESET:
                result = RemoteApiImpl.pwdreset(sendData);
                break;
            case LOGOUT:
                result = RemoteApiImpl.logout(sendData);
                break;
            case REQHOMEDATA:
                result = RemoteApiImpl.reqHomeData(sendData);
                break;
            case PUBLISH:
                result = RemoteApiImpl.publish(sendData);
                break;
            case REQUSERPRODUCTS:
                result = RemoteApiImpl.reqUserPorducts(sendData);
                break;
            case POSTTOBUY:
                result = RemoteApiImpl.posttobuy(sendData);
                break;
            case AFFIRMWINNER:
                result = RemoteApiImpl.affirmWinner(sendData);
                break;
            case REQTIMESELLING:
                result = RemoteApiImpl.reqTimeSelling(sendData);
                break;
            case REQTIMEACUTION:
                result = RemoteApiImpl.reqTimeAuction(sendData);
                break;
            case DELREQCORDSELL:
                result = RemoteApiImpl.delrecordsell(sendData);
                break;
            case DELREQCORDBUY:
                result = RemoteApiImpl.delrecordbuy(sendData);
                break;
            case SUBMITSELF:
                result = RemoteApiImpl.submitself(sendData);
                break;
            case SUBMITOTHER:
                result = RemoteApiImpl.submitother(sendData);
                break;
            case REQBUYINFO:
                result = RemoteApiImpl.reqBuyerinfo(sendData);
                break;
            case REQUSERINFO:
                result = RemoteApiImpl.reqUserinfo(sendData);
                break;
            case RECEIVEPHOTOES:
                result = RemoteApiImpl.receivePhotoes(sendData);
                break;
            case USERINFOUPDATE:
                result = RemoteApiImpl.userinfoUpdate(sendData);
                break;
            case QUERYBALANCE:
                result = RemoteApiImpl.queryBalance(sendData);
                break;
            case RECHARGE:
                result = RemoteApiImpl.reqRecharge(sendData);
                break;
            case REQCHARGECOUNT:
                result = RemoteApiImpl.reqRechargeCount(sendData);
                break;
            case DEPOSIT:
                result = RemoteApiImpl.deposit(sendData);
                break;
            case DETAIL_BIDDING:
                // The index passed here follows the constant order: 0 for code 24 through 3 for
                // code 27.
                result = RemoteApiImpl.getdetail(sendData,0);
                break;
            case DETAIL_BLOCK:
                result = RemoteApiImpl.getdetail(sendData,1);
                break;
            case DETAIL_WITHDRAW:
                result = RemoteApiImpl.getdetail(sendData,2);
                break;
            case DETAIL_AVAILABLE:
                result = RemoteApiImpl.getdetail(sendData,3);
                break;
            case PUSH:
                result = RemoteApiImpl.push(sendData);
                break;
            case REQBANNER:
                result = RemoteApiImpl.reqBanner(sendData);
                break;
            case WELCOME:
                result = RemoteApiImpl.welcome(sendData);
                break;
            case FEEDBACK:
                result = RemoteApiImpl.feedback(sendData);
                break;
        }
        return result;
    }

}
