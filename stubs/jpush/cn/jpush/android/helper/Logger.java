package cn.jpush.android.helper;

import android.util.Log;

/**
 * Stands in for the JPush SDK logger that VivoPushHelper writes to. Every call goes to
 * android.util.Log at the level its name gives; debug lines (d, kd) are written only while
 * JPushInterface.setDebugMode(true) is in force.
 */
public class Logger {

    private static volatile boolean debug = false;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void kd(String tag, String msg) {
        d(tag, msg);
    }

    public static void ii(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void kw(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void ww(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void ke(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void ee(String tag, String msg) {
        Log.e(tag, msg);
    }
}
