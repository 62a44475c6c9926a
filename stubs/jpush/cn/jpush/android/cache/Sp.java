package cn.jpush.android.cache;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

/**
 * Stands in for the JPush SDK key-value cache used by VivoPushHelper, kept in the same
 * SharedPreferences file as JPushInterface.
 */
public class Sp {

    public static String get(Context context, Key key) {
        return prefs(context).getString(key.name, key.value);
    }

    public static void set(Context context, Key key) {
        prefs(context).edit().putString(key.name, key.value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(JPushInterface.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
