package cn.jpush.android.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Stands in for the JPush core helper that VivoPushHelper calls: the JPush app key from the
 * manifest meta-data, the SDK version numbers (those of this stand-in) and package lookups.
 */
public class JCoreHelper {

    /** Manifest meta-data that holds the JPush app key. */
    public static final String META_APP_KEY = "JPUSH_APPKEY";

    public static final int JCORE_SDK_VERSION_INT = 100;
    public static final int JPUSH_SDK_VERSION_INT = 100;

    /**
     * Returns null when the meta-data is missing or empty.
     */
    public static String getAppKey(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                return null;
            }
            String appKey = appInfo.metaData.getString(META_APP_KEY);
            return TextUtils.isEmpty(appKey) ? null : appKey;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getJCoreSDKVersionInt() {
        return JCORE_SDK_VERSION_INT;
    }

    public static int getJPushSDKVersionInt() {
        return JPUSH_SDK_VERSION_INT;
    }

    /**
     * Returns null when the package is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
