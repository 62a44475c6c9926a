/*
 * Turns epoch-millisecond timestamps into short chat-style labels in the device's default locale
 * and time zone: "今天" or "昨天" plus HH:mm for the current or previous calendar day, otherwise MM-dd
 * HH:mm.
 */
package com.android.qwx.qxim.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类
 */
public class TimeUtils {
    
    // MM-dd HH:mm 格式使用的时间格式化器
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
    
    // HH:mm 格式使用的时间格式化器
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    
    /**
     * Synchronized because the two static SimpleDateFormat instances hold mutable state and are
     * not thread-safe, so concurrent callers must take turns.
     */
    public static synchronized String formatTime(long timestamp) {
        // Zero and negative timestamps give an empty string rather than a 1970 date.
        if (timestamp <= 0) {
            return "";
        }
        
        Date date = new Date(timestamp);
        Date now = new Date();
        
        // 如果是今天的消息，显示"今天"加时分
        if (isSameDay(date, now)) {
            return "今天 " + TIME_FORMAT.format(date);
        }
        
        // 如果是昨天的消息
        Date yesterday = new Date(now.getTime() - 24 * 60 * 60 * 1000);
        // Yesterday is found by moving now back 86,400,000 ms and comparing calendar dates. At
        // 09:00 on the 5th, a message from 23:30 on the 4th matches and shows "昨天 23:30".
        if (isSameDay(date, yesterday)) {
            return "昨天 " + TIME_FORMAT.format(date);
        }
        
        // 使用预定义的格式
        return DATE_FORMAT.format(date);
    }
    
    private static boolean isSameDay(Date date1, Date date2) {
        // Two dates count as the same day when their yyyy-MM-dd strings are equal.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date1Str = dateFormat.format(date1);
        String date2Str = dateFormat.format(date2);
        return date1Str.equals(date2Str);
    }
}
