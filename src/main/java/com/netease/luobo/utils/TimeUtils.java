/*
 * Formats times as Chinese text. There are durations in milliseconds (long and short forms), dates
 * by SimpleDateFormat pattern, and "time ago" labels relative to now; formatRelativeTime uses
 * formatDate for anything older than three days.
 */
package com.netease.luobo.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TimeUtils {

    public static String formatDuration(final long duration) {
        // Zero or negative durations give an empty string.
        if (duration <= 0) {
            return "";
        }
        String timeStr = "";
        try {
            long hour = 0;
            long mins = 0;
            long secs = 0;
            long totalSecs = duration / 1000;
            hour = totalSecs / 3600;
            mins = (totalSecs % 3600) / 60;
            secs = (totalSecs % 3600) % 60;
            // Examples: 90061000 ms is 25 h 1 min 1 s, giving "25小时1分钟1秒". From 48 h up only whole
            // days show, so 172800000 ms gives "2天". Under an hour with 0 minutes, only seconds
            // show.
            if (hour >= 48) {
                long day = hour / 24;
                timeStr = day + "天";
            } else if (hour == 0) {
                if (mins == 0) {
                    timeStr = secs + "秒";
                } else {
                    timeStr = mins + "分钟" + secs + "秒";
                }
            } else {
                timeStr = hour + "小时" + mins + "分钟" + secs + "秒";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeStr;
    }

    /**
     * Example: 125000 ms gives 2'5", and anything under a minute shows seconds alone, like 45".
     * Negative input is not checked.
     */
    public static String formatShortDuration(final long duration) {
        String timeStr;
        long totalSecs = duration / 1000;
        long mins = totalSecs / 60;
        if (mins < 1) {
            timeStr = totalSecs % 60 + "\"";
        } else {
            timeStr = mins + "'" + totalSecs % 60 + "\"";
        }
        return timeStr;
    }

    public static String formatDate(final long time, final String pattern) {
        String timeStr = null;
        try {
            // A new formatter is made on each call; a bad pattern throws, and the catch returns a
            // fixed date string instead.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Date date = new Date(time);
            timeStr = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            timeStr = "1970/12/21";
        }
        return timeStr;
    }

    public static String formatRelativeTime(long time) {
        StringBuffer sb = new StringBuffer();

        long elapsed = System.currentTimeMillis() - time;
        // Here elapsed/1000 is integer division, so ceil has nothing to round. The other units
        // divide by a float last, so any part of a unit rounds up: 90000 ms gives a minute value
        // of 2 and an hour value of 1.
        long seconds = (long) Math.ceil(elapsed / 1000);//秒前
        long minute = (long) Math.ceil(elapsed / 60 / 1000.0f);// 分钟前
        long hour = (long) Math.ceil(elapsed / 60 / 60 / 1000.0f);// 小时
        long day = (long) Math.ceil(elapsed / 24 / 60 / 60 / 1000.0f);// 天前

        // Each "unit - 1 > 0" test passes once more than one whole unit has passed. So 90 s gives
        // "2分钟前", 30 s gives "刚刚", exactly 60 s gives "1分钟前", and 2.5 days rounds up to "3天前".
        if (day - 1 > 0) {
            if (day <= 3) {
                sb.append(day + "天前");
            } else {
                sb.append(formatDate(time, "yyyy-MM-dd"));
            }
        } else if (hour - 1 > 0) {
            if (hour >= 24) {
                sb.append("1天前");
            } else {
                sb.append(hour + "小时前");
            }
        } else if (minute - 1 > 0) {
            if (minute == 60) {
                sb.append("1小时前");
            } else {
                sb.append(minute + "分钟前");
            }
        } else {
            if (seconds == 60) {
                sb.append("1分钟前");
            } else {
                sb.append("刚刚");
            }
        }
        return sb.toString();
    }
}
