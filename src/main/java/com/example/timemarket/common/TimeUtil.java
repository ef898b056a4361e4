/*
 * Formats timestamps for display and drives per-view countdowns. apartThatTime works out the
 * milliseconds left until an end time. If none are left, it writes the finished text at once.
 * Otherwise it starts a MyCount, which stores itself as the first view's tag, so the next call on
 * that view can cancel the running timer first. getTime asks parseDate which bucket a timestamp
 * falls in (today, yesterday, the day before, older) and picks a text format for that bucket.
 */
package com.example.timemarket.common;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    /**
     * 今年的生日还没到时为true：周岁比年份之差少一岁
     */
    public static boolean beforeBirthday(Date birthday) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
        // "MMdd" strings compare by month, then day: a birthday formatted 1205 against today's
        // 0610 gives a positive result (still to come), and the birthday itself gives 0, i.e.
        // false.
        return sdf.format(birthday).compareTo(sdf.format(new Date())) > 0;
    }

    /**
     * 截止倒计时，时间到后显示 result
     */
    public static void apartThatTime(Date endTime, int where, String result, View... views) {
        // Cancelling the timer kept in the tag stops a reused view from being updated by two
        // countdowns at once.
        Object object = ((TextView) views[0]).getTag();
        MyCount oldMc;
        if (object != null) {
            oldMc = (MyCount) object;
            if (oldMc != null) {
                oldMc.cancel();
            }
        }
        long millisInFuture = endTime.getTime() - new Date().getTime();
        if (millisInFuture <= 0) {
            ((TextView) views[0]).setText(result);
        } else {
            // Ticks every 1000 ms; views needs a second entry here, since MyCount casts views[1]
            // by where.
            MyCount mc = new MyCount(millisInFuture, 1000, where, result, views);
            mc.start();
        }
    }

    static class MyCount extends CountDownTimer {

        private TextView tv;
        private Button btn_bidding;
        private ImageView iv_del;
        private String result;

        public MyCount(long millisInFuture, long countDownInterval, int where, String result, View... views) {
            super(millisInFuture, countDownInterval);
            this.result = result;
            tv = (TextView) views[0];
            tv.setTag(this);
            // where 0 means views[1] is the Button to disable at the end; any other value treats
            // it as an ImageView to reveal.
            if (where == 0) {
                btn_bidding = ((Button) views[1]);
            } else {
                iv_del = ((ImageView) views[1]);
            }

        }

        @Override
        public void onFinish() {
            tv.setText(result);
            if (btn_bidding != null) {
                btn_bidding.setEnabled(false);
            }
            if (iv_del != null) {
                iv_del.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each field subtracts the larger units first: 90,061,000 ms gives 1 day, 1 hour, 1
            // minute, 1 second, shown as 还剩下1天01:01:01; days are left out when zero.
            long day = millisUntilFinished / (1000 * 60 * 60 * 24);
            long hour = (millisUntilFinished - day * 60 * 60 * 1000 * 24) / (60 * 60 * 1000);
            long minute = (millisUntilFinished - day * 60 * 60 * 1000 * 24 - hour * 60 * 60 * 1000) / (60 * 1000);
            long seconde = (millisUntilFinished - day * 60 * 60 * 1000 * 24 - hour * 60 * 60 * 1000 - minute * 60 * 1000)
                    / 1000;

            tv.setText("还剩下"
                    + (day > 0 ? String.valueOf(day) + "天" : "")
                    + (hour > 9 ? hour : "0" + hour)
                    + ":" + (minute > 9 ? minute : "0" + minute)
                    + ":" + (seconde > 9 ? seconde : "0" + seconde));
            // A last tick under one second ends the countdown here, as its finish may not come.
            if (day == 0 && hour == 0 && minute == 0 && seconde == 0) {
                cancel();
                onFinish();
            }
        }

    }

    /**
     * 根据long类型的时间，返回显示用的日期文字
     */
    public static String getTime(long createTime) {
        String createTime_;
        Calendar time1 = Calendar.getInstance();
        Date d1 = new Date(createTime);
        time1.setTime(d1);
        // Bucket 0 uses the 12-hour Calendar.HOUR after 上午/下午, so 15:40 becomes 下午3点; buckets 1
        // and 2 add a 24-hour HH:mm, and older times show month and day.
        switch (parseDate(createTime)) {
            case 0:
                if (time1.get(Calendar.AM_PM) == 0) {
                    createTime_ = "上午" + time1.get(Calendar.HOUR) + "点";
                } else if (time1.get(Calendar.AM_PM) == 1) {
                    createTime_ = "下午" + time1.get(Calendar.HOUR) + "点";
                } else {
                    createTime_ = "";
                }
                break;
            case 1: {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                createTime_ = "昨天" + sdf.format(d1);
            }
            break;
            case 2: {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                createTime_ = "前天" + sdf.format(d1);
            }
            break;
            case 3: {
                SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
                createTime_ = sdf.format(d1);
            }

            break;
            default:
                createTime_ = "";
                break;
        }
        return createTime_;
    }

    /**
     * 判断时间属于 今天？昨天？前天？
     */
    public static int parseDate(long create) {
        int ret;

        Calendar now = Calendar.getInstance();
        // ms is the time since local midnight: at 08:30:15.500 it is (8*3600 + 30*60 + 15)*1000 +
        // 500 = 30,615,500. Anything created less than that long ago is today, and each further 24
        // h window is the next bucket; a future time gives a negative gap and so also counts as
        // today.
        long ms = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60;

        ms = (ms + now.get(Calendar.SECOND)) * 1000 + now.get(Calendar.MILLISECOND);
        long ms_now = now.getTimeInMillis();

        if ((ms_now - create) < ms) {
            ret = 0;
        } else if ((ms_now - create) < (ms + 24L * 3600L * 1000L)) {
            ret = 1;
        } else if ((ms_now - create) < (ms + 48L * 3600L * 1000L)) {
            ret = 2;
        } else {
            ret = 3;
        }
        return ret;
    }


}
